/*
 * Runs whole templates through Xtt.run against an H2 database loaded from examples/people.sql,
 * then compares the output file, the return code and the error text. Each template is either a
 * file or a body wrapped in an xtt:template element, so every case covers parsing, queries, the
 * symbol table and the display options together.
 */
package dbmaker.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs templates through the start on the example database.
 */
public class XttTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Collects the error output of every run in a test unless reset, so checks use startsWith or
	 * contains on the whole stream.
	 */
	private ByteArrayOutputStream err = new ByteArrayOutputStream();

	private int rc;

	private File out;

	/**
	 * An unnamed in-memory H2 database belongs to its one connection, and INIT runs the script on
	 * connect, so every run starts from the same rows.
	 */
	private String url = "jdbc:h2:mem:;INIT=RUNSCRIPT FROM 'examples/people.sql'";

	/**
	 * Returns the output text, or null when Xtt stopped before creating the file; rc keeps the
	 * code for the assertions.
	 */
	private String run(File template, String... params) throws Exception {
		out = new File(dir.getRoot(), "out.xml");
		String[] args = { template.getPath(), out.getPath(),
		    url, "sa", "sa" };
		// copyOf pads the array with nulls up to the full length, and arraycopy then fills
		// positions 5 onward with the NAME=VALUE params.
		args = Arrays.copyOf(args, 5 + params.length);
		System.arraycopy(params, 0, args, 5, params.length);
		rc = Xtt.run(args, err);
		return out.exists() ? Files.readString(out.toPath()) : null;
	}

	/** runs the body inside <xtt:template> */
	String run(String body, String... params) throws Exception {
		// Each call creates a new file in the temporary folder, so several runs in one test keep
		// separate templates while sharing out.xml.
		File template = dir.newFile();
		Files.writeString(template.toPath(), "<xtt:template xmlns:xtt=\"urn:xtt\">" + body
		    + "</xtt:template>");
		return run(template, params);
	}

	@Test
	public void example() throws Exception {
		// The expected document has <, >, &, quotes and apostrophes escaped in text and
		// attributes, and the binary logo printed as upper-case hex.
		String xml = run(new File("examples/people.xtt"), "MinAge=28");
		assertEquals("", err.toString());
		assertEquals(0, rc);
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		    + "<company title=\"People of 28 years or more\">\n"
		    + "  <dept name=\"Sales\" logo=\"89504E47\">\n"
		    + "    <person name=\"Ann\" age=\"34\">\n"
		    + "      <email>ann@example.org</email>\n"
		    + "      <notes>Leads the &lt;north&gt; team</notes>\n"
		    + "    </person>\n"
		    + "  </dept>\n"
		    + "  <dept name=\"R&amp;D\" logo=\"\">\n"
		    + "    <person name=\"Carla\" age=\"41\">\n"
		    + "      <email>carla@example.org</email>\n"
		    + "      <notes>Builds &quot;prototypes&quot;</notes>\n"
		    + "    </person>\n"
		    + "    <person name=\"Dan O&apos;Neil\" age=\"29\">\n"
		    + "      <notes>New</notes>\n"
		    + "    </person>\n"
		    + "  </dept>\n"
		    + "</company>\n", xml);
	}

	@Test
	public void parameterDefaults() throws Exception {
		// Parameters run in order, so T's default sees MIN as 18; the value of Y keeps its leading
		// space because only the text before the first = is the name, giving "x 18" + " y".
		assertEquals("<a>x 18 y\n</a>\n", run("<xtt:parameter name=\"min\" default=\"18\"/>"
		    + "<xtt:parameter name=\"T\" default=\"x $MIN\"/><xtt:parameter name=\"y\"/>"
		    + "<a xtt:textvalue=\"$T${y}\"/>", "Y= y"));
	}

	@Test
	public void variablesAreBoundAsData() throws Exception {
		// $N is bound as a statement parameter rather than pasted into the SQL, so the apostrophe
		// needs no quoting and the row with id 4 is found.
		String xml = run("<xtt:parameter name=\"n\"/><a><xtt:query name=\"Q\" command=\""
		    + "SELECT id FROM person WHERE name = $N\"><id xtt:textvalue=\"$Q.ID\"/></xtt:query></a>",
		    "N=Dan O'Neil");
		assertEquals("<a>\n  <id>4\n  </id>\n</a>\n", xml);
	}

	@Test
	public void nestedQueryShadowsAndEnds() throws Exception {
		// The inner Q hides the outer Q.NAME while it runs; removing its scope at its end brings
		// back Sales for <out>.
		String xml = run("<a xtt:query=\"Q\" xtt:command=\"SELECT name FROM dept WHERE id = 1\">"
		    + "<xtt:query name=\"Q\" command=\"SELECT name FROM person WHERE id = 2\">"
		    + "<in xtt:textvalue=\"$Q.NAME\"/></xtt:query><out xtt:textvalue=\"$Q.NAME\"/></a>");
		assertEquals("<a>\n  <in>Bob\n  </in>\n  <out>Sales\n  </out>\n</a>\n", xml);
		// The columns of b's query are removed when that query ends, so the sibling c finds no Q.X
		// and VariableText stops the run with 90.
		run("<a><b xtt:query=\"Q\" xtt:command=\"SELECT 1 AS x\"/><c xtt:textvalue=\"$Q.X\"/></a>");
		assertEquals(90, rc);
		assertTrue(err.toString(), err.toString().startsWith("unknown variable Q.X\n"));
	}

	@Test
	public void templateErrors() throws Exception {
		run("<a><b><xtt:attribute value=\"x\"/></b></a>");
		assertEquals(99, rc);
		assertTrue(err.toString(), err.toString().contains(" /a/b "));
		// A $ at the end, an unclosed ${ and an empty ${} each fail while the expression is
		// parsed, giving 87.
		for (String text : new String[] { "x$", "${x", "${}" }) {
			err.reset();
			run("<a xtt:textvalue=\"" + text + "\"/>");
			assertEquals(87, rc);
			assertTrue(err.toString(), err.toString().startsWith("invalid text expression"));
		}
		// A misspelt command fails only when it is prepared in run(), where the SQLException
		// becomes 76.
		run("<a xtt:query=\"Q\" xtt:command=\"SELEC 1\"/>");
		assertEquals(76, rc);
		run("<a xtt:query=\"Q\"/>");
		assertEquals(75, rc);
		// Closing the template early makes the XML malformed; the parser's exception reaches the
		// outer run, which prints it and returns 1.
		run("<b/></xtt:template><x>");
		assertEquals(1, rc);
		run(new File("missing.xtt"));
		assertEquals(1, rc);
		assertTrue(err.toString(), err.toString().contains("missing.xtt"));
	}

	@Test
	public void cdata() throws Exception {
		// With cdata the value is written raw inside a CDATA section instead of escaped.
		assertEquals("<a><![CDATA[Leads the <north> team]]>\n</a>\n", run("<a xtt:query=\"P\" "
		    + "xtt:command=\"SELECT notes FROM person WHERE id = 1\" xtt:textvalue=\"$P.NOTES\" "
		    + "xtt:display_mode=\"cdata\"/>"));
	}

	@Test
	public void abbreviation() throws Exception {
		// show_both prints an empty a as a pair of tags, reduce_end prints b as <b/>, and
		// reduce_both leaves c out entirely.
		assertEquals("<r>\n  <a></a>\n  <b/>\n</r>\n", run("<r><a xtt:abbreviation=\"show_both\" "
		    + "xtt:linebreak=\"lnbk_end\"/><b xtt:abbreviation=\"reduce_end\"/>"
		    + "<c xtt:abbreviation=\"reduce_both\"/></r>"));
	}

	@Test
	public void linebreak() throws Exception {
		// With no line breaks and indent 0 on both elements, the whole output is one line with no
		// final newline.
		assertEquals("<r>x<a></a></r>", run("<r xtt:linebreak=\"lnbk_none\" xtt:textvalue=\"x\" "
		    + "xtt:indent=\"0\"><a xtt:linebreak=\"lnbk_none\" xtt:indent=\"0\"/></r>"));
	}

	@Test
	public void indent() throws Exception {
		// The depth is shared by all settings: a adds its own 4 spaces, b adds the default 2 to
		// reach 6, and each closing tag returns to its element's column.
		assertEquals("<r>\n    <a>\n      <b>\n      </b>\n    </a>\n</r>\n",
		    run("<r><a xtt:indent=\"4\"><b/></a></r>"));
	}

	@Test
	public void nullHandling() throws Exception {
		// For the row with no email, null_string prints NULL, while skip_null drops b's whole text
		// and attribute m.
		assertEquals("<r>\n  <a>e=NULL\n  </a>\n  <b n=\"NULL\">\n  </b>\n</r>\n", run("<r xtt:query=\"P\" "
		    + "xtt:command=\"SELECT email FROM person WHERE id = 2\"><a xtt:null_handling=\"null_string\" "
		    + "xtt:textvalue=\"e=$P.EMAIL\"/><b xtt:null_handling=\"skip_null\" xtt:textvalue=\"e=$P.EMAIL\">"
		    + "<xtt:attribute name=\"m\" value=\"$P.EMAIL\" null_handling=\"skip_null\"/>"
		    + "<xtt:attribute name=\"n\" value=\"$P.EMAIL\" null_handling=\"null_string\"/></b></r>"));
	}

	@Test
	public void externalLobs() throws Exception {
		// Columns are named by label alone, so p.notes is D.NOTES; each LOB gets the next numbered
		// file beside out.xml, .bin for binary and .txt for text, and the second row's notes make
		// no file.
		String xml = run("<r xtt:query=\"D\" xtt:command=\"SELECT d.logo, p.notes FROM dept d, person p "
		    + "WHERE d.id = 1 AND p.id IN (1, 2) ORDER BY p.id\"><l xtt:lo_mode=\"create_external\" "
		    + "xtt:textvalue=\"$D.LOGO\" xtt:linebreak=\"lnbk_end\"/><n xtt:lo_mode=\"create_external\" "
		    + "xtt:textvalue=\"$D.NOTES\" xtt:linebreak=\"lnbk_end\"/></r>");
		assertEquals("<r>\n  <l>out_1.bin</l>\n  <n>out_2.txt</n>\n</r>\n<r>\n  <l>out_3.bin</l>\n"
		    + "  <n></n>\n</r>\n", xml);
		// The .bin file holds the raw bytes that the example prints as hex.
		assertEquals("89504e47", java.util.HexFormat.of().formatHex(Files.readAllBytes(
		    new File(dir.getRoot(), "out_1.bin").toPath())));
		assertEquals("Leads the <north> team", Files.readString(new File(dir.getRoot(),
		    "out_2.txt").toPath()));
		assertEquals(5, dir.getRoot().list().length); /* the template, out.xml and 3 LOB files */
	}

	@Test
	public void storedLob() throws Exception {
		/* a LOB kept in the database file reports no available bytes before its first read */
		url = "jdbc:h2:" + dir.getRoot() + "/db;INIT=RUNSCRIPT FROM 'examples/people.sql'"
		    + "\\;UPDATE person SET notes = REPEAT('x', 300)";
		// The \; in the URL adds a second INIT statement, so the notes are 300 x's, which must
		// come out whole.
		assertEquals("<r>" + "x".repeat(300) + "\n</r>\n", run("<r xtt:query=\"P\" "
		    + "xtt:command=\"SELECT notes FROM person WHERE id = 4\" xtt:textvalue=\"$P.NOTES\"/>"));
	}

	@Test
	public void unreadableOptions() throws Exception {
		// An option word that no enum constant matches, or an indent that isn't a number, gives
		// 88; an xtt attribute that is no display option is expected to give 84.
		run("<r xtt:abbreviation=\"bogus\"/>");
		assertEquals(88, rc);
		assertTrue(err.toString(), err.toString().startsWith(
		    "invalid value bogus of the display option abbreviation at /r\n"));
		run("<r xtt:indent=\"x\"/>");
		assertEquals(88, rc);
		run("<r xtt:colour=\"red\"/>");
		assertEquals(84, rc);
	}
}

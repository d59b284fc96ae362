package dbmaker.xml;

import dbmaker.xml.xttnode.TemplateNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Starts the program: reads an XML template, runs its queries over JDBC and writes the XML
 * document.
 * 
 * <pre>
 * Xtt TEMPLATE OUTPUT JDBC_URL USER PASSWORD [NAME=VALUE ...]
 * </pre>
 */
public class Xtt {
	public static void main(String[] args) throws IOException {
		System.exit(run(args, System.err));
	}

	/**
	 * @return 0 on success, the code of the node that failed, 1 when the template, the database
	 *         or a file can't be used, or 2 for wrong arguments
	 */
	public static int run(String[] args, OutputStream err_stream) throws IOException {
		int rc;
		OutputStreamWriter err_out = new OutputStreamWriter(err_stream);

		try {
			rc = run(args, err_out);
		}
		catch (Exception e) {
			err_out.write(XttMessageUtil.formatMessage("XTT_ERROR", e.toString()));
			rc = 1;
		}
		err_out.flush();
		return (rc);
	}

	private static int run(String[] args, OutputStreamWriter err_out) throws Exception {
		int rc, i;

		if (args.length < 5) {
			err_out.write(XttMessageUtil.formatMessage("XTT_USAGE"));
			return (2);
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler()); /* reports by the exception alone */
		Document template = builder.parse(new File(args[0]));

		try (Connection connection = DriverManager.getConnection(args[2], args[3], args[4])) {
			XttEnv env = new XttEnv(connection, err_out, new File(args[1]));
			for (i = 5; i < args.length; i++) {
				int eq = args[i].indexOf('=');
				if (eq <= 0) {
					err_out.write(XttMessageUtil.formatMessage("XTT_USAGE"));
					return (2);
				}
				env.setParamValue(args[i].substring(0, eq), args[i].substring(eq + 1));
			}

			TemplateNode root = new TemplateNode(env, 0);
			rc = root.initialize(template.getDocumentElement(), "", 0);
			if (rc == 0) {
				try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(args[1]),
				    "UTF-8")) {
					rc = root.run(out);
				}
			}
		}
		if (rc != 0) {
			err_out.write(XttMessageUtil.formatMessage("XTT_STOPPED", rc));
		}
		return (rc);
	}
}

package dbmaker.xml;

import dbmaker.xml.symtb.SymbolicObject;
import dbmaker.xml.symtb.SymbolicTable;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.util.Hashtable;

/**
 * What every node of one template run shares: the JDBC connection, the error output, the
 * parameter values of the command line, the default display setting, the symbol table and the
 * output file, beside which LOB files are written.
 */
public class XttEnv {
	private Connection connection;

	private OutputStreamWriter err_out;

	private File output_file;

	private Hashtable params = new Hashtable(); /* upper-cased name -> value */

	private DisplaySetting display = new DisplaySetting();

	private SymbolicTable symtb = new SymbolicTable(this);

	private int file_count = 0; /* LOB files written so far */

	public XttEnv(Connection connection, OutputStreamWriter err_out, File output_file) {
		this.connection = connection;
		this.err_out = err_out;
		this.output_file = output_file.getAbsoluteFile();
	}

	public Connection getConnection() {
		return connection;
	}

	public OutputStreamWriter getErrorOutputStreamWriter() {
		return err_out;
	}

	public DisplaySetting getDisplaySetting() {
		return display;
	}

	/** parameter names match whatever their case */
	public void setParamValue(String name, String value) {
		params.put(name.toUpperCase(), value);
	}

	public String getParamValue(String name) {
		return (String) params.get(name.toUpperCase());
	}

	public int symtb_insert(String name, SymbolicObject.SymbolicObjectType type, int scope,
	    SymbolicObject obj) throws IOException {
		return symtb.insert(name, type, scope, obj);
	}

	public SymbolicObject symtb_search(String name) {
		return symtb.search(name);
	}

	public void symtb_remove(int scope) {
		symtb.remove(scope);
	}

	/**
	 * Creates a new file beside the output file: for out.xml, out_1.bin for binary data or
	 * out_1.txt for text, with the next number that is free.
	 * 
	 * @return 0; filename[0] gets the file's path
	 */
	public int getNextFileName(String[] filename, boolean binary) throws IOException {
		String base = output_file.getName().replaceFirst("\\.[^.]*$", "");
		File file;

		do {
			file_count++;
			file = new File(output_file.getParentFile(), base + "_" + file_count
			    + (binary ? ".bin" : ".txt"));
		} while (!file.createNewFile());
		filename[0] = file.getPath();
		return 0;
	}

	/** the path of a file relative to the output file's folder */
	public String getRelativePath(String filename) {
		return output_file.getParentFile().toPath()
		    .relativize(new File(filename).getAbsoluteFile().toPath()).toString();
	}
}

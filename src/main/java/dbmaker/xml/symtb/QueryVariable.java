/*
 * Holds one column of a query node's current result-set row and writes it out as text.
 * retrieveSqlData must run first: it reads non-LOB columns as a string and LOB columns as a
 * pushback byte stream, and records whether the value was SQL NULL. write(writer, display) renders
 * the value as escaped XML text, raw text, uppercase hex, or the relative path of an external
 * file, depending on the display settings. write(StringBuffer) appends only non-LOB text. Writing
 * a LOB consumes its stream, so a second write without a new retrieval finds it empty and takes
 * the null path.
 */
package dbmaker.xml.symtb;

import dbmaker.xml.DisplaySetting;
import dbmaker.xml.xttnode.QueryNode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

public class QueryVariable implements SymbolicObject {
  private String columnName = null;
  private int columnIdx = 0;
  /**
   * Supplies the result set, the fallback display settings and the environment that names external
   * files.
   */
  QueryNode qnode = null;
  /**
   * Decides whether the column is handled as a string or as a stream; see isLob.
   */
  private int jdbcType = 0;
  
  private boolean isNull = false;
  private String stringData = null;
  private PushbackInputStream inputStreamData = null;

  public QueryVariable(QueryNode qnode, String columnName, int jdbcType, int columnIdx) {
    super();
    this.qnode = qnode;
    this.columnName = columnName;
    this.jdbcType = jdbcType;
    this.columnIdx = columnIdx;
  }

  public String getColumnName() {
    return columnName;
  }
  
  public SymbolicObjectType getType() {
    return SymbolicObjectType.QUERY_VARIABLE;
  }
  
  public int write(OutputStreamWriter writer, DisplaySetting display) throws Exception {
    int ret = 0;
    // A null display falls back to the node's own setting, so callers may pass null.
    if (display == null) display = qnode.getDisplaySetting();
    
    if (isLob(jdbcType)) {
      // A LOB counts as null when it is SQL NULL, has no stream, or the stream is empty. All
      // three cases produce the same output.
      if (isNull || (inputStreamData == null) || isEmptyLob()) {
        if (display.null_handling == DisplaySetting.NullHandlingOption.NULL_STRING)
          writer.write("NULL");
        return 0;
      }
      // In external mode, the LOB bytes are copied to a new file, and only that file's relative
      // path is written into the output.
      if (display.lo_mode == DisplaySetting.LoModeOption.CREATE_EXTERNAL) {
        // generate a seq-file for the inputStreamData
        String[] filename = new String[1];
        boolean isBinaryLob = false;
        // BLOB and LONGVARBINARY count as binary, while CLOB and LONGVARCHAR do not; this flag is
        // passed to getNextFileName.
        if (jdbcType == java.sql.Types.BLOB || jdbcType == java.sql.Types.LONGVARBINARY)
          isBinaryLob = true;
        
        // A nonzero code from getNextFileName is returned before any file is opened or anything is
        // written.
        if ((ret = qnode.getXttEnv().getNextFileName(filename, isBinaryLob)) != 0) return ret;
        byte[] buf = new byte[1024];
        int read = 0;
        try (OutputStream binaryFile = new FileOutputStream(filename[0])) {
          while ((read = inputStreamData.read(buf)) > 0)
            binaryFile.write(buf, 0, read);
        }
        writer.write(qnode.getXttEnv().getRelativePath(filename[0]));
        return ret;
      } else {
        if (jdbcType == java.sql.Types.LONGVARCHAR || jdbcType == java.sql.Types.CLOB) {
          // Without an explicit charset, the reader decodes the bytes with the platform default
          // charset.
          InputStreamReader r = new InputStreamReader(inputStreamData);
          char[] buf = new char[1024];
          int read = 0;
          while ((read = r.read(buf)) > 0) {
            // build xml pcdata
            if (display.display_mode == DisplaySetting.DisplayModeOption.REGULAR)
              writeXMLPCDATA(writer, buf, read);
            else
              writer.write(buf, 0, read);
          }
          // Closing the reader also closes the underlying pushback stream.
          r.close();
        } else {
          // Other LOBs written inline become two hex digits per byte.
          byte[] buf = new byte[1024];
          int read = 0;
          while ((read = inputStreamData.read(buf)) > 0)
            writeHex(writer, buf, read);
        }
      }
      return ret;
    } else {
      
      // For non-LOB columns, stringData holds what getString returned, so it is used only when the
      // value is not NULL.
      if (isNull) {
        if (display.null_handling == DisplaySetting.NullHandlingOption.NULL_STRING)
          writer.write("NULL");
        return 0;
      }
      
      // build xml pcdata
      if (display.display_mode == DisplaySetting.DisplayModeOption.REGULAR)
        writeXMLPCDATA(writer, stringData.toCharArray(), stringData.length());
      else
        writer.write(stringData);

      return ret;
    }
  }
  
  /**
   * Returns 0 and appends nothing for NULL or empty values; a LOB with content returns 8 and
   * leaves the buffer unchanged.
   */
  public int write(StringBuffer buffer) throws Exception {
    int ret = 0;
    
    if (isLob(jdbcType)) {
      // isEmptyLob reads one byte and pushes it back, so a LOB with content stays complete for a
      // later write.
      if (isNull || (inputStreamData == null) || isEmptyLob()) {
        return 0;
      }
      // LOB data cannot be used as text here
      return 8;
    } else {
      
      if (isNull) {
        return 0;
      }

      buffer.append(stringData);
      return ret;
    }
  }

  // available() may report 0 before the first read of a stored LOB, so one byte is read and
  // pushed back instead.
  private boolean isEmptyLob() throws IOException {
    int b = inputStreamData.read();
    if (b >= 0) inputStreamData.unread(b);
    return b < 0;
  }

  /**
   * Exactly four JDBC types are streamed; every other type is read with getString.
   */
  public static boolean isLob(int jdbcType) {
    return jdbcType == java.sql.Types.LONGVARBINARY ||
           jdbcType == java.sql.Types.LONGVARCHAR ||
           jdbcType == java.sql.Types.CLOB ||
           jdbcType == java.sql.Types.BLOB;
  }
  
  /**
   * Escaping works on the first len chars only, so a partly filled read buffer can be passed in
   * directly.
   */
  private static void writeXMLPCDATA(OutputStreamWriter writer, char[] buf, int len) throws IOException {
    int pos = 0, lastpos = 0;
    for (pos = 0; pos < len; pos++) {
      // Runs of ordinary characters are copied in one write, and the five XML special characters
      // are replaced. For example, "a<b" becomes "a", "&lt;", "b".
      if (buf[pos] == '<' || buf[pos] == '>' || buf[pos] == '&' || buf[pos] == '\'' || buf[pos] == '\"' ) {
        if (lastpos < pos)
          writer.write(buf, lastpos, pos - lastpos);
        switch (buf[pos]) {
        case '"': writer.write("&quot;"); break;
        case '\'': writer.write("&apos;"); break;
        case '&': writer.write("&amp;"); break;
        case '<': writer.write("&lt;"); break;
        case '>': writer.write("&gt;"); break;
        }
        lastpos = pos + 1;
      }
    }
    // Flushes the ordinary characters after the last special one, or the whole span if none
    // occurred.
    if (lastpos < pos)
      writer.write(buf, lastpos, pos - lastpos);
  }
  
  private final static char[] HEX = new char[] {
    '0', '1', '2', '3', '4', '5', '6', '7',
    '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
  
  private void writeHex(OutputStreamWriter writer, byte[] buf, int len) throws IOException {
    char[] trans = new char[2*len];
    int idx = 0, b = 0;
    
    for (int i=0; i<len; i++) {
      b = buf[i];
      // The mask is needed because b is sign-extended. For example, byte 0x9A is -102, -102 >> 4
      // is -7, and -7 & 0xF gives 9; -102 & 0xF gives A, so the output is "9A".
      trans[idx++] = HEX[(b >> 4) & 0xF];
      trans[idx++] = HEX[b & 0xF];
    }
    writer.write(trans);
  }
  
  /**
   * Setting the field to null sends any later LOB write to the null path until retrieveSqlData
   * runs again.
   */
  public void releaseSqlData() throws IOException {
    if (inputStreamData != null) {
      inputStreamData.close();
      inputStreamData = null;
    }
  }
  
  public void retrieveSqlData() throws SQLException {
    ResultSet rs = qnode.getResultSet();
    // With no result set, the previously loaded values are kept as they are.
    if (rs == null) return;
    
    if (!isLob(jdbcType))
      stringData = rs.getString(columnIdx);
    else {
      // Character LOBs are also fetched as bytes; write decodes them later with a reader.
      InputStream in = rs.getBinaryStream(columnIdx);
      // The wrapper lets isEmptyLob push back the byte it reads.
      inputStreamData = (in == null) ? null : new PushbackInputStream(in);
    }
    // wasNull refers to the get call just made, so it must come directly after it.
    isNull = rs.wasNull();
  }
  
  public boolean isNull() {
    return isNull;
  }
}

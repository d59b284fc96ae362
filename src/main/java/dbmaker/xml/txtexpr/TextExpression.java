/*
 * Parses a text containing $-variables into an ordered list of constant and variable items, then
 * renders that list. initialize must run first: it splits the text into ConstantText pieces and
 * VariableText items for $NAME, $NAME.PART and ${...}, with $$ standing for a literal $. evaluate
 * writes the items to a stream, getText appends them to a buffer, and getStatement builds SQL with
 * ? placeholders plus a parameter list. Under SKIP_NULL handling, evaluate and getText produce
 * nothing when any item is null.
 */
package dbmaker.xml.txtexpr;

import dbmaker.xml.DisplaySetting;
import dbmaker.xml.XttEnv;
import dbmaker.xml.XttMessageUtil;
import dbmaker.xml.xttnode.VirtualTreeObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

public class TextExpression {
  private DisplaySetting display = null;
  private XttEnv env = null;
  private VirtualTreeObject xttobj = null;
  /**
   * Holds the items in the same order as they appear in the text.
   */
  private ArrayList list = new ArrayList();
  
  public TextExpression(DisplaySetting display, XttEnv env, VirtualTreeObject obj) {
    super();
    this.display = display;
    this.env = env;
    this.xttobj = obj;
  }
  
  /**
   * Accepts letters, digits and underscores, optionally followed by one dot and a second such
   * part. hit gets {0, length}; for example, "T.COL x" gives {0, 5}. Returns 87 when no name
   * follows, else 0.
   */
  static int getVarName(String buffer, int[] hit) {
    char[] prefix = buffer.toCharArray();
    int i = 0;
    
    while (i<prefix.length && (Character.isLetterOrDigit(prefix[i]) || prefix[i] == '_'))
      i++;
    // Only one dot part is accepted; "A.B.C" stops at the second dot, giving {0, 3}.
    if (i < prefix.length && prefix[i] == '.') {
      i++;
      while (i<prefix.length && (Character.isLetterOrDigit(prefix[i]) || prefix[i] == '_'))
        i++;
    }
    hit[0] = 0;
    hit[1] = i;
    return (i == 0) ? 87 : 0;
  }
  
  public int initialize(String text) throws IOException {
    int ret = 0;
    VirtualTextExpressionItem item = null;
    OutputStreamWriter errorWriter = env.getErrorOutputStreamWriter();
    int pos = 0;
    int end = text.length();
    // unproc marks where the constant text not yet stored begins.
    int unproc = pos, nex = 0;
    
    while (pos < end) {
      nex = text.indexOf("$", pos);
      if (nex < 0) {
        item = new ConstantText(text.substring(unproc, end));
        list.add(item);
        pos = unproc = end;
      } else {
        // A $ at the very end of the text has no name after it and is rejected.
        if (nex + 1 >= end) {
          errorWriter.write(XttMessageUtil.formatMessage("XTT_INVALID_TEXTEXPRESSION", "$", xttobj.getXPath()));
          return 87;
        }
        
        if (text.charAt(nex+1) == '$') {
          // The substring ends just after the first $, so "a$$b" stores "a$", then parsing resumes
          // at "b".
          item = new ConstantText(text.substring(unproc, nex+1));
          list.add(item);
          pos = nex + 2;
          unproc = pos;
        } else {
          if (nex > unproc) {
            item = new ConstantText(text.substring(unproc, nex));
            list.add(item);
          }
          if (text.charAt(nex+1) == '{') {
            int close = text.indexOf('}', nex+2);
            // A missing } and empty braces such as "${}" are both rejected.
            if (close < 0 || close == nex + 2) {
              errorWriter.write(XttMessageUtil.formatMessage("XTT_INVALID_TEXTEXPRESSION", text.substring(nex), xttobj.getXPath()));
              return 87;
            }
            // The braced content is uppercased without being checked, so "${t.c}" becomes "T.C".
            item = new VariableText(text.substring(nex+2, close).toUpperCase(), env, display);
            list.add(item);
            pos = close + 1;
            unproc = pos;
          } else {
            int[] hit = new int[2];
            if ((ret = getVarName(text.substring(nex+1), hit)) != 0) {
              errorWriter.write(XttMessageUtil.formatMessage("XTT_INVALID_TEXTEXPRESSION", text.substring(nex+1), xttobj.getXPath()));
              return 87;
            }
            
            item = new VariableText((text.substring(nex+1+hit[0], nex+1+hit[1])).toUpperCase(), env, display);
            list.add(item);
            // For example, "$col x" gives nex 0 and hit {0, 3}, so the name is "COL" and parsing
            // continues at position 4.
            pos = nex + 1 + hit[1];
            unproc = pos;
          }
        }
      }
    }
    return ret;
  }
  
  public boolean isNull() {
    Iterator titer;
    // The check applies only under SKIP_NULL; other modes leave null rendering to each item.
    if (display.null_handling == DisplaySetting.NullHandlingOption.SKIP_NULL) {
      for (titer = list.iterator(); titer.hasNext();)
        if (((VirtualTextExpressionItem) titer.next()).isNull())
          return true;
    }    
    return false;
  }
  
  public int evaluate(OutputStreamWriter writer) throws Exception {
    int ret = 0;
    Iterator titer;
    VirtualTextExpressionItem item = null;
    
    if (isNull()) return 0;
    
    titer = list.iterator();
    while (titer.hasNext()) {
      item = (VirtualTextExpressionItem) titer.next();
      
      // Stops at the first failing item and reports the location; anything already written stays
      // in the output.
      if ((ret = item.write(writer)) != 0) {
        env.getErrorOutputStreamWriter().write(XttMessageUtil.formatMessage("ERR_CLOSE_TO_OR_AT", xttobj.getXPath()));
        return ret;
      }
    }
    return ret;
  }
  
  /**
   * generate string from TextExpression
   * @return 0 on success, otherwise an error code
   */
  public int getText(StringBuffer output) throws Exception {
    int ret = 0;
    Iterator titer;
    VirtualTextExpressionItem item = null;
    
    if (isNull()) return 0;
    
    titer = list.iterator();
    while (titer.hasNext()) {
      item = (VirtualTextExpressionItem) titer.next();
      
      if ((ret = item.write(output)) != 0) {
        env.getErrorOutputStreamWriter().write(XttMessageUtil.formatMessage("ERR_CLOSE_TO_OR_AT", xttobj.getXPath()));
        return ret;
      }
    }
    return ret;
  }
  
  /**
   * generate SQL from TextExpression: each variable becomes a ? in sql and its value (null for a
   * null one) is added to params, so no value is pasted into the SQL text
   * @return 0 on success, otherwise an error code
   */
  public int getStatement(StringBuffer sql, ArrayList params) throws Exception {
    int ret = 0;
    Iterator titer;
    VirtualTextExpressionItem item = null;
    
    titer = list.iterator();
    while (titer.hasNext()) {
      item = (VirtualTextExpressionItem) titer.next();
      // Constants append straight to sql, while each variable writes to its own buffer. For
      // example, "id=$X" with X being 5 gives sql "id=?" and params ["5"].
      StringBuffer value = (item instanceof VariableText) ? new StringBuffer() : sql;
      
      if ((ret = item.write(value)) != 0) {
        env.getErrorOutputStreamWriter().write(XttMessageUtil.formatMessage("ERR_CLOSE_TO_OR_AT", xttobj.getXPath()));
        return ret;
      }
      if (value != sql) {
        sql.append('?');
        // Unlike evaluate and getText, this method has no SKIP_NULL check, so null variables still
        // produce a ? with a null parameter.
        params.add(item.isNull() ? null : value.toString());
      }
    }
    return ret;
  }
}

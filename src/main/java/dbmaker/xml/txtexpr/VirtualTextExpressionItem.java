package dbmaker.xml.txtexpr;

import java.io.OutputStreamWriter;

/**
 * One piece of a TextExpression: constant text or a variable.
 */
public interface VirtualTextExpressionItem {
  /** writes the piece to the output; 0 on success or an error code */
  int write(OutputStreamWriter writer) throws Exception;

  /** appends the piece as plain text; 0 on success or an error code */
  int write(StringBuffer buffer) throws Exception;

  boolean isNull();
}

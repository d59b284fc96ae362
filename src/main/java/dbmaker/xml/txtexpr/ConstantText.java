/*
 * Holds one fixed piece of template text and copies it unchanged to a writer or a buffer; it is
 * never null, so both writes return 0.
 */
package dbmaker.xml.txtexpr;

import java.io.OutputStreamWriter;

/**
 * Text of the template written as it stands.
 */
public class ConstantText implements VirtualTextExpressionItem {
  private String text = null;

  public ConstantText(String text) {
    super();
    this.text = text;
  }

  public int write(OutputStreamWriter writer) throws Exception {
    writer.write(text);
    return 0;
  }

  public int write(StringBuffer buffer) {
    buffer.append(text);
    return 0;
  }

  public boolean isNull() {
    return false;
  }
}

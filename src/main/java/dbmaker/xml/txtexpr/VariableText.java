package dbmaker.xml.txtexpr;

import dbmaker.xml.DisplaySetting;
import dbmaker.xml.XttEnv;
import dbmaker.xml.XttMessageUtil;
import dbmaker.xml.symtb.SymbolicObject;

import java.io.OutputStreamWriter;

/**
 * A $NAME of the template. The name is looked up in the symbol table each time the value is
 * needed, so it takes the value of the current query row or parameter.
 */
public class VariableText implements VirtualTextExpressionItem {
  private String name = null;
  private XttEnv env = null;
  private DisplaySetting display = null;

  public VariableText(String name, XttEnv env, DisplaySetting display) {
    super();
    this.name = name;
    this.env = env;
    this.display = display;
  }

  private SymbolicObject lookup() throws Exception {
    SymbolicObject obj = env.symtb_search(name);
    if (obj == null)
      env.getErrorOutputStreamWriter().write(XttMessageUtil.formatMessage("ERR_UNKNOWN_VARIABLE", name));
    return obj;
  }

  public int write(OutputStreamWriter writer) throws Exception {
    SymbolicObject obj = lookup();
    return (obj == null) ? 90 : obj.write(writer, display);
  }

  public int write(StringBuffer buffer) throws Exception {
    SymbolicObject obj = lookup();
    return (obj == null) ? 90 : obj.write(buffer);
  }

  public boolean isNull() {
    SymbolicObject obj = env.symtb_search(name);
    return obj != null && obj.isNull();
  }
}

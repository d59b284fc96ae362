/*
 * Handles a parameter declaration element: initialize checks the element and its attributes and
 * prepares an optional default expression, and run later resolves the value and registers this
 * node in the environment's symbol table. The uppercased name is the key for both the environment
 * lookup and the symbol-table entry. Value resolution happens only in run, so the write and isNull
 * methods report nothing useful before run has been called. Error paths return a numeric code, and
 * most of them also write a message to the environment's error writer.
 */
package dbmaker.xml.xttnode;

import dbmaker.xml.DisplaySetting;
import dbmaker.xml.XttEnv;
import dbmaker.xml.XttMessageUtil;
import dbmaker.xml.symtb.SymbolicObject;
import dbmaker.xml.txtexpr.TextExpression;

import java.io.IOException;
import java.io.OutputStreamWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ParameterNode extends VirtualTreeObject implements
    SymbolicObject {
	/**
	 * Stored uppercased, so a declared name of "id" is looked up and registered as "ID".
	 */
	private String name; /* parameter name */

	/**
	 * Stays null until run, and stays null after run if the environment has no value and no
	 * default is declared.
	 */
	private String value; /* parameter value. fetched from
	 * the environment */

	private TextExpression defvalue; /* parameter value. default
	 * value to associate with */

	public ParameterNode(XttEnv env, int scope) {
		super(env, scope);
		name = null;
		value = null;
		defvalue = null;
	}

	public int initialize(Element node, String xpath, int index)
			throws IOException {
		/*
		 * <parameter name="PARM_NAME" default="DEFAULT_VALUE"/>
		 * PARM_NAME is mandatory, DEFAULT_VALUE is optional.
		 */
		Node attr_item;
		Attr attr_node = null;
		int rc = 0, i, attr_len;
		NamedNodeMap attrs = null;

		String attr_name = null, default_value = null, ns_str, local_name;
		OutputStreamWriter err_out = env.getErrorOutputStreamWriter();
		short node_type;

		ns_str = node.getNamespaceURI();
		local_name = node.getLocalName();
		// Because && binds tighter than ||, this reads as (foreign namespace) or (wrong local
		// name), so an element with no namespace is accepted if its local name is "parameter".
		if (ns_str != null && ns_str.compareTo(XTT_NAMESPACE) != 0
		    || local_name.compareTo("parameter") != 0) {
			err_out.write(XttMessageUtil.formatMessage("XTT_INVALID_PARAMETER2"));
			return (78);
		}

		attrs = node.getAttributes();
		attr_len = attrs.getLength();
		for (i = 0; i < attr_len; i++) {
			attr_item = attrs.item(i);
			node_type = attr_item.getNodeType();
			if (node_type == Node.ATTRIBUTE_NODE) {
				attr_node = (Attr) attr_item;
				attr_name = attr_node.getName();
				// getName gives the qualified name, so a prefixed attribute such as one written
				// with a namespace prefix falls through to the invalid-attribute branch and
				// returns 82.
				if (attr_name.compareTo("name") == 0) {
					/* uppercase parameter */
					name = attr_node.getValue().toUpperCase();
				}
				else if (attr_name.compareTo("default") == 0) {
					default_value = attr_node.getValue();
				}
				else {
					invalidAttribute(attr_name, local_name);
					return (82);
				}
			}
		}

		if (name == null || name.length() == 0) {
			err_out.write(XttMessageUtil.formatMessage("XTT_INVALID_PARAMETER3"));
			return (79);
		}

		if (display == null) {
			display = env.getDisplaySetting();
		}

		// An empty default is treated as no default; defvalue stays null, so run leaves value null
		// when the environment has none.
		if (default_value != null && default_value.length() > 0) {
			defvalue = new TextExpression(display, env, this);
			rc = defvalue.initialize(default_value);
			if (rc != 0)
				return (rc);
		}

		/* no more child */
		if (node.getElementsByTagName("*").getLength() > 0) {
			/* error */
			err_out.write("invalid parameter. ");
			return (70);
		}

		return (rc);
	}

	/**
	 * Method setXPath.
	 * 
	 * <pre>
	 * @param parent_xpath
	 * @param curr_name
	 * @param index
	 * @return int
	 * </pre>
	 * 
	 */
	public int setXPath(String parent_xpath, String curr_name, int index) {
		xpath = parent_xpath + "/" + curr_name;
		return 0;
	}

	/**
	 * Method run.
	 * 
	 * <pre>
	 * @param out
	 * @return int
	 * @throws Exception
	 * </pre>
	 * 
	 */
	public int run(OutputStreamWriter out) throws Exception {
		int rc = 0;

		// The environment's value wins; the default expression is evaluated only when that lookup
		// returns null, and its text becomes the value before the node is inserted into the symbol
		// table under this scope.
		this.value = this.env.getParamValue(this.name);
		if (value == null && this.defvalue != null) {
			StringBuffer dv = new StringBuffer();
			rc = this.defvalue.getText(dv);
			if (rc != 0) {
				return (rc);
			}
			value = dv.toString();
		}

		/* insert the value or default value into symtbl */
		return this.env.symtb_insert(this.name,
		    SymbolicObject.SymbolicObjectType.PARAMETER_OBJECT, this.scope, this);
	}

	public SymbolicObject.SymbolicObjectType getType() {
		return SymbolicObject.SymbolicObjectType.PARAMETER_OBJECT;
	}

	/**
	 * Writes nothing for a null value, so callers use isNull to tell an empty string from a
	 * missing value.
	 */
	public int write(OutputStreamWriter output, DisplaySetting display)
			throws IOException {
		int rc = 0;
		if (value != null) {
			output.write(value);
		}
		return (rc);
	}

	public int write(StringBuffer buf) throws IOException {
		int rc = 0;
		if (value != null) {
			buf.append(value);
		}

		return (rc);
	}

	public boolean isNull() {
		return (value == null);
	}
}

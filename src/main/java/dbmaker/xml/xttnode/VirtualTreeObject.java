package dbmaker.xml.xttnode;

import dbmaker.xml.DisplaySetting;
import dbmaker.xml.XttEnv;
import dbmaker.xml.XttMessageUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;

import org.w3c.dom.Element;

/**
 * Base of every node of the template tree. initialize() reads the template element and builds
 * the children; run() writes the node's output.
 */
public abstract class VirtualTreeObject {
	public static final String XTT_NAMESPACE = "urn:xtt";

	protected XttEnv env; /* environment of the run */

	protected int scope; /* nesting level; symbols are inserted and removed by it */

	protected DisplaySetting display; /* null until initialize() picks one */

	protected String xpath; /* path of the node in the template, for messages */

	protected VirtualTreeObject(XttEnv env, int scope) {
		this.env = env;
		this.scope = scope;
		this.display = null;
		this.xpath = null;
	}

	public abstract int initialize(Element node, String xpath, int index)
			throws IOException;

	public abstract int setXPath(String parent_xpath, String curr_name, int index);

	public abstract int run(OutputStreamWriter out) throws Exception;

	public String getXPath() {
		return (xpath);
	}

	protected void invalidAttribute(String attr_name, String elem_name)
			throws IOException {
		env.getErrorOutputStreamWriter().write(XttMessageUtil.formatMessage(
		    "ERR_INVALID_ATTRIBUTE", attr_name, elem_name, xpath));
	}

	protected void invalidElement(String elem_name, String parent_name)
			throws IOException {
		env.getErrorOutputStreamWriter().write(XttMessageUtil.formatMessage(
		    "ERR_INVALID_ELEMENT", elem_name, parent_name, xpath));
	}

	protected static boolean isXttNode(Element node) {
		return XTT_NAMESPACE.equals(node.getNamespaceURI());
	}

	/**
	 * Sets the display option that the attribute name stands for, in a setting of this node's own
	 * that starts from the env's defaults. The name is the field of DisplaySetting and the value
	 * one of its option words, in any case; indent takes a number.
	 * 
	 * @return 0 when set, -1 when the name is no display option, 88 for a value that can't be read
	 */
	public int setDisplaySettingOptions(String name, String value)
			throws IOException {
		DisplaySetting own = (display != null) ? display : env.getDisplaySetting().copy();
		String word = value.toUpperCase();

		try {
			if (name.compareTo("display_mode") == 0) {
				own.display_mode = DisplaySetting.DisplayModeOption.valueOf(word);
			}
			else if (name.compareTo("abbreviation") == 0) {
				own.abbreviation = DisplaySetting.AbbreviationOption.valueOf(word);
			}
			else if (name.compareTo("linebreak") == 0) {
				own.linebreak = DisplaySetting.LineBreakOption.valueOf(word);
			}
			else if (name.compareTo("indent") == 0) {
				own.indent = Integer.parseInt(value);
			}
			else if (name.compareTo("null_handling") == 0) {
				own.null_handling = DisplaySetting.NullHandlingOption.valueOf(word);
			}
			else if (name.compareTo("lo_mode") == 0) {
				own.lo_mode = DisplaySetting.LoModeOption.valueOf(word);
			}
			else {
				return (-1);
			}
		}
		catch (IllegalArgumentException e) {
			env.getErrorOutputStreamWriter().write(XttMessageUtil.formatMessage(
			    "XTT_INVALID_DISPLAY_OPTION", value, name, xpath));
			return (88);
		}
		display = own;
		return (0);
	}
}

package dbmaker.xml.xttnode;

import dbmaker.xml.DisplaySetting;
import dbmaker.xml.XttEnv;
import dbmaker.xml.XttMessageUtil;
import dbmaker.xml.txtexpr.TextExpression;

import java.io.IOException;
import java.io.OutputStreamWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class process "attribute" node.<br>
 * 
 */
public class AttributeNode extends VirtualTreeObject {
	private String name; /* attribute name */

	private TextExpression value; /* attribute value */

	AttributeNode(XttEnv env, int scope) {
		super(env, scope);

		name = null;
		value = null;
	}

	/**
	 * This method is template and has following structure.<br>
	 * <pre>
	 * <attribute name="NAME" value="VALUE"/>
	 * </pre>
	 * 
	 * @param node
	 *            <attribute>
	 * @param xpath
	 *            parent node path
	 * @param index
	 *            default=0
	 * @return 0 on success or error code on failure
	 * @throws IOException
	 */
	public int initialize(Element node, String xpath, int index)
			throws IOException {
		Node attr_item;
		Attr attr_node;
		int rc = 0, i, attr_len;
		NamedNodeMap attrs = null;

		String attr_value, value_str = null, name_scope, elem_name, local_name;
		OutputStreamWriter err_out = env.getErrorOutputStreamWriter();
		short node_type;

		this.xpath = xpath;

		/* check if <attribute> is pointed here by other module */
		elem_name = node.getLocalName();
		// The template element must be named "attribute" by local name; any other name is rejected
		// with 84 before its attributes are read.
		if (elem_name.compareTo("attribute") != 0) {
			err_out.write(XttMessageUtil.formatMessage("XTT_INVALID_ATTRIBUTE2"));
			return (84);
		}

		/*
		 * <attribute name=NAME ... value=VALUE...></attribute> search
		 * attributes
		 */
		attrs = node.getAttributes();
		attr_len = attrs.getLength();
		for (i = 0; i < attr_len; i++) {
			attr_item = attrs.item(i);
			node_type = attr_item.getNodeType();
			if (node_type == Node.ATTRIBUTE_NODE) {
				attr_node = (Attr) attr_item;
				name_scope = attr_node.getNamespaceURI();
				local_name = attr_node.getLocalName();
				attr_value = attr_node.getValue();
				// Attributes with no namespace are accepted here; only a namespace other than
				// XTT_NAMESPACE is rejected.
				if (name_scope != null && name_scope.compareTo(XTT_NAMESPACE) != 0) {
					/* invalid namespace! */
					invalidAttribute(local_name, elem_name);
					return (84);
				}

				if (local_name.compareTo("name") == 0) {
					name = attr_value;
				}
				else if (local_name.compareTo("value") == 0) {
					value_str = attr_value;
				}
				else {
					/* check same-named display setting attribute */
					rc = setDisplaySettingOptions(local_name, attr_value);
					// -1 means the name is not a display setting at all. Any other nonzero code is
					// a format error and is passed back unchanged.
					if (rc == -1) {
						/* no other attributes to be allowed */
						invalidAttribute(local_name, elem_name);
						return (84);
					}
					else if (rc != 0) {
						/*
						 * invalid format of cdata or abbreviation or
						 * linebreak
						 */
						return (rc);
					}
				}
			}
		}

		// Fall back to the environment's setting when no display setting was assigned yet. The
		// TextExpression below and run() both read it.
		if (this.display == null) {
			display = env.getDisplaySetting();
		}

		if (name == null) {
			/* error <attribute> must have "name" attribute */
			err_out.write(XttMessageUtil.formatMessage(
			    "XTT_INVALID_ATTRIBUTE5", this.xpath));
			return (99);
		}

		// The index is ignored here. For example, parent "/doc/item" and name "id" give
		// "/doc/item/@id".
		setXPath(xpath, name, index);

		// An empty value is treated like a missing one and fails with 85. getElementsByTagName
		// counts all descendant elements, not only direct children.
		if (value_str != null && value_str.length() != 0) {
			/* create the text expression of the value attribute */
			value = new TextExpression(display, env, this);
			rc = value.initialize(value_str);
			if (rc != 0)
				return (rc);

			/* no more child */
			if (node.getElementsByTagName("*").getLength() > 0) {
				/* error */
				err_out.write(XttMessageUtil.formatMessage(
				    "XTT_INVALID_ATTRIBUTE4", this.xpath));
				return (86);
			}
		}
		else {
			err_out.write(XttMessageUtil.formatMessage(
			    "XTT_INVALID_ATTRIBUTE3", this.xpath));
			return (85);
		}

		return (rc);
	}

	public int setXPath(String parent_xpath, String curr_name, int index) {
		xpath = parent_xpath + "/@" + curr_name;
		return 0;
	}

	public int run(OutputStreamWriter out) throws Exception {
		int rc = 0;

		// With SKIP_NULL and a null value, the whole attribute, name included, is left out rather
		// than written as name="".
		if (display.null_handling == DisplaySetting.NullHandlingOption.SKIP_NULL
		    && value.isNull() == true) {
			/* do not output the whole query result */
			return (rc);
		}

		// The leading space separates this attribute from the tag name or from the previous
		// attribute.
		out.write(" " + this.name + "=\"");
		rc = value.evaluate(out);
		if (rc != 0) {
			return (rc);
		}
		out.write("\"");

		return (rc);
	}

	public String getName() {
		return (name);
	}
}

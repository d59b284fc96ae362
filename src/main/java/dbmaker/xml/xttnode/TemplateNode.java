package dbmaker.xml.xttnode;

import dbmaker.xml.DisplaySetting;
import dbmaker.xml.XttEnv;
import dbmaker.xml.XttMessageUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class process the document element of the template.<br>
 * 
 */
public class TemplateNode extends VirtualTreeObject {
	private ArrayList child_node_set; /* header, parameter and user element nodes */

	public TemplateNode(XttEnv env, int scope) {
		super(env, scope);

		child_node_set = new ArrayList();
	}

	/**
	 * This method is template and has following structure.<br>
	 * <pre>
	 * <xtt:template xmlns:xtt="XTT_NAMESPACE">
	 *    <xtt:header>TEXT</xtt:header>
	 *    <xtt:parameter name="NAME" default="VALUE"/>
	 *    <ROOT_ELEMENT>...</ROOT_ELEMENT>
	 * </xtt:template>
	 * </pre>
	 * Its children run in document order, so a parameter may use the parameters before it.
	 * 
	 * @param node
	 *            <template>
	 * @param xpath
	 *            "" for the document
	 * @param index
	 *            default=0
	 * @return 0 on success or error code on failure
	 * @throws IOException
	 */
	public int initialize(Element node, String xpath, int index)
			throws IOException {
		int rc = 0;
		String local_name;

		setXPath(xpath, node.getTagName(), index);
		if (!isXttNode(node) || node.getLocalName().compareTo("template") != 0) {
			env.getErrorOutputStreamWriter().write(
			    XttMessageUtil.formatMessage("XTT_INVALID_TEMPLATE", node.getTagName()));
			return (77);
		}
		display = env.getDisplaySetting();

		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			VirtualTreeObject childnodes[] = new VirtualTreeObject[1];
			local_name = child.getLocalName();
			if (!isXttNode((Element) child)) {
				/* the root element of the output */
				rc = ElementNode.prepareNextNode(this, (Element) child, childnodes, env, scope);
			}
			else {
				if (local_name.compareTo("header") == 0) {
					childnodes[0] = new HeaderNode(env, scope);
				}
				else if (local_name.compareTo("parameter") == 0) {
					childnodes[0] = new ParameterNode(env, scope);
				}
				else {
					invalidElement(((Element) child).getTagName(), node.getTagName());
					return (89);
				}
				childnodes[0].setXPath(this.xpath, ((Element) child).getTagName(), 0);
				rc = childnodes[0].initialize((Element) child, this.xpath, 0);
			}
			if (rc != 0) {
				return (rc);
			}
			child_node_set.add(childnodes[0]);
		}
		return (rc);
	}

	/**
	 * The template element adds nothing to the path, so the root element's path is "/ROOT".
	 */
	public int setXPath(String parent_xpath, String curr_name, int index) {
		xpath = parent_xpath;
		return (0);
	}

	public int run(OutputStreamWriter out) throws Exception {
		int rc = 0;

		/* the root element is printed at column 0 */
		DisplaySetting.accum_indent = -display.indent;
		for (Iterator it = child_node_set.iterator(); rc == 0 && it.hasNext();) {
			rc = ((VirtualTreeObject) it.next()).run(out);
		}
		env.symtb_remove(scope);
		return (rc);
	}
}

package dbmaker.xml.xttnode;

import dbmaker.xml.XttEnv;
import dbmaker.xml.XttMessageUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class HeaderNode extends VirtualTreeObject {
	private String value; /* header text */

	HeaderNode(XttEnv env, int scope) {
		super(env, scope);

		value = null;
	}

	/**
	 * This method is template and has following structure.<br>
	 * <pre>
	 * <xtt:header>TEXT</xtt:header>
	 * </pre>
	 * 
	 * @param node
	 *                        <header>
	 * @param xpath
	 *                        parent node path
	 * @param index
	 *                        default=0
	 * @return 0 on success or error code on failure
	 * @throws IOException
	 */
	public int initialize(Element node, String xpath, int index)
			throws IOException {
		int rc = 0;

		String local_name, ns_str;
		OutputStreamWriter err_out = env.getErrorOutputStreamWriter();

		/* check if <header> is pointed here by other module */
		local_name = node.getLocalName();
		ns_str = node.getNamespaceURI();
		// The name check applies only inside XTT_NAMESPACE. Elements with no namespace or another
		// namespace pass unchecked.
		if (ns_str != null && ns_str.compareTo(XTT_NAMESPACE) == 0) {
			if (local_name.compareTo("header") != 0) {
				err_out.write(XttMessageUtil.formatMessage("XTT_INVALID_HEADER2"));
				return (80);
			}
		}

		if (this.display == null) {
			display = env.getDisplaySetting();
		}

		/* keep the last text child as the header text */
		for (Node child = node.getFirstChild(); 
		     child != null;
		     child = child.getNextSibling()) 
		{
			// Only TEXT_NODE children count, so CDATA sections are ignored. When the text is split
			// by other nodes, only the last piece is kept.
			if (child.getNodeType() == Node.TEXT_NODE) {
				value = ((Text) child).getData();
			}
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

	public int run(OutputStreamWriter out) throws IOException {
		int rc = 0;

		// A missing or empty header prints nothing, not even the line break.
		if (value != null && value.length() > 0) {
			out.write(value);
			out.write(display.linebreakchar);
		}

		return (rc);
	}
}

package dbmaker.xml.xttnode;

import dbmaker.xml.DisplaySetting;
import dbmaker.xml.XttEnv;
import dbmaker.xml.XttMessageUtil;
import dbmaker.xml.txtexpr.TextExpression;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class process "element" node.<br>
 * 
 */

public class ElementNode extends VirtualTreeObject {
	private String tagname; /* element tag name */

	private TextExpression textvalue; /* element text value */

	private ArrayList attribute_node_set; /* AttributeNode set */

	private ArrayList child_node_set; /* child node set */

	/**
	 * Attributes and children keep document order, which is the order they are printed in.
	 */
	ElementNode(XttEnv env, int scope) {
		super(env, scope);

		tagname = null;
		textvalue = null;
		attribute_node_set = new ArrayList();
		child_node_set = new ArrayList();
	}

	/**
	 * This method is template and has following structure.<br>
	 * <pre>
	 * <TAG_NAME xtt:textvalue="VALUE">
	 *    <xtt:attribute name="A_NAME" value="A_VALUE"/>
	 *    <CHILD_NAME xtt:textvalue="CHILD_VALUE">
	 *    </CHILD_NAME>
	 * </TAG_NAME>
	 * </pre>
	 * 
	 * @param node
	 *            user element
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
		short node_type;
		int rc = 0, i, attr_len, got_child = 0;
		NamedNodeMap attrs = null;
		String local_name = null, ns_str, attr_value, textvalue_str = null, xtt_node_name;
		OutputStreamWriter err_out = env.getErrorOutputStreamWriter();

		this.xpath = xpath;
		this.tagname = node.getTagName();
		// Index 0 gives "parent/tag". A positive index gives e.g. "parent/tag(2)".
		setXPath(xpath, tagname, index);

		/* search attributes */
		attrs = node.getAttributes();
		attr_len = attrs.getLength();
		for (i = 0; i < attr_len; i++) {
			attr_item = attrs.item(i);
			node_type = attr_item.getNodeType();
			if (node_type == Node.ATTRIBUTE_NODE) {
				attr_node = (Attr) attr_item;
				ns_str = attr_node.getNamespaceURI();
				xtt_node_name = attr_node.getLocalName();
				attr_value = attr_node.getValue();
				if (attr_value == null || attr_value.length() == 0) {
					/* an attribute with no value is skipped */
					continue;
				}

				// Unlike AttributeNode, a missing namespace is rejected too, so every attribute on
				// a user element must be in XTT_NAMESPACE. A plain id="x" fails with 84.
				if (ns_str == null || ns_str.compareTo(XTT_NAMESPACE) != 0) {
					/* invalid namespace! */
					invalidAttribute(attr_node.getName(), tagname);
					return (84);
				}

				if (xtt_node_name.compareTo("textvalue") == 0) {
					textvalue_str = attr_value;
				}
				else if ((xtt_node_name.compareTo("query") != 0)
				    && (xtt_node_name.compareTo("command") != 0)) {
					/* check same-xtt-named display setting attribute */
					rc = setDisplaySettingOptions(xtt_node_name,
					    attr_value);
					if (rc == -1) {
						/* no other attributes to be allowed */
						invalidAttribute(xtt_node_name, tagname);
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

		if (this.display == null) {
			this.display = env.getDisplaySetting();
		}

		// An empty textvalue leaves textvalue null, so no text content is printed.
		if (textvalue_str != null && textvalue_str.length() > 0) {
			/* create the text expression of the textvalue attribute */
			textvalue = new TextExpression(display, env, this);
			rc = textvalue.initialize(textvalue_str);
			if (rc != 0)
				return (rc);
		}

		/*
		 * search children nodes( element & attribute ).<br>
		 * there are two kinds of <attribute>.<br>
		 * (1) XTT Engine's function written as <xtt:attribute>.
		 * append additional data to this element.<br>
		 * (2) XML user's data written as <attribute>. This element has
		 * to follow user's data without ignoring.
		 */
		for (Node child = node.getFirstChild(); 
			 child != null; 
			 child = child.getNextSibling()) 
		{
			// Only element children are handled; text and comment children of the template are
			// dropped.
			node_type = child.getNodeType();
			if (node_type == Node.ELEMENT_NODE) {
				local_name = ((Element) child).getLocalName();
				if (isXttNode((Element) child)) {
					/* XTT NODE */
					if (local_name.compareTo("attribute") == 0) {
						/* xtt:ATTRIBUTE */
						if (got_child == 1) {
							/* error! attribute has been followed by non-attribute */
							err_out.write(XttMessageUtil.formatMessage(
							    "XTT_INVALID_USER_ELEMENT", this.xpath));
							return (81);
						}
						else {
							/*
							 * <attribute> may join a list of AttributeNode only
							 * among user's attributes
							 */
							if (this.isDuplAttr((Element) child) == true) {
								err_out
								    .write(XttMessageUtil
								        .formatMessage("XTT_INVALID_ATTRIBUTE"));
								return (82);
							}

							/* create AttributeNode node */
							AttributeNode attribute_node = new AttributeNode(env,
							    scope + 1);

							/* call AttributeNode.initialize() */
							rc = attribute_node.initialize((Element) child, this.xpath, 0);
							if (rc != 0) {
								return (rc);
							}

							/* add attribute node to ElementNode */
							attribute_node_set.add(attribute_node);
						}
					}
					else if (local_name.compareTo("query") == 0) {
						/* xtt:QUERY */
						got_child = 1;

						/* create QueryNode */
						QueryNode query_node = new QueryNode(env, scope + 1);

						/* call QueryNode.initialize() */
						rc = query_node.initialize((Element) child, this.xpath, 0);
						if (rc != 0) {
							return (rc);
						}

						/* add query node to ElementNode */
						child_node_set.add(query_node);
					}
					else {
						/* error ! invalid <xtt:*> */
						invalidElement(((Element) child).getTagName(), tagname);
						return (89);
					}
				}
				else {
					/************* USER ELEMENT **************/
					got_child = 1;
					VirtualTreeObject childnodes[] = new VirtualTreeObject[1];
					// The current scope is passed, not scope + 1, because prepareNextNode adds one
					// itself.
					rc = prepareNextNode(this, (Element) child, childnodes, env, scope);
					if (rc != 0) {
						return (rc);
					}
					/* add child element node */
					child_node_set.add(childnodes[0]);
				}
			}
		}

		return (rc);
	}

	public int setXPath(String parent_xpath, String curr_name, int index) {
		if (index > 0) {
			xpath = parent_xpath + "/" + curr_name + "(" + index + ")";
		}
		else {
			xpath = parent_xpath + "/" + curr_name;
		}
		return (0);
	}

	private void indent(OutputStreamWriter out) throws IOException {
		int i = 0;

		// accum_indent already includes this element's level, since run() raises it before
		// printing.
		while (i < display.accum_indent) {
			out.write(" ");
			i++;
		}
	}

	/**
	 * Always writes both start and end tags, even when the element is empty. With LNBK_BOTH the
	 * line breaks after the start tag and the end tag is indented. Any option other than LNBK_NONE
	 * still breaks after the end tag.
	 */
	private int printShowBoth(OutputStreamWriter out) throws Exception {
		int rc = 0;

		indent(out);
		out.write("<");
		out.write(this.tagname);
		for (Iterator attr_it = attribute_node_set.iterator(); attr_it.hasNext();) {
			rc = ((AttributeNode) attr_it.next()).run(out);
			if (rc != 0) {
				return (rc);
			}
		}
		out.write(">");

		if (textvalue != null && textvalue.isNull() == false) {
			/* support cdata */
			/* output early <!CDATA[ */
			if (display.display_mode == DisplaySetting.DisplayModeOption.CDATA) {
				out.write("<![CDATA[");
			}
			rc = textvalue.evaluate(out);
			if (rc != 0) {
				return (rc);
			}
			/* output late ]]> */
			if (display.display_mode == DisplaySetting.DisplayModeOption.CDATA) {
				out.write("]]>");
			}
		}

		/*
		 * should write LINEBREAK after the first tag <TAG_NAME attr="" >
		 */
		if (display.linebreak == DisplaySetting.LineBreakOption.LNBK_BOTH) {
			out.write(display.linebreakchar);
		}

		for (Iterator elem_it = child_node_set.iterator(); elem_it.hasNext();) {
			rc = ((VirtualTreeObject) elem_it.next()).run(out);
			if (rc != 0) {
				return (rc);
			}
		}

		/* write LINEBREAK after the last tag </TAG_NAME> */
		if (display.linebreak == DisplaySetting.LineBreakOption.LNBK_BOTH) {
			indent(out);
		}
		out.write("</" + tagname + ">");
		if (display.linebreak != DisplaySetting.LineBreakOption.LNBK_NONE) {
			out.write(display.linebreakchar);
		}

		return (rc);
	}

	/**
	 * Attributes and content are rendered into byte buffers first, so the empty test can decide
	 * between <a/>, <a>...</a> or no output at all. Both buffers use out's encoding so toString
	 * decodes them with the same charset. On a failure nothing is written to out.
	 */
	private int printReduced(OutputStreamWriter out) throws Exception {
		int rc = 0;
		ByteArrayOutputStream attr_out = new ByteArrayOutputStream();
		OutputStreamWriter attr_out_cont = new OutputStreamWriter(attr_out, out
		    .getEncoding());
		ByteArrayOutputStream elem_out = new ByteArrayOutputStream();
		OutputStreamWriter elem_out_cont = new OutputStreamWriter(elem_out, out
		    .getEncoding());

		/* get string value of ATTRIBUTES */
		for (Iterator attr_it = attribute_node_set.iterator(); attr_it.hasNext();) {
			rc = ((AttributeNode) attr_it.next()).run(attr_out_cont);
			if (rc != 0) {
				return (rc);
			}
		}
		// Flushing pushes any chars still buffered in the writer into the byte stream before its
		// size is checked.
		attr_out_cont.flush();

		/* get string value of CONTENT */
		if (textvalue != null && textvalue.isNull() == false) {
			/* support cdata */
			if (display.display_mode == DisplaySetting.DisplayModeOption.CDATA) {
				elem_out_cont.write("<![CDATA[");
			}
			rc = textvalue.evaluate(elem_out_cont);
			if (rc != 0) {
				return (rc);
			}
			if (display.display_mode == DisplaySetting.DisplayModeOption.CDATA) {
				elem_out_cont.write("]]>");
			}

			if (display.linebreak == DisplaySetting.LineBreakOption.LNBK_BOTH) {
				elem_out_cont.write(display.linebreakchar);
			}
		}

		/* get string value of CHILDREN */
		for (Iterator elem_it = child_node_set.iterator(); elem_it.hasNext();) {
			rc = ((VirtualTreeObject) elem_it.next()).run(elem_out_cont);
			if (rc != 0) {
				return (rc);
			}
		}
		elem_out_cont.flush();

		/* if there is nothing to write between <a></a> , print <a/> */
		if (attr_out.size() > 0
		    || elem_out.size() > 0
		    || display.abbreviation == DisplaySetting.AbbreviationOption.REDUCE_END) {
			/* write tag <TAGNAME_ATTRIBUTES> */
			indent(out);
			out.write("<" + this.tagname);

			if (attr_out.size() > 0) {
				out.write(attr_out.toString(out.getEncoding()));
			}

			if (elem_out.size() == 0) {
				out.write("/>");
			}
			else {
				out.write(">");

				if (display.linebreak == DisplaySetting.LineBreakOption.LNBK_BOTH) {
					out.write(display.linebreakchar);
				}

				out.write(elem_out.toString(out.getEncoding()));

				if (display.linebreak == DisplaySetting.LineBreakOption.LNBK_BOTH) {
					indent(out);
				}

				out.write("</" + tagname + ">");
			}

			if (display.linebreak != DisplaySetting.LineBreakOption.LNBK_NONE) {
				out.write(display.linebreakchar);
			}
		}
		return (rc);
	}

	public int run(OutputStreamWriter out) throws Exception {
		int rc = 0;

		// Each nesting level adds display.indent, and it is taken off again afterwards so siblings
		// share the same indentation.
		display.accum_indent += display.indent;

		if (display.abbreviation == DisplaySetting.AbbreviationOption.SHOW_BOTH) {
			rc = printShowBoth(out);
		}
		else if (display.abbreviation == DisplaySetting.AbbreviationOption.REDUCE_END
		    || display.abbreviation == DisplaySetting.AbbreviationOption.REDUCE_BOTH) {
			rc = printReduced(out);
		}

		display.accum_indent -= display.indent;

		return (rc);
	}

	/**
	 * Method prepareNextNode.
	 * 
	 * <pre>
	 * @param parent
	 * @param element_node
	 * @param node_new
	 * @param env
	 * @param scope
	 * @return int
	 * </pre>
	 * 
	 */
	public static int prepareNextNode(VirtualTreeObject parent,
	    Element element_node, VirtualTreeObject[] node_new, XttEnv env, int scope)
	    throws IOException {
		Attr query_attr = null, command_attr = null;
		int rc = 0;
		String node_name, xpath;
		VirtualTreeObject new_node;

		OutputStreamWriter err_out = env.getErrorOutputStreamWriter();
		node_name = element_node.getTagName();

		/* check if <query> is really needed to be run. */
		query_attr = element_node.getAttributeNodeNS(XTT_NAMESPACE, "query");
		command_attr = element_node.getAttributeNodeNS(XTT_NAMESPACE, "command");
		// Exactly one of query and command fails with 75. Both together make a QueryNode; neither
		// makes an ElementNode.
		if (((query_attr != null) ^ (command_attr != null)) == true) {
			/* error ! you must put both query and command attribute */
			xpath = ((xpath = parent.getXPath()) != null) ? xpath + "/" + node_name : node_name;
			err_out.write(XttMessageUtil.formatMessage("XTT_INVALID_QUERY2",
			    xpath));
			return (75);
		}

		if (query_attr != null && command_attr != null) {
			/* create QueryNode : runnable */
			new_node = new QueryNode(env, scope + 1);
		}
		else {
			/* create ElementNode : printable */
			new_node = new ElementNode(env, scope + 1);
		}

		// The new node receives the parent's path and appends its own name to it.
		rc = new_node.initialize(element_node, parent.getXPath(), 0);
		if (rc != 0) {
			return (rc);
		}

		// The node is handed back through a one-element array because the return value carries the
		// status code. node_new[0] is left untouched on failure.
		node_new[0] = new_node;
		return (rc);
	}

	/**
	 * Method isDuplAttr.
	 * 
	 * <pre>
	 * @param element_node
	 * @return boolean
	 * </pre>
	 * 
	 */
	private boolean isDuplAttr(Element element_node) throws IOException {
		Node attr_item;
		Attr attr_node;
		int i, name_len;
		boolean duplication = false;
		short attr_type;
		String name, value;
		NamedNodeMap name_attrs;

		OutputStreamWriter err_out = env.getErrorOutputStreamWriter();

		name_attrs = element_node.getAttributes();
		name_len = name_attrs.getLength();
		for (i = 0; i < name_len; i++) {
			attr_item = name_attrs.item(i);
			attr_type = attr_item.getNodeType();
			if (attr_type == Node.ATTRIBUTE_NODE) {
				attr_node = (Attr) attr_item;
				/* check duplication of attribute named xtt */
				name = attr_node.getName();
				value = attr_node.getValue();
				// getName() is the qualified name, so only an unprefixed "name" with a non-empty
				// value is compared. Returns true at the first clash, after writing
				// ERR_DUPL_ATTRIBUTE.
				if (name.compareTo("name") == 0 && value != null && value.length() != 0) {
					if (searchAttributeNode(value) != null) {
						/* find the name in other attribute */
						err_out.write(XttMessageUtil.formatMessage(
						    "ERR_DUPL_ATTRIBUTE", value, this.tagname));
						return (true);
					}
				}
			}
		}

		return (duplication);
	}

	/**
	 * Method searchAttributeNode.
	 * 
	 * <pre>
	 * @param name
	 * @return AttributeNode
	 * </pre>
	 * 
	 */
	AttributeNode searchAttributeNode(String name) {
		int i, attr_set_len;
		AttributeNode node = null;

		attr_set_len = attribute_node_set.size();
		i = 0;
		while (i < attr_set_len) {
			node = (AttributeNode) attribute_node_set.get(i);
			// Exact, case-sensitive match. Returns null when no collected attribute has the name.
			if (name.compareTo(node.getName()) == 0) {
				return (node);
			}
			i++;
		}
		return (null);
	}
}

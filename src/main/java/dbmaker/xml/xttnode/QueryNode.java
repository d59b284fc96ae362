package dbmaker.xml.xttnode;

import dbmaker.xml.DisplaySetting;
import dbmaker.xml.XttEnv;
import dbmaker.xml.XttMessageUtil;
import dbmaker.xml.symtb.QueryVariable;
import dbmaker.xml.symtb.SymbolicObject;
import dbmaker.xml.txtexpr.TextExpression;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class process a query: its children are written once per row of the result, while each
 * column of the row is the variable NAME.COLUMN.<br>
 * 
 */
public class QueryNode extends VirtualTreeObject {
	private String name; /* query name */

	private TextExpression command; /* SQL of the query */

	private ArrayList child_node_set; /* nodes written for each row */

	private ResultSet result_set; /* rows of the running query */

	QueryNode(XttEnv env, int scope) {
		super(env, scope);

		name = null;
		command = null;
		child_node_set = new ArrayList();
		result_set = null;
	}

	/**
	 * This method is template and has one of following structures.<br>
	 * <pre>
	 * <TAG_NAME xtt:query="NAME" xtt:command="SQL">...</TAG_NAME>
	 * <xtt:query name="NAME" command="SQL">CHILDREN</xtt:query>
	 * </pre>
	 * The first writes the user element itself once per row.
	 * 
	 * @param node
	 *            user element or <query>
	 * @param xpath
	 *            parent node path
	 * @param index
	 *            default=0
	 * @return 0 on success or error code on failure
	 * @throws IOException
	 */
	public int initialize(Element node, String xpath, int index)
			throws IOException {
		int rc = 0;
		String command_str;
		OutputStreamWriter err_out = env.getErrorOutputStreamWriter();

		setXPath(xpath, node.getTagName(), index);
		if (isXttNode(node)) {
			name = node.getAttribute("name");
			command_str = node.getAttribute("command");
		}
		else {
			name = node.getAttributeNS(XTT_NAMESPACE, "query");
			command_str = node.getAttributeNS(XTT_NAMESPACE, "command");
		}
		if (name.length() == 0 || command_str.length() == 0) {
			err_out.write(XttMessageUtil.formatMessage("XTT_INVALID_QUERY2", this.xpath));
			return (75);
		}

		if (this.display == null) {
			this.display = env.getDisplaySetting();
		}
		command = new TextExpression(display, env, this);
		rc = command.initialize(command_str);
		if (rc != 0) {
			return (rc);
		}

		if (!isXttNode(node)) {
			/* the user element itself is written for each row */
			ElementNode element = new ElementNode(env, scope + 1);
			rc = element.initialize(node, xpath, index);
			child_node_set.add(element);
			return (rc);
		}

		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			VirtualTreeObject childnodes[] = new VirtualTreeObject[1];
			if (!isXttNode((Element) child)) {
				rc = ElementNode.prepareNextNode(this, (Element) child, childnodes, env, scope);
			}
			else if (child.getLocalName().compareTo("query") == 0) {
				childnodes[0] = new QueryNode(env, scope + 1);
				rc = childnodes[0].initialize((Element) child, this.xpath, 0);
			}
			else {
				invalidElement(((Element) child).getTagName(), node.getTagName());
				return (89);
			}
			if (rc != 0) {
				return (rc);
			}
			child_node_set.add(childnodes[0]);
		}
		return (rc);
	}

	public int setXPath(String parent_xpath, String curr_name, int index) {
		xpath = parent_xpath + "/" + curr_name;
		return (0);
	}

	/**
	 * Runs the command with its variables bound as parameters, then writes the children for each
	 * row. The columns are removed from the symbol table when the query ends.
	 */
	public int run(OutputStreamWriter out) throws Exception {
		int rc, i;
		StringBuffer sql = new StringBuffer();
		ArrayList params = new ArrayList();
		PreparedStatement stmt = null;
		QueryVariable vars[];

		rc = command.getStatement(sql, params);
		if (rc != 0) {
			return (rc);
		}

		try {
			stmt = env.getConnection().prepareStatement(sql.toString());
			for (i = 0; i < params.size(); i++) {
				stmt.setString(i + 1, (String) params.get(i));
			}
			result_set = stmt.executeQuery();

			ResultSetMetaData meta = result_set.getMetaData();
			vars = new QueryVariable[meta.getColumnCount()];
			for (i = 0; i < vars.length && rc == 0; i++) {
				vars[i] = new QueryVariable(this, meta.getColumnLabel(i + 1), meta
				    .getColumnType(i + 1), i + 1);
				rc = env.symtb_insert((name + "." + vars[i].getColumnName()).toUpperCase(),
				    SymbolicObject.SymbolicObjectType.QUERY_VARIABLE, scope, vars[i]);
			}

			while (rc == 0 && result_set.next()) {
				for (i = 0; i < vars.length; i++) {
					vars[i].retrieveSqlData();
				}
				for (Iterator it = child_node_set.iterator(); rc == 0 && it.hasNext();) {
					rc = ((VirtualTreeObject) it.next()).run(out);
				}
				for (i = 0; i < vars.length; i++) {
					vars[i].releaseSqlData();
				}
			}
		}
		catch (SQLException e) {
			env.getErrorOutputStreamWriter().write(XttMessageUtil.formatMessage(
			    "XTT_SQL_ERROR", this.xpath, e.getMessage()));
			rc = 76;
		}
		finally {
			env.symtb_remove(scope);
			result_set = null;
			if (stmt != null) {
				stmt.close();
			}
		}
		return (rc);
	}

	public ResultSet getResultSet() {
		return (result_set);
	}

	public DisplaySetting getDisplaySetting() {
		return (display);
	}

	public XttEnv getXttEnv() {
		return (env);
	}
}

/*
 * Exercises SymbolicTable on its own: the same name inserted at scopes 1 to 3 resolves to the
 * deepest entry, and removing a scope drops only that scope's entries.
 */
package dbmaker.xml.symtb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import dbmaker.xml.XttEnv;
import dbmaker.xml.xttnode.ParameterNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;

import org.junit.Test;

public class SymbolicTableTest {
	@Test
	public void shadowingAndScopeRemoval() throws Exception {
		XttEnv env = new XttEnv(null, new OutputStreamWriter(new ByteArrayOutputStream()),
		    new File("out.xml"));
		SymbolicTable table = new SymbolicTable(env);
		SymbolicObject.SymbolicObjectType type = SymbolicObject.SymbolicObjectType.PARAMETER_OBJECT;
		SymbolicObject[] objs = new SymbolicObject[4];
		for (int scope = 1; scope <= 3; scope++) {
			objs[scope] = new ParameterNode(env, scope);
			assertEquals(0, table.insert("A", type, scope, objs[scope]));
		}
		table.insert("B", type, 2, objs[2]);
		assertSame(objs[3], table.search("A"));
		// Removing scope 2 takes B but leaves the scope 3 entry of A in view.
		table.remove(2);
		assertSame(objs[3], table.search("A"));
		assertNull(table.search("B"));
		// Only after scope 3 is removed does A fall back to the object of scope 1.
		table.remove(3);
		assertSame(objs[1], table.search("A"));
		table.remove(1);
		assertNull(table.search("A"));
		// An empty name is refused with 5 instead of 0.
		assertEquals(5, table.insert("", type, 1, objs[1]));
	}
}

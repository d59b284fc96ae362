/*
 * Checks the text forms of Logical_file and String_array: the two numbers print in swapped order,
 * empty strings are left out of the comma list, and two strings give 512 bytes.
 */
package com.dravaza.ut;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextFormsTest {
	@Test
	public void logicalFileAndStringArray() {
		assertEquals("a.db 3 12", new Logical_file("a.db", 12, 3).toString());
		assertEquals("a.db 12", new Logical_file("L", "a.db", "12", "x").toString());
		assertEquals("a,c", new String_array(new String[] { "a", "", "c" }).toString());
		assertEquals(512, new String_array(new String[] { "a", "b" }).toBytes().length);
	}
}

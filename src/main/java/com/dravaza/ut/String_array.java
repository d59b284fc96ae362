/*
 * Wraps a string array. toString joins the elements for display, and toBytes packs them into fixed
 * 256-byte slots, the format insertPara writes for type 53504.
 */
package com.dravaza.ut;

public class String_array {
	static final int LEN_FNAME = 256;
	public String[] content = null;
	
	public String_array(String[] content) {
		this.content = content;
	}
	
	public String toString() {
		String result = "";
		for (int i = 0; i < content.length; i++) {
			// Empty elements are skipped, so ["a","","b"] gives "a,b".
			if(content[i].length()==0)	continue;
			if(result.length()==0)
				result = content[i];
			else
				result += ( "," + content[i]); 
		}
		return result;
	}

	/**
	 * Returns null for an empty array. A string longer than 256 bytes is cut off at its slot, and
	 * unused bytes stay zero.
	 */
	public byte[] toBytes() {
		byte[] result = null;
		int numOfStrings = content.length;
		int total_length = LEN_FNAME * numOfStrings; 
		if (numOfStrings == 0)
			return null;
		result = new byte[total_length];
		int i=0, j;
		while(i<numOfStrings) {
			byte[] bytes = content[i].getBytes();
			// copy until the string or its slot runs out
			for ( j = 0; j < bytes.length && j < LEN_FNAME; j++)
				result[i * LEN_FNAME + j] = bytes[j];
			i++;
		}
		return result;
	}

	public int sizeInByte() {
		return content.length * LEN_FNAME;
	}
	
	public int size() {
		return content.length;
	}
}

/*
 * Holds one file entry: an optional logical name, a file name, a page number kept as text, and an
 * offset where -1 means none. Every constructor ends by setting these four fields, and getPara and
 * insertPara pass values of this type for type code 53760.
 */
package com.dravaza.ut;

public class Logical_file {
	private String logical_name = null;
	private String fname = null;
	private String pagenum = null;
	private int offset = -1;
	
	public Logical_file(String fname, int pagenum, int offset) {
		// NOTE: if you would like to have offset = -1, please use the alternative interface.
		this(null, fname, Integer.toString(pagenum), offset);
	}
	
	public Logical_file(String fname, int pagenum) {
		this(null, fname, Integer.toString(pagenum), -1);
	}
	
	public Logical_file(String fname, String pagenum) {
		this(null, fname, pagenum, -1);
	}
	
	/**
	 * A null or empty offset keeps the default of -1, and unparsable text also gives -1; for
	 * example "12" gives 12 and "x" gives -1.
	 */
	public Logical_file(String logical_name, String fname, String pagenum, String offset) {
		this.logical_name = logical_name;
		this.fname = fname;
		this.pagenum = pagenum;
		if ( offset != null && offset.length() > 0 ) {
			try {
				this.offset = Integer.parseInt(offset);
			} catch (Exception e) {
				this.offset = -1;
			}
		}
	}
	
	public Logical_file(String logical_name, String fname, String pagenum, int offset) {
		// NOTE: if you would like to have offset = -1, please use the alternative interface.
		this.logical_name = logical_name;
		this.fname = fname;
		this.pagenum = pagenum;
		this.offset = offset;
	}
	
	/**
	 * The offset is placed between the file name and the page number: ("d.db","3",5) gives "d.db 5
	 * 3", and offset -1 gives "d.db 3".
	 */
	public String toString() {
		String result = "";
		if (offset >= 0)
		  result = fname + " " + offset + " " + pagenum;
		else
		  result = fname + " " + pagenum;
		return result;
	}
	
	public String getFilename() {
		return fname;
	}
	
	public String getPagenum() {
		return pagenum;
	}

	public int getOffset() {
		return offset;
	}

	public String getLogicalName() {
		return logical_name;
	}
}

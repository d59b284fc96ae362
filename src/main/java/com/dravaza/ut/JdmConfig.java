/*
 * Reads and edits a sectioned configuration file through a dbalib library object, and caches the
 * local host name and IP address in static fields. A caller opens one section with fileOpen, works
 * on it through the handle with getPara, insertPara or procDelete, then calls fileClose to drop
 * the handle. The static helpers each build a temporary instance, open dmconfig.ini read-only and
 * close it again after one lookup. An "r+" open takes a class-wide flag, and only the fileClose of
 * the instance that took it releases it.
 */
package com.dravaza.ut;

import dbaut.dbalib;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

public class JdmConfig {
	/**
	 * Every file operation goes through this per-instance library object.
	 */
	private dbalib cfun = new dbalib();
	/**
	 * Filled by the library in fileOpen; getPara, insertPara and procDelete refuse to work while
	 * it is null, and fileClose sets it back to null.
	 */
	private long handle[] = null;
	private static final int LEN_FNAME = 256;
	/**
	 * Shared by all instances and compared in isLocalHost; they are set once, on the first
	 * construction whose host lookup succeeds.
	 */
	public static String localHostName = null;
	public static String localIpAddress = null;
		
	public static boolean isFileLock = false;
	// true while this instance's "r+" open holds isFileLock
	private boolean holdsFileLock = false;

	/**
	 * The lookup runs only while both fields are null, so a failed lookup is tried again by the
	 * next construction.
	 */
	public JdmConfig() {
		if (localHostName == null && localIpAddress == null)
			initialLocalHostInfo();
	}
	
	/**
	 * Copies every line of one section from dmconfig into destini. It returns 0 without copying
	 * when installing onto the same file, and -1 when the source section has no lines.
	 */
	public synchronized int restoreSection(String dmconfig, String destini, String section, boolean bInstall) {
		int rc = 0;
		if ((bInstall) && (dmconfig.equals(destini)))
				return 0;
		IniFile frfile = new IniFile(dmconfig, false);
		IniFile tofile = new IniFile(destini, true);
		Vector content = frfile.getLines(section);
		if (content.size() == 0)
			return -1;
		// Outside install mode the old section is deleted first, so the copied lines replace it
		// rather than being appended to it.
		if (!bInstall)
			tofile.deleteSubject(section);		
		tofile.addLines(content);
		return rc;
	}
	
	/**
	 * Returns an empty string for a null section, a failed open or a missing or empty DB_DBDIR;
	 * otherwise it returns the trimmed value.
	 */
	public static synchronized String getDBDir(String section) {
		if (section == null)
			return "";
		JdmConfig cfg = new JdmConfig();
		int rc = cfg.fileOpen("dmconfig.ini", section, "r");
		if (rc != 0) {
			return "";
		}
		String dbdir = (String)cfg.getPara("DB_DBDIR", 4096);
		cfg.fileClose();
		if (dbdir == null || dbdir.length() <= 0) {
			return "";
		}
		return dbdir.trim();
	}
	
	/**
	 * The fallback also covers a failed open, because getUserId then returns null.
	 */
	public static synchronized String getDefaultUser(String inst) {
		String usrid = getUserId(inst);
		if (usrid == null || usrid.length() <= 0)
			usrid = "SYSADM"; 
		return usrid;
	}
	
	public static synchronized Vector getDatabaseNames(String configFileName, boolean local_only) {
		return getDatabaseNames(configFileName, local_only , false);
	}
	
	/**
	 * Each remaining section costs one extra file open per filter, because isLocalHost and
	 * isTerminalServer reopen the file for every name.
	 */
	public static synchronized Vector getDatabaseNames(String configFileName, boolean local_only, boolean exclude_TS) {
		String section;
		JdmConfig config = new JdmConfig();
		Vector names = config.fileScan(configFileName);
		if (names == null) {
			return new Vector();
		}
		int i = 0, j;
		while (i < names.size()) {
			section = (String) names.elementAt(i);
			// Removing shifts the next name into slot i, so i is not advanced.
			if (local_only == true && !config.isLocalHost(configFileName, section)) {
				names.removeElementAt(i);
				continue ;
			}
			if (exclude_TS == true && config.isTerminalServer(configFileName, section)) {
				names.removeElementAt(i);
				continue ;
			}
			// Drops later exact duplicates of the current name; for ["B","A","B"] at i=0 it
			// removes index 2. The search starts at i+1, so j is always at least 1.
			while ((j = names.indexOf(section, i + 1)) > 0)
				names.removeElementAt(j);
			i++;
		}
		// Bubble Sort
		String str1 = null, str2 = null;
		int end = names.size();
		// Each pass carries the largest remaining name, ignoring case, to index end-1. For example
		// ["b","A","c"] ends as ["A","b","c"].
		while (end >= 1) {
			for (i = 1; i < end; i++) {
				str1 = (String) names.elementAt(i - 1);
				str2 = (String) names.elementAt(i);
				if (str1.compareToIgnoreCase(str2) > 0) {
					names.setElementAt(str2, i - 1);
					names.setElementAt(str1, i);					
				}
			}
			--end;
		}
		return names;
	}
	
	public void initialLocalHostInfo() {
		try {
			String info = InetAddress.getLocalHost().toString();
			int indexSlash = info.indexOf("/");
			int length = info.length();
			// A slash at index 0 means the host name is empty, so that case falls through to the
			// dot test.
			if (indexSlash > 0) {
				// <host-name>/<ip-address>
				localHostName = info.substring(0, indexSlash);
				localIpAddress = info.substring(indexSlash + 1, length);
			} else if (info.indexOf(".")>0) {
				// only <ip-address>
				localHostName = "";
				localIpAddress = info;
			} else {
				// only <host-name>
				localHostName = info;
				localIpAddress = "";
			}
		} catch (UnknownHostException e) {
			// Only the message is printed, and both fields keep their previous values.
			System.out.println(e.getMessage());
		}
	}

	public synchronized boolean isLocalHost(String section) {
		return isLocalHost("dmconfig.ini", section);
	}

	public synchronized boolean isLocalHost(String filename, String section) {
		int rc = fileOpen(filename, section, "r");
		if (rc != 0) {
			return false;
		}
		String server_adr = (String)getPara("DB_SVADR", 4096);
		fileClose();

		if (server_adr == null ||
			server_adr.equalsIgnoreCase(localHostName) ||
			server_adr.equalsIgnoreCase("localhost") || 
			server_adr.equalsIgnoreCase(localIpAddress) ||
			server_adr.equalsIgnoreCase("127.0.0.1"))
			return true;

		return false;
	}

	public synchronized boolean isTerminalServer(String section) {
		return isTerminalServer("dmconfig.ini", section);
	}

	/**
	 * Returns false only when the section opens and has a non-empty DB_SVADR; a failed open counts
	 * as true.
	 */
	public synchronized boolean isTerminalServer(String filename, String section) {
		int rc = fileOpen(filename, section, "r");
		if (rc != 0)
			return true;
		String server_adr = (String)getPara("DB_SVADR", 4096);
		fileClose();
		if (server_adr != null && server_adr.length() > 0)
			return false;
		return true;
	}
	
	public synchronized String filePath(String section) {
		byte buf[] = new byte[2048];
		cfun.procFilePath(section.getBytes(), buf);
		// String.trim also strips the NUL bytes left in the unused part of the 2048-byte buffer.
		return new String(buf).trim();
	}

	/**
	 * The library writes one 128-byte slot per section name and returns the count in length[0]. A
	 * count equal to the capacity may mean the buffer filled up, so the scan is retried with 100,
	 * then 1000, then 10000 slots. It returns null on a library error or when the file has no
	 * sections.
	 */
	public synchronized Vector fileScan(String file) {
		int array_size = 100, length[] = new int[1];
		byte section_names[] = null;
		Vector names = new Vector();
		while (true) {
			length[0] = array_size;
			section_names = new byte[array_size * 128];
			if (cfun.procFileScan(file.getBytes(), section_names, length) != 0)
				return null;
			if (length[0] == 0)
				return null;
			if (length[0] != array_size) {
				break ;
			}
			array_size *= 10;
		}
		for (int i = 0; i < length[0]; i++) {
			String str = new String(section_names, 128 * i, 128).trim();
			// DM_COMMON_OPTION is never returned as a name.
			if (str.compareTo("DM_COMMON_OPTION") == 0)
				continue ;
			names.addElement(str.trim());
		}
		return names;
	}
	
	public synchronized int create(String filename, String section) {
		int rc = cfun.procCreate(filename.getBytes(), section.getBytes());
		if (rc != 0)
			System.out.println("Error procCreate new section " + section + " in config file " + filename);
		return rc;
	}
	
	/**
	 * Returns null when the open fails or when DB_USRID cannot be read.
	 */
	public static synchronized String getUserId(String section) {
		JdmConfig inst_cfg = new JdmConfig();
		int rc = inst_cfg.fileOpen("dmconfig.ini", section, "r");
		String usrid = null;
		if (rc == 0) {
			usrid = (String) inst_cfg.getPara("DB_USRID", 4096);
			inst_cfg.fileClose();
		} else {
			System.out.println("Error open dmconfig.ini via JdmConfig");
		}
		return usrid;
	}

	/**
	 * Each call replaces the handle with a new array. In "r+" mode it returns -1 without calling
	 * the library while another open holds the lock.
	 */
	public synchronized int fileOpen(String fname, String section, String mode) {
		handle = new long[2];
		byte buf[] = new byte[2 * 1024];
		// isFileLock is static, so one open "r+" blocks further "r+" opens from every instance
		// until the fileClose of the instance that holds it. "r" opens are never blocked. The
		// check and set share the class monitor, so two instances cannot both pass.
		if  (mode.equals("r+")) {
			synchronized (JdmConfig.class) {
				if (isFileLock)
					return -1;
				isFileLock = true;
			}
		}
		int rc = cfun.procFileOpen(handle, buf, fname.getBytes(), section.getBytes(), mode.getBytes());
		// Releasing the flag here keeps a failed "r+" open from blocking every later writer.
		if (rc != 0) {
			System.out.println("Error procFileOpen section " + section + " in config file " + fname);	
			if (mode.equals("r+"))
				synchronized (JdmConfig.class) { isFileLock = false; }
		}
		else {
			if (mode.equals("r+"))
				holdsFileLock = true;
		}
		return rc;
	}

	public synchronized Object getPara(String item_name, int ty) {
		// return null means error
		return getPara(item_name, ty, 0);
	}

	/**
	 * Dispatches on the type code ty and returns null whenever the library call reports a non-zero
	 * code. String results are read into a len-byte buffer, which falls back to 256 or 1024 bytes
	 * when len is zero or less, and are then trimmed.
	 */
	public synchronized Object getPara(String item_name, int ty, int len) {
		// return null means error
		if (handle == null) {
			System.out.println("handle is null, fileOpen is required.");
			return null;
		}
		int rc;
		Object result_value = null;
		switch (ty) {
		case 49152:
		case 49408:
		case 49664:
			if (len <= 0)
				len = 256;
			byte str[] = new byte[len];
			rc = cfun.procGetPara(handle, item_name.getBytes(),
							str, ty, len);
			if (rc == 0) { 
				result_value = (new String(str,0,len)).trim();
			}
			break;
		case 51200:
			if (len <= 0)
				len = 1024;
			str = new byte[len];
			rc = cfun.procGetPara(handle, item_name.getBytes(),
							str, ty, len);
			if (rc == 0)
				result_value = (new String(str,0,len)).trim();
			break;
		case 8192:
		case 40960:
		case 50176:
			int number[] = new int[1];
			rc = cfun.procGetParaInt(handle, item_name.getBytes(), number, ty);
			if (rc == 0) { 
				// For 40960 the result is Boolean true only when the stored number is exactly 1,
				// which matches insertPara writing 1 or 0.
				if (ty == 8192)
					result_value = new Integer(number[0]);
				else if (ty == 40960)
					result_value = new Boolean(number[0]==1);
				else if (ty == 50176)
					result_value = new Integer(number[0]);
			} else {
				// Prints a stack trace for the calling path before the method returns null.
				System.out.println("procGetParaInt return rc = " + rc);
				(new Exception()).printStackTrace();
			}
			break;				
		case 45056:
			long longnumber[] = new long[1];
			rc = cfun.procGetParaLong(handle, item_name.getBytes(), longnumber, ty);
			if (rc == 0) {
				result_value = new Long(longnumber[0]);
			}
			break;
		case 53760:
			byte fname[] = new byte[LEN_FNAME];
			byte pagenum[] = new byte[LEN_FNAME];
			int offset[] = new int[1];
			rc = cfun.procGetParaFile(handle, item_name.getBytes(), fname, pagenum, offset);	
			if (rc == 0) {
				// The item name becomes the logical name; the file name and page number come from
				// 256-byte buffers that are trimmed.
				Logical_file lf = new Logical_file(item_name, (new String(fname, 0, LEN_FNAME)).trim(), (new String(pagenum, 0, LEN_FNAME)).trim(), offset[0]);
				result_value = lf;
			}
			break;
		case 37120:
			// Always 256 slots of 256 bytes; every slot is converted, so unused slots become empty
			// strings.
			int array_size = 256;
			byte buf[] = new byte[LEN_FNAME * array_size];
			int length[] = new int[array_size];
			rc = cfun.procGetParaAdrArray(handle, item_name.getBytes(), buf, length);
			if (rc == 0) {
				String output_array[] = new String[array_size];
				for (int i = 0; i < array_size; i++) 
					output_array[i] =  (new String(buf, i * LEN_FNAME, LEN_FNAME)).trim(); 
				result_value = new Address_array(output_array, length);
			}
			break;
		case 53504:
			array_size = 8;
			int bk_dir_strlen;
			// DB_BKDIR and DB_BKODR get 64 slots (16384 bytes); other items get 8 slots (2048
			// bytes).
			if (item_name.equalsIgnoreCase("DB_BKDIR") || item_name.equalsIgnoreCase("DB_BKODR"))
			{
				bk_dir_strlen = LEN_FNAME * 8 * 8;
				array_size *= 8;
			}
			else
				bk_dir_strlen = LEN_FNAME * 8;			
			byte str_array[] = new byte[bk_dir_strlen];
			rc = cfun.procGetPara(handle, item_name.getBytes(), str_array, ty, bk_dir_strlen);
			if (rc == 0) {
				String output_array[] = new String[array_size];
				for (int i = 0; i < array_size; i++) 
					output_array[i] =  (new String(str_array, i * LEN_FNAME, LEN_FNAME)).trim(); 
				result_value = new String_array(output_array);
			}
			break;
		default:
			// any other type is read as a plain string
			if (len <= 0)
				len = 1024;
			str = new byte[len];
			// The library receives type 4096 here, not the caller's ty.
			rc = cfun.procGetPara(handle, item_name.getBytes(),
							str, 4096, len);
			if (rc == 0)
				result_value = (new String(str,0,len)).trim();
			break;
		}
		if (rc != 0) {
			return null;
		} else { 
			return result_value;
		}
	}

	/**
	 * After this call the handle is null, so getPara, insertPara and procDelete fail until the
	 * next fileOpen.
	 */
	public synchronized int fileClose() {
		int rc = cfun.procFileClose(handle);
		handle = null;
		// Only the instance that holds the lock clears it.
		if (holdsFileLock)
			synchronized (JdmConfig.class) { isFileLock = holdsFileLock = false; }
		return rc;
	}

	/**
	 * Returns -1 when no section is open; otherwise it returns the library's result code.
	 */
	public synchronized int insertPara(String item_name, Object value, int ty) {
		if (handle == null) {
			System.out.println("handle is null, fileOpen is required.");
			return -1;
		}
		int rc = 0;
		switch (ty) {
		default:
			byte str[] = value.toString().getBytes();
			rc = cfun.procInsert(handle, item_name.getBytes(),
						 str, ty, str.length);
			break;
		case 8192:
			// The value's text must parse as an int, or NumberFormatException is thrown.
			int number = (new Integer(value.toString())).intValue();
			rc = cfun.procInsertInt(handle, item_name.getBytes(), number, ty);
			break;
		case 40960:
			// A Boolean is stored as 1 or 0 through the int path with code 8192.
			int id = ((Boolean)value).booleanValue() ? 1 : 0;
			rc = cfun.procInsertInt(handle, item_name.getBytes(), id, 8192);
			break;
		case 53760:		
			String fname = ((Logical_file)value).getFilename();
			String pagenum = ((Logical_file)value).getPagenum();
			int offset = ((Logical_file)value).getOffset();
			rc = cfun.procInsertFile(handle, item_name.getBytes(), fname.getBytes(), pagenum.getBytes(), offset);
			break;	
		case 53504:
			// A value that is not a String_array writes nothing and still returns 0.
			if ((value instanceof String_array)) {
				byte value2[] = ((String_array)value).toBytes();
				// The buffer is packed in 256-byte slots, and the length passed to the library is
				// the number of strings, not the number of bytes.
				rc = cfun.procInsert(handle, item_name.getBytes(),
							 value2, 53504, ((String_array)value).size());
			}
			break;
		}
		return rc;
	}

	/**
	 * The result is read from a 256-byte buffer and trimmed; the method returns null on a non-zero
	 * code.
	 */
	public synchronized String getFormatBackupName(String backup_name, int bk_id, String bk_type, int date_format) {
		// return null on error
		byte output[] = new byte[LEN_FNAME];
		byte bk_name[] = backup_name.getBytes();
		int bk_name_len = bk_name.length;
		int rc = cfun.getFormatBackupName(bk_name, bk_name_len, bk_id, 
								 bk_type.getBytes(), output, date_format);
		if (rc == 0)
			return (new String(output)).trim();
		else
			return null;
	}

	/**
	 * Returns -1 when no section is open.
	 */
	public synchronized int procDelete(String item_name, int ty) {
		if (handle == null)
			return -1;
		return cfun.procDelete(handle, item_name.getBytes(), ty);
	}

	/**
	 * Needs no open section; the library splits the string into up to 64 slots of 256 bytes and
	 * reports the count in total_path[0].
	 */
	public synchronized Object getRunTimeBkDir(String str) {
		Object result_value = null;
		int bk_dir_strlen = LEN_FNAME * 8 * 8;
		byte output[] = new byte[bk_dir_strlen];
		int total_path[] = new int[1];
		int error[] = new int[1];
		cfun.utSplitStr2StrArray(str.getBytes(), total_path, output, error);

		// A non-zero error[0] returns null. The 256-byte slots are not trimmed, unlike in
		// getPara.
		if (error[0] != 0)
			return null;

		String output_array[] = new String[total_path[0]];
		for (int i = 0; i < total_path[0]; i++) 
			output_array[i] =  (new String(output, i * LEN_FNAME, LEN_FNAME)); 
		result_value = new String_array(output_array);

		return result_value;
	}
}

/*
 * Maps names to entries that carry a type, a scope number and a symbolic object. A key holds a
 * single Entry until the same name is inserted again; from then on it holds an ArrayList of
 * entries in insert order. search returns the newest entry, so a later insert shadows earlier
 * ones. remove(scope) drops entries of one scope under every name and turns a one-element list
 * back into a plain Entry.
 */
package dbmaker.xml.symtb;

import dbmaker.xml.XttEnv;
import dbmaker.xml.XttMessageUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * SymbolicTable hashtable contain all available global symbolic object.
 */
public class SymbolicTable {
  private XttEnv env =  null;
  /**
   * Each value is either an Entry or an ArrayList of Entry objects.
   */
  private Hashtable table = new Hashtable();

  class Entry {
    String name = null;
    SymbolicObject.SymbolicObjectType type;
    int scope;
    SymbolicObject obj = null;

    Entry(String name, SymbolicObject.SymbolicObjectType type, int scope, SymbolicObject obj) {
      super();
      this.name = name;
      this.type = type;
      this.scope = scope;
      this.obj = obj;
      return;
    }
  }

  public SymbolicTable(XttEnv env) {
    super();
    this.env = env;
    return;
  }

  /**
   * On the second insert of a key, the single value is moved into a new list with the new value
   * after it.
   */
  private void insert(Object key, Object obj) {
    Object content = table.get(key);
    if (content == null) {
      table.put(key, obj);
    } else {
      ArrayList list;
      if (content instanceof ArrayList) {
        list = (ArrayList) content;
        list.add(obj);
      } else {
        list = new ArrayList();
        list.add(content);
        list.add(obj);
        table.put(key, list);
      }
    }
    return;
  }

  public SymbolicObject search(String xparam) {
    Object obj = table.get(xparam);
    if (obj == null) {
      return null;
    } else {
      if (obj instanceof ArrayList) {
        ArrayList list = (ArrayList) obj;
        // The last element is the most recent insert, so it wins over older entries with the same
        // name.
        return ((Entry) list.get(list.size() - 1)).obj;
      } else {
        if (obj instanceof Entry)
          return ((Entry) obj).obj;
        else
          return null;
      }
    }
  }

  public int insert(String name, SymbolicObject.SymbolicObjectType type, int scope, SymbolicObject obj) throws IOException {
    int ret = 0;
    OutputStreamWriter errorWriter;

    errorWriter = env.getErrorOutputStreamWriter();
    // A null or empty name is reported and returns 5, and nothing is inserted.
    if (name == null || name.length() == 0) {
      errorWriter.write(XttMessageUtil.formatMessage("SYMTB_INVALID_KEY"));
      return 5;
    }
    insert(name, new Entry(name, type, scope, obj));
    return ret;
  }

  private void remove(String name, int scope) {
    Object obj;
    obj = table.get(name);
    if (obj instanceof Entry) {
      if (((Entry) obj).scope == scope) {
        table.remove(name);
      }
    } else if (obj instanceof ArrayList) {
      ArrayList list = (ArrayList) obj;
      for (Iterator titer = list.iterator(); titer.hasNext();) {
        Entry entry = (Entry) titer.next();
        if (entry.scope == scope) {
          titer.remove();
        }
      }
      // For example, with [A scope 1, B scope 2], removing scope 2 leaves [A], which is stored as
      // A alone so that the single-entry form is restored.
      if (list.size() == 1) {
        table.put(name, list.get(0));
      } else if (list.isEmpty()) {
        table.remove(name);
      }
    }
    return;
  }

  public void remove(int scope) {
    Enumeration enumeration = table.keys();
    while (enumeration.hasMoreElements())
      remove((String) enumeration.nextElement(), scope);
  }
}

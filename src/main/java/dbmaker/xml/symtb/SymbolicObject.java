package dbmaker.xml.symtb;

import dbmaker.xml.DisplaySetting;

import java.io.OutputStreamWriter;

/**
 * A value that a text expression names by a variable: a parameter or a query column.
 */
public interface SymbolicObject {
  enum SymbolicObjectType { PARAMETER_OBJECT, QUERY_VARIABLE }

  SymbolicObjectType getType();

  /** writes the value as the display setting says; 0 on success or an error code */
  int write(OutputStreamWriter output, DisplaySetting display) throws Exception;

  /** appends the plain value; 0 on success or an error code */
  int write(StringBuffer buf) throws Exception;

  boolean isNull();
}

/*
 * Carries a single ItemToolKit parse error or warning: its severity flag, table name, row number
 * and message, all read back through the AlbiErrorParser getters. The source label is always
 * "ItemToolKit".
 */
package com.draririo.albizia.parser.itemtoolkit;

import com.draririo.albizia.api.AlbiErrorParser;

/**
 * Error raised while parsing an ItemToolKit workbook.
 *
 */
public class ITKException implements AlbiErrorParser {
	
	boolean _isWarning;
	String _mess;
	int _line;
	String _table;
	
	public ITKException(final boolean isWarning, final String table, final int line, final String mess){
		_isWarning = isWarning;
		_mess = mess;
		_line = line;	
		_table = table;
	}
	
	@Override
	public String getCurrent(){
		return "ItemToolKit";
	}
	@Override
	public String getMessag(){
		return _mess;
	}
	@Override
	public boolean isWarning(){
		return _isWarning;
	}
	@Override
	public String getLocator(){
		return _table;
	}
	@Override
	public int getLine(){
		return _line;
	}
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append('[').append(getCurrent()).append(']').append(' ');
		// The [table:line] part is added only when the table is set and the line is not -1, so
		// ParserITK's workbook-level errors (null, -1) print as "[ItemToolKit] message".
		if (getLocator() != null && getLine() != -1) {
			sb.append('[').append(getLocator()).append(':').append(getLine()).append(']').append(' ');
		}
		sb.append(getMessag());
		return sb.toString();
	}	
}

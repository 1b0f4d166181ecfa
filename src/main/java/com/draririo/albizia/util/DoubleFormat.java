/*
 * Turns doubles into text: whole values are printed as integers, and other values use a %g pattern
 * built from the precision. Each call reuses the same StringWriter, clearing it first, so the
 * string returned by format is built in the instance's shared buffer.
 */
package com.draririo.albizia.util;

import com.draririo.albizia.api.AlbiDoubleFormat;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

public class DoubleFormat implements AlbiDoubleFormat
{
	public static final int DEFAULT_PRECISION = -1;

	StringWriter _writer;
	PrintWriter _printer;
	int _precision = DEFAULT_PRECISION;
	String _doubleFormatter;

	public DoubleFormat()
	{
		this(DEFAULT_PRECISION);
	}

	public DoubleFormat(int precision)
	{
		_writer = new StringWriter(128);
		_printer = new PrintWriter(_writer, true);
		setPrecision(precision);
	}

	public void setPrecision(int precision)
	{
		// The pattern is rebuilt only on the first call or when the precision changes. The default
		// -1 gives "%g", and 3 gives "%.3g".
		if (_precision != precision || _doubleFormatter == null)
		{
			_precision = precision;
			StringBuffer sb = new StringBuffer(16);
			sb.append("%");
			if (precision != DEFAULT_PRECISION)
				sb.append('.').append(precision);
			sb.append("g");
			_doubleFormatter = sb.toString();
		}
	}

	public int getPrecision()
	{
		return _precision;
	}

	@Override
	public String format(double value)
	{
		// The buffer still holds the previous result, so it is emptied before printing.
		StringBuffer sb = _writer.getBuffer();
		int len = sb.length();
		if (len > 0)
			sb.delete(0, len);

		// A value equal to its long cast, such as 42.0, prints as "42". NaN fails this test and
		// goes to %g; Locale.ENGLISH keeps '.' as the decimal separator there.
		if ((long) value == value)
			_printer.printf("%d", (long) value);
		else
			_printer.printf(Locale.ENGLISH, _doubleFormatter, value );
		return _writer.toString();
	}
}

/*
 * Base for parsers that fill a Store and report problems to an AlbiErrorHandler; both are kept
 * with a locator string fixed at construction. Subclasses implement parse for a Reader and for an
 * InputStream, and parse(File) opens the file and hands the stream to the InputStream version.
 * Problems are wrapped in the nested ParseException, which carries the cause, the locator and a
 * line number.
 */
package com.draririo.albizia.parser;

import com.draririo.albizia.api.AlbiError;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiErrorParser;
import com.draririo.albizia.store.Store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Base class of all parsers (only use in "extends" relationship).
 * Receive error handler and all messages.
 */
public abstract class Parser
{
	/** Store to populate */
	protected Store _store;

	private String _locatorString;

	private AlbiErrorHandler _hErrors;

	public Parser(Store store, String locator, AlbiErrorHandler error)
	{
		_store = store;
		_locatorString = locator;
		_hErrors = error;
	}

	protected String getLocatorDesc()
	{
		return _locatorString;
	}

	protected AlbiErrorHandler getErrorHandler()
	{
		return _hErrors;
	}

	protected void addError(AlbiError error)
	{
		_hErrors.addError(error);
	}

	/**
	 * Read the specified reader.
	 * @param br
	 * @return true if no errors
	 */
	public abstract boolean parse(Reader br);

	/**
	 * Read the specified input stream.
	 * @param input
	 * @return true if no errors
	 */
	public abstract boolean parse(InputStream input);



	/**
	 * a Parser error (error, warning or Exception)
	 */
	public static class ParseException implements AlbiErrorParser
	{
		Throwable _exc;

		String _loc;
		int _line;

		/**
		 * Defaults to false, so the three-argument constructor always reports an error rather than
		 * a warning.
		 */
		boolean _bWarning = false;

		public ParseException(Throwable exc, String loc, int line)
		{
			_exc = exc;
			_loc = loc;
			_line = line;
		}

		public ParseException(Throwable exc, String loc, int line, boolean warning)
		{
			_exc = exc;
			_loc = loc;
			_line = line;
			_bWarning = warning;
		}

		@Override
		public String getCurrent()
		{
			return "<exception>";
		}

		@Override
		public int getLine()
		{
			return _line;
		}

		@Override
		public String getLocator()
		{
			return _loc;
		}

		@Override
		public boolean isWarning()
		{
			return _bWarning;
		}

		@Override
		public String getMessag()
		{
			// IOException messages are returned as they are, while any other cause gets its class
			// name in brackets; for example, IllegalStateException("bad") gives
			// "[java.lang.IllegalStateException] : bad".
			if (_exc instanceof IOException)
				return _exc.getMessage();

			StringBuffer sb = new StringBuffer(128);
			sb.append("[").append(_exc.getClass().getName());
			sb.append("] : ").append(_exc.getMessage());

			return sb.toString();
		}

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer(128);
			// Builds locator:line:message, e.g. "in.xml:12:" followed by the getMessag text.
			sb.append(getLocator()).append(":").append(getLine()).append(":");
			sb.append(getMessag());

			return sb.toString();
		}

	}

	public boolean parse(File file)
	{
		try
		{
			FileInputStream stream = new FileInputStream(file);
			return parse(stream);
		}
		catch (FileNotFoundException fnf)
		{
			// A missing file is reported with line -1 because no line was read, and the method
			// then returns false without calling parse.
			addError(new ParseException(fnf, file.getPath(), -1));
		}

		return false;
	}
}

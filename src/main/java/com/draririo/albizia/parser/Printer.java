package com.draririo.albizia.parser;

import com.draririo.albizia.api.AlbiData;
import com.draririo.albizia.api.AlbiError;
import com.draririo.albizia.api.AlbiErrorHandler;

import java.io.IOException;
import java.io.OutputStream;

/**
 * prints the parsed file back to a file
 * 
 */
public  abstract class Printer
{

	
	private AlbiErrorHandler _hError;

	public Printer(AlbiErrorHandler error)
	{
		/*** def init:Printer ***/
		_hError = error;
		/*** end ***/
	}
	
	protected AlbiErrorHandler getErrorHandler()
	{
		return _hError;
	}

	
	protected void addError(AlbiError error)
	{
		// Forwards to the handler given at construction; with a null handler this throws on the
		// first error.
		_hError.addError(error);
	}
	
	/**
	 * prints the albizia model representation to a function block
	 * @param out output target
	 * @return true if successful, false otherwise
	 * @throws IOException
	 **/
	public abstract boolean print(Appendable out) throws IOException;
	
	
	/**
	 * prints the albizia model representation to a file
	 * @param out output file
	 * @param cs character set
	 * @return true if successful, false otherwise
	 * @throws IOException
	 **/
	public abstract boolean print(OutputStream out, String cs) throws IOException;
	
	public static class PrintException implements AlbiError
	{
	
		/*** enddef ***/
	
	
		AlbiData _src;
		String _msg;
		String _current;
		boolean _bWarning;
		
		public PrintException(AlbiData item, String msg, boolean bWarning)
		{
			/*** def init:PrintException ***/
			_src = item;
			// The item must be non-null. Its name is read here for getCurrent, but getMessag reads
			// it again, so a later rename shows only in the message.
			_current = item.getName();
			_msg = msg;
			_bWarning = bWarning;
			/*** end ***/
		}
	
		public PrintException(String current, String msg, boolean bWarning)
		{
			/*** def init:PrintException current msg ***/		
			_src = null;
			_current = current;
			_msg = msg;
			_bWarning = bWarning;
			/*** end ***/
		}
		
		/* (non-Javadoc)
		 * @see com.draririo.albizia.api.AlbiError#getCurrent()
		 */
		@Override
		public String getCurrent() {
			return _current;
		}

		/* (non-Javadoc)
		 * @see com.draririo.albizia.api.AlbiError#isWarning()
		 */
		@Override
		public boolean isWarning() {
			return _bWarning;
		}

		/* (non-Javadoc)
		 * @see com.draririo.albizia.api.AlbiError#getMessag()
		 */
		@Override
		public String getMessag() {
			// Builds "[kind:name]: msg". With a source, kind is the lowercased simple class name,
			// so a source of class Table named "t1" gives "[table:t1]: msg"; without one, the text
			// is "[current]: msg".
			StringBuffer sb = new StringBuffer(128);

			if(_src != null)
			{
				sb.append("[").append(_src.getClass().getSimpleName().toLowerCase());
				sb.append(":").append(_src.getName());
				sb.append("]: ");
			}
			else
				sb.append("[").append(_current).append("]: ");
			sb.append(_msg);
			return sb.toString();
		}

		@Override
		public String toString() {
			return getMessag();
		}				
		
	}
	
}

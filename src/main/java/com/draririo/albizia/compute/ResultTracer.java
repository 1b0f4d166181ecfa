/*
 * Prints each handler call to standard output and passes it unchanged to the wrapped handler, so
 * the order of events reaching any AlbiResultDefineHandler can be watched. setDisplay and the
 * event methods print before delegating. withDisplay prints after asking the delegate, so that the
 * returned flag is shown.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.api.AlbiResultDefineHandler;
import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiResultMagn;

import java.io.IOException;

public class ResultTracer implements AlbiResultDefineHandler {

	protected AlbiResultDefineHandler _delegate ;
	
	public ResultTracer(AlbiResultDefineHandler delegate) {
		_delegate = delegate ;
	}
	
	@Override
	public void setDisplay(AlbiResultHandler.Displayable dsp, boolean value)
	{
		System.out.println("setDisplay("+dsp.toString()+","+value+")");
		_delegate.setDisplay(dsp, value);
	}

	@Override
	public boolean withDisplay(AlbiResultHandler.Displayable dsp)
	{
		boolean value = _delegate.withDisplay(dsp) ;
		System.out.println("withDisplay("+dsp.toString()+") = "+value);
		return value ;
	}

	@Override
	public void startDocument() throws IOException
	{
		System.out.println("startDocument()");
		_delegate.startDocument();
	}

	@Override
	public void startElement(String name, Object tag) throws IOException
	{
		// String concatenation prints a null tag as "null" rather than failing.
		System.out.println("startElement("+name+","+tag+")");
		_delegate.startElement(name, tag);
	}

	@Override
	public void playValue(AlbiResultMagn r) throws IOException
	{
		StringBuilder message;
		message = new StringBuilder() ;
		message.append("playValue(") ;
		// Only the plain value is logged. The trailing comma is removed before the parenthesis, so
		// a value of 0.5 prints as "playValue( v=0.5)".
		message.append(" v=").append(r.getValue()).append(",");
		message.deleteCharAt(message.length()-1) ;
		message.append(")");
		System.out.println(message.toString());
		_delegate.playValue(r);
	}

	@Override
	public void endElement(String name, Object tag) throws IOException
	{
		System.out.println("endElement("+name+","+tag+")");
		_delegate.endElement(name, tag);
	}

	@Override
	public void endDocument() throws IOException
	{
		System.out.println("endDocument()");
		_delegate.endDocument();
	}
	
}

package com.draririo.albizia.parser;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiExpression;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Common for XML exporters.
 *
 */
public abstract class PrinterXML extends Printer {
	// --- Option affected fields --- //
	String _encoding;
	/**
	 * Default attribute quote; subclasses may switch it with setSep.
	 */
	char _xmlSep = '\'';
	String _eol = System.getProperty("line.separator", "\n");
	String _indentBase = "  ";
	
	// --- State affected fields --- //
	StringBuffer _indentBuffer = new StringBuffer((_indentBase.length() * 20));
	/**
	 * Cached copy of the buffer, so indent() does not rebuild the string on every line.
	 */
	String _indent="";
	
	public PrinterXML setEncoding(String encoding) {
		_encoding = encoding;
		return this;
	}
	protected String getEncoding() {
		return _encoding;
	}
	
	public final char sep() {
		return _xmlSep;
	}
	/**
	 * Set the separator char used for print attribuut in the document.
	 * The default value is "'".
	 */
	public PrinterXML setSep(char sep) {
		_xmlSep = sep;
		return this;
	}
	
	public final String eol() {
		return _eol;
	}
	/**
	 * Set the character(s) used to determine the end of line in the document.
	 * The default value is based at the system value.
	 */
	public PrinterXML setEOL(String eol) {
		_eol = eol;
		return this;
	}
	
	public final String indent() {
		return _indent;
	}
	/**
	 * Set the character(s) used to indent each level of the document.
	 * The default value is two spaces.
	 */
	public PrinterXML setIdent(String indent) {
		// Only affects later indentInc calls, while indentDec removes the new base length. Set it
		// before printing starts.
		_indentBase = indent;
		return this;
	}

	public void indentInc(){
		_indentBuffer.append(_indentBase);
		_indent=_indentBuffer.toString();
	}
	public void indentDec(){
		int size=_indentBuffer.length();
		// Decreasing at depth zero does nothing. If less than one base length remains, whatever
		// remains is removed.
		if (size<=0) return;
		int len=_indentBase.length();
		if (len>size) len=size;
		_indentBuffer.delete(size-len, size);
		_indent=_indentBuffer.toString();
	}

	public PrinterXML(AlbiErrorHandler error) {
		super(error);
	}

	protected boolean forceXMLEncoding() {
		return false;
	}
	public void printXmlHeader(Appendable out) throws IOException{
		out.append("<?xml version=").append(sep()).append("1.0").append(sep());
		// The declaration is omitted for a null or empty encoding, and for UTF-8 in any case,
		// since XML assumes UTF-8 without one. forceXMLEncoding overrides the UTF-8 case.
		if (_encoding != null && !_encoding.isEmpty() && 
				(!_encoding.equalsIgnoreCase("UTF-8") || forceXMLEncoding()))
		{
			out.append(" encoding=").append(sep()).append(_encoding).append(sep());
		}
		out.append("?>").append(eol());
	}

	public Appendable printEscape(Appendable out, String input) throws IOException {
		char curCar = ' ';
		for (int i=0; i<input.length(); i++) {
			curCar = input.charAt(i);
			switch (curCar) {
			case '\r' :
				// A CR followed by LF is dropped, so CRLF becomes a single &#10;.
				if (i>=input.length()-1 || input.charAt(i+1) != '\n') out.append("&#13;");
				break;
			case '\n' :
				out.append("&#10;");
				break;
			case '\t' :
				out.append("&#9;");
				break;
				
			// Both quote kinds are escaped, so the output stays valid whichever separator is set.
			case '\'' :
				out.append("&apos;");
				break;
			case '"' :
				out.append("&quot;");
				break;
			case '&' :
				out.append("&amp;");
				break;
			case '<' :
				out.append("&lt;");
				break;
			case '>' :
				out.append("&gt;");
				break;
			case ':' :
				out.append("&#x003A;");
				break;
				
			default :
				out.append(curCar);
				break;
			}
		}
		return out;
	}

	public Appendable printDouble(Appendable out, double value) throws IOException{
		out.append(Double.toString(value));
		return out;
	}
	
	public Appendable printExpression(Appendable out, AlbiExpression expr) throws IOException {
		throw new IOException();
	}
	
	@Override
	public boolean print(OutputStream output, String encoding) throws IOException {
		// The writer is flushed but not closed; the caller keeps ownership of the stream.
		Writer writer = new BufferedWriter(new OutputStreamWriter(output, encoding));
		// Stored before printing so the XML header declares the same encoding the writer uses.
		_encoding = encoding;
		boolean result = print(writer);
		writer.flush();
		return result;
	}
}

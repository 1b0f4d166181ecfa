package com.draririo.albizia.compute;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiResultDefineHandler;
import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiWriter;

import java.io.IOException;

/**
 * Implementation de AlbiResultDefineHandler qui ecrit le resultat
 * dans un format XML, via un AlbiWriter.
 * 
 * 
 */
public abstract class ResultPrinterXML implements AlbiResultDefineHandler {

	// ecrire dans un objet de type AlbiWriter
	protected AlbiWriter _writer;
	// ecrire ou pas l'entete du document XML
	protected boolean _header;

	public ResultPrinterXML(AlbiWriter writer) {
		super();
		this._writer = writer;
	}

	public boolean isDisplayHeader() {
		return _header;
	}

	public void setHeader(boolean value) {
		_header = value;
	}

	// par defaut, aucune valeur temporelle n'est affichee
	protected boolean _timeMin = false;
	protected boolean _timeMax = false;
	protected boolean _timeMean = false;
	protected boolean _timeSum = false;

	@Override
	public void setDisplay(AlbiResultHandler.Displayable dsp, boolean value) {
		// Displayable values other than MIN, MAX, MEAN and SUM are ignored here, and withDisplay
		// returns false for them.
		switch (dsp) {
		case MIN:
			_timeMin = value;
			break;
		case MAX:
			_timeMax = value;
			break;
		case MEAN:
			_timeMean = value;
			break;
		case SUM:
			_timeSum = value;
			break;
		}
	}

	public boolean withDisplay(AlbiResultHandler.Displayable dsp) {
		switch (dsp) {
		case MIN:
			return _timeMin;
		case MAX:
			return _timeMax;
		case MEAN:
			return _timeMean;
		case SUM:
			return _timeSum;
		}
		return false;
	}

	public void startDocument() throws IOException {
		// si l'option "ecrire le headerXML?" a ete choisie: ecrit le header et
		// l'encoding dans le writer
		if (_header) {
			// setHeader(true) must be called before startDocument, or no XML declaration is
			// written.
			_writer.append("<?xml version='1.0'");
			// get UTF-8 unless the system property Resources.PROP_ENCODING
			// declares otherwise
			String xmlEncoding = System.getProperty(Resources.PROP_ENCODING, "UTF-8");
			// The encoding attribute is written only when the property names something other than
			// UTF-8 (case-insensitive). UTF-8 is the XML default, so leaving it out means the same
			// thing.
			if (xmlEncoding != null && !xmlEncoding.isEmpty() && !xmlEncoding.equalsIgnoreCase("UTF-8")) {
				_writer.append(" encoding='");
				_writer.append(xmlEncoding);
				_writer.append("'");
			}
			_writer.append("?>").appendCR();
		}
	}

	/**
	 * The caller must already have closed the enclosing start tag with '>'. values must not be
	 * null. The number attribute is length-1: for 5 values it is 4, and the entries are numbered 0
	 * to 4.
	 */
	protected void printQuantiles(double [] values) throws IOException {
		            _writer.append("      <quantiles number='");
		            _writer.append(Integer.toString(values.length-1));
		            _writer.append("'>").appendCR();
		            for (int i = 0 ; i< values.length; i++) {
		            	_writer.append("        <quantile number='");
		                _writer.append(Integer.toString(i));
		                _writer.append("' value='");
		                _writer.append(values[i]);
		                _writer.append("'/>").appendCR();
		            }
		            _writer.append("      </quantiles>").appendCR();
		
	}


	
}

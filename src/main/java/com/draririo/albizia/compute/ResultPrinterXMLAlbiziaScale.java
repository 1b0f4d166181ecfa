/*
 * Writes a scale result as one scale element. startElement opens it from the Magnitude and System
 * tags and starts a curve, and each Time event becomes a point with a value attribute. endDocument
 * closes the curve and writes the enabled global statistics. It then writes one sojourn-time entry
 * per scale level, read from the AlbiResultScale given at construction. Magnitude must come before
 * System: Magnitude leaves the scale start tag open, and System adds its attribute and closes it.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.api.AlbiResultScale;
import com.draririo.albizia.api.AlbiWriter;
import com.draririo.albizia.util.XMLEscape;

import java.io.IOException;

/**
 * Ecrit en XML la courbe d'un resultat d'echelle, ses valeurs globales
 * et les temps de sejour dans chaque niveau de l'echelle.
 * 
 * 
 * 
 */

public class ResultPrinterXMLAlbiziaScale extends ResultPrinterXML {
	
	AlbiResultScale _scaleResult;

	public ResultPrinterXMLAlbiziaScale(AlbiWriter writer, AlbiResultScale scaleResult) {
		super(writer);
		_scaleResult = scaleResult;
		// By default max and mean are shown and min and sum are hidden; setDisplay can still
		// change them before endDocument.
		_timeMin = false ;
		_timeMax = true ;
		_timeMean = true ;
		_timeSum = false ;
	}

	public void startElement(String name, Object tag) throws IOException {
		if (name.equals("Magnitude")) {
			_writer.append("<scale");
			_writer.append(" type='");
			_writer.append(XMLEscape.toXML(tag.toString()));
			_writer.append("'");
		
		} else if (name.equals("System")) {
			_writer.append(" system='");
			_writer.append(XMLEscape.toXML(tag.toString()));
			_writer.append("'");
			_writer.append(">").appendCR();
			_writer.append("  <curve>").appendCR();
		} else if (name.equals("Time")) {
			_writer.append("    <point time='");
			// The Time tag must be a Double, or the cast throws ClassCastException.
			_writer.append(((Double) tag).doubleValue());
			_writer.append("'");
		}
	}


	/**
	 * Curve points get only the plain value, even for sensibility results.
	 */
	public void playValue(AlbiResultMagn r) throws IOException {
		_writer.append(" value='");
		_writer.append(r.getValue());
		_writer.append("'");
	}

	public void endElement(String name, Object tag) throws IOException {
		if (name.equals("Time")) {
			_writer.append("/>").appendCR();
		}
	}

	/**
	 * Returns true when quantiles were written as children. In that case the caller's start tag is
	 * already closed and the caller must write the end tag; otherwise it closes the element with
	 * '/>'.
	 */
	protected boolean printResultMagn(AlbiResultMagn r) throws IOException {
		boolean fin = false ;
		if (r.isSensibilityResult()) {
			_writer.append(" mean='");
			_writer.append(r.getSensibilityMean());
			_writer.append("' std-dev='");
			_writer.append(r.getSensibilityStdDev());
			_writer.append("'");
			double [] quantiles = r.getSensibilityQuantiles() ;
			if (quantiles != null) {
				_writer.append(">").appendCR();
				printQuantiles(quantiles) ;
				fin = true ;
			}
		} else {
			_writer.append(" value='");
			_writer.append(r.getValue());
			_writer.append("'");
		}
		return fin;
	}

	public void endDocument() throws IOException {
		_writer.append("  </curve>").appendCR();
		if (withDisplay(AlbiResultHandler.Displayable.MIN)) {
			_writer.append("  <minimum");
			// Each global statistic is itself a result, so it may be a sensibility result with
			// mean, std-dev and quantiles.
			if (!printResultMagn(_scaleResult.getMinValue())) _writer.append("/>").appendCR() ;
			else { _writer.append("  </minimum>").appendCR();}
		}
		if (withDisplay(AlbiResultHandler.Displayable.MEAN)) {
			_writer.append("  <mean");
			if (!printResultMagn(_scaleResult.getMeanValue())) _writer.append("/>").appendCR() ; 
			else { _writer.append("  </mean>").appendCR(); }
		}
		if (withDisplay(AlbiResultHandler.Displayable.MAX)) {
			_writer.append("  <maximum");
			if (!printResultMagn(_scaleResult.getMaxValue())) _writer.append("/>").appendCR() ;
			else { _writer.append("  </maximum>").appendCR(); }
		}
		if (withDisplay(AlbiResultHandler.Displayable.SUM)) {
			_writer.append("  <sum");
			if (!printResultMagn(_scaleResult.getSumValue())) _writer.append("/>").appendCR() ;
			else { _writer.append("  </sum>").appendCR(); }
		}
		_writer.append("  <sojourn-times>").appendCR();
		int nbrScale = _scaleResult.getNbrScale();
		// Levels are written from the highest index down to index zero.
		for (int i = nbrScale-1 ; i>= 0; i--) {
			_writer.append("    <sojourn-time name='");
			_writer.append(XMLEscape.toXML(_scaleResult.getNameOfScaleAt(i)));
			_writer.append("' min-borne='");
			_writer.append(_scaleResult.getMinOfScaleAt(i));
			_writer.append("' min-include='");
			_writer.append(_scaleResult.isIncludedMinOfScaleAt(i) ? "true" : "false");			
			_writer.append("' max-borne='");
			_writer.append(_scaleResult.getMaxOfScaleAt(i));
			_writer.append("' max-include='");
			_writer.append(_scaleResult.isIncludedMaxOfScaleAt(i) ? "true" : "false");	
			_writer.append("'");			
			if (!printResultMagn(_scaleResult.getValueOfScaleAt(i))) _writer.append("/>").appendCR() ;
			else {_writer.append("    </sojourn-time>").appendCR();}
		}
		_writer.append("  </sojourn-times>").appendCR();
		_writer.append("</scale>").appendCR();
		// Flushes so that the whole document reaches the writer once the last event is handled.
		_writer.flush();
	}

}

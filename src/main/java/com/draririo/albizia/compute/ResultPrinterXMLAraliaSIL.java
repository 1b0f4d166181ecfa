/*
 * Writes a system's curve and its level sojourn times as one SIL element. The System tag opens it,
 * and each Time becomes a point with x from the time tag and y from the result's plain value.
 * endDocument writes the enabled global statistics and, for each scale level, the time spent there
 * with its share of the mission duration. Magnitude and Component events are ignored.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.api.AlbiResultScale;
import com.draririo.albizia.api.AlbiWriter;
import com.draririo.albizia.util.XMLEscape;

import java.io.IOException;

/**
 * Ecrit en XML la courbe SIL d'un systeme, ses valeurs globales et les
 * temps de sejour (en pourcentage de la duree de mission) par niveau.
 * 
 * 
 * 
 */

public class ResultPrinterXMLAraliaSIL extends ResultPrinterXML {
	
	AlbiResultScale _scaleResult;

	public ResultPrinterXMLAraliaSIL(AlbiWriter writer, AlbiResultScale scaleResult) {
		super(writer);
		_scaleResult = scaleResult;
		// By default max and mean are shown and min and sum are hidden, as in
		// ResultPrinterXMLAlbiziaScale.
		_timeMin = false ;
		_timeMax = true ;
		_timeMean = true ;
		_timeSum = false ;
	}

	public void startElement(String name, Object tag) throws IOException {
		if (name.equals("System")) {
			_writer.append("<SIL system='");
			_writer.append(XMLEscape.toXML(tag.toString()));
			_writer.append("'>").appendCR();
			_writer.append("  <curve>").appendCR();
		} else if (name.equals("Time")) {
			_writer.append("    <point x='");
			// The Time tag must be a Double, or the cast throws ClassCastException.
			_writer.append(((Double) tag).doubleValue());
			_writer.append("'");
		}
	}

	public void playValue(AlbiResultMagn r) throws IOException {
			_writer.append(" y='");
			_writer.append(r.getValue());
			_writer.append("'");
	}

	public void endElement(String name, Object tag) throws IOException {
		if (name.equals("Time")) {
			_writer.append("/>").appendCR();
		}
	}

	/**
	 * Same contract as in ResultPrinterXMLAlbiziaScale: true means quantile children were written
	 * and the caller must close the element. Here the deviation attribute is named
	 * standard-deviation.
	 */
	protected boolean printResultMagn(AlbiResultMagn r) throws IOException {
		boolean fin = false ;
		if (r.isSensibilityResult()) {
			_writer.append(" mean='");
			_writer.append(r.getSensibilityMean());
			_writer.append("' standard-deviation='");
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
		// Levels are numbered from 0 at the highest index: with 3 levels, i=2 gives level 0 and
		// i=0 gives level 2.
		for (int i = nbrScale-1 ; i>= 0; i--) {
			AlbiResultMagn r = _scaleResult.getValueOfScaleAt(i) ;
			_writer.append("    <sojourn-time level='");
			_writer.append(Integer.toString(nbrScale-i-1));
			_writer.append("'");
			_writer.append(" percent='");
			// The mean is used for a sensibility result, otherwise the plain value, divided as a
			// double by the mission duration: 250 over 1000 writes 0.25. A zero duration yields
			// Infinity or NaN.
			double total = r.isSensibilityResult() ? r.getSensibilityMean() : r.getValue() ;
			_writer.append(total/_scaleResult.getMissionDuration());
			_writer.append("'");
			if (!printResultMagn(r)) _writer.append("/>").appendCR() ;
			else {_writer.append("    </sojourn-time>").appendCR();}
		}
		_writer.append("  </sojourn-times>").appendCR();
		_writer.append("</SIL>").appendCR();
		// Flushes so that the completed SIL element reaches the writer.
		_writer.flush();
	}

}

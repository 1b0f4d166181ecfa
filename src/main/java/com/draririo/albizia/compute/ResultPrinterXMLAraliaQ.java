/*
 * Streams nested Magnitude, System and Component events, with Time leaves, into a measures
 * document. The three concept tags are remembered, and the first Time after any of them changes
 * opens a measure element that carries them as attributes. Each Time becomes a point, and
 * playValue fills in its value and, when asked for, its standard deviation, quantiles and time
 * statistics. endElement closes the point and, on leaving a concept, the open measure.
 * startDocument must run first, because it writes the root element and fixes _timeValues.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.api.AlbiWriter;
import com.draririo.albizia.util.XMLEscape;

import java.io.IOException;

/**
 * Ecrit en XML les mesures (type, systeme, composant) et leurs points
 * dans le temps.
 * 
 * 
 * 
 */

public class ResultPrinterXMLAraliaQ extends ResultPrinterXML {

	Object _magnitude = null;
	Object _system = null;
	Object _component = null;
	/**
	 * Tells whether the current point got child elements, so that endElement writes a closing
	 * point tag rather than '/>'.
	 */
	boolean _closeTime = false ;
	
	/**
	 * True when any time flag was set at the moment startDocument ran; later setDisplay calls do
	 * not change it.
	 */
	boolean _timeValues ;
	
	public ResultPrinterXMLAraliaQ(AlbiWriter writer) {
		super(writer);
	}

	@Override
	public void startDocument() throws IOException {
		super.startDocument() ;
		_writer.append("<measures>").appendCR();
		_timeValues = _timeMin || _timeMax || _timeMean || _timeSum ;
	}

	public void endDocument() throws IOException {
		_writer.append("</measures>").appendCR();
		_writer.flush();
	}
	
	// idxChange et idxMemorise : eviter d'ecrire l'element measure autant de fois qu'il y a d'elements Time
	// en memorisant la modification de concept. Une fois qu'on a ecrit par exemple
	//<measure system="Mouse">
	// on ne veut plus l'ecrire.
	// MAIS : si on change du concept...
	int _idxChange = 0 ;
	/**
	 * Holds the _idxChange value of the open measure, or its negative once that measure is closed.
	 * Example: Magnitude and System start, giving _idxChange 2, and the first Time opens a measure
	 * with _idxMemorise 2. A second Time sees 2 == 2 and opens nothing. Ending System makes it -2
	 * and closes the measure. A new System makes _idxChange 3, so the next Time opens a fresh
	 * measure.
	 */
	int _idxMemorise = -1 ;
	
	public void startElement(String name, Object tag) throws IOException {
		if (name.equals("Magnitude")) {
			_magnitude = tag;
			_idxChange++ ;
		} else if (name.equals("System")) {
			_system = tag;
			_idxChange++ ;
		} else if (name.equals("Component")) {
			_component = tag;
			_idxChange++ ;
		} else if (name.equals("Time")) {
			// A new measure element is opened only when some concept tag changed since the last
			// one.
			if (_idxChange != _idxMemorise)  {
				_idxMemorise = _idxChange ;
				_writer.append("  <measure");
				if (_magnitude != null) {
					_writer.append(" type='");
					_writer.append(XMLEscape.toXML(_magnitude.toString()));
					_writer.append("'");
				}
				if (_system != null) {
					_writer.append(" system='");
					_writer.append(XMLEscape.toXML(_system.toString()));
					_writer.append("'");
				}
				if (_component != null) {
					_writer.append(" component='");
					_writer.append(XMLEscape.toXML(_component.toString()));
					_writer.append("'");
				}
				_writer.append(">").appendCR();
			}
			// Reset for each point; playValue decides whether the point needs children.
			_closeTime = false ;
			_writer.append("    <point time='");
			_writer.append(((Double) tag).doubleValue());
			_writer.append("'");
		}
	}

	public void endElement(String name, Object tag) throws IOException {
		if (name.equals("Magnitude")) {
			_magnitude = null;
			// Negating marks the measure as closed, so only the first concept end after a measure
			// writes the closing tag.
			if (_idxMemorise > 0) {
				_idxMemorise *= -1 ;
				_writer.append("  </measure>").appendCR();
			}
		} else if (name.equals("System")) {
			_system = null;
			if (_idxMemorise > 0) {
				_idxMemorise *= -1 ;
				_writer.append("  </measure>").appendCR();
			}
		} else if (name.equals("Component")) {
			_component = null;
			if (_idxMemorise > 0) {
				_idxMemorise *= -1 ;
				_writer.append("  </measure>").appendCR();
			}
		} else if (name.equals("Time")) {
			// Must match the choice playValue made, so that each point is closed exactly once.
			if (_closeTime) _writer.append("    </point>").appendCR() ;
			else _writer.append("/>").appendCR();
		}
	}
	
	
	public void playValue(AlbiResultMagn r) throws IOException {
    	
   		if (r.isSensibilityResult()) {
   			_writer.append(" mean='");
   			_writer.append(r.getSensibilityMean());
   			_writer.append("'");
   		} else {
   			_writer.append(" value='");
   			_writer.append(r.getValue());
   			_writer.append("'");
   		}
		// A point needs children when it is a sensibility result, because the standard deviation
		// always follows, or when any time flag was on at startDocument.
		_closeTime = _timeValues || r.isSensibilityResult() ;
		if (_closeTime) {
			_writer.append(">").appendCR();
	   		if (r.isSensibilityResult()) {
           		_writer.append("      <standard-deviation value='");
           		_writer.append(r.getSensibilityStdDev());
           		_writer.append("'/>").appendCR();
           		double [] quantiles = r.getSensibilityQuantiles();
           		if (quantiles != null) {
           			printQuantiles(quantiles);
           		}
           	}

			// Time children come in the order max, min, mean, sum, and each one is still gated by
			// its own flag.
			if (withDisplay(AlbiResultHandler.Displayable.MAX)) {
				_writer.append("      <time-maximum value='");
				_writer.append(r.getMaxValue());
				_writer.append("'/>").appendCR();
			}
			if (withDisplay(AlbiResultHandler.Displayable.MIN)) {
				_writer.append("      <time-minimum value='");
				_writer.append(r.getMinValue());
				_writer.append("'/>").appendCR();
			}
			if (withDisplay(AlbiResultHandler.Displayable.MEAN)) {
				_writer.append("      <time-mean value='");
				_writer.append(r.getMeanValue());
				_writer.append("'/>").appendCR();
			}
			if (withDisplay(AlbiResultHandler.Displayable.SUM)) {
				_writer.append("      <time-sum value='");
				_writer.append(r.getSumValue());
				_writer.append("'/>").appendCR();
			}
		}
   	}

}

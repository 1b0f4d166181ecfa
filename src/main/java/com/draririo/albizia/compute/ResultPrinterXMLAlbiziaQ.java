/*
 * Writes the statistics of each point as attributes of the point element instead of as child
 * elements. The measure and point framing comes from ResultPrinterXMLAraliaQ. playValue runs
 * between the inherited startElement for Time, which opens the point tag, and endElement, which
 * closes it.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.api.AlbiWriter;

import java.io.IOException;

/**
 * Variante de ResultPrinterXMLAraliaQ qui ecrit la moyenne, l'ecart type et
 * les valeurs temporelles comme attributs de l'element point.
 * 
 * 
 * 
 */

public class ResultPrinterXMLAlbiziaQ extends ResultPrinterXMLAraliaQ {

	public ResultPrinterXMLAlbiziaQ(AlbiWriter writer) {
		super(writer);
	}


	@Override
	public void playValue(AlbiResultMagn r) throws IOException {
		// Stays null unless the result is a sensibility result that has quantiles.
		double [] quantiles = null;
		if (r.isSensibilityResult()) {
            _writer.append(" mean='");
            _writer.append(r.getSensibilityMean());
            _writer.append("'");
            _writer.append(" std-dev='");
            _writer.append(r.getSensibilityStdDev());
            _writer.append("'");
            quantiles = r.getSensibilityQuantiles();
        } else {
            _writer.append(" value='");
            _writer.append(r.getValue());
            _writer.append("'");
        }
		// Time attributes depend only on the display flags; a ResultMagnProxyNoTimes writes NaN
		// for each of them.
		if (withDisplay(AlbiResultHandler.Displayable.MIN)) {
			_writer.append(" time-min='");
			_writer.append(r.getMinValue());
			_writer.append("'");
		}
		if (withDisplay(AlbiResultHandler.Displayable.MEAN)) {
			_writer.append(" time-mean='");
			_writer.append(r.getMeanValue());
			_writer.append("'");
		}
		if (withDisplay(AlbiResultHandler.Displayable.MAX)) {
			_writer.append(" time-max='");
			_writer.append(r.getMaxValue());
			_writer.append("'");
		}
		if (withDisplay(AlbiResultHandler.Displayable.SUM)) {
			_writer.append(" time-sum='");
			_writer.append(r.getSumValue());
			_writer.append("'");
		}
		// Quantiles need child elements, so the start tag is closed here. _closeTime is set so
		// that endElement writes a closing point tag instead of '/>'. The inherited startElement
		// resets _closeTime for each point, so it is true only for points that got quantiles.
		if (quantiles != null) {
			_writer.append(">").appendCR();
			printQuantiles(quantiles);
			_closeTime = true ;
		}
	}

}

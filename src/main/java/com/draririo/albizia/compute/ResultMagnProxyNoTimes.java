/*
 * Adapts a ResultMagn to the AlbiResultMagn interface for a result that carries no time
 * statistics. The plain value and the sensibility mean, standard deviation and size are read from
 * the wrapped object. The sum, min, mean and max come back as NaN, and isTimeResult is false.
 * Subclasses set, through getQuantiles, how many quantiles are asked of the wrapped quantilizer.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.util.AlbiQuantilizer;

/**
 * cette implementation delegue toutes les methodes qu'elle implemente à une autre
 * implementation, sauf getSumValue et les getxxxValue temporels (qui retournent NaN)
 * et isTimeResult (qui retourne toujours faux).
 *
 */

public abstract class ResultMagnProxyNoTimes implements AlbiResultMagn {

	ResultMagn _delegate = null;
	
	/**
	 * Count handed to computeQuantiles on every call of getSensibilityQuantiles.
	 */
	protected abstract int getQuantiles() ;
	
	public ResultMagnProxyNoTimes(ResultMagn resultatMagn) {
		_delegate = resultatMagn ;
	}

	@Override
	public double getValue() {
		return _delegate.getValue();
	}
	
	@Override
	public boolean isTimeResult() {
		return false ;
	}

	@Override
	public double getSumValue() {
		return Double.NaN;
	}

	@Override
	public double getMinValue() {
		return Double.NaN;
	}

	@Override
	public double getMeanValue() {
		return Double.NaN;
	}

	@Override
	public double getMaxValue() {
		return Double.NaN;
	}

	@Override
	public boolean isSensibilityResult() {
		return _delegate.isSensibility();
	}

	@Override
	public double getSensibilityMean() {
		return _delegate.getSensibilityMean();
	}

	@Override
	public double getSensibilityStdDev() {
		return _delegate.getSensibilitySD() ;
	}

	@Override
	public long getSensibilitySize() {
		return _delegate.getSensibilitySize();
	}
	
	
	@Override
	public double [] getSensibilityQuantiles() {
		AlbiQuantilizer quantilizer = _delegate.getQuantilizer() ;
		// Without a quantilizer no quantiles are reported, and the XML printers then leave out the
		// quantiles block.
		if (quantilizer == null) return null ;
		return quantilizer.computeQuantiles(getQuantiles()) ;
	}

	
	

}

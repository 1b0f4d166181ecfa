/*
 * Holds one computed value; the base version answers NaN, zero, false or null for indexed,
 * sensitivity and quantile data and ignores updateTrie, so subclasses such as ResultMagnTrie can
 * override these.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.util.AlbiQuantilizer;

public class ResultMagn {
	private double _value;
	public double getValue() {
		return _value;
	}
	public void setValue(double value) {
		_value = value;
	}
	public double getTimeValue() {
		return getValue();
	}
	double[] _optsValue = null;
	public double getValueAt(int idx) {
		if (_optsValue==null) {
			return Double.NaN;
		}
		if (idx>=0 && idx<_optsValue.length) {
			return _optsValue[idx];
		} else {
			return Double.NaN;
		}
	}
	public void updateTrie(long size) {
	}
	public boolean isSensibility() {
		return false;
	}
	public double getSensibilityMean() {
		return Double.NaN;
	}
	public double getSensibilitySD() {
		return Double.NaN;
	}
	public long getSensibilitySize() {
		return 0;
	}
	public AlbiQuantilizer getQuantilizer() {
		return null;
	}
}

/*
 * Extends the traced compute chain with scale calls: each AlbiComputeScale method writes a call
 * text and then forwards to the wrapped object. The PrMagnitude and shared compute calls come from
 * TraceComputePr and TraceComputeQ, which receive the same delegate. Scale definitions are traced
 * with trace, and the indexed reads with traceInfo, their index included.
 */
package com.draririo.albizia.trace;

import com.draririo.albizia.api.AlbiComputeScale;
import com.draririo.albizia.api.AlbiResultScale;

import java.io.PrintStream;

public class TraceComputeScale extends TraceComputePr
		implements AlbiComputeScale {

	/**
	 * The same delegate the superclasses hold, typed as AlbiComputeScale for the scale methods.
	 */
	private AlbiComputeScale _delegate;

	public TraceComputeScale(AlbiComputeScale delegate, String traceName, PrintStream tracePrint, TraceStack stack) {
		super(delegate, traceName, tracePrint, stack);
		_delegate = delegate;
	}

	@Override
	public void addScales(String formatName, boolean firstInclude, double... borne) {
		// A double[] is not an Object[], so the bounds are boxed one by one.
		trace("addScales(\"" + formatName +"\"," + firstInclude + "," + convertArray("", java.util.Arrays.stream(borne).boxed().toArray()) + ")");
		// The original double array is forwarded, not the boxed copy made for the trace.
		_delegate.addScales(formatName, firstInclude, borne);
	}

	@Override
	public void addScale(String name, double min, boolean includeMin, double max, boolean includeMax) {
		// Bounds and flags are appended as Java prints double and boolean, e.g.
		// addScale("a",0.0,true,1.5,false).
		trace("addScale(\"" + name +"\"," + min + "," + includeMin + "," + max + "," + includeMax + ")");
		_delegate.addScale(name, min, includeMin, max, includeMax);
	}

	@Override
	public int getNbrScale() {
		traceInfo("getNbrScale()");
		return _delegate.getNbrScale();
	}

	@Override
	public String getNameOfScaleAt(int idx) {
		traceInfo("getNameOfScaleAt(" + idx + ")");
		return _delegate.getNameOfScaleAt(idx);
	}

	@Override
	public double getMinOfScaleAt(int idx) {
		traceInfo("getMinOfScaleAt(" + idx + ")");
		return _delegate.getMinOfScaleAt(idx);
	}

	@Override
	public boolean isIncludedMinOfScaleAt(int idx) {
		traceInfo("isIncludedMinOfScaleAt(" + idx + ")");
		return _delegate.isIncludedMinOfScaleAt(idx);
	}

	@Override
	public double getMaxOfScaleAt(int idx) {
		traceInfo("getMaxOfScaleAt(" + idx + ")");
		return _delegate.getMaxOfScaleAt(idx);
	}

	@Override
	public boolean isIncludedMaxOfScaleAt(int idx) {
		traceInfo("isIncludedMaxOfScaleAt(" + idx + ")");
		return _delegate.isIncludedMaxOfScaleAt(idx);
	}

	@Override
	public AlbiResultScale getResultScale() {
		traceInfo("getResultScale()");
		return _delegate.getResultScale();
	}

}

/*
 * Forwards every AlbiComputePr call to the wrapped object after writing it to the trace as call
 * text. The constructor hands the same delegate to the inherited TraceComputeQ, which covers the
 * shared calls, and keeps it here under its narrower type for the PrMagnitude methods.
 */
package com.draririo.albizia.trace;

import com.draririo.albizia.api.AlbiComputePr;

import java.io.PrintStream;
import java.util.Set;

public class TraceComputePr extends TraceComputeQ implements AlbiComputePr {

	private AlbiComputePr _delegate;

	public TraceComputePr(AlbiComputePr delegate, String traceName, PrintStream tracePrint, TraceStack stack) {
		super(delegate, traceName, tracePrint, stack);
		_delegate = delegate;
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputePr#setMagnitudes(java.util.Set)
	 */
	@Override
	public void setMagnitudes(Set<PrMagnitude> magnitudes) {
		// Written as a LinkedHashSet over the set's array, so the replayed set keeps the given
		// iteration order.
		trace("setMagnitudes(new LinkedHashSet<PrMagnitude>(Arrays.asList(" + convertArray("PrMagnitude.", magnitudes.toArray()) + ")))");
		_delegate.setMagnitudes(magnitudes);
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputePr#getMagnitudes()
	 */
	@Override
	public Set<PrMagnitude> getMagnitudes() {
		traceInfo("getMagnitudes()");
		return _delegate.getMagnitudes();
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputePr#addMagnitudes(com.draririo.albizia.api.AlbiComputePr.PrMagnitude[])
	 */
	@Override
	public void addMagnitudes(PrMagnitude... magnitudes) {
		trace("addMagnitudes(" + convertArray("PrMagnitude.", magnitudes) + ")");
		_delegate.addMagnitudes(magnitudes);
	}

}

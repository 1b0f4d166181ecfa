/*
 * Adds tracing for the IF-specific magnitude and component methods on top of TraceComputeQ, which
 * is given the same delegate. The setters and adders here print a Java call and then forward it,
 * while the getters print nothing.
 */
package com.draririo.albizia.trace;

import com.draririo.albizia.api.AlbiComputeIF;

import java.io.PrintStream;
import java.util.Set;

/**
 * Object's trace of AlbiComputeIF.<br/>
 * 
 *
 */
public class TraceComputeIF extends TraceComputeQ implements AlbiComputeIF {
	
	/**
	 * Kept with the AlbiComputeIF type so the IF-specific methods can be forwarded; the superclass
	 * holds the same object under its own type.
	 */
	private AlbiComputeIF _delegate;

	/**
	 * Constructeur
	 * @param delegate delegate object
	 * @param traceName name of the object in the trace
	 * @param tracePrint stream to display the trace
	 * @param stack call stack of codes
	 */
	public TraceComputeIF(AlbiComputeIF delegate, String traceName, PrintStream tracePrint,
			TraceStack stack) {
		super(delegate, traceName, tracePrint, stack);
		_delegate = delegate;
	}


	@Override
	public void setMagnitudes(Set<IFMagnitude> magnitudes) {
		// convertArray prefixes each non-String value's text with IFMagnitude., and the list is
		// wrapped in a LinkedHashSet construction so that the printed line rebuilds a set.
		trace("setMagnitudes(new LinkedHashSet<IFMagnitude>(Arrays.asList(" + convertArray("IFMagnitude.", magnitudes.toArray()) + ")))");
		_delegate.setMagnitudes(magnitudes);
	}

	@Override
	public Set<IFMagnitude> getMagnitudes() {
		traceInfo("getMagnitudes()");
		return _delegate.getMagnitudes();
	}

	@Override
	public void addMagnitudes(IFMagnitude... magnitudes) {
		trace("addMagnitudes(" + convertArray("IFMagnitude.", (Object[])magnitudes) + ")");
		_delegate.addMagnitudes(magnitudes);
	}

	@Override
	public void setComponents(Set<String> components) {
		trace("setComponents(" + convertCollection(components, "LinkedHashSet<String>") + ")");
		_delegate.setComponents(components);
	}

	@Override
	public Set<String> getComponents() {
		traceInfo("getComponents()");
		return _delegate.getComponents();
	}

	@Override
	public void addComponents(String... components) {
		// With an empty header, strings are only quoted: components A and B print
		// addComponents("A","B").
		trace("addComponents(" + convertArray("", (Object[])components) + ")");
		_delegate.addComponents(components);
	}

}

/*
 * Wraps an AlbiComputeQ and forwards each call unchanged, first writing it to the trace stream as
 * the text of an equivalent Java call. Setters and adders go through trace with their arguments
 * rendered as literals. Getters go through traceInfo. Calls whose argument is an object with no
 * literal form go through traceComment with "(...)". The calls that do work in the delegate
 * (verify, run and displayResult) raise the shared TraceStack for the length of the call and lower
 * it in a finally block, so wrappers sharing that stack can tell a call is in progress, even when
 * the delegate throws.
 */
package com.draririo.albizia.trace;

import com.draririo.albizia.api.AlbiComputeQ;
import com.draririo.albizia.api.AlbiControlCompute;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiStopComputeException;
import com.draririo.albizia.api.AlbiTrieListener;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;

public class TraceComputeQ extends TraceAbstract implements AlbiComputeQ {

	/**
	 * Same object as the delegate given to the constructor, kept here because TraceAbstract is
	 * built without it.
	 */
	private AlbiComputeQ _delegate;

	public TraceComputeQ(AlbiComputeQ delegate, String traceName, PrintStream tracePrint, TraceStack stack) {
		super(traceName, tracePrint, stack);
		_delegate = delegate;
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputeQ#setSystems(java.util.Set)
	 */
	@Override
	public void setSystems(Set<String> systems) {
		// The second argument is the type name handed to convertCollection: LinkedHashSet<String>
		// here, ArrayList<String> for magnitudes and TreeSet<Double> for times.
		trace("setSystems(" + convertCollection(systems, "LinkedHashSet<String>") + ")");
		_delegate.setSystems(systems);
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputeQ#getSystems()
	 */
	@Override
	public Set<String> getSystems() {
		traceInfo("getSystems()");
		return _delegate.getSystems();
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputeQ#addSystems(java.lang.String[])
	 */
	@Override
	public void addSystems(String... systems) {
		trace("addSystems(" + convertArray("", systems) + ")");
		_delegate.addSystems(systems);
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputeQ#setTries(long)
	 */
	@Override
	public void setTries(long tries) {
		trace("setTries(" + tries + ")");
		_delegate.setTries(tries);
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputeQ#getTries()
	 */
	@Override
	public long getTries() {
		traceInfo("getTries()");
		return _delegate.getTries();
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputeQ#setComputeQuantiles(int)
	 */
	@Override
	public void setComputeQuantiles(int quantiles) {
		trace("setComputeQuantiles(" + quantiles + ")");
		_delegate.setComputeQuantiles(quantiles);
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputeQ#getComputeQuantiles()
	 */
	@Override
	public int getComputeQuantiles() {
		traceInfo("getComputeQuantiles()");
		return _delegate.getComputeQuantiles();
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputeQ#setRandom(java.util.Random)
	 */
	@Override
	public void setRandom(Random rnd) {
		// The Random itself is not rendered, only "(...)", so this call is traced with
		// traceComment rather than trace.
		traceComment("setRandom(...)");
		_delegate.setRandom(rnd);
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputeQ#getRandom()
	 */
	@Override
	public Random getRandom() {
		traceInfo("getRandom()");
		return _delegate.getRandom();
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputeQ#addTrieListener(com.draririo.albizia.api.AlbiTrieListener)
	 */
	@Override
	public void addTrieListener(AlbiTrieListener listener) {
		// Listeners are not rendered either, so adding and removing one are each traced as comment
		// lines before being forwarded.
		traceComment("addTrieListener(...)");
		_delegate.addTrieListener(listener);
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputeQ#removeTrieListener(com.draririo.albizia.api.AlbiTrieListener)
	 */
	@Override
	public void removeTrieListener(AlbiTrieListener listener) {
		traceComment("removeTrieListener(...)");
		_delegate.removeTrieListener(listener);
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputeQ#setMagnitudes(java.util.Collection)
	 */
	@Override
	public void setMagnitudes(Collection<String> magnitudes) {
		trace("setMagnitudes(" + convertCollection(magnitudes, "ArrayList<String>") + ")");
		_delegate.setMagnitudes(magnitudes);
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputeQ#addMagnitudes(java.lang.String[])
	 */
	@Override
	public void addMagnitudes(String... magnitudes) {
		trace("addMagnitudes(" + convertArray("", magnitudes) + ")");
		_delegate.addMagnitudes(magnitudes);
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiProperties#setProperty(java.lang.String, java.lang.String)
	 */
	@Override
	public void setProperty(String key, String value) {
		// Key and value both pass through escapeString before being placed between the quotes of
		// the traced call.
		trace("setProperty(\"" + escapeString(key) + "\", \"" + escapeString(value) + "\")");
		_delegate.setProperty(key, value);
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputeQ#setControlCompute(com.draririo.albizia.api.AlbiControlCompute)
	 */
	@Override
	public void setControlCompute(AlbiControlCompute ctrl) {
		traceComment("setControlCompute(...)");
		_delegate.setControlCompute(ctrl);
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputeQ#setTimes(java.util.Set)
	 */
	@Override
	public void setTimes(Set<Double> times) {
		trace("setTimes(" + convertCollection(times, "TreeSet<Double>") + ")");
		_delegate.setTimes(times);
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputeQ#getTimes()
	 */
	@Override
	public SortedSet<Double> getTimes() {
		traceInfo("getTimes()");
		return _delegate.getTimes();
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputeQ#addTimes(java.lang.Double[])
	 */
	@Override
	public void addTimes(Double... times) {
		// Same rendering as addSystems with an empty prefix for convertArray, whereas
		// TraceComputePr passes "PrMagnitude." for its values.
		trace("addTimes(" + convertArray("", times) + ")");
		_delegate.addTimes(times);
	}

	@Override
	public void setAddSingularPoints(boolean addSingularPoints) {
		trace("setAddSingularPoints(" + Boolean.toString(addSingularPoints)+ ")");
		_delegate.setAddSingularPoints(addSingularPoints);
	}

	@Override
	public boolean isAddSingularPoints() {
		traceInfo("isAddSingularPoints()");
		return _delegate.isAddSingularPoints();
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputeQ#verify()
	 */
	@Override
	public boolean verify() {
		trace("verify()");
		// Pushed only after trace has written the call, and popped in finally so the stack depth
		// returns to its earlier value even when the delegate fails. Each push here is paired with
		// exactly one pup.
		_stack.push(this);
		try {
			return _delegate.verify();
		} finally {
			_stack.pup(this);
		}
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputeQ#run()
	 */
	@Override
	public boolean run() throws IOException, AlbiStopComputeException {
		trace("run()");
		_stack.push(this);
		try {
			// The true or false result, and any IOException or AlbiStopComputeException, come from
			// the delegate unchanged.
			return _delegate.run();
		} finally {
			_stack.pup(this);
		}
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputeQ#displayResult(com.draririo.albizia.api.AlbiResultHandler, java.util.List)
	 */
	@Override
	public boolean displayResult(AlbiResultHandler resultHandler, List<String> orders) throws IOException {
		// These lines go straight to _tracePrint, not through the trace helpers. They wrap the
		// traced call in a block that declares a local buffer and prints it afterwards.
		_tracePrint.println("{");
		_tracePrint.println("  StringWriter buffer = new StringWriter(1024);");
		// The traced line always names an XML result printer writing into that buffer, whatever
		// resultHandler is actually passed. Only orders comes from the arguments.
		trace("displayResult(new ResultPrinterXMLAlbiziaQ(new AlbiWriter(buffer)), " + convertCollection(orders, "ArrayList<String>") + ")");
		_tracePrint.println("  System.out.println(buffer.toString());");
		_tracePrint.println("}");
		_stack.push(this);
		try {
			return _delegate.displayResult(resultHandler, orders);
		} finally {
			_stack.pup(this);
		}
	}

	/* (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputeQ#getErrorHandler()
	 */
	@Override
	public AlbiErrorHandler getErrorHandler() {
		traceInfo("getErrorHandler()");
		return _delegate.getErrorHandler();
	}

}

/*
 * Wraps an AlbiBDD and forwards each call to it, printing Java source lines for those calls to the
 * trace stream. Output happens only while the shared TraceStack is empty. The compute and
 * BDD-building methods push this object before delegating and call _stack.pup in a finally block.
 * Calls the delegate makes into other traced objects therefore print nothing, and the stack is
 * restored even when AlbiStopComputeException is thrown. trace prints a statement, traceComment a
 * commented-out line, and traceInfo nothing.
 */
package com.draririo.albizia.trace;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDCacheOperation;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiControlCompute;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStopComputeException;
import com.draririo.albizia.api.AlbiStore;

import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Set;

/**
 * Object's trace of AlbiBDD.<br/>
 * 
 *
 */
public class TraceBDD extends TraceAbstract implements AlbiBDD {

	private AlbiBDD _delegate;

	/**
	 * Constructeur
	 * @param delegate delegate object
	 * @param traceName name of the object in the trace
	 * @param tracePrint stream to display the trace
	 * @param stack call stack of codes
	 */
	public TraceBDD(AlbiBDD delegate, String traceName, PrintStream tracePrint,
			TraceStack stack) {
		super(traceName, tracePrint, stack);
		_delegate = delegate;
	}

	@Override
	public void defineProperties(AlbiProperties prop) {
		traceComment("defineProperties(...)");
		_delegate.defineProperties(prop);
	}

	@Override
	public AlbiProperties getProperties() {
		traceInfo("getProperties()");
		return _delegate.getProperties();
	}

	@Override
	public void setControlCompute(AlbiControlCompute ctrl) {
		traceComment("setControlCompute(...)");
		_delegate.setControlCompute(ctrl);
	}

	@Override
	public double computeMIF(AlbiNode var, AlbiNode fixVar, AlbiBDDCacheOperation cacheOp) throws AlbiStopComputeException {
		// This check repeats the one inside trace, and it also skips building the argument names
		// when nothing would be printed.
		if (_stack.isEmpty())
			trace("computeMIF(" + convertObjectToName(var) + "," + convertObjectToName(fixVar) + ")");
		_stack.push(this);
		try {
			return _delegate.computeMIF(var, fixVar, cacheOp);
		} finally {
			_stack.pup(this);
		}
	}

	@Override
	public double computePrAnd(AlbiNode S, AlbiNode C) throws AlbiStopComputeException {
		// S.getName() and C.getName() run before any stack check, so a null node throws
		// NullPointerException here, before anything is pushed or delegated.
		traceComment("computePrAnd(" + S.getName() + "," + C.getName() + ")");
		_stack.push(this);
		try {
			return _delegate.computePrAnd(S, C);
		} finally {
			_stack.pup(this);
		}
	}

	@Override
	public double computePrAnd(AlbiNode S, List<AlbiNode> nodes, List<Boolean> signs) throws AlbiStopComputeException {
		traceComment("computePrAnd(" + S.getName() + ", ...)");
		_stack.push(this);
		try {
			return _delegate.computePrAnd(S, nodes, signs);
		} finally {
			_stack.pup(this);
		}
	}

	@Override
	public double computeFrAnd(AlbiNode S, List<AlbiNode> nodes, List<Boolean> signs) throws AlbiStopComputeException {
		traceComment("computeFrAnd(" + S.getName() + ", ...)");
		_stack.push(this);
		try {
			return _delegate.computeFrAnd(S, nodes, signs);
		} finally {
			_stack.pup(this);
		}
	}

	@Override
	public double computeCPr(AlbiNode var, AlbiNode fixVar, boolean positive) throws AlbiStopComputeException {
		if (_stack.isEmpty()) 
			trace("computeCPr(" + convertObjectToName(var) + "," + convertObjectToName(fixVar) + "," + positive + ")");
		_stack.push(this);
		try {
			return _delegate.computeCPr(var, fixVar, positive);
		} finally {
			_stack.pup(this);
		}
	}

	@Override
	public double computePr(AlbiNode var) throws AlbiStopComputeException {
		if (_stack.isEmpty()) 
			trace("computePr(" + convertObjectToName(var) + ")");
		_stack.push(this);
		try {
			return _delegate.computePr(var);
		} finally {
			_stack.pup(this);
		}
	}

	@Override
	public double computeUFI(AlbiNode var, AlbiBDDCacheOperation cacheOp) throws AlbiStopComputeException {
		if (_stack.isEmpty()) 
			trace("computeUFI(" + convertObjectToName(var) + ")");
		_stack.push(this);
		try {
			return _delegate.computeUFI(var, cacheOp);
		} finally {
			_stack.pup(this);
		}
	}

	@Override
	public void computeBDD(Set<String> roots) throws AlbiStopComputeException {
		// Example: roots And1, And20 on an object traced as bdd print: bdd.computeBDD(new
		// LinkedHashSet<String>(Arrays.asList("And1","And20")));
		trace("computeBDD(" + convertCollection(roots, "LinkedHashSet<String>") + ")");
		_stack.push(this);
		try {
			_delegate.computeBDD(roots);
		} finally {
			_stack.pup(this);
		}
	}

	@Override
	public void computePBDD(Set<String> roots, short maxOrder) throws AlbiStopComputeException {
		// maxOrder is printed with a (short) cast because Java does not narrow an int literal
		// passed as a method argument. Roots {And1} with maxOrder 3 give computePBDD(new
		// LinkedHashSet<String>(Arrays.asList("And1")), (short)3).
		trace("computePBDD(" + convertCollection(roots, "LinkedHashSet<String>") +", (short)" + maxOrder + ")");
		_stack.push(this);
		try {
			_delegate.computePBDD(roots, maxOrder);
		} finally {
			_stack.pup(this);
		}
	}

	@Override
	public void dispose() {
		// Not wrapped in push and pup, so calls that dispose makes on other traced objects can
		// also be printed while the stack stays empty.
		trace("dispose()");
		_delegate.dispose();
	}

	@Override
	public AlbiStore getStore() {
		traceInfo("getStore()");
		return _delegate.getStore();
	}

	@Override
	public AlbiBDD getBDD() {
		traceInfo("getBDD()");
		return _delegate.getBDD();
	}

	@Override
	public AlbiBDDManager getBDDManager() {
		traceInfo("getBDDMAnager()");
		return _delegate.getBDDManager();
	}
	
	@Override
	public void constructPrFormulae(AlbiNode var, Appendable output) throws IOException, AlbiStopComputeException {
		traceComment("constructPrFormulae(...)");
		_delegate.constructPrFormulae(var, output);
	}

	@Override
	public void setProperty(String key, String value) {
		// Key and value are emitted inside quotes, with backslashes and double quotes escaped.
		trace("setProperty(\"" + escapeString(key) + "\", \""+ escapeString(value) + "\")");
		_delegate.setProperty(key, value);
	}	
	
	@Override
	public int getBDDSize(AlbiNode node) {
		traceComment("getBDDSize(" + convertObjectToName(node) + ")");
		return _delegate.getBDDSize(node);
	}

}

/*
 * Expression whose value comes from an existing Markov store together with a time expression.
 * prepareCompute builds a delegate over that store, and getValue, evaluate, getUFIValue and
 * getLbdValue all read the delegate at the time expression. Before a delegate exists, these
 * methods return NaN. Copying goes through a private empty constructor followed by copy, which
 * duplicates both the time expression and the store.
 */
package com.draririo.albizia.expression.markov;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiExpressionMarkov;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.markov.MarkStore;
import com.draririo.albizia.store.Store;
import com.draririo.albizia.util.CopyUtility;

import java.io.IOException;
import java.util.Collection;
import java.util.SortedSet;

public class ExpressionMarkov extends Expression implements AlbiExpressionMarkov {
	MarkStore _markovStore;
	Expression _time;

	private ExpressionMarkovDelegate _markovDelegate;

	public ExpressionMarkov(MarkStore markov, Expression time) {
		_markovStore = markov;
		_time = time;
	}

	/**
	 * Used only by getCopy, which fills the fields through copy.
	 */
	private ExpressionMarkov() {
	}

	@Override
	public ExpressionMarkov getCopy(CopyUtility util, Store store) {
		ExpressionMarkov dst = new ExpressionMarkov();
		dst.copy(this, util, store);
		return dst;
	}
	@Override
	protected void copy(Expression src, CopyUtility util, Store store) {
		super.copy(src, util, store);
		// The time expression and the Markov store are both copied, so the copy shares neither
		// with the source.
		if (src instanceof ExpressionMarkov) {
			ExpressionMarkov exp=(ExpressionMarkov) src;
			_time=exp._time.getCopy(util, store);
			_markovStore=exp._markovStore.getCopy(util, store);
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		// super.equals already checks that the classes match, so the cast below cannot fail.
		if (!super.equals(obj))
			return false;
		ExpressionMarkov other = (ExpressionMarkov) obj;

		if (!_time.equals(other._time)) {
			return false;
		}
		if (!_markovStore.equals(other._markovStore)) {
			return false;
		}

		return true;
	}

	@Override
	public MarkStore getMarkStore() {
		return _markovStore;
	}

	@Override
	public void clearValue() {
		super.clearValue();
	}

	@Override
	public void setFlag(int value, boolean propag) {
		super.setFlag(value, propag);
		if (propag) {
			// Propagation reaches the Markov store as well as this node.
			getMarkStore().setFlag(value, propag);
		}
	}
	
	@Override
	public Collection<Double> getSingularPoints(double minTime , double maxTime) {
		return ExpressionMarkovDelegate.getSingularPoints(getMarkStore(), minTime, maxTime);
	}
	
	@Override
	public void prepareCompute(AlbiStore store, SortedSet<Double> times, AlbiProperties props) {
		// With no times, no delegate is built, so an earlier delegate, if there is one, stays in
		// place; otherwise the value getters keep returning NaN.
		if (times == null || times.size() == 0) {
			return;
		}
		_markovDelegate = new ExpressionMarkovDelegate(getMarkStore());
		_markovDelegate.prepareCompute(store, times, props);
	}
	
	@Override
	public double getValue() {
		if (_markovDelegate == null) {
			return Double.NaN;
		}
		return _markovDelegate.getPrValue(_time);
	}

	@Override
	protected double evaluate() {
		if (_markovDelegate == null) {
			return Double.NaN;
		}
		return _markovDelegate.getPrValue(_time);
	}
	
	@Override
	public double getUFIValue() {
		if (_markovDelegate == null) {
			return Double.NaN;
		}
		return _markovDelegate.getUFIValue(_time);
	}

	@Override
	public double getLbdValue() {
		if (_markovDelegate == null) {
			return Double.NaN;
		}
		return _markovDelegate.getLbdValue(_time);
	}
	
	@Override
	public void printDAG(Appendable out, boolean first) throws IOException {
		out.append("markov(");
		out.append(_markovStore.getName());
		out.append(")");
	}

	@Override
	public boolean isCompatible(AlbiStore.Format format) {
		// Only the OPENPSA_ALBI format can carry this expression.
		return format == AlbiStore.Format.OPENPSA_ALBI;
	}

	@Override
	public boolean verify(AlbiErrorHandler errorHandler, AlbiProperties props) {
	    // Nothing is checked here, so no problem is ever reported.
	    return false;
	}
}

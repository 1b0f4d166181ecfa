/*
 * Represents the current mission time as a settable value that other expressions, such as the
 * empirical distribution, read through getValue. clone returns this same object, and getCopy
 * returns the store's mission-time expression rather than a new one, so copies share one time
 * source per store. The value is 0 until setTime is called.
 */
package com.draririo.albizia.expression;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.store.Store;
import com.draririo.albizia.util.CopyUtility;

import java.io.IOException;

/**
 * Mission time expression.
 * 
 * 
 */
public class ExpressionMissionTime extends Expression {
	double _time = 0d;

	@Override
	public boolean equals(Object obj) {
		if (obj == this){
			return true;
		}

		if (obj == null){
			return false;
		}

		if (obj.getClass() != this.getClass()){
			return false;
		}

		ExpressionMissionTime other = (ExpressionMissionTime)obj;

		if (_time != other._time){
			return false;
		}

		return true;
	}

	/**
	 * Sets mission time.
	 * 
	 * @param time Mission time
	 */
	public void setTime(double time) {
		_time = time;
	}

	@Override
	public boolean isTimeDependant() {
		return true;
	}

	@Override
	public double getValue() {
		return _time;
	}

	@Override
	protected double evaluate() {
		return _time;
	}

	@Override
	public void printDAG(Appendable out, boolean first) throws IOException{
		out.append("time()");
	}

	/**
	 * Returning this keeps a single time source when expressions are cloned.
	 */
	@Override
	public Expression clone() throws CloneNotSupportedException {
		return this;
	}

	@Override
	public boolean isCompatible(AlbiStore.Format format) {
		return true;
	}

	@Override
	public boolean verify(AlbiErrorHandler errorHandler, AlbiProperties props) {
		return false;
	}

	@Override
	public Expression getCopy(CopyUtility util, Store store) {
		// Copies resolve to the target store's instance, so a time set there reaches every copied
		// expression that uses it.
		return store.getExpressionMissionTime();
	}

}

package com.draririo.albizia.expression;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorDefault;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.store.Store;
import com.draririo.albizia.util.CopyUtility;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;

/**
 * Base of the expression tree. It caches its value, and any nonzero number counts as true.
 */
public abstract class Expression implements AlbiExpression, Cloneable {
	public static final double TRUE = 1;
	public static final double FALSE = 0;
	
	public static boolean isTrue(double number) {
		return number != FALSE;
	}
	
	public static boolean isFalse(double number) {
		return number == FALSE;
	}
	
	public abstract void printDAG(Appendable ps, boolean printDetails) throws IOException;
	protected abstract double evaluate();

	/**
	 * _refreshValue is 0 before any evaluation, 1 once cleared and 2 while cached. _refreshCst is
	 * 0 while unknown, 1 for constant and 2 otherwise.
	 */
	private double _cacheValue = -1.0;
	private char _refreshValue = 0;
	private char _refreshCst = 0;
	private int _flag;

	/**
	 * Return the value of the expression.
	 * 
	 * @return the value of the expression.
	 */
	public double getValue() {
		if (_refreshValue != 2) {
			_cacheValue = evaluate();
			_refreshValue = 2;
		}
		
		return _cacheValue;
	}

	/**
	 *  Clear the current value in order to recompute next time.
	 *  @see #getValue()
	 */
	public void clearValue() {
		// isConstant is asked once and remembered, so a constant keeps its cached value through
		// every clear.
		if (_refreshCst == 0)
			_refreshCst = isConstant() ? (char) 1 : (char) 2;

		if (_refreshCst == 1) // constant
			return;
		
		_refreshValue = 1;
	}
	
	/**
	 * Set the new value. If an evaluation exists then replace the current value without recompute.
	 * 
	 * @param value the new value.
	 */
	public void setValue(double value) {
		// The value stays until clearValue, and evaluate is not called before then.
		_cacheValue = value;
		_refreshValue = 2;
	}
	
	public boolean isConstant() {
		return false;
	}
	
	/**
	 * 
	 * @return true if it exists a limited number of times when the value of expression is probably wrong
	 */
	public boolean isDistribution() {
		return false;
	}

	/**
	 * 
	 * @return true if the value of expression depends on time.  
	 */
	public boolean isTimeDependant() {
		return false;
	}
	
	public boolean withParameters() {
		return false;
	};
	
	public double getLbdValue() {
		// UFI 0.2 and value 0.5 give 0.4. A value of 1 divides by zero.
		return getUFIValue()/(1 - getValue());
	}
	
	public double getUFIValue() {
		return 0;
	}
	
	public final void addSingularPoints(Set<Double> times, double minTime, double maxTime) {
		Collection<Double> addTimes = getSingularPoints(minTime, maxTime);
		if (addTimes == null)
			return;
		for (double T : addTimes) {
			if (T < minTime || T > maxTime) // we add only points between minTime and maxTime
				continue;
			// nextAfter gives the adjacent double: T=5 adds 5-ulp, 5 and 5+ulp. A neighbour
			// outside [minTime, maxTime] is skipped.
			if (T > minTime)
				// we add smaller point to get left point to the singularity.
				times.add(Math.nextAfter(T, T - 0.0001));
			times.add(T);
			
			if (T < maxTime)
				// we add greater point to get right point to the singularity.
				times.add(Math.nextAfter(T, T + 0.0001));		
		}
	}
	
	/**
	 * Add some times before steep of expression or a maintenance.
	 * Used to get better calculation of integral.
	 * @return the set of singular points    
	 */
	public Collection<Double> getSingularPoints(double minTime, double maxTime) {
		return null;
	}
	
	/**
	 * Add some times when expression evaluation isn't reliable.
	 * Used to fill the time array.
	 */
	public void addUnreliableTimes(Set<Double> times, double maxTime) {}
	
	@Override
	public void prepareCompute(AlbiStore store, SortedSet<Double> times, AlbiProperties props) {}
	
	/**
	 * Get the flag of expression.
	 * @see #setFlag(int, boolean)
	 * @return the flag of expression. by default <b>0</b>.
	 */
	public int getFlag() {
		return _flag;
	}
	
	/**
	 * Set the flag of expression.
	 * Could be modified during the tree exploration with <b>propag</b> flag to set.
	 *    
	 * @param value the value flag to set ith this expression
	 * @param propag define if we propagate the flag to the children.
	 */
	@Override
	public void setFlag(int value, boolean propag) {
		// The base class ignores propag.
		_flag = value;
	}
	
	public void setFlag(int value) {
		setFlag(value, false);
	}

	/**
	 * Do the copy/clone of expression. the expression has only been cloned. Any sub expression
	 * isn't cloned.
	 * 
	 * @see #copy(Expression, CopyUtility, Store) 
	 */
	public Expression clone() throws CloneNotSupportedException {
		// Shallow: sub-expressions are shared with the original.
		return (Expression) super.clone();
	}
	
	@Override
	public boolean withSensibility() {
		return false;
	}
	
	@Override
	public void playSensibility(Random random, AlbiProperties props) {}
	
	public String toString() {
		StringWriter str = new StringWriter(64);
		try {
			// On IOException the partial text is returned.
			printDAG(str, true);
		} catch(IOException e) {
			e.printStackTrace();
		}
		return str.toString();
	}
	
	public boolean isCompatible(AlbiStore.Format format) {
		return false;
	}
	
	//////// VERIFICATION ///////////
 	
	protected final double verifyPrba(double value) {
		// NaN fails both tests and is returned unchanged.
		if (value < 0)
			return 0.0;
		if (value > 1)
			return 1.0;
		return value;
	}
	
	protected final double verifyRate(double value) {
		if (value < 0)
			return 0.0;
		return value;
	}
	
	protected final double verifyDate(double value) {
		if (value < 0)
			return 0.0;
		return value;
	}
	
	protected final double verifyBool(double value) {
		// Any non-zero value, NaN included, becomes 1.
		if (value == 0D)
			return 0D;
		return 1D;
	}
	
	protected final double verifyValues(double value, double... possibleValues) {
		// Exact matching only, and NaN never matches. An empty possibleValues throws.
		if (Arrays.stream(possibleValues).anyMatch(e -> e == value))
			return value;
		
		return possibleValues[0];
	}
	
	protected static class WarningExpression extends AlbiErrorDefault {
		public WarningExpression(String msg) {
			this(msg, false);
		}
		public WarningExpression(String msg, boolean isError) {
			super(msg, isError);
		}

		public String getCurrent() {
			return "<Expr>";
		}
	}

	/**
	 * Returns true when a message was added. A time-dependent expression is reported without being
	 * evaluated. Rate and date messages are errors, the others warnings.
	 */
	protected final boolean verifyPrba(Expression expr, AlbiErrorHandler errorHandler) {
		if (expr.isTimeDependant()) {
			errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_TIME_DEPEND", expr.toString())));
			return true;
		}
		{
			double value = expr.getValue();
			if (value < 0 || value > 1) {
				errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_PRBA", expr.toString(), value)));
				return true;
			}
		}
		return false;
	}
	
	protected final boolean verifyRate(Expression expr, AlbiErrorHandler errorHandler) {
		if (expr.isTimeDependant()) {
			errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_TIME_DEPEND", expr.toString())));
			return true;
		}
		{
			double value = expr.getValue();
			if (value < 0) {
				errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_RATE", expr.toString(), value), true));
				return true;
			}
		}
		return false;
	}
	
	protected final boolean verifyDate(Expression expr, AlbiErrorHandler errorHandler) {
		if (expr.isTimeDependant()) {
			errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_TIME_DEPEND", expr.toString())));
			return true;
		}
		{
			double value = expr.getValue();
			if (value < 0) {
				errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_DATE", expr.toString(), value), true));
				return true;
			}
		}
		return false;
	}
	
	protected final boolean verifyBool(Expression expr, AlbiErrorHandler errorHandler) {
		if (expr.isTimeDependant()) {
			errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_TIME_DEPEND", expr.toString())));
			return true;
		}
		{
			double value = expr.getValue();
			if (value != FALSE && value != TRUE) {
				errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_BOOL", expr.toString(), value)));
				return true;
			}
		}
		return false;
	}
	
	protected final boolean verifyFactor(Expression expr, AlbiErrorHandler errorHandler) {
		if (expr.isTimeDependant()) {
			errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_TIME_DEPEND", expr.toString())));
			return true;
		}
		{
			double value = expr.getValue();
			if (value < 0) {
				errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_FACTOR", expr.toString(), value)));
				return true;
			}
		}
		return false;
	}
	
	protected final boolean verifyValues(Expression expr, AlbiErrorHandler errorHandler, double... possibleValues) {
		if (expr.isTimeDependant()) {
			errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_TIME_DEPEND", expr.toString())));
			return true;
		}
		{
			double value = expr.getValue();
			if (!Arrays.stream(possibleValues).anyMatch(e -> e == value)) {
				errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_PARAM_ERROR_SEE_DOC_MF", expr.toString(), value)));
				return true;
			}
		}
		return false;
	}
	
	//////////////////////////
	
	public abstract Expression getCopy(CopyUtility util, Store destStore);
	
	/**
	 * Copy parameters from an expression to the current expression.
	 * Currently only the flag is copied.
	 * This method isn't "final" and could be overridden by a child class. if overridden, the father method must be called.
	 * 
	 * @param src expression to copy parameters from.
	 * @param util utility to keep trace of copied object during copy (see {@link #copy}).
	 */
	protected void copy(Expression src, CopyUtility util, Store destStore) {
		// Overrides must call this so the flag is copied.
		_flag = src.getFlag();
	}
}

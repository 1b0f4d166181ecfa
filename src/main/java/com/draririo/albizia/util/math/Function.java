package com.draririo.albizia.util.math;

public interface Function{
	/**
	 * the function to integrate
	 * @param d the independant value
	 * @return the function value.
	 */
	double f(double d);
	/**
	 * This default does nothing, so implementations without debug counters need not override it.
	 */
	default void resetDebugCount(){ }
	
}

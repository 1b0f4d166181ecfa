package com.draririo.albizia.expression;

import com.draririo.albizia.util.math.FunctionBig;

import java.math.BigDecimal;

public class FunctionIntegral extends FunctionBig {
	private long count =0L;
	
	private final double age0;
	private final double eta;
	private final double beta;
	private final double mu;
	
	/**
	 * Constructor. Warning : special for exponentielle weibull
	 * These data are not checked, supposed to be accurated
	 * @param age0 time age0
	 * @param eta constant Eta
	 * @param beta constant Beta
	 * @param mu constant Mu
	 */
	public FunctionIntegral(double age0,double eta,double beta,double mu) {
		this.age0=age0;
		this.eta=eta;
		this.beta=beta;
		this.mu=mu;
	}

	@Override
	public BigDecimal f(double t) {
		// The integrand is exp(((t+age0)/eta)^beta + mu*t). With age0=0, eta=2, beta=1, mu=0 and
		// t=2, it gives exp(1).
		double scaled= (t+age0)/eta;
		double pow=Math.pow(scaled, beta);
		pow+=mu*t;
		BigDecimal ret=exp(pow);
		
		// Counts the calls to f. resetDebugCount clears the count and toString reports it.
		count++;
		return ret;
	}
	
	@Override
	public void resetDebugCount() {
		count=0L;
	}
	
	@Override
	public String toString() {
		return ""+count;
	}
}

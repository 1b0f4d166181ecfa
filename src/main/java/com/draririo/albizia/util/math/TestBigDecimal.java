/*
 * Computes one chain of expressions both in double and with BigDecimalMath, printing each pair
 * side by side for comparison. In main each step feeds the next, and toString prints the double
 * first, then the BigDecimal in engineering notation. testPerf times one BigDecimal trapezoid
 * integration.
 */
package com.draririo.albizia.util.math;

import java.math.BigDecimal;

import org.nevec.rjm.BigDecimalMath;

public class TestBigDecimal  {

	
	public static void main(String[] args) {
		double eta=1000,beta=1.5,mu=0.0014,age0=730,x=61320;
		BigDecimal e0=FunctionBig.create((x + age0)/eta);
		// With these inputs both forms hold (61320+730)/1000 = 62.05.
		double e0d=(x + age0)/eta;
		toString("(x + age0)/eta",e0,e0d);
		
		BigDecimal e1=BigDecimalMath.pow(e0, FunctionBig.create(beta));
		double e1d=Math.pow((x + age0) / eta,beta);
		toString("pow((x + age0)/eta, beta)",e1,e1d);
		
		BigDecimal e2=FunctionBig.create(mu*x);
		double e2d=(mu*x);
		toString("mu*x",e2,e2d);
		
		BigDecimal e3=e1.add(e2);
		double e3d=e1d+e2d;
		toString("e1.add(e2)",e3,e3d);
		
		BigDecimal e4=BigDecimalMath.exp(e3);
		double e4d=Math.exp(e3d);
		toString("exp(e3)",e4,e4d);
		
		// Built from the double sum e3d, so comparing it with e4 shows what rounding e3 to double
		// costs.
		BigDecimal e5=BigDecimalMath.exp(FunctionBig.create(e3d));
		double e5d=Math.exp(e3d);
		toString("exp((double) e3)",e5,e5d);
		
		BigDecimal e6=BigDecimalMath.exp(FunctionBig.create(132));
		double e6d=Math.exp(132);
		toString("exp(132)",e6,e6d);

	}

	private static void toString(String text, BigDecimal b, double d){
		System.out.println(text+" : "+d+" *-* "+b.toEngineeringString());
	}

	private void testPerf(FunctionBig fun,double a,double b){
		long t0=System.currentTimeMillis();
		
		// The strip count is b truncated, so b=10.7 gives 10 strips.
		BigDecimal res=Integral.trapezoid(fun,a,b,(int)b);
		
		long t1=System.currentTimeMillis();

		System.out.println("trapezoidal big time "+(t1-t0)+" ms. Result : "+res.toEngineeringString());

	}
	
	
		
}

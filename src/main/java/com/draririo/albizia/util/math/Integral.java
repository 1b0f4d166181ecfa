package com.draririo.albizia.util.math;

import java.math.BigDecimal;

/**
* This class contains set of methods allowing numerical integration
* of a function over an interval
*/
public class Integral{

	/**
	 * An absolute tolerance, compared with the gap between the coarse and refined Simpson
	 * estimates.
	 */
	private static final double EPSILON_INTEGRAL=1e-5;

	/**
	 * Numerical integration using  Riemann Sum approximation.
	 * @param f the function to integrate
	 * @param a the low bound
	 * @param b the high bound
	 * @param h the step
	 * @return \int_b^a(f(x)dx) using rectangle.
	 */
	static public double rectangle(Function f,double a,double b,double h){
		// n counts whole steps and is truncated. The remainder from a+n*h to b is added as one
		// shorter rectangle. Example: a=0, b=1, h=0.3 gives three strips of 0.3 and one of 0.1.
		int n=(int)((b-a)/h);
		double sum=0;
		for (int i=0; i < n; i++) {  
			sum+=rectangle(f,a+i*h,a+(i+1)*h);
		}
		sum+=rectangle(f,a+n*h,b);
		return sum;
	}

	/**
	 * Numerical integration using  Riemann Sum approximation.
	 * @param f the function to integrate
	 * @param a the low bound
	 * @param b the high bound
	 * @return \int_b^a(f(x)dx) using rectangle.
	 */
	static private double rectangle(Function f,double a,double b){  
		// Midpoint rule: the width times f at the centre.
		return (b-a)*f.f((a+b)/2);                  
	}

	/**
	 * 
	 * Numerical integration using Trapezoidal Approximation over an interval
	 * @param f function to be integrated
	 * @param a lower bound
	 * @param b upper bound
	 * @param n number of strips to be used in approximation
	 * @return definite integral of f over [a,b]
	 *
	 */
	static public double trapezoid(Function f,double a,double b,int n){
		double h=(b-a)/n;                      // step size
		// The endpoints carry half weight in the trapezoid sum.
		double sum=0.5*h*(f.f(a)+f.f(b));      // area
		for (int k=1; k<n; k++) {  
			sum+=h*f.f(a+h*k);
		}
		return sum;
	}

	/**
	 * 
	 * Numerical integration using Trapezoidal Approximation over an interval
	 * @param f function to be integrated
	 * @param a lower bound
	 * @param fa  f(a)
	 * @param b upper bound
	 * @param fb  f(b)
	 * @param n number of strips to be used in approximation
	 * @return definite integral of f over [a,b]
	 *
	 */
	static public BigDecimal trapezoid(FunctionBig f,double a,BigDecimal fa,double b,BigDecimal fb,int n){
		// The step is computed in double, so it carries double rounding before conversion.
		double h=(b-a)/n;
		BigDecimal hb=FunctionBig.create(h);
		// step size
		BigDecimal sum=FunctionBig.create(h*0.5d).multiply(fa.add(fb));      // area
		for (int k=1; k<n; k++) {  
			sum=sum.add(hb.multiply(f.f(a+h*k)));
		}
		return sum;
	}

	/**
	 * 
	 * Numerical integration using Trapezoidal Approximation over an interval
	 * @param f function to be integrated
	 * @param a lower bound
	 * @param b upper bound
	 * @param n number of strips to be used in approximation
	 * @return definite integral of f over [a,b]
	 *
	 */
	static public BigDecimal trapezoid(FunctionBig f,double a,double b,int n){
		// The endpoint values are evaluated once here and passed on to the shared overload.
		return trapezoid(f,a,f.f(a),b,f.f(b),n);
	}

	/**
	 * Numerical integration using  adaptive quadrature method with Simpson's Rule.
	 * @param f the function to integrate
	 * @param a the low bound
	 * @param b the high bound
	 * @return the integral of function using adaptive quadrature method with Simpson's Rule. 
	 */
	static public double adaptive(Function f,double a,double b){
		double c=(a+b)/2;
		// hMin is fixed at 1. Any interval of width 4 or less is therefore evaluated once, with no
		// subdivision.
		return adaptive(f,1,a,f.f(a),b,f.f(b),c,f.f(c));
	}

	/**
	 * Numerical integration using  adaptive quadrature method with Simpson's Rule
	 * @param f the function to integrate
	 * @param hMin  minimum  step h
	 * @param a the low bound
	 * @param fa the value f(low bound)
	 * @param b the high bound
	 * @param fb the value f(high bound)
	 * @param c the middle value of interval [a,b]
	 * @param fc the value f(middle value)
	 * @return the integral of function using adaptive quadrature method with Simpson's Rule. 
	 */
	static private double adaptive(Function f,double hMin,double a,double fa,double b,double fb,double c,double fc){

		double h=b-a;
		// The quarter points let the halved interval reuse fa, fc and fb.
		double d=(a+c)/2;                  // quarter-points
		double e=(b+c)/2;

		double fd=f.f(d);
		double fe=f.f(e);
		double Q1=(h/6)*(fa+4*fc+fb);      // Calculate Simpson's rule
		double Q2=(h/12)*(fa+4*fd+2*fc+4*fe+fb);     // Calc. more accurate rule

		if (Math.abs(Q2-Q1)<=EPSILON_INTEGRAL || h/4<=hMin) { // interval accurate enough?
			// (16*Q2-Q1)/15, Richardson extrapolation, cancels the leading error term of Simpson's
			// rule.
			return Q2+(Q2-Q1)/15;          // if yes, return Simpsons rule                      
		}else{
			return adaptive(f,hMin,a,fa,c,fc,d,fd)+adaptive(f,hMin,c,fc,b,fb,e,fe);
		}
	}

	/**
	 * ret receives the midpoint, f(midpoint) and the Simpson estimate. The caller's scratch array
	 * is reused to avoid allocating.
	 */
	private static void quad_simpsons_mem(Function f,double a,double fa,double b,double fb,double[] ret){
		ret[0]=(a+b)/2;          // midpoint
		ret[1]=f.f(ret[0]);        // function at midpoint
		ret[2]=((b-a)/6)*(fa+4*ret[1]+fb);
	}
	
	private static double adaptive2(Function f,double a,double fa,double b,double fb,double c,double fc,double Sab,double[] tmp,double eps,double hMin){

		// recursive 3 points integration
		// return ret[2] which is the sum of the interval 
		

		if(Math.abs(b-a)/4<=hMin)return Sab;
		
		quad_simpsons_mem(f,a,fa,c,fc,tmp);
		
		// The next call overwrites tmp, so these values must be copied out first.
		double d=tmp[0]; 
		double fd=tmp[1]; 
		double Sac=tmp[2]; 
		
		quad_simpsons_mem(f,c,fc,b,fb,tmp);
		
		double e=tmp[0]; 
		double fe=tmp[1]; 
		double Scb=tmp[2]; 
		
		// The two halves are accepted when their sum matches the whole within eps. No
		// extrapolation is applied here.
		if(Math.abs(Sab-Sac-Scb)<eps)return Sac+Scb;
		// Both recursive calls share tmp. This works because every value read from it has already
		// been copied into locals.
		return adaptive2(f,a,fa,c,fc,d,fd,Sac,tmp,eps,hMin)+ 
				adaptive2(f,c,fc,b,fb,e,fe,Scb,tmp,eps,hMin);
	}
	
	/**
	* Numerical integration using  adaptive quadrature method with Simpson's Rule
	* @param f the function to integrate
	* @param a the low bound
	* @param b the high bound
	* @param h the minimum integration step
	* @return the integral of function using adaptive quadrature method with Simpson's
	*/
	
	public static double adaptive2(Function f,double a, double b,double h){
		double fa=f.f(a);
		double fb= f.f(b);
		double[] tmp=new double[3];
		
		quad_simpsons_mem(f,a,fa,b,fb,tmp);
		double c=tmp[0];
		double fc=tmp[1]; 
		double Sab=tmp[2]; 	
		
		// eps is fixed at an absolute 1e-6. h is only the minimum step.
		return adaptive2(f,a,fa,b,fb,c,fc,Sab,tmp,1e-6,h);
	}
	
	/* BigDecimal version
	*/
	
	private static void quad_simpsons_mem(FunctionBig f,double a,BigDecimal fa,double b,BigDecimal fb,Number[] ret){
		// The midpoint is stored as a boxed Double and the others as BigDecimal. The casts in the
		// callers rely on this layout.
		ret[0]=(a+b)/2;          // midpoint
		ret[1]=f.f((double)ret[0]);        // function at midpoint
		ret[2]=FunctionBig.create((b-a)/6).multiply(fa.add(FunctionBig.QUATRE.multiply((BigDecimal)ret[1])).add(fb));

	}


	/**
     * Numerical integration using  adaptive quadrature method with Simpson's Rule ,
     * without evaluating f(a) and f(b)
	* @param f the function to integrate
	* @param a the low bound
	* @param b the high bound
	* @return the integral of function using adaptive quadrature method with Simpson's
	*/

	
	private static BigDecimal adaptive2(FunctionBig f,double a,BigDecimal fa,double b,BigDecimal fb,double c,BigDecimal fc,BigDecimal Sab,Number[] tmp,double eps,double hMin){
		// recursive 3 points integration
		// return ret[2] which is the sum of the interval 
		

		if(Math.abs(b-a)/4<=hMin)return Sab;
		
		quad_simpsons_mem(f,a,fa,c,fc,tmp);
		
		double d=(Double)tmp[0]; 
		BigDecimal fd=(BigDecimal)tmp[1]; 
		BigDecimal Sac=(BigDecimal)tmp[2]; 
		
		quad_simpsons_mem(f,c,fc,b,fb,tmp);
		
		double e=(Double)tmp[0]; 
		BigDecimal fe=(BigDecimal)tmp[1]; 
		BigDecimal Scb=(BigDecimal)tmp[2]; 
		
		// The difference is computed exactly but compared with eps as a double.
		if(Sab.subtract(Sac.add(Scb)).abs().doubleValue()<eps)return Sac.add(Scb);
		return adaptive2(f,a,fa,c,fc,d,fd,Sac,tmp,eps,hMin).add(adaptive2(f,c,fc,b,fb,e,fe,Scb,tmp,eps,hMin));
	}

	
	/**
	* Numerical integration using  adaptive quadrature method with Simpson's Rule
	* @param f the function to integrate
	* @param a the low bound
	* @param b the high bound
	* @param hMin the minimum integration step.
	* @return the integral of function using adaptive quadrature method with Simpson's
	*/
	public static BigDecimal adaptive2(FunctionBig f,double a,double b,double hMin){
		BigDecimal fa=f.f(a);
		BigDecimal fb= f.f(b);
		return adaptive2(f,a,fa,b,fb,hMin);
	}

	/**
	 * Numerical integration using  adaptive quadrature method with Simpson's Rule ,
	 * without evaluating f(a) and f(b)
	 * @param f the function to integrate
	 * @param a the low bound
	 * @param b the high bound
	 * @return the integral of function using adaptive quadrature method with Simpson's Rule
	 */
	public static BigDecimal adaptive2(FunctionBig f,double a,BigDecimal fa,double b, BigDecimal fb, double h){
		// This overload lets callers pass endpoint values they already hold, so f is not evaluated
		// at a and b again.
		Number[] tmp=new Number[3];
		
		quad_simpsons_mem(f,a,fa,b,fb,tmp);
		double c=(Double)tmp[0];
		BigDecimal fc=(BigDecimal)tmp[1]; 
		BigDecimal Sab=(BigDecimal)tmp[2]; 	
		
		return adaptive2(f,a,fa,b,fb,c,fc,Sab,tmp,1e-6,h);
	}
	
}

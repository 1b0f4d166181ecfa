/*
 * Computes Weibull-based curves at each time of a sorted set and returns them as a map from time
 * to value, clamped to [0,1]. computeWeibullPeriodic integrates the hazard between requested times
 * and the maintenance instants t0 + n*t1, resetting the integral at each instant and carrying an
 * effective age forward through computeAgeStar. computeWeibullDetected integrates
 * exp(((x+age0)/eta)^beta + mu*x) in double precision up to a cutoff found by maxTimeInDouble,
 * then hands the running integral to the BigDecimal overload. The integration method and step
 * settings come from system properties read on every call.
 */
package com.draririo.albizia.expression;

import com.draririo.albizia.util.math.Function;
import com.draririo.albizia.util.math.FunctionBig;
import com.draririo.albizia.util.math.Integral;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.SortedSet;
import java.util.TreeSet;

public class AlgoComputeWeibull {

	/**
	 * Closed-form sum; e.g. ara1p false, alpha 0.5, n 2, T1 10, T0 5, age0 0 gives p 0.25 and
	 * 0.5*10 + 0.75*5 = 8.75, while ara1p true gives 2.5 + 5 = 7.5.
	 */
	static final double computeWeibullPeriodicAgeRedution(boolean ara1p, double n, double alpha, double T1, double T0, double age0) {
		if (ara1p) {
			if (n == 0)
				return -age0;
			return alpha * T0 + (n - 1) * alpha * T1 - age0;
		}
		// Checking alpha first keeps p/alpha and 1/alpha from dividing by zero.
		if (alpha == 0 || n == 0)
			return -age0;
		
		double p = Math.pow(1 - alpha, n);
		return (n + p / alpha - 1 / alpha) * T1 - (p - 1) * T0 - p * age0;
	}
	
	
	/**
	 * Trapezoid steps scale with interval length: length 3.5 with trapezoidN 1000 gives 3500
	 * steps, length 0.2 gives 1000; otherwise adaptive2 runs with a quarter of adaptativeHMin.
	 */
	private static double integral(double previousT, double T, Function fun, boolean trapezoid, int trapezoidN, double adaptativeHMin) {
		if (trapezoid) {
			double N = T - previousT;
			if (N < trapezoidN)
				N = trapezoidN;
			else 
				N *= trapezoidN;
			return Integral.trapezoid(fun, previousT, T, (int) N);
		}
		
		return Integral.adaptive2(fun, previousT, T, adaptativeHMin/4);
	}
	
	/**
	 * Out-of-range values are clamped; the assert, active only with assertions enabled, flags a
	 * time stored twice.
	 */
	private static void addNewPoint(HashMap<Double,Double> points, double T, double value) {
		if (value < 0)
			value = 0;
		if (value > 1)
			value = 1;
		
		Double old = points.put(T, value);
		assert old == null;
	}
	
	/**
	 * Blends corrective (weight u) and preventive (weight 1-u) age updates; e.g. ageStar 10, u
	 * 0.2, dt 5, mp 0, alphap 0.5, mc 1, alphac 1 gives 0.2*10 + 0.8*(5+2.5) = 8.
	 */
	private static double computeAgeStar(double ageStar, double u, double dt, int mp, double alphap, int mc, double alphac) {
		return u * (ageStar * (1 - alphac * (1 - mc))  + dt * (1 - alphac)) + (1 - u) * (ageStar * (1 - alphap * (1 - mp)) + dt * (1 - alphap));
	}
	
	private static void echo(double t, int n, double ageStar, double Age, double h, double integ, double sum, double u) {
		System.out.println(t + "\t" + n + "\t" + ageStar + "\t" + Age+ "\t" + h + "\t" + integ + "\t" + sum + "\t" + u);
	}
	
	public static HashMap<Double, Double> computeWeibullPeriodic(double t0, double t1, double eta_, double beta_, int mp, double alphap, int mc, double alphac, double age0, double coeff, SortedSet<Double> times) {
		if (eta_ < ExpressionBuiltIn.LIMIT_WEB_ARG) 
			eta_ = ExpressionBuiltIn.LIMIT_WEB_ARG;
		if (beta_ < ExpressionBuiltIn.LIMIT_WEB_ARG) 
			beta_ = ExpressionBuiltIn.LIMIT_WEB_ARG;
		
		// Scaling eta by coeff^(-1/beta) divides eta^beta by coeff, so the hazard is multiplied by
		// coeff.
		if (coeff > 0) 
			eta_ *= Math.pow(coeff, -1/beta_);
		
		final double eta = eta_;
		final double beta = beta_;
		
		boolean DEBUG = Boolean.getBoolean("albizia.junit");
		boolean echo1 = false;
		boolean echo2 = DEBUG; 
		boolean forceAddMaintenanceTimes = false;
		
		//-Dalbizia.integral.trapezoid.N=1000 -Dalbizia.integral.adaptive.h=1e-5 -Dalbizia.integral=adaptative   =trapezoid
		String algoIntegral = System.getProperty("albizia.integral", "adaptative");
		boolean trapezoid = "trapezoid".equals(algoIntegral);
		double adaptativeHMin = Double.parseDouble(System.getProperty("albizia.integral.adaptive.h", "1"));
		int trapezoidN = Integer.parseInt(System.getProperty("albizia.integral.trapezoid.N", "1"));
		
		// A LinkedHashMap keeps insertion order, which follows the ascending iteration order of
		// times.
		HashMap<Double,Double> points = new LinkedHashMap<Double,Double>(times.size());
		
		if (forceAddMaintenanceTimes) {
			// Works on a copy so the caller's set is not changed while t0 and each t0 + k*t1 up to
			// the last time are added.
			times = new TreeSet<Double>(times);
			double txx = 0;
			times.add(t0);
			int k = 1;
			double last = times.last();
			while (txx + t1 < last) {
				txx = t0 + k * t1;
				times.add(txx);
				k++;
			}
		}

		// An array lets the loop step back with i-- and revisit a time in the next segment.
		Iterator<Double> itTimes = times.iterator();
		double[] timesTab = new double[times.size()];
		for (int i=0; i < timesTab.length;i++)
			timesTab[i] = itTimes.next();
		
		int i;
		double t;
		double sum = 0;
		double previousT = 0.0;
		double value = 0;
		double integ;
		int n = 0;
		sum = 0;
		// The first segment lasts t0; after the first maintenance instant dt becomes t1.
		double dt = t0;
		double ageStar = age0;
		// Before the first maintenance, age is age0 plus elapsed time and h is the Weibull hazard
		// beta/eta^beta * age^(beta-1).
		Function age = new Function() {
			public double f(double t) {
				return age0 + t;
			}
		};
		Function h = new Function() {
			public double f(double t) {
				return beta/Math.pow(eta, beta)*Math.pow(age0 + t, beta - 1.0);
			}
		};

		if (echo1)
			System.out.println("t=[0," + t0 + "] age*=" + age0 + " n=0");
		
		i =0;
		while (i < timesTab.length) {
			t = timesTab[i++];
			
			// Reaching or passing t0 + n*t1 closes the segment: integrate up to that instant,
			// update ageStar, switch to the next segment. With t0 5, t1 10 and times {3,5,12}, 3
			// gets a point, 5 closes segment 0 and stores 0, and 12 is integrated over [5,12] with
			// the new hazard.
			if (t >= t0 + n * t1) {
				integ = integral(previousT, t0 + n * t1, h, trapezoid, trapezoidN, adaptativeHMin);
				sum += integ;
				previousT = t0 + n * t1;
				value = 1.0 - Math.exp(-sum);
				
				if (echo2)
					echo(t, n, ageStar, age.f(t), h.f(t), integ, sum, value);

				ageStar = computeAgeStar(ageStar, value, dt, mp, alphap, mc, alphac);

				
				// A time more than 1e-6 past the instant is processed again in the new segment; a
				// time on the instant is stored as 0.
				if (Math.abs(t - (t0 + n * t1)) > 1e-6)
					i--;
				else 
					addNewPoint(points, t, 0);
				
				dt = t1;
				n++;
				// Resetting the integral makes the value restart from zero after each maintenance
				// instant.
				sum = 0;
				
				if (echo1)
					System.out.println("t=[" + (t0 + (n - 1) * t1) + "," + (t0 + n * t1) + "] age*=" + ageStar  + " n=" + n);
				// Final copies freeze this segment's values for the new functions, where age is
				// finalAgeStar plus time since the segment start t0 + (finalN-1)*t1.
				final double finalAgeStar = ageStar;
				final int finalN = n;
				age = new Function() {
					public double f(double t) {
						return finalAgeStar + t - t0 - (finalN - 1) * t1;
					}
				};
				h = new Function() {
					public double f(double t) {
						return beta/Math.pow(eta, beta)*Math.pow(finalAgeStar + t - t0 - (finalN - 1) * t1, beta - 1.0);
					}
				};
				
				if (echo2)
					echo(t, n, ageStar, age.f(t), h.f(t), 0, 0, 0);			
				continue;
			} else {
				// Between instants, the hazard integral from the previous time is added and the
				// value is 1 - exp(-sum) for the current segment.
				integ = integral(previousT, t, h, trapezoid, trapezoidN, adaptativeHMin);
				sum += integ;
				previousT = t;
				value = 1.0 - Math.exp(-sum);
			}
			
			if (echo2)
				echo(t, n, ageStar, age.f(t), h.f(t), integ, sum, value);
			
			addNewPoint(points, t, value);
		}
		
		return points;
	}
	
	/**
	 * Same eta, beta and coeff preparation as computeWeibullPeriodic; the returned value at T is 1
	 * - fun(0)/fun(T) - mu*integral/fun(T), clamped.
	 */
	static HashMap<Double,Double> computeWeibullDetected(double eta_, double beta_, double mu, final double age0, double coeff, SortedSet<Double> times) {
		if (eta_ < ExpressionBuiltIn.LIMIT_WEB_ARG) 
			eta_ = ExpressionBuiltIn.LIMIT_WEB_ARG;
		if (beta_ < ExpressionBuiltIn.LIMIT_WEB_ARG) 
			beta_ = ExpressionBuiltIn.LIMIT_WEB_ARG;
		
		if (coeff > 0) 
			eta_ *= Math.pow(coeff, -1/beta_);
		
		boolean DEBUG = Boolean.getBoolean("albizia.junit");
		
		HashMap<Double,Double> points = new LinkedHashMap<Double,Double>(times.size());
		final double eta = eta_;
		final double beta = beta_;
						
		Function fun = new Function() {
			public double f(double x) {
				return Math.exp(Math.pow((x + age0)/eta, beta) + mu*x);
			}
		};

		long time = System.currentTimeMillis();
		// Searches for the largest time, starting from the last requested time, at which fun stays
		// finite in double.
		double limiteTime = maxTimeInDouble(fun, mu, times.last(), times.last());
		if (DEBUG)
			System.out.println("maxTimeInDouble : " + limiteTime);
		// The cutoff is inserted into the caller's set; toRemove records whether it was new so it
		// is later dropped from times and points.
		boolean toRemove = times.add(limiteTime);
		
		int maxIndexOfDouble = -1;
		double[] timesTab = new double[times.size()];
		Iterator<Double> iTimes = times.iterator();				
		for (int i = 0; i < timesTab.length; i++) {
			timesTab[i] = iTimes.next();
			if (timesTab[i] == limiteTime)
				maxIndexOfDouble = i;
		}
		
		// This property pushes every time through the BigDecimal path.
		if (Boolean.getBoolean("albizia.junit.expression.bigdecimal"))
			maxIndexOfDouble = -1; // for test debugging BigDecimal
		
		double integral = 0;
		if (maxIndexOfDouble >= 0) {
			integral = fillPointsWeibullDetected(points, timesTab, 0, maxIndexOfDouble, fun, 0, age0, eta, beta, mu);
		}
		
		// With the cutoff as the last time, every point was computed in double precision.
		if (maxIndexOfDouble == timesTab.length - 1)
			return points;
		
		FunctionIntegral funBig = new FunctionIntegral(age0, eta, beta, mu);
		
		// Resumes after the cutoff with the double-precision integral; when maxIndexOfDouble is -1
		// this starts at index 0 with integral 0.
		fillPointsWeibullDetected(points, timesTab, maxIndexOfDouble + 1, timesTab.length - 1, funBig, integral, age0, eta, beta, mu);

		if (DEBUG) {
			System.out.println("BigDecimal operations : " + funBig.toString());
			System.out.println("Compute time : " + (System.currentTimeMillis() - time) + " ms.");
		}
		
		if (toRemove) {
			times.remove(limiteTime);
			points.remove(limiteTime);
		}
		return points;
	}

	/**
	 * Bisection: on NaN or infinity t is halved and becomes the new upper bound, stopping when
	 * half would fall below 1; once finite it moves halfway toward maxTime until within 1.
	 * Starting at t = maxTime = 100, a finite value returns 100 at once; with mu of zero the
	 * quotient is infinite, so t keeps halving.
	 */
	private static double maxTimeInDouble(Function fun, double mu, double maxTime, double t) {
		double lastV = fun.f(t) / mu * 2; // we would to not get to the limite of double
		if (Double.isNaN(lastV) || Double.isInfinite(lastV)) {
			double next = t / 2D;
			if (next < 1)
				return t;
			return maxTimeInDouble(fun, mu, t, next);
		}

		if (t + 1 >= maxTime) return t;
		
		return maxTimeInDouble(fun, mu, maxTime, (t + maxTime) / 2D);
	}

	private static double fillPointsWeibullDetected(HashMap<Double, Double> pointsToFill, double[] times, int firstIdx, int lastIdx, Function fun, double sum, double age0, double eta, double beta, double mu) {
		
		//-Dalbizia.integral.trapezoid.N=1000 -Dalbizia.integral.adaptive.h=1e-5 -Dalbizia.integral=adaptative   =trapezoid
		String algoIntegral = System.getProperty("albizia.integral", "adaptative");
		boolean trapezoid = "trapezoid".equals(algoIntegral);
		double adaptativeHMin = Double.parseDouble(System.getProperty("albizia.integral.adaptive.h", "1"));
		int trapezoidN = Integer.parseInt(System.getProperty("albizia.integral.trapezoid.N", "1"));
		
		// previousT starts at 0, matching the call from computeWeibullDetected that begins at
		// index 0.
		double alpha0 = fun.f(0);
		double previousT = 0;
		double T;
		double alphaT;
		double value;
		double precValue;
		for (int i = firstIdx; i <= lastIdx; i++) {
			T = times[i];
			if (trapezoid) {
				double N = T - previousT;
				if (N < trapezoidN)
					N = trapezoidN;
				else 
					N *= trapezoidN;
				sum += Integral.trapezoid(fun, previousT, T, (int) N);
			} else
				sum += Integral.adaptive2(fun, previousT, T, adaptativeHMin/4);

			previousT = T;
			alphaT = fun.f(T);
			value = 1 - alpha0/alphaT;
			precValue = sum/alphaT*mu;
			value -= precValue;
			
			if (value < 0)
				value = 0;
			if (value > 1)
				value = 1;

			Double old = pointsToFill.put(T, value);
			assert old == null;
		}
		return sum;
	}
	
	/**
	 * Continues from the time before firstIdx with sum as the integral so far; end values are
	 * passed to the integrators and reused as the next start, so fun is evaluated once per time.
	 */
	private static BigDecimal fillPointsWeibullDetected(HashMap<Double, Double> pointsToFill, double[] times, int firstIdx, int lastIdx, FunctionBig fun, double sum, double age0, double eta, double beta, double mu) {
		//-Dalbizia.integral.trapezoid.N=1000 -Dalbizia.integral.adaptive.h=1e-5 -Dalbizia.integral=adaptative   =trapezoid
		String algoIntegral = System.getProperty("albizia.integral", "adaptative");
		boolean trapezoid = "trapezoid".equals(algoIntegral);
		double adaptativeHMin = Double.parseDouble(System.getProperty("albizia.integral.adaptive.h", "1"));
		int trapezoidN = Integer.parseInt(System.getProperty("albizia.integral.trapezoid.N", "1"));
		
		BigDecimal alpha0 = fun.f(0);
		BigDecimal muBig = FunctionBig.create(mu);
		// Divisions keep 16 digits rounded toward zero; only the final ratios are converted back
		// to double.
		MathContext mc = new MathContext(16, RoundingMode.DOWN);
		BigDecimal sumBig = FunctionBig.create(sum);
		BigDecimal intVal = null;
		
		double T;
		double previousT = firstIdx > 0? times[firstIdx - 1] : 0;
		BigDecimal alpha_a = fun.f(previousT);
		BigDecimal alpha_b = null;
		double value;
		BigDecimal tmp;
		BigDecimal precValue;
		
		for (int i = firstIdx; i <= lastIdx; i++) {
			T = times[i];
			alpha_b = fun.f(T);
			if (trapezoid) {
				double N = T - previousT;
				if (N < trapezoidN)
					N = trapezoidN;
				else 
					N *= trapezoidN;
				intVal = Integral.trapezoid(fun, previousT, alpha_a, T, alpha_b, (int) N);
			} else
				intVal = Integral.adaptive2(fun, previousT, alpha_a, T, alpha_b, adaptativeHMin/4);
			
			sumBig = sumBig.add(intVal);
			previousT = T;
			alpha_a = alpha_b;
			
			tmp = alpha0.divide(alpha_a, mc);
			value = 1 - tmp.doubleValue();
			if (muBig == null)
				muBig = FunctionBig.create(mu);
			precValue = sumBig.divide(alpha_a, mc).multiply(muBig);
			value -= precValue.doubleValue();
			
			if (value < 0)
				value = 0;
			if (value > 1)
				value = 1;

			Double old = pointsToFill.put(T, value);
			assert old == null;
		}
		return sumBig;
	}

}

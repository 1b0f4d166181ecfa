package com.draririo.albizia.expression;

import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Periodic-test laws of {@link ExpressionBuiltIn} (EPT, FPT, GPT): the tests start at theta, theta + tau,
 * theta + 2 tau, ... and last pi. The state model is the one of {@link ExpressionPredefineTests}, which runs
 * it for any set of test dates: these methods build the periodic dates and hand them on.
 */
public class AlgoComputeTestPeriodic {

	/**
	 * Q(t) at each of the times.
	 * @return the map from each time to its value
	 */
	public static HashMap<Double, Double> computeGeneralisedTestPeriodic2(double lambda, double lambdaStar, double mu,
			double tau, double theta, double gamma, double pi, double x, double sigma, double omega1, double omega2,
			SortedSet<Double> times) {
		double maxTime = times.isEmpty() ? theta : times.last();
		return ExpressionPredefineTests.computeGeneralisedTestPeriodic(lambda, lambdaStar, mu, gamma, Math.min(pi, tau),
				x, sigma, omega1, omega2, testedTimes(tau, theta, maxTime), times);
	}

	/**
	 * Q(T).
	 */
	public static double computeGeneralisedTestPeriodic2(double lambda, double lambdaStar, double mu,
			double tau, double theta, double gamma, double pi, double x, double sigma, double omega1, double omega2,
			double T) {
		return ExpressionPredefineTests.computeGeneralisedTestPeriodic(lambda, lambdaStar, mu, gamma, Math.min(pi, tau),
				x, sigma, omega1, omega2, testedTimes(tau, theta, T), T);
	}

	/**
	 * Q(T) of the full-test form, with its single omega at the end of the tests
	 * (the same as {@link #computeGeneralisedTestPeriodic2} with omega1 = 0).
	 */
	public static double computeFullTestPeriodic(double lambda, double lambdaStar, double mu,
			double tau, double theta, double gamma, double pi, double x, double sigma, double omega,
			double T) {
		return computeGeneralisedTestPeriodic2(lambda, lambdaStar, mu, tau, theta, gamma, pi, x, sigma, 0.d, omega, T);
	}

	/**
	 * The test dates theta + idx * tau up to maxTime, each recomputed from theta as in
	 * ExpressionBuiltIn.fillSingularPointsTestPeriodic (tau is above 0, the law's verification checks it).
	 * pi is clamped to tau by the callers above, as there, so that a test never overlaps the next one.
	 */
	private static SortedSet<Double> testedTimes(double tau, double theta, double maxTime) {
		SortedSet<Double> dates = new TreeSet<Double>();
		long idx = 0;
		for (double T = theta; T <= maxTime; ++idx, T = theta + idx * tau) {
			dates.add(T);
		}
		return dates;
	}
}

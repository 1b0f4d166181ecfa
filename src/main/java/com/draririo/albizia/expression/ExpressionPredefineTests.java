package com.draririo.albizia.expression;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.store.Store;
import com.draririo.albizia.util.CopyUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**Expression for the predefined tests of a component.
 * 
 */
public class ExpressionPredefineTests extends ExpressionWithArgs implements ExpressionWithLambda {
	/** Index of the expression for the failure rate in operating 
	 * state in the list of parameters. Must be a rate. */
	public static final int IDX_LAMBDA = 0;
	/** Index of the expression for the failure rate in failed state  
	 * state in the list of parameters. Must be a rate. */
	public static final int IDX_LAMBDASTAR = 1;
	/** Index of the expression for the repair rate the list of parameters. Must be a rate. */
	public static final int IDX_MU = 2;
	/** Index of the expression for the probability to detect the failure the list of parameters. Must be a probability. */
	public static final int IDX_GAMMA = 3;
	/** Index of the expression for the duration of a test in the list of parameters. Must be a date. */
	public static final int IDX_PI = 4;
	/** Index of the expression for the availability status at the beginning of the test :
	 * 1 if the component is NOT in failed state, else 0. */
	public static final int IDX_X = 5;
	/** Index of the expression to compute the probability of a failure
	 * on demand during the test. Must be a probability. */
	public static final int IDX_SIGMA = 6;
	/** Index of the expression to compute the probability of a failure
	 * during the test while the component is not in failed state. 
	 * Must be a probability. */
	public static final int IDX_OMEGA1 = 7;
	/** Index of the expression to compute the probability of a failure
	 * during the test. Must be a probability. */
	public static final int IDX_OMEGA2 = 8;
	/** Index of the expression to compute the first test. Must be a date. */
	public static final int IDX_FIRST_TEST_TIME = 9;
	
	/** Expression used for computing time. */
	Expression _time;
	/** Times when the tests occurred. */
	SortedSet<Double> _testedTimes = null;
	
	//----- Constructors and copy ------------------------------------------------------------
	
	/** Initialise the expression.
	 * @param time  time parameter of the simple basic event.
	 * @param args  arguments parameters of the simple basic event : 
	 *              special_rate_operate, special_rate_failed, special_rate_repair, 
	 *              special_probability_deactivation, special_period, special_probabilistic_test,
	 *              special_probability_failedactivation, special_probability_failedtest,
	 *              special_probability_failed  
	 */
	public ExpressionPredefineTests(Expression time, List<Expression> args) {
		super(args);
		_time = time;
		extractTestedTimes();
	}
	
	/** Empty constructor for copy purpose. */
	private ExpressionPredefineTests() {
		super();
	}
	
	@Override
	public ExpressionPredefineTests getCopy(CopyUtility util, Store store) {
	    ExpressionPredefineTests dst = new ExpressionPredefineTests();
	    dst.copy(this, util, store);
	    return dst;
	}
	
	@Override
	protected void copy(Expression src, CopyUtility util, Store store) {
	    super.copy(src, util, store);
        if (src instanceof ExpressionPredefineTests exp) {
            _time = exp.getTime().getCopy(util, store);
            // Runs after super.copy because extraction reads the copied _args. The new object
            // starts with no cached set.
            extractTestedTimes();
        }
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		ExpressionPredefineTests other = (ExpressionPredefineTests) obj;
		if (!_time.equals(other._time)) {
			return false;
		}
		return true;
	}
	
	/** Accessor for time expression. */
	public Expression getTime() {
		return _time;
	}
	
	//----- Generic expression properties ----------------------------------------------------
	
	@Override
	public boolean isDistribution() {
		return true;
	}
	
	@Override
	public boolean isConstant() {
		if (!_time.isConstant()) {
			return false;
		}
		return super.isConstant();
	}
	
	//----- Specific methods -----------------------------------------------------------------
	
	/** Computes the cumulative distribution function (cdf) of a basic
	 * event having predefined tests during the period (including the first occurrence of the basic
	 * event and the repair of the first occurrence).
	 * 
	 * A predefined tests is a tests occurring at predefined times at which the 
	 * operating status of the component is checked.
	 * If the component is still in operating status it continues in operating status, 
	 * else in order to consider the test failure systems are implemented in order 
	 * to assess the test failure with a probability and the latent failure with a probability. 
	 * The model of the fault tree import function generates a standby component with safety failure basic event, 
	 * for which the predefined test model is required to compute the occurrence of the event.
	 * 
	 * @param lbd    non-negative real number = failure rate in operating status (1/h)
	 * @param lbd2   non-negative real number = failure rate in failed status
	 * @param mu     non-negative real number = repair rate, repair rate is +INF in case of short swap (1/h)
	 * @param gamma  non-negative real number <= 1 = probability of discovering a failure at the test
	 * @param pi     non-negative real number = duration of a test
	 * @param x      boolean set to 1 if the status of the component prior to the test is in operation
	 * @param sigma  non-negative real number <= 1 = probability of a failure on demand during a test
	 * @param omega1 non-negative real number <= 1 = probability of a failure occurring during a test when 
	 * the component is in operation
	 * @param omega2 non-negative real number <= 1 = probability of a failure to occur during a test
	 * @param testedtimes dates of the tests
	 * @param T moment when we compute the value
	 * @return the value of F(T)
	 */
	static double computeGeneralisedTestPeriodic(double lbd, double lbd2, double mu, 
			double gamma, double pi, double x, double sigma, double omega1, double omega2, 
			SortedSet<Double> testedtimes, double T) {
		double p1 = 1d;
		double p2 = 0d;
		double p3 = 0d;
		double p4 = 0d;
		double p5 = 0d;
		int phase = 0;
		double Iph1 = 0d;
		double value = 0d;
		double t1 = 0d;
		double t2 = 0d;
		
		Iph1 = computeGeneralisedTestPeriodic_interne(mu, lbd, pi);
		Iterator<Double> iTime = testedtimes.iterator();
		// With no test times t2 is infinite, so for finite T the loop never runs and the result is
		// the plain exponential 1 - exp(-lbd * T).
		t2 = iTime.hasNext() ? iTime.next() : Double.POSITIVE_INFINITY;
		// Each pass crosses one boundary: the first test start (phase 0 to 1), a test end (1 to 2)
		// or the next test start (2 to 1). Because of <=, a T exactly on a boundary is evaluated
		// in the new phase with zero elapsed time: with a test at 100, T = 100 falls in phase 1
		// with t2 = 0.
		while (t1 + t2 <= T) {
			t1 += t2;
			switch (phase) {
				case 0 :
					p1 = Math.exp(-lbd * t2);
					p2 = 1d - p1;
					phase = 1;
					t2 = pi;
					break;
				case 1 :
					p4 = p1 * gamma 
						 + p1 * (1d - gamma) * (1d - Math.exp(-lbd2 * pi)) + p2;
					p5 = p3 * (1d - omega2) * Iph1;
					p1 = p1 * (1d - gamma) * Math.exp(-lbd2 * pi);
					// An infinite repair rate is handled apart because -mu * pi would be infinity
					// times zero, which is NaN, when pi is zero. Instant repair leaves nothing in
					// repair.
					if (Double.isInfinite(mu)) {
						p3 = 0d;
					} else {
						p3 *= Math.exp(-mu * pi);
					}
					// p2 holds whatever the other states do not, so the five terms always sum to
					// 1.
					p2 = 1d - p1 - p3 - p4 - p5;
					
					phase = 2;
					// Test times are absolute dates while t2 is a duration, hence the subtraction
					// of t1. After the last test t2 is infinite and every later T stays in phase
					// 2.
					t2 = (iTime.hasNext() ? iTime.next() : Double.POSITIVE_INFINITY) - t1;
					break;
				case 2 :
					p1 = (p1 * (1d - omega1) + p5) * Math.exp(-lbd * t2)
						 + (p3 + p4 * sigma) * (1d - omega2) 
						 	* computeGeneralisedTestPeriodic_interne(mu, lbd, t2);
					if (Double.isInfinite(mu)) {
						p3 = 0d;
					} else {
						p3 = (p3 + p4 * sigma) * Math.exp(-mu * t2);
					}
					p2 = 1d - p1 - p3;
					// p4 and p5 only exist at the end of a test. They are folded into p1 and p3
					// above and cleared before the next test starts.
					p5 = 0d;
					p4 = 0d;
					
					phase = 1;
					t2 = pi;
					break;
				default :
					break;
			}
		}
		t2 = T - t1;
		switch (phase) {
			case 0 :
				value = 1d - Math.exp(-lbd * t2);
				break;
			case 1 :
				// x is used only here, for a T inside a test window. With x = 0 the undetected
				// surviving part p1 counts as unavailable for the whole test.
				value = 1d - x * p1 * (1d - gamma) * Math.exp(-lbd2 * t2)
						- p3 * (1d - omega2) 
				          * computeGeneralisedTestPeriodic_interne(mu, lbd, t2);
				break;
			case 2 :
				value = 1d - ((p1 * (1d - omega1) + p5) * Math.exp(-lbd * t2)
						 + (p3 + p4 * sigma) * (1d - omega2) 
						   * computeGeneralisedTestPeriodic_interne(mu, lbd, t2));
				break;
			default : 
				// Unreachable, since phase only takes 0, 1 or 2.
				value = Double.NaN;
				break;
		}
		return value;
	}
	
	/** Computes the cumulative distribution function (cdf) of a basic
	 * event having predefined tests during all the described periods (including the first occurrence of the basic
	 * event and the repair of the first occurrence).
	 * 
	 * A predefined tests is a tests occurring at predefined times at which the 
	 * operating status of the component is checked.
	 * If the component is still in operating status it continues in operating status, 
	 * else in order to consider the test failure systems are implemented in order 
	 * to assess the test failure with a probability and the latent failure with a probability. 
	 * The model of the fault tree import function generates a standby component with safety failure basic event, 
	 * for which the predefined test model is required to compute the occurrence of the event.
	 * 
	 * @param lbd    non-negative real number = failure rate in operating status (1/h)
	 * @param lbd2   non-negative real number = failure rate in failed status
	 * @param mu     non-negative real number = repair rate, repair rate is +INF in case of short swap (1/h)
	 * @param gamma  non-negative real number <= 1 = probability of discovering a failure at the test
	 * @param pi     non-negative real number = duration of a test
	 * @param x      boolean set to 1 if the status of the component prior to the test is in operation
	 * @param sigma  non-negative real number <= 1 = probability of a failure on demand during a test
	 * @param omega1 non-negative real number <= 1 = probability of a failure occurring during a test when 
	 * the component is in operation
	 * @param omega2 non-negative real number <= 1 = probability of a failure to occur during a test
	 * @param testedtimes dates of the tests
	 * @param times the moment when we compute the value
	 * @return the value of F(T) for all the times
	 */
	static HashMap<Double, Double> computeGeneralisedTestPeriodic(double lbd, double lbd2, double mu, 
			double gamma, double pi, double x, double sigma, double omega1, double omega2, 
			SortedSet<Double> testedtimes, SortedSet<Double> times) {
        // Three times the size keeps the map under the default load factor of 0.75, so filling it
        // never rehashes.
        HashMap<Double, Double> points = new HashMap<Double, Double>(times.size() * 3);
        double p1 = 1d;
		double p2 = 0d;
		double p3 = 0d;
		double p4 = 0d;
		double p5 = 0d;
		int phase = 0;
		double Iph1 = 0d;
		double value = 0d;
		double t1 = 0d;
		double t2 = 0d;
		
		Iph1 = computeGeneralisedTestPeriodic_interne(mu, lbd, pi);
		Iterator<Double> iTime = testedtimes.iterator();
		t2 = iTime.hasNext() ? iTime.next() : Double.POSITIVE_INFINITY;
		Iterator<Double> iTimes = times.iterator();
		double T;
		// The phase state only moves forward, so this relies on times arriving in ascending order,
		// which the SortedSet gives. Each boundary is crossed once for all requested times, with
		// the same rules as the single-time version.
		while (iTimes.hasNext()) {
			T = iTimes.next();
			while (t1 + t2 <= T) {
				t1 += t2;
				switch (phase) {
					case 0 :
						p1 = Math.exp(-lbd * t2);
						p2 = 1d - p1;
						phase = 1;
						t2 = pi;
						break;
					case 1 :
						p4 = p1 * gamma 
							 + p1 * (1d - gamma) * (1d - Math.exp(-lbd2 * pi)) + p2;
						p5 = p3 * (1d - omega2) * Iph1;
						p1 = p1 * (1d - gamma) * Math.exp(-lbd2 * pi);
						if (Double.isInfinite(mu)) {
							p3 = 0d;
						} else {
							p3 *= Math.exp(-mu * pi);
						}
						p2 = 1d - p1 - p3 - p4 - p5;
						
						phase = 2;
						t2 = (iTime.hasNext() ? iTime.next() : Double.POSITIVE_INFINITY) - t1;
						break;
					case 2 :
						p1 = (p1 * (1d - omega1) + p5) * Math.exp(-lbd * t2)
							 + (p3 + p4 * sigma) * (1d - omega2) 
							 	* computeGeneralisedTestPeriodic_interne(mu, lbd, t2);
						if (Double.isInfinite(mu)) {
							p3 = 0d;
						} else {
							p3 = (p3 + p4 * sigma) * Math.exp(-mu * t2);
						}
						p2 = 1d - p1 - p3;
						p5 = 0d;
						p4 = 0d;
						
						phase = 1;
						t2 = pi;
						break;
					default :
						break;
				}
			}
			switch (phase) {
				case 0 :
					value = 1d - Math.exp(-lbd * (T - t1));
					break;
				case 1 :
					value = 1d - x * p1 * (1d - gamma) * Math.exp(-lbd2 * (T - t1))
							- p3 * (1d - omega2) 
							  * computeGeneralisedTestPeriodic_interne(mu, lbd, T - t1);
					break;
				case 2 :
					value = 1d - ((p1 * (1d - omega1) + p5) * Math.exp(-lbd * (T - t1))
							 + (p3 + p4 * sigma) * (1d - omega2) 
							   * computeGeneralisedTestPeriodic_interne(mu, lbd, T - t1));
					break;
				default : 
					break;
			}
			// Keyed on the exact requested time, which evaluate looks up with the same Double.
			points.put(T, value);
		}
		return points;
	}
	
	/**
	 * Closed form of the integral over s in [0, dt] of mu*exp(-mu*s)*exp(-lbd*(dt-s)): repair
	 * finishes at s and no failure follows. Example: mu = 2, lbd = 1, dt = 1 gives 2*(e^-1 - e^-2)
	 * = 0.465.
	 */
	private static double computeGeneralisedTestPeriodic_interne(double mu, double lbd, double dt) {
		// Limit for instant repair: only the survival term remains.
		if (Double.isInfinite(mu)) {
			return Math.exp(-lbd * dt);
		} else {
			if(mu != lbd) {
				return mu * Math.exp(-lbd * dt) * (1d - Math.exp(-(mu - lbd) * dt)) / (mu - lbd);
			} else {
				return mu * dt * Math.exp(-mu * dt);
			}
		}
	}
	
	//----- Private methods ------------------------------------------------------------------
	
	/** Extract the dates where the component is tested. If the values are constant, they are stored in _testedTimes. */
    private SortedSet<Double> extractTestedTimes() {
        // Only set when pi and all test times are constant, so a cached set never goes stale.
        if (_testedTimes != null) {
            return _testedTimes; // Already extracted.
        }
        SortedSet<Double> testTimes = new TreeSet<Double>();
        // pi must be constant too, because it decides which test times are dropped.
        boolean isCst = _args.get(IDX_PI).isConstant();
        for (int i = IDX_FIRST_TEST_TIME; i < _args.size(); i++) {
            // The TreeSet sorts the dates and silently collapses duplicates.
            testTimes.add(verifyDate(_args.get(i).getValue()));
            isCst = isCst && _args.get(i).isConstant();
        }
        // Without a handler, removed times are only logged.
        simplifyTestedTimes(testTimes, null);
        // If all the numbers are constants, we store the result.
        if (isCst && _testedTimes == null) {
            _testedTimes = testTimes;
        }
        // For non-constant inputs a fresh set is built on every call.
        return testTimes;
    }
	
    /** Remove the test times occurring during a previous test. */
    private boolean simplifyTestedTimes(SortedSet<Double> testTimes, AlbiErrorHandler errorHandler) {
        boolean result = false;
        double pi = verifyDate(_args.get(IDX_PI).getValue());
        // With pi of zero or less no time is removed.
        if (pi > 0d) {
            // Starts 10 * pi below zero so that a first test time at zero or later is always kept.
            double previousTime = - 10d * pi;
            double currentTime;
            for (Iterator<Double> iTime = testTimes.iterator() ; iTime.hasNext();) {
                currentTime = iTime.next();
                // Compared with the last kept time, not the last one seen. With pi = 2 and times
                // 0, 1, 2, 3, the times 1 and 2 are dropped and 3 is kept.
                if (previousTime + pi >= currentTime) {
                    // Only the first removal is reported, even when several times are dropped.
                    if (result == false) {
                        result = true;
                        String msg = Resources.formatMsg("OPSA_EXPR_PREDEFINE_TESTS_PI", currentTime);
                        if (errorHandler != null) {
                            errorHandler.addError(new Expression.WarningExpression(msg));
                        } else {
                            Resources.LOGGER.info(msg);
                        }
                    }
                    iTime.remove();
                } else {
                    previousTime = currentTime;
                }
            }
        }
        return result;
    }
	
    //----- Verify method --------------------------------------------------------------------
    
    
    
	public boolean verify(AlbiErrorHandler errorHandler, AlbiProperties props) {
        boolean result = false;
        result |= verifyRate(_args.get(IDX_LAMBDA), errorHandler);
        result |= verifyRate(_args.get(IDX_LAMBDASTAR), errorHandler);
        result |= verifyRate(_args.get(IDX_MU), errorHandler);
        result |= verifyPrba(_args.get(IDX_GAMMA), errorHandler);
        result |= verifyDate(_args.get(IDX_PI), errorHandler);
        result |= verifyBool(_args.get(IDX_X), errorHandler);
        result |= verifyPrba(_args.get(IDX_SIGMA), errorHandler);
        result |= verifyPrba(_args.get(IDX_OMEGA1), errorHandler);
        result |= verifyPrba(_args.get(IDX_OMEGA2), errorHandler);
        // test the arguments
        SortedSet<Double> testTimes = new TreeSet<Double>();
        for (int i = IDX_FIRST_TEST_TIME; i < _args.size(); i++) {
            result |= verifyDate(_args.get(i), errorHandler);
            // Checks run on a local set, and the cached _testedTimes is left untouched.
            testTimes.add(verifyDate(_args.get(i).getValue()));
        }
        // Remove the test times occurring during a previous test
        result |= simplifyTestedTimes(testTimes, errorHandler);
        // super.verify is evaluated first, so its checks run whatever result holds.
        return super.verify(errorHandler, props) || result;
    }
	
	
	//----- ExpressionWithLambda -------------------------------------------------------------

	private HashMap<Double, Double> _hashCompute = null;
	private Expression _factorExpressionLambda = null;
	
	public boolean isRealExpressionWithLambda() {
		return true;
	}
	
	public void setFactorLambda(Expression expression) {
		_factorExpressionLambda = expression;
	}
	
	/**
	 * The factor scales only the two failure rates. mu and the probabilities are never scaled.
	 */
	private double getPrivateLambda(int idx) {
		if (_factorExpressionLambda == null) {
			return _args.get(idx).getValue();
		}
		double value = _factorExpressionLambda.getValue();
		return value * _args.get(idx).getValue();
		
	}
	
	public void prepareCompute(AlbiStore store, SortedSet<Double> times, AlbiProperties props) {
		// No table is built without requested times. None is built either when the factor varies
		// with time, because the cached values would then depend on a single factor value.
		if (times == null || times.size() == 0) {
			_hashCompute = null;
			return;
		}
		if (_factorExpressionLambda != null && _factorExpressionLambda.isTimeDependant()) {
			_hashCompute = null;
			return;
		}
		
		double lambda = verifyRate(getPrivateLambda(IDX_LAMBDA));
		double lambdaStar = verifyRate(getPrivateLambda(IDX_LAMBDASTAR));
		double mu = verifyRate(_args.get(IDX_MU).getValue());
		double gamma = verifyPrba(_args.get(IDX_GAMMA).getValue());
		double pi = verifyDate(_args.get(IDX_PI).getValue());
		double x = verifyBool(_args.get(IDX_X).getValue());
		double sigma = verifyPrba(_args.get(IDX_SIGMA).getValue());
		double omega1 = verifyPrba(_args.get(IDX_OMEGA1).getValue());
		double omega2 = verifyPrba(_args.get(IDX_OMEGA2).getValue());
		
		_hashCompute = computeGeneralisedTestPeriodic(lambda, lambdaStar, mu, gamma, pi, x, sigma, omega1, omega2, 
				extractTestedTimes(), times);
	}
	
	protected double evaluate() {
		double T = verifyDate(_time.getValue());
		// A time missing from the table falls back to the full computation below.
		if (_hashCompute != null) {
			Double result = _hashCompute.get(T);
			if (result != null) {
				return result;
			}
		}
		
		double lambda = verifyRate(getPrivateLambda(IDX_LAMBDA));
		double lambdaStar = verifyRate(getPrivateLambda(IDX_LAMBDASTAR));
		double mu = verifyRate(_args.get(IDX_MU).getValue());
		double gamma = verifyPrba(_args.get(IDX_GAMMA).getValue());
		double pi = verifyDate(_args.get(IDX_PI).getValue());
		double x = verifyBool(_args.get(IDX_X).getValue());
		double sigma = verifyPrba(_args.get(IDX_SIGMA).getValue());
		double omega1 = verifyPrba(_args.get(IDX_OMEGA1).getValue());
		double omega2 = verifyPrba(_args.get(IDX_OMEGA2).getValue());
		
		return computeGeneralisedTestPeriodic(lambda, lambdaStar, mu, gamma, pi, x, sigma, omega1, omega2, 
		        extractTestedTimes(),
				T);
	}
	
	/** Computes an indicative failure rate based on the cumulative distribution function 
	 * computed by {@link #evaluate}.<br>
	 * To adapt to the case of predefined testing the expression gets the rate of the failure event. 
	 * @return the indicative failure rate at time-cursor.
	 */
	public double getLbdValue() {
		double lbd = verifyRate(getPrivateLambda(IDX_LAMBDA));
		
		double pi = verifyDate(_args.get(IDX_PI).getValue());
		
		if (pi > 0) {
			double t = _time.getValue();
	        // The break relies on ascending test times. With tests at 100 and 200 and pi = 5, t =
	        // 102 gives lbdStar and t = 150 gives lbd.
	        for (double T : extractTestedTimes()) {
	            if (t < T) {
	                break;
	            } else if ((t < T + pi)) {
	                lbd = verifyRate(getPrivateLambda(IDX_LAMBDASTAR));
					break;
				}
			}
		}
		
		return lbd;
	}
	
	/** Computes an indicative unavailability rate based on the cumulative distribution function 
	 * computed by {@link #evaluate}.<br>
	 * Because the unavailability rate value is time-dependent and is not provided by the cumulative
	 * distribution function, this method computes an hypothetical steady-state unavailability rate based
	 * on time-cursor. The hypothetical rate assumes the the cumulative distribution function richt the 
	 * steady-state and will never change before the occurrence of the event.
	 * We compute UFI = rate * (1-Q(t)) (it is the best estimate that can be made)
	 * @return the indicative unavailability rate at time-cursor: Rate * (1-Q(t))
	 */
	public double getUFIValue() {
		// Example: rate 1e-3 and Q(t) = 0.2 give 8e-4.
		return getLbdValue() * (1d - getValue());
	}
	
	public Collection<Double> getSingularPoints(double minTime, double maxTime) {
	
		SortedSet<Double> testTimes = extractTestedTimes(); 
		
		double pi = verifyDate(_args.get(IDX_PI).getValue());
		// Room for a start and an end per test, plus a little slack.
		Collection<Double> times = new ArrayList<>(testTimes.size() * (pi > 0 ? 2 : 1)+3);

        for (double T : testTimes) {
            // Test times are ascending, so no later start can fall in range.
            if (T > maxTime) {
                break;
            }
            if (T >= minTime) {
                times.add(T);
            }
            // A test end is kept even when its start lies before minTime.
            if (pi > 0) {
				T += pi;
                if (T >= minTime && T <= maxTime) {
					times.add(T);
				}
			}
		}

        return times;
	}
	
	public void addUnreliableTimes(Set<Double> unreliableTimes, double maxTime) {
		boolean avail = verifyBool(_args.get(IDX_X).getValue()) != 0d;
		boolean gamma = verifyPrba(_args.get(IDX_GAMMA).getValue()) > 0d;
		boolean omega1 = verifyPrba(_args.get(IDX_OMEGA1).getValue()) > 0d;
		if (avail && (!gamma && !omega1)) {
			// The model is always reliable.
			return;
		}
	    
		double pi = verifyDate(_args.get(IDX_PI).getValue());
		
	    for (double T : extractTestedTimes()) {
	        if (T > maxTime) {
	            break;
	        }
			// A test start is a jump when the component may be failed before the test or when
			// failures can be detected.
			if (!avail || gamma) {
				unreliableTimes.add(T);
			}
			// A test end is a jump when the component may be failed before the test or when
			// failures can occur during the test.
			if ((!avail || omega1) && T + pi <= maxTime) {
				unreliableTimes.add(T + pi);
			}
		}
	}
	
	public void printDAG(Appendable out, boolean first) throws IOException {
		out.append("predefine-tests(");
		_time.printDAG(out, false);
		for(int i = 0; i < _args.size(); i++) {
			out.append(", ");
			_args.get(i).printDAG(out, true);
		}
		out.append(")");
	}

    @Override
    public boolean isCompatible(AlbiStore.Format format) {
        // This expression can be written only in this format.
        return format == AlbiStore.Format.OPENPSA_ALBI;
    }
}

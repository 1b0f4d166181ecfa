/*
 * Exercises the computation API on small fault models whose results can be worked out by hand.
 * Each test loads model text into a store, builds a BDD over chosen roots, and configures a Pr,
 * importance-factor or scale computation. It then runs the computation and collects the results
 * through a recording handler. Values keys each played value by the data of the elements open
 * around it, so tests read results as strings like "PR top 100.0" whose word order follows the
 * display orders. Expected figures come from closed forms for exponential leaves, compared with a
 * relative tolerance. Later tests cover tries over a drawn parameter, on-the-fly quantiles,
 * sojourn times in SIL bands, and the XML printers parsed back with XPath.
 */
package com.draririo.albizia.compute;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiCompute;
import com.draririo.albizia.api.AlbiComputeFactory;
import com.draririo.albizia.api.AlbiComputeIF;
import com.draririo.albizia.api.AlbiComputeIF.IFMagnitude;
import com.draririo.albizia.api.AlbiComputePr;
import com.draririo.albizia.api.AlbiComputePr.PrMagnitude;
import com.draririo.albizia.api.AlbiComputeScale;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiParameter;
import com.draririo.albizia.api.AlbiResultDefineHandler;
import com.draririo.albizia.api.AlbiResultFactory;
import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiResultHandler.Displayable;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.api.AlbiResultScale;
import com.draririo.albizia.api.AlbiResultTime;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.draririo.albizia.api.AlbiTrieListener;
import com.draririo.albizia.api.AlbiWriter;
import com.draririo.albizia.examples.ResultTriesComputerTimes;
import com.draririo.albizia.util.QuantilizerOnTheFly;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The computations of the API (Pr, scales, importance factors, tries) and their result printers,
 * on small Aralia models checked by hand.
 */
public class ComputeApiTest {

	/** 2-out-of-3 of exponential leaves: rates of a, b, c. */
	private static final double[] LAMBDA = { 1.0E-3, 2.0E-3, 3.0E-3 };

	/**
	 * Format string whose %s is the rate of b, so one structure serves stores that differ only
	 * there (2.0E-3 and 5.0E-3). LAMBDA fixes b at 2.0E-3, so hand values match only that rate.
	 */
	private static final String TWO_OF_THREE = "top := @(2, [a, b, c]);\nlaw a exponential 1.0E-3;\n"
			+ "law b exponential %s;\nlaw c exponential 3.0E-3;\n";

	/**
	 * Orders for displayResult: the named elements open first in this order, and the time follows,
	 * giving keys such as "PR top 100.0".
	 */
	private static final List<String> MAGNITUDE_SYSTEM = Arrays.asList("Magnitude", "System");

	/**
	 * Parses the text in the ARALIA format and fails the test with the error handler's text when
	 * loading returns false, so a mistyped model shows its parse errors.
	 */
	private static AlbiStore load(String text) {
		AlbiStore store = AlbiStoreFactory.getInstance().createStore();
		AlbiErrorHandler error = new AlbiErrorHandler();
		assertTrue(error.toString(), store.loadStream(AlbiStore.Format.ARALIA, new StringReader(text), "model", error));
		return store;
	}

	/**
	 * Builds the BDD only for the listed roots, so a gate that needs its own factors must be
	 * passed as a root too (as "g" is below). The set drops duplicate roots.
	 */
	private static AlbiBDD bdd(AlbiStore store, String... roots) throws Exception {
		AlbiBDD bdd = AlbiBDDManager.getDefaultBDDManager().createBDD(store);
		bdd.computeBDD(new HashSet<String>(Arrays.asList(roots)));
		return bdd;
	}

	/**
	 * Every Pr computation here is on system "top" with a BDD of that root alone; the caller adds
	 * times and calls verify or run.
	 */
	private static AlbiComputePr computePr(AlbiStore store, PrMagnitude... magnitudes) throws Exception {
		AlbiComputePr compute = AlbiComputeFactory.getInstance().createComputePr(store, bdd(store, "top"));
		compute.addMagnitudes(magnitudes);
		compute.addSystems("top");
		return compute;
	}

	/**
	 * Unreliability of an exponential leaf, e.g. lambda 1E-3 at t 100 gives 1 - e^-0.1 =
	 * 0.0951626.
	 */
	private static double q(double lambda, double t) {
		return 1 - Math.exp(-lambda * t);
	}

	/** Pr, UFI, MIF of each leaf and UFI of each leaf for the 2-out-of-3 at t, by hand. */
	private static double[][] twoOfThree(double t, double... lambda) {
		// w is each leaf's failure density lambda * exp(-lambda t), written as lambda * (1 - q).
		// The result rows are { Pr, UFI }, q, MIF and w, in that order.
		double[] q = new double[3], mif = new double[3], w = new double[3];
		for (int i = 0; i < 3; i++) {
			q[i] = q(lambda[i], t);
			w[i] = lambda[i] * (1 - q[i]);
		}
		double ufi = 0;
		for (int i = 0; i < 3; i++) {
			// For leaf i the other two are j and k. MIF = Pr(top | i failed) - Pr(top | i works) =
			// (qj + qk - qj qk) - qj qk, and UFI sums w times MIF over the three leaves.
			double qj = q[(i + 1) % 3], qk = q[(i + 2) % 3];
			mif[i] = qj + qk - 2 * qj * qk;
			ufi += w[i] * mif[i];
		}
		// Inclusion-exclusion over the three pairs: sum of the pair products minus twice the
		// triple product. At t = 100, q = 0.0951626, 0.1812692 and 0.2591818, the pairs sum to
		// 0.088896 and the triple is 0.004471, so Pr = 0.079954.
		double pr = q[0] * q[1] + q[0] * q[2] + q[1] * q[2] - 2 * q[0] * q[1] * q[2];
		return new double[][] { { pr, ufi }, q, mif, w };
	}

	private static void near(String what, double expected, double actual) {
		// Relative tolerance of 1e-9. The 1e-300 floor keeps the delta positive when the expected
		// value is 0, as Pr at t = 0 is, so a zero must then come back practically exact.
		assertEquals(what, expected, actual, 1e-9 * Math.max(1e-300, Math.abs(expected)));
	}

	/** Each value played, keyed by the elements around it ("PR top 100.0"), and the calls made. */
	static class Values implements AlbiResultHandler {
		/**
		 * Insertion order is kept, so a test can compare the key list with the order the values
		 * were played in.
		 */
		final Map<String, AlbiResultMagn> _values = new LinkedHashMap<String, AlbiResultMagn>();
		/**
		 * Stack of the data of the open elements: startElement pushes and endElement pops the
		 * last, so at playValue it holds, e.g., [PR, top, 100.0].
		 */
		final List<Object> _path = new ArrayList<Object>();
		/**
		 * Trace of the calls such as "[ Time=0.0 Magnitude=PR System=top v /System ...", used to
		 * check the nesting order.
		 */
		final StringBuilder _calls = new StringBuilder();
		final EnumSet<Displayable> _display;

		Values(Displayable... display) {
			// EnumSet.copyOf on an empty list throws, hence noneOf when no kinds are given.
			_display = display.length == 0 ? EnumSet.noneOf(Displayable.class) : EnumSet.copyOf(Arrays.asList(display));
		}

		public boolean withDisplay(Displayable what) { return _display.contains(what); }
		public void startDocument() { _calls.append("["); }
		public void startElement(String elt, Object data) { _path.add(data); _calls.append(" " + elt + "=" + data); }
		public void endElement(String elt, Object data) { _path.remove(_path.size() - 1); _calls.append(" /" + elt); }
		public void endDocument() { _calls.append(" ]"); }

		/** The proxy played changes afterwards: its values are copied. */
		public void playValue(AlbiResultMagn r) {
			// Each getter is read now into finals, because the proxy played is reused for the next
			// value.
			final double[] v = { r.getValue(), r.getMinValue(), r.getMaxValue(), r.getMeanValue(), r.getSumValue(),
					r.getSensibilityMean(), r.getSensibilityStdDev() };
			final boolean sensibility = r.isSensibilityResult();
			final long size = r.getSensibilitySize();
			final double[] quantiles = r.getSensibilityQuantiles();
			// The key is the path's toString with brackets and commas removed: [PR, top, 100.0]
			// becomes "PR top 100.0".
			_values.put(_path.toString().replaceAll("[\\[\\],]", ""), new AlbiResultMagn() {
				public double getValue() { return v[0]; }
				public boolean isTimeResult() { return true; }
				public double getMinValue() { return v[1]; }
				public double getMaxValue() { return v[2]; }
				public double getMeanValue() { return v[3]; }
				public double getSumValue() { return v[4]; }
				public boolean isSensibilityResult() { return sensibility; }
				public double getSensibilityMean() { return v[5]; }
				public double getSensibilityStdDev() { return v[6]; }
				public long getSensibilitySize() { return size; }
				public double[] getSensibilityQuantiles() { return quantiles; }
			});
			// " v" marks where a value falls between the opening and closing of elements.
			_calls.append(" v");
		}

		AlbiResultMagn get(String key) {
			// The message lists the keys present, so a key in the wrong word order shows what was
			// written instead.
			assertTrue(key + " in " + _values.keySet(), _values.containsKey(key));
			return _values.get(key);
		}
	}

	/**
	 * Fails the test when displayResult returns false, which happens before a run or for orders it
	 * refuses.
	 */
	private static Values display(AlbiCompute compute, List<String> orders, Displayable... display) throws IOException {
		Values values = new Values(display);
		assertTrue(compute.displayResult(values, orders));
		return values;
	}

	@Test
	public void prUfiAndCfiOfATwoOutOfThreeOverTimes() throws Exception {
		// Three magnitudes at four times on one system give the 12 values counted below.
		AlbiComputePr compute = computePr(load(String.format(TWO_OF_THREE, "2.0E-3")), PrMagnitude.PR, PrMagnitude.UFI,
				PrMagnitude.CFI);
		// Times are added out of order and include 0; each is read back by its own key, so the
		// order they are stored in does not matter here.
		compute.addTimes(1000.0, 0.0, 500.0, 100.0);
		assertTrue(compute.getErrorHandler().toString(), compute.verify());
		assertTrue(compute.run());
		Values values = display(compute, MAGNITUDE_SYSTEM);
		assertEquals(12, values._values.size());
		for (double t : new double[] { 0, 100, 500, 1000 }) {
			double[] hand = twoOfThree(t, LAMBDA)[0];
			near("PR " + t, hand[0], values.get("PR top " + t).getValue());
			near("UFI " + t, hand[1], values.get("UFI top " + t).getValue());
			// CFI is UFI divided by the probability of being up, 1 - Pr.
			near("CFI " + t, hand[1] / (1 - hand[0]), values.get("CFI top " + t).getValue());
		}
		// One absolute figure: at t = 100 the hand formula gives 0.0799543 (see twoOfThree),
		// guarding against an error shared by the formula and the code.
		near("Pr(100) checked once in figures", 0.0799543457580623, values.get("PR top 100.0").getValue());
	}

	/** CFI alone still needs PR and UFI; the UFI summed over the leaves (MIF x w) of each MIF algorithm. */
	@Test
	public void ufiAndCfiFormulas() throws Exception {
		AlbiStore store = load(String.format(TWO_OF_THREE, "2.0E-3"));
		// Only CFI is asked for, and the key list below checks that the PR and UFI it needs are
		// not played.
		AlbiComputePr cfi = computePr(store, PrMagnitude.CFI);
		cfi.addTimes(100.0, 1000.0);
		assertTrue(cfi.run());
		Values values = display(cfi, MAGNITUDE_SYSTEM);
		assertEquals(Arrays.asList("CFI top 100.0", "CFI top 1000.0"), new ArrayList<String>(values._values.keySet()));
		for (String algo : new String[] { "1", "2", "3" }) {
			AlbiComputePr ufi = computePr(store, PrMagnitude.UFI);
			// The normed UFI under each MIF algorithm must still equal the hand sum of w times
			// MIF.
			ufi.setProperty(AlbiComputePr.PROP_UFI_NORM, "true");
			ufi.setProperty(AlbiComputeIF.PROP_MIF_ALGO, algo);
			ufi.addTimes(100.0, 1000.0);
			assertTrue(ufi.run());
			Values norm = display(ufi, MAGNITUDE_SYSTEM);
			for (double t : new double[] { 100, 1000 }) {
				double[] hand = twoOfThree(t, LAMBDA)[0];
				near("CFI " + t, hand[1] / (1 - hand[0]), values.get("CFI top " + t).getValue());
				near("UFI algo " + algo, hand[1], norm.get("UFI top " + t).getValue());
			}
		}
	}

	@Test
	public void displayResultWalksTheOrdersWithTimeStatistics() throws Exception {
		AlbiComputePr compute = computePr(load(String.format(TWO_OF_THREE, "2.0E-3")), PrMagnitude.PR, PrMagnitude.UFI);
		compute.addTimes(0.0, 100.0, 500.0);
		Values none = new Values();
		// Before run, displayResult returns false.
		assertFalse(compute.displayResult(none, MAGNITUDE_SYSTEM));
		assertTrue(compute.run());
		// A repeated order and an order on "Component", which a Pr computation does not have, are
		// refused too. The empty trace checks that no handler call, not even startDocument, was
		// made.
		assertFalse(compute.displayResult(none, Arrays.asList("Time", "Time")));
		assertFalse(compute.displayResult(none, Arrays.asList("Component")));
		assertEquals("", none._calls.toString());

		// With orders Time then Magnitude, System opens innermost and holds the value, as the
		// expected prefix shows.
		Values values = display(compute, Arrays.asList("Time", "Magnitude"), Displayable.values());
		assertTrue(values._calls.toString(), values._calls.toString().startsWith(
				"[ Time=0.0 Magnitude=PR System=top v /System /Magnitude Magnitude=UFI System=top v /System /Magnitude /Time Time=100.0"));
		assertTrue(values._calls.toString().endsWith("/Magnitude /Time ]"));
		double p100 = twoOfThree(100, LAMBDA)[0][0], p500 = twoOfThree(500, LAMBDA)[0][0];
		AlbiResultMagn r = values.get("500.0 PR top");
		// Trapezoids over 0, 100 and 500 with Pr(0) = 0: 100 * p100 / 2 + 400 * (p100 + p500) / 2.
		// Mean is that over 500, min is Pr(0) = 0, and max is p500 since Pr only grows.
		double sum = 100 * p100 / 2 + 400 * (p100 + p500) / 2;
		near("sum", sum, r.getSumValue());
		near("mean", sum / 500, r.getMeanValue());
		assertEquals(0.0, r.getMinValue(), 0.0);
		near("max", p500, r.getMaxValue());
		// At 100 the mean covers one trapezoid from 0: (100 * p100 / 2) / 100 = p100 / 2.
		near("mean at 100", p100 / 2, values.get("100.0 PR top").getMeanValue());
	}

	/** Pr 0, 1, 0.5 at t = 0, 55, 70 (a test from 50 to 60 that fails with 0.5): 0.5 is the mean at 55. */
	@Test
	public void sumAndMeanOfAValueEqualToThePreviousMean() throws Exception {
		// By the comment above, top takes Pr 0, 1 and 0.5 at 0, 55 and 70, b adding nothing. The
		// mean at 55 is 55 * 0.5 / 55 = 0.5, equal to the next value.
		AlbiComputePr compute = computePr(load("top := (a | b);\nlaw a periodic-test 0 0 0 100 50 0.5 10 0 1 0;\n"
				+ "law b constant 0.0;\n"), PrMagnitude.PR);
		compute.addTimes(0.0, 55.0, 70.0);
		assertTrue(compute.run());
		Values values = display(compute, Arrays.asList("Time", "Magnitude"), Displayable.SUM, Displayable.MEAN);
		assertEquals(0.5, values.get("55.0 PR top").getMeanValue(), 0.0);
		AlbiResultMagn r = values.get("70.0 PR top");
		assertEquals(0.5, r.getValue(), 0.0);
		// 27.5 from 0 to 55 plus 15 * (1 + 0.5) / 2 = 11.25 gives 38.75, a mean of 38.75 / 70 =
		// 0.5536.
		double sum = 55 * 0.5 + 15 * 0.75;
		near("sum", sum, r.getSumValue());
		near("mean", sum / 70, r.getMeanValue());
	}

	/** Draws lambda of a leaf and records, for each trie, lambda and the Pr played at each time. */
	static class Recorder implements AlbiTrieListener {
		/**
		 * Index i holds trie i + 1, since loopid counts from 1.
		 */
		final List<Double> _lambdas = new ArrayList<Double>();
		final List<Values> _tries = new ArrayList<Values>();

		public void beginTrie(long loopid, Collection<? extends AlbiParameter> parameters, Collection<? extends AlbiNode> data) {
			// Tries must begin in order 1, 2, 3, ... with nothing skipped.
			assertEquals(_tries.size() + 1, loopid);
			// The model has one parameter, lam, and its value for this trie is read from its
			// expression.
			assertEquals(1, parameters.size());
			_lambdas.add(parameters.iterator().next().getExpression().getValue());
			// A fresh Values per trie: getResultHandler returns the latest, so each trie's results
			// land in their own map.
			_tries.add(new Values());
		}
		public AlbiResultHandler getResultHandler() { return _tries.get(_tries.size() - 1); }
		/**
		 * No order is given. The keys read by pr below are then system first, "top PR 100.0".
		 */
		public List<String> getResultOrder() { return null; }
		public void endTrie(long loopid, Object totalResult) {}

		double pr(int trie, double t) { return _tries.get(trie).get("top PR " + t).getValue(); }
	}

	/**
	 * b is constant 0, so Pr(top) is a's exponential of the drawn lam, which a trie can check as
	 * q(lam, t).
	 */
	private static final String LOGNORMAL = "top := (a | b);\nparameter set lam lognormal 1.0E-3 3;\n"
			+ "law a exponential lam;\nlaw b constant 0.0;\n";

	private static AlbiComputePr runTries(AlbiStore store, int tries, int quantiles, AlbiTrieListener... listeners)
			throws Exception {
		AlbiComputePr compute = computePr(store, PrMagnitude.PR);
		compute.addTimes(0.0, 100.0, 1000.0);
		compute.setTries(tries);
		compute.setComputeQuantiles(quantiles);
		// Fixed seed: the draws are the same on each run, which the statistical bounds in the
		// lognormal test rely on.
		compute.setRandom(new Random(11));
		for (AlbiTrieListener listener : listeners) {
			compute.addTrieListener(listener);
		}
		assertTrue(compute.run());
		return compute;
	}

	/** With tries+1 values and as many quantiles, the quantiles are the values sorted. */
	@Test
	public void triesOfALognormalParameterGiveMeanDeviationAndQuantiles() throws Exception {
		Recorder recorder = new Recorder();
		// 1001 tries and 1000 quantiles: per the comment above, the 1001 quantile slots are then
		// the sorted values.
		AlbiComputePr compute = runTries(load(LOGNORMAL), 1001, 1000, recorder);
		assertEquals(1001, recorder._tries.size());
		double[] sorted = new double[1001];
		double mean = 0, lambdaMean = 0;
		for (int i = 0; i < 1001; i++) {
			double lambda = recorder._lambdas.get(i);
			near("Pr(100) of a trie", q(lambda, 100), recorder.pr(i, 100.0));
			sorted[i] = recorder.pr(i, 1000.0);
			near("Pr(1000) of a trie", q(lambda, 1000), sorted[i]);
			mean += sorted[i] / 1001;
			lambdaMean += lambda / 1001;
		}
		double var = 0;
		for (double v : sorted) {
			// Sample variance over n - 1 = 1000.
			var += (v - mean) * (v - mean) / 1000;
		}
		Arrays.sort(sorted);
		AlbiResultMagn r = display(compute, MAGNITUDE_SYSTEM).get("PR top 1000.0");
		assertTrue(r.isSensibilityResult());
		assertEquals(1001, r.getSensibilitySize());
		near("mean", mean, r.getSensibilityMean());
		near("deviation", Math.sqrt(var), r.getSensibilityStdDev());
		// Exact match: each slot must be one of the values, not an interpolation.
		assertArrayEquals(sorted, r.getSensibilityQuantiles(), 0.0);
		// lognormal of mean 1E-3 and error factor 3 (95% over 50% quantile)
		List<Double> lambdas = new ArrayList<Double>(recorder._lambdas);
		Collections.sort(lambdas);
		assertEquals(1.0E-3, lambdaMean, 0.05E-3);
		// Items 950 and 500 of the 1001 sorted draws stand for the 95% and 50% quantiles; their
		// ratio is the error factor, 3.
		assertEquals(3.0, lambdas.get(950) / lambdas.get(500), 0.3);
		// 1.6448536 is the 95% quantile of the standard normal, so sigma = ln 3 / 1.645 = 0.668.
		// The median is the mean times exp(-sigma^2 / 2) = 1E-3 * exp(-0.223), about 0.80E-3.
		double logSD = Math.log(3) / 1.6448536;
		assertEquals(1.0E-3 * Math.exp(-logSD * logSD / 2), lambdas.get(500), 0.05E-3);
	}

	/** The last trie's draw must not stay in the laws once the tries are over. */
	@Test
	public void aRunAfterTriesComputesTheNominalLaws() throws Exception {
		AlbiStore store = load(LOGNORMAL);
		// Three tries with no quantiles and no listener, only to leave the store after tries.
		runTries(store, 3, 0);
		AlbiComputePr nominal = computePr(store, PrMagnitude.PR);
		nominal.addTimes(1000.0);
		assertTrue(nominal.run());
		// The nominal lam is 1E-3, so Pr(1000) must be q(1E-3, 1000) and not that of the last
		// draw.
		near("nominal", q(1.0E-3, 1000), display(nominal, MAGNITUDE_SYSTEM).get("PR top 1000.0").getValue());
	}

	/**
	 * After a collapse, 1..10 stand as 1, 3, 5, 7, 9 of weight 2: a slot within a weighted value,
	 * or past the data, keeps the last value read.
	 */
	@Test
	public void quantilesOnTheFlyBetweenWeightedValuesAndPastTheData() {
		// Eleven values are added. Per the comment above, 1..10 collapse into five values of
		// weight 2 and 11 stays alone, and computeQuantiles(20) returns 21 slots, both ends
		// included.
		QuantilizerOnTheFly quantilizer = new QuantilizerOnTheFly(2, 5);
		for (int i = 1; i <= 11; i++) {
			quantilizer.addValue(i);
		}
		assertArrayEquals(new double[] { 1, 1, 3, 3, 3, 3, 5, 5, 5, 5, 7, 7, 7, 9, 9, 9, 9, 11, 11, 11, 11 },
				quantilizer.computeQuantiles(20), 0.0);
		quantilizer.reset();
		for (int i = 1; i <= 3; i++) {
			quantilizer.addValue(i);
		}
		// After reset, three values and five quantiles give six slots; the slots past the data
		// repeat the last value, 3.
		assertArrayEquals(new double[] { 1, 2, 3, 3, 3, 3 }, quantilizer.computeQuantiles(5), 0.0);
	}

	@Test
	public void resultTriesComputerTimesSummarizesEachTrieOverTime() throws Exception {
		Recorder recorder = new Recorder();
		ResultTriesComputerTimes times = new ResultTriesComputerTimes(4, 0.0, 1000.0);
		runTries(load(LOGNORMAL), 5, 0, recorder, times);
		double[] max = new double[5];
		double sum = 0;
		for (int i = 0; i < 5; i++) {
			max[i] = recorder.pr(i, 1000.0);
			// Per trie, trapezoids from 0 to 100 (50 * p100) and from 100 to 1000 (450 * (p100 +
			// p1000)); dividing by 5 gives the mean over the tries.
			sum += (50 * recorder.pr(i, 100.0) + 450 * (recorder.pr(i, 100.0) + max[i])) / 5;
		}
		AlbiResultTime result = times.getTimeResult(PrMagnitude.PR, "top");
		assertEquals(1000.0, result.getMissionDuration(), 0.0);
		near("sum", sum, result.getSumValue().getSensibilityMean());
		near("mean", sum / 1000, result.getMeanValue().getSensibilityMean());
		assertEquals(0.0, result.getMinValue().getSensibilityMean(), 0.0);
		// Each trie's maximum is its Pr(1000), since Pr grows. The five maxima fill the slots
		// sorted, as checked next.
		assertEquals(5, result.getMaxValue().getSensibilitySize());
		Arrays.sort(max);
		assertArrayEquals(max, result.getMaxValue().getSensibilityQuantiles(), 0.0);
		// Only PR was computed, so there is no UFI result.
		assertNull(times.getTimeResult(PrMagnitude.UFI, "top"));
	}

	/**
	 * With b constant 0, Pr(top) is a's law; the times are added one by one.
	 */
	private static AlbiComputeScale computeScale(String law, double... times) throws Exception {
		AlbiStore store = load("top := (a | b);\nlaw a " + law + ";\nlaw b constant 0.0;\n");
		AlbiComputeScale compute = AlbiComputeFactory.getInstance().createComputeScale(store, bdd(store, "top"));
		compute.addMagnitudes(PrMagnitude.PR);
		compute.addSystems("top");
		for (double t : times) {
			compute.addTimes(t);
		}
		return compute;
	}

	/**
	 * Six bounds make five bands.
	 */
	private static final double[] SIL = { 1.0E-5, 1.0E-4, 1.0E-3, 1.0E-2, 1.0E-1, 1.0 };

	/** Pr = 1 - exp(-1E-4 t) crosses 1E-5 ... 1E-2 at t = -ln(1 - y) / 1E-4. */
	@Test
	public void scaleGivesTheSojournTimeInEachSilBand() throws Exception {
		AlbiComputeScale compute = computeScale("exponential 1.0E-4", 0, 250, 500, 750, 1000);
		compute.addScales(AlbiComputeScale.SIL_FORMAT_NAME, true, SIL);
		assertTrue(compute.run());
		AlbiResultScale result = compute.getResultScale();
		assertEquals(5, result.getNbrScale());
		double[] expected = new double[6];
		for (int i = 0; i < 4; i++) {
			// Crossing times of 1E-5, 1E-4, 1E-3 and 1E-2: 0.1, 1.0, 10.005 and 100.5. Pr(1000) =
			// 0.0952 stays under 1E-1, so the last two bounds are set to the mission end. Band 3
			// thus gets 1000 - 100.5 and band 4 gets none.
			expected[i] = -Math.log(1 - SIL[i]) / 1.0E-4;
		}
		expected[4] = 1000;
		expected[5] = 1000;
		for (int i = 0; i < 5; i++) {
			assertEquals(SIL[i], result.getMinOfScaleAt(i), 0.0);
			assertTrue(result.isIncludedMinOfScaleAt(i));
			assertFalse(result.isIncludedMaxOfScaleAt(i));
			assertEquals(expected[i + 1] - expected[i], result.getValueOfScaleAt(i).getValue(), 2.0E-3 * (expected[i + 1] - expected[i]));
		}
		assertEquals("SIL4 [1E-5, 1E-4]", result.getNameOfScaleAt(0));
		assertEquals("SIL1 [1E-2, 1E-1]", result.getNameOfScaleAt(3));
		assertEquals("SIL0 [1E-1, 1E0]", result.getNameOfScaleAt(4));
		assertEquals(1000.0, result.getMissionDuration(), 0.0);
		assertEquals(0.0, result.getMinValue().getValue(), 0.0);
		near("max", q(1.0E-4, 1000), result.getMaxValue().getValue());
		// Mean of 1 - exp(-lambda t) over [0, T] with lambda T = 0.1: 1 - (1 - e^-0.1) / 0.1 =
		// 0.048374.
		double mean = 1 - (1 - Math.exp(-0.1)) / 0.1;
		assertEquals(mean, result.getMeanValue().getValue(), 2.0E-3 * mean);
		// The sum is the mean times the 1000 of the mission.
		assertEquals(result.getMeanValue().getValue() * 1000, result.getSumValue().getValue(), 1e-9);
	}

	/** A Pr of exactly 1E-3 is in [1E-3, 1E-2) or in (1E-4, 1E-3]; bands closed at a common bound overlap. */
	@Test
	public void scaleBandBoundaries() throws Exception {
		// A constant 1E-3 sits on a bound. With closed minima it falls in band 2, [1E-3, 1E-2);
		// with closed maxima in band 1, (1E-4, 1E-3]. It spends the whole 100 there.
		for (boolean closedMin : new boolean[] { true, false }) {
			AlbiComputeScale compute = computeScale("constant 1.0E-3", 0, 100);
			compute.addScales(AlbiComputeScale.SIL_FORMAT_NAME, closedMin, SIL);
			assertTrue(compute.run());
			AlbiResultScale result = compute.getResultScale();
			for (int i = 0; i < 5; i++) {
				assertEquals(closedMin + " " + i, i == (closedMin ? 2 : 1) ? 100.0 : 0.0, result.getValueOfScaleAt(i).getValue(), 0.0);
			}
		}
		AlbiComputeScale reversed = computeScale("constant 1.0E-3", 0, 100);
		// The bounds are given high first, and each inclusion flag follows its own bound. The
		// result still reports 1E-3 as the minimum and puts the whole 100 in this band.
		reversed.addScale("reversed", 1.0E-2, false, 1.0E-3, true);
		assertTrue(reversed.run());
		assertEquals(100.0, reversed.getResultScale().getValueOfScaleAt(0).getValue(), 0.0);
		assertEquals(1.0E-3, reversed.getResultScale().getMinOfScaleAt(0), 0.0);

		AlbiComputeScale overlap = computeScale("constant 1.0E-3", 0, 100);
		// Both bands are closed at 1E-2, so they share that point: run fails and the error names
		// both.
		overlap.addScale("low", 1.0E-3, true, 1.0E-2, true);
		overlap.addScale("high", 1.0E-2, true, 1.0E-1, false);
		assertFalse(overlap.run());
		assertTrue(overlap.getErrorHandler().withError());
		assertTrue(overlap.getErrorHandler().toString(), overlap.getErrorHandler().toString().contains(" low and high "));
	}

	/** Bands with the same lower bound overlap; a curve at 0 has a maximum of 0. */
	@Test
	public void scaleOfBandsFromOneBoundAndOfAZeroCurve() throws Exception {
		AlbiComputeScale overlap = computeScale("constant 1.0E-3", 0, 100);
		// Bands from the same closed lower bound overlap whatever their upper bounds.
		overlap.addScale("narrow", 1.0E-3, true, 1.0E-2, false);
		overlap.addScale("wide", 1.0E-3, true, 1.0E-1, false);
		assertFalse(overlap.run());
		assertTrue(overlap.getErrorHandler().toString(), overlap.getErrorHandler().toString().contains(" narrow and wide "));

		AlbiComputeScale zero = computeScale("constant 0.0", 0, 100);
		zero.addScales(AlbiComputeScale.SIL_FORMAT_NAME, true, SIL);
		assertTrue(zero.run());
		// A curve at 0 below every band still gives a maximum of 0 and runs without error.
		assertEquals(0.0, zero.getResultScale().getMaxValue().getValue(), 0.0);
	}

	/** The curve of a CFI scale: for an exponential leaf CFI is its rate. */
	@Test
	public void scaleOfCfiWritesItsCurve() throws Exception {
		// setMagnitudes replaces PR with CFI. For an exponential leaf, UFI / (1 - Pr) = lambda
		// exp(-lambda t) / exp(-lambda t) = lambda.
		AlbiComputeScale compute = computeScale("exponential 5.0E-8", 0, 100);
		compute.setMagnitudes(EnumSet.of(PrMagnitude.CFI));
		assertTrue(compute.run());
		near("CFI", 5.0E-8, display(compute, MAGNITUDE_SYSTEM).get("CFI top 100.0").getValue());
	}

	/** Weibull-periodic of 10 arguments renewed at 100: UFI(120) = 2 / 1000^2 * 20 * exp(-(20 / 1000)^2). */
	@Test
	public void ufiOfAWeibullPeriodicOfTenArguments() throws Exception {
		// Renewed at 100, the leaf is 20 old at 120: 2 / 1000^2 * 20 = 4.0E-5, times
		// exp(-(0.02)^2) = exp(-4.0E-4).
		AlbiComputePr compute = computePr(load("top := (a | b);\nlaw a Weibull-periodic 0.0 1000.0 2.0 100.0 50.0 0 1.0 0 1.0 0.0;\n"
				+ "law b constant 0.0;\n"), PrMagnitude.UFI);
		compute.addTimes(120.0);
		assertTrue(compute.run());
		near("UFI", 4.0E-5 * Math.exp(-4.0E-4), display(compute, MAGNITUDE_SYSTEM).get("UFI top 120.0").getValue());
	}

	/** No magnitude or no system is reported, not thrown. */
	@Test
	public void verifyReportsAMissingMagnitudeOrSystem() throws Exception {
		AlbiStore store = load(String.format(TWO_OF_THREE, "2.0E-3"));
		// No magnitude is added, so verify returns false rather than throwing.
		AlbiComputeIF noMagnitude = computeIF(store, bdd(store, "top"), "1", "a");
		noMagnitude.addTimes(100.0);
		assertFalse(noMagnitude.verify());
		AlbiComputeScale scale = AlbiComputeFactory.getInstance().createComputeScale(store, bdd(store, "top"));
		scale.addTimes(100.0);
		assertFalse(scale.verify());
		// A scale with no magnitude, system or scale reports four errors in all.
		assertEquals(scale.getErrorHandler().toString(), 4, scale.getErrorHandler().getNbrError());
	}

	/**
	 * Magnitudes and times are left to the caller; the MIF algorithm is a string property.
	 */
	private static AlbiComputeIF computeIF(AlbiStore store, AlbiBDD bdd, String algo, String... components) {
		AlbiComputeIF compute = AlbiComputeFactory.getInstance().createComputeIF(store, bdd);
		compute.addSystems("top");
		compute.addComponents(components);
		compute.setProperty(AlbiComputeIF.PROP_MIF_ALGO, algo);
		return compute;
	}

	@Test
	public void importanceFactorsOfTwoLeavesWithEachMifAlgorithm() throws Exception {
		AlbiStore store = load(String.format(TWO_OF_THREE, "2.0E-3"));
		for (String algo : new String[] { "1", "2", "3" }) {
			// Eight magnitudes checked for two leaves at two times make the 32 values counted
			// below.
			AlbiComputeIF compute = computeIF(store, bdd(store, "top"), algo, "a", "b");
			compute.addMagnitudes(IFMagnitude.values());
			compute.addTimes(100.0, 1000.0);
			assertTrue(compute.getErrorHandler().toString(), compute.verify());
			assertTrue(compute.run());
			Values values = display(compute, Arrays.asList("Time", "Component", "Magnitude"));
			assertEquals(32, values._values.size());
			for (double t : new double[] { 100, 1000 }) {
				double[][] hand = twoOfThree(t, LAMBDA);
				double pr = hand[0][0], ufi = hand[0][1];
				for (int i = 0; i < 2; i++) {
					double qi = hand[1][i], qj = hand[1][i + 1], qk = hand[1][(i + 2) % 3], mif = hand[2][i];
					// CPr is Pr(top) with the leaf failed, one of j or k failing; CQr is Pr(top)
					// with it working, both failing.
					double cpr = qj + qk - qj * qk, cqr = qj * qk;
					String key = t + " " + "ab".charAt(i) + " ";
					near(key + "CPr", cpr, values.get(key + "CPr top").getValue());
					near(key + "CQr", cqr, values.get(key + "CQr top").getValue());
					near(key + "MIF " + algo, mif, values.get(key + "MIF top").getValue());
					// CIF = qi * MIF / Pr, DIF = qi * CPr / Pr, RAW = CPr / Pr, RRW = Pr / CQr,
					// and BP = w * MIF / UFI.
					near(key + "CIF", qi * mif / pr, values.get(key + "CIF top").getValue());
					near(key + "DIF", qi * cpr / pr, values.get(key + "DIF top").getValue());
					near(key + "RAW", cpr / pr, values.get(key + "RAW top").getValue());
					near(key + "RRW", pr / cqr, values.get(key + "RRW top").getValue());
					near(key + "BP", hand[3][i] * mif / ufi, values.get(key + "BP top").getValue());
				}
			}
		}
	}

	/** The BDD manager's cache serves every store: another store's values must not be read back. */
	@Test
	public void mifIsNotReadFromAnotherStoresCache() throws Exception {
		// The stores differ only in b's rate, so a's MIF and CPr differ between them.
		AlbiStore[] stores = { load(String.format(TWO_OF_THREE, "2.0E-3")), load(String.format(TWO_OF_THREE, "5.0E-3")) };
		AlbiBDD[] bdds = { bdd(stores[0], "top"), bdd(stores[1], "top") };
		for (String algo : new String[] { "1", "2", "3" }) {
			// Store 0, then 1, then 0 again: a value kept from store 1 would show up on the third
			// run.
			for (int run : new int[] { 0, 1, 0 }) {
				AlbiComputeIF compute = computeIF(stores[run], bdds[run], algo, "a");
				compute.addMagnitudes(IFMagnitude.MIF, IFMagnitude.CPr);
				compute.addTimes(100.0);
				assertTrue(compute.run());
				// With no order, keys come system first: "top a MIF 100.0".
				Values values = display(compute, new ArrayList<String>());
				double qb = q(run == 0 ? 2.0E-3 : 5.0E-3, 100), qc = q(3.0E-3, 100);
				near("MIF store " + run + " algo " + algo, qb + qc - 2 * qb * qc, values.get("top a MIF 100.0").getValue());
				near("CPr store " + run, qb + qc - qb * qc, values.get("top a CPr 100.0").getValue());
			}
		}
	}

	/** A gate G: CPr = Pr(S & G) / Pr(G), CQr = (Pr(S) - Pr(S & G)) / (1 - Pr(G)); BP takes leaves only. */
	@Test
	public void importanceFactorsOfAGate() throws Exception {
		// g fails only when b and c both fail, which also fails top, so Pr(top & g) = Pr(g).
		AlbiStore store = load(String.format(TWO_OF_THREE, "2.0E-3") + "g := (b & c);\n");
		AlbiBDD bdd = bdd(store, "top", "g");
		AlbiComputeIF compute = computeIF(store, bdd, "1", "g");
		compute.addMagnitudes(IFMagnitude.CQr, IFMagnitude.MIF, IFMagnitude.CIF, IFMagnitude.DIF);
		compute.addTimes(100.0);
		assertTrue(compute.run());
		Values values = display(compute, MAGNITUDE_SYSTEM);
		double[][] hand = twoOfThree(100, LAMBDA);
		// Pr(g) = qb qc. CQr = (Pr(top) - Pr(g)) / (1 - Pr(g)), and CPr = 1 since g failing fails
		// top, so MIF = 1 - CQr.
		double pr = hand[0][0], pg = hand[1][1] * hand[1][2], cqr = (pr - pg) / (1 - pg);
		near("CQr", cqr, values.get("CQr top g 100.0").getValue());
		near("MIF", 1 - cqr, values.get("MIF top g 100.0").getValue());
		near("CIF", pg * (1 - cqr) / pr, values.get("CIF top g 100.0").getValue());
		near("DIF", pg / pr, values.get("DIF top g 100.0").getValue());

		// BP on the gate g and on "nothing", which is not in the model, fails the run with two
		// errors.
		AlbiComputeIF bp = computeIF(store, bdd, "1", "g", "nothing");
		bp.addMagnitudes(IFMagnitude.BP);
		bp.addTimes(100.0);
		assertFalse(bp.run());
		assertEquals(2, bp.getErrorHandler().getNbrError());
	}

	@Test
	public void resultPrintersWriteThroughAnAlbiWriter() throws Exception {
		AlbiResultFactory factory = AlbiResultFactory.getInstance();
		// Three tries with two quantiles supply mean, deviation and quantiles for the printers.
		AlbiComputePr tries = runTries(load(LOGNORMAL), 3, 2);
		AlbiResultMagn r = display(tries, MAGNITUDE_SYSTEM).get("PR top 1000.0");

		StringWriter aralia = new StringWriter();
		AlbiResultDefineHandler printer = factory.createResultQAraliaXML(new AlbiWriter(aralia), true);
		// MAX is turned on so the output holds a time-maximum element.
		printer.setDisplay(Displayable.MAX, true);
		assertTrue(tries.displayResult(printer, MAGNITUDE_SYSTEM));
		Document doc = parse(aralia.toString());
		assertTrue(aralia.toString().startsWith("<?xml version='1.0'?>"));
		// point[3] is the third time, 1000, written as '1E003'.
		assertEquals(r.getSensibilityMean(), xpath(doc, "/measures/measure[@type='PR' and @system='top']/point[@time='1E003']/@mean"), 1e-6 * r.getSensibilityMean());
		assertEquals(r.getSensibilityStdDev(), xpath(doc, "//point[3]/standard-deviation/@value"), 1e-6 * r.getSensibilityStdDev());
		assertEquals(r.getSensibilityQuantiles()[2], xpath(doc, "//point[3]/quantiles[@number='2']/quantile[3]/@value"), 1e-6);
		// Each trie's maximum is its Pr(1000), so the mean of the maxima equals the mean at 1000.
		assertEquals(r.getSensibilityMean(), xpath(doc, "//point[3]/time-maximum/@value"), 1e-6 * r.getSensibilityMean());

		StringWriter albizia = new StringWriter();
		assertTrue(tries.displayResult(factory.createResultQAlbiziaXML(new AlbiWriter(albizia), false), MAGNITUDE_SYSTEM));
		doc = parse(albizia.toString());
		assertEquals(r.getSensibilityStdDev(), xpath(doc, "/measures/measure/point[3]/@std-dev"), 1e-6 * r.getSensibilityStdDev());
		assertEquals(r.getSensibilityQuantiles()[0], xpath(doc, "//point[3]/quantiles/quantile[1]/@value"), 1e-6);

		AlbiComputeScale scale = computeScale("exponential 1.0E-4", 0, 500, 1000);
		scale.addScales(AlbiComputeScale.SIL_FORMAT_NAME, true, SIL);
		assertTrue(scale.run());
		AlbiResultScale result = scale.getResultScale();
		StringWriter sil = new StringWriter();
		assertTrue(scale.displayResult(factory.createResultSILAraliaXML(new AlbiWriter(sil), result, false), MAGNITUDE_SYSTEM));
		doc = parse(sil.toString());
		assertEquals(1000.0, xpath(doc, "/SIL[@system='top']/curve/point[last()]/@x"), 0.0);
		assertEquals(result.getMaxValue().getValue(), xpath(doc, "/SIL/maximum/@value"), 1e-6);
		// Level '1' is band 3, "SIL1"; percent is its sojourn time over the 1000 of the mission.
		assertEquals(result.getValueOfScaleAt(3).getValue() / 1000, xpath(doc, "//sojourn-time[@level='1']/@percent"), 1e-6);
		StringWriter albiScale = new StringWriter();
		assertTrue(scale.displayResult(factory.createResultScaleAlbiziaXML(new AlbiWriter(albiScale), result, false), MAGNITUDE_SYSTEM));
		doc = parse(albiScale.toString());
		assertEquals(result.getMeanValue().getValue(), xpath(doc, "/scale[@type='PR' and @system='top']/mean/@value"), 1e-6 * result.getMeanValue().getValue());
		assertEquals(result.getValueOfScaleAt(3).getValue(), xpath(doc, "//sojourn-time[@name='SIL1 [1E-2, 1E-1]' and @min-include='true']/@value"), 1e-3);

		StringWriter traced = new StringWriter();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The tracer writes to System.out, so output is captured here and restored in finally even
		// when the assertion fails.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			assertTrue(tries.displayResult(factory.createResultTracer(factory.createResultQAraliaXML(new AlbiWriter(traced), true)), MAGNITUDE_SYSTEM));
		} finally {
			System.setOut(stdout);
		}
		// The trace shows the tracer answering false to MAX, so its output equals the first one
		// with the time-maximum elements removed.
		assertEquals(aralia.toString().replaceAll("\\s*<time-maximum[^>]*>", ""), traced.toString());
		String trace = out.toString("UTF-8");
		assertTrue(trace, trace.contains("withDisplay(MAX) = false") && trace.contains("startElement(Time,1000.0)")
				&& trace.contains("endDocument()"));
	}

	private static Document parse(String xml) throws Exception {
		// The text is turned into UTF-8 bytes for the parser.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static double xpath(Document doc, String path) throws Exception {
		// The XPath string result is parsed as a double, so a path that matches nothing fails with
		// a NumberFormatException.
		return Double.parseDouble(XPathFactory.newInstance().newXPath().evaluate(path, doc));
	}
}

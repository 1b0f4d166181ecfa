/*
 * Checks the periodic-test and dormant laws by computing the probability of a single leaf at
 * chosen times. pr loads a two-leaf Aralia model, builds a BDD for e only, runs ComputePr for PR
 * at the given times, and collects the values that displayResult plays, in order.
 * negativeTauIsRefused checks instead that loading rejects a negative argument.
 */
package com.draririo.albizia.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiComputeFactory;
import com.draririo.albizia.api.AlbiComputePr;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The periodic-test laws (4, 10 and 11 arguments) and the dormant law computed by ComputePr from an
 * Aralia model.
 */
public class AlgoComputeTestPeriodicTest {

	/**
	 * Nine of the eleven arguments; each test appends the rest, so GPT + "0.03" is the
	 * ten-argument form.
	 */
	private static final String GPT = "periodic-test 1.0E-3 2.0E-3 0.1 100.0 50.0 0.05 2.0 1.0 0.02 ";

	/** Pr of the leaf at each time, in the order of the times. */
	private static List<Double> pr(String law, Double... times) throws Exception {
		AlbiStore store = AlbiStoreFactory.getInstance().createStore();
		AlbiErrorHandler error = new AlbiErrorHandler();
		assertTrue(error.toString(), store.loadStream(AlbiStore.Format.ARALIA,
				new StringReader("r := (e | f);\nlaw e " + law + ";\nlaw f constant 0.0;\n"), "model", error));
		AlbiBDD bdd = AlbiBDDManager.getDefaultBDDManager().createBDD(store);
		bdd.computeBDD(Collections.singleton("e"));
		AlbiComputePr compute = AlbiComputeFactory.getInstance().createComputePr(store, bdd);
		compute.addMagnitudes(AlbiComputePr.PrMagnitude.PR);
		compute.setSystems(Collections.singleton("e"));
		compute.setTimes(new TreeSet<Double>(Arrays.asList(times)));
		compute.run();
		final List<Double> values = new ArrayList<Double>();
		// The handler ignores the document structure and keeps each value in the order played.
		// With one magnitude and one system, this is the order of the times.
		compute.displayResult(new AlbiResultHandler() {
			public boolean withDisplay(Displayable what) { return false; }
			public void startDocument() {}
			public void startElement(String elt, Object data) {}
			public void playValue(AlbiResultMagn result) { values.add(result.getValue()); }
			public void endElement(String elt, Object data) {}
			public void endDocument() {}
		}, Arrays.asList("Magnitude", "System"));
		return values;
	}

	@Test
	public void quickRepairLeavesTheTimeSinceTheLastTest() throws Exception {
		// The value at 150 must equal the one at 50, and the value must drop just after each test
		// at 100 and 200. At 250 the leaf has aged 50 since the last test, so it equals 1 -
		// exp(-0.05).
		List<Double> q = pr("periodic-test 1.0E-3 1.0E9 100.0 100.0", 50.0, 99.0, 150.0, 199.0, 250.0);
		assertEquals(1 - Math.exp(-1.0E-3 * 50), q.get(4), 1e-9);
		assertEquals(q.get(0), q.get(2), 1e-9);
		assertTrue(q.get(1) > q.get(0));
		assertTrue(q.get(2) < q.get(1));
		assertTrue(q.get(4) < q.get(3));
	}

	@Test
	public void tenArgumentsAreElevenWithoutOmega1() throws Exception {
		Double[] times = { 40.0, 51.0, 120.0, 151.0, 400.0 };
		List<Double> full = pr(GPT + "0.03", times);
		// An explicit 0.0 in that position gives the same values as leaving it out.
		assertEquals(full, pr(GPT + "0.0 0.03", times));
		// Setting PROP_EXPR_FPT_SPECIFIC must not change the ten-argument result. The property is
		// cleared in finally so later tests see the default.
		System.setProperty(Resources.PROP_EXPR_FPT_SPECIFIC, "true");
		try {
			assertEquals(full, pr(GPT + "0.03", times));
		} finally {
			System.clearProperty(Resources.PROP_EXPR_FPT_SPECIFIC);
		}
		// A non-zero value in that position changes the values, so the equalities above are not
		// trivially true.
		assertFalse(full.equals(pr(GPT + "0.01 0.03", times)));
	}

	@Test
	public void dormantLawWithoutRateOrDelayTakesItsLimit() throws Exception {
		// A zero rate gives 0 at any time.
		assertEquals(0.0, pr("dormant 0.0 10.0 100.0", 50.0).get(0), 0);
		// The expected value is 1 - 1/(1 + 1.0E-3 x 10) = 1 - 1/1.01, about 0.0099.
		assertEquals(1 - 1 / 1.01, pr("dormant 1.0E-3 10.0 0.0", 50.0).get(0), 1e-15);
	}

	@Test
	public void negativeTauIsRefused() throws Exception {
		AlbiStore store = AlbiStoreFactory.getInstance().createStore();
		AlbiErrorHandler error = new AlbiErrorHandler();
		// Loading fails, and the error text quotes the bad value -100.
		assertFalse(store.loadStream(AlbiStore.Format.ARALIA,
				new StringReader("e := ;\nlaw e periodic-test 1.0E-3 1.0 -100.0 100.0;\n"), "model", error));
		assertTrue(error.toString(), error.toString().contains("-100"));
	}
}

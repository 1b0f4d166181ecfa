package com.draririo.albizia.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.draririo.albizia.util.UtilityProperties;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.junit.Test;

/**
 * CCF groups on three members C1, C2, C3 of probability 0.01 each, expanded with
 * AlbiStore.expandAllCCF, under two-out-of-three = @(2, [C1, C2, C3]) and all = C1 & C2 & C3.
 */
public class CCFExpandTest {

	AlbiStore _store = AlbiStoreFactory.getInstance().createStore();
	AlbiErrorHandler _error = new AlbiErrorHandler();

	private Collection<AlbiCCF.Event> expand(String ccf, String props) {
		assertTrue(_error.toString(), _store.loadStream(AlbiStore.Format.ARALIA, new StringReader(
				"two := @(2, [C1, C2, C3]);\nall := ( C1 & C2 & C3 );\n"
				+ "law C1 constant 0.01;\nlaw C2 constant 0.01;\nlaw C3 constant 0.01;\n" + ccf), "model", _error));
		return _store.expandAllCCF(_error, new UtilityProperties(props));
	}

	private double pr(String name) throws Exception {
		AlbiBDD bdd = AlbiBDDManager.getDefaultBDDManager().createBDD(_store);
		bdd.computeBDD(new LinkedHashSet<String>(Arrays.asList(name)));
		return bdd.computePr(_store.getVariable(name));
	}

	/** Law of a new event, divided by the group's law 0.01. */
	private double factor(String event) {
		return _store.getVariable(event).getDistribution().getValue() / 0.01;
	}

	/** Beta factor: C_i = C_i#_ | K#_, with Pr(K#_) = 0.1 x 0.01 and Pr(C_i#_) = 0.9 x 0.01. */
	@Test
	public void betaFactorGroupIsExpandedAndComputed() throws Exception {
		Collection<AlbiCCF.Event> events = expand(
				"ccf K {\n  members C1, C2, C3\n  model beta-factor(0.1)\n  law constant 0.01\n  } ;\n", "{}");
		assertTrue(_error.toString(), _error.isEmpty());
		assertEquals("['K#_' <= {C1,C2,C3}[K], 'C1#_' <= {C1}[K], 'C2#_' <= {C2}[K], 'C3#_' <= {C3}[K]]",
				events.toString());
		assertTrue(_store.getCCFs().isEmpty());
		double k = 0.001, q = 0.009;
		assertEquals(k + (1 - k) * q * q * q, pr("all"), 1e-15);
		assertEquals(k + (1 - k) * (3 * q * q * (1 - q) + q * q * q), pr("two"), 1e-15);
	}

	/**
	 * Share of the group's law per event of 1, 2 and 3 members: MGL (beta, gamma) gives 1 - beta,
	 * beta (1 - gamma) / 2 and beta gamma; alpha factor alpha_k k / C(2, k-1) / sum(k alpha_k);
	 * staggered alpha alpha_k / C(2, k-1); phi factor phi_k as given.
	 */
	@Test
	public void eachModelSplitsTheFactors() throws Exception {
		Object[][] cases = {
				{ "MGL(0.1, 0.2)", new double[] { 0.9, 0.04, 0.02 } },
				{ "alpha-factor(0.9, 0.06, 0.04)", new double[] { 0.9 / 1.14, 0.06 / 1.14, 0.12 / 1.14 } },
				{ "alpha-factor-staggered-testing(0.9, 0.06, 0.04)", new double[] { 0.9, 0.03, 0.04 } },
				{ "phi-factor(0.9, 0.06, 0.04)", new double[] { 0.9, 0.06, 0.04 } } };
		for (Object[] c : cases) {
			_store = AlbiStoreFactory.getInstance().createStore();
			assertEquals(c[0] + " " + _error, 7, expand("ccf K {\n  members C1, C2, C3\n  model " + c[0]
					+ "\n  law constant 0.01\n  } ;\n", "{}").size());
			double[] phi = (double[]) c[1];
			String[][] events = { { "'C1#_'", "'C2#_'", "'C3#_'" }, { "'K#110'", "'K#101'", "'K#011'" }, { "'K#111'" } };
			for (int level = 0; level < 3; level++)
				for (String event : events[level])
					assertEquals(c[0] + " " + event, phi[level], factor(event), 1e-12);
			assertEquals(c[0].toString(), "( 'C2#_' | 'K#110' | 'K#011' | 'K#111' )",
					_store.getVariable("C2").getChildren().get(0).toString());
		}
		// beta-factor-mod adds no event and leaves the members as they are
		_store = AlbiStoreFactory.getInstance().createStore();
		assertTrue(expand("ccf K {\n  members C1, C2, C3\n  model beta-factor-mod(0.1)\n  law constant 0.01\n  } ;\n", "{}")
				.isEmpty());
		assertTrue(_store.getVariable("C1").isLeaf());
	}

	/** Binomial failure rate with p = 0.2 (phi_k = p^k (1-p)^(3-k)) in its three algorithms, and the shock model. */
	@Test
	public void bfrAlgorithmsAndShockModel() throws Exception {
		String bfr = "ccf K {\n  members C1, C2, C3\n  model BFR(0.2)\n  law lethal constant 0.001\n"
				+ "  law nonlethal constant 0.05\n  } ;\n";
		// Pr(all) when C_i = A_i | (pairs with i) | T, all independent:
		// T + (1-T) ((1-p)^3 a^3 + 3p(1-p)^2 a + 3p^2(1-p) + p^3)
		double p = 0.032 * 0.05, t3 = 1 - (1 - 0.008 * 0.05) * (1 - 0.001), t2 = 0.008 * 0.05 + 0.001;
		double a3 = 1 - 0.99 * (1 - 0.128 * 0.05), a2 = 0.01 + 0.128 * 0.05;
		Object[][] cases = {
				{ bfr, "{albizia.BFR.Algo=1}", new String[] { "'K#_L'", "'K#_NL'", "'C1#_'", "'C1#_NL'" },
						new double[] { 0.001, 0.05, 0.01, 0.2 },
						0.001 + 0.999 * (0.05 * Math.pow(1 - 0.99 * 0.8, 3) + 0.95 * 1e-6) },
				{ bfr, "{albizia.BFR.Algo=2}", new String[] { "'C1#_'", "'K#110'", "'K#111'" },
						new double[] { a2, p, t2 },
						t2 + (1 - t2) * (Math.pow(1 - p, 3) * Math.pow(a2, 3) + 3 * p * (1 - p) * (1 - p) * a2
								+ 3 * p * p * (1 - p) + p * p * p) },
				{ bfr, "{}", new String[] { "'C1#_'", "'K#100'", "'K#110'", "'K#111'", "'K#_'" },
						new double[] { 0.01, 0.128 * 0.05, p, 0.008 * 0.05, 0.001 },
						t3 + (1 - t3) * (Math.pow(1 - p, 3) * Math.pow(a3, 3) + 3 * p * (1 - p) * (1 - p) * a3
								+ 3 * p * p * (1 - p) + p * p * p) },
				// gamma = 1 and rho = 0.1 / (C(3,2) + C(3,3)) for three members
				{ "ccf K {\n  members C1, C2, C3\n  model shock-model(0.05, 0.1)\n  law constant 0.01\n  } ;\n", "{}",
						new String[] { "'K#_L'", "'K#_NL'", "'C1#_I'", "'C1#_NL'" },
						new double[] { 0.05 * 0.01, 0.025 * 0.01, 0.925 * 0.01, 1.0 },
						1 - (1 - 0.0005) * (1 - 0.00025) * (1 - Math.pow(0.00925, 3)) } };
		for (int n = 0; n < cases.length; n++) {
			Object[] c = cases[n];
			String name = "case " + n + " ";
			_store = AlbiStoreFactory.getInstance().createStore();
			assertTrue(name + _error, expand((String) c[0], (String) c[1]).size() > 0);
			for (int i = 0; i < ((String[]) c[2]).length; i++)
				assertEquals(name + ((String[]) c[2])[i], ((double[]) c[3])[i],
						_store.getVariable(((String[]) c[2])[i]).getDistribution().getValue(), 1e-15);
			assertEquals(name, (Double) c[4], pr("all"), 1e-15);
		}
	}

	/** A failed check leaves the groups unexpanded. */
	@Test
	public void verifyErrorsStopTheExpansion() throws Exception {
		assertNull(expand("ccf K {\n  members C1, C2\n  model beta-factor(0.1)\n  law constant 0.01\n  } ;\n"
				+ "ccf J {\n  members C2, C3\n  model beta-factor(0.1)\n  law constant 0.01\n  } ;\n", "{}"));
		assertEquals("C2:Event C2 belongs to more than one CCF group.", _error.iterator().next().toString());
		_store = AlbiStoreFactory.getInstance().createStore();
		_error = new AlbiErrorHandler();
		assertNull(expand("ccf K {\n  members C1, C2, C3\n  model alpha-factor(0.9, 0.1)\n  law constant 0.01\n  } ;\n",
				"{}"));
		assertEquals(1, _error.getNbrError());
		assertEquals(1, _store.getCCFs().size());
		assertTrue(_store.getVariable("C1").isLeaf());
	}

	/** Phi factors that add up to 1 only within rounding, and a shock model led by a parameter, are valid. */
	@Test
	public void verifyAcceptsRoundedSumAndParameterFactor() throws Exception {
		assertEquals(_error.toString(), 7, expand("ccf K {\n  members C1, C2, C3\n  model phi-factor(0.7, 0.2, 0.1)\n"
				+ "  law constant 0.01\n  } ;\n", "{}").size());
		_store = AlbiStoreFactory.getInstance().createStore();
		assertTrue(_error.toString(), expand("parameter set p 0.05;\nccf K {\n  members C1, C2, C3\n"
				+ "  model shock-model(p, 0.1)\n  law constant 0.01\n  } ;\n", "{}").size() > 0);
		assertEquals(0.05 * 0.01, _store.getVariable("'K#_L'").getDistribution().getValue(), 1e-15);
	}

	/** A model given no factor fails the load with a missing factor error. */
	@Test
	public void modelWithoutFactorIsReported() {
		String[][] cases = { { "MGL()", "2" }, { "alpha-factor()", "1" } };
		for (String[] c : cases) {
			_store = AlbiStoreFactory.getInstance().createStore();
			_error = new AlbiErrorHandler();
			assertFalse(c[0], _store.loadStream(AlbiStore.Format.ARALIA, new StringReader(
					"all := ( C1 & C2 & C3 );\nlaw C1 constant 0.01;\nlaw C2 constant 0.01;\nlaw C3 constant 0.01;\n"
					+ "ccf K {\n  members C1, C2, C3\n  model " + c[0] + "\n  law constant 0.01\n  } ;\n"), "model", _error));
			assertEquals("K:The factor of level " + c[1] + " is missing.", _error.iterator().next().toString());
		}
	}
}

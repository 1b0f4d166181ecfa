/*
 * Checks the BDD handler against a store built in the fields and the instance initializer, where
 * top is a & (b | c) and each leaf has a constant probability set through setPr. Each test creates
 * its own manager and handler from that store, or loads a small Aralia model into a fresh store.
 * It then compares the computed MIF values, probabilities, cut sets, reference counts or formulae
 * with values worked by hand. Tests that set system properties clear them in finally blocks, so
 * later tests see the defaults.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDCacheOperation;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiComputeIF;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiZBDD;
import com.draririo.albizia.expression.ExpressionBuiltIn;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Store;
import com.draririo.albizia.test.TestAlbi;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Assert;
import org.junit.Test;

/**
 * top := a & (b | c), with Pr(a)=0.1, Pr(b)=0.2, Pr(c)=0.3.
 */
public class BDDHandlerTest extends TestAlbi {

	Store _store = new Store();
	Node _a = _store.createVariable("a");
	Node _b = _store.createVariable("b");
	Node _c = _store.createVariable("c");
	Node _top = _store.createVariable("top");
	{
		// Instance initializers run in textual order after the field initializers above, so all
		// four nodes already exist here.
		_store.assignDefinition(_top, _store.createAnd(Arrays.asList(_a,
				_store.createOr(Arrays.asList(_b, _c)))));
		setPr("a", 0.1);
		setPr("b", 0.2);
		setPr("c", 0.3);
	}

	void setPr(String leaf, double p) {
		// Wraps p in a CST0 built-in around a constant; testMIF2WithDerefCache calls it again to
		// change Pr(a) between two computations on the same handler.
		_store.setVariablesDistribution(Collections.singletonList(leaf), new ExpressionBuiltIn(
				ExpressionBuiltIn.Type.CST0, new ExpressionConstant(p)), new AlbiErrorHandler());
	}

	/**
	 * MIF algorithm 2 keeps each exclusive cofactor in the Deref cache, reuses it once the
	 * probabilities change, and the cache releases it on clear.
	 */
	@Test
	public void testMIF2WithDerefCache() throws Exception {
		BDDManager mng = (BDDManager) AlbiBDDManager.createBDDManager();
		BDDHandler bdd = (BDDHandler) mng.createBDD(_store);
		bdd.setProperty(AlbiComputeIF.PROP_MIF_ALGO, "2");
		BDDCacheOperationDeref cache = new BDDCacheOperationDeref(mng, true);

		// MIF(b) = Pr(a & -c), MIF(c) = Pr(a & -b).
		Assert.assertEquals(0.07, bdd.computeMIF(_top, _b, cache), 1e-12);
		// Pr(a & -b) = 0.1 * (1 - 0.2) = 0.08, and for b above 0.1 * (1 - 0.3) = 0.07.
		Assert.assertEquals(0.08, bdd.computeMIF(_top, _c, cache), 1e-12);
		// The exclusive cofactor of top on b is keyed on the op code and the BDDs of top and b,
		// with 0 as third operand; the lookup finds it after both MIF calls.
		Assert.assertTrue(cache.lookup(AlbiBDDCacheOperation.CACHE_COFACTOR_EXCLUSIF, bdd.getBDDOf(_top), bdd.getBDDOf(_b), 0));
		int cofactor = cache.getCacheBDD();
		Assert.assertEquals(1, mng.getBDDTable().getRef(cofactor));

		setPr("a", 0.5);
		// With Pr(a) = 0.5 the same cofactor gives 0.5 * 0.7 = 0.35.
		Assert.assertEquals(0.35, bdd.computeMIF(_top, _b, cache), 1e-12);
		Assert.assertEquals("a hit keeps the reference", 1, mng.getBDDTable().getRef(cofactor));
		cache.clear();
		Assert.assertEquals(0, mng.getBDDTable().getRef(cofactor));
	}

	/**
	 * With the statistics wrapper, values are the handler's and the ZBDD handler still reaches
	 * the BDDHandler through getBDD(): cut sets {a,b} and {a,c}.
	 */
	@Test
	public void testStatisticsAndMCS() throws Exception {
		// With this property set, createBDD returns the statistics wrapper checked below; the
		// finally block clears it so other tests get the plain handler.
		System.setProperty(Resources.PROP_ALBI_STATISTICS, "true");
		try {
			AlbiBDDManager mng = AlbiBDDManager.createBDDManager();
			AlbiBDD bdd = mng.createBDD(_store);
			Assert.assertTrue(bdd instanceof BDDHandlerStatistics);
			bdd.computeBDD(new TreeSet<String>(Collections.singleton("top")));
			// 0.1 * (1 - 0.8 * 0.7) = 0.1 * 0.44 = 0.044, i.e. Pr(a) times Pr(b | c).
			Assert.assertEquals(0.1 * (1 - 0.8 * 0.7), bdd.computePr(_top), 1e-12);

			AlbiZBDD zbdd = mng.createZBDD(_store);
			zbdd.computeMCS(bdd, _top, 0);
			final List<String> cuts = new ArrayList<String>();
			zbdd.generateProducts(_top, new ZCollectCuts() {
				@Override
				public void prepare(AlbiNode node, AlbiBDD hBDD) {
				}

				@Override
				public boolean checkFinal() {
					StringBuilder sb = new StringBuilder();
					// Builds one string per product from its first _size literals, with a leading
					// '-' for a negative literal; only positive literals are expected here.
					for (int i = 0; i < _size; i++) {
						sb.append(_signs.get(i) ? "" : "-").append(_cuts.get(i).getName());
					}
					cuts.add(sb.toString());
					return true;
				}
			});
			// Sorting makes the comparison independent of the order in which the products are
			// generated.
			Collections.sort(cuts);
			Assert.assertEquals(Arrays.asList("ab", "ac"), cuts);
		} finally {
			System.clearProperty(Resources.PROP_ALBI_STATISTICS);
		}
	}

	/**
	 * After building a quantified gate and a cardinality gate, each recorded BDD holds one
	 * reference, its node's.
	 */
	@Test
	public void testReferencesOfQuantifyAndCardinality() throws Exception {
		Node ex = _store.createVariable("ex");
		_store.assignDefinition(ex, _store.createExists(Arrays.asList(_a, _store.createOr(Arrays.asList(
				_store.createAnd(Arrays.asList(_a, _b)), _c)))));
		Node card = _store.createVariable("card");
		// card holds when 1 or 2 of a, b and c hold.
		_store.assignDefinition(card, _store.createCardinality(Arrays.asList(_a, _b, _c), 1, 2));
		BDDManager mng = (BDDManager) AlbiBDDManager.createBDDManager();
		BDDHandler bdd = (BDDHandler) mng.createBDD(_store);
		bdd.computeBDD(new TreeSet<String>(Arrays.asList("ex", "card")));
		for (Node node : Arrays.asList(_a, _b, _c, ex, card)) {
			Assert.assertEquals(node.getName(), 1, mng.getBDDTable().getRef(bdd.getBDDOf(node)));
		}
	}

	/**
	 * The cut frequency of a is 2, 4 and 3 at the times 0, 10 and 20: the mean is
	 * ((2+4)/2*10 + (4+3)/2*10) / 20. A single time gives the value there, and the mission time
	 * stays as it was.
	 */
	@Test
	public void testFrAndMeanOverTimes() throws Exception {
		Store store = new Store();
		Assert.assertTrue(store.loadStream(AlbiStore.Format.ARALIA, new StringReader("top := ( a | b );\n"
				+ "law a constant 0.5 switch(case(time() < 5.0, 2.0), case(time() < 15.0, 4.0), 3.0);\n"
				+ "law b constant 0.5;\n"), "model", new AlbiErrorHandler()));
		store.setTime(30);
		AlbiBDD bdd = AlbiBDDManager.createBDDManager().createBDD(store);
		bdd.setProperty(AlbiBDD.PROP_WCUTS_ARP4761A, "true");
		AlbiNode top = store.getVariable("top");
		List<AlbiNode> cut = Collections.singletonList(store.getVariable("a"));
		List<Boolean> signs = Collections.singletonList(true);
		System.setProperty(Resources.PROP_BDD_WCUTS_MEAN, "true");
		try {
			// By the switch, a is 2 at time 0 (below 5), 4 at time 10 (below 15) and 3 at time 20:
			// (3 * 10 + 3.5 * 10) / 20 = 65 / 20 = 3.25.
			System.setProperty(Resources.PROP_BDD_WCUTS_MEAN_TIMES, "0 10 20");
			Assert.assertEquals(3.25, bdd.computeFrAnd(top, cut, signs), 1e-12);
			// A single time gives no interval to average over, so the result is the value at time
			// 10, which is 4.
			System.setProperty(Resources.PROP_BDD_WCUTS_MEAN_TIMES, "10");
			Assert.assertEquals(4.0, bdd.computeFrAnd(top, cut, signs), 1e-12);
		} finally {
			System.clearProperty(Resources.PROP_BDD_WCUTS_MEAN);
			System.clearProperty(Resources.PROP_BDD_WCUTS_MEAN_TIMES);
		}
		// computeFrAnd evaluated a at times 0, 10 and 20, yet the mission time set before the
		// calls is still 30.
		Assert.assertEquals(30.0, store.getExpressionMissionTime().getValue(), 0.0);
	}

	/**
	 * The formula of a root whose BDD is a negated edge: 1 - Pr(a & b).
	 */
	@Test
	public void testPrFormulaeOfANegatedRoot() throws Exception {
		Store store = new Store();
		Assert.assertTrue(store.loadStream(AlbiStore.Format.ARALIA, new StringReader("top := -( a & b );\n"),
				"model", new AlbiErrorHandler()));
		AlbiBDD bdd = AlbiBDDManager.createBDDManager().createBDD(store);
		StringBuilder formula = new StringBuilder();
		bdd.constructPrFormulae(store.getVariable("top"), formula);
		// With a true the negated edge gives 1 - Pr(b), and with a false it gives 1, so a(1-b) +
		// (1-a) = 1 - Pr(a & b).
		Assert.assertEquals("top = a*((1-b)) + (1-a);", formula.toString());
	}
}

package com.draririo.albizia.bdd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.draririo.albizia.api.AlbiWriter;
import com.draririo.albizia.api.AlbiZBDD;
import com.draririo.albizia.api.AlbiZFilter;
import com.draririo.albizia.api.AlbiZFilterFactory;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;

/**
 * Truncated BDDs and cut sets through the API, at t = 10 on
 * top = d | a.b | b.c.e (minimal cuts of order 1, 2 and 3) and g = a.-b | b.c, with
 * Pr(a) = Pr(c) = Pr(e) = 0.5, Pr(b) = 0.25 and d exponential 1.0E-3.
 */
public class ZBDDApiTest {

	static final double QD = 1 - Math.exp(-0.01);

	AlbiStore _store = AlbiStoreFactory.getInstance().createStore();
	AlbiBDDManager _manager = AlbiBDDManager.getDefaultBDDManager();
	AlbiZFilterFactory _filters = AlbiZFilterFactory.getInstance();
	{
		AlbiErrorHandler error = new AlbiErrorHandler();
		assertTrue(error.toString(), _store.loadStream(AlbiStore.Format.ARALIA, new StringReader(
				"top := ( d | ( a & b ) | ( b & c & e ) );\ng := ( ( a & -b ) | ( b & c ) );\n"
				+ "law a constant 0.5;\nlaw b constant 0.25;\nlaw c constant 0.5;\n"
				+ "law d exponential 1.0E-3;\nlaw e constant 0.5;\n"), "model", error));
		_store.setTime(10);
	}
	AlbiNode _top = _store.getVariable("top");
	AlbiNode _g = _store.getVariable("g");

	private AlbiBDD bdd() throws Exception {
		AlbiBDD bdd = _manager.createBDD(_store);
		bdd.computeBDD(new LinkedHashSet<String>(Arrays.asList("top", "g")));
		return bdd;
	}

	private static String products(AlbiZBDD zbdd, AlbiNode root, boolean xml, boolean withPr, AlbiZFilter... filters)
			throws Exception {
		StringWriter out = new StringWriter();
		zbdd.generateProducts(root, AlbiZFilterFactory.getInstance().createDisplayCuts(new AlbiWriter(out), xml, withPr, withPr),
				filters);
		return out.toString();
	}

	/** A PBDD of order k keeps the cuts of order k at most; an unknown root is skipped. */
	@Test
	public void pbddKeepsTheCutsUpToTheOrder() throws Exception {
		double[] expected = { QD, 1 - (1 - QD) * (1 - 0.125), 1 - (1 - QD) * (1 - 0.15625) };
		for (short order = 1; order <= 3; order++) {
			// a handler keeps the BDD it built first, so each order needs its own
			AlbiBDD bdd = _manager.createBDD(_store);
			bdd.computePBDD(new LinkedHashSet<String>(Arrays.asList("unknown", "top")), order);
			assertEquals("order " + order, expected[order - 1], bdd.computePr(_top), 1e-15);
			bdd.dispose();
		}
	}

	@Test
	public void minimalCutsCountedByOrderAndFiltered() throws Exception {
		AlbiBDD bdd = bdd();
		AlbiZBDD zbdd = _manager.createZBDD(_store);
		zbdd.computeMCS(bdd, _top, 0);
		assertEquals(3.0, zbdd.countProducts(_top), 0.0);
		assertArrayEquals(new long[] { 0, 1, 1, 1 }, zbdd.generateOrders(_top));
		assertArrayEquals(new long[] { 0, 1, 1 }, zbdd.generateOrders(_top, _filters.createFilterOrder(2)));
		// Pr(a.b) = 0.125 passes, Pr(b.c.e) = 0.0625 and Pr(d) do not
		assertArrayEquals(new long[] { 0, 0, 1 }, zbdd.generateOrders(_top, _filters.createFilterProbability(0.1)));

		// text lines: cut, probability, frequency = lambda(d) Pr(-top) for {d}, 0 for constant laws
		String[] lines = products(zbdd, _top, false, true, _filters.createFilterOrder(2)).split("\n");
		Arrays.sort(lines);
		assertEquals(2, lines.length);
		String[] ab = lines[0].split("\t"), d = lines[1].split("\t");
		assertEquals("{a, b}", ab[0]);
		assertEquals(0.125, Double.parseDouble(ab[1]), 0.0);
		assertEquals(0.0, Double.parseDouble(ab[2]), 0.0);
		assertEquals("{d}", d[0]);
		assertEquals(QD, Double.parseDouble(d[1]), 1e-15);
		assertEquals(1e-3 * (1 - QD) * (1 - 0.15625), Double.parseDouble(d[2]), 1e-15);
		zbdd.dispose();

		// truncated at order 2 on a new handler (one computation per root and handler)
		zbdd = _manager.createZBDD(_store);
		zbdd.computeMCS(bdd, _top, 2);
		assertArrayEquals(new long[] { 0, 1, 1 }, zbdd.generateOrders(_top));
		zbdd.dispose();
	}

	/** Prime implicants keep negative literals (consensus a.c included); minimal cuts drop them. */
	@Test
	public void primeImplicantsAndCutsOfANonCoherentGate() throws Exception {
		AlbiBDD bdd = bdd();
		AlbiZBDD zbdd = _manager.createZBDD(_store);
		zbdd.computePI(bdd, _g, 0);
		assertEquals(3.0, zbdd.countProducts(_g), 0.0);
		String xml = products(zbdd, _g, true, false);
		for (String product : new String[] {
				"  <product>\n    <variable name='a'/>\n    <variable name='b' polarity='0'/>\n  </product>\n",
				"  <product>\n    <variable name='a'/>\n    <variable name='c'/>\n  </product>\n",
				"  <product>\n    <variable name='b'/>\n    <variable name='c'/>\n  </product>\n" })
			assertTrue(xml, xml.contains(product));
		zbdd.dispose();

		zbdd = _manager.createZBDD(_store);
		zbdd.computePI(bdd, _g, 1);
		assertEquals(0.0, zbdd.countProducts(_g), 0.0);
		zbdd.dispose();

		zbdd = _manager.createZBDD(_store);
		zbdd.computeMCS(bdd, _g, 0);
		String[] cuts = products(zbdd, _g, false, false).split("\n");
		Arrays.sort(cuts);
		assertArrayEquals(new String[] { "{a}", "{b, c}" }, cuts);
		zbdd.dispose();
	}
}

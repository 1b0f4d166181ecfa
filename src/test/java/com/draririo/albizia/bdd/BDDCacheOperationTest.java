package com.draririo.albizia.bdd;

import com.draririo.albizia.test.TestAlbi;

import java.util.Properties;

import org.junit.Assert;
import org.junit.Test;

public class BDDCacheOperationTest extends TestAlbi {

	/**
	 * The Deref cache owns one reference per held result: it keeps it on a hit, and gives it back
	 * when the entry is evicted by a colliding insert, dropped by a resize, or cleared.
	 */
	@Test
	public void testDerefReleasesReferences() {
		BDDManager mng = new BDDManager();
		BDDTable table = mng.getBDDTable();
		BDDCacheOperationDeref cache = new BDDCacheOperationDeref(mng, false);
		// A tiny cache that grows once (13 to 29 slots): 60 entries must collide.
		String name = BDDCacheOperation.class.getName();
		Properties props = new Properties();
		props.setProperty(name + ".Size", "11");
		props.setProperty(name + ".Max", "23");
		props.setProperty(name + ".Ratio", "0.5");
		cache.initialise(props);

		int[] bdds = new int[60];
		for (int i = 0; i < bdds.length; i++) {
			bdds[i] = table.ref(table.add((short) (i + 1), table._zero, table._one));
			cache.insert(17, bdds[i], 0, 0, bdds[i]);
		}
		int hits = 0;
		for (int bdd : bdds) {
			boolean hit = cache.lookup(17, bdd, 0, 0) && cache.lookup(17, bdd, 0, 0);
			if (hit) {
				hits++;
				Assert.assertEquals(bdd, cache.getCacheBDD());
			}
			Assert.assertEquals("held entries keep their one reference, the others none",
					hit ? 1 : 0, table.getRef(bdd));
		}
		Assert.assertTrue("some entries held, some evicted", hits > 0 && hits < bdds.length);

		cache.clear();
		for (int bdd : bdds) {
			Assert.assertEquals("clear releases every reference", 0, table.getRef(bdd));
		}
	}

	/**
	 * The timed methods pass the op code first. BDDCacheDouble keys on the second argument only,
	 * so with the op code anywhere else every lookup would hit the first stored value.
	 */
	@Test
	public void testTimedOpCodeFirst() {
		BDDCacheDouble mif = new BDDCacheDouble(true);
		mif.insertDoubleTimed('\u007f', 5, 0, 0.25);
		Assert.assertFalse(mif.lookupDoubleTimed('\u007f', 7, 0));
		Assert.assertTrue(mif.lookupDoubleTimed('\u007f', 5, 0));
		Assert.assertEquals(0.25, mif.getCacheDouble(), 0.0);

		// changeTime drops the timed entries only.
		BDDCacheOperation cache = new BDDCacheOperation(true);
		cache.insertDoubleTimed('\u007f', 5, 0, 0.25);
		cache.insert(3, 5, 6, 0, 9);
		Assert.assertTrue(cache.lookupDoubleTimed('\u007f', 5, 0));
		Assert.assertFalse(cache.lookupDoubleTimed('\u0083', 5, 0));
		cache.changeTime();
		Assert.assertFalse(cache.lookupDoubleTimed('\u007f', 5, 0));
		Assert.assertTrue(cache.lookup(3, 5, 6, 0));
		Assert.assertEquals(9, cache.getCacheBDD());
	}

	/**
	 * Entries are keyed on the whole (op, a, b, c); handles (complement bit) and params may be
	 * negative. With two slots, about half of the other keys share the entry's slot.
	 */
	@Test
	public void testWholeKeyAndNegativeHandles() {
		BDDCacheOperation cache = new BDDCacheOperation(false);
		String name = BDDCacheOperation.class.getName();
		Properties props = new Properties();
		props.setProperty(name + ".Size", "1");
		props.setProperty(name + ".Max", "1");
		cache.initialise(props);
		int neg = BDDTable.negate(5);
		cache.insert(13, neg, 4, -1, 11);
		cache.insertDouble(193, neg, -4, 0.5);

		Assert.assertTrue(cache.lookup(13, neg, 4, -1));
		Assert.assertEquals(11, cache.answer);
		Assert.assertTrue(cache.lookupDouble(193, neg, -4));
		Assert.assertEquals(0.5, cache.doubleAnswer, 0.0);
		Assert.assertFalse(cache.lookup(13, 5, 4, -1));
		for (int d = 1; d <= 8; d++) {
			Assert.assertFalse(cache.lookup(13 + d, neg, 4, -1));
			Assert.assertFalse(cache.lookup(13, neg + d, 4, -1));
			Assert.assertFalse(cache.lookup(13, neg, 4 + d, -1));
			Assert.assertFalse(cache.lookup(13, neg, 4, -1 + d));
			Assert.assertFalse(cache.lookupDouble(193 + d, neg, -4));
			Assert.assertFalse(cache.lookupDouble(193, neg + d, -4));
			Assert.assertFalse(cache.lookupDouble(193, neg, -4 + d));
		}
	}
}

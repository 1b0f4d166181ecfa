package com.draririo.albizia.bdd;

import com.draririo.albizia.test.TestAlbi;

import java.util.Properties;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test BDDTable class
 */
public class BDDTableTest extends TestAlbi
{

	@Test
	public void testAccessData()
	{
		final BDDTable nt = new BDDTable(true);
		final int iBdd = nt.ref(nt.add((short) 1, 0, 1));

		Assert.assertEquals(1, nt.getVar(iBdd));
		Assert.assertEquals(0, nt.getF0(iBdd));
		Assert.assertEquals(1, nt.getF1(iBdd));

		Assert.assertEquals(1, nt.getRef(iBdd));
		nt.setType(iBdd, '\u0001');
		Assert.assertEquals(1, nt.getType(iBdd));

		nt.testSetFlag(iBdd);
		Assert.assertEquals(true, nt.testIsFlag(iBdd));
		nt.testUnsetFlag(iBdd);
		Assert.assertEquals(false, nt.testIsFlag(iBdd));

		nt.ref(iBdd);
		Assert.assertEquals(2, nt.getRef(iBdd));
		nt.deref(nt.deref(iBdd));
		Assert.assertEquals(0, nt.getRef(iBdd));
	}

	/**
	 * Counting clears the flags it sets, also on handle 1, the first node added: a second count
	 * gives the same number.
	 */
	@Test
	public void testNodeCountTwice()
	{
		final BDDTable nt = new BDDTable(true);
		final int x2 = nt.ref(nt.add((short) 2, 0, nt._one));
		final int x1AndX2 = nt.ref(nt.add((short) 1, 0, x2));

		Assert.assertEquals(1, x2);
		Assert.assertEquals(2, nt.nodeCount(x1AndX2));
		Assert.assertEquals(2, nt.nodeCount(x1AndX2));
	}

	/**
	 * With more than 15% of the nodes dead, the add that finds no free node runs gc. The nodes
	 * added from then on must sit in sound hash chains: a later gc keeps them and add finds them.
	 * Two hash slots make every chain long.
	 */
	@Test(timeout = 10000)
	public void testAddWhileCollecting()
	{
		final Properties props = new Properties();
		props.setProperty(BDDTable.class.getName() + ".HashTableSize", "1");
		props.setProperty(BDDTable.class.getName() + ".HashTableMax", "1");
		final BDDTable nt = new BDDTable(false);
		nt.initialise(props);
		final int top = nt.ref(nt.add((short) 10001, 0, nt._one));
		for (int v = 1; v <= 10000; v++)
			nt.deref(nt.ref(nt.add((short) v, 0, nt._one)));

		// x_v and x_10001, for every v: as many new nodes as gc frees.
		final int[] kept = new int[10000];
		for (int v = 1; v <= kept.length; v++)
			kept[v - 1] = nt.ref(nt.add((short) v, 0, top));
		nt.gc();

		for (int v = 1; v <= kept.length; v++) {
			Assert.assertTrue(nt.isValid(kept[v - 1]));
			Assert.assertEquals(kept[v - 1], nt.add((short) v, 0, top));
		}
	}
}

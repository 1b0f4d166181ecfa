package com.draririo.albizia.bdd;

import com.draririo.albizia.test.TestAlbi;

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
}

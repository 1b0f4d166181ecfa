/*
 * Tests for AlgBDD running against a BDDTable, covering reference counts and dead nodes, garbage
 * collection with the work stack protecting results, canonicity of derived operators,
 * quantification, and results after a controller stop. Every test builds a new table and gets its
 * algorithm from createAlgBDD. Many tests end by checking that work_stack_tos is back to zero,
 * because each operation must pop whatever it pushed.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.test.TestAlbi;

import org.junit.Assert;
import org.junit.Test;

public class AlgBDDTest extends TestAlbi {

	/**
	 * Factory hook: a subclass can override it to run the whole suite against another AlgBDD type
	 * built on the same table.
	 */
	protected AlgBDD createAlgBDD(BDDTable table) {
		return new AlgBDD(table);
	}

	@Test
	public void testDeadnodeCounter() {
		BDDTable table = new BDDTable(true);
		AlgBDD bdd = createAlgBDD(table);

		bdd.assureNbrVar(3);
		int v2 = bdd.createVar(1);
		int v3 = bdd.createVar(2);
		
		// dum has no reference yet, so the counter below starts from an unreferenced node.
		int dum = bdd.and(v3, v2);
			
		Assert.assertEquals("No dead nodes at start", 0L, table.getDeadNodes());
		table.ref(dum);
		Assert.assertEquals("Still no dead nodes", 0L, table.getDeadNodes());
		// Dropping the single reference makes the node dead, so the count goes from 0 to 1.
		table.deref(dum);
		Assert.assertEquals("One dead node", 1L, table.getDeadNodes());
		// A second deref on a node that is already dead must not raise the count again.
		table.deref(dum);
		Assert.assertEquals("Still one dead node", 1L, table.getDeadNodes());
		Assert.assertEquals("Workset stack should be empty", 0L, table.work_stack_tos);
	}
		

	@Test
	public void testGarbageCollections() {
		BDDTable table = new BDDTable(true);
		AlgBDD bdd = createAlgBDD(table);

		int v1 = bdd.createVar(1);
		int v2 = bdd.createVar(2);
		int v3 = bdd.createVar(3);

		int g1 = bdd.and(v3, v2);
		// Only g2 is referenced, but g1 is reachable from it, so gc frees nothing.
		int g2 = table.ref(bdd.or(g1, v1));

		Assert.assertEquals("Should not free g2", 0L, table.gc());
		table.deref(g2);
		// Once g2 is unreferenced, gc frees both g2 and the g1 node beneath it, which gives a
		// count of 2.
		Assert.assertEquals("Should free g2 thus also g1 (recursive dep)", 2L, table.gc());


		// Pushing onto work_stack keeps tmp alive without a reference count, the same way the
		// algorithms protect their intermediate results.
		int tmp = table.work_stack[table.work_stack_tos++] = bdd.and(v1, v2);
		Assert.assertEquals("Should not free tmp ", 0L, table.gc());
		Assert.assertTrue("Intermediate node not garbage collected", table.isValid(tmp));
		// After the pop, nothing protects tmp, so the next gc frees exactly that one node.
		table.work_stack_tos--; 
		Assert.assertEquals("Should free tmp ", 1L, table.gc());
		Assert.assertFalse("Previously intermediate node garbage collected", table.isValid(tmp));
	}

	@Test
	public void testTreeWith3Var() {
		BDDTable table = new BDDTable(true);
		AlgBDD bdd = createAlgBDD(table);
		
		int v1 = bdd.createVar(1);
		int v2 = bdd.createVar(2);
		int v3 = bdd.createVar(3);
		
		// This test has no asserts; it passes as long as the chain of referenced and dereferenced
		// operations runs without an exception.
		int nv3 = table.ref(bdd.not(v3));
		
		int tmp = table.ref(bdd.and(v1, v2));
		@SuppressWarnings("unused")
		int dont_gc = table.ref(bdd.or(tmp, nv3)); 
		table.deref(tmp);
	}

	@Test
	public void testOperationOrAndNot() {
		BDDTable table = new BDDTable(true);
		AlgBDD bdd = createAlgBDD(table);

		int v1 = bdd.createVar(1);
		int v2 = bdd.createVar(2);
		
		int nv1 = table.ref(bdd.not(v1));
		int nv2 = table.ref(bdd.not(v2));

		int n1 = table.ref(bdd.and(v1,v2));
		int orn12 = table.ref(bdd.or(nv1, nv2));
		int n2 = table.ref(bdd.not(orn12));

		// Canonicity means equal functions get the same node index, so De Morgan's form of and
		// must give exactly n1.
		Assert.assertEquals("BDD canonicity (and/or/not)", n1, n2);
		Assert.assertEquals("Workset stack should be empty", 0L, table.work_stack_tos);


		// Terminals count as zero nodes, a single variable as one, and its negation also as one.
		Assert.assertEquals("NodeCount (0)", 0L, table.nodeCount(table._zero));
		Assert.assertEquals("NodeCount (1)", 0L, table.nodeCount(table._one));
		Assert.assertEquals("NodeCount (v)", 1L, table.nodeCount(v1));
		Assert.assertEquals("NodeCount (not(v))", 1L, table.nodeCount(nv2));
		Assert.assertEquals("NodeCount (and)", 2L, table.nodeCount(n1));
	}

	@Test
	public void testOperationXor() {
		BDDTable table = new BDDTable(true);
		AlgBDD bdd = createAlgBDD(table);

		int v1 = bdd.createVar(1);
		int v2 = bdd.createVar(2);

		int nv1 = table.ref(bdd.not(v1));
		int nv2 = table.ref(bdd.not(v2));

		int h1  = table.ref(bdd.and(v1, nv2));
		int h2  = table.ref(bdd.and(v2, nv1));
		int x1  = table.ref(bdd.or(h1, h2));
		// h1 and h2 are released once x1 holds them, so only x1 and x2 stay referenced when they
		// are compared.
		table.deref(h1); table.deref(h2);

		int x2 = table.ref(bdd.xor(v1, v2));
		Assert.assertEquals("BDD canonicity (xor)", x1, x2);

		Assert.assertEquals("NodeCount (xor)", 2L, table.nodeCount(x2));

	}

	@Test
	public void testOperationIff() {
		BDDTable table = new BDDTable(true);
		AlgBDD bdd = createAlgBDD(table);

		int v1  = bdd.createVar(1);
		int v2  = bdd.createVar(2);

		int  n1 = table.ref(bdd.and(v1, v2));
		// The inner and/not results are passed in without a reference; b1 is compared with biimp
		// by node index.
		int  b1 = table.ref(bdd.or(n1, bdd.and(bdd.not(v1), bdd.not(v2))));

		int  b2 = bdd.biimp(v1, v2);

		Assert.assertEquals("BDD canonicity (iff)", b1, b2);
	}
	@Test
	public void testOperationNAnd() {
		BDDTable table = new BDDTable(true);
		AlgBDD bdd = createAlgBDD(table);

		int v1  = bdd.createVar(1);
		int v2  = bdd.createVar(2);

		int a1 = table.ref(bdd.and(v1, v2));
		int na1 = table.ref(bdd.not(a1));
		table.deref(a1);

		int na2 = table.ref(bdd.nand(v1, v2));
		Assert.assertEquals("BDD canonicity (nand)", na1, na2);
	}

	@Test
	public void testOperationNOr() {
		BDDTable table = new BDDTable(true);
		AlgBDD bdd = createAlgBDD(table);

		int v1  = bdd.createVar(1);
		int v2  = bdd.createVar(2);

		int  o1 = table.ref(bdd.or(v1, v2));
		int  no1 = table.ref(bdd.not(o1));
		table.deref(o1);

		int no2 = table.ref(bdd.nor(v1, v2));

		Assert.assertEquals("BDD canonicity (nor)", no1, no2);
		Assert.assertEquals("Workset stack should be empty", 0L, table.work_stack_tos);
	}

	@Test
	public void testOperationITE() {
		BDDTable table = new BDDTable(true);
		AlgBDD bdd = createAlgBDD(table);

		int v1 = bdd.createVar(1);
		int v2 = bdd.createVar(2);

		// Each pair checks one operator against its ITE form in both argument orders, so a result
		// that depends on variable order would fail.
		Assert.assertEquals("jdd.and(v1,v2) != jdd.ite(v1,v2,0)", 
				bdd.and(v1,v2), bdd.ite(v1,v2,table._zero));
		Assert.assertEquals("jdd.and(v2,v1) != jdd.ite(v2,v1,0)", 
				bdd.and(v2,v1), bdd.ite(v2,v1,table._zero));

		Assert.assertEquals("jdd.or(v1,v2) != jdd.ite(v1,1,v2)", bdd.or(v1,v2), 
				bdd.ite(v1, table._one, v2));
		Assert.assertEquals("jdd.or(v2,v1) != jdd.ite(v2,1,v1)", bdd.or(v2,v1), 
				bdd.ite(v2, table._one, v1));

		Assert.assertEquals("jdd.xor(v1,v2) != jdd.ite(v1,jdd.not(v2), v2)",
				bdd.xor(v1,v2), bdd.ite(v1, bdd.not(v2), v2));
		Assert.assertEquals("jdd.xor(v2,v1) != jdd.ite(v2,jdd.not(v1), v1)", 
				bdd.xor(v2,v1), bdd.ite(v2, bdd.not(v1), v1));

		Assert.assertEquals("jdd.not(v1) != jdd.ite(v1,0, 1 )", 
				bdd.not(v1), bdd.ite(v1, table._zero, table._one));

		Assert.assertEquals("jdd.nor(v1,v2) != jdd.ite(v1, 0, jdd.not(v2))", 
				bdd.nor(v1,v2), bdd.ite(v1,  table._zero, bdd.not(v2)));
		Assert.assertEquals("jdd.nor(v2,v1) != jdd.ite(v2, 0, jdd.not(v1))", 
				bdd.nor(v2,v1), bdd.ite(v2,  table._zero, bdd.not(v1)));


		Assert.assertEquals("jdd.biimp(v1,v2) != jdd.ite(v1,v2, jdd.not(v2))", 
				bdd.biimp(v1,v2), bdd.ite(v1,v2, bdd.not(v2)));
		Assert.assertEquals("jdd.biimp(v2,v1) != jdd.ite(v2,v1, jdd.not(v1))", 
				bdd.biimp(v2,v1), bdd.ite(v2,v1, bdd.not(v1)));

		Assert.assertEquals("jdd.nand(v1,v2) != jdd.ite(v1,jdd.not(v2), 1 )", 
				bdd.nand(v1,v2), bdd.ite(v1,bdd.not(v2), table._one));
		Assert.assertEquals("jdd.nand(v2,v1) != jdd.ite(v2,jdd.not(v1), 1 )", 
				bdd.nand(v2,v1), bdd.ite(v2,bdd.not(v1), table._one));



		Assert.assertEquals("Workset stack should be empty", 0L, table.work_stack_tos);
	}

	@Test
	public void testOperationQuantification() {
		BDDTable table = new BDDTable(true);
		AlgBDD bdd = createAlgBDD(table);

		int v1 = bdd.createVar(1);
		int v2 = bdd.createVar(2);
		int v3 = bdd.createVar(3);

		int toq  = table.ref(bdd.and(v1, v3));
		int qor  = table.ref(bdd.or(v1, v2));
		int nv1 = table.ref(bdd.not(v1));

		// The expected results show that flag i selects variable i: flags on 2 and 3 quantify v2
		// and v3 away from v1 and v3, which leaves v1.
		Assert.assertEquals("Exist failed (1)", v1, bdd.exists(toq, false, false, true, true));
		Assert.assertEquals("Exist failed (2)", nv1, bdd.exists(nv1, false, false, true, true));

		// For all v2 and v3 of v1 and v3 is false, because v3 can be false.
		Assert.assertEquals("Forall failed (1)", table._zero, bdd.forall(toq, false, false, true, true));
		// Only the flag for variable 2 is set, so for all v2 of (v1 or v2) leaves v1.
		Assert.assertEquals("Forall failed (2)", v1, 	     bdd.forall(qor, false, false, true, false));

		// With three variables declared, the sets {1, 3} and {1} must not share a cache entry.
		bdd.assureNbrVar(3);
		// Flags on 1 and 3 remove both variables of toq, which leaves one.
		Assert.assertEquals("Exist failed (3)", table._one, bdd.exists(toq, false, true, false, true));
		// Only the flag for variable 1 is given, so v3 remains.
		Assert.assertEquals("Exist failed (4)", v3, bdd.exists(toq, false, true));

		Assert.assertEquals("Workset stack should be empty", 0L, table.work_stack_tos);

	}

	/**
	 * A controller that asks to stop after a given number of steps, and then keeps asking.
	 */
	static class StopAfter implements BDDController {
		/**
		 * Remaining number of requestStop calls that answer false.
		 */
		int steps;

		StopAfter(int steps) {
			this.steps = steps;
		}

		@Override
		public boolean requestStop() {
			// Predecrement: with 3 steps the first three calls return false and every later call
			// returns true, because the count keeps falling below zero.
			return --steps < 0;
		}
	}

	@Test
	public void testOperationAfterStop() {
		BDDTable table = new BDDTable(true);
		AlgBDD bdd = createAlgBDD(table);

		int v1 = bdd.createVar(1);
		int v2 = bdd.createVar(2);
		int v3 = bdd.createVar(3);
		int v4 = bdd.createVar(4);

		int a = table.ref(bdd.or(v1, v2));
		int b = table.ref(bdd.or(v3, v4));
		int na = table.ref(bdd.not(a));

		// A stopped operation gives a partial result, which must not be reused once the
		// controller lets the operation run.
		AlgBDD fresh = createAlgBDD(table);
		bdd.setController(new StopAfter(3));
		// This result is discarded; it was cut short after three controller checks.
		bdd.and(a, b);
		bdd.setController(new StopAfter(Integer.MAX_VALUE));
		// The same call, now allowed to run, must match the reference and must not reuse anything
		// from the stopped run.
		Assert.assertEquals("and after a stop", fresh.and(a, b), bdd.and(a, b));

		bdd.setController(new StopAfter(3));
		bdd.or(na, b);
		bdd.setController(new StopAfter(Integer.MAX_VALUE));
		Assert.assertEquals("or after a stop", fresh.or(na, b), bdd.or(na, b));
		// Stopped runs must still pop every work stack entry they pushed.
		Assert.assertEquals("Workset stack should be empty", 0L, table.work_stack_tos);
	}

}

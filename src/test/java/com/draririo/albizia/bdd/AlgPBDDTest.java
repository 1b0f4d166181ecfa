/*
 * Exercises AlgPBDD over a BDDTable built with true. It covers reference counting and dead-node
 * tallies, and garbage collection that spares referenced nodes and handles on work_stack. It also
 * checks canonicity by comparing the int handles of formulas that denote the same function.
 * Several tests assert that work_stack_tos is back to 0, since every operation must pop what it
 * pushes.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.test.TestAlbi;

import org.junit.Assert;
import org.junit.Test;

public class AlgPBDDTest extends TestAlbi {

    protected AlgBDD createAlgBDD(BDDTable table) {
        return new AlgBDD(table);
    }

    @Test
    public void testDeadnodeCounter() {
        BDDTable table = new BDDTable(true);
        AlgPBDD bdd = new AlgPBDD(table);
        final int v2 = bdd.createVar(1);
        final int v3 = bdd.createVar(2);
        final int dum = bdd.and(v3, v2, (short) 3);
        Assert.assertEquals("No dead nodes at start", 0, table.getDeadNodes());
        table.ref(dum);
        Assert.assertEquals("Still no dead nodes", 0, table.getDeadNodes());
        table.deref(dum);
        Assert.assertEquals("One dead node", 1, table.getDeadNodes());
        table.deref(dum);
        Assert.assertEquals("Still one dead node", 1, table.getDeadNodes());
        Assert.assertEquals("Workset stack should be empty", 0, table.work_stack_tos);
    }

    @Test
    public void testGarbageCollections() {
        BDDTable table = new BDDTable(true);
        AlgPBDD bdd = new AlgPBDD(table);
        final int v1 = bdd.createVar(1);
        final int v2 = bdd.createVar(2);
        final int v3 = bdd.createVar(3);
        final int g1 = bdd.and(v3, v2, (short) 3);
        final int g2 = table.ref(bdd.or(g1, v1, (short) 3));
        Assert.assertEquals("Should not free g2", 0, table.gc());
        table.deref(g2);
        Assert.assertEquals("Should free g2 thus also g1 (recursive dep)", 2, table.gc());
        // Pushing a handle onto work_stack by hand keeps it alive across gc, as operations do with
        // their intermediate results; popping it lets the next gc free it.
        final int tmp = table.work_stack[table.work_stack_tos++] = bdd.and(v1, v2, (short) 3);
        Assert.assertEquals("Should not free tmp ", 0, table.gc());
        Assert.assertTrue("Intermediate node not garbage collected", table.isValid(tmp));
        table.work_stack_tos--;
        Assert.assertEquals("Should free tmp ", 1, table.gc());
        Assert.assertFalse("Previously intermediate node garbage collected", table.isValid(tmp));
    }

    @Test
    public void testOperationOrAndNot() {
        BDDTable table = new BDDTable(true);
        AlgPBDD bdd = new AlgPBDD(table);
        final int v1 = bdd.createVar(1);
        final int v2 = bdd.createVar(2);
        // Checks De Morgan: not(or(not v1, not v2)) must be the very node of and(v1, v2), because
        // equal functions share one handle.
        final int nv1 = table.ref(bdd.not(v1));
        final int nv2 = table.ref(bdd.not(v2));
        final int n1 = table.ref(bdd.and(v1, v2, (short) 3));
        final int orn12 = table.ref(bdd.or(nv1, nv2, (short) 3));
        final int n2 = table.ref(bdd.not(orn12));
        Assert.assertEquals("BDD canonicity (and/or/not)", n1, n2);
        Assert.assertEquals("Workset stack should be empty", 0, table.work_stack_tos);

        // Terminals count as no nodes, a variable and its negation as one each, and and(v1, v2) as
        // two.
        Assert.assertEquals("NodeCount (0)", 0, table.nodeCount(table._zero));
        Assert.assertEquals("NodeCount (1)", 0, table.nodeCount(table._one));
        Assert.assertEquals("NodeCount (v)", 1, table.nodeCount(v1));
        Assert.assertEquals("NodeCount (not(v))", 1, table.nodeCount(nv2));
        Assert.assertEquals("NodeCount (and)", 2, table.nodeCount(n1));
    }

    @Test
    public void testOperationXor() {
        BDDTable table = new BDDTable(true);
        AlgPBDD bdd = new AlgPBDD(table);
        final int v1 = bdd.createVar(1);
        final int v2 = bdd.createVar(2);
        // ( (v1 & !v2) | (v2 & !v1) ) == (v1 ^ v2)
        final int nv1 = table.ref(bdd.not(v1));
        final int nv2 = table.ref(bdd.not(v2));
        // ( (v1 & !v2) | (v2 & !v1) )
        final int h1 = table.ref(bdd.and(v1, nv2, (short) 3));
        final int h2 = table.ref(bdd.and(v2, nv1, (short) 3));
        final int x1 = table.ref(bdd.or(h1, h2, (short) 3));
        // h1 and h2 are released once x1 holds the combined result.
        table.deref(h1);
        table.deref(h2);
        final int x2 = table.ref(bdd.xor(v1, v2, (short) 3));
        Assert.assertEquals("BDD canonicity (xor)", x1, x2);
        // The xor of two variables takes two nodes.
        Assert.assertEquals("NodeCount (xor)", 2, table.nodeCount(x2));
    }

    @Test
    public void testOperationIff() {
        BDDTable table = new BDDTable(true);
        AlgPBDD bdd = new AlgPBDD(table);
        final int v1 = bdd.createVar(1);
        final int v2 = bdd.createVar(2);
        // (v1 == v2) == ((v1 & v2) | (!v1 & !v2))
        final int n1 = table.ref(bdd.and(v1, v2, (short) 3)); // v1&v2
        // (v1&v2) | (!v1 & !v2)
        final int b1 = table.ref(bdd.or(n1, bdd.and(bdd.not(v1), bdd.not(v2), (short) 3),
                (short) 3));
        final int b2 = bdd.biimp(v1, v2, (short) 3);
        Assert.assertEquals("BDD canonicity (iff)", b1, b2);
    }

    @Test
    public void testOperationNAnd() {
        BDDTable table = new BDDTable(true);
        AlgPBDD bdd = new AlgPBDD(table);
        // not(v1 & v2) == nand(v1, v2)
        final int v1 = bdd.createVar(1);
        final int v2 = bdd.createVar(2);
        // not(v1 & v2)
        final int a1 = table.ref(bdd.and(v1, v2, (short) 3));
        final int na1 = table.ref(bdd.not(a1));
        table.deref(a1);
        // nand(v1, v2)
        final int na2 = table.ref(bdd.nand(v1, v2, (short) 3));
        Assert.assertEquals("BDD canonicity (nand)", na1, na2);
    }

    @Test
    public void testOperationNOr() {
        BDDTable table = new BDDTable(true);
        AlgPBDD bdd = new AlgPBDD(table);
        // not(v1 | v2) == nor(v1, v2)
        final int v1 = bdd.createVar(1);
        final int v2 = bdd.createVar(2);
        // not(v1 | v2)
        final int o1 = table.ref(bdd.or(v1, v2, (short) 3));
        final int no1 = table.ref(bdd.not(o1));
        table.deref(o1);
        // nor(v1, v2)
        final int no2 = table.ref(bdd.nor(v1, v2, (short) 3));
        Assert.assertEquals("BDD canonicity (nor)", no1, no2);
        Assert.assertEquals("Workset stack should be empty", 0, table.work_stack_tos);
    }

    @Test
    public void testOperationITE() {
        BDDTable table = new BDDTable(true);
        AlgPBDD bdd = new AlgPBDD(table);
        final int v1 = bdd.createVar(1);
        final int v2 = bdd.createVar(2);
        // Each assertion rewrites an operator as ite(f, g, h), meaning g where f holds and h
        // elsewhere, in both argument orders.
        Assert.assertEquals("jdd.and(v1,v2) != jdd.ite(v1,v2,0)", bdd.and(v1, v2, (short) 3), bdd.ite(v1, v2,
                table._zero, (short) 3));
        Assert.assertEquals("jdd.and(v2,v1) != jdd.ite(v2,v1,0)", bdd.and(v2, v1, (short) 3), bdd.ite(v2, v1,
                table._zero, (short) 3));
        Assert.assertEquals("jdd.or(v1,v2) != jdd.ite(v1,1,v2)", bdd.or(v1, v2, (short) 3), bdd.ite(v1, table._one, v2,
                (short) 3));
        Assert.assertEquals("jdd.or(v2,v1) != jdd.ite(v2,1,v1)", bdd.or(v2, v1, (short) 3), bdd.ite(v2, table._one, v1,
                (short) 3));
        Assert.assertEquals("jdd.xor(v1,v2) != jdd.ite(v1,jdd.not(v2), v2)", bdd.xor(v1, v2, (short) 3), bdd.ite(v1,
                bdd.not(v2), v2, (short) 3));
        Assert.assertEquals("jdd.xor(v2,v1) != jdd.ite(v2,jdd.not(v1), v1)", bdd.xor(v2, v1, (short) 3), bdd.ite(v2,
                bdd.not(v1), v1, (short) 3));
        // This call uses the ite form without the trailing short argument.
        Assert.assertEquals("jdd.not(v1) != jdd.ite(v1,0, 1 )", bdd.not(v1), bdd.ite(v1, table._zero, table._one));
        Assert.assertEquals("jdd.nor(v1,v2) != jdd.ite(v1, 0, jdd.not(v2))", bdd.nor(v1, v2, (short) 3), bdd.ite(v1,
                table._zero, bdd.not(v2), (short) 3));
        Assert.assertEquals("jdd.nor(v2,v1) != jdd.ite(v2, 0, jdd.not(v1))", bdd.nor(v2, v1, (short) 3), bdd.ite(v2,
                table._zero, bdd.not(v1), (short) 3));
        Assert.assertEquals("jdd.biimp(v1,v2) != jdd.ite(v1,v2, jdd.not(v2))", bdd.biimp(v1, v2, (short) 3),
                bdd.ite(v1, v2, bdd.not(v2), (short) 3));
        Assert.assertEquals("jdd.biimp(v2,v1) != jdd.ite(v2,v1, jdd.not(v1))", bdd.biimp(v2, v1, (short) 3),
                bdd.ite(v2, v1, bdd.not(v1), (short) 3));
        Assert.assertEquals("jdd.nand(v1,v2) != jdd.ite(v1,jdd.not(v2), 1 )", bdd.nand(v1, v2, (short) 3), bdd.ite(v1,
                bdd.not(v2), table._one, (short) 3));
        Assert.assertEquals("jdd.nand(v2,v1) != jdd.ite(v2,jdd.not(v1), 1 )", bdd.nand(v2, v1, (short) 3), bdd.ite(v2,
                bdd.not(v1), table._one, (short) 3));
        // Many nested operations ran here, so the stack check covers their pushes and pops
        // together.
        Assert.assertEquals("Workset stack should be empty", 0, table.work_stack_tos);
    }
}

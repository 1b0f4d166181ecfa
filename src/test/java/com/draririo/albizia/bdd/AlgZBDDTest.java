/*
 * Exercises zero-suppressed BDD operations on families of sets over two variables, x1 and x2. Each
 * test builds the empty family, the base family {∅} and the singletons {{x1}} and {{x2}} through
 * change, then combines them with union, intersect and diff. It compares the resulting handles
 * with table constants and with nodes built by mk. Equal handles stand for equal families, so the
 * table must give one handle per distinct node. The two debug methods have no @Test annotation and
 * only print the table after each step.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.test.TestAlbi;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test class for ZBDD algorithms.
 */
public class AlgZBDDTest extends TestAlbi {

    /**
     * Prints handles for c={{x1}}, d={{x2}} and their union, intersection and difference.
     */
    public void debugDisplay1() {
        trace("/* testDisplay1               */");
        BDDTable table = new BDDTable(true);
        AlgZBDD zdd = new AlgZBDD(table, true);

        int x1 = table.ref(zdd.createVar(1));
        int x2 = table.ref(zdd.createVar(2));

        int a = zdd.empty();
        int b = zdd.base();
        int c = zdd.change(b, x1);
        int d = zdd.change(b, x2);

        table.displayValidBDDs();
        table.displayAddress("a=", a);
        table.displayAddress("b=", b);
        table.displayAddress("c=", c);
        table.displayAddress("d=", d);
        // c+d
        int e = zdd.union(c, d);

        table.displayValidBDDs();
        table.displayAddress("e=", e);
        // c*d
        int f = zdd.intersect(c, d);

        table.displayValidBDDs();
        table.displayAddress("f=", f);
        // c-d
        int g = zdd.diff(c, d);

        table.displayValidBDDs();
        table.displayAddress("g=", g);
    }

    /**
     * Builds f={∅,{x1},{x2}} and g=f-c={∅,{x2}}, printing the table after each step.
     */
    public void debugDisplay2() {
        trace("/* testDisplay2               */");
        BDDTable table = new BDDTable(true);
        AlgZBDD zdd = new AlgZBDD(table, true);

        int x1 = table.ref(zdd.createVar(1));
        int x2 = table.ref(zdd.createVar(2));

        int a = zdd.empty();
        int b = zdd.base();
        int c = zdd.change(b, x1);
        int d = zdd.change(b, x2);

        table.displayValidBDDs();
        table.displayAddress("a=", a);
        table.displayAddress("b=", b);
        table.displayAddress("c=", c);
        table.displayAddress("d=", d);
        // c+d
        int e = zdd.union(c, d);

        table.displayValidBDDs();
        table.displayAddress("e=", e);
        // 1+c+d
        int f = zdd.union(b, e);

        table.displayValidBDDs();
        table.displayAddress("f=", f);
        // (1+c+d)-c
        int g = zdd.diff(f, c);

        table.displayValidBDDs();
        table.displayAddress("g=", g);
    }

    @Test
    public void testJDD() {

        BDDTable table = new BDDTable(true);
        AlgZBDD zdd = new AlgZBDD(table, true);

        int x1 = table.ref(zdd.createVar(1));
        int x2 = table.ref(zdd.createVar(2));

        int a = zdd.empty();
        int b = zdd.base();
        int c = zdd.change(b, x1);
        int d = zdd.change(b, x2);

        // c+d
        int e = zdd.union(c, d);
        // 1+c+d
        int f = zdd.union(b, e);
        // (1+c+d)-c
        int g = zdd.diff(f, c);

        // The empty family is the zero terminal, and {∅} is the one terminal.
        Assert.assertEquals("emptyset = 0", a, table._zero);
        Assert.assertEquals("base = 1", b, table._one);
        Assert.assertEquals("C", c, zdd.mk(x1, table._zero, table._one));
        Assert.assertEquals("D", d, zdd.mk(x2, table._zero, table._one));
        // e={{x1},{x2}} has x1 on top: the branch without x1 leaves d, and the branch with x1
        // leaves {∅}.
        Assert.assertEquals("E", zdd._table.getPolarizedF0(e), d);
        Assert.assertEquals("E", zdd._table.getPolarizedF1(e), table._one);
        // tmp has both children equal to {∅}, so it is the family {∅,{x2}}, which is what f-c must
        // equal.
        int tmp = zdd.mk(x2, table._one, table._one);

        Assert.assertEquals("F", zdd._table.getPolarizedF0(f), tmp);
        Assert.assertEquals("F", zdd._table.getPolarizedF1(f), table._one);
        Assert.assertEquals("G", g, tmp);

        // intersect table
        Assert.assertEquals("intersect (1)", zdd.intersect(a, b), a);
        Assert.assertEquals("intersect (2)", zdd.intersect(a, a), a);

        Assert.assertEquals("intersect (3)", zdd.intersect(b, b), b);
        Assert.assertEquals("intersect (4)", zdd.intersect(c, e), c);

        // e∩f is e since f contains both singletons, and e∩g keeps only {x2}, which is d.
        Assert.assertEquals("intersect (5)", zdd.intersect(e, f), e);
        Assert.assertEquals("intersect (6)", zdd.intersect(e, g), d);

        Assert.assertEquals("union (1)", zdd.union(a, a), a);
        Assert.assertEquals("union (2)", zdd.union(b, b), b);

        Assert.assertEquals("union (3)", zdd.union(a, b), b);

        // {∅,{x2}}∪{{x1},{x2}} rebuilds f.
        Assert.assertEquals("union (4)", zdd.union(g, e), f);

        Assert.assertEquals("diff (1)", zdd.diff(a, a), a);
        Assert.assertEquals("diff (2)", zdd.diff(b, b), a);

        Assert.assertEquals("diff (3)", zdd.diff(d, c), d);
        Assert.assertEquals("diff (4)", zdd.diff(c, d), c);

        Assert.assertEquals("diff (5)", zdd.diff(e, c), d);
        Assert.assertEquals("diff (6)", zdd.diff(e, d), c);

        Assert.assertEquals("diff (7)", zdd.diff(g, b), d);
        Assert.assertEquals("diff (8)", zdd.diff(g, d), b);

        // f-g leaves {{x1}}, which is c, and f-e leaves {∅}, which is b.
        Assert.assertEquals("diff (9)", zdd.diff(f, g), c);
        Assert.assertEquals("diff (10)", zdd.diff(f, e), b);

        // subset0
        Assert.assertEquals("subset0 (1)", zdd.subset0(b, x1), b);
        Assert.assertEquals("subset0 (2)", zdd.subset0(b, x2), b);
        Assert.assertEquals("subset0 (3)", zdd.subset0(d, x2), a);
        Assert.assertEquals("subset0 (4)", zdd.subset0(e, x2), c);

        // subset1
        Assert.assertEquals("subset1 (1)", zdd.subset1(b, x1), table._zero);
        Assert.assertEquals("subset1 (2)", zdd.subset1(b, x2), table._zero);
        Assert.assertEquals("subset1 (3)", zdd.subset1(d, x2), b);
        Assert.assertEquals("subset1 (4)", zdd.subset1(g, x2), b);
        Assert.assertEquals("subset1 (5)", zdd.subset1(g, x1), a);
        Assert.assertEquals("subset0 (6)", zdd.subset1(e, x2), b);
    }

    /**
     * f = {∅,{x1,x2}} has base as low child, so its handle is negated. Toggling x1 gives
     * {{x2},{x1}}.
     */
    @Test
    public void testChangeNegated() {
        BDDTable table = new BDDTable(true);
        AlgZBDD zdd = new AlgZBDD(table, true);

        int x1 = table.ref(zdd.createVar(1));
        int x2 = table.ref(zdd.createVar(2));

        int c = zdd.change(zdd.base(), x1);
        int d = zdd.change(zdd.base(), x2);
        // change(d, x1) is {{x1,x2}}, so f is {∅,{x1,x2}}.
        int f = zdd.union(zdd.base(), zdd.change(d, x1));

        Assert.assertTrue("negated", BDDTable.isNegate(f));
        // Toggling x1 maps ∅ to {x1} and {x1,x2} to {x2}, so the result must be c∪d even though
        // the input handle is negated.
        Assert.assertEquals("change", zdd.union(c, d), zdd.change(f, x1));
    }
}

/*
 * Implements zero-suppressed decision diagram operations on families of variable sets, with nodes
 * held as int handles in a shared BDDTable. Each operation recurses on the top variable of its
 * operands and rebuilds nodes through mk, so a node whose high branch is empty collapses to its
 * low branch. Results are memoized in the BDDCacheOperationAbstract under a per-operation tag.
 * Intermediate handles are pushed on the table's work_stack while sibling calls run and popped
 * before returning, so the stack must fit the recursion depth, which createVar keeps growing. Each
 * call first asks the BDDController whether to stop, and if so returns _zero.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.api.AlbiBDDCacheOperation;

public class AlgZBDD {

    protected BDDTable _table;

    protected BDDCacheOperationAbstract _operation;

    protected BDDController _ctrl;

    /**
     * Drives the work_stack size; starts at 1 and createVar adds one per variable.
     */
    protected int num_vars;

    /**
     * Uses a fresh table and a default cache.
     */
    AlgZBDD() {
        this(new BDDTable(), new BDDCacheOperation());
    }

    AlgZBDD(final BDDTable table) {
        this(table, false);
    }

    AlgZBDD(final BDDTable table, final boolean incremental) {
        this(table, new BDDCacheOperation(incremental));
    }

    public AlgZBDD(final BDDTable table, final BDDCacheOperationAbstract op) {
        _table = table;
        _operation = op;
        num_vars = 1;

        // The default controller never asks to stop, so operations run to completion until
        // setController replaces it.
        _ctrl = new BDDController() {

            @Override
            public boolean requestStop() {
                return false;
            }
        };
    }

    public BDDController getController() {
        return _ctrl;
    }

    public void setController(final BDDController controller) {
        // Null is rejected because every operation calls requestStop on the controller without a
        // check.
        if (controller == null) {
            throw new IllegalArgumentException();
        }
        _ctrl = controller;
    }

    /**
     * Applies the zero-suppression rule: a node whose high branch is the empty family adds
     * nothing, so its low branch is returned instead, e.g. mk(3, x, _zero) is x. Otherwise the
     * table is asked for the node (var, low, high), with var narrowed to short.
     */
    protected final int mk(final int var, final int low, final int high) {
        if (high == _table._zero) {
            return low;
        }
        return _table.add((short) var, low, high);
    }

    /**
     * Returns the family holding only {indice} and grows work_stack to at least 6 * num_vars + 1
     * slots, then half as much again. For example, the first call raises num_vars from 1 to 2, so
     * 13 slots are needed; a smaller stack is replaced by one of 19 with the old entries copied.
     */
    public int createVar(final int indice) {
        final int var = single(indice);
        num_vars++;
        final int need_stack_size = 2 * 3 * num_vars + 1;
        if (_table.work_stack.length < need_stack_size) {
            final int new_size = need_stack_size * 3 / 2;
            final int[] new_stack = new int[new_size];
            System.arraycopy(_table.work_stack, 0, new_stack, 0, _table.work_stack.length);
            _table.work_stack = new_stack;
        }

        return var;
    }

    /**
     * The family with no sets, used as the terminal for "nothing".
     */
    public final int empty() {
        return _table._zero;
    }

    /**
     * The family holding only the empty set.
     */
    public final int base() {
        return _table._one;
    }

    /**
     * A var node with an empty low branch and a base high branch, i.e. the family {{var}}.
     */
    public final int single(final int var) {
        return mk(var, _table._zero, _table._one);
    }

    /**
     * Returns the sets of zdd that contain var, with var removed from each. The recursion treats
     * lower variable numbers as nearer the root, so a top variable above var means var occurs
     * nowhere below. An equal top variable gives the high branch directly, and a smaller one
     * recurses into both branches.
     */
    public final int subset1(final int zdd, final int var) {
        final int result;

        if (_ctrl.requestStop()) {
            return _table._zero;
        }

        if (zdd == base()) {
            return empty();
        }
        if (zdd == empty()) {
            return empty();
        }

        final int zvar = _table.getVarP(zdd);

        if (zvar > var) {
            return empty();
        }
        if (zvar == var) {
            return _table.getPolarizedF1(zdd);
        }

        if (_operation.lookup(AlbiBDDCacheOperation.CACHE_SUBSET1, zdd, var, 0)) {
            return _operation.answer;
        }

        int f0, f1;

        // Each child result is pushed on work_stack so it stays there while the next recursion
        // runs; both are popped after mk.
        _table.work_stack[_table.work_stack_tos++] = f0 = subset1(_table.getPolarizedF0(zdd), var);
        _table.work_stack[_table.work_stack_tos++] = f1 = subset1(_table.getPolarizedF1(zdd), var);
        result = mk(zvar, f0, f1);
        // Results are cached only when no stop is requested, since a stopped recursion may have
        // returned _zero for parts it never computed.
        if (!_ctrl.requestStop()) {
            _operation.insert(AlbiBDDCacheOperation.CACHE_SUBSET1, zdd, var, 0, result);
        }
        _table.work_stack_tos -= 2;
        return result;
    }

    /**
     * Returns the sets of zdd that lack var. base keeps its empty set, and when the top variable
     * is above var no set contains var, so zdd comes back unchanged.
     */
    public final int subset0(final int zdd, final int var) {
        final int result;

        if (_ctrl.requestStop()) {
            return _table._zero;
        }

        if (zdd == base()) {
            return base();
        }
        if (zdd == empty()) {
            return empty();
        }

        final int zvar = _table.getVarP(zdd);

        if (zvar > var) {
            return zdd;
        }
        if (zvar == var) {
            return _table.getPolarizedF0(zdd);
        }

        if (_operation.lookup(AlbiBDDCacheOperation.CACHE_SUBSET0, zdd, var, 0)) {
            return _operation.answer;
        }

        int f0, f1;

        _table.work_stack[_table.work_stack_tos++] = f0 = subset0(_table.getPolarizedF0(zdd), var);
        _table.work_stack[_table.work_stack_tos++] = f1 = subset0(_table.getPolarizedF1(zdd), var);
        result = mk(zvar, f0, f1);
        if (!_ctrl.requestStop()) {
            _operation.insert(AlbiBDDCacheOperation.CACHE_SUBSET0, zdd, var, 0, result);
        }
        _table.work_stack_tos -= 2;
        return result;
    }

    /**
     * Toggles var in every set of zdd: sets with var lose it and sets without it gain it. For base
     * this gives {{var}}. When the top variable is greater, var is absent everywhere, so zdd
     * becomes the high branch of a new var node.
     */
    public final int change(final int zdd, final int var) {
        final int result;

        if (_ctrl.requestStop()) {
            return _table._zero;
        }

        if (zdd == base()) {
            return mk(var, empty(), base());
        }
        if (zdd == empty()) {
            return empty();
        }

        final int zvar = _table.getVar(BDDTable.address(zdd));

        if (zvar > var) {
            return mk(var, empty(), zdd);
        }
        // When the top node is var, toggling swaps its branches; a negated handle reads the
        // polarized children and a plain one reads F0 and F1 directly.
        if (zvar == var) {
            if (BDDTable.isNegate(zdd)) {
                return mk(var, _table.getPolarizedF1(zdd), _table.getPolarizedF0(zdd));
            } else {
                return mk(var, _table.getF1(zdd), _table.getF0(zdd));
            }
        }

        if (_operation.lookup(AlbiBDDCacheOperation.CACHE_CHANGE, zdd, var, 0)) {
            return _operation.answer;
        }

        int f0, f1;

        _table.work_stack[_table.work_stack_tos++] = f0 = change(_table.getPolarizedF0(zdd), var);
        _table.work_stack[_table.work_stack_tos++] = f1 = change(_table.getPolarizedF1(zdd), var);
        result = mk(zvar, f0, f1);
        if (!_ctrl.requestStop()) {
            _operation.insert(AlbiBDDCacheOperation.CACHE_CHANGE, zdd, var, 0, result);
        }
        _table.work_stack_tos -= 2;
        return result;
    }

    /**
     * Returns the sets found in either family. When one side is base, the empty set lies on the
     * other side's low-branch path, so it is merged there while the high branch is kept.
     */
    public final int union(final int _p, final int _q) {
        int p = _p;
        int q = _q;
        final int result;

        if (_ctrl.requestStop()) {
            return _table._zero;
        }

        if (p == q) {
            return p;
        }
        if (p == empty()) {
            return q;
        }
        if (q == empty()) {
            return p;
        }

        if (p == base()) {
            final int low;
            _table.work_stack[_table.work_stack_tos++] = low = union(p, _table.getPolarizedF0(q));
            result = mk(_table.getVar(BDDTable.address(q)), low, _table.getPolarizedF1(q));
            _table.work_stack_tos -= 1;
            return result;
        }
        if (q == base()) {
            final int low;
            _table.work_stack[_table.work_stack_tos++] = low = union(_table.getPolarizedF0(p), q);
            result = mk(_table.getVar(BDDTable.address(p)), low, _table.getPolarizedF1(p));
            _table.work_stack_tos -= 1;
            return result;
        }

        // Swaps so p has the smaller top variable; the var1 < var2 branch relies on this order,
        // and union(a, b) and union(b, a) share a cache key when their top variables differ.
        if (_table.getVar(BDDTable.address(p)) > _table.getVar(BDDTable.address(q))) {
            p = _q;
            q = _p;
        }

        if (_operation.lookup(AlbiBDDCacheOperation.CACHE_UNION, p, q, 0)) {
            return _operation.answer;
        }

        final int var1 = _table.getVar(BDDTable.address(p));
        final int var2 = _table.getVar(BDDTable.address(q));

        int f0, f1;

        // When only p has var1, none of q's sets contain it, so q joins p's low branch and p's
        // high branch stays as is. With equal variables, the branches are merged pairwise.
        if (var1 < var2) {
            _table.work_stack[_table.work_stack_tos++] = f0 = union(_table.getPolarizedF0(p), q);
            result = mk(var1, f0, _table.getPolarizedF1(p));
            _table.work_stack_tos -= 1;
        } else {
            _table.work_stack[_table.work_stack_tos++] = f0 = union(_table.getPolarizedF0(p), _table.getPolarizedF0(q));
            _table.work_stack[_table.work_stack_tos++] = f1 = union(_table.getPolarizedF1(p), _table.getPolarizedF1(q));
            result = mk(var1, f0, f1);
            _table.work_stack_tos -= 2;
        }
        if (!_ctrl.requestStop()) {
            _operation.insert(AlbiBDDCacheOperation.CACHE_UNION, p, q, 0, result);
        }
        return result;
    }

    /**
     * Returns the sets common to both families. Against base only the empty set can be shared, and
     * it sits at the end of the other side's low branches, so the recursion follows F0 there.
     */
    public final int intersect(final int _p, final int _q) {
        int p = _p;
        int q = _q;
        int result;

        if (_ctrl.requestStop()) {
            return _table._zero;
        }

        if (p == empty() || q == empty()) {
            return empty();
        }
        if (q == p) {
            return p;
        }

        if (p == base()) {
            return intersect(p, _table.getPolarizedF0(q));
        }
        if (q == base()) {
            return intersect(_table.getPolarizedF0(p), q);
        }

        if (_table.getVar(BDDTable.address(p)) > _table.getVar(BDDTable.address(q))) {
            p = _q;
            q = _p;
        }

        if (_operation.lookup(AlbiBDDCacheOperation.CACHE_INTERSECT, p, q, 0)) {
            return _operation.answer;
        }

        int f0, f1;

        result = empty();

        final int var1 = _table.getVar(BDDTable.address(p));
        final int var2 = _table.getVar(BDDTable.address(q));

        // If only p has var1, every common set lacks it, so only p's low branch can match q and no
        // node is built.
        if (var1 < var2) {
            result = intersect(_table.getPolarizedF0(p), q);
        } else {
            _table.work_stack[_table.work_stack_tos++] = f0 = intersect(_table.getPolarizedF0(p),
                    _table.getPolarizedF0(q));
            _table.work_stack[_table.work_stack_tos++] = f1 = intersect(_table.getPolarizedF1(p),
                    _table.getPolarizedF1(q));
            result = mk(var1, f0, f1);
            _table.work_stack_tos -= 2;
        }

        if (!_ctrl.requestStop()) {
            _operation.insert(AlbiBDDCacheOperation.CACHE_INTERSECT, p, q, 0, result);
        }
        return result;
    }

    /**
     * Returns the sets of p that are not in q.
     */
    public final int diff(final int p, final int q) {
        int result;

        if (_ctrl.requestStop()) {
            return _table._zero;
        }

        if (p == empty() || p == q) {
            return 0;
        }
        if (q == empty()) {
            return p;
        }

        // When p is base, the empty set survives unless it turns up along q's low-branch path, so
        // the recursion walks q's F0.
        if (p == base()) {
            return diff(p, _table.getPolarizedF0(q));
        }
        // Removing base drops only the empty set, which lies at the end of p's low branches; p's
        // high branch is kept.
        if (q == base()) {
            final int low;
            _table.work_stack[_table.work_stack_tos++] = low = diff(_table.getPolarizedF0(p), q);
            result = mk(_table.getVar(BDDTable.address(p)), low, _table.getPolarizedF1(p));
            _table.work_stack_tos -= 1;
            return result;
        }

        final int var1 = _table.getVar(BDDTable.address(p));
        final int var2 = _table.getVar(BDDTable.address(q));

        // Sets of q that contain var2 cannot be in p, whose top variable is greater, so only q's
        // low branch matters.
        if (var1 > var2) {
            return diff(p, _table.getPolarizedF0(q));
        }

        if (_operation.lookup(AlbiBDDCacheOperation.CACHE_DIFF, p, q, 0)) {
            return _operation.answer;
        }

        int f0, f1;

        result = empty();

        if (var1 < var2) {
            _table.work_stack[_table.work_stack_tos++] = f0 = diff(_table.getPolarizedF0(p), q);
            result = mk(var1, f0, _table.getPolarizedF1(p));
            _table.work_stack_tos -= 1;
        } else {
            _table.work_stack[_table.work_stack_tos++] = f0 = diff(_table.getPolarizedF0(p), _table.getPolarizedF0(q));
            _table.work_stack[_table.work_stack_tos++] = f1 = diff(_table.getPolarizedF1(p), _table.getPolarizedF1(q));
            result = mk(var1, f0, f1);
            _table.work_stack_tos -= 2;
        }

        if (!_ctrl.requestStop()) {
            _operation.insert(AlbiBDDCacheOperation.CACHE_DIFF, p, q, 0, result);
        }
        return result;

    }

    /**
     * Keeps the sets of p that contain no set of q. base in q is a subset of everything, so
     * nothing survives, and p equal to q removes each set through itself.
     */
    public final int without(final int p, final int q) {
        final int result;

        if (_ctrl.requestStop()) {
            return _table._zero;
        }

        if (p == empty()) {
            return empty();
        }
        if (q == empty()) {
            return p;
        }

        if (p == q) {
            return empty();
        }
        if (q == base()) {
            return empty();
        }

        if (p == base()) {
            return without(p, _table.getPolarizedF0(q));
        }

        final int var1 = _table.getVar(BDDTable.address(p));
        final int var2 = _table.getVar(BDDTable.address(q));

        // q's sets with var2 hold a variable that no set of p has, so they cannot be subsets and
        // are dropped.
        if (var1 > var2) {
            return without(p, _table.getPolarizedF0(q));
        }

        if (_operation.lookup(AlbiBDDCacheOperation.CACHE_WITHOUT, p, q, 0)) {
            return _operation.answer;
        }

        int f0, f1;

        // var1 appears in no set of q, so both of p's branches are filtered against all of q.
        if (var1 < var2) {
            _table.work_stack[_table.work_stack_tos++] = f0 = without(_table.getPolarizedF0(p), q);
            _table.work_stack[_table.work_stack_tos++] = f1 = without(_table.getPolarizedF1(p), q);
            result = mk(var1, f0, f1);
            _table.work_stack_tos -= 2;
        } else {
            /* same variable */
            int tmp;
            // A set of p that contains var1 is removed if, with var1 dropped, it covers a set of q
            // with or without var1. So its high branch is filtered against the union of q's
            // branches, and the low branch only against q's low branch. tmp is pushed too, so
            // three slots are popped.
            _table.work_stack[_table.work_stack_tos++] = tmp = union(_table.getPolarizedF1(q), _table.getPolarizedF0(q));
            _table.work_stack[_table.work_stack_tos++] = f1 = without(_table.getPolarizedF1(p), tmp);
            _table.work_stack[_table.work_stack_tos++] = f0 = without(_table.getPolarizedF0(p), _table.getPolarizedF0(q));
            result = mk(var1, f0, f1);
            _table.work_stack_tos -= 3;
        }
        if (!_ctrl.requestStop()) {
            _operation.insert(AlbiBDDCacheOperation.CACHE_WITHOUT, p, q, 0, result);
        }
        return result;
    }
}

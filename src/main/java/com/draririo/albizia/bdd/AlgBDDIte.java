/*
 * Expresses and, or, xor and imp as calls to the inherited ite_rec, so these operations share its
 * reductions and its ITE cache entries rather than the separate recursions in AlgBDD. The
 * inherited nand, nor and biimp negate these overrides. Each method pushes both operands on the
 * table work stack before the call and pops them after it.
 */
package com.draririo.albizia.bdd;

public class AlgBDDIte extends AlgBDD{

	AlgBDDIte() {
		super();
	}
	AlgBDDIte(BDDTable table) {
		super(table);
	}
	public AlgBDDIte(BDDTable table,BDDCacheOperationAbstract operation) {
		super(table,operation);
	}

	@Override
	public int and(int u1, int u2) {
		int ret;
		_table.work_stack[_table.work_stack_tos++] =u1;//push
		_table.work_stack[_table.work_stack_tos++] =u2;//push
		ret =  ite_rec(u1, u2, _table._zero);
		_table.work_stack_tos-=2;//pop
		return  ret;
	}
	@Override
	public int or(int u1, int u2) {
		int ret;
		_table.work_stack[_table.work_stack_tos++] =u1;//push
		_table.work_stack[_table.work_stack_tos++] =u2;//push
		ret =  ite_rec(u1, _table._one, u2);
		_table.work_stack_tos-=2;//pop
		return  ret;
	}
	@Override
	public int xor(int u1, int u2) {
		int ret;
		_table.work_stack[_table.work_stack_tos++] =u1;//push
		_table.work_stack[_table.work_stack_tos++] =u2;//push
		// u1 ? not u2 : u2 is true exactly when u1 and u2 differ.
		ret =  ite_rec(u1, BDDTable.negate(u2), u2);
		_table.work_stack_tos-=2;//pop
		return ret;
	}
	@Override
	public int imp(int u1, int u2) {
		int ret;
		_table.work_stack[_table.work_stack_tos++] =u1;//push
		_table.work_stack[_table.work_stack_tos++] =u2;//push
		// u1 ? u2 : 1 is false only when u1 holds and u2 does not.
		ret =  ite_rec( u1, u2, _table._one);
		_table.work_stack_tos-=2;//pop
		return ret;
	}
}

package com.draririo.albizia.bdd;

import com.draririo.albizia.api.AlbiBDDCacheOperation;

/**
 * The PBDD algorithm are the improved BDD algorithm containing
 * support for biimp (xor, nand, nor etc.). The maxOrder parameter
 * is a trunction used to restricion the maximum size of the ANDs.
 * Each step along a high branch lowers the remaining order by one;
 * when the order reaches zero only low branches are followed.
 */
public class AlgPBDD extends AlgBDD {
	AlgPBDD() {
		super();
	}
	AlgPBDD(BDDTable table) {
		super(table);
	}
	public AlgPBDD(BDDTable table, BDDCacheOperationAbstract operation) {
		super(table, operation);
	}
	/**
	 * Logical and.
	 * @param u1 first operand
	 * @param u2 second operand
	 * @return u1 and u2
	 */
	public int and(int u1, int u2, short maxOrder) {
		   
		// keep the operands on the work stack
	    _table.work_stack[_table.work_stack_tos++] = u1;
	    _table.work_stack[_table.work_stack_tos++] = u2;
	    
	    int ret = pbdd_and_rec(u1, u2, maxOrder);
	    
	    // Pops exactly the two operands pushed above; pushes and pops must stay in step.
	    _table.work_stack_tos -= 2;
	    return ret;
	}
	
	public int nand(int u1, int u2, short maxOrder) {
	    // The negation comes after truncation: terms beyond maxOrder are dropped from the and,
	    // then the result is complemented.
	    return BDDTable.negate(and(u1,u2, maxOrder));
	}
	
	private final int pbdd_and_rec(int u1, int u2, short maxOrder) {
		int ret;
		int hg;
	    
		// A stop request unwinds the recursion by returning zero at every level.
		if (_ctrl.requestStop()) {
			return _table._zero;
		}
		
	    if (u1 == _table._zero || u2 == _table._zero)
	        return _table._zero;
	    // A constant-one operand still goes through truncation, since the other operand may hold
	    // terms above maxOrder.
	    if (u1 == _table._one)
	        return pbdd_truncated_rec(u2, maxOrder);
	    if (u2 == _table._one)
	        return pbdd_truncated_rec(u1, maxOrder);
	    if (u1 == u2)
	        return pbdd_truncated_rec(u2, maxOrder);

	    if (maxOrder == 0) {
	    	// when the order is zero only the low branches of both nodes are followed
	    	return pbdd_and_rec(_table.getPolarizedF0(u1), _table.getPolarizedF0(u2), (short)0);
	    	
	    } else {
		    int v = _table.getVar(BDDTable.address(u1));
		    // The operand with the smaller variable comes first, so and(a,b) and and(b,a) hit the
		    // same cache key.
		    if (v > _table.getVar(BDDTable.address(u2))) {
		        // swap
		        v = u1;
		        u1 = u2;
		        u2 = v;
		 	    // v served as the swap temporary and must be read again.
		 	    v = _table.getVar(BDDTable.address(u1));
		    }
		    // Tag 19 keeps these entries apart from truncation entries (23); maxOrder is in the
		    // key because the same pair at another order gives another result.
		    if (_operation.lookup(AlbiBDDCacheOperation.CACHE_PAND, u1, u2, maxOrder)) {
		        return _operation.answer;
		    }

		    // u1 and u2 have the same variable: descend into both
		    if (v == _table.getVar(BDDTable.address(u2))) {
		    	// Each partial result goes on the work stack so it survives any collection
		    	// triggered by the other branch or by mk.
		    	ret = _table.work_stack[_table.work_stack_tos++] = pbdd_and_rec(_table.getPolarizedF0(u1), _table.getPolarizedF0(u2), maxOrder);
		    	hg = _table.work_stack[_table.work_stack_tos++] = pbdd_and_rec(_table.getPolarizedF1(u1), _table.getPolarizedF1(u2), (short)(maxOrder -1));
		    } else {
		    	// The top variable of u2 comes later, so u2 does not depend on v and passes
		    	// unchanged into both branches.
		    	ret = _table.work_stack[_table.work_stack_tos++] = pbdd_and_rec(_table.getPolarizedF0(u1), u2, maxOrder);
			    hg = _table.work_stack[_table.work_stack_tos++] = pbdd_and_rec(_table.getPolarizedF1(u1), u2, (short)(maxOrder -1));
		    }
		    // Equal branches need no node.
		    if (ret != hg) {
			    ret = mk(v, ret, hg);
		    }
		    if (!_ctrl.requestStop())
			    _operation.insert(AlbiBDDCacheOperation.CACHE_PAND, u1, u2, maxOrder, ret);
		    // Pops the two partial results after the cache entry is stored.
		    _table.work_stack_tos -= 2;
		    return ret;
	    }
	}

	/**
	 * Truncate BDD
	 */
	public int truncated(int u, short maxOrder) {
		// keep the operand on the work stack
	    _table.work_stack[_table.work_stack_tos++] = u;
	    
	    int ret = pbdd_truncated_rec(u, maxOrder);
	    
	    _table.work_stack_tos--;
	    return ret;
		
	}
	
	/**
	 * Follows the low branches down to a terminal.
	 */
	private final int pbdd_getF0(int u) {
		// Unlike the other walks, this one neither checks for a stop request nor uses the cache.
		if (u == _table._zero) return _table._zero;
		if (u == _table._one) return _table._one;
		
		return pbdd_getF0(_table.getPolarizedF0(u));
	}
	
	/**
	 * Trunction stop when order zero is reached
	 */
	private final int pbdd_truncated_rec(int u, short maxOrder) {

		if (_ctrl.requestStop()) {
			return _table._zero;
		}
		if (u == _table._zero) return _table._zero;
	    if (u == _table._one) return _table._one;
	    	     
		if (maxOrder == 0) {
			// order is zero only take low branch until 0 or 1
			return pbdd_getF0(_table.getPolarizedF0(u));
		} else {
		    // Tag 23 uses a dummy second operand 0; maxOrder is part of the key.
		    if (_operation.lookup(AlbiBDDCacheOperation.CACHE_PTRUNCATED, u, 0, maxOrder)) {
		        return _operation.answer;
		    }
		    int ret = _table.work_stack[_table.work_stack_tos++] = 
		    	pbdd_truncated_rec(_table.getPolarizedF0(u), maxOrder);
		    // The high branch spends one unit of order. Example: truncated(v1 and v2 and v3, 2)
		    // goes high at v1 (order 1) and v2 (order 0); at v3 only its low branch, zero,
		    // remains.
		    int hg =  _table.work_stack[_table.work_stack_tos++] = 
		    	pbdd_truncated_rec(_table.getPolarizedF1(u), (short)(maxOrder-1));
		    if (ret != hg) {
		  	    ret = mk(_table.getVarP(u), ret, hg);
		    }
		    if (!_ctrl.requestStop())
			    _operation.insert(AlbiBDDCacheOperation.CACHE_PTRUNCATED, u, 0, maxOrder, ret);
			_table.work_stack_tos -= 2;
		    return ret;
	    }
	
	}
	
	/**
	 * Logical or.
	 * @param u1 fist operand
	 * @param u2 second operator
	 * @return u1 or u2
	 * @see BDDTable 
	 */
	public int or(int u1, int u2, short maxOrder) {
	    _table.work_stack[_table.work_stack_tos++] = u1;
	    _table.work_stack[_table.work_stack_tos++] = u2;
	    // De Morgan: u1 or u2 = not(not u1 and not u2), so the order limit applies to the and of
	    // the negated operands.
	    int ret = BDDTable.negate(pbdd_and_rec(BDDTable.negate(u1), BDDTable.negate(u2), maxOrder));

	    _table.work_stack_tos -= 2;
	    return ret;		
	}
	public int nor(int u1, int u2, short maxOrder) {
	    return BDDTable.negate(or(u1,u2, maxOrder));
	}

	/**
	 * Logical xor.
	 * @param u1 first operand
	 * @param u2 second operand
	 * @return u1 xor u2
	 */
	public int xor(int u1, int u2, short maxOrder) {
		// keep the operands on the work stack
	    _table.work_stack[_table.work_stack_tos++] = u1;
	    _table.work_stack[_table.work_stack_tos++] = u2;
	  
	    // Xor = not(not(u1 and not u2) and not(not u1 and u2)), with the or written by De Morgan;
	    // ret1 and ret2 stay on the stack during the final and.
	    int ret1 = _table.work_stack[_table.work_stack_tos++] = pbdd_and_rec(u1, BDDTable.negate(u2), maxOrder);
	    int ret2 = _table.work_stack[_table.work_stack_tos++] = pbdd_and_rec(BDDTable.negate(u1), u2, maxOrder);
	    int ret = BDDTable.negate(pbdd_and_rec(BDDTable.negate(ret1), BDDTable.negate(ret2), maxOrder));

	    // Two operands plus two partial results.
	    _table.work_stack_tos -= 4;
	    return ret;
	    
	}

	/**
	 * Biimplication.
	 * u1 <-> u2.
	 * @param u1 first operand
	 * @param u2 second operand
	 * @return if u1 then u2 else not u2
	 */
	public int biimp(int u1, int u2, short maxOrder) {
	 	// Negates after truncation, as nand and nor do.
	 	return BDDTable.negate(xor(u1,u2, maxOrder));
	}

	/**
	 * Implication.
	 * U1 impl u2.
	 * @param u1 fist operand
	 * @param u2 second operand
	 * @return u1 impl u2
	 */
	public int imp(int u1, int u2, short maxOrder) {
		return or(BDDTable.negate(u1), u2, maxOrder);
	}
	
	
	/**
	 * Logical if then else
	 * ITE(f,g,h) = (f * g) + (-f * h)
	 * @param f tree
	 * @param g high
	 * @param h low
	 * @return if tree then high else low
	 */
	public int ite(int f, int g, int h, short maxOrder) {   // f then g else h
	    _table.work_stack[_table.work_stack_tos++] = f;
	    _table.work_stack[_table.work_stack_tos++] = g;
	    _table.work_stack[_table.work_stack_tos++] = h;
	    
	    int  ret1 =  _table.work_stack[_table.work_stack_tos++] = pbdd_and_rec(f, g, maxOrder);
	    int  ret2 =  _table.work_stack[_table.work_stack_tos++] = pbdd_and_rec(BDDTable.negate(f), h, maxOrder);
	    // The or of both halves, written by De Morgan as in or().
	    int  ret = BDDTable.negate(pbdd_and_rec(BDDTable.negate(ret1), BDDTable.negate(ret2), maxOrder));

	    // Three operands plus two partial results.
	    _table.work_stack_tos -= 5;
	    return ret;
	}

	
}

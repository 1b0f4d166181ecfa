package com.draririo.albizia.bdd;

/**
 * Operations on BDD nodes stored in _table, memoized in _operation. A node is an int, and
 * BDDTable.negate flips an edge's polarity. Operands and partial results stay on _table.work_stack
 * between a push and its matching pop, and every path restores work_stack_tos.
 */
public class AlgBDD {
	protected BDDTable _table;
	protected BDDCacheOperationAbstract _operation;
	protected BDDController _ctrl;
	/**
	 * Represent the number of variables allowed to be use with this AlgBDD
	 * instance.
	 */
	protected int num_vars;

	AlgBDD() {
		this(new BDDTable(true), new BDDCacheOperation(true));
	}

	AlgBDD(BDDTable table) {
		this(table, new BDDCacheOperation(true));
	}

	public AlgBDD(BDDTable table,BDDCacheOperationAbstract operation) {
		_table = table;
		_operation =operation;
		num_vars = 0;
		// By default the controller never asks to stop.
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
	public void setController(BDDController ctrl) {
		// Null is rejected so every recursion can call requestStop without a check.
		if(ctrl == null) {
			throw new IllegalArgumentException();
		}
		_ctrl = ctrl;
	}

	/**
	 * Sets the number of variables and grows the work stack if it is too
	 * small for them.
	 *
	 * @param nbrVar
	 */
	public void assureNbrVar(int nbrVar) {
		num_vars = nbrVar;
		// Example: nbrVar 10 needs 61 slots. A shorter stack grows to 91 and keeps its contents.
		// The stack never shrinks.
		int need = 6*num_vars+1;
		if(_table.work_stack.length < need) {
			int new_size = need * 3/2;
			int[] new_stack =  new int[new_size];
			System.arraycopy(_table.work_stack, 0, new_stack, 0, _table.work_stack.length);
			_table.work_stack =new_stack;
		}
	}

	/**
	 * Creates a BDD variable with the specified index, which is used to refer
	 * to this variable.
	 *
	 * @param indice
	 *            A variable index. Two BDD variables are the same if and
	 *            only if their indices are the same.
	 * @return the BDD node of the variable.
	 */
	public int createVar(int indice) {
		int var = mk(indice, _table._zero, _table._one);
		_table.saturate(var);
		return var;
	}

	public int mk(int i, int f0, int f1) {
		// Equal children would make a redundant node, so the child itself is returned and the BDD
		// stays reduced.
		if (f0 == f1) {
			return f0;
		}

		// The index is narrowed to short, so it must fit in that range.
		return _table.add((short) i, f0, f1);
	}

	/**
	 * Builds the conjunction of the flagged indices, from the highest index upward so the smallest
	 * ends on top. The loop visits indices len-1 down to 0, with len = v.length.
	 */
	final int cube(boolean[] v) {
		int var;
		int res = 1 /* one */;

		int len = v.length;
		for (int n = 0; n < len; n++) {
			var = len - n - 1;
			if (v[var]) { //var is present
				_table.work_stack[_table.work_stack_tos++] = res; //push
				res = mk(var, 0/* zero */, res);
				_table.work_stack_tos--; //pop
			}
		}
		return res;
	}
	/**
	 * Every index below min(v.length, num_vars) appears, positive where flagged. Example: v =
	 * {true, false} with num_vars 2 gives x0 AND NOT x1.
	 */
	final int minterm(boolean[] v) {
		int var;
		int res = 1 /* one */;

		int len = Math.min(v.length, num_vars);
		for (int n = 0; n < len ; n++) {
			var = len - n - 1;
			_table.work_stack[_table.work_stack_tos++] = res; //push

			if (v[var]) { //var is present
				res = mk(var, 0/* zero */, res);
			} else { //var is not present.
				res = mk(var, res, 0/* zero */);
			}
			_table.work_stack_tos--; //pop
		}
		return res;
	}
	/**
	 * Returns a BDD representing the Boolean expression "if f then g else h"
	 *
	 * @param f The first operand
	 * @param g The second operand
	 * @param h The third operand
	 * @return a BDD representing the Boolean expression "if f then g else h"
	 */
	public int ite(int f, int g, int h) {
		int ret;
		_table.work_stack[_table.work_stack_tos++] =f;//push
		_table.work_stack[_table.work_stack_tos++] =g;//push
		_table.work_stack[_table.work_stack_tos++] =h;//push
		ret = ite_rec(f, g, h);
		_table.work_stack_tos-=3;//pop
		return ret;
	}
	protected final int ite_rec(int f, int g, int h) {
		// After a stop request every pending call returns _zero, so the final result is not the
		// true one.
		if(_ctrl.requestStop()) return _table._zero;
		// direct reduction rules
		if (f==_table._one) return g;
		if (f==_table._zero) return h;

		int ret;

		boolean nr = false;

		// Normalizes so f and g are not negated: ite(NOT f,g,h) = ite(f,h,g), and ite(f,NOT g,NOT
		// h) = NOT ite(f,g,h), noted in nr. Equivalent triples then share one cache entry.
		if (BDDTable.isNegate(f)) {
			f = BDDTable.negate(f);
			if (BDDTable.isNegate(h)) {
				nr = true;
				int temp = h;
				h = BDDTable.negate(g);
				g = BDDTable.negate(temp);

			} else {
				int temp = h;
				h = g;
				g = temp;
			}
		} else {
			if (BDDTable.isNegate(g)) {
				nr = true;
				h = BDDTable.negate(h);
				g = BDDTable.negate(g);
			}
		}

		// ite(f,f,h) = ite(f,1,h) = NOT ite(f,0,NOT h). Written this way, g stays a non-negated
		// constant.
		if (g==f) {nr=!nr; g=_table._zero; h = BDDTable.negate(h);}

		// ite(f,g,f) = ite(f,g,0) and ite(f,g,NOT f) = ite(f,g,1).
		if (h==f) h=_table._zero;
		else if (h == BDDTable.negate(f)) h = _table._one;

		if (g==h) ret = g;
		else if (g==_table._zero && h==_table._one) ret = BDDTable.negate(f);
		else {
			if(_operation.lookupITE(f, g, h)){  //check the ite computed table
				ret = _operation.answer;
			}else
			{
				int r, t, fTv, fFv, gTv, gFv, hTv, hFv;
				int v;

				// f and g are non-negated here, but h may be negated, so only h goes through
				// address.
				fTv = _table.getVar(f);
				gTv = _table.getVar(g);
				hTv = _table.getVar(BDDTable.address(h));

				/* compute the smallest variable */
				v = fTv;
				// A variable of 0 from g or h never lowers v.
				if (gTv != 0 && gTv < v) v = gTv;
				if (hTv != 0 && hTv < v) v = hTv;
				// When h is constant or does not test v, both cofactors of h are h itself.
				if (h==_table._one || h==_table._zero || hTv!=v) {
					hFv = hTv = h;
				} else {
					// The cofactors of a negated h are its negated children.
					if(BDDTable.isNegate(h)) {
						hFv=BDDTable.negate(_table.getF0(BDDTable.address(h)));
						hTv=BDDTable.negate(_table.getF1(BDDTable.address(h)));
					}else {
						hFv=_table.getF0(h);
						hTv=_table.getF1(h);
					}
				}

				// r stays on the work stack while t is computed.
				r = _table.work_stack[_table.work_stack_tos++] = ite_rec(fTv==v?_table.getF0(f):f,
						gTv==v?_table.getF0(g):g, hFv); // push
				t = _table.work_stack[_table.work_stack_tos++] = ite_rec(fTv==v?_table.getF1(f):f,
						gTv==v?_table.getF1(g):g, hTv); // push
				if(r==t) {
					ret = r;
				}else {
					ret = mk(v, r, t);
				}
				// The cache keeps the normalized triple and the result before nr is applied. A hit
				// at the lookup above gets nr applied the same way below.
				if(!_ctrl.requestStop())
					_operation.insertITE(f, g, h, ret);
				_table.work_stack_tos-=2;//pop
			}
		}
		if(nr)
			ret = BDDTable.negate(ret);
		return ret;
	}
	public int and(int u1, int u2) {
		int ret;
		_table.work_stack[_table.work_stack_tos++] = u1;//push
		_table.work_stack[_table.work_stack_tos++] = u2;//push
		ret = and_rec(u1,u2);
		_table.work_stack_tos-=2;//pop
		return ret;
	}
	private final int and_rec(int u1, int u2)  {

		if(_ctrl.requestStop()) return _table._zero;

		if(u1==u2 || u2 == _table._one) return u1;
		if(u1==_table._zero || u2==_table._zero) return _table._zero;

		if(u1==_table._one) return u2;

		if(u1 == BDDTable.negate(u2)) return _table._zero;
		int f0,f1,ret;

		// address strips the negation before the variable lookup.
		int v =_table.getVar(BDDTable.address(u1));


		int v2 =_table.getVar(BDDTable.address(u2));
		// u1 always holds the operand with the smaller top variable, so when the variables differ
		// only u1 is split.
		if (v > v2) {
			ret = u1;
			u1 = u2;
			u2 = ret;
			v = _table.getVar(BDDTable.address(u1));
		}
		// Opcodes 3, 5, 7, 11, 13 and 17 key different operations in one cache and must stay
		// distinct.
		if(_operation.lookup(3 /* and */, u1, u2, 0)) return _operation.answer;

		if(v == _table.getVar(BDDTable.address(u2))) {
			// Polarized children are used because u1 or u2 may be negated edges.
			f0 = _table.work_stack[_table.work_stack_tos++] = and_rec(_table.getPolarizedF0(u1), _table.getPolarizedF0(u2)); //push
			f1 = _table.work_stack[_table.work_stack_tos++] = and_rec(_table.getPolarizedF1(u1), _table.getPolarizedF1(u2)); //push
		}else {
			f0 = _table.work_stack[_table.work_stack_tos++] = and_rec(_table.getPolarizedF0(u1), u2); //push
			f1 = _table.work_stack[_table.work_stack_tos++] = and_rec(_table.getPolarizedF1(u1), u2); //push
		}
		// mk is skipped when both branches agree.
		if(f0 != f1)
			f0 = mk(v,f0,f1);
		ret = f0;
		// A result built after a stop request may be partial, so it is not cached.
		if(!_ctrl.requestStop())
			_operation.insert(3 /* and */, u1, u2, 0, ret);
		_table.work_stack_tos-=2;//pop

		return ret;
	}
	private final int and_rec_original(int u1, int u2) {
		int f0,f1,ret;

		if(u1==u2) return u1;
		if(u1==_table._zero || u2==_table._zero) return _table._zero;
		if(u1==_table._one) return u2;
		if(u2==_table._one) return u1;

		if(u1 == BDDTable.negate(u2)) return _table._zero;

		if(_operation.lookup(3 /* and */, u1, u2, 0)) return _operation.answer;

		int v1 = _table.getVar(u1);
		int v2 = _table.getVar(u2);
		if(v1==v2) {
			f0 = _table.work_stack[_table.work_stack_tos++] = and_rec(_table.getPolarizedF0(u1), _table.getPolarizedF0(u2)); //push
			f1 = _table.work_stack[_table.work_stack_tos++] = and_rec(_table.getPolarizedF1(u1), _table.getPolarizedF1(u2)); //push
			ret = mk(v1, f0, f1);
		}else if(v1<v2) {
			f0 = _table.work_stack[_table.work_stack_tos++] = and_rec(_table.getPolarizedF0(u1), u2); //push
			f1 = _table.work_stack[_table.work_stack_tos++] = and_rec(_table.getPolarizedF1(u1), u2); //push
			ret = mk(v1, f0, f1);
		}else {
			f0 = _table.work_stack[_table.work_stack_tos++] = and_rec(u1, _table.getPolarizedF0(u2)); //push
			f1 = _table.work_stack[_table.work_stack_tos++] = and_rec(u1, _table.getPolarizedF1(u2)); //push
			ret = mk(v2, f0, f1);
		}
		_table.work_stack_tos-=2;//pop
		_operation.insert(3 /* and */, u1, u2, 0, ret);
		return ret;
	}
	public int nand(int u1, int u2) {
		return BDDTable.negate(and(u1,u2));
	}

	public int or(int u1, int u2) {
		int ret;
		_table.work_stack[_table.work_stack_tos++] =u1;//push
		_table.work_stack[_table.work_stack_tos++] =u2;//push
		ret = or_rec(u1,u2);
		_table.work_stack_tos-=2;//pop
		return ret;
	}
	private final int or_rec(int u1, int u2) {
		if(_ctrl.requestStop()) return _table._zero;

		if(u1==_table._one || u2==_table._one) return _table._one;
		if(u1==_table._zero || u1==u2) return u2;
		if(u2==_table._zero) return u1;

		if(u1 == BDDTable.negate(u2)) return _table._one;

		int f0,f1,ret;

		int v =_table.getVar(BDDTable.address(u1));


		int v2 =_table.getVar(BDDTable.address(u2));
		if (v > v2) {
			ret = u1;
			u1 = u2;
			u2 = ret;
			v = _table.getVar(BDDTable.address(u1));
		}
		if(_operation.lookup(5 /* or */, u1, u2, 0)) return _operation.answer;

		if(v == _table.getVar(BDDTable.address(u2))) {
			f0 = _table.work_stack[_table.work_stack_tos++] = or_rec(_table.getPolarizedF0(u1), _table.getPolarizedF0(u2)); //push
			f1 = _table.work_stack[_table.work_stack_tos++] = or_rec(_table.getPolarizedF1(u1), _table.getPolarizedF1(u2)); //push
		}else {
			f0 = _table.work_stack[_table.work_stack_tos++] = or_rec(_table.getPolarizedF0(u1), u2); //push
			f1 = _table.work_stack[_table.work_stack_tos++] = or_rec(_table.getPolarizedF1(u1), u2); //push
		}
		if(f0 != f1)
			f0 = mk(v,f0,f1);
		ret = f0;
		if(!_ctrl.requestStop())
			_operation.insert(5 /* or */, u1, u2, 0, ret);
		_table.work_stack_tos-=2;//pop

		return ret;
	}
	public int nor(int u1, int u2) {
		return BDDTable.negate(or(u1,u2));
	}

	public int xor(int u1, int u2) {
		int ret;
		_table.work_stack[_table.work_stack_tos++] =u1;//push
		_table.work_stack[_table.work_stack_tos++] =u2;//push
		ret = xor_rec(u1,u2);
		_table.work_stack_tos-=2;//pop
		return ret;
	}
	private final int xor_rec(int u1, int u2) {
		if(_ctrl.requestStop()) return _table._zero;

		if(u1==u2 ) return _table._zero;
		if(u1==_table._zero ) return u2;
		if(u2==_table._zero ) return u1;
		if(u1==_table._one  ) return BDDTable.negate(u2);
		if(u2==_table._one  ) return BDDTable.negate(u1);

		if(u1 == BDDTable.negate(u2)) return _table._one;


		int f0,f1,ret;

		int v =_table.getVar(BDDTable.address(u1));


		int v2 =_table.getVar(BDDTable.address(u2));
		if (v > v2) {
			ret = u1;
			u1 = u2;
			u2 = ret;
			v = _table.getVar(BDDTable.address(u1));
		}
		if(_operation.lookup(7 /* xor */, u1, u2, 0)) return _operation.answer;

		if(v == _table.getVar(BDDTable.address(u2))) {
			f0 = _table.work_stack[_table.work_stack_tos++] = xor_rec(_table.getPolarizedF0(u1), _table.getPolarizedF0(u2)); //push
			f1 = _table.work_stack[_table.work_stack_tos++] = xor_rec(_table.getPolarizedF1(u1), _table.getPolarizedF1(u2)); //push
		}else {
			f0 = _table.work_stack[_table.work_stack_tos++] = xor_rec(_table.getPolarizedF0(u1), u2); //push
			f1 = _table.work_stack[_table.work_stack_tos++] = xor_rec(_table.getPolarizedF1(u1), u2); //push
		}
		if(f0 != f1)
			f0 = mk(v,f0,f1);
		ret = f0;
		if(!_ctrl.requestStop())
			_operation.insert(7 /* xor */, u1, u2, 0, ret);
		_table.work_stack_tos-=2;//pop

		return ret;
	}
	public int biimp(int u1, int u2) {
		// Equivalence is the negation of xor.
		return BDDTable.negate(xor(u1,u2));
	}

	public int imp(int u1, int u2) {
		// u1 implies u2 is NOT u1 OR u2.
		return or(BDDTable.negate(u1), u2);
	}

	public int not(int u1) {
		return BDDTable.negate(u1);
	}


	/**
	 * Computes existential quantification of bdd with respect to the
	 * variables flagged in quantified_indices.
	 *
	 * @param bdd The BDD
	 * @param quantified_indices Flags, by variable index, the variables to quantify
	 * @return the result of the existential quantification
	 */
	public int exists(int bdd,
			boolean... quantified_indices) {
		// With no flags the BDD is returned unchanged and no cube is built.
		if(quantified_indices.length == 0) return bdd;
		int res;
		// The cube stands for the set of quantified variables and keys the cache, so different
		// sets never share entries. It is held by ref for the whole call.
		int cube = _table.ref(cube(quantified_indices));
		res = exists_rec(bdd,quantified_indices,cube);
		_table.deref(cube);
		return res;
	}
	private final int exists_rec(int bdd,
			boolean[] quantified_indices,
			int cube) {


		int var,f1,f0;
		if(_ctrl.requestStop()) return _table._zero;
		if(bdd==_table._zero) return _table._zero;
		if(bdd==_table._one) return _table._one;

		var = _table.getVar(BDDTable.address(bdd));

		//variables beyond quantified_indices are not quantified.
		if(var >= quantified_indices.length) {
			// Lower nodes carry larger indices, so nothing beneath is quantified either.
			return bdd;
		}

		if(_operation.lookup(11 /* exists */, bdd, cube, 0)) return _operation.answer;

		f0 = 0;
		if ( quantified_indices[var] ){
			f0 =  _table.getPolarizedF0(bdd);
			f1 =  _table.getPolarizedF1(bdd);

			// It happens that we guess wrong about which subBDD to
			// recur first in the next two lines.

			if (_table.getVar(BDDTable.address(f1)) > _table.getVar(BDDTable.address(f0))) {
				int t;
				t = f0;
				f0 = f1;
				f1 = t;
			}

			f0 = exists_rec(f0,quantified_indices,cube);

			// When the first branch is already one, the OR is one and the second branch is
			// skipped.
			if ( f0 != _table._one ) { //true
				_table.work_stack[_table.work_stack_tos++] = f0; //push
				f1 = _table.work_stack[_table.work_stack_tos++] = exists_rec(f1,quantified_indices,cube); //push
				// A quantified variable is removed by ORing its two cofactors.
				f0 = or_rec(f0,f1);
				_table.work_stack_tos-=2;//pop
			}
		} else {
			f0 = _table.work_stack[_table.work_stack_tos++] = exists_rec(_table.getPolarizedF0(bdd),quantified_indices,cube); //push
			f1 = _table.work_stack[_table.work_stack_tos++] = exists_rec(_table.getPolarizedF1(bdd),quantified_indices,cube); //push
			if(f0 != f1) {
				// An unquantified variable keeps its node over the quantified children.
				f0 = mk(var,f0,f1);
			}
			_table.work_stack_tos-=2;//pop
		}

		if(!_ctrl.requestStop())
			_operation.insert(11 /* exists */, bdd, cube, 0,f0);
		return f0;
	}

	/**
	 * Computes universal quantification of bdd with respect to the
	 * variables flagged in quantified_indices.
	 *
	 * @param bdd The BDD
	 * @param quantified_indices Flags, by variable index, the variables to quantify
	 * @return the result of the universal quantification
	 */
	public int forall(int bdd,
			boolean... quantified_indices) {
		if(quantified_indices.length == 0) return bdd;
		int res;
		int cube = _table.ref(cube(quantified_indices));
		// forall x.f = NOT exists x.NOT f, so it shares the exists cache entries.
		res = BDDTable.negate(exists_rec(BDDTable.negate(bdd), quantified_indices, cube));
		_table.deref(cube);


		return res;
	}


	/**
	 * Computes the cofactor of f where the variable v is set to sign.
	 *
	 * @param f
	 * @param v
	 *            the variable index
	 * @param sign
	 *            the value given to the variable
	 * @return
	 */
	public int cofactor(int f,int v,boolean sign)
	{
		int ret;
		_table.work_stack[_table.work_stack_tos++] = f; // push
		ret = cofactor_rec(f, v, sign);
		_table.work_stack_tos--; // pop
		return ret;
	}

	private final int cofactor_rec(int f, int v, boolean sign)
	{
		if(_ctrl.requestStop()) return _table._zero;

		int ret;
		if (f ==_table._zero ) return _table._zero;
		if (f ==_table._one  ) return _table._one;

		int vF = _table.getVar(BDDTable.address(f));

		// f does not test v, so it is unchanged.
		if (vF > v) {
			ret = f;
		} else {
			if (vF < v) {
				// The sign is encoded as 1 or -1 in the third key slot.
				if(_operation.lookup(13 /* cofactor */, f, v, sign == true ? 1 : -1 ))
					return _operation.answer;

				int f0,f1;

				f0 = _table.work_stack[_table.work_stack_tos++] = cofactor_rec(_table.getPolarizedF0(f), v, sign); //push
				f1 = _table.work_stack[_table.work_stack_tos++] = cofactor_rec(_table.getPolarizedF1(f), v, sign); //push
				if(f0 != f1) {
					f0 = mk(vF,f0,f1);
				}
				_table.work_stack_tos-=2;//pop

				if(!_ctrl.requestStop())
					_operation.insert(13 /* cofactor */, f, v, sign == true ? 1 : -1, f0);
				ret = f0;
			} else {
				if(sign) {
					ret =_table.getPolarizedF1(f);
				} else {
					ret =_table.getPolarizedF0(f);
				}
			}
		}
		return ret;
	}

	/**
	 * Computes the exclusive cofactor of u with respect to the variable v:
	 * the part of u that holds only when v is set to sign.
	 *
	 * @param u
	 * @param v
	 *            the variable index
	 * @param sign
	 *            the value given to the variable
	 * @return
	 */
	public int cofactor_exclusif(int u, int v ,boolean sign)
	{
		int ret;
		_table.work_stack[_table.work_stack_tos++] = u; // push
		ret = cofactor_exclusif_rec(u, v, sign);
		_table.work_stack_tos--; // pop
		return ret;
	}
	private final int cofactor_exclusif_rec(int f, int v, boolean sign) {
		if(_ctrl.requestStop()) return _table._zero;

		int ret;
		if (f ==_table._zero ) return _table._zero;
		// Constants do not depend on v, so their exclusive part is empty.
		if (f ==_table._one  ) return _table._zero;

		int vF = _table.getVar(BDDTable.address(f));

		if (vF > v) {
			// Nodes below v do not depend on v either.
			ret = _table._zero;
		} else {
			if(_operation.lookup(17 /* cofactor_exclusif */, f, v, sign == true ? 1 : -1 ))
				return _operation.answer;

			int f0;

			if (vF < v) {
				int f1;
				//not already in the cache
				f0 = _table.work_stack[_table.work_stack_tos++] = cofactor_exclusif_rec(_table.getPolarizedF0(f), v, sign); //push
				f1 = _table.work_stack[_table.work_stack_tos++] = cofactor_exclusif_rec(_table.getPolarizedF1(f), v, sign); //push
				if(f0 != f1) {
					f0 = mk(vF,f0,f1);
				}
				_table.work_stack_tos-=2;//pop
			} else {
				if(sign) {
					int polarizedF0 = _table.getPolarizedF0(f);
					// With sign true the result is NOT f0 AND f1: inputs where v = 1 gives true
					// and v = 0 does not. Example: for f = v, f0 = 0 and f1 = 1, so the result is
					// one.
					f0 = and_rec(BDDTable.negate(polarizedF0), _table.getPolarizedF1(f));
				} else {
					int polarizedF0 = _table.getPolarizedF0(f);
					f0 = and_rec(polarizedF0, BDDTable.negate(_table.getPolarizedF1(f)));
				}
			}

			if(!_ctrl.requestStop())
				_operation.insert(17 /* cofactor_exclusif */, f, v, sign == true ? 1 : -1, f0);
			ret = f0;
		}
		return ret;
	}
}

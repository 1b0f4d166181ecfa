package com.draririo.albizia.bdd;

import com.draririo.albizia.api.AlbiBDDCacheOperation;

/**
 * Base of the operation caches. A hit leaves its result in answer (BDD) or doubleAnswer.
 * <br>
 * Every caller passes the operation code FIRST, whatever the parameter names of
 * AlbiBDDCacheOperation say: lookup(op, a, b, c), insert(op, a, b, c, result),
 * lookupDouble(op, a, b), insertDouble(op, a, b, result).
 * <br>
 * The timed methods mix a time counter into the operation code, so changeTime makes every earlier
 * timed entry miss while the untimed entries stay valid.
 */
public abstract class BDDCacheOperationAbstract implements AlbiBDDCacheOperation {

	public int answer;
	public double doubleAnswer;

	/**
	 * Starts at 1, so a timed code never equals an untimed one (time 0).
	 */
	protected int _time = 1;

	/** Handler whose probabilities the timed entries hold (a manager's cache serves every store). */
	Object _timedUser = null;

	@Override
	public abstract boolean lookup(int op, int bddA, int bddB, int param);
	@Override
	public abstract void insert(int op, int bddA, int bddB, int param, int bddR);
	@Override
	public abstract boolean lookupDouble(int op, int bddA, int bddB);
	@Override
	public abstract void insertDouble(int op, int bddA, int bddB, double result);

	@Override
	public int getCacheBDD() { return answer; }
	@Override
	public double getCacheDouble() { return doubleAnswer; }

	@Override
	public void changeTime() {
		// The counter takes the 16 high bits of the code: when it wraps, old entries could match
		// again, so the cache is emptied.
		if(((++_time) & 0xFFFF) == 0) {
			_time = 1;
			clear();
		}
	}

	protected int timedOpType(char opType) { return (_time << 16) | opType; }

	@Override
	public boolean lookupTimed(char op, int bddA, int bddB, int param) {
		return lookup(timedOpType(op), bddA, bddB, param);
	}
	@Override
	public void insertTimed(char op, int bddA, int bddB, int param, int bddR) {
		insert(timedOpType(op), bddA, bddB, param, bddR);
	}
	@Override
	public boolean lookupDoubleTimed(char op, int bddA, int bddB) {
		return lookupDouble(timedOpType(op), bddA, bddB);
	}
	@Override
	public void insertDoubleTimed(char op, int bddA, int bddB, double result) {
		insertDouble(timedOpType(op), bddA, bddB, result);
	}

	/**
	 * Show cache statistics
	 */
	public void showStats() { }
}

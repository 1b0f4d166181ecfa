package com.draririo.albizia.bdd;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Properties;

/**
 * Cache of the BDD operations, keyed by the whole (op, bddA, bddB, param).
 */
public class BDDCacheOperation extends BDDCacheOperationAbstract implements
		BDDManager.BDDInitialisable {

	/**
	 * Direct-mapped caches, one for the BDD results and one for the double results: an insert that
	 * collides replaces the earlier entry. Handles may be negative (complement bit), so an op
	 * code of 0 marks an empty slot (every code is above 0).
	 */
	int [] _op;
	int [] _bddA;
	int [] _bddB;
	int [] _param;
	int [] _output;

	int [] _dOp;
	int [] _dBddA;
	int [] _dBddB;
	double [] _dOutput;

	int _size;
	int _maxSize;
	int _nbrData;
	int _nbrDouble;
	double _enlargeRatio;

	int _enlargeLimit;
	boolean _enlargeStop;

	public BDDCacheOperation() {
		this(false);
	}
	/**
	 * @param init true gives a cache usable at once with the default sizes; otherwise the cache is
	 * allocated by initialise(Properties), or on first use.
	 */
	public BDDCacheOperation(boolean init) {
		_size = 16381;
		_maxSize = 131071;
		_enlargeRatio = 0.5;
		if(init) initialise();
	}

	/**
	 * BDDInitialisable implementation
	 * @see BDDManager.BDDInitialisable#initialise(Properties)
	 */
	@Override
	public void initialise(Properties properties) {
		String startName = BDDCacheOperation.class.getName();
		// Same reading as BDDCacheDouble: the part from the last dot on is matched
		// case-insensitively, and sizes are raised to the next probable prime.
		for(String key : properties.stringPropertyNames()) {
			if(!key.startsWith(startName)) continue;
			String prop = properties.getProperty(key);
			int pos = key.lastIndexOf('.');
			if(pos != -1) key = key.substring(pos);
			if(key.equalsIgnoreCase(".Size")) {
				_size = BigInteger.valueOf(Integer.parseInt(prop)).nextProbablePrime().intValue();
				continue;
			}
			if(key.equalsIgnoreCase(".Max")) {
				_maxSize =  BigInteger.valueOf(Integer.parseInt(prop)).nextProbablePrime().intValue();
				continue;
			}
			if(key.equalsIgnoreCase(".Ratio")) {
				_enlargeRatio = Double.parseDouble(prop);
				continue;
			}
		}
		if(_size > _maxSize) _size = _maxSize;
		initialise();
	}

	private void initialise() {
		allocate(_size);
		resetCacheTable();
		_enlargeLimit = (int)(_enlargeRatio*_size);
		_enlargeStop = (_size >= _maxSize);
	}

	private void allocate(int size) {
		_op = new int[size];
		_bddA = new int[size];
		_bddB = new int[size];
		_param = new int[size];
		_output = new int[size];
		_dOp = new int[size];
		_dBddA = new int[size];
		_dBddB = new int[size];
		_dOutput = new double[size];
	}

	/**
	 * Reset the cache table cells
	 */
	private void resetCacheTable() {
		Arrays.fill(_op, 0);
		Arrays.fill(_dOp, 0);
		_nbrData = 0;
		_nbrDouble = 0;
	}

	/**
	 * Called for each BDD result that leaves the cache (replaced, lost in a resize, cleared).
	 */
	protected void release(int bddR) { }

	int _enlargeCount = 0;
	long _enlargeTime = 0;

	/**
	 * Grow the caches to the next prime near twice their size, bounded by the max size. Entries
	 * that collide in the new tables are lost.
	 */
	void enlarge() {
		long time = System.currentTimeMillis();
		int newSize = BigInteger.valueOf(_size*2-1).nextProbablePrime().intValue();
		if(newSize > _maxSize) newSize = _maxSize;

		int [] op = _op, bddA = _bddA, bddB = _bddB, param = _param, output = _output;
		int [] dOp = _dOp, dBddA = _dBddA, dBddB = _dBddB;
		double [] dOutput = _dOutput;
		try {
			allocate(newSize);
		} catch (OutOfMemoryError error) {
			_op = op; _bddA = bddA; _bddB = bddB; _param = param; _output = output;
			_dOp = dOp; _dBddA = dBddA; _dBddB = dBddB; _dOutput = dOutput;
			// A failed allocation stops all later growth.
			_enlargeStop = true;
			return;
		}
		int oldSize = _size;
		_size = newSize;
		_nbrData = 0;
		_nbrDouble = 0;
		for(int i=0;i<oldSize;++i) {
			if(op[i] != 0) add(op[i], bddA[i], bddB[i], param[i], output[i]);
			if(dOp[i] != 0) addDouble(dOp[i], dBddA[i], dBddB[i], dOutput[i]);
		}
		_enlargeLimit = (int)(_enlargeRatio*_size);
		_enlargeStop = (_size >= _maxSize);

		_enlargeTime += (System.currentTimeMillis() - time);
		_enlargeCount++;
	}

	private int computeHash(int op, int bddA, int bddB, int param) {
		// The sign bit is cleared since handles and products may be negative.
		return (((op * BDDTable.DD_P1) + (bddA * BDDTable.DD_P2) + (bddB * BDDTable.DD_P3)
				+ (param * BDDTable.DD_P4)) & Integer.MAX_VALUE) % _size;
	}

	private void add(int op, int bddA, int bddB, int param, int bddR) {
		int hash = computeHash(op, bddA, bddB, param);
		if(_op[hash] == 0) ++_nbrData;
		else release(_output[hash]);
		_op[hash] = op;
		_bddA[hash] = bddA;
		_bddB[hash] = bddB;
		_param[hash] = param;
		_output[hash] = bddR;
	}

	private void addDouble(int op, int bddA, int bddB, double result) {
		int hash = computeHash(op, bddA, bddB, 0);
		if(_dOp[hash] == 0) ++_nbrDouble;
		_dOp[hash] = op;
		_dBddA[hash] = bddA;
		_dBddB[hash] = bddB;
		_dOutput[hash] = result;
	}

	@Override
	public void clear() {
		if(_op == null) return;
		for(int i=0;i<_size;++i) {
			if(_op[i] != 0) release(_output[i]);
		}
		resetCacheTable();
	}

	@Override
	public boolean lookupITE(int bddF, int bddG, int bddH) {
		return lookup(CACHE_ITE, bddF, bddG, bddH);
	}
	@Override
	public void insertITE(int bddF, int bddG, int bddH, int bddR) {
		insert(CACHE_ITE, bddF, bddG, bddH, bddR);
	}
	@Override
	public boolean lookup(int op, int bddA, int bddB, int param) {
		if(_op == null) initialise();
		int hash = computeHash(op, bddA, bddB, param);
		if(_op[hash] == op && _bddA[hash] == bddA && _bddB[hash] == bddB && _param[hash] == param) {
			answer = _output[hash];
			return true;
		}
		return false;
	}
	@Override
	public void insert(int op, int bddA, int bddB, int param, int bddR) {
		if(_op == null) initialise();
		add(op, bddA, bddB, param, bddR);
		if( (!_enlargeStop) && (_nbrData > _enlargeLimit)) {
			enlarge();
		}
	}
	@Override
	public boolean lookupDouble(int op, int bddA, int bddB) {
		if(_op == null) initialise();
		int hash = computeHash(op, bddA, bddB, 0);
		if(_dOp[hash] == op && _dBddA[hash] == bddA && _dBddB[hash] == bddB) {
			doubleAnswer = _dOutput[hash];
			return true;
		}
		return false;
	}
	@Override
	public void insertDouble(int op, int bddA, int bddB, double result) {
		if(_op == null) initialise();
		addDouble(op, bddA, bddB, result);
		if( (!_enlargeStop) && (_nbrDouble > _enlargeLimit)) {
			enlarge();
		}
	}

	/**
	 * Show cache statistics
	 */
	@Override
	public void showStats(){
		System.out.println("OC size/data/double/limit/#enlarge/enlarge-time: " + _size + "/" + _nbrData
				+ "/" + _nbrDouble + "/" + _enlargeLimit + "/" + _enlargeCount + "/" + _enlargeTime) ;
	}
}

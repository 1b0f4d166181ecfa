/*
 * Caches one double result per BDD handle in a direct-mapped table of two parallel arrays, where
 * slot i holds a key in _bddA and its value in _output. insertDouble hashes the handle to a slot
 * and overwrites whatever was there. Once the count of occupied slots passes _enlargeLimit it
 * calls enlarge, which resizes to a larger prime and rehashes the stored entries. lookupDouble
 * hits only when the slot still holds the same handle, and it leaves the value in doubleAnswer.
 */
package com.draririo.albizia.bdd;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Properties;

/**
 * Cache of double results keyed by a single BDD.
 */
public class BDDCacheDouble extends BDDCacheOperationAbstract implements
		BDDManager.BDDInitialisable {

	/**
	 * Keys per slot, where -1 marks an empty slot; rehashing only carries over non-negative keys.
	 */
	int [] _bddA;
	double [] _output;
	int _size;
	int _maxSize;
	int _nbrData;
	/**
	 * Fraction of _size that occupied slots may reach before growth; 0.5 unless the .Ratio
	 * property sets it.
	 */
	double _enlargeRatio;

	int _enlargeLimit;
	/**
	 * Set once _size reaches _maxSize or an allocation fails; after that insertDouble never grows
	 * the table again.
	 */
	boolean _enlargeStop;
    protected static final String PROPERTY_PATH = BDDCacheDouble.class.getName();
    /**
     * Startup defaults come from JVM system properties, 8093 and 64533 when unset.
     */
    protected static int PROPERTY_SIZE_CURRENT = Integer.getInteger(PROPERTY_PATH + ".Size" , 8093);
    protected static int PROPERTY_SIZE_MAX = Integer.getInteger(PROPERTY_PATH + ".MaxSize" , 64533);

	public BDDCacheDouble() {
		this(false);
	}
	/**
	 * Without init the arrays stay null, so initialise(Properties) must run before any lookup or
	 * insert.
	 */
	public BDDCacheDouble(boolean init) {
		_size = PROPERTY_SIZE_CURRENT;
		setBorneSize(PROPERTY_SIZE_MAX);
		_enlargeRatio = 0.5;
		if(init) initialise();
	}

	/**
	 * BDDInitialisable implementation
	 * @see BDDManager.BDDInitialisable#initialise(Properties)
	 */
	@Override
	public void initialise(Properties properties) {
		String startName = BDDCacheDouble.class.getName();
		for(String key : properties.stringPropertyNames()) {
			if(!key.startsWith(startName)) continue;
			String prop = properties.getProperty(key);
			// Only the last dotted segment is matched, case-insensitively, so a key ending in
			// .size also sets the size.
			int pos = key.lastIndexOf('.');
			if(pos != -1) key = key.substring(pos);
			if(key.equalsIgnoreCase(".Size")) {
				// Sizes are rounded up to the next probable prime above the value: 1000 becomes
				// 1009.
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
		// Clamp before allocation so the table never starts above its bound.
		if(_size > _maxSize) _size = _maxSize;
		initialise();
	}

	 private void initialise() {
		 setBorneSize(_maxSize);
		_bddA = new int[_size];
		_output = new double[_size];
		resetCacheTable();
		// With ratio 0.5 and size 8093 the limit is 4046, so the insert that fills the 4047th slot
		// triggers enlarge.
		_enlargeLimit = (int)(_enlargeRatio*_size);
		_enlargeStop = (_size >= _maxSize);
	}



	 /**
	  * @return the actual cache size
	  */
	 public int getSize() {
		 return _size;
	 }

	 /**
	  * @return the max cache allowed size
	  */
	 public int getMaxSize() {
		 return _maxSize;
	 }

	 /**
	  * Set the cache size limit
	  * @param max the max cache allowed size
	  */
	 public void setBorneSize(int max) {
		 _maxSize = max;
		 if(_size > max) resize(max);
	 }

	 /**
	  * Resize the current caches size
	  * @param size the future size of the cache
	  * @return if the operation succeeds
	  */
	 public boolean resize(int size) {
		 int [] bddA = _bddA;
		 double[] output = _output;
		 // If allocation fails, the old arrays are put back and the cache keeps working at its old
		 // size.
		 try {
			 _bddA = new int[size];
			 _output = new double[size];
		 } catch (OutOfMemoryError error) {
			 _bddA = bddA;
			 _output = output;
			 return false;
		 }
		 resetCacheTable();
		 int oldSize = _size;
		 _size = size;
		 // put the old cache in the resized new cache
		 for(int i=0;i<oldSize;++i) {
			 int bdA = bddA[i];
			 if(bdA >= 0) {
				 int hash = computeHash(bdA);
				 add(hash, bdA, output[i]);
			 }
		 }
		 _enlargeLimit = (int)(_enlargeRatio*_size);
		 _enlargeStop = (_size >= _maxSize);
		 return true;
	 }

	 /**
	  * Reset the cache table cells
	  */
	 private void resetCacheTable() {
		 Arrays.fill(_bddA, -1);
		 Arrays.fill(_output, Double.NaN);
		 _nbrData = 0;
	 }

	 int _enlargeCount = 0;
	 long _enlargeTime = 0;

	 /**
	  * Grow the cache to the next prime near twice its size, bounded by the max size.
	  */
	 void enlarge() {
		 long time = System.currentTimeMillis();
		 // Example: size 11 gives 21, and the next probable prime above it is 23; the cap below
		 // may then cut this down to _maxSize.
		 int newSize = BigInteger.valueOf(_size*2-1).nextProbablePrime().intValue();

		 if(newSize > _maxSize) newSize = _maxSize;
		 // A failed resize stops further growth, so later inserts don't retry the allocation.
		 if(!resize(newSize)) _enlargeStop = true;

		 _enlargeTime += (System.currentTimeMillis() - time);
		 _enlargeCount++;
	 }

	 /**
	  * Add the arguments at the given location.
	  * Manage redundancy
	  */
	 private void add(int hash, int bddA, double result) {
		 // Only filling an empty slot counts, so overwriting a colliding key leaves _nbrData
		 // unchanged.
		 if(_bddA[hash] < 0)  ++_nbrData;
		 _bddA[hash] = bddA;
		 _output[hash] = result;
	 }

	 private int computeHash(int bddA) {
		 // Multiply by 7, clear the sign bit so overflow cannot give a negative index, then reduce
		 // modulo the size: handle 5 in an 11-slot table lands in slot 2.
		 int idx = (bddA * 7) & 0x7FFFFFFF;
		 return idx % _size;
	 }

	 @Override
	 public void clear() { resetCacheTable(); }


	 /**
	  * Only double results are cached, so these lookups always miss and these inserts are dropped.
	  */
	 @Override
	 public boolean lookupITE(int bddA, int bddB, int bddC) { return false; }
	 @Override
	 public void insertITE(int bddA, int bddB, int bddC, int bddR) { }
	 @Override
	 public boolean lookup(int op, int bddA, int bddB, int param) { return false; }
	 @Override
	 public void insert(int op, int bddA, int bddB, int param, int bddR) { }
	 @Override
	 public boolean lookupDouble(int op, int bddA, int bddB) {
		 int hash = computeHash(bddA);
		 if (_bddA[hash] == bddA) {
			 doubleAnswer = _output[hash];
			 return true;
		 } else {
			 return false;
		 }
	 }
	 @Override
	 public void insertDouble(int op, int bddA, int bddB, double result) {
		 int hash = computeHash(bddA);
		 add(hash, bddA, result);
		 if( (!_enlargeStop) && (_nbrData > _enlargeLimit)) {
			 enlarge();
		 }
	 }

	 /**
	  * A time change empties the whole table without shrinking it.
	  */
	 @Override
	 public void changeTime() {  resetCacheTable(); }
	 @Override
	 protected int timedOpType(char opType) { return opType; }

	 /**
	  * Show cache statistics
	  */
	 @Override
	 public void showStats(){
		 System.out.println("HC size/data/limit/#enlarge/enlarge-time: " + _size + "/" + _nbrData + "/" + _enlargeLimit

				 	+ "/" + _enlargeCount	+ "/" + _enlargeTime) ;
	 }


}

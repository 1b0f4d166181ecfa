/*
 * Caches one long result per BDD handle in a direct-mapped table, with -1 marking empty slots and
 * later inserts overwriting colliding keys. lookup counts hits and misses. On a hit it leaves the
 * value in answer; on a miss it leaves the computed slot in hash_value. insert may first grow the
 * table toward _maxSize through setSize, which rehashes stored entries, before adding the new one.
 */
package com.draririo.albizia.bdd;

import java.util.Arrays;

/**
 * Cache of long results keyed by a single BDD.
 */
public class BDDCacheLong {

	/**
	 * Result of the last lookup, valid only right after lookup returns true.
	 */
	public long answer;
	public int hash_value;
	public long _miss;
	public long _hits;

	int [] _bddA;
	long[] _output;
	int _size;
	int _maxSize;
	int _minSize;
	int _nbrData;
	float _ratioGrow;
	float _ratioReduce;
    protected static final String PROPERTY_PATH = BDDCacheLong.class.getName();
    protected static int PROPERTY_SIZE_CURRENT = Integer.getInteger(PROPERTY_PATH + ".Size" , 1023);
    protected static int PROPERTY_SIZE_MIN = Integer.getInteger(PROPERTY_PATH + ".MinSize" , 1023);
    protected static int PROPERTY_SIZE_MAX = Integer.getInteger(PROPERTY_PATH + ".MaxSize" , 32747);

	public BDDCacheLong() {
		this(PROPERTY_SIZE_MIN, PROPERTY_SIZE_CURRENT, PROPERTY_SIZE_MAX);
	}

	public BDDCacheLong(int min, int size, int max) {
		_size = size;
		setBorneSize(min ,  max);
		_bddA = new int[_size];
		_output = new long[_size];
		resetCacheTable();
		_ratioGrow = 0.25f;
		_ratioReduce = 0.01f;
		_hits = 0;
		_miss = 0;
	}

	 public int getSize() {
		 return _size;
	 }

	 public int getMinSize() {
		 return _minSize;
	 }

	 public int getMaxSize() {
		 return _maxSize;
	 }

	 public void setBorneSize(int min, int max) {
		 _minSize = min;
		 _maxSize = max;
		 if(_size < min) {
			 setSize(min);
		 }
		 if(_size > max) {
			 setSize(max);
		 }
	 }

	 public boolean setSize(int size) {
		 int [] bddA = _bddA;
		 long[] output = _output;
		 try {
			 _bddA = new int[size];
			 _output = new long[size];
		 } catch (OutOfMemoryError error) {
			 _bddA = bddA;
			 _output = output;
			 return false;
		 }
		 resetCacheTable();
		 int oldSize = _size;
		 _size = size;
		 // Old entries are reinserted under the new size; keys that now share a slot keep only the
		 // last one.
		 for(int i=0;i<oldSize;++i) {
			 int bdA = bddA[i];
			 if(bdA >= 0) {
				 int hash = computeHash(bdA);
				 this.add(hash, bdA, output[i]);
			 }
		 }
		 return true;
	 }

	 public void resetCacheTable() {
		 Arrays.fill(_bddA, -1);
		 Arrays.fill(_output, -1);
		 _nbrData = 0;
	 }


	 /**
	  * Add the arguments at the given location.
	  * Manage redundancy
	  */
	 private void add(int hash, int bddA, long result) {
		 if(_bddA[hash] < 0)  ++_nbrData;
		 _bddA[hash] = bddA;
		 _output[hash] = result;
	 }


	 private int computeHash(int bddA) {
		 int idx = bddA * 7;
		 return idx % _size;
	 }


	 public boolean lookup(int bddA) {
		 int hash = computeHash(bddA);
		 if (_bddA[hash] == bddA) {
			 _hits++;
			 answer = _output[hash];
			 return true;
		 } else {
			 _miss++;
			 hash_value = hash;
			 return false;
		 }
	 }

	 /**
	  * oldHash is not used; the slot is recomputed from bddA.
	  */
	 public void insert (int oldHash, int bddA, long result) {
		 // Growth is checked only when the count is a multiple of 1000, including zero, and before
		 // the new entry is added: at size 1023 with 1000 entries the load is about 0.98, above
		 // 0.25, so the table becomes 2045 slots.
		 if ((_nbrData % 1000) == 0){
			 if (((float) _nbrData/_size) > _ratioGrow){
				 if (_size < _maxSize){ // it is possible to increase the cache
					 int newSize = (_size * 2) - 1;
					 if (newSize > _maxSize)
						 newSize = _maxSize;
					 setSize(newSize);
				 }
			 }
		 }
		 int hash = computeHash(bddA);
		 add(hash, bddA, result);
	 }

}

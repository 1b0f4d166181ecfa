package com.draririo.albizia.sop;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A cut set that keeps only its minimal cuts. Each literal ("a" and "-a" apart) gets a prime
 * number, and a cut's key is the product of its literals' primes, so M is included in C when
 * key(M) divides key(C).
 */
public class CutSetMinPrimeV2 extends CutSetAbstract {

	/** Kept cuts with their key, in order of arrival. */
	Map<Cut, BigInteger> _cuts = new LinkedHashMap<Cut, BigInteger>();

	/** Prime of each literal, given on first use. */
	Map<String, BigInteger> _primes = new HashMap<String, BigInteger>();

	BigInteger _lastPrime = BigInteger.ONE;

	/** Kept cuts, sorted by endSet. */
	List<Cut> _sorted = new ArrayList<Cut>();

	@Override
	public void beginSet() {
		_cuts.clear();
		_sorted.clear();
		_top = null;
	}

	/**
	 * A cut that includes a kept cut (or equals it) is logged and dropped. Otherwise the kept cuts
	 * that include it are logged and removed, and it is kept.
	 */
	@Override
	public void addCut(Cut cut) {
		BigInteger key = getKey(cut);
		for (Map.Entry<Cut, BigInteger> entry : _cuts.entrySet()) {
			if (key.mod(entry.getValue()).signum() == 0) {
				log(cut, entry.getKey());
				return;
			}
		}
		Iterator<Map.Entry<Cut, BigInteger>> iEntry = _cuts.entrySet().iterator();
		while (iEntry.hasNext()) {
			Map.Entry<Cut, BigInteger> entry = iEntry.next();
			if (entry.getValue().mod(key).signum() == 0) {
				log(entry.getKey(), cut);
				iEntry.remove();
			}
		}
		_cuts.put(cut, key);
	}

	private BigInteger getKey(Cut cut) {
		BigInteger key = BigInteger.ONE;
		for (int i = 0; i < cut.getOrder(); i++) {
			String literal = cut.getLiteralName(i);
			BigInteger prime = _primes.get(literal);
			if (prime == null) {
				_lastPrime = _lastPrime.nextProbablePrime();
				prime = _lastPrime;
				_primes.put(literal, prime);
			}
			key = key.multiply(prime);
		}
		return key;
	}

	@Override
	public void endSet() {
		_sorted = new ArrayList<Cut>(_cuts.keySet());
		Collections.sort(_sorted);
	}

	@Override
	public int size() {
		return _cuts.size();
	}

	@Override
	public Iterator<Cut> getIterator() {
		return _sorted.iterator();
	}
}

/*
 * Adds the System dimension to result display and updates trie statistics across all results. Each
 * configured system, in set order, is a position written to slot IDX_SYSTEM.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class ComputeQResult extends ComputeQ {
	protected final static int IDX_SYSTEM = 1;
	public ComputeQResult(AlbiStore store) {
		super(store);
	}
	protected void updateTrieResults(long size) {
		// Only used with tries, and every result must be a ResultMagnTrie because each one is
		// cast.
		assert(_tries>0);
		for (int i = 0; i < _results.length; i++) {
			ResultMagnTrie result = (ResultMagnTrie)_results[i];
			result.updateTrie(size);
		}
	}
	@Override protected Foreachable createForeachable(String key) {
		if (key.equals("System")) {
			return new ForeachSystem();
		} else {
			return super.createForeachable(key);
		}
	}
	protected class ForeachSystem implements Foreachable {
		ArrayList<String> _lsystems;
		ForeachSystem() {
			// Copied into a list so position idx matches the value in the index slot.
			_lsystems = new ArrayList<String>(_systems);
		}
		@Override
		public String getKey() {
			return "System";
		}
		@Override
		public Object getParamAt(int idx) {
			return _lsystems.get(idx);
		}
		@Override
		public int size() {
			return _lsystems.size();
		}
		@Override
		public void first(int[] indexes) {
			indexes[IDX_SYSTEM] = 0;
		}
		@Override
		public void next(int[] indexes) {
			indexes[IDX_SYSTEM]++;
		}
	}
	protected int getQuantiles() {
		return _quantiles;
	}
	@Override
	protected boolean displayResult(final AlbiResultHandler resultHandler, final List<String> orders, boolean forOneTrie) throws IOException {
		// Goes straight to doDisplayResult, without the null check on _results that the public
		// displayResult makes.
		return doDisplayResult(resultHandler, orders, forOneTrie);
	}
}

package com.draririo.albizia.sop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A cut set kept as given; endSet sorts it and drops the duplicates.
 */
public class CutSet extends CutSetAbstract {

	List<Cut> _cuts;

	public CutSet() {
		_cuts = new ArrayList<Cut>();
	}

	/**
	 * Clears the cuts and the top.
	 */
	@Override
	public void beginSet() {
		_cuts.clear();
		_top = null;
	}

	@Override
	public void addCut(Cut cut) {
		_cuts.add(cut);
	}

	/**
	 * Sorts the cuts with Cut.compareTo and keeps one of each group of equal cuts.
	 */
	@Override
	public void endSet() {
		Collections.sort(_cuts);
		int last = 0;
		for (int i = 1; i < _cuts.size(); i++) {
			if (_cuts.get(i).compareTo(_cuts.get(last)) != 0)
				_cuts.set(++last, _cuts.get(i));
		}
		if (_cuts.size() > last + 1)
			_cuts.subList(last + 1, _cuts.size()).clear();
	}

	public Cut getCut(int index) {
		return _cuts.get(index);
	}

	@Override
	public int size() {
		return _cuts.size();
	}

	@Override
	public Iterator<Cut> getIterator() {
		return _cuts.iterator();
	}
}

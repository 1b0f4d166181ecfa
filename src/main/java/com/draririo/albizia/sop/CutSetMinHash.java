package com.draririo.albizia.sop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A cut set that keeps only its minimal cuts, found through a hash index from each literal ("a"
 * and "-a" apart) to the kept cuts that hold it.
 */
public class CutSetMinHash extends CutSetAbstract {

	/** Kept cuts, in order of arrival. */
	Set<Cut> _cuts = new LinkedHashSet<Cut>();

	/** For each literal, the kept cuts that hold it; the empty cut is under "". */
	Map<String, List<Cut>> _index = new HashMap<String, List<Cut>>();

	/** Kept cuts, sorted by endSet. */
	List<Cut> _sorted = new ArrayList<Cut>();

	boolean _withoutMinimize = false;

	boolean _ignoreBeginSet = false;

	/**
	 * @param withoutMinimize true to keep every cut given to addCut, unchecked
	 */
	public void setWithoutMinimize(boolean withoutMinimize) {
		_withoutMinimize = withoutMinimize;
	}

	/**
	 * @param ignoreBeginSet true to keep the cuts already read when the next read begins
	 */
	public void setIgnoreBeginSet(boolean ignoreBeginSet) {
		_ignoreBeginSet = ignoreBeginSet;
	}

	@Override
	public void beginSet() {
		if (_ignoreBeginSet)
			return;
		_cuts.clear();
		_index.clear();
		_sorted.clear();
		_top = null;
	}

	/**
	 * A cut that includes a kept cut (or equals it) is logged and dropped. Otherwise the kept cuts
	 * that include it are logged and removed, and it is kept.
	 */
	@Override
	public void addCut(Cut cut) {
		if (!_withoutMinimize) {
			Cut min = findIncluded(cut);
			if (min != null) {
				log(cut, min);
				return;
			}
			for (Cut kept : findIncluding(cut)) {
				log(kept, cut);
				remove(kept);
			}
		}
		if (_cuts.add(cut)) {
			for (String literal : getKeys(cut))
				_index.computeIfAbsent(literal, k -> new ArrayList<Cut>()).add(cut);
		}
	}

	/**
	 * @return a kept cut included in cut, or null. Such a cut is empty or holds a literal of cut.
	 */
	private Cut findIncluded(Cut cut) {
		List<String> literals = getKeys(cut);
		literals.add("");
		for (String literal : literals) {
			List<Cut> kepts = _index.get(literal);
			if (kepts != null) {
				for (Cut kept : kepts)
					if (cut.contains(kept))
						return kept;
			}
		}
		return null;
	}

	/**
	 * @return the kept cuts that include cut. They hold all its literals, so the shortest list of
	 *         the index is enough to look into.
	 */
	private List<Cut> findIncluding(Cut cut) {
		List<Cut> kepts = null;
		if (cut.getOrder() == 0)
			kepts = new ArrayList<Cut>(_cuts);
		for (int i = 0; i < cut.getOrder(); i++) {
			List<Cut> list = _index.get(cut.getLiteralName(i));
			if (list == null)
				return Collections.emptyList();
			if (kepts == null || list.size() < kepts.size())
				kepts = list;
		}
		List<Cut> result = new ArrayList<Cut>();
		for (Cut kept : kepts)
			if (kept.contains(cut))
				result.add(kept);
		return result;
	}

	private void remove(Cut kept) {
		_cuts.remove(kept);
		for (String literal : getKeys(kept))
			_index.get(literal).remove(kept);
	}

	/**
	 * @return the index keys of a cut: its literals, or "" for the empty cut
	 */
	private static List<String> getKeys(Cut cut) {
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < cut.getOrder(); i++)
			keys.add(cut.getLiteralName(i));
		if (keys.isEmpty())
			keys.add("");
		return keys;
	}

	@Override
	public void endSet() {
		_sorted = new ArrayList<Cut>(_cuts);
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

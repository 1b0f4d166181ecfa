/*
 * Parses cut sets from a file or a reader into a new CutSet through McsReader, and reports the
 * differences between two cut sets as text. The diff walks both iterators together like a merge,
 * always moving past whichever current cut compares lower, so it expects both sides to yield cuts
 * in compareTo order.
 */
package com.draririo.albizia.sop;

import com.draririo.albizia.api.AlbiStore;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;

public class UtilityDiffMCS {

	public static CutSet parseCut(AlbiStore store, File file, String ext) throws IOException {
		CutSet cuts = new CutSet();
		McsReader reader = new McsReader(cuts, store);
		reader.readCuts(file,ext);
		return cuts;
	}

	public static CutSet parseCut(AlbiStore store, Reader input, String ext) throws IOException {
		CutSet cuts = new CutSet();
		McsReader reader = new McsReader(cuts, store);
		reader.readCuts(input,ext);
		return cuts;
	}

	public static String diffCutSet(CutSetAbstract cuts1, CutSetAbstract cuts2) {

		StringBuffer sb = new StringBuffer();

		final int siz1 = cuts1.size();
		final int siz2 = cuts2.size();

		// A size mismatch is recorded first but does not stop the walk, so the unmatched cuts are
		// still listed after it.
		if (siz1 != siz2) { sb.append("Size of CutSet not equal : ").append(siz1).append(" != ").append(siz2); }

		int nbrDiff = 0;

		Iterator<Cut> iCut1 = cuts1.getIterator();
		Iterator<Cut> iCut2 = cuts2.getIterator();

		int index1 = 0;
		int index2 = 0;

		Cut cut1 = (iCut1.hasNext()) ? iCut1.next() : null;
		Cut cut2 = (iCut2.hasNext()) ? iCut2.next() : null;
		// The counters, not hasNext, end the loop, because cut1 and cut2 keep their last value
		// once an iterator runs out.
		while ((index1 < siz1) || (index2 < siz2)) {
			if (index1 >= siz1) {
				sb.append(">> ").append(cut2.toString());
				// The check runs before the increment, so the values 0 to 10 pass and the break
				// comes on the twelfth reported cut, after it has been appended.
				if (nbrDiff++ > 10) {
					break;
				}
				++index2;
				if (iCut2.hasNext()) { cut2 = iCut2.next(); }
				continue;
			}
			if (index2 >= siz2) {
				sb.append(">> ").append(cut1.toString());
				if (nbrDiff++ > 10) {
					break;
				}
				++index1;
				if (iCut1.hasNext()) { cut1 = iCut1.next(); }
				continue;
			}
			final int diff = cut1.compareTo(cut2);
			if (diff < 0) {
				sb.append(">> ").append(cut1.toString());
				if (nbrDiff++ > 10) {
					break;
				}
				++index1;
				if (iCut1.hasNext()) { cut1 = iCut1.next(); }
			} else {
				if (diff > 0) {
					sb.append(">> ").append(cut2.toString());
					if (nbrDiff++ > 10) {
						break;
					}
					++index2;
					if (iCut2.hasNext()) { cut2 = iCut2.next(); }
				} else {
					// Equal cuts move both sides forward and report nothing.
					++index1;
					if (iCut1.hasNext()) { cut1 = iCut1.next(); }
					++index2;
					if (iCut2.hasNext()) { cut2 = iCut2.next(); }
				}
			}
		}
		// A null result means the two sets match.
		return (sb.length() == 0) ? null : sb.toString();
	}
}

/*
 * Builds AlbiZFilter objects through one shared instance: order and probability filters from a
 * bound, and cut displays that write to an AlbiWriter.
 */
package com.draririo.albizia.api;

import com.draririo.albizia.bdd.ZDisplayCuts;
import com.draririo.albizia.bdd.ZFilterOrder;
import com.draririo.albizia.bdd.ZFilterProbability;

public final class AlbiZFilterFactory {

	private AlbiZFilterFactory() {}
	
	/**
	 * Created when the class loads; the private constructor keeps it the only instance.
	 */
	private static AlbiZFilterFactory _instance = new AlbiZFilterFactory();

	public static AlbiZFilterFactory getInstance() {
		return _instance;
	}
	
	
	public AlbiZFilter createFilterOrder(int maxOrder) {
		return new ZFilterOrder(maxOrder);
	}

	public AlbiZFilter createFilterProbability(double minProba) {
		return new ZFilterProbability(minProba);
	}
	
	
	/**
	 * Both shorter display variants pass frequency off; this one also passes probability off,
	 * while the next passes it on.
	 */
	public AlbiZFilter createDisplayCuts(AlbiWriter writer, boolean xml) {
		return new ZDisplayCuts(writer, xml, false, false);
	}
	
	public AlbiZFilter createDisplayCutsWithProbability(AlbiWriter writer, boolean xml) {
		return new ZDisplayCuts(writer, xml, true, false);
	}

	public AlbiZFilter createDisplayCuts(AlbiWriter writer, boolean xml, boolean withproba, boolean withFrequency) {
		return new ZDisplayCuts(writer, xml, withproba, withFrequency);
	}
	
}

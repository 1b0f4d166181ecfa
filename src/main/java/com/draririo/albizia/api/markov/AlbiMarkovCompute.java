/*
 * Extends AlbiCompute with property keys and defaults for the dtRatio and epsilon settings, a
 * selectable set of magnitudes drawn from PR, UFI and CFI, and registration of AlbiMarkovListener
 * objects.
 */
package com.draririo.albizia.api.markov;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiCompute;

import java.util.Set;

public interface AlbiMarkovCompute extends AlbiCompute {

	String PROP_DTRATIO = Resources.NAME + ".markov.dtRatio";
	String PROP_DTRATIO_DEFAULT = "1";

	String PROP_EPSILON = Resources.NAME + ".markov.epsilon";
	String PROP_EPSILON_DEFAULT = "1e-12";

	
	public static enum MarkovMagnitude { PR, UFI, CFI };

	public void setMagnitudes(Set<MarkovMagnitude> magnitudes);
	public Set<MarkovMagnitude> getMagnitudes();
	public void addMagnitudes(MarkovMagnitude... magnitudes);

	public void addMarkovListener(AlbiMarkovListener listener);
	public void removeMarkovListener(AlbiMarkovListener listener);
}

package com.draririo.albizia.sop;

import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.bdd.ZDisplayCuts;
import com.draririo.albizia.store.Node;

import java.io.IOException;
import java.util.List;

/**
 * The Class ZGenerateCutSet is use to generate from an BDD the list of cutset
 * and to put in a CutSet object.
 */
public class ZGenerateCutSet extends ZDisplayCuts {

	/** The cuts. */
	CutSet _cuts ;

	/**
	 * Instantiates a new z generate cut set.
	 */
	public ZGenerateCutSet() {
		_cuts = new CutSet() ;
		// beginSet runs before printCut adds any cut to this set.
		_cuts.beginSet() ;
	}
	
	/* (non-Javadoc)
	 * @see com.draririo.albizia.bdd.ZDisplayCuts#printCut(java.util.List, java.util.List)
	 */
	@Override
	protected void printCut(List<AlbiNode> leaves, List<Boolean> signs) throws IOException {
		Cut cut = new Cut() ;
		// Leaves are added last to first, and each sign is negated before it is stored in the cut.
		for (int i = leaves.size() -1 ; i >= 0 ; i-- ){
			cut.addEvt((Node)leaves.get(i),!signs.get(i)) ;
		}
		_cuts.addCut(cut) ;
	}
	
	/**
	 * Gets the cut set.
	 *
	 * @return the cut set
	 */
	public CutSet getCutSet () {
		return _cuts ;
	}

}

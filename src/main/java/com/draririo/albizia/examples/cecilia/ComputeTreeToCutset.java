/*
 * Turns the fault tree already loaded in the store into a set of minimal cuts, each with a
 * probability. parse finds the root variable, builds a BDD and a ZBDD from the default manager,
 * and computes the minimal cut sets of the root. It then walks the ZBDD products through
 * ZGenerateCutSetWithProba, whose printCut callback adds one cut per product. The cut set is
 * opened in that class's constructor and closed by parse once generation ends, so beginSet and
 * endSet bracket every addCut.
 */
package com.draririo.albizia.examples.cecilia;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStopComputeException;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiZBDD;
import com.draririo.albizia.bdd.ZDisplayCuts;
import com.draririo.albizia.sop.CutSet;
import com.draririo.albizia.sop.CutWithProba;
import com.draririo.albizia.store.Node;

import java.text.DecimalFormat;
import java.util.List;

public class ComputeTreeToCutset {

	AlbiStore _store;
	AlbiErrorHandler _error;

	public ComputeTreeToCutset(AlbiStore store, AlbiErrorHandler error) {
		_store = store;
		_error = error;
	}

	public CutSet parse() throws Exception {
		
		AlbiNode root = null;
		// The first variable flagged as root wins, in the iteration order of the store's variable
		// map.
		for (AlbiNode node : _store.getVariables().values()) {
			if (node.isRoot()) {
				root = node;
				break;
			}
		}
		if (root == null) {
			throw new Exception("No root");
		}

		//compute BDD
		AlbiBDDManager bddManager = AlbiBDDManager.getDefaultBDDManager();
		AlbiBDD bddHandler = bddManager.createBDD(_store);

		//compute ZBDD
		AlbiZBDD zbddHandler = bddManager.createZBDD(_store);
		// Minimal cut sets must exist in the ZBDD before generateProducts can enumerate them from
		// the same root.
		zbddHandler.computeMCS(bddHandler, root, 0);
		
		//display MCS
		ZGenerateCutSetWithProba display = new ZGenerateCutSetWithProba();	
		zbddHandler.generateProducts(root, display);
		
		CutSet cs = display.getCutSet();
		cs.endSet();
		return cs;
	}
	
	static class ZGenerateCutSetWithProba extends ZDisplayCuts {

		CutSet _cuts = new CutSet();

		public ZGenerateCutSetWithProba() {
			_cuts.beginSet();
		}

		@Override
		protected void printCut(List<AlbiNode> leaves, List<Boolean> signs) throws AlbiStopComputeException {
			//-prepare data for xml (format and reorder)
			//create cut
			DecimalFormat df = new DecimalFormat("0,000E0");
			// The probability goes through DecimalFormat text and is parsed back, so the stored
			// value is whatever that formatted text parses to.
			double resultDouble = Double.parseDouble(df.format(computeProbabilityCut(leaves, signs)));
			CutWithProba cut = new CutWithProba(resultDouble);
			//event list
			for (int i = leaves.size()-1; i>=0;i--) {
				cut.addEvt((Node)leaves.get(i), !(signs.get(i).booleanValue()));
			}
			//save to own CutSet
			_cuts.addCut(cut);	
		}

		public CutSet getCutSet() {
			return _cuts;
		}
	}


}

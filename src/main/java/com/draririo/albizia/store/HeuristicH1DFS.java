/*
 * Lists the leaf variables reachable from the store's roots in depth-first order, after optionally
 * sorting the roots by their computed weights.
 */
package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiControlCompute;
import com.draririo.albizia.api.AlbiNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HeuristicH1DFS extends Heuristic
{
	public HeuristicH1DFS(Store store)
	{
		super(store);
	}

	/**
	 * Methode qui calcule la liste indexee des ArrayList.
	 */	
	@Override
	public List<? extends AlbiNode> computeIndex(AlbiControlCompute ctrl)
	{
		ctrl.startProgress(); 
		// Roots are sorted here; a subclass that has already reordered the tree calls the overload
		// with false.
		List<? extends AlbiNode> result = computeIndex(getStore().getRoots(), true);
		ctrl.updateProgress(1.0);
		// A stopped run returns null rather than a partial list.
		if (ctrl.requestStop())
		{
			return null;
		}
		return result;
	}
	List<? extends AlbiNode> computeIndex(List<Node> roots, boolean sortRoots)
	{
		// Ordonne les racines afin d'optimiser la recherche.
		if (sortRoots && roots.size() > 0)
		{
		    // This sorts the caller's roots list in place.
		    Map<Node, Long> weights = computeWeights(roots);
		    Collections.sort(roots, new WeightComparator(weights));
		}
		
		List<Node> result = new ArrayList<Node>(getStore()._variables.size()/2);
		Node.FunctionTravelNode travelFct = new Store.FctTravelLeaves();
		for (Node node : roots)
		{
			node.travelToChildren(travelFct, result);
		}
		return result;
	}
}

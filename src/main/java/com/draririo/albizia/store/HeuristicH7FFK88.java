package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiControlCompute;
import com.draririo.albizia.api.AlbiNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Methode FFK88.
 * Evaluation du nombre de parent et reclassement.
 */
public class HeuristicH7FFK88 extends Heuristic
   implements Comparator<Node>
{
	public HeuristicH7FFK88(Store store)
	{
		super(store);
	}
	
	/**
	 * Tri dans l'ordre decroissant du nombre de parents.
	 */
	@Override
	public int compare(Node o1, Node o2)
	{
		// Descending parent count; for example, a node with 3 parents sorts before one with 1.
		return o2.getParentsNumber() - o1.getParentsNumber();
	}
	
	/**
	 * Parcours en profondeur collectant les feuilles variables.
	 */
	class FctTravelLeavesFFK88 extends Node.FunctionTravelNode
	{
	    @Override
	    public boolean onGo(Node node, Object userData)
	    {
	    	// Flag 1 marks a visited interior node and flag 2 a collected leaf, so a shared node
	    	// is handled, and collected, only once.
	    	if (node.getFlag() != 0)
	    	{
	    		return false;
	    	}
	        if (node.isLeaf() && node.getType() == AlbiNode.Type.VAR)
	        {
	        	node.setFlag(2); // marquage si travaille.
	        	((Collection) userData).add(node);
	            // Returns false for leaves and flagged nodes, and true only for an interior node
	            // it has just marked.
	            return false;
	        }
	        // Tri des sommets suivant l'operateur doh(o1) > doh(o2)
	        if (node.isAssociativeCommutativeOperator())
	        {
	            // Sorts the children list in place before descending, so children with more
	            // parents come first.
	            Collections.sort(node.getChildren(), HeuristicH7FFK88.this);
	        }
	        node.setFlag(1); // marquage si travaille.
	        return true;
	    }
   }
	
	/**
	 * Methode qui calcule la liste indexee des ArrayList.
	 */	
	@Override
	public List<? extends AlbiNode> computeIndex(AlbiControlCompute ctrl)
	{
		ctrl.startProgress();
		
		// Lire les racines.
	    List<Node> roots = getStore().getRoots();
		
	    // Si deux racines, on peut les ordonner afin d'optimiser la recherche.
		if (roots.size() > 1)
		{
		    Map<Node, Long> weights = computeWeights(roots);
		    Collections.sort(roots, new WeightComparator(weights));
		}
	    // Flags are cleared first, since onGo skips any node with a non-zero flag.
	    getStore().setFlag(0);
	    
		List<Node> result = new ArrayList<Node>(getStore()._variables.size()/2);
		Node.FunctionTravelNode travelFct = new FctTravelLeavesFFK88();
		for (Node node : roots)
		{
			node.travelToChildren(travelFct, result);
		}
		
        ctrl.updateProgress(1.0);
		// A stop returns null before any renaming happens.
		if (ctrl.requestStop())
		{
			return null;
		}
		// Renames only when the system property named by SYST_HEURISTIC_RENAMESTORE is true.
		if (Boolean.getBoolean(SYST_HEURISTIC_RENAMESTORE))
		{
		    renameStore();
		}
		return result;
	}
	
	@Override
	protected String getRenameStoreAppender(Node var)
	{
		int nbrParent = var.getParentsNumber();
		// For example, a node with 3 parents gives "p3".
		return new StringBuffer(12)
		.append("p").append(nbrParent)
		.toString();
	}
}

package com.draririo.albizia.store;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiControlCompute;
import com.draririo.albizia.api.AlbiNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Methode BBR97.
 * Implentation optimisee grace a une table indexee par ID (look-up table).
 */
public class HeuristicH4BBR97 extends HeuristicH1DFS implements Comparator<Node>
{
	/** Non utilisation de la h7 */
	public static final String SYST_HEURISTIC_H4_WITHOUT_H7 = Resources.NAME + ".heuristic.H4WithoutH7";
	
	/** Informations par sommet. */
	static class NodeInfo
	{
		/**
		 * These are filled in for ascendants only. _nbrLeaves counts the unnumbered VAR leaves
		 * below, and _sumIndice adds up the indices of the numbered ones. A leaf's own entry stays
		 * zero until treatmentNode_rec numbers it.
		 */
		int _nbrLeaves = 0; // Nbr feuilles
		int _sumIndice = 0; // Indice pondere
	}
	
	private boolean _bWithoutH7;
	
	/**
	 * Informations associees a un sommet.
	 */
	ArrayList<NodeInfo> _infos;
	
	/** Indice courant. */
	private int _maxIndice = 0;
	
	public HeuristicH4BBR97(Store store)
	{
		super(store);
		
		// Boolean.getBoolean reads a system property. When it is true, compare drops the
		// parent-count tie-break.
		_bWithoutH7 = Boolean.getBoolean(SYST_HEURISTIC_H4_WITHOUT_H7);
		
		_infos = new ArrayList<NodeInfo>(store._nodes.size());
		
		// Recherche des feuilles.
		List<Node> leaves = new ArrayList<Node>();
		
		// Ajout des informations relatives a chaque sommet.
        for (Node var : store._nodes.values())
        {
        	int idVar = var.getID();
        	while (_infos.size() <= idVar)
        	{
        		_infos.add(null);
        	}
        	NodeInfo infoVar = new NodeInfo();
        	_infos.set(idVar, infoVar);
        	if (var.isLeaf() && var.getType() == AlbiNode.Type.VAR)
        	{
        		leaves.add(var);
    		}
        }
        
        // Flags must be zero before propagation, because the walk stops at flagged nodes.
        getStore().setFlag(0);
        
        // Pour chaque feuille variable.
        for (Node leaf : leaves)
        {
        	int indice = leaf.getIndice();
        	// A negative index counts as 0, that is, unnumbered. _maxIndice ends at the largest
        	// existing index, so new numbers go above it; a maximum of 7 makes the first new
        	// number 8.
        	if (indice < 0)
        	{
        		indice = 0;
        	}
        	else if (indice > _maxIndice)
        	{
        		_maxIndice = indice;
        	}
        	// An unnumbered leaf adds one to each ascendant's leaf count. A numbered leaf adds its
        	// index to their sums instead.
        	propageParent(leaf, (indice == 0) ? 1 : 0, indice);
        }
	}
	
	/**
     * Pour le debug.
     */
    @Override
    protected String getRenameStoreAppender(Node var)
    {
    	NodeInfo info = _infos.get(var.getID());
    	if (null == info)
    	{
    		return null;
    	}
    	return new StringBuffer(12)
    	.append("l").append(info._nbrLeaves)
    	.append(":i").append(info._sumIndice)
    	.toString();
    }
	
	private void propageParentChange_rec(Node node, int chgLeaves, int chgIndice)
	{
		//  Gestion du circuit => Ecriture d'un gestion de flag sur les feuilles.
    	if (node.getFlag() != 0)
    	{
    		return;
    	}
    		
		// A flagged node has already had its ascendants walked, so the walk stops there. Each
		// child that reaches a parent still updates that parent's counters.
		for (AlbiNode current : node.getParents())
		{
			Node parent = (Node) current;
			NodeInfo info = _infos.get(parent.getID());
    		info._nbrLeaves += chgLeaves;
    		info._sumIndice += chgIndice;
    		propageParentChange_rec(parent, chgLeaves, chgIndice); // Ascendant
		}
		// Ecrit le falg interne.
        node.setFlag(1);
	}
	
	/**
	 * Reinitialisation du flag.
	 */
	private void propageParentRaZFlag_rec(Node node)
	{
		//  Gestion du circuit => Ecriture d'un gestion de flag sur les feuilles.
    	if (node.getFlag() == 0)
    	{
    		return;
    	}
    		
		// Follows the same parent links and clears only non-zero flags, stopping at nodes already
		// at zero.
		for (AlbiNode current : node.getParents())
		{
			propageParentRaZFlag_rec((Node)current);
		}
		// Ecrit le falg interne.
        node.setFlag(0);
	}

	// Mise a jour du nombre de feuilles des noeuds parents et de leurs ascendants.
	private void propageParent(Node node, int chgLeaves, int chgIndice)
	{
		// The reset must follow every change walk, or the next walk would stop at stale flags.
		propageParentChange_rec(node, chgLeaves, chgIndice);
		propageParentRaZFlag_rec(node);
	}
	
	/**
	 * Operateur de comparaison pour tester 
	 *   + les sommets feuilles non affectes,
	 *   + indice,
	 *   + les sommets internes par ordre decroissant du nombre de parents.
	 */
	@Override
	public int compare(Node o1, Node o2)
	{
		NodeInfo i1 = _infos.get(o1.getID());
		NodeInfo i2 = _infos.get(o2.getID());

		// Orders by descending _nbrLeaves, then descending _sumIndice, then ascending parent
		// count.
		int result = i2._nbrLeaves - i1._nbrLeaves;
		if (result == 0)
		{ 
			// Indice
			result = i2._sumIndice - i1._sumIndice;
			if (!_bWithoutH7 && result == 0) // Si egal et h7 active.
			{
				// Nb parent: comparaison en fonction des parents
				result = o1.getParentsNumber() - o2.getParentsNumber();
			}
		}
		return result;
	}

	/**
	 * Parcours, permettant de trier les noeuds suivant les criteres.
	 * Affecte un indice aux feuilles variables dans le bon ordre.
	 * @param node
	 */
	private void treatmentNode_rec(Node node)
	{
		if (node.isAssociativeCommutativeOperator())
		{
			NodeInfo info = _infos.get(node.getID());
			// An operator with no unnumbered leaf below keeps its child order and is not
			// descended.
			if (info._nbrLeaves == 0)
			{
				return;
			}
			LinkedList<Node> children = new LinkedList<Node>(node.getChildren());
			ArrayList<Node> sortChildren = new ArrayList<Node>(children.size() + 1);
			// Counts change as each selected child is numbered, so the remaining children are
			// rescanned for every pick. This costs comparisons quadratic in the child count.
			while (children.size() > 0)
			{
				Node selectChild = null;
				if (children.size() > 1)
				{
					Iterator<Node> iChild = children.iterator();
					selectChild = iChild.next();
					while (iChild.hasNext())
					{
						Node child = iChild.next();
						// Picks the child that compare places last: the fewest unnumbered leaves,
						// then the smallest index sum, then, with h7 active, the most parents. For
						// example, a child with 0 unnumbered leaves is picked before one with 2.
						if (compare(selectChild, child) < 0) // selection
						{
							selectChild = child;
						}
					}
					children.remove(selectChild);
				}
				else
				{
					selectChild = children.removeFirst();
				}
				sortChildren.add(selectChild);
				treatmentNode_rec(selectChild);
			}
			node.replaceChildren(sortChildren);
		}
		else if (node.isLeaf() && node.getType() == AlbiNode.Type.VAR)
		{
			NodeInfo info = _infos.get(node.getID());
			// A non-zero value means the leaf was numbered in this pass, since the constructor
			// never writes a leaf's own entry.
			if (info._sumIndice != 0)
			{
				return; // deja traite.
			}
			info._sumIndice = 
			    ++_maxIndice;
			// Removes this leaf from its ascendants' unnumbered counts and adds its new index to
			// their sums.
			propageParent(node, -1, _maxIndice);
		}
		else
		{
			for (Node child : node.getChildren())
			{
				treatmentNode_rec(child);
			}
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
	    
	    // Rangement des feuilles gauches.
	    for (Node node : roots)
	    {
	        treatmentNode_rec(node);
	    }
        // Stop requests are checked only after the whole walk. The final DFS then reuses the
        // sorted roots without sorting them again.
        ctrl.updateProgress(1.0);
	    if (ctrl.requestStop())
	    {
	    	return null;
	    }
	    
	    // Apres reindexation des feuilles, on applique une methode DFS.
		return computeIndex(roots, false);
	}
}

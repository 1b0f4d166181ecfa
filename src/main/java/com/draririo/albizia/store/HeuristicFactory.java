/*
 * Maps each indexing choice to a heuristic over the same store, and holds three simple ones that
 * list the store's leaf variables in map order, Node's natural order, or by ascending numeric
 * "indexing" attribute; none of these three reads the control object.
 */
package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiControlCompute;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HeuristicFactory
{
	public static Heuristic create(AlbiStore.Indexing heuristic, Store store)
	{
		switch (heuristic)
		{
		case CURRENT:
			return new HeuristicCurrent(store);
		case LEXICOGRAPHIC:
			return new HeuristicLexicographic(store);
		case ATTRIBUTE_INDEXING:
			return new HeuristicAttribute(store);
		case DEPTH_FIRST_SEARCH:
		// DEPTH_FIRST_SEARCH and DFS share one case, so both give the depth-first heuristic.
		case DFS:
			return new HeuristicH1DFS(store);
		case MIY90a:
			return new HeuristicA3MIY90a(store);
		case MIY90b:
			return new HeuristicDWAMIY90b(store);
		case FFK88:
			return new HeuristicH7FFK88(store);
		case BBR97:
			return new HeuristicH4BBR97(store);
		}
	    // Any value not listed above leaves the switch and gets null, so callers must check the
	    // result.
	    return null;
	}
	
	static class HeuristicCurrent extends Heuristic
	{
		public HeuristicCurrent(Store store)
		{
			super(store);
		}

		/**
		 * Methode qui calcule la liste indexee des ArrayList.
		 * Selection dans l'ordre courant.
		 */
		@Override
		public List<? extends AlbiNode> computeIndex(AlbiControlCompute ctrl)
		{
			// Only leaves are kept, so half the variable count is a capacity guess; the list grows
			// if needed.
			List<Node> result = new ArrayList<Node>(getStore()._variables.size()/2);
			for (Node var : getStore()._variables.values())
			{
				if (!var.isLeaf())
				{
					continue;
				}
				result.add(var);
			}
			return result;
		}
	}
	
	
	static class HeuristicLexicographic extends Heuristic
	{
		public HeuristicLexicographic(Store store)
		{
			super(store);
		}
		/**
		 * Methode qui calcule la liste indexee des ArrayList.
		 * Selection dans l'ordre lexicographique.
		 */
		@Override
		public List<? extends AlbiNode> computeIndex(AlbiControlCompute ctrl)
		{
			List<Node> result = new ArrayList<Node>(getStore()._variables.size()/2);
			for (Node var : getStore()._variables.values())
			{
				if (!var.isLeaf())
				{
					continue;
				}
				result.add(var);
			}
			// Direction and ties follow Node's own compareTo.
			Collections.sort(result);
			return result;
		}
	}
	
	
	/**
	* Heuristique permettant de selectionner les variables suivant leurs attributs.
	* Si aucune variable n'a d'attribut d'indexation valide, renvoie null.
	*/
	static class HeuristicAttribute extends Heuristic
	{
		public HeuristicAttribute(Store store)
		{
			super(store);
		}
		
		@Override
		public List<? extends AlbiNode> computeIndex(AlbiControlCompute ctrl)
		{
			Map<Double, List<Node>> sortedNodes = new TreeMap<Double, List<Node>>();
			int nbrLeaf = 0;
			for (Node var : getStore()._variables.values())
			{
				if (!var.isLeaf())
				{
					continue;
				}
				// A leaf with a missing, empty or unparseable attribute keeps positive infinity
				// and sorts after every numbered leaf; values 2, none and 0.5 give the order 0.5,
				// 2, then the unnumbered leaf.
				double idx = Double.POSITIVE_INFINITY;
				String attr = var.getAttribute("indexing");
				if (attr != null && attr.length() > 0)
				{
					try
					{
						idx = Double.parseDouble(attr);
					}
					catch (NumberFormatException ex)
					{
						// valeur invalide: indice par defaut conserve
					}
				}
				List<Node> nodes = sortedNodes.get(idx);
				if (nodes == null)
				{
					nodes = new ArrayList<Node>();
					sortedNodes.put(idx, nodes);
				}
				nodes.add(var);
			}
			// The first TreeMap key is the smallest, so if it is infinity no leaf had a usable
			// index and null is returned; with no leaves the map is empty and an empty list
			// results.
			if (sortedNodes.size() > 0 && 
					sortedNodes.keySet().iterator().next().doubleValue() == Double.POSITIVE_INFINITY)
			{
			    return null;
			}
			List<Node> result = new ArrayList<Node>(nbrLeaf+1);
			// Keys come out ascending, and leaves sharing a key keep the order they were met in.
			for (List<Node> lNodes : sortedNodes.values())
			{
				result.addAll(lNodes);
			}
			return result;
		}
	}
}

package com.draririo.albizia.store;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiControlCompute;
import com.draririo.albizia.api.AlbiNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is the contract with classes that return the index to parse
 * the graph and build the mark object and markov object. 
 */
public abstract class Heuristic {
		
	private Store _store ;
	
	public Heuristic(Store store) {
		_store = store ;
	}
	
	Store getStore(){
		return _store ;
	}

	/**
	 * Computes the index to parse the graph of the BDD.
	 *
	 * @param control interaction object with thread to notify the progression and interrupt
	 * @return if thread not interrupt, list of nodes to parse, <code>null</code> if thread has been interrupt
	 */
	abstract public List<? extends AlbiNode> computeIndex(AlbiControlCompute control) ;

	/**
	 * The heuristic is often based on a weight to 1 leaf.
	 * This procedure browses the tree in the list of <code>roots</code> nodes
	 * and computes the weight of each node. A variable leaf has weight 1, other leaves 0,
	 * and an inner node the sum of its children weights.
	 *
	 * @param roots list to browse the graph store
	 * @return Map of <code>Node</code> weights
	 */
	protected Map<Node, Long> computeWeights(Collection<? extends AlbiNode> roots) {
		// The walk visits only nodes whose flag is 1 and resets each one to 0 after weighting it.
		// A node shared by several parents or roots is weighted once, and every visited node ends
		// with flag 0.
		getStore().setFlag(1) ;
		class FctTravelComputeWeights extends Node.FunctionTravelNode {
			/**
			 * Keys are compared by reference, so distinct Node objects stay separate even if they
			 * are equal.
			 */
			Map<Node,Long> _weights = new IdentityHashMap<Node,Long>() ;
	
			@Override
			public boolean onGo(Node node, Object userData) {
				return (node.getFlag() == 1) ;
			}
			
			@Override
			public boolean onReturn(Node node, Object userData) {
				if (node.getFlag() != 1) {
					return false ;
				}
				// Shared descendants are counted once per path. If children a and b both lead to
				// variable x, a and b each weigh 1 and their parent weighs 2. A child without a
				// weight counts as -1 and logs a warning.
				if (node.getChildrenNumber() > 0 ) {
					long weight = 0 ;
					for ( Node child : node.getChildren()) {
						weight += getWeight(child) ;
					}
					putWeight(node,weight) ;
				} else {
					if (node.getType() == AlbiNode.Type.VAR) {
						putWeight(node, 1L) ;
					}
					else {
						putWeight(node, 0L) ;
					}
				}
				node.setFlag(0) ;
				return true;
			}
	
			Long getWeight(Node node) {
				Long weight = _weights.get(node) ;
				if (weight != null) {
					return weight ;
				}
				else {
					Resources.LOGGER.warning("Heuristic : No weight for node :" + node) ;
					return -1L ;
				}
			}
	
			void putWeight(Node node, long weight) {
				_weights.put(node, weight) ;
			}
		}
		
		FctTravelComputeWeights travelFct = new FctTravelComputeWeights() ;
		for (AlbiNode node : roots) {
			((Node)node).travelToChildren(travelFct,null) ;
		}
		return travelFct._weights;
	}

	/**
	 * The comparator of weight use to sort or create order.
	 */
	public static class WeightComparator implements Comparator<Node> {
		
		Map<Node,Long> _weights ;
		
		public WeightComparator(Map<Node, Long> weights) {
			_weights = weights ;
		}
		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 * Comparison of weights preceded by "-" to put highest weight first 
		 */
		@Override
		public int compare(Node o1, Node o2) {
			// The negation puts the highest weight first.
			return - getWeight(o1).compareTo(getWeight(o2)) ;
		}

		Long getWeight(Node node) {
			Long weight = _weights.get(node) ;
			if (weight != null) {
				return weight ;
			}
			else {
				// A node without a weight counts as -1, so it sorts after every node weighing 0 or
				// more.
				Resources.LOGGER.warning("Heuristic : No weight for node :" + node) ;
				return -1L ;
			}
		}
	}


	/** in case of this system property is true , call procedure <code>renameStore</code> */
	public static final String SYST_HEURISTIC_RENAMESTORE = Resources.NAME + ".heuristic.RenameStoreAfterCall" ;
	/**
	 * rename variables of store by appending the value given by <code>getRenameStoreAppender</code>
	 */
	protected void renameStore() {
		// The values are copied first, so the loop does not run over the live variables map while
		// variables are renamed.
		Collection<AlbiNode> vars = new  ArrayList<AlbiNode>(getStore().getVariables().values()) ;
		for (AlbiNode node : vars) {
			Node var = (Node)node ;
			String appender = getRenameStoreAppender(var) ; 
			// The default appender is null, so renameStore renames nothing unless a subclass
			// overrides getRenameStoreAppender.
			if (appender == null) {
				Resources.LOGGER.info("Rename appender is null for :" + var.getName()) ;
				continue ;
			}
			String name = node.getName() ;
			// If the name ends with a quote then the appender is put before the closing quote :
			// 'X120' becomes 'X120:w10003' ; an unquoted name is quoted : X120 becomes 'X120:w10003'
			StringBuffer newName = new StringBuffer(name.length() +10) ;
			if ( name.endsWith("'")) {
				newName.append(name) ;
				newName.setCharAt(newName.length()-1, ':') ; newName.append(appender).append("'") ;
			}
			else {
				newName.append("'").append(name) ; newName.append(":").append(appender).append("'") ;
			}
			// A failed rename is only logged, and the loop goes on.
			if (! getStore().renameVariable(var, newName.toString())) {
				Resources.LOGGER.info("Not rename : " + name + " => "+ newName.toString()) ;
			}
		}
	}

	/**
	 * Return the all appender that must placed at the end of variable name.
	 *
	 * @param var <code>Node</code> of this <code>var</code> name
	 * @return String name to be appended at end of name, <code>null</code> if heuristic do not renamestore
	 */
	protected String getRenameStoreAppender(Node var) {
		return null ;
	}

}

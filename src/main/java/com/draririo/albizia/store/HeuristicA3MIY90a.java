package com.draririo.albizia.store;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiControlCompute;
import com.draririo.albizia.api.AlbiNode;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The implementation of the heuristic A3 (MIY90a).
 * 
 * The algorithm browses the BDD from the root to children.
 * Before to visit the children of an associative commutative operator it orders them according to their weight
 * 
 */
public class HeuristicA3MIY90a extends HeuristicH1DFS implements Comparator<Node> 
{
	
	/** call compareTo only on weights */
	public static final String SYST_HEURISTIC_A3_WITHOUT_H7 = Resources.NAME + ".heuristic.A3WithoutH7" ;

	
	
	/**
	 * weights computed in <code>computeIndex</code> procedure. 
	 */
	private Map<Node,Long> _weights = null ;
	
	/**
	 * Read once per instance when it is created. False when the property is absent.
	 */
	private boolean _bWithoutH7 = (Boolean.getBoolean(SYST_HEURISTIC_A3_WITHOUT_H7)) ;

	/**
	 * Construct an heuristic from a Store
	 * 
	 * @param store the store
	 */
	public HeuristicA3MIY90a(Store store) {
		super(store) ;
	}
	

	/**
	 * Gets the weight of a node.
	 *
	 * @param node the node
	 * @return the weight, -1 if the node has no weight
	 */
	Long getWeight(Node node) {
		// _weights is null until computeIndex runs, so compare and getRenameStoreAppender must not
		// be called before it.
		Long weight = _weights.get(node) ;
		if (weight != null ) { return weight ; }
		Resources.LOGGER.warning("Heuristic A3 : No weight for node :" + node) ;
		return -1L ;
	}
	
	/**
	 * Put a weight to a node. If key already exists in map, the value is replaced by new value.
	 *
	 * @param node the node
	 * @param weight the weight
	 */
	void putWeight(Node node, long weight) {
		_weights.put(node, weight) ;
	}

	/**
	 * Compare two nodes thanks its weight.
	 * On equal weights, the node with more parents comes first unless H7 is disabled.
	 *
	 * @param o1 the o1
	 * @param o2 the o2
	 * @return the int < 0 if o1 < o2
	 */
	@Override
	public int compare(Node o1, Node o2) {
		// Children are sorted lightest first, unlike roots, which WeightComparator orders heaviest
		// first. On a tie the node with more parents comes first: 3 parents against 1 gives 1 - 3
		// = -2, so o1 comes first.
		int result = getWeight(o1).compareTo(getWeight(o2)) ;
		if (_bWithoutH7) { return result ; }
		return  (result == 0) ? (o2.getParentsNumber() - o1.getParentsNumber()) : result ;
	}
	
	/**
	 * This procedure reorders the children of the nodes according to their weight.
	 * It is used only for associative commutative operators ( not for leaf).
	 */
	class FctTravelLeavesMIY90a extends Node.FunctionTravelNode {
		/* (non-Javadoc)
		 * @see com.draririo.albizia.store.Node.FunctionTravelNode#onGo(com.draririo.albizia.store.Node, java.lang.Object)
		 */
		public boolean onGo(Node node,Object userData) {
			// Flag 0 means not visited yet, and this relies on computeWeights leaving flags at 0.
			// Setting the flag to 1 means each shared node has its children sorted only once.
			if ( node.getFlag() != 0 ) { return false ; }
			// before to parse children of node we reorder them to change the index order 
			if (node.isAssociativeCommutativeOperator()) {
				// Only associative commutative operators are sorted, because reordering their
				// children leaves the function unchanged.
				Collections.sort(node.getChildren(),HeuristicA3MIY90a.this) ;
			}
			node.setFlag(1) ;
			return true ;
		}
	}

	@Override
	public List<? extends AlbiNode> computeIndex(AlbiControlCompute ctrl) {
		ctrl.startProgress();
		List<Node> roots = getStore().getRoots() ;
		// Weights must exist before either sort, since both comparators read them. They must also
		// be computed before the walk, which expects the flags computeWeights leaves at 0.
		_weights = computeWeights(roots);
		Collections.sort(roots,new Heuristic.WeightComparator(_weights));
		Node.FunctionTravelNode travelFct = new FctTravelLeavesMIY90a() ;
		for (Node node : roots) {
			node.travelToChildren(travelFct,this) ;
		}
		ctrl.updateProgress(1d);
		// Stop is checked only after the whole reordering pass, and null is returned as the
		// contract requires.
		if (ctrl.requestStop()) { return null ; }

		// Renaming happens after reordering and before the index is built.
		if (Boolean.getBoolean(Heuristic.SYST_HEURISTIC_RENAMESTORE)) { renameStore() ; }

		// use of parent function that build the index from DFS with flag and using method of ordering leaves.
		return computeIndex(roots,false) ;
	}

	/**
	 * Get appender for renaming Store.
	 * 
	 * We add the weight value after variable name to see the weight.
	 *
	 * @param var the var
	 * @return the string appended to variable's name, <code>null</code> if the weight is not positive
	 */
	@Override
	protected String getRenameStoreAppender(Node var) {
		Long weight = getWeight(var) ;
		// Weights of 0 and -1 give no rename. A weight of 10003 gives "w10003", so X120 becomes
		// 'X120:w10003'.
		if ((weight != null) && (weight > 0)) {
			return new StringBuffer(12).append("w").append(weight).toString() ;
		}
		return null ;
	}
}

/*
 * Turns the component names chosen by a child selector into a new selection. The names are
 * resolved to store nodes, a graph operation picked by the selection type is applied to them, and
 * the resulting nodes are mapped back to names. Only variable-type nodes come back as names. A
 * null from the child is returned as null rather than as an empty set.
 */
package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Selector that represent a selection of components computed from the components preselected by a child selector.<br/>
 *
 */
public class SelectorNode extends Selector {

	/**
	 * The first six values call Store instance methods that explore the graph from the preselected
	 * nodes; the last three call static Store methods on the preselected nodes alone.
	 */
	public enum Type {LEAVES, ROOTS, CHILDREN, PARENTS, DESCENDANTS, ANCESTORS, 
		/* They filter the preselected components instead of exploring the graph */
		LEAF, GATE, ROOT}

	// the selector which preselect the components
	Selector _child;
	// type of selection
	Type _type;
	
	/**
	 * Constructor
	 * @param child {@link Selector} preselected
	 * @param type selection type
	 */
	public SelectorNode(Selector child, Type type) {
		_child = child;
		_type = type;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public Set<String> getSelected(Set<String> allSet, Object data, AlbiErrorHandler hError) {
		if (data instanceof Store) {
			Store store = (Store) data;
			// The child gets the same arguments, so selectors nest: the child's names are the
			// starting set for this node.
			Set<String> names = _child.getSelected(allSet, data, hError);
			if (names == null)
				return null;
			Collection<Node> result = explorer(store, convertToNodes(store, names));
			if (result != null)
				return convertToNames(result);
		}
		// Reached when data is not a Store or the exploration returned null; both cases give an
		// empty sorted set.
		return new TreeSet<>();
	}
	
	@SuppressWarnings("unchecked")
	protected Collection<Node> convertToNodes(Store store, Collection<String> names) {
		// Names with no entry in the store's variables, or whose entry is not a Node, are dropped
		// without error, so the result can be shorter than the input.
		List<Node> result = new ArrayList<Node>(names.size());
		Map<String, ? extends AlbiNode> map = store.getVariables();
		for (String name : names) {
			AlbiNode node = map.get(name);
			if (node != null && node instanceof Node) 
				result.add((Node) node);
		}
		return result; 
	}
	
	protected Set<String> convertToNames(Collection<Node> nodes) {
		// The LinkedHashSet keeps the order produced by the exploration and drops duplicate names;
		// nodes of any type other than VAR are left out.
		Set<String> result = new LinkedHashSet<String>();
		for (Node node : nodes) {
			if (node.getType() == AlbiNode.Type.VAR) 
				result.add(node.getName());
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	Collection<Node> explorer(Store store, Collection<Node> src) {
		switch(_type) {
		case ROOT:
			return Store.getRoots(src);
		case LEAF:
			return Store.getLeaves(src);
		case GATE:
			return Store.getGates(src);
		case LEAVES:
			return store.getExploreLeaves(src);
		case ROOTS:
			return store.getExploreRoots(src);
		case CHILDREN:
			return store.getExploreChildren(src);
		case PARENTS:
			return store.getExploreParents(src);
		case DESCENDANTS:
			return store.getExploreDescendants(src);
		case ANCESTORS:
			return store.getExploreAncestors(src);
		default:
			throw new IllegalArgumentException("Selector type not managed : " + _type);
		}
	}

}

package com.draririo.albizia.sop;

import com.draririo.albizia.api.AlbiZLiteral;
import com.draririo.albizia.store.Node;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A cut: a product of events, each one positive or negated. The literals are kept sorted by event
 * name, a positive literal before its negation, and each literal is kept once.
 */
public class Cut implements Comparable<Cut> {

	/**
	 * Orders literals by event name, then the positive one first.
	 */
	private static final Comparator<AlbiZLiteral> __COMPARATOR = new Comparator<AlbiZLiteral>() {
		@Override
		public int compare(AlbiZLiteral o1, AlbiZLiteral o2) {
			int result = o1.getNode().getName().compareTo(o2.getNode().getName());
			if (result != 0)
				return result;
			return Boolean.compare(!o1.getSign(), !o2.getSign());
		}
	};

	/** Literals, sorted with __COMPARATOR; the sign is false for a negated event. */
	List<AlbiZLiteral> _literals = new ArrayList<AlbiZLiteral>();

	/**
	 * Adds an event to the cut; negative is true for a negated event.
	 */
	public void addEvt(Node evt, boolean negative) {
		AlbiZLiteral literal = new AlbiZLiteral(evt, !negative);
		int pos = Collections.binarySearch(_literals, literal, __COMPARATOR);
		if (pos < 0)
			_literals.add(-pos - 1, literal);
	}

	/**
	 * @return the number of literals
	 */
	public int getOrder() {
		return _literals.size();
	}

	/**
	 * @return the store's nodes of the cut, in the cut's order
	 */
	public List<Node> getEvents() {
		List<Node> events = new ArrayList<Node>(_literals.size());
		for (AlbiZLiteral literal : _literals)
			events.add((Node) literal.getNode());
		return events;
	}

	/**
	 * @return true if the i-th event of getEvents() is negated
	 */
	public boolean isNegative(int i) {
		return !_literals.get(i).getSign();
	}

	/**
	 * @return the i-th literal as written in a cut file: "a" or "-a"
	 */
	String getLiteralName(int i) {
		String name = _literals.get(i).getNode().getName();
		return isNegative(i) ? "-" + name : name;
	}

	/**
	 * @return true if every literal of sub is in this cut (signs count)
	 */
	boolean contains(Cut sub) {
		int i = 0;
		for (AlbiZLiteral literal : sub._literals) {
			int diff = -1;
			// both lists are sorted: skip the literals of this cut that come before
			while (i < _literals.size() && (diff = __COMPARATOR.compare(_literals.get(i), literal)) < 0)
				i++;
			if (diff != 0)
				return false;
			i++;
		}
		return true;
	}

	/**
	 * Writes the cut as one line of a cut file, without the end of line: "{a, -b}".
	 */
	void write(Appendable out) throws IOException {
		out.append('{').append(toString()).append('}');
	}

	/**
	 * Orders by cut order, then literal by literal (name, then positive first).
	 */
	@Override
	public int compareTo(Cut cut) {
		int result = _literals.size() - cut._literals.size();
		for (int i = 0; result == 0 && i < _literals.size(); i++)
			result = __COMPARATOR.compare(_literals.get(i), cut._literals.get(i));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof Cut) && compareTo((Cut) obj) == 0;
	}

	@Override
	public int hashCode() {
		int result = 1;
		for (int i = 0; i < _literals.size(); i++)
			result = 31 * result + getLiteralName(i).hashCode();
		return result;
	}

	/**
	 * @return the literals separated by ", ", without braces: "a, -b"
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < _literals.size(); i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(getLiteralName(i));
		}
		return sb.toString();
	}
}

/*
 * Pairs an AlbiNode with a sign, true by default, and a settable external int, and supplies a
 * comparator that orders literals by the absolute value of their node's indice.
 */
package com.draririo.albizia.api;

import java.util.Comparator;

public class AlbiZLiteral {

	AlbiNode _node;
	boolean _sign;
	/**
	 * Stays 0 until setExternal is called.
	 */
	int _external;
	
	public AlbiZLiteral(AlbiNode node) {
		this(node, true);
	}
	
	public AlbiZLiteral(AlbiNode node, boolean sign) {
		_node = node;
		_sign = sign;
	}
	
	public AlbiNode getNode() {
		return _node;
	}
	
	public boolean getSign() {
		return _sign;
	}
	
	public int getIndice() {
		return _node.getIndice();
	}

	public void setExternal(int external) {
		_external = external;
	}
	
	public int getExternal() {
		return _external;
	}
	
	/**
	 * For indices -5 and 2 it returns 5 - 2 = 3, so -5 sorts after 2; -3 and 3 compare equal,
	 * since the sign plays no part.
	 */
	private static Comparator<AlbiZLiteral> __COMPARATOR = new Comparator<AlbiZLiteral>() {
		@Override
		public int compare(AlbiZLiteral o1, AlbiZLiteral o2) {
			int i1 = o1.getIndice();
			int i2 = o2.getIndice();
			if (i1 < 0) i1 *= -1;
			if (i2 < 0) i2 *= -1;
			return i1 - i2;
		}
	};
	
	public static Comparator<AlbiZLiteral> getComparatorWithIndice() {
		return __COMPARATOR;
	}
	
}

/*
 * Keeps the literals of the current product as a stack and reuses list slots across paths. _size
 * is the stack depth; slots beyond it hold stale entries.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiZFilter;

import java.util.AbstractList;
import java.util.ArrayList;

/**
 * Store cuts during Minimal Cuts Set generation
 */
public abstract class ZCollectCuts implements AlbiZFilter
{
	protected int _size = 0;
	protected AbstractList<AlbiNode> _cuts = new ArrayList<>(15);
	protected AbstractList<Boolean> _signs = new ArrayList<>(15);

	protected ZCollectCuts()
	{
		// sub-class
	}

	@Override
	public boolean checkCurrent()
	{
		return true;
	}

	@Override
	public void pushLiteral(AlbiNode node, boolean positif)
	{
		if(_size >= _cuts.size())
		{
			_cuts.add(node);
			_signs.add(positif);

		} else
		{
			_cuts.set(_size, node);
			_signs.set(_size, positif);
		}

		_size++;
	}

	@Override
	public void popLiteral(AlbiNode node, boolean positif)
	{
		assert (_size > 0);
		assert (_cuts.get(_size - 1) == node);

		// Only the depth shrinks, and the next push overwrites the slot. The asserts check that
		// each pop mirrors a push.
		_size--;
	}
}

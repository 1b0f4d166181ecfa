/*
 * Prints each product reached during generation, either as an XML product element or as a
 * brace-delimited text line, optionally followed by its probability and frequency. The inherited
 * literal stack is exposed through two read-only views whose length follows the current stack
 * depth. This lets checkFinal hand the live cut to printCut without copying. prepare must run
 * first to supply the root and the BDD that the probability and frequency computations query.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStopComputeException;
import com.draririo.albizia.api.AlbiWriter;
import com.draririo.albizia.util.XMLEscape;

import java.io.IOException;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Display cuts during Minimal Cuts Set generation
 */
public class ZDisplayCuts extends ZCollectCuts
{
	/**
	 * A view truncated.
	 * 
	 * @param <E> Type contained in AbstractList
	 */
	class UnmodifiableTruncatedList<E> extends AbstractList<E>
	{
		/**
		 * The backing list is owned by ZCollectCuts and may be longer than the visible part.
		 */
		private final AbstractList<E> l;

		UnmodifiableTruncatedList(AbstractList<E> list)
		{
			l = list;
		}

		// -- AbstractList methods ------------------------------------
		@Override
		public int size()
		{
			// Reads the depth of the enclosing filter at each call, so the view grows and shrinks
			// with pushes and pops.
			return _size;
		}

		@Override
		public E get(int index)
		{
			// Checked against the stack depth, not the backing list, so stale slots above the top
			// stay hidden.
			rangeCheck(index);
			return l.get(index);
		}

		@Override
		public E set(int index, E element)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void add(int index, E element)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public E remove(int index)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		protected void removeRange(int fromIndex, int toIndex)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean addAll(Collection<? extends E> c)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean addAll(int index, Collection<? extends E> c)
		{
			throw new UnsupportedOperationException();
		}

		/**
		 * @see java.util.AbstractList#iterator()
		 */
		@Override
		public Iterator<E>iterator()
		{
			return listIterator();
		}

		/**
		 * @see java.util.AbstractList#listIterator(int)
		 */
		@Override
		public ListIterator<E>listIterator(final int index)
		{
			// An index equal to the depth is allowed; it gives an iterator positioned after the
			// last visible element.
			if(index<0 || index>ZDisplayCuts.this._size)
			{
				throw new IndexOutOfBoundsException("Index: "+index+", Size: "+ZDisplayCuts.this._size);
			}

			return new ListIterator<E> ()
			{
				private final ListIterator<E> i=
						UnmodifiableTruncatedList.this.l.listIterator(index);

				@Override
				public int nextIndex()
				{
					return i.nextIndex();
				}
				@Override
				public boolean hasNext()
				{
					// The backing iterator could run on into stale slots, so this bound stops it
					// at the current depth.
					return nextIndex()<ZDisplayCuts.this._size;
				}
				@Override
				public E next()
				{
					if (hasNext())
					{
						return i.next();
					}
					else
					{
						throw new NoSuchElementException();
					}
				}

				@Override
				public int previousIndex()
				{
					return i.previousIndex();
				}
				@Override
				public boolean hasPrevious()
				{
					// Bounded only below, because moving backwards always stays within the visible
					// range.
					return previousIndex()>=0;
				}
				@Override
				public E previous()
				{
					if(hasPrevious())
					{
						return i.previous();
					}
					else
					{
						throw new NoSuchElementException();
					}
				}

				// Modification Operations
				@Override
				public void remove()
				{
					throw new UnsupportedOperationException();
				}
				@Override
				public void set(E e)
				{
					throw new UnsupportedOperationException();
				}
				@Override
				public void add(E e)
				{
					throw new UnsupportedOperationException();
				}
			};
		}

		@Override
		public List<E> subList(int fromIndex, int toIndex)
		{
			throw new UnsupportedOperationException();
		}

		private void rangeCheck(int index)
		{
			if (index < 0 || index >= ZDisplayCuts.this._size)
			{
				throw new IndexOutOfBoundsException("Index: "+index+
						",Size: "+ZDisplayCuts.this._size);
			}
		}
	}

	/**
	 * Superclass fields are initialised before these, so _cuts and _signs already exist when the
	 * views wrap them.
	 */
	List<AlbiNode> _viewCuts = new UnmodifiableTruncatedList<AlbiNode>(_cuts); 
	List<Boolean> _viewSigns = new UnmodifiableTruncatedList<Boolean>(_signs); 
	AlbiWriter _writer;
	boolean _bXMLFormat;
	boolean _bWithProbability;
	boolean _bWithFrequency;
	AlbiBDD _hBDD;
	AlbiNode _root;

	protected ZDisplayCuts()
	{
		_writer=null;
		// sub-class
	}

	public ZDisplayCuts(AlbiWriter writer, boolean XML, boolean withProbability, boolean withFrequency)
	{
		_writer=writer;
		_bXMLFormat=XML;
		_bWithProbability=withProbability;
		_bWithFrequency=withFrequency;
	}

	protected void printCut(List<AlbiNode>leaves, List<Boolean>signs)
			throws IOException, AlbiStopComputeException
	{
		// XML form for a negative literal b: an opening product tag with probability='p', then a
		// variable tag with name='b' and polarity='0', then the closing tag. Names are escaped,
		// and positive literals carry no polarity.
		if(_bXMLFormat==true)
		{
			_writer.append("  <product");
			if(_bWithProbability==true)
			{
				_writer.append(" probability='");
				_writer.append(Double.toString( computeProbabilityCut(leaves, signs)));
				_writer.append("'");
			}
			if(_bWithFrequency==true)
			{
				_writer.append(" frequency='");
				_writer.append(Double.toString( computeFrequencyCut(leaves, signs)));
				_writer.append("'");
			}

			_writer.append(">").appendCR();
			for(int i=0; i<leaves.size(); i++)
			{
				_writer.append("    <variable name='");
				_writer.append(XMLEscape.toXML(leaves.get(i).getName()));
				_writer.append("'");
				if(signs.get(i)==false)
				{
					_writer.append(" polarity='0'");
				}
				_writer.append("/>").appendCR();
			}
			_writer.append("  </product>").appendCR();
		}
		else
		{        
			// Text form: literals a and not b, with both values requested, print as {a, -b}, a
			// tab, the probability, a tab and the frequency.
			_writer.append("{");
			for(int i=0; i<leaves.size(); i++)
			{
				if(i>0)
				{
					_writer.append(", ");
				}
				if(signs.get(i)==false)
				{
					_writer.append("-");
				}
				_writer.append(leaves.get(i).getName());
			}
			_writer.append("}");

			if(_bWithProbability==true)
			{
				_writer.append("\t");
				_writer.append(Double.toString( computeProbabilityCut(leaves, signs)));
			}
			if(_bWithFrequency==true)
			{
				_writer.append("\t");
				_writer.append(Double.toString( computeFrequencyCut(leaves, signs)));
			}
			_writer.appendCR();
		}
	}

	protected double computeProbabilityCut(List<AlbiNode>leaves, List<Boolean>signs)
			throws AlbiStopComputeException
	{
		// Delegates to the BDD stored by prepare, passing the root together with the leaves and
		// signs of the cut.
		return _hBDD.computePrAnd(_root, leaves, signs);
	}

	private double computeFrequencyCut(List<AlbiNode>leaves, List<Boolean>signs)
			throws AlbiStopComputeException
	{
		return _hBDD.computeFrAnd(_root, leaves, signs);
	}

	@Override
	public void prepare(AlbiNode root, AlbiBDD hBDD)
	{
		// Fails fast when frequencies are requested without a BDD to compute them.
		if(_bWithFrequency==true && hBDD==null)
		{
			throw new NullPointerException();
		}
		_hBDD=hBDD;
		_root=root;
	}

	@Override
	public boolean checkFinal()
			throws IOException, AlbiStopComputeException
	{
		// Prints every product that reaches this point and always accepts it.
		printCut(_viewCuts, _viewSigns);
		return true;
	}

}

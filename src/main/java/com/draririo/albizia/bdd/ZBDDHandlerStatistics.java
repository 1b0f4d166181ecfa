/*
 * Wraps another ZBDD and times each heavy operation. It reads System.nanoTime before and after
 * forwarding the call, then prints the method, its node argument and the elapsed time in whole
 * milliseconds to standard output. Results and exceptions pass through unchanged, and a call that
 * throws prints nothing. setControlCompute and getBDDSize are forwarded without timing.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiControlCompute;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStopComputeException;
import com.draririo.albizia.api.AlbiZBDD;
import com.draririo.albizia.api.AlbiZFilter;

import java.io.IOException;

/**
 * ZBDD Handler used to give statistics
 */
public class ZBDDHandlerStatistics implements AlbiZBDD
{
	AlbiZBDD _delegate;
	public ZBDDHandlerStatistics(AlbiZBDD delegate)
	{
		_delegate=delegate;
	}
	
	@Override
	public AlbiZBDD getZBDD()
	{
		// Returns the wrapped instance rather than this wrapper, so calls made through it skip the
		// timing.
		return _delegate;
	}

	@Override
	public void computePI(AlbiBDD bdd, AlbiNode root, int truncated)
			throws AlbiStopComputeException
	{
		long nano = System.nanoTime();
		
		_delegate.computePI(bdd, root, truncated);

		// Integer division truncates: 1,999,999 ns prints as 1 msec, and anything under 1 ms
		// prints as 0.
		nano = System.nanoTime()-nano;
		// root.toString() is evaluated after the delegate finishes, so the measured time excludes
		// the formatting.
		System.out.println("ZBDD::computePI(\"" + root.toString() + "\", " + 
								truncated+ ") : " + nano/1000000 + " msec" );
	}


	@Override
	public void computeMCS(AlbiBDD bdd, AlbiNode root, int truncated)
			throws AlbiStopComputeException
	{
		long nano = System.nanoTime();
		
		_delegate.computeMCS(bdd, root, truncated);

		nano = System.nanoTime()-nano;
		System.out.println("ZBDD::computeMCS(\"" + root.toString() + "\", " + 
								truncated+ ") : " + nano/1000000 + " msec" );
	}

	@Override
	public double countProducts(AlbiNode node)
	{
		long nano = System.nanoTime();
		
		// The result is kept in a local so the time can be printed before it is returned.
		final double result= _delegate.countProducts(node);

		nano = System.nanoTime()-nano;
		System.out.println("ZBDD::countProducts(\"" + node.toString() + "\") : " + nano/1000000 + " msec" );
		return result;
	}

	@Override
	public void generateSumOfProducts(AlbiNode node, AlbiBDD toBdd)
			throws AlbiStopComputeException
	{
		long nano = System.nanoTime();
		
		_delegate.generateSumOfProducts(node, toBdd);

		nano = System.nanoTime()-nano;
		System.out.println("ZBDD::generateSumOfProducts(\"" + node.toString() + "\") : " + nano/1000000 + " msec" );
	}

	@Override
	public long[] generateOrders(AlbiNode node, AlbiZFilter... filters)
			throws AlbiStopComputeException
	{
		long nano = System.nanoTime();
		
		final long[] result=_delegate.generateOrders(node, filters);

		nano = System.nanoTime()-nano;
		System.out.println("ZBDD::generateOrders(\"" + node.toString() + "\") : " + nano/1000000 + " msec" );
		return result;
	}
	
	@Override
	public void generateProducts(AlbiNode node, AlbiZFilter action, AlbiZFilter... filters)
			throws IOException, AlbiStopComputeException
	{
		long nano = System.nanoTime();
		
		_delegate.generateProducts(node, action, filters);

		nano = System.nanoTime()-nano;
		System.out.println("ZBDD::generateProducts(\"" + node.toString() + "\") : " + nano/1000000 + " msec" );
	}

	@Override
	public void dispose()
	{
		long nano = System.nanoTime();
		
		_delegate.dispose();

		nano = System.nanoTime()-nano;
		System.out.println("ZBDD::dispose() : " + nano/1000000 + " msec" );
	}

	/**
	 * Not timed: it only passes the control object on to the delegate.
	 */
	@Override
	public void setControlCompute(AlbiControlCompute ctrl)
	{
		_delegate.setControlCompute(ctrl);
	}
	
	@Override
	public int getBDDSize(AlbiNode node)
	{
		return _delegate.getBDDSize(node);
	}
}

/*
 * Wraps another AlbiBDD and forwards each call to it unchanged, returning its result as is. Every
 * compute call, plus constructPrFormulae and dispose, is bracketed by System.nanoTime readings,
 * and once the wrapped call returns a line naming the method, its main arguments and the elapsed
 * whole milliseconds goes to standard output. The only state is the wrapped handler, so the
 * wrapper needs no call order of its own beyond what that handler needs.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDCacheOperation;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiControlCompute;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStopComputeException;
import com.draririo.albizia.api.AlbiStore;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * BDD Handler used to give statistics
 */
public class BDDHandlerStatistics implements AlbiBDD
{
	/**
	 * Every call is forwarded to the delegate. The compute calls also print their elapsed time
	 * in milliseconds to standard output.
	 */
	AlbiBDD _delegate;
	/**
	 * The delegate is stored without a check; a null one surfaces as a NullPointerException at the
	 * first forwarded call.
	 */
	public BDDHandlerStatistics(AlbiBDD delegate)
	{
		_delegate=delegate;
	}

	@Override
	public AlbiBDD getBDD()
	{
		// The wrapped handler's BDD: ZBDDHandler casts it to BDDHandler.
		return _delegate.getBDD();
	}

	@Override
	public double computeMIF(AlbiNode publicEvent, AlbiNode node, AlbiBDDCacheOperation cacheOp)
			throws AlbiStopComputeException
	{
		// The time is read right before the forwarded call, so the measured span covers only the
		// wrapped work and not the string building for the report.
		long nano = System.nanoTime();

		// The print comes after this call and is not in a finally block, so if the wrapped handler
		// throws AlbiStopComputeException, nothing is printed and the exception passes through.
		final double result = _delegate.computeMIF(publicEvent, node, cacheOp);

		// The difference is in nanoseconds; the integer division by 1000000 below truncates, so
		// 2,999,999 ns prints as 2 msec and any call under one millisecond prints 0.
		nano = System.nanoTime()-nano;
		System.out.println("BDD::computeMIF(\"" + publicEvent.toString() + "\", \"" +
								node.toString() + "\") : " + nano/1000000 + " msec" );
		return result;
	}

	@Override
	public double computePrAnd(AlbiNode f, AlbiNode g) throws AlbiStopComputeException
	{
		long nano = System.nanoTime();

		final double result = _delegate.computePrAnd(f, g);

		nano = System.nanoTime()-nano;
		System.out.println("BDD::computePrAnd(\"" + f.toString() + "\", \"" +
								g.toString() + "\") : " + nano/1000000 + " msec" );
		return result;
	}

	@Override
	public double computePrAnd(AlbiNode f, List<AlbiNode> gs, List<Boolean> isPr)
			throws AlbiStopComputeException
	{
		long nano = System.nanoTime();

		final double result = _delegate.computePrAnd(f, gs, isPr);

		nano = System.nanoTime()-nano;
		// Only the number of nodes in gs is printed, not the nodes; the isPr flags are left out of
		// the report.
		System.out.println("BDD::computePrAnd(\"" + f.toString() + "\", " +
								gs.size() + ") : " + nano/1000000 + " msec" );
		return result;
	}

	@Override
	public double computeFrAnd(AlbiNode f, List<AlbiNode> gs, List<Boolean> isFr)
			throws AlbiStopComputeException
	{
		long nano = System.nanoTime();

		final double result = _delegate.computeFrAnd(f, gs, isFr);

		nano = System.nanoTime()-nano;
		// Same reporting as the list form of computePrAnd: the size of gs is shown and isFr is
		// not.
		System.out.println("BDD::computeFrAnd(\"" + f.toString() + "\", " +
								gs.size() + ") : " + nano/1000000 + " msec" );
		return result;
	}

	@Override
	public double computeCPr(AlbiNode publicEvent, AlbiNode node, boolean isValToSet)
			throws AlbiStopComputeException
	{
		long nano = System.nanoTime();

		final double result = _delegate.computeCPr(publicEvent, node, isValToSet);

		nano = System.nanoTime()-nano;
		// isValToSet is printed as true or false after the two node strings.
		System.out.println("BDD::computeCPr(\"" + publicEvent.toString() + "\", \"" +
								node.toString() + "\", " + isValToSet + ") : " + nano/1000000 + " msec" );
		return result;
	}

	@Override
	public double computePr(AlbiNode publicEvent) throws AlbiStopComputeException
	{
		long nano = System.nanoTime();

		final double result = _delegate.computePr(publicEvent);

		nano = System.nanoTime()-nano;
		System.out.println("BDD::computePr(\"" + publicEvent.toString() + "\") : " + nano/1000000 + " msec" );
		return result;
	}

	@Override
	public double computeUFI(AlbiNode f, AlbiBDDCacheOperation cacheOp) throws AlbiStopComputeException
	{
		long nano = System.nanoTime();

		final double result = _delegate.computeUFI(f, cacheOp);

		nano = System.nanoTime()-nano;
		System.out.println("BDD::computeUFI(\"" + f.toString() + "\") : " + nano/1000000 + " msec" );
		return result;
	}

	@Override
	public void computeBDD(Set<String> assertsName) throws AlbiStopComputeException
	{
		long nano = System.nanoTime();

		_delegate.computeBDD(assertsName);

		nano = System.nanoTime()-nano;
		// The set is printed through its own toString, so with a large set of assertion names the
		// report line grows with it.
		System.out.println("BDD::computeBDD(" + assertsName + ") : " + nano/1000000 + " msec" );
	}

	@Override
	public void computePBDD(Set<String> assertsName, short order) throws AlbiStopComputeException
	{
		long nano = System.nanoTime();

		_delegate.computePBDD(assertsName, order);

		nano = System.nanoTime()-nano;
		System.out.println("BDD::computePBDD(" + assertsName + ", " +
								order + ") : " + nano/1000000 + " msec" );
	}

	@Override
	public void constructPrFormulae(AlbiNode node, Appendable out)
			throws IOException, AlbiStopComputeException
	{
		long nano = System.nanoTime();

		_delegate.constructPrFormulae(node, out);

		nano = System.nanoTime()-nano;
		System.out.println("BDD::constructPrFormulae(\"" + node.toString() + "\") : " + nano/1000000 + " msec" );
	}

	@Override
	public void dispose()
	{
		long nano = System.nanoTime();

		// dispose is timed too, since releasing the wrapped handler's structures may take a
		// noticeable time.
		_delegate.dispose();

		nano = System.nanoTime()-nano;
		System.out.println("BDD::dispose() : " + nano/1000000 + " msec" );
	}

	/**
	 * The calls below are forwarded without timing or output.
	 */
	@Override
	public void defineProperties(AlbiProperties newProperties)
	{
		_delegate.defineProperties(newProperties);
	}

	@Override
	public AlbiProperties getProperties()
	{
		return _delegate.getProperties();
	}

	@Override
	public void setProperty(String name, String value)
	{
		_delegate.setProperty(name, value);
	}

	@Override
	public void setControlCompute(AlbiControlCompute ctrl)
	{
		_delegate.setControlCompute(ctrl);
	}

	@Override
	public AlbiStore getStore()
	{
		return _delegate.getStore();
	}

	@Override
	public AlbiBDDManager getBDDManager()
	{
		return _delegate.getBDDManager();
	}

	@Override
	public int getBDDSize(AlbiNode node)
	{
		// Untimed: the size comes straight from the wrapped handler.
		return _delegate.getBDDSize(node);
	}
}

/*
 * Wraps another AlbiZBDD and forwards each call to it after writing a trace line made of the
 * method name and its arguments, which convertObjectToName from the parent class turns into text.
 * The six computing and generating methods also push this wrapper on the shared TraceStack before
 * delegating and remove it with pup in a finally block. As a result, the stack is restored whether
 * the delegate returns or throws. The remaining four methods only trace and forward, leaving the
 * stack as it is.
 */
package com.draririo.albizia.trace;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiControlCompute;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStopComputeException;
import com.draririo.albizia.api.AlbiZBDD;
import com.draririo.albizia.api.AlbiZFilter;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Classe wrapper qui réalise l'affichage des appels et le retour des résultats.
 */

public class TraceZBDD
      extends TraceAbstract
      implements AlbiZBDD
{
   //~ Members ------------------------------------------------------------------------------------

   private AlbiZBDD _delegate;

   //~ Constructors -------------------------------------------------------------------------------

   public
   TraceZBDD (
      AlbiZBDD    delegate     ,
      String      traceName    , 
      PrintStream tracePrint   , 
      TraceStack  stack        )
   {
      super (traceName, tracePrint, stack);

      // No method reassigns the delegate, so every forwarded call for the life of the wrapper
      // reaches this same object.
      _delegate = delegate;
   }

   //~ Methods ------------------------------------------------------------------------------------


   @Override
   public void
   setControlCompute (AlbiControlCompute ctrl)
   {
      traceComment ("setControlCompute(...)");
      _delegate.setControlCompute (ctrl);
   }


   @Override
   public void
   computePI (AlbiBDD bdd, AlbiNode root, int truncated)
      throws
      AlbiStopComputeException
   {
      // The trace line is written before the call, so it appears even when the computation is then
      // stopped by AlbiStopComputeException.
      trace ( "computePI(" + convertObjectToName(bdd)
            + ", " + convertObjectToName(root)
            + "," + truncated
            + ")");

      // This push is matched by pup in the finally block, so the stack depth goes back to its
      // previous level on both normal return and exception.
      _stack.push(this);
      try
      {
         _delegate.computePI (bdd, root, truncated);
      }
      finally
      {
         _stack.pup(this);
      }
   }


   @Override
   public void
   computeMCS (AlbiBDD bdd, AlbiNode root, int truncated)
      throws
      AlbiStopComputeException
   {
      trace ( "computeMCS(" + convertObjectToName(bdd)
            + ", " + convertObjectToName(root)
            + "," + truncated
            + ")");

      _stack.push(this);
      try
      {
         _delegate.computeMCS (bdd, root, truncated);
      }
      finally
      {
         _stack.pup(this);
      }
   }


   @Override
   public double
   countProducts (AlbiNode node)
   {
      trace ("countProducts(" + convertObjectToName(node) + ")");

      _stack.push(this);
      try
      {
         // The return value is computed first; the finally block then runs pup before the value
         // reaches the caller.
         return _delegate.countProducts(node);
      }
      finally
      {
         _stack.pup(this);
      }
   }


   @Override
   public void
   generateSumOfProducts (AlbiNode node, AlbiBDD toBdd) throws AlbiStopComputeException
   {
      trace ( "generateSumOfProducts("
            + convertObjectToName(node)
            + ", " + convertObjectToName(toBdd)
            + ")" );

      _stack.push(this);
      try
      {
         _delegate.generateSumOfProducts(node, toBdd);
      }
      finally
      {
         _stack.pup(this);
      }
   }


   @Override
   public long[]
   generateOrders (AlbiNode node, AlbiZFilter ... filters) throws AlbiStopComputeException
   {
      // Only the node is named; the filter array is shown as an ellipsis rather than listed.
      traceComment("generateOrders(" + convertObjectToName(node) + ", ...)");

      _stack.push(this);
      try
      {
         return _delegate.generateOrders(node, filters);
      }
      finally
      {
         _stack.pup(this);
      }
   }


   @Override
   public void
   generateProducts (AlbiNode node, AlbiZFilter action, AlbiZFilter ... filters) throws IOException, AlbiStopComputeException
   {
      // The action and the filters are left out of the trace text, which names only the node.
      traceComment
         ( "generateProducts("
         + convertObjectToName(node)
         + ", ...)" );

      _stack.push(this);
      try
      {
         _delegate.generateProducts(node, action, filters);
      }
      finally
      {
         _stack.pup(this);
      }
   }


   @Override
   public void
   dispose ()
   {
      trace("dispose()");
      // dispose is forwarded without a push or pup, so it leaves the trace stack unchanged.
      _delegate.dispose();
   }


   @Override
   public AlbiZBDD
   getZBDD ()
   {
      traceInfo ("getZBDD()");
      // The object returned comes straight from the delegate; this wrapper does not wrap it in a
      // tracer.
      return _delegate.getZBDD();
   }


   @Override
   public int
   getBDDSize (AlbiNode node)
   {
      traceComment
         ( "getBDDSize("
         + convertObjectToName(node)
         + ")" );

      // The size query is forwarded without touching the trace stack.
      return _delegate.getBDDSize(node);
   }
}

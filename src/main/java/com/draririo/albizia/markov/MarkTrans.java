/*
 * Describes one directed edge of a graph from a source state ID to a target state ID, with an
 * expression and two numbers, a rate and a probability, that only package code can read or set.
 */
package com.draririo.albizia.markov;

import com.draririo.albizia.expression.Expression;

//
// An state transition (the edge of the graph - an arc) is defined
//
public class MarkTrans {

   public MarkTrans(int id, int srcID, int tgtID) {
      this(id, srcID, tgtID, null);
   }
   
   public MarkTrans(int id, int srcID, int tgtID, Expression expr) {
      this._ID = id;
      this._srcID = srcID;
      this._tgtID = tgtID;
      this._expr = expr;
   }
  
   public final int getID() {
      return _ID;
   }

   public final int getSourceID() {
      return _srcID;
   }
   
   public final int getTargetID() {
      return _tgtID;
   }
   
   public final Expression getExpression() {
      return _expr;
   }

   public final void setExpression(Expression expr) {
      this._expr = expr;
   }

   /**
    * Read by MarkProperty as this edge's rate when it weighs LOSS and GAIN.
    */
   final double getRate() {
      return _rate;
   }
     
   final void setRate(double value) {
      _rate = value;
   }
       
   final double getProbability() {
      return _proba;
   }
       
   final void setProbability(double value) {
      _proba = value;
   }

   private int _ID;
   private int _srcID;
   private int _tgtID;
   private Expression _expr;
   private double _rate;
   private double _proba;
}

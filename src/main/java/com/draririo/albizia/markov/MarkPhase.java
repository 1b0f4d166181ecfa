package com.draririo.albizia.markov;

import com.draririo.albizia.expression.Expression;

//
// A Markov Phase, contains the state Graph for this phase, the Matrix
// that rules the transition to the next phase, and the Expression of
// the duration of this phase.
//
public class MarkPhase {

   /**
    * Create a phase with no duration
    *   
    * @param ID
    *       The unique identifier in the entire Markov Store
    * @param grf
    *       The state Graph for this phase
    */
   public MarkPhase(int ID, MarkGraph grf) {
      // Delegates with a null duration. setFlag with propagation and clearValue dereference the
      // duration, so a phase built this way needs setDuration before those calls.
      this(ID, grf, null);
   }

   /**
    * Create a phase with a duration
    *   
    * @param ID
    *       The unique identifier in the entire Markov Store
    * @param grf
    *       The state Graph for this phase
    * @param dur
    *       The duration for this phase
    */
   public MarkPhase(int ID, MarkGraph grf, Expression dur) {
      _ID = ID;
      _graph = grf;
      _duration = dur;
      // The matrix and next phase stay null until MarkStore.addNextPhase links this phase into the
      // chain. A null next phase marks the phase as terminal.
      _matrix = null;
      _nextPhase = null;
      _flag = 0;
   }

   /**
    * Get the unique identifier in the entire Markov Store.
    * 
    * @return return the identifier (must be unique)
    */
   public int getID() {
      return _ID;
   }

   /**
    * Set the Graph to use for this Phase.  
    * 
    * @param graph
    *       The Graph object the rules this Phase
    */
   public void setGraph(MarkGraph graph) {
      _graph = graph;
   }

   /**
    * Get the Graph to use for this Phase.  
    * 
    * @return
    *       The Graph object the rules this Phase
    */
   public MarkGraph getGraph() {
      return _graph;
   }

   /**
    * Set the expression of the duration for this Phase.  
    * 
    * @param duration
    *       The expression of the duration of this phase
    */
   public void setDuration(Expression duration) {
      _duration = duration;
   }

   /**
    * Get the expression of the duration for this Phase.  
    * 
    * @return
    *       The expression of the duration of this phase
    */
   public Expression getDuration() {
      return _duration;
   }

   /**
    * Set the Matric to use for this Phase.  
    * 
    * @param matrix
    *       The Matric object rule the transition to next Phase
    */
   public void setMatrix(MarkMatrix matrix) {
      _matrix = matrix;
   }

   /**
    * Get the Matric to use for this Phase.  
    * 
    * @return
    *       The Matric object rule the transition to next Phase
    */
   public MarkMatrix getMatrix() {
      return _matrix;
   }

   /**
    * Set the next phase for this Phase.  
    * 
    * @param nextPhase
    *       The next phase, can be null
    */
   public void setNextPhase(MarkPhase nextPhase) {
      _nextPhase = nextPhase;
   }

   /**
    * Get the next phase for this Phase  
    * 
    * @return
    *       The next phase, or null if this phase is terminal.
    */
   public MarkPhase getNextPhase() {
      return _nextPhase;
   }

   /**
    * Gets the flag assign for this phase
    * 
    * @return the value of the flag
    */
   public int getFlag() {
      return _flag;
   }
   
   /**
    * Set the flag assign for this phase
    * 
    * @param value the new value to assign.
    */
   public void setFlag(int value) {
      _flag = value;
   }
   
   /**
    * Associate a value to all elements of the Phase, 
    * it can propagate to lower elements.
    * 
    * @param value    the new flag value for this graph
    * @param propag   true to be propagated, false otherwise
    */
   public void setFlag(int value, boolean propag) {
      // Returns early when the flag already holds the value, so a repeated call does not walk the
      // duration expression again.
      if (value == _flag) return;
      _flag = value;
      if (propag) {
         // Only the duration is propagated here. MarkStore.setFlag flags graphs and matrices in
         // separate loops.
         _duration.setFlag(value, propag);
      }
   }

   /**
    * Remove computed elements in this phase
    */
   public void clearValue() {
      // Fails when the duration is null, as left by the two-argument constructor.
      _duration.clearValue();
   }

   ///////////////////////////////////////////////////////////////////////////
   //                           Private attributes
   ///////////////////////////////////////////////////////////////////////////
   int _ID;
   MarkGraph _graph;
   Expression _duration;
   MarkMatrix _matrix;
   MarkPhase _nextPhase;
   int _flag;
}

/*
 * Holds one named per-state reward, kept separately for each graph, and turns it into running
 * results during a simulation. setProperty fills a list of expressions per graph. beginPhase
 * selects the list for the phase's graph and saves the cumulated total. Each stepInPhase call then
 * weighs the state values by the graph's probabilities, sojourn times or transition rates,
 * according to the type. Values from one step (time, expected value, result) are kept for the
 * next, so steps must come in time order and beginPhase must come before stepInPhase.
 */
package com.draririo.albizia.markov;

import com.draririo.albizia.expression.Expression;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

//
// A rewards is associate to each state of the graph
//
public class MarkProperty {

   // 
   // the type of property
   //
   public enum Type { RESULT, LOSS, GAIN, VARIATION };

   public final Type getType() {
      return _type;
   }

   // the name of the property
   public final String getName() {
      return _name;
   }

   public final double getDefault() {
      return _defaultValue;
   }
   
   /**
    * Package-private, so only code in this package creates properties; MarkStore.addProperty does
    * so and rejects a repeated name.
    */
   MarkProperty(String name, double defaultValue, Type type) {
      _name = name;
      _defaultValue = defaultValue;
      _type = type;
   }

   ///////////////////////////////////////////////////////////////////////////
   //                       To set the property of a graph
   ///////////////////////////////////////////////////////////////////////////

   //
   // set the property for a graph
   // @param graph - the graph
   // @param idxState - index of the state
   // @param expr - formular to compute the reward at this state
   //
   public void setProperty(MarkGraph graph, int idxState, Expression expr) {
      // The map compares graphs by reference identity, so two distinct graph objects never share a
      // list even if they compare equal.
      List<Expression> properties = _graph2Expressions.get(graph);
      if (properties == null) {
         properties = new ArrayList<Expression>(graph.getStateCount());
         _graph2Expressions.put(graph, properties);
      }
      // Pads with nulls so that idxState becomes a valid index; e.g. setting index 3 on an empty
      // list adds four nulls, then replaces the last one. Untouched slots read as the default
      // value.
      while (properties.size() <= idxState) {
         properties.add(null);
      }
      properties.set(idxState, expr);
   }

   //
   // get the property for a graph
   // @param graph - the graph
   // @param idxState - index of the state
   //
   public Expression getProperty(MarkGraph graph, int idxState) {
      List<Expression> properties = _graph2Expressions.get(graph);
      if (properties == null) return null;
      if (idxState >= properties.size()) return null;
      return properties.get(idxState);
   }

   /**
    * Only forwards the flag to each non-null expression; with propag false nothing happens, and
    * the property keeps no flag of its own.
    */
   public void setFlag(int value, boolean propag) {
      if (!propag) return;
      for (List<Expression> properties : _graph2Expressions.values()) {
         Iterator<Expression> itProp = properties.iterator();
         while (itProp.hasNext()) {
            Expression prop = itProp.next();
            if (prop == null) continue;
            prop.setFlag(value, propag);
         }
      }
   }
   
   public void clearValue() {
      for (List<Expression> properties : _graph2Expressions.values()) {
         Iterator<Expression> itProp = properties.iterator();
         while (itProp.hasNext()) {
            Expression prop = itProp.next();
            if (prop == null) continue;
            prop.clearValue();
         }
      }
   }
   
   /**
    * Falls back to the default when the current graph has no list, the index lies past the list's
    * end, or the slot is null; otherwise it evaluates the expression.
    */
   private double getValueForState(int idxState) {
      if (_propertiesCurrent == null) return _defaultValue;
      if (idxState >= _propertiesCurrent.size()) return _defaultValue;
      Expression expr = _propertiesCurrent.get(idxState);
      if (expr == null) return _defaultValue;
      return expr.getValue();
   }

   @Override
   public String toString() {
      StringBuffer sb = new StringBuffer(1024);
      sb.append("Name=").append(_name).append("\n");
      sb.append("Type=").append(_type).append("\n");
      sb.append("DefaultValue=").append(_defaultValue).append("\n");
      for (Map.Entry<MarkGraph, List<Expression>> entry : _graph2Expressions.entrySet()) {
         sb.append("Graph=").append(entry.getKey().getName()).append("\n");
         // Only slots that hold an expression are printed, each with its list index.
         for (int i = 0; i < entry.getValue().size(); i++) {
            Expression expr = entry.getValue().get(i);
            if (expr == null) continue;
            sb.append("  {").append(i).append(",").append(expr).append("}\n");
         }
      }
      return sb.toString();
   }

   ///////////////////////////////////////////////////////////////////////////
   //                      To compute the property during the simulation
   ///////////////////////////////////////////////////////////////////////////

   public final double getCumuledValue() {
      return _resultCumuled;
   }
   
   public final double getValue() {
      return _resultCurrent;
   }
   
   /**
    * Saving the cumulated total here lets RESULT add this phase's sojourn-weighted sum to it on
    * every step instead of accumulating step by step. The first step is taken at the phase start
    * time.
    */
   void beginPhase(MarkGraph graph, double time) {
      _graphCurrent = graph;
      _propertiesCurrent = _graph2Expressions.get(graph);
      _resultCumuledAtBeginPhase = _resultCumuled;
      stepInPhase(time);
   }

   void stepInPhase(double time) {
      double computeValue = 0.0;
      double computeValueCumuled = 0.0;
      // Visits indices from the state count down to 1, reading each state's probability and
      // sojourn time from the current graph; computeValue is the expected value and
      // computeValueCumuled the sojourn-weighted sum.
      for (int idx = _graphCurrent.getStateCount(); idx > 0; --idx) {
         double value = getValueForState(idx);
         computeValue += (_graphCurrent.getProbabilityOfState(idx) * value);
         computeValueCumuled += (_graphCurrent.getSojournTimeOfState(idx) * value);
      }
      switch (_type) {
      case RESULT:
         _resultCurrent  = computeValue;
         _resultCumuled  = _resultCumuledAtBeginPhase + computeValueCumuled;
         break;
      case VARIATION:
         {
            double dt = time - _timePrevious;
            double dx = computeValue - _computeValuePrevious;
            // Relative rate of change of the expected value since the previous step: change of
            // value divided by elapsed time times the previous value, or 0 when that product is 0.
            double denom = dt * _computeValuePrevious;
            _resultCurrent  = (denom != 0.0) ? dx / denom : 0.0;
            // Trapezoid rule: e.g. a previous result of 2 and a current result of 4, 0.5 time
            // units apart, add (4+2)/2*0.5 = 1.5.
            _resultCumuled += (_resultCurrent + _resultPrevious)/2*(time-_timePrevious);
         }
         break;
      case LOSS:
         {
            // Sums, over transitions whose target value is below the source value, rate times
            // source probability times the drop, then divides by the expected value when it is
            // nonzero; e.g. rate 0.1, probability 0.5 and values 10 to 4 add 0.3.
            double loss = 0.0;
            for (MarkTrans tr : _graphCurrent.getTransitions()) {
               int idSrc = tr.getSourceID();
               double diff = getValueForState(tr.getTargetID()) - getValueForState(idSrc);
               if (diff >= 0) continue;
               loss -= tr.getRate() * _graphCurrent.getProbabilityOfState(idSrc) * diff;
            }
            if (computeValue != 0.0) loss /= computeValue;
            _resultCurrent  = loss;
            _resultCumuled += (_resultCurrent + _resultPrevious)/2*(time-_timePrevious);
         }
         break;
      case GAIN:
         {
            // Same as LOSS but counts only rises in value, which are added directly.
            double gain = 0.0;
            for (MarkTrans tr : _graphCurrent.getTransitions()) {
               int idSrc = tr.getSourceID();
               double diff = getValueForState(tr.getTargetID()) - getValueForState(idSrc);
               if (diff <= 0) continue;
               gain += tr.getRate() * _graphCurrent.getProbabilityOfState(idSrc) * diff;
            }
            if (computeValue != 0.0) gain /= computeValue;
            _resultCurrent  = gain;
            _resultCumuled += (_resultCurrent + _resultPrevious)/2*(time-_timePrevious);
         }
         break;
      }
      // Kept for the next step's differences and trapezoid.
      _timePrevious = time;
      _computeValuePrevious = computeValue;
      _resultPrevious = _resultCurrent;
   }

   ///////////////////////////////////////////////////////////////////////////
   //                        Private Attributes
   ///////////////////////////////////////////////////////////////////////////

   Type _type;
   String _name;
   double _defaultValue;

   Map<MarkGraph, List<Expression>> _graph2Expressions = new IdentityHashMap<MarkGraph, List<Expression>>();

   MarkGraph _graphCurrent;
   List<Expression> _propertiesCurrent;
   
   /**
    * Cumulated total when the current phase began; only RESULT reads it.
    */
   double _resultCumuledAtBeginPhase;
   double _resultCumuled;
   double _resultCurrent;
   /**
    * Values of the previous step; _timePrevious is 0.0 before the first step.
    */
   double _resultPrevious;
   double _computeValuePrevious;
   double _timePrevious;
}

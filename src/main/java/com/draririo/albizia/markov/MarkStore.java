package com.draririo.albizia.markov;

import com.draririo.albizia.api.AlbiErrorDefault;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiMarkov;
import com.draririo.albizia.api.markov.AlbiMarkovCompute;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.store.Store;
import com.draririo.albizia.util.CopyUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

// 
// Markov Chain system in Albizia style.
// 
public class MarkStore implements AlbiMarkov {
   protected static final String __PROPERTY_FOR_PR = "@System.PR";
   protected static final String __PROPERTY_FOR_CFI = "@System.CFI";

   /**
    * Constructor
    * @param name of this system
    */
   public MarkStore(String name) {
      _name = name;
      _graphs = new ArrayList<MarkGraph>();
      _matrices = new ArrayList<MarkMatrix>();
      _phases = new ArrayList<MarkPhase>();
   }
   
   /**
    * @return name of this element
    */
   @Override
   public String getName() {
      return _name;
   }

   /**
    * Set the name of this element.
    * @param name a unique name in the Store or Simulate-Point Element
    */
   public void setName(String name) {
      this._name = name;
   }

   /**
    * @return a label for this element
    */
   @Override
   public String getLabel() {
      return _label;
   }

   /**
    * Set a label for this element.
    * @param lbl of this element for the user convenience
    */
   @Override
   public void setLabel(String lbl) {
      this._label = lbl;
   }

   //
   // To set a flag in a element
   //
   int _flag = 0;

   //
   // Gets the flag assign for this store
   // @return the value of the flag
   //
   @Override
   public int getFlag() {
      return _flag;
   }

   //
   // Set the flag assign for this store
   // @param v the new value to assign.
   //
   @Override
   public void setFlag(int v) {
      _flag = v;
   }

   private Map<String, String> _attributes;

   @Override
   public Map<String, String> getAttributes() {
      return _attributes;
   }

   @Override
   public void addAttribute(String attr, String val) {
      if (_attributes == null) _attributes = new TreeMap<String, String>();
      _attributes.put(attr, val);
   }

   //
   // retreive the value for the name attribute in a Albizia catalog element
   //
   @Override
   public String getAttribute(String nameAttr) {
      if (_attributes == null) return null;
      return _attributes.get(nameAttr);
   }

   /**
    * Add a graph in the system of Markov 
    * @param graph - graph to be added to the system
    * @return true if the graph is added, false otherwise
    */
   public boolean addGraph(MarkGraph graph) {
      // Graphs, matrices and phases may only be added before verify marks the store as checked.
      // clearValue resets that mark.
      assert(!this._checkedStore);
      // Graph numbers are 1-based and give the list position, e.g. number 3 goes to index 2.
      int idx = graph.getNumber()-1;
      if (idx < _graphs.size()) {
         // Replaces the existing slot. The result is true only when that slot was empty.
         return _graphs.set(idx, graph) == null;
      }
      while (_graphs.size() < idx) _graphs.add(null);
      _graphs.add(graph);
      return true;
   }

   /**
    * @returns a collection of Graph
    */
   public Collection<MarkGraph> getGraphs() {
      return _graphs;
   }
   
   /**
    * @param IDGraph the identifier of Graph (must to be 1 based)
    * @return MarkGraph object for this ID, null if not found
    */
   public MarkGraph getGraphFromID(int IDGraph) {
      int idx = IDGraph-1;
      if (idx < 0 || idx >= _graphs.size()) return null;
      return _graphs.get(idx);
   }
   
   /**
    * Add a matrix in the system of Markov. 
    * The matrix can be used for a previous graph to the next graph in a phase
    * @param matrix - matrix to be added to the system
    * @return true if added, false for any reason
    * @note the ID must be unique 
    */
   public boolean addMatrix(MarkMatrix matrix) {
      assert(!this._checkedStore);
      int idx = matrix.getID()-1;
      if (idx < _matrices.size()) {
         // Replaces the existing slot. Here the result is true only when that slot was empty.
         return _matrices.set(idx, matrix) == null;
      }
      while (_matrices.size() < idx) _matrices.add(null);
      _matrices.add(matrix);
      return true;
   }
   
   /**
    * @returns a collection of Matrices
    */
   public Collection<MarkMatrix> getMatrices() {
      return _matrices;
   }
   
   /**
    * @param IDMatrix the identifier of Matrix (must be 1 based)
    * @return MarkMatrix object for this ID, null if not found
    */
   public MarkMatrix getMatrixFromID(int IDMatrix) {
      int idx = IDMatrix-1;
      if (idx < 0 || idx >= _matrices.size()) return null;
      return _matrices.get(idx);
   }
   
   /**
    * Add a phase in the system of Markov. 
    * The matrix can be used for a phase to calculate the probabilities
    * for a internal graph.
    * @param phase - phase to be added to the system
    * @return true if success, false for any reason
    * @note the ID must be unique 
    */
   public boolean addPhase(MarkPhase phase) {
      assert(!this._checkedStore);
      int idx = phase.getID()-1;
      if (idx < _phases.size()) {
         // Replaces the existing slot. The result is true only when that slot was empty.
         return _phases.set(idx, phase) == null;
      }
      while (_phases.size() < idx) _phases.add(null);
      _phases.add(phase);
      return true;
   }
   
   /**
    * @returns a collection of Phases
    */
   public Collection<MarkPhase> getPhases() {
      return _phases;
   }
   
   /**
    * @param IDPhase the identifier of Phase (must be 1 based)
    * @return MarkPhase object for this ID, null if not found
    */
   public MarkPhase getPhaseFromID(int IDPhase) {
      int idx = IDPhase-1;
      if (idx < 0 || idx >= _phases.size()) return null;
      return _phases.get(idx);
   }

   MarkPhase _firstPhase = null;
   MarkPhase _lastPhase = null;
   
   /** set the first phase for this Store.<br>
    *  a call to addNextPhase use this phase as 
    *  starting phase. The first phase can be set only once.
    * @param phase the starting phase
    * @return true if the phase is set, false for any reason.
    */
   public boolean setFirstPhase(MarkPhase phase) {
      assert(!this._checkedStore);
      // the first phase can be set only once
      if (_firstPhase != null) return false;
      // _lastPhase tracks the tail of the chain for addNextPhase. Passing null leaves both fields
      // null and returns false.
      _lastPhase = phase;
      _firstPhase = _lastPhase;
      if (_firstPhase == null) return false;
      return true;
   }
   
   /**
    * @return the starting phase set by method setFirstPhase.
    */
   public MarkPhase getFirstPhase() {
      return _firstPhase;
   }
   
   /**
    * Link a phase in the transition chain after the previous
    * added or set phase.<br>
    * If the added phase already has a next phase, the chain
    * is closed and further calls return false.
    * @param nextPhase the phase to be added in the chain
    * @param matrix the state transitions to this phase
    * @return true if success, false for any reason
    * @see MarkPhase
    * @see MarkMatrix
    */
   public boolean addNextPhase(MarkPhase nextPhase, MarkMatrix matrix) {
      assert(!this._checkedStore);
      if (_firstPhase == null) return false;
      // chain already closed
      if (_lastPhase == null) return  false;
      if (nextPhase == null) return false;
      if (matrix == null) return false;
      // Rejects the link when the matrix does not accept the transitions from the tail's graph to
      // the next phase's graph. Nothing is changed in that case.
      if (!matrix.checkTransitions(_lastPhase._graph, nextPhase._graph)) return false;
      _lastPhase._nextPhase = nextPhase;
      _lastPhase._matrix = matrix;
      // A next phase that already has a successor closes the chain: _lastPhase becomes null and
      // later calls return false.
      if (nextPhase._nextPhase != null) {
         _lastPhase = null;
      }
      else {
         _lastPhase = nextPhase;
      }
      return true;
   }

   private Map<String, MarkProperty> _propertiesMap = new HashMap<String, MarkProperty>();
   private ArrayList<MarkProperty> _propertiesList = new ArrayList<MarkProperty>();
   private Collection<MarkProperty> _readOnlyProperties;

   /**
    * To add a property for design process in the store.<br>
    * A property is associate to each state, during simulation
    * it becomes a value computed according to its type.
    *   
    * @param name of the property
    * @param type of the property
    * @param defaultValue when the property is not defined in a state.
    * @return MarkProperty object for call to MarkProperty.setProperty
    */
   public MarkProperty addProperty(String name, MarkProperty.Type type, double defaultValue) {
      // Names are unique: a duplicate throws rather than replacing the existing property.
      if (_propertiesMap.get(name) != null) {
         throw new IllegalArgumentException("Property already define : " + name);
      }
      MarkProperty property = new MarkProperty(name, defaultValue, type);
      _propertiesMap.put(name, property);
      // The list keeps creation order and backs the 1-based index accessors and getProperties.
      _propertiesList.add(property);
      return property;
   }

   /**
    * Find a property by its name
    * @param name the name of the property was created with addProperty
    * @return MarkProperty object for call MarkProperty.getName(), MarkProperty.getValue(), 
    *         MarkProperty.getCumuledValue() ...
    */
   public MarkProperty findProperty(String name) {
      return _propertiesMap.get(name);
   }

   /**
    * @return the number of property for this item
    */
   public int getPropertyCount() {
      return _propertiesList.size();
   }

   /**
    * @param idx - 1 based index of property
    * @return the name of property at idx
    */
   public String getNameOfProperty(int idx) {
      // Valid indexes run from 1 to the property count. For example, with 3 properties an index of
      // 0 or 4 throws.
      if (idx > 0 && idx <= _propertiesList.size()) {
         return _propertiesList.get(idx-1).getName();
      }
      throw new IllegalArgumentException("ID must included [1,nbrProperty]");
   }

   /**
    * @param idx is a 1 based index of property
    * @return the value at idx property
    */
   public double getValueOfProperty(int idx) {
      if (idx > 0 && idx <= _propertiesList.size()) {
         return _propertiesList.get(idx-1).getValue();
      }
      throw new IllegalArgumentException("ID must included [1,nbrProperty]");
   }

   /**
    * @param idx is a 1 based index of property
    * @return the cumulated value at idx property
    */
   public double getSumOfProperty(int idx) {
      if (idx > 0 && idx <= _propertiesList.size()) {
         return _propertiesList.get(idx-1).getCumuledValue();
      }
      throw new IllegalArgumentException("ID must included [1,nbrProperty]");
   }
   
   /**
    * @return all the properties of the Markov Chain in the first order
    *         of creation. 
    */
   public Collection<MarkProperty> getProperties() {
      if (_readOnlyProperties == null) {
         // Created once and cached. It is a view over the list, so properties added later appear
         // in it.
         _readOnlyProperties = Collections.unmodifiableCollection(_propertiesList);
      }
      return _readOnlyProperties;
   }

   protected boolean _checkedStore = false;
   protected boolean _checkedValue = false;
   
   protected static class ErrorMarkov extends AlbiErrorDefault {
      public ErrorMarkov(String msg) {
         this(msg, true);
      }
      public ErrorMarkov(String msg, boolean isError) {
         super(msg, isError);
      }
      @Override
      public String getCurrent() { return "<markov>"; }
   }

   /**
    * Check the validity of this system
    * @param errorHandler this handler records meesages
    * @return true if this system is valid, false otherwise.
    */
   public boolean verify(AlbiErrorHandler errorHandler) {
      // Once checked, returns the stored result without checking again until clearValue resets the
      // mark.
      if (_checkedStore) return _checkedValue;
      boolean result = true;
      if (_graphs.size() == 0) {
         errorHandler.addError(new ErrorMarkov("No graph define\n"));
         result = false;
      }
      MarkGraph firstGraph = null;
      int IDGraph = 0;
      for (MarkGraph graph : this.getGraphs()) {
         ++IDGraph;
         // A null slot comes from a gap left by addGraph and is reported with its 1-based ID.
         if (graph == null) {
            errorHandler.addError(new ErrorMarkov("No graph for ID='" + IDGraph + "'\n"));
            result = false;
         }
         else if (firstGraph == null) {
            firstGraph = graph;
         }
         if (graph != null) result &= graph.verify(errorHandler);
      }
      // When the store is valid and no phase was added, creates a single phase on the first
      // non-null graph with a duration of Double.MAX_VALUE.
      if (result && _phases.size() == 0 && firstGraph != null) {
         // creates the default phase
         MarkPhase phase = new MarkPhase(1, firstGraph, new ExpressionConstant(Double.MAX_VALUE));
         this.addPhase(phase);
         this.setFirstPhase(phase);
      }
      _checkedValue = result;
      // Set only after the default phase is added, because addPhase and setFirstPhase assert that
      // the store is not yet checked.
      _checkedStore = true;
      return result;
   }

   /**
    * Create the engine that computes this MarkStore.
    * @return a engine object to compute the configuration
    */
   @Override
   public AlbiMarkovCompute createCompute() {
      return new MarkEngine(this);
   }

   /**
    * Add the singular points of this markov configuration to
    * a collection of dates. 
    * 
    * @param times
    * @param minTime
    * @param maxTime
    */
   public final void addSingularPoints(Set<Double> times, double minTime, double maxTime) {
      Collection<Double> addTimes = getSingularPoints(minTime, maxTime);
      if (addTimes == null) return;
      for (double T : addTimes) {
         if (T < minTime) continue;
         if (T > maxTime) continue;
         // add the adjacent values of the singular point to capture them
         if (T > minTime) times.add(Math.nextAfter(T, T-0.0001));
         times.add(T);
         if (T < maxTime) times.add(Math.nextAfter(T, T+0.0001));
      }
   }

   /**
    * Gets the singular points of this configuration in
    * this time interval.
    * 
    * @param minTime
    * @param maxTime
    */
   protected Collection<Double> getSingularPoints(double minTime, double maxTime) {
      // Stays null when there is no first phase or it has no successor, since a single phase has
      // no switching time.
      Collection<Double> times = null;
      MarkPhase phase = this.getFirstPhase();
      if (phase != null && phase.getNextPhase() != null) {
         double time = 0.0;
         times = new ArrayList<Double>(16);
         // Switch times accumulate from 0, e.g. durations 10 and 5 give times 10 and 15. The last
         // phase's duration is never added because it has no next phase.
         while (phase.getNextPhase() != null && time <= maxTime) {
            time += phase.getDuration().getValue();
            if (time >= minTime && time <= maxTime) times.add(time);
            phase = phase.getNextPhase();
         }
      }
      return times;
   }

   /**
    * Set the flag for all components of the Markov Configuration.
    * 
    * @param value a value set to the Markov Chain 
    * @param propag if true propagates the value to all other elements.
    */
   public void setFlag(int value, boolean propag) {
      // Graphs, matrices, phases and properties each receive the value, and null slots are
      // skipped.
      for (MarkGraph graph : this.getGraphs()) {
         if (graph == null) continue;
         graph.setFlag(value, propag);
      }
      for (MarkMatrix matrix : this.getMatrices()) {
         if (matrix == null) continue;
         matrix.setFlag(value, propag);
      }
      for (MarkPhase phase : this.getPhases()) {
         if (phase == null) continue;
         phase.setFlag(value, propag);
      }
      for (MarkProperty prop : this.getProperties()) {
         prop.setFlag(value, propag);
      }
   }

   /**
    * Clear the previous results of this Markov Configuration
    * 
    */
   public void clearValue() {
      for (MarkGraph graph : this.getGraphs()) {
         if (graph == null) continue;
         graph.clearValue();
      }
      for (MarkMatrix matrix : this.getMatrices()) {
         if (matrix == null) continue;
         matrix.clearValue();
      }
      for (MarkPhase phase : this.getPhases()) {
         if (phase == null) continue;
         phase.clearValue();
      }
      for (MarkProperty prop : this.getProperties()) {
         prop.clearValue();
      }
      // Resets the checked mark, so the store can be edited again and verify runs anew.
      _checkedStore = false;
   }

   /**
    *  @return this object, the Markov object is not copied
    */
   public MarkStore getCopy(CopyUtility util, Store store) {
      // Returns this very store, so every copy shares it.
      return this;
   }

   @Override
   public List<AlbiExpression> getTransitionsOfGraph(int graphID) {
      List<AlbiExpression> transitions = new ArrayList<AlbiExpression>();
      MarkGraph graph = this.getGraphFromID(graphID);
      // Groups transitions by source and then target. A later transition with the same pair
      // replaces the earlier one.
      Map<Integer, Map<Integer, MarkTrans>> transByStates = new HashMap<Integer, Map<Integer, MarkTrans>>();
      for (MarkTrans tr : graph.getTransitions()) {
         Map<Integer, MarkTrans> m = transByStates.computeIfAbsent(tr.getSourceID(), k -> new HashMap<Integer, MarkTrans>());
         m.put(tr.getTargetID(), tr);
      }
      int nbStates = graph.getStateCount();
      // Builds a flattened row-major nbStates by nbStates list with 1-based states. Entry (i, j)
      // sits at index (i-1)*nbStates + (j-1) and is null where no transition exists; with 3
      // states, 2 to 3 is at index 5.
      for (int i=1; i <= nbStates; ++i) {
         Map<Integer, MarkTrans> m = transByStates.get(i);
         for (int j=1; j <= nbStates; ++j) {
            if (m == null) {
               transitions.add(null);
            }
            else {
               MarkTrans tr = m.get(j);
               if (tr == null) {
                  transitions.add(null);
               }
               else {
                  transitions.add(tr.getExpression());
               }
            }
         }
      }
      return transitions;
   }

   @Override
   public List<AlbiExpression> getAvailability(int graphID) {
      List<AlbiExpression> expr = new ArrayList<AlbiExpression>();
      MarkGraph graph = this.getGraphFromID(graphID);
      int nbStates = graph.getStateCount();
      for (int i=1; i <= nbStates; ++i) {
         MarkState state = graph.getStateFromID(i);
         // Availability is a constant 1 or 0 per state, in state ID order.
         expr.add(new ExpressionConstant(state.isAvailable() ? 1L : 0L));
      }
      return expr;
   }

   @Override
   public List<AlbiExpression> getInitialProbability(int graphID) {
      List<AlbiExpression> expr = new ArrayList<AlbiExpression>();
      MarkGraph graph = this.getGraphFromID(graphID);
      int nbStates = graph.getStateCount();
      for (int i=1; i <= nbStates; ++i) {
         MarkState state = graph.getStateFromID(i);
         expr.add(new ExpressionConstant(state.getInitialProbability()));
      }
      return expr;
   }

   ///////////////////////////////////////////////////////////////////////////
   //                        Private attributes
   ///////////////////////////////////////////////////////////////////////////

   private String _name;
   private List<MarkGraph> _graphs;
   private List<MarkMatrix> _matrices;
   private List<MarkPhase> _phases;
   private String _label;
}

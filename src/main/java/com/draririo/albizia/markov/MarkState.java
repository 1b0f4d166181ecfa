package com.draririo.albizia.markov;

import java.util.ArrayList;
import java.util.List;

//
// Le graphe (Markovien) est un ensemble de sommets (la classe MarkState) reliés entre eux par 
// des arcs (la classe MarkTrans). Le traitement d'un graphe conduira,
// à la livraison des probabilités d'être dans un état d'une phase 
//
public class MarkState {

   public MarkState(int id, String name) {
      _ID = id;
      // A null or empty name defaults to "St" followed by the ID, e.g. ID 3 gives "St3".
      if (name == null || name.length() == 0) name = "St" + _ID;
      _name = name;
      // Outgoing transitions are appended through addOutputEdge in call order, with no duplicate
      // check.
      _edges = new ArrayList<MarkTrans>();
      // A new state starts with zero initial probability, not immediate and not available.
      _iniProba = 0.0;
      _immediate = false;
      _available = false;
   }
   
   // used by graph to add transitions
   public void addOutputEdge(MarkTrans edge) {
      _edges.add(edge);
   }

   // identifier, unique in the graph
   public int getID() { return _ID; }

   // name of state
   public String getName() { return _name; }
   
   // set the initial probability to be in this state
   public void setInitialProbability(double initial) {
      _iniProba = initial;
   }

   // get the initial probability to be in this state
   public double getInitialProbability() { return _iniProba; }

   // set the state is immediate, the time in this state is zero
   public void setImmediate(boolean immediate) { _immediate = immediate; }
   
   // get if the state is immediate, if true time in this state is zero
   public boolean isImmediate() { return _immediate; }

   // set the state is visible for availablity
   public void setAvailable(boolean available) { _available = available; }
   
   // get if the state is visible for availability
   public boolean isAvailable() { return _available; }
   
   ///////////////////////////////////////////////////////////////////////////
   //                         Private Attributes
   ///////////////////////////////////////////////////////////////////////////

   private int _ID;
   private String _name;
   
   double _iniProba;
   
   boolean _immediate;

   boolean _available;
   
   List<MarkTrans> _edges;
}

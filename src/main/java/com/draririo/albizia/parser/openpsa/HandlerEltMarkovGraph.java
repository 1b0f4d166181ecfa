package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.parser.openpsa.HandlerAbstract.DataElt;
import com.draririo.albizia.Resources;
import com.draririo.albizia.markov.MarkGraph;
import com.draririo.albizia.markov.MarkProperty;
import com.draririo.albizia.markov.MarkState;
import com.draririo.albizia.markov.MarkStore;
import com.draririo.albizia.markov.MarkTrans;
import com.draririo.albizia.parser.ConstantOPSAlbizia;

import org.xml.sax.SAXException;

/**
 * Enregistrement de la définition d'un graphe d'une chaîne de Markov :<br>
 * 	 &lt;graph number="id"&gt; <br>
 *		&lt;state ... /&gt; 
 *		&lt;transition ... /&gt;
 *	&lt;/graph&gt;
 * <br>
 * 		 &lt;graph number="id" name="nom"&gt; <br>
 *			&lt;state ... /&gt; 
 *			&lt;transition ... /&gt;
 *		&lt;/graph&gt;
 *
 * <br>
 *	             <!ELEMENT graph (state, transition)>
 *               <!ELEMENT state (#PCDATA | %property)* >
 *               <!ELEMENT transition (#PCDATA | %property)*>
 */

class HandlerEltMarkovGraph extends HandlerEltDefaultOPSA
	implements ConstantOPSAlbizia
{
  public HandlerEltMarkovGraph(HandlerOPSAlbizia owner, MarkStore markov) {
    super(owner);
    _markov = markov;
  }
	
  MarkStore _markov;
  MarkGraph _graph;
  HandlerEltExpression _hExpr;
  
	///////////////////////////////////////////////////////////////////////////////////
	public HandlerElement startWith(DataElt elt)
		throws SAXException
	{	    
	    // The number attribute is required. The name is read only when it is present, and
	    // otherwise stays null.
	    int IDNumber = elt.getIntAttribut("number");
	    String name = null;
	    if ( elt.getAttrs().get("name") != null ) {
	        name = getIDName(elt.getAttrs());
	    }// end if (...
	
	    MarkGraph graph = new MarkGraph(IDNumber, name);
	
	    // A false return from addGraph is reported as a number already in use within this chain.
	    if ( _markov.addGraph(graph) == false ) {
            error(Resources.formatMsg("OPSAEXT_MARKOV_ID_ALREADY_DEFINE", "number", IDNumber));
        }
	    
	    _graph = graph;
	    
	    // One expression handler is made per graph and reused for every state property and
	    // transition.
	    _hExpr = getFactory().createHEltExpression();
	    
		return this; // on attend la suite
	}// end startWith()

	/**
	 * These fields record how deep parsing is. A state or transition stays set from its start tag
	 * to its end tag, and a property is only ever set inside a state.
	 */
	MarkTrans _currentTrans = null;
	MarkState _currentState = null;
	MarkProperty _currentProperty = null;
	
	protected void startPrivateElt(DataElt elt)
		throws SAXException
	{
	    
	    // The dispatch follows depth: inside a state property only expressions are allowed, inside
	    // a state only property elements, inside a transition only expressions, and at graph level
	    // only state and transition.
	    if ( _currentState != null ) {
	        //  <!ELEMENT state (#PCDATA | %property)* >

	        if ( _currentProperty != null ) {
	            
	            final String eltName = elt.getName();
	            
	            if ( _hExpr.isKeywordExpression(eltName) ) {
	                _hExpr.startWith(elt);
	                _child = _hExpr;
	            }
	            else {
	                treatUnknowElement(eltName);
	            }// end if ( ... )
                
	        }
	        else if ( "property".equals( elt.getName() )) {
	            String propName = getIDName(elt.getAttrs());
	                
	            // A state may only use a property declared earlier on the chain by a property
	            // element of HandlerEltMarkov.
	            _currentProperty = _markov.findProperty(propName);
	            
	            if ( _currentProperty == null ) {
	                error(Resources.formatMsg("OPSAEXT_MARKOV_PROPERTY_UNKNOWN", propName));
	            }// end if (...
	        }
	        else {
	            treatUnknowElement(elt.getName());
	        }// end if (...
	    }
	    else if ( _currentTrans != null ) {
	        final String eltName = elt.getName();
	        // <transition source=1 target=2>
	        // <!ELEMENT transition (#PCDATA | %property)*>

	        if ( _hExpr.isKeywordExpression(eltName) ) {
	            _hExpr.startWith(elt);
	            _child = _hExpr;
	        }
	        else {
	            treatUnknowElement(eltName);
	        }// end if ( ... )
	    }
	    else {
	        final String eltName = elt.getName();

	        if ( "state".equals(eltName) ) {
	            // <state number="id" name="nom" initial="prob"/>
	            
	            int IDNumber = elt.getIntAttribut("number");
	            String name = null;
	            if ( elt.getAttrs().get("name") != null ) {
	                name = getIDName(elt.getAttrs());
	            }// end if (...

	            // When attributes are missing, initial is 0.0 and both immediate and available are
	            // false.
	            double initial = 0.0;
	            if ( elt.getAttrs().get("initial") != null ) {
	                initial = elt.getFloatAttribut("initial");
	            }// end if (...
	            
	            boolean immediate = false;
	            if ( elt.getAttrs().get("immediate") != null ) {
	            	immediate = elt.getBoolAttribut("immediate");
	            }// end if (...
	            
	            boolean available = false;
	            if ( elt.getAttrs().get("available") != null ) {
	            	available = elt.getBoolAttribut("available");
	            }// end if (...
	        	
	            _currentState = new MarkState(IDNumber, name);
	            _currentState.setInitialProbability(initial);
	            _currentState.setImmediate(immediate);
	            _currentState.setAvailable(available);

	        
	            // A false return from addState is reported as a state number already used in this
	            // graph.
	            if ( _graph.addState(_currentState) == false ) {
	                error(Resources.formatMsg("OPSAEXT_MARKOV_ID_ALREADY_DEFINE", "number", IDNumber));
	            }

	        	// on laisse _currentState r\u00E9f\u00E9renc\u00E9
	        }
	        else if ( "transition".equals(eltName) ) {
	            // <transition source=1 target=2>

	            int IDSource = elt.getIntAttribut("source");
	            int IDTarget = elt.getIntAttribut("target");
	            
	        	_currentTrans = new MarkTrans(-1, IDSource, IDTarget);

	            // A false return from addTrans is reported as a transition error.
	            if ( _graph.addTrans(_currentTrans) == false ) {
	                error(Resources.formatMsg("OPSAEXT_MARKOV_GRAPH_TRANS_ERROR"));
	            }
	            // on laisse _currentTrans r\u00E9f\u00E9renc\u00E9
	        }
	        else {
	            treatUnknowElement(eltName);
	        }// end if ( ... )
	    }// end if ( ... )
	}// end startPrivateElt()

	
	///////////////////////////////////////////////////////////////////////////////////
	public void endElt(DataElt elt)
		throws SAXException
	{
        endElt(); // traiter par overloading
	    
        if (_child != null)
        {
            // traiter par le fils...
            _child.endElt(elt);
            if (!_child.isFinnish())
                return;
            
            // The expression is stored only once its handler has finished, so it is complete when
            // it is assigned.
            endPrivateElt(elt);

            _child = null;
        }
        else if ( ( _currentState != null )) {
            // With no child pending, an end tag closes the innermost open level. For example,
            // </property> clears the property and a later </state> clears the state.
            if ( _currentProperty != null ) {
            	_currentProperty = null;
            }
            else {
                _currentState = null;
            }// end if (...
        }
        else if ( _currentTrans != null ) {
            _currentTrans = null;
        }// end if ( ... )
        
        // When the graph closes, every entry returned by getStates must be non-null. A null entry
        // is reported with its 1-based position in that list.
        if ( "graph".equals(elt.getName()) ) {
            // v\u00E9rification du graphe
            int idx = 0;
            for ( MarkState state : _graph.getStates() ) {
                idx++;
                if ( state == null ) {
                    error(Resources.formatMsg("OPSAEXT_MARKOV_GRAPH_STATE_ERROR", idx, _graph.getName()));
                }// end if (...
            }
        }
	}// end endElt()
	
	///////////////////////////////////////////////////////////////////////////////////
	protected void endPrivateElt(DataElt elt)
		throws SAXException
	{
	    // Only the result of a finished expression handler is handled here.
	    if ( ( _child == _hExpr ) && _child.isFinnish() ) {
	        // An expression inside a state is assigned only under a property, which matches where
	        // startPrivateElt allows expressions to start.
	        if ( _currentState != null ) {
	            if ( _currentProperty != null ) {
	                // notification de la d\u00E9finition de la propri\u00E9t\u00E9 d'un \u00E9tat
	                _currentProperty.setProperty(_graph, _currentState.getID(), _hExpr.getExpression());
	            }
	        }
	        else if ( _currentTrans != null ) {
	            // assignation de la formule ou la probabilit\u00E9
	            _currentTrans.setExpression(_hExpr.getExpression());
	        }// end if ( ... )
        }// end if(
	}// end endPrivateElt()

}// end HandlerEltMarkovGraph

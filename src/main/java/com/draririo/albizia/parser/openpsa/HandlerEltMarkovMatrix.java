package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.parser.openpsa.HandlerAbstract.DataElt;
import com.draririo.albizia.Resources;
import com.draririo.albizia.markov.MarkMatrix;
import com.draririo.albizia.markov.MarkStore;
import com.draririo.albizia.markov.MarkTrans;
import com.draririo.albizia.parser.ConstantOPSAlbizia;

import org.xml.sax.SAXException;

/**
 * Enregistrement de la définition d'une matrice d'une chaîne de Markov :<br>
 * 	 &lt;matrix number="id"&gt; <br>
 * <!ELEMENT matrix (transition)>
 * <!ELEMENT transition (#PCDATA | %property)*>
 * 
 * <br>
 *		&lt;transition ... /&gt;
 *	&lt;/matrix&gt;
 * <br>
 * 		 &lt;matrix number="id" name="nom"&gt; <br>
 *			&lt;transition ... /&gt;
 *		&lt;/matrix&gt;
 *
 * <br>
 *	             <!ELEMENT matrix (transition)>
 *               <!ELEMENT transition (#PCDATA | %property)*>
 */

class HandlerEltMarkovMatrix extends HandlerEltDefaultOPSA
	implements ConstantOPSAlbizia
{
  public HandlerEltMarkovMatrix(HandlerOPSAlbizia owner, MarkStore markov) {
    super(owner);
    _markov = markov;
  }
	
  MarkStore _markov;
  MarkMatrix _matrix;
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
	
	    MarkMatrix matrix = new MarkMatrix(IDNumber, name);
	
	    // A false return from addMatrix is reported as a number already in use within this chain.
	    if ( _markov.addMatrix(matrix) == false ) {
            error(Resources.formatMsg("OPSAEXT_MARKOV_ID_ALREADY_DEFINE", "number", IDNumber));
        }
	    
	    _matrix = matrix;
	    
	    // One expression handler is made per matrix and reused for every transition.
	    _hExpr = getFactory().createHEltExpression();
	    
		return this; // on attend la suite
	}// end startWith()

	/**
	 * Set from a transition's start tag to its end tag, while expressions for that transition are
	 * accepted.
	 */
	MarkTrans _currentTrans = null;
	
	protected void startPrivateElt(DataElt elt)
		throws SAXException
	{
	    
	    // Inside a transition only expression keywords are allowed, so a nested transition goes to
	    // treatUnknowElement.
	    if ( _currentTrans != null ) {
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

	        if ( "transition".equals(eltName) ) {
	            // <transition source=1 target=2>

	            int IDSource = elt.getIntAttribut("source");
	            int IDTarget = elt.getIntAttribut("target");
	            
	        	_currentTrans = new MarkTrans(-1, IDSource, IDTarget);

	            // A false return from addTrans is reported as a matrix transition error.
	            if ( _matrix.addTrans(_currentTrans) == false ) {
	                error(Resources.formatMsg("OPSAEXT_MARKOV_MATRIX_TRANS_ERROR"));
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
        else if ( _currentTrans != null ) {
            // An end tag with no child pending closes the transition, so the next transition
            // element is accepted again.
            _currentTrans = null;
        }// end if ( ... )
	}// end endElt()
	
	///////////////////////////////////////////////////////////////////////////////////
	protected void endPrivateElt(DataElt elt)
		throws SAXException
	{
	    // Only a finished expression inside an open transition is assigned.
	    if ( ( _child == _hExpr ) && _child.isFinnish() ) {
	        if ( _currentTrans != null ) {
	            // assignation de la formule ou la probabilit\u00E9
	            _currentTrans.setExpression(_hExpr.getExpression());
	        }// end if ( ... )
        }// end if(
	}// end endPrivateElt()

}// end HandlerEltMarkovMatrix

/*
 * Reads a Markov scheduler section and registers its phases, its first phase and its phase
 * transitions in the shared MarkStore. A "phase" element opens a current phase. While that phase
 * is open, the only child accepted is an expression, which is handed to _hExpr, and when that
 * child finishes its expression becomes the phase duration. Outside a phase, "first" and "next"
 * look up phases by number, so a phase must already be registered when they refer to it.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.parser.openpsa.HandlerAbstract.DataElt;
import com.draririo.albizia.Resources;
import com.draririo.albizia.markov.MarkGraph;
import com.draririo.albizia.markov.MarkMatrix;
import com.draririo.albizia.markov.MarkPhase;
import com.draririo.albizia.markov.MarkStore;
import com.draririo.albizia.parser.ConstantOPSAlbizia;

import org.xml.sax.SAXException;

class HandlerEltMarkovSheduler extends HandlerEltDefaultOPSA implements
		ConstantOPSAlbizia {
	MarkStore _markov;
	HandlerEltExpression    _hExpr;
	
	public HandlerEltMarkovSheduler(HandlerOPSAlbizia owner,
			MarkStore markov) {
		super(owner);
		_markov=markov;
	}

	/**
	 * Non-null between a phase start tag and its end; it switches startPrivateElt between
	 * expression mode and phase-definition mode.
	 */
	MarkPhase _currentPhase=null;

	@Override
	public HandlerElement startWith(DataElt elt) throws SAXException {
    	// Created here rather than in the constructor, so each scheduler section starts with a new
    	// expression handler.
    	_hExpr=getFactory().createHEltExpression();
		return this;
	}

	@Override
	protected void startPrivateElt(DataElt elt) throws SAXException {
		if (_currentPhase!=null){
			String eltName=elt.getName();
			if (_hExpr.isKeywordExpression(eltName)){
				_hExpr.startWith(elt);
				_child=_hExpr;
			}else treatUnknowElement(eltName);
		} else {
			String eltName=elt.getName();
			if ("phase".equals(eltName)){
				// define the event Phase
				int IDNumber = elt.getIntAttribut("number");
				int IDGraph = elt.getIntAttribut("graph");
				MarkGraph graph=_markov.getGraphFromID(IDGraph);
				if(graph==null){
					error(Resources.formatMsg("OPSAEXT_MARKOV_ID_GRAPH_UNKOWN", IDNumber));
				}
				_currentPhase=new MarkPhase(IDNumber,graph);
				// A false result from addPhase is reported as a number that is already defined.
				if(!_markov.addPhase(_currentPhase)){
					error(Resources.formatMsg("OPSAEXT_MARKOV_ID_ALREADY_DEFINE", "number",IDNumber));
				}
				
			} else if ("first".equals(eltName)){
				// define the first Phase
				int IDNumber = elt.getIntAttribut("phase");
				MarkPhase phase=_markov.getPhaseFromID(IDNumber);
				if(phase==null){
					error(Resources.formatMsg("OPSAEXT_MARKOV_ID_PHASE_UNKOWN", IDNumber));
				}
				if(!_markov.setFirstPhase(phase)){
					error(Resources.formatMsg("OPSAEXT_MARKOV_PHASE_FIRST_ERROR"));
				}
			} else if ("next".equals(eltName)){
				// define the next Phase
				int IDNumber = elt.getIntAttribut("phase");
				int IDMatrix = elt.getIntAttribut("matrix");
				MarkPhase phase=_markov.getPhaseFromID(IDNumber);
				if(phase==null){
					error(Resources.formatMsg("OPSAEXT_MARKOV_ID_PHASE_UNKOWN", IDNumber));
				}
				MarkMatrix matrix=_markov.getMatrixFromID(IDMatrix);
				if(matrix==null){
					error(Resources.formatMsg("OPSAEXT_MARKOV_ID_MATRIX_UNKOWN", IDNumber));
				}
				// Registers a transition from phase driven by matrix; a false result from the
				// store is reported as a next-phase error.
				if(!_markov.addNextPhase(phase,matrix)){
					error(Resources.formatMsg("OPSAEXT_MARKOV_PHASE_NEXT_ERROR"));
				}
			} else treatUnknowElement(eltName);
		}
	}
	
	@Override
	public void endElt(DataElt elt) throws SAXException {
		endElt();
		if (_child != null) {
			_child.endElt(elt);
			// A child that is not finished keeps receiving end events, so nested expression tags
			// close inside it. Once it is finished, endPrivateElt must run before _child is
			// cleared, because it compares _child with _hExpr.
			if (_child.isFinnish()) {
				endPrivateElt(elt);
				_child = null;
			} else
				return;
		}else if (_currentPhase!=null){
			_currentPhase=null;
		}
		
	}

	@Override
	protected void endPrivateElt(DataElt elt) throws SAXException {
		// Only a finished expression inside an open phase sets the duration; for example, phase 3
		// with an expression child gets that expression as its duration when the child ends.
		if (_child==_hExpr && _child.isFinnish() && _currentPhase!=null) {
			_currentPhase.setDuration(_hExpr.getExpression());
		}
	}

}

/*
 * Parses a parameter definition. startWith finds or creates the named Parameter, registers it both
 * in the store and in the parse-wide parameter map, and keeps it as _param. Expression children go
 * to _hExpr, and their result becomes the parameter value through the store. Label and attributes
 * subelements fall back to the shared handling and land on _param.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.parser.openpsa.HandlerAbstract.DataElt;
import com.draririo.albizia.Resources;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.store.Parameter;

import java.util.Map;

import org.xml.sax.SAXException;

class HandlerEltParameter extends HandlerEltWithAttributes {
	HandlerEltExpression _hExpr;
	HandlerEltParameter(HandlerOPSA owner) {
		super(owner);
		_hExpr = getFactory().createHEltExpression();
	}
	
	Parameter _param;

	
	
	@Override
	public HandlerElement startWith(DataElt elt) throws SAXException {
		String dataName = getIDName(elt.getAttrs());
		Parameter param=getParams().get(dataName);
		// A name already in getParams() was defined earlier in this parse; the error is reported,
		// but the earlier Parameter is still reused and registered again below.
		if (param!=null){
			error(Resources.formatMsg("OPSA_PARAM_ALREADY_DEFINE",dataName,param.getExpression()));
		}
		// Otherwise a Parameter the store already holds is reused before a new one is made, so the
		// store keeps a single object for this name.
		if (param==null) param=getStore().getParameter(dataName);
		if (param==null) param=new Parameter(dataName);
		getStore().setParameter(dataName,param);
		getParams().put(dataName,param);
		_param=param;
		return this;
	}
	
	protected void startPrivateElt(DataElt elt) throws SAXException {
		String eltName = elt.getName();
		if (_hExpr.isKeywordExpression(eltName)) {
			_hExpr.startWith(elt);
			_child = _hExpr;
		}else super.startPrivateElt(elt);
	}
	protected void endPrivateElt(DataElt elt) throws SAXException {
		if (_child == _hExpr) {
			 setValue(_param, _hExpr.getExpression());
		} else {
			super.endPrivateElt(elt);
		}
	}
	
	protected void setValue(Parameter param, Expression value) {
		getStore().changeParameterValue(param,value);
	}
	
	@Override
	protected void setLabel(String label) {
		// set the label
		_param.setLabel(label);
	}
	
	
	@Override
	protected void setAttributes(Map<String, String> attrs) {
	    // Set attributes
	    for (Map.Entry<String, String> entry : attrs.entrySet()) {
	    	putAttribute(entry.getKey(),entry.getValue());
	    }
	 }
	
	/* Set a single attribute. */
	protected void putAttribute(String name, String value) {
		_param.addAttribute(name, value);
	}
	
}

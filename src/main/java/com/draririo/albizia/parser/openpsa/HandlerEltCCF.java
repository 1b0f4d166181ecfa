/*
 * Parses a CCF group definition. startWith reuses or creates the store's CCF under the element's
 * name and sets its model. A state field then tracks which section is open: distribution, members,
 * a factors list or a single factor. Members become basic-event variables, factor expressions are
 * stored per level when their factor closes, and the distribution expression is stored with its
 * type. Expressions are parsed by one expression handler, which acts as the child until it
 * finishes.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiCCF.Type;
import com.draririo.albizia.api.AlbiCCF.TypeOfDistribution;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionBuiltIn;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.expression.ExpressionFunction;
import com.draririo.albizia.parser.openpsa.HandlerAbstract.DataElt;
import com.draririo.albizia.store.CCF;
import com.draririo.albizia.store.Node;

import java.util.Map;
import java.util.Map.Entry;

import org.xml.sax.SAXException;

class HandlerEltCCF extends HandlerEltWithAttributes {
	
    /**
     * sFACTORELT is a factor inside a factors list and sFACTOR is a standalone factor; the
     * difference decides which state a closing factor tag returns to.
     */
    enum State {
		sDISTRIB, sMEMBERS, sFACTORS, sFACTORELT, sFACTOR, sCCF
	};

	State _state;
	HandlerEltExpression _hExpr;
	TypeOfDistribution _typeOfDistribution;
	CCF _ccf;

	HandlerEltCCF(HandlerOPSA owner) {
		super(owner);
	}

	/**
	 * These three models are reported as unknown even when fromID recognizes them.
	 */
	protected void verifyTypeModel(Type type) throws SAXException {
		if (type == Type.BETAMod || type == Type.BFR
				|| type == Type.SHOCKMODEL) {
			error(Resources.formatMsg("CCF_MODEL_UNKNOWN", type.getID()));
		}
	}

	protected Type convertModel(String modelName)
			throws SAXException {
		// fromID yields null for a name it does not recognize.
		Type type = Type.fromID(modelName);
		if (type == null) {
			error(Resources.formatMsg("CCF_MODEL_UNKNOWN", modelName));
		}
		verifyTypeModel(type);
		return type;
	}

	// beta-factor style models keep a single factor, whatever the level
	protected int convertLevelFactor(CCF ccf, int level) throws SAXException {
		if (ccf.getModel() == Type.BETA){
			return 1;
		}
		if (ccf.getModel() == Type.BETAMod){
			return 1;
		}
		if (ccf.getModel() == Type.BFR){
			return 1;
		}
		return level;
	}

	/**
	 * Holds the expression of the factor being parsed, from the moment the expression handler
	 * finishes until the factor's end tag stores it.
	 */
	Expression _currentFactor = null;

	@Override
	public HandlerElement startWith(DataElt elt) throws SAXException {
		String dataName = getIDName(elt.getAttrs());
		CCF ccf = getCCFs().get(dataName);
		// A name already met in this parse is reported as an error. Otherwise the store's CCF is
		// reused, or a new one is created and registered.
		if (ccf != null) {
			error(Resources.formatMsg("CCF_ALREADY_DEFINE", dataName));
		}
		if (ccf == null)
			ccf = getStore().getCCF(dataName);
		if (ccf == null) {
			ccf = new CCF(dataName);
			getStore().setCCF(dataName, ccf);
		}
		getCCFs().put(dataName, ccf);
		// The model attribute is required; getAttribut throws SAXParseException when it is absent.
		String model = elt.getAttribut("model");
		Type type = convertModel(model);
		ccf.setModel(type);
		_ccf = ccf;
		_state = State.sCCF;
		// One expression handler per CCF is reused for every nested expression.
		_hExpr = getFactory().createHEltExpression();
		return this;
	}

	@Override
	protected void startPrivateElt(DataElt elt) throws SAXException {
		String eltName = elt.getName();
		switch (_state) {
		case sCCF:
			if ("distribution".equals(eltName)) {
				// The name attribute is optional and is matched after upper-casing, so "default"
				// selects DEFAULT. An unrecognized name leaves the type null and is reported.
				if (elt.withAttribute("name")) {
					String name = elt.getAttribut("name");
					try {
						_typeOfDistribution = TypeOfDistribution.valueOf(name.toUpperCase());
					} catch (IllegalArgumentException e) {
						_typeOfDistribution = null;
					}
					if (_typeOfDistribution == null) {
						error(Resources.formatMsg(
								"CCF_TYPE_OF_DISTRIBUTION_UNKNOWN", name));
					}
				}
				_state = State.sDISTRIB;
			} else if ("members".equals(eltName)) {
				_state = State.sMEMBERS;
			} else if ("factors".equals(eltName)) {
				_state = State.sFACTORS;
			} else if ("factor".equals(eltName)) {
				_state = State.sFACTOR;
			} else
				super.startPrivateElt(elt);
			break;

		case sMEMBERS:
			// createVariable returns the node already registered for a basic event of the same
			// name, so repeated members share one node.
			if ("basic-event".equals(eltName)) {
				Node var = createVariable("basic-event", elt);
				if (var != null) {
					_ccf.addMembers(var);
				}
			} else
				treatUnknowElement(eltName);
			break;
		case sFACTORS:
			if ("factor".equals(eltName)) {
				_state = State.sFACTORELT;
			} else
				treatUnknowElement(eltName);
			break;
		case sFACTORELT:
		case sFACTOR:
			// Only expression keywords are accepted inside a factor or a distribution; anything
			// else goes to treatUnknowElement.
			if (_hExpr.isKeywordExpression(eltName)) {
				_hExpr.startWith(elt);
				_child = _hExpr;
			} else
				treatUnknowElement(eltName);
			break;
		case sDISTRIB:
			if (_hExpr.isKeywordExpression(eltName)) {
				_hExpr.startWith(elt);
				_child = _hExpr;
			} else {
				treatUnknowElement(eltName);
			}
		}
	}

	/**
	 * Unlike the inherited version, closing tags seen while there is no child are used to step the
	 * state back out of a section.
	 */
	@Override
	public void endElt(DataElt elt) throws SAXException {
		endElt();
		if (_child != null) {
			_child.endElt(elt);
			if (!_child.isFinnish())
				return;
			endPrivateElt(elt);
			_child = null;
		} else
			switch (_state) {
			case sMEMBERS:
				if ("members".equals(elt.getName())) {
					_state = State.sCCF;
				}
				break;
			case sFACTORS:
				if ("factors".equals(elt.getName())) {
					_state = State.sCCF;
				}
				break;
			case sFACTORELT:
			case sFACTOR:
				// A missing or non-integer level gives -1, and beta-style models then map any
				// level to 1: level="3" stores at 1 under BETA and at 3 under other models.
				int level = -1;
				String strLevel = elt.getAttrs().get("level");
				if (strLevel != null) {
					try {
						level = Integer.parseInt(strLevel);
					} catch (NumberFormatException e) {
						// ignor strLevel error
					}
				}
				level = convertLevelFactor(_ccf, level);
				// If no expression was parsed inside the factor, the factor is stored as null.
				_ccf.setModelFactor(level, _currentFactor);
				_currentFactor = null;
				// A factor from a factors list returns to sFACTORS; a standalone factor returns to
				// sCCF.
				if ("factor".equals(elt.getName())) {
					_state = _state == State.sFACTORELT ? State.sFACTORS : State.sCCF;
				}
				break;
			case sDISTRIB:
				if ("distribution".equals(elt.getName())) {
					_state = State.sCCF;
				}
				break;
			}
	}

	@Override
	protected void endPrivateElt(DataElt elt) throws SAXException {
		switch (_state) {
		case sCCF:
			super.endPrivateElt(elt);
			break;
		case sFACTORELT:
		case sFACTOR:
			if (_child == _hExpr && _child.isFinnish()) {
				_currentFactor = _hExpr.getExpression();
			}
			break;
		case sDISTRIB:
			if (_child == _hExpr && _child.isFinnish()) {
				Expression distrib = _hExpr.getExpression();
				// Constant and function expressions are wrapped in a CST0 built-in before storage;
				// other expressions are stored as they are.
				if (distrib instanceof ExpressionConstant
						|| distrib instanceof ExpressionFunction) {
					distrib = new ExpressionBuiltIn(ExpressionBuiltIn.Type.CST0,distrib);
				}
				// With no name attribute on the distribution, the type falls back to DEFAULT.
				if (_typeOfDistribution == null) {
					_typeOfDistribution = TypeOfDistribution.DEFAULT;
				}
				_ccf.setDistribution(_typeOfDistribution, distrib);
			}
			break;
		}
	}

	@Override
	protected void setLabel(String label) {
		_ccf.setLabel(label);
	}

	@Override
	protected void setAttributes(Map<String, String> attrs) throws SAXException {
		for (Entry<String, String> entry : attrs.entrySet()) {
			putAttribute(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Each attribute goes through this single method, so a subclass can override it to filter or
	 * rename attributes.
	 */
	protected void putAttribute(String name, String value) throws SAXException {
		_ccf.addAttribute(name, value);
	}
}

package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionBuiltIn;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.expression.ExpressionFunction;
import com.draririo.albizia.expression.ExpressionParameter;
import com.draririo.albizia.expression.ExpressionRandomDeviate;
import com.draririo.albizia.markov.MarkStore;
import com.draririo.albizia.parser.ConstantOPSA;
import com.draririo.albizia.parser.XMLUtilHandler;
import com.draririo.albizia.store.CCF;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Parameter;
import com.draririo.albizia.store.Store;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Handler for OPSA dialecte.
 */
public class OldHandlerOPSAStrict extends XMLUtilHandler implements ConstantOPSA {

	/**
	 * Keys starting with '@' are added to each element's attribute map. '@' cannot start an XML
	 * attribute name, so these keys never clash with attributes read from the document. AT_STATE
	 * holds the enum constant name, because endElement rebuilds the state with State.valueOf.
	 */
	private final static String AT_STATE = "@State";

	/**
	 * The object an element creates, such as the store, a CCF, a parameter or a node. Child
	 * elements reach it through getFatherAttribut.
	 */
	private final static String AT_RESULT = "@Result";

	/**
	 * The list of child Nodes gathered by a formula operator until its end tag builds the formula.
	 */
	private final static String AT_SONS = "@Sons";

	/**
	 * The list of child expressions gathered by an expression operator. When it is absent the
	 * element is a leaf, and its result goes to the enclosing definition.
	 */
	private final static String AT_CHILDREN_EXPR = "@ChildrenExpression";

	private static final String INTERNAL_ERROR = "Internal error";

	// =================================================
	// =================================================

	protected static enum State {
		/**
		 * Each state carries the element keyword that enters it. ST_FORMULA covers every formula
		 * operator, so its key matches no element name.
		 */
		ST_START("opsa-mef"), ST_DEF_FAULTTREE("define-fault-tree"), ST_DEF_COMPONENT(
				"define-component"), ST_DEF_PARAMETER("define-parameter"), ST_DEF_GATE(
				"define-gate"), ST_DEF_BASICEVT("define-basic-event"), ST_DEF_HOUSEEVT(
				"define-house-event"), ST_DEF_CCF("define-CCF-group"), ST_CCF_MEMBERS(
				"members"), ST_CCF_FACTORS("factors"), ST_CCF_FACTOR("factor"), ST_LABEL(
				"label"), ST_ATTRIBUTES("attributes"), ST_DISTRIBUTION("distribution"), ST_DISTRIBUTION_SWITCH(
				"switch"), ST_FORMULA("<formula>");

		String _keywd;

		private State(final String keywd) {
			_keywd = keywd;
		}

		String getKey() {
			return _keywd;
		}
	}

	// =================================================
	// =================================================

	/**
	 * Etat courant
	 */
	State _state = State.ST_START;

	/**
	 * Le store a remplir
	 */
	Store _store;

	/**
	 * fault-tree traite
	 */
	String _strFaultTree = null;

	/**
	 * Table parametres deja declarees
	 */
	Map<String, Parameter> _params = new LinkedHashMap<String, Parameter>();

	/**
	 * Table markov deja declares
	 */
	Map<String, MarkStore> _markovs = new LinkedHashMap<String, MarkStore>();

	/**
	 * Table CCF deja declares
	 */
	Map<String, CCF> _ccfs = new LinkedHashMap<String, CCF>();

	/**
	 * Table gates deja declares
	 */
	Map<String, Node> _gates = new LinkedHashMap<String, Node>();

	/**
	 * Table basic-events deja declares
	 */
	Map<String, Node> _bevts = new LinkedHashMap<String, Node>();

	/**
	 * Table house-events deja declares
	 */
	Map<String, Node> _hevts = new LinkedHashMap<String, Node>();

	/**
	 * Path name construit pour les components prives
	 */
	LinkedList<String> _pathName = new LinkedList<String>();

	/**
	 * Dialecte
	 */
	OldHandlerOPSADialecte _dialecte = new OldHandlerOPSADialecte();

	/**
	 * Recoie le store crée puis le remplit
	 * 
	 * @param store le store a remplir
	 */
	public OldHandlerOPSAStrict(Store store) {
		// The store passed in is filled in place as elements are read.
		_store = store;
	}

	// =================================================
	// =================================================

	/**
	 * The end of the document.
	 */
	@Override
	public void endDocument() throws SAXException {
		// Dialect cleanup runs once every definition has been read, before the base class ends the
		// document.
		_dialecte.cleanStore();
		super.endDocument();
	}

	/**
	 * A start element event
	 */
	@Override
	public void startElement(String nameSpaceURI, String localName,
			String rawName, Attributes attributs) throws SAXException {
		// The map pushed for this element records the state chosen by the switch below, which is
		// the state entered for this element and not the parent's. It also records the result, if
		// any.
		Map<String, Object> attribMap = createAttributsMap(attributs);
		String realName = createRealName(localName, rawName);
		Object result = null;

		// At this point _state is still the state of the enclosing element, and each branch lists
		// the child elements that state accepts.
		switch (_state) {
		case ST_START:
			// The root exposes the store as its result, so top-level labels and attributes apply
			// to it.
			if ("opsa-mef".equals(realName)) {
				result = _store;
				break;

			}
			// Only one fault tree is allowed per document. A second one is reported with the name
			// of the first.
			if ("define-fault-tree".equals(realName)) {
				_state = State.ST_DEF_FAULTTREE;
				if (_strFaultTree != null)
					error(Resources.formatMsg("OPSA_FAULTTREE_ONLY_ONE",
							_strFaultTree));
				// Nom de l'arbre de defaillance
				_strFaultTree = getIDName(attribMap);
				break;

			}
			// Only components with role="private" push their name. endElement pops under the same
			// test, so the path stays balanced.
			if ("define-component".equals(realName)) {
				_state = State.ST_DEF_COMPONENT;
				String name = getIDName(attribMap);
				if (isPrivateRole(attribMap))
					_pathName.push(name);
				break;

			}

			if ("attributes".equals(realName)) {
				_state = State.ST_ATTRIBUTES;
				break;

			}
			if ("label".equals(realName)) {
				_state = State.ST_LABEL;
				break;

			}

			//
			// element inconnu
			//
			treatUnknowElement(realName);
			break;

		// A fault tree and a component accept the same children.
		case ST_DEF_FAULTTREE:
		case ST_DEF_COMPONENT:
			if ("define-component".equals(realName)) {
				_state = State.ST_DEF_COMPONENT;
				if (isPrivateRole(attribMap))
					_pathName.push(getIDName(attribMap));
				break;

			}
			if ("define-CCF-group".equals(realName)) {
				_state = State.ST_DEF_CCF;
				String dataName = getIDName(attribMap);

				// Puis on le recherche pour savoir si la CCF est deja connue
				CCF ccf = _ccfs.get(dataName);
				if (ccf != null)
					error(Resources.formatMsg("CCF_ALREADY_DEFINE", dataName));

				if (ccf == null)
					ccf = _store.getCCF(dataName);
				if (ccf == null) {
					ccf = new CCF(dataName);
					_store.setCCF(dataName, ccf);
				}
				_ccfs.put(dataName, ccf);

				// Modele de la CCF
				if (ccf != null) {
					String model = getAttribut(attribMap, "model");
					// fromID gives null for an unrecognised model name, and that case is reported.
					AlbiCCF.Type type = AlbiCCF.Type.fromID(model);
					if (type == null)
						error(Resources.formatMsg("CCF_MODEL_UNKNOWN", model));
					ccf.setModel(type);
				}

				// Et on retourne l'objet pour faire le tour des elements fils
				result = ccf;

				break;

			}

			if ("define-parameter".equals(realName)) {
				_state = State.ST_DEF_PARAMETER;
				String dataName = getIDName(attribMap);
				// Puis on le recherche pour savoir si elle est deja connue
				Parameter param = _params.get(dataName);

				// Est-elle deja definie ??
				if (param != null)
					error(Resources.formatMsg("OPSA_PARAM_ALREADY_DEFINE",
							dataName, param.getExpression()));

				if (param == null)
					param = _store.getParameter(dataName);

				if (param == null) {
					param = new Parameter(dataName);
				}

				// On la mémorise dans le compartiment
				result = param;

				_store.setParameter(dataName, param);
				_params.put(dataName, param);
				break;

			}
			if ("define-gate".equals(realName)) {
				_state = State.ST_DEF_GATE;
				String dataName = getIDName(attribMap);
				// Puis on le recherche pour savoir si elle est deja connue
				Node node = _gates.get(dataName);

				// Est-elle deja definie ??
				if (node != null) {
					// Flag 1 means defined. Nodes created by a mere reference keep flag 0, so a
					// gate may be used before its define-gate. Example: gate G used in another
					// gate and defined later is accepted; G defined twice is an error.
					if (node.getFlag() != 0)
						error(Resources.formatMsg("OPSA_GATE_ALREADY_DEFINE",
								dataName));
				}

				// On verifie qu'elle n'a pas deja ete definie ailleurs
				node = _store.getVariables().get(dataName);
				if (node != null) {
					if (node.getFlag() != 0)
						error(Resources.formatMsg("OPSA_EVENT_ALREADY_DEFINE",
								dataName));
				}

				// findOrCreateVariable returns the node made by an earlier reference, so
				// references already built see this definition.
				node = _store.findOrCreateVariable(dataName);

				// On la mémorise dans le compartiment
				result = node;
				_gates.put(dataName, node);

				// Marque la variable comme definie
				node.setFlag(1);

				break;

			}
			if ("define-house-event".equals(realName)) {
				_state = State.ST_DEF_HOUSEEVT;
				String dataName = getIDName(attribMap);
				// Puis on le recherche pour savoir si elle est deja connue
				Node node = _hevts.get(dataName);

				// Est-elle deja definie ??
				if (node != null) {
					if (node.getFlag() != 0)
						error(Resources.formatMsg("OPSA_HEVT_ALREADY_DEFINE",
								dataName));
				}

				// On verifie qu'elle n'a pas deja ete definie ailleurs
				node = _store.getVariables().get(dataName);
				if (node != null) {
					if (node.getFlag() != 0)
						error(Resources.formatMsg("OPSA_EVENT_ALREADY_DEFINE",
								dataName));
				}

				// On la cree et on la fixe à false
				node = _store.findOrCreateVariable(dataName);
				// A house event is false until a constant child overrides it. A definition without
				// a constant stays false.
				_store.assignDefinition(node, _store.createFalse());

				// On la mémorise dans le compartiment
				result = node;
				_hevts.put(dataName, node);

				node.setFlag(1);

				break;

			}
			if ("define-basic-event".equals(realName)) {
				_state = State.ST_DEF_BASICEVT;
				String dataName = getIDName(attribMap);
				// Puis on le recherche pour savoir si elle est deja connue
				Node node = _bevts.get(dataName);

				// Est-elle deja definie ??
				if (node != null) {
					if (node.getFlag() != 0)
						error(Resources.formatMsg("OPSA_BEVT_ALREADY_DEFINE",
								dataName));
				}

				// On verifie qu'elle n'a pas deja ete definie ailleurs
				node = _store.getVariables().get(dataName);
				if (node != null) {
					if (node.getFlag() != 0)
						error(Resources.formatMsg("OPSA_EVENT_ALREADY_DEFINE",
								dataName));
				}

				node = _store.findOrCreateVariable(dataName);

				// On la mémorise dans le compartiment
				result = node;
				_bevts.put(dataName, node);

				node.setFlag(1);
				break;

			}
			//
			// element inconnu
			//
			treatUnknowElement(realName);
			break;

		case ST_DEF_PARAMETER:
			if ("attributes".equals(realName)) {
				_state = State.ST_ATTRIBUTES;
				break;

			}
			if ("label".equals(realName)) {
				_state = State.ST_LABEL;
				break;

			}

			// Expressions
			if (isKeywordExpression(realName)) {
				// switch gets its own state so that case children are accepted. Every other
				// operator moves to ST_DISTRIBUTION.
				startExpression(realName, attribMap);
				// Cas particulier du switch qui peut contenir des CASE
				if ("switch".equals(realName))
					_state = State.ST_DISTRIBUTION_SWITCH;
				else
					_state = State.ST_DISTRIBUTION;
				break;

			}

			//
			// element inconnu
			//
			treatUnknowElement(realName);
			break;

		case ST_DEF_HOUSEEVT:
			if ("attributes".equals(realName)) {
				_state = State.ST_ATTRIBUTES;
				break;

			}
			if ("label".equals(realName)) {
				_state = State.ST_LABEL;
				break;

			}

			// Constante
			if ("constant".equals(realName)) {
				boolean value = getBoolAttribut(attribMap, "value");

				Node child = value ? _store.createTrue() : _store
						.createFalse();

				// Le node du house-event dans le store
				Node hevtNode = (Node) getFatherAttribut(AT_RESULT);
				if (hevtNode == null)
					error(INTERNAL_ERROR);

				// On fixe la constante
				_store.assignDefinition(hevtNode, child);
				break;

			}

			//
			// element inconnu
			//
			treatUnknowElement(realName);
			break;

		case ST_DEF_BASICEVT:
			if ("attributes".equals(realName)) {
				_state = State.ST_ATTRIBUTES;
				break;

			}
			if ("label".equals(realName)) {
				_state = State.ST_LABEL;
				break;

			}

			// Cas particulier
			if ("distribution".equals(realName)) {
				// The distribution wrapper starts no expression. Its end tag is ignored by
				// endExpression, and the expression inside it reaches the basic event through the
				// grandparent.
				_state = State.ST_DISTRIBUTION;
				break;

			}

			// Expressions
			if (isKeywordExpression(realName)) {
				startExpression(realName, attribMap);
				// Cas particulier du switch qui peut contenir des CASE
				if ("switch".equals(realName))
					_state = State.ST_DISTRIBUTION_SWITCH;
				else
					_state = State.ST_DISTRIBUTION;
				break;

			}

			//
			// element inconnu
			//
			treatUnknowElement(realName);
			break;

		case ST_DEF_GATE:
			if ("attributes".equals(realName)) {
				_state = State.ST_ATTRIBUTES;
				break;

			}
			if ("label".equals(realName)) {
				_state = State.ST_LABEL;
				break;

			}

			// Formule
			if (isKeywordFormula(realName)) {
				// ST_FORMULA is the state stored for this element, so its end tag goes to
				// endFormula.
				_state = State.ST_FORMULA;
				startFormula(realName, attribMap);
				break;

			}

			//
			// element inconnu
			//
			treatUnknowElement(realName);
			break;

		case ST_LABEL:
			//
			// element inconnu
			//
			treatUnknowElement(realName);
			break;

		case ST_ATTRIBUTES:
			if ("attribute".equals(realName)) {
				String name = getAttribut(attribMap, "name");
				String value = getAttribut(attribMap, "value");

				// Puis l'element fixe ou l'on a discute des attributs
				Object data = getFatherAttribut(AT_RESULT);

				// data is the result of the element that owns the attributes block. A false return
				// from addAttribute is reported as an internal error.
				if (_dialecte.addAttribute(name, value, data) == false)
					error(INTERNAL_ERROR);

				break;

			}

			//
			// element inconnu
			//
			treatUnknowElement(realName);
			break;

		case ST_DISTRIBUTION:
			// Expressions
			if (isKeywordExpression(realName)) {
				startExpression(realName, attribMap);
				// Cas particulier du switch qui peut contenir des CASE
				if ("switch".equals(realName))
					_state = State.ST_DISTRIBUTION_SWITCH;
				else
					_state = State.ST_DISTRIBUTION;
				break;

			}

			//
			// element inconnu
			//
			treatUnknowElement(realName);
			break;

		case ST_DISTRIBUTION_SWITCH:
			// Le switch peut contenir des CASE et des expressions
			if ("case".equals(realName) || isKeywordExpression(realName)) {
				startExpression(realName, attribMap);
				_state = State.ST_DISTRIBUTION_SWITCH;
				break;

			}

			//
			// element inconnu
			//
			treatUnknowElement(realName);
			break;

		case ST_FORMULA:
			// Formule
			if (isKeywordFormula(realName)) {
				_state = State.ST_FORMULA;
				startFormula(realName, attribMap);
				break;

			}

			//
			// element inconnu
			//
			treatUnknowElement(realName);
			break;

		case ST_DEF_CCF:
			if ("attributes".equals(realName)) {
				_state = State.ST_ATTRIBUTES;
				break;

			}
			if ("label".equals(realName)) {
				_state = State.ST_LABEL;
				break;

			}

			if ("distribution".equals(realName)) {
				_state = State.ST_DISTRIBUTION;
				break;

			}

			if ("members".equals(realName)) {
				_state = State.ST_CCF_MEMBERS;
				break;

			}
			if ("factors".equals(realName)) {
				_state = State.ST_CCF_FACTORS;
				break;

			}
			// A factor directly under define-CCF-group is accepted, as well as one inside factors.
			if ("factor".equals(realName)) {
				_state = State.ST_CCF_FACTOR;
				break;

			}

			//
			// element inconnu
			//
			treatUnknowElement(realName);
			break;

		case ST_CCF_MEMBERS:
			if ("basic-event".equals(realName)) {
				// Cree la variable
				Node var = createVariable("basic-event", attribMap);
				if (var != null) {
					// Puis ajoute le membre
					Object fatherResult = getFatherAttribut(AT_RESULT);
					// A member is added only when the result found is a CCF. Anything else is a
					// syntax error.
					if (fatherResult == null || !(fatherResult instanceof CCF))
						error(Resources.formatMsg("OPSA_SYNTAX_ERROR",
								"basic-event"));
					CCF ccf = (CCF) fatherResult;
					ccf.addMembers(var);
				}
				break;

			}

			//
			// element inconnu
			//
			treatUnknowElement(realName);
			break;

		case ST_CCF_FACTORS:
			if ("factor".equals(realName)) {
				_state = State.ST_CCF_FACTOR;
				break;

			}

			//
			// element inconnu
			//
			treatUnknowElement(realName);
			break;

		case ST_CCF_FACTOR:
			// Expressions
			if (isKeywordExpression(realName)) {
				startExpression(realName, attribMap);
				// Cas particulier du switch qui peut contenir des CASE
				if ("switch".equals(realName))
					_state = State.ST_DISTRIBUTION_SWITCH;
				else
					_state = State.ST_DISTRIBUTION;
				break;

			}

			//
			// element inconnu
			//
			treatUnknowElement(realName);
			break;

		default:
			break;
		}

		// On ajoute l'état dans les attributs pour retrouver ulterieurement
		attribMap.put(AT_STATE, _state.toString());

		// Par defaut, l'element visible pour le pere est l'objet cree
		if (result != null)
			attribMap.put(AT_RESULT, result);

		// Enfin, on empile
		pushElement(realName, attribMap);
	}

	/**
	 * A end element event
	 */
	@Override
	public void endElement(String nameSpaceURI, String localName, String rawName)
			throws SAXException {
		// On depile l'element
		String realName = createRealName(localName, rawName);
		// After the pop, the first entry of _elementsStack is the enclosing element.
		Map<String, Object> attribMap = popElement(realName);

		// This element's own recorded state selects the end-of-element work below.
		_state = State.valueOf(getAttribut(attribMap, AT_STATE));
		switch (_state) {
		case ST_DEF_COMPONENT:
			// Only private components were pushed in startElement, so only they are popped here.
			if (isPrivateRole(attribMap))
				_pathName.pop();
			break;

		case ST_DEF_GATE:
			Object data = attribMap.get(AT_RESULT);
			if (data == null || !(data instanceof Node))
				error(INTERNAL_ERROR);
			else {
				// La gate doit avoir une definition
				Node node = (Node) data;
				// A gate with no child has received no formula from endFormula.
				if (node.getChildrenNumber() == 0)
					error(Resources.formatMsg("OPSA_GATE_NO_DEFINE",
							getAttribut(attribMap, "name")));
			}
			break;

			// Ajout du label a l'objet cree
		case ST_LABEL:
			// @Char holds the text of the label element. Result types not listed here leave the
			// label unused.
			String value = getAttribut(attribMap, "@Char");
			data = getFatherAttribut(AT_RESULT);
			if (data instanceof Parameter) {
				Parameter param = (Parameter) data;
				param.setLabel(value);
			} else if (data instanceof Node) {
				Node node = (Node) data;
				node.setLabel(value);
			} else if (data instanceof Store) {
				Store store = (Store) data;
				store.setLabel(value);
			} else if (data instanceof MarkStore) {
				MarkStore mark = (MarkStore) data;
				mark.setLabel(value);
			} else if (data instanceof CCF) {
				CCF ccf = (CCF) data;
				ccf.setLabel(value);
			}
			break;

		case ST_DISTRIBUTION:
		case ST_DISTRIBUTION_SWITCH:
			// Every expression element and the distribution wrapper end here. endExpression
			// ignores the wrapper.
			endExpression(realName, attribMap);
			break;

		case ST_FORMULA:
			endFormula(realName, attribMap);
			break;

		default:
			break;
		}

		// Puis on revient au PERE et on reprend son état
		if (_elementsStack.size() > 0) {
			_state = State.valueOf(getAttribut(_elementsStack.getFirst(),
					AT_STATE));
		}
	}

	// =================================================
	// =================================================

	/**
	 * Recherche et retourne la valeur de l'attribut nommé <code>name</code>.
	 * 
	 * @param attribMap
	 *            les attributs de l'element
	 * @return le nom
	 * @throws SAXException
	 */
	private String getIDName(Map<String, Object> attribMap)
			throws SAXException {
		// The name attribute must exist and match the full ID pattern of AlbiStore.
		String name = (String) attribMap.get("name");
		if (name == null)
			error(Resources.formatMsg("OPSA_NAME_NO_ATTRIB"));

		if (AlbiStore.getPatternFullID().matcher(name).matches() == false)
			error(Resources.formatMsg("OPSA_NAME_NO_VALID", name));

		return name;
	}

	/**
	 * Teste si l'attribut <code>role</code> vaut <code>private</code> pour
	 * dire si le Component est prive ou pas
	 * 
	 * @param attribMap
	 *            les attributs de l'element
	 * @return <code>true</code> si l'attribut <code>role</code> vaut
	 *         <code>private</code>
	 * @throws SAXException
	 */
	private boolean isPrivateRole(Map<String, Object> attribMap)
			throws SAXException {
		String value = (String) attribMap.get("role");
		if (value == null)
			return false;

		// Only the exact value "private" counts. A missing role means the component is not
		// private.
		return "private".equals(value);
	}

	/**
	 * Signale une erreur avec la position courante du document.
	 * 
	 * @param message
	 *            le message d'erreur.
	 * @throws SAXException
	 *             une exception contenant le msg d'erreur.
	 */
	private void error(String message) throws SAXException {
		// The current document position is attached to the message.
		error(new SAXParseException(message, getLocator()));
	}

	/**
	 * Soulève une exception si l'element n'est pas reconnu
	 * 
	 * @param realName
	 *            le nom de l'element
	 */
	protected void treatUnknowElement(String realName) throws SAXException {
		// Subclasses may override this to handle elements this handler rejects.
		error(new SAXParseException(Resources.formatMsg("OPSA_ELEMENT_UNKNOW",
				realName), getLocator()));
	}

	// =================================================
	// =================================================

	/**
	 * Retourne <code>true</code> si le nom correspond a un mot clef d'une
	 * expression
	 * 
	 * @param name
	 *            le nom a traiter
	 * @return <code>true</code> si c'est le cas
	 */
	private boolean isKeywordExpression(String name) {
		// Names accepted as expression operators. Each one also needs a branch in
		// createExpression, which returns null for a name it does not handle.
		if ("bool".equals(name))
			return true;
		if ("int".equals(name))
			return true;
		if ("float".equals(name))
			return true;
		if ("parameter".equals(name))
			return true;
		if ("system-mission-time".equals(name))
			return true;

		// Numerics
		if ("neg".equals(name))
			return true;
		if ("add".equals(name))
			return true;
		if ("sub".equals(name))
			return true;
		if ("mul".equals(name))
			return true;
		if ("div".equals(name))
			return true;

		// Builtins
		if ("pi".equals(name))
			return true;
		if ("abs".equals(name))
			return true;
		if ("acos".equals(name))
			return true;
		if ("asin".equals(name))
			return true;
		if ("atan".equals(name))
			return true;
		if ("cos".equals(name))
			return true;
		if ("cosh".equals(name))
			return true;
		if ("exp".equals(name))
			return true;
		if ("log".equals(name))
			return true;
		if ("log10".equals(name))
			return true;
		if ("mod".equals(name))
			return true;
		if ("pow".equals(name))
			return true;
		if ("sin".equals(name))
			return true;
		if ("sinh".equals(name))
			return true;
		if ("tan".equals(name))
			return true;
		if ("tanh".equals(name))
			return true;
		if ("sqrt".equals(name))
			return true;
		if ("ceil".equals(name))
			return true;
		if ("floor".equals(name))
			return true;

		if ("min".equals(name))
			return true;
		if ("max".equals(name))
			return true;
		if ("mean".equals(name))
			return true;

		// Booleans
		if ("not".equals(name))
			return true;
		if ("and".equals(name))
			return true;
		if ("or".equals(name))
			return true;
		if ("eq".equals(name))
			return true;
		if ("df".equals(name))
			return true;
		if ("lt".equals(name))
			return true;
		if ("gt".equals(name))
			return true;
		if ("leq".equals(name))
			return true;
		if ("geq".equals(name))
			return true;

		if ("ite".equals(name))
			return true;
		if ("switch".equals(name))
			return true;

		// Probabilites
		if ("exponential".equals(name))
			return true;
		if ("GLM".equals(name))
			return true;
		if ("Weibull".equals(name))
			return true;
		if ("periodic-test".equals(name))
			return true;

		// Builtin
		if ("extern-function".equals(name))
			return true;

		// Random deviates
		if ("uniform-deviate".equals(name))
			return true;
		if ("normal-deviate".equals(name))
			return true;
		if ("lognormal-deviate".equals(name))
			return true;
		if ("gamma-deviate".equals(name))
			return true;
		if ("beta-deviate".equals(name))
			return true;

		return false;
	}

	/**
	 * float is a leaf and gets no child list, so its result goes to the parent. int and bool get a
	 * list that stays empty.
	 */
	private void startExpression(String name, Map<String, Object> attribs)
			throws SAXException {
		if ("float".equals(name))
			return;
		// Forme "simplifee"
		if ("event".equals(name))
			return;
		if ("basic-event".equals(name))
			return;
		if ("house-event".equals(name))
			return;
		if ("gate".equals(name))
			return;

		// Cas normal, il faut tout traiter
		List<Expression> childrenExpr = new ArrayList<Expression>();
		// Operators gather their child expressions here. Each child's endExpression appends to
		// this list.
		attribs.put(AT_CHILDREN_EXPR, childrenExpr);

	}

	private List<Expression> getExpressionChildren(Map<String, Object> attribs)
			throws SAXException {
		// Null means the element took no child list. A value of another type is an internal error.
		Object childrenExpr = attribs.get(AT_CHILDREN_EXPR);
		// Si le tableau existe pour les fils
		if (childrenExpr != null) {
			if (childrenExpr instanceof List<?>) {
				@SuppressWarnings("unchecked")
				List<Expression> children = (List<Expression>) childrenExpr;
				return children;
			} else
				error(INTERNAL_ERROR);
		}

		return null;
	}

	private void endExpression(String name, Map<String, Object> attribs)
			throws SAXException {
		// distribution only wraps an expression, and the inner expression has already been
		// attached.
		if ("distribution".equals(name)) {
			return;
		}

		// Evaluation de l'expression et calcul de l'objet associe
		Expression child = createExpression(name, attribs);

		// Puis l'element fixe ou l'on a discute de l'expression
		Map<String, Object> fatherAttribs = _elementsStack.getFirst();

		// Verifie s'il s'agit un fils
		List<Expression> childrenExpr = getExpressionChildren(fatherAttribs);
		// Inside an operator the child is appended, and the operator is built at its own end tag.
		if (childrenExpr != null) {
			childrenExpr.add(child);
			// On place le resultat si on connait le contexte
		} else {
			// Without a child list the parent must be a define element, possibly behind a
			// distribution wrapper.
			String fatherName = getAttribut(fatherAttribs, "@Name");

			// Si le pere est distribution, on prend le grand-pere
			// sinon le pere doit etre un define
			if ("distribution".equals(fatherName)
					&& _elementsStack.size() > 1) {
				fatherAttribs = _elementsStack.get(1);
				fatherName = getAttribut(fatherAttribs, "@Name");
			}

			// Il doit etre un basic-event
			if ("define-basic-event".equals(fatherName)) {
				// The distribution of a basic event is handed to the dialect.
				Node father = (Node) fatherAttribs.get(AT_RESULT);
				if (father != null)
					_dialecte.setDistribution(father, child);
				else
					error(INTERNAL_ERROR);

				// Ou un parametre
			} else if ("define-parameter".equals(fatherName)) {
				Parameter father = (Parameter) fatherAttribs.get(AT_RESULT);
				if (father != null)
					_dialecte.setValue(_store, father, child);
				else
					error(INTERNAL_ERROR);

				// Ou un CCF
			} else if ("define-CCF-group".equals(fatherName)) {
				CCF father = (CCF) fatherAttribs.get(AT_RESULT);
				// An expression directly under a CCF group becomes its default distribution.
				if (father != null)
					father.setDistribution(AlbiCCF.TypeOfDistribution.DEFAULT,
							child);
				else
					error(INTERNAL_ERROR);

				// Ou un FACTOR
			} else if ("factor".equals(fatherName)) {

				// Cherche le pere premier de la liste qui est de type CCF
				CCF ccf = (CCF) getFatherAttributUntilInstanceOf(AT_RESULT,
						CCF.class);
				// The factor element has no result of its own, so the CCF is searched for further
				// up the stack.
				if (ccf == null)
					error(INTERNAL_ERROR);
				else {
					// level stays -1 when the attribute is absent or is not an integer. Example:
					// level="2" gives 2, and level="x" gives -1.
					int level = -1;
					String strLevel = (String) fatherAttribs.get("level");
					if (strLevel != null) {
						try {
							level = Integer.parseInt(strLevel);
						} catch (NumberFormatException e) {
							// ignore
						}
					}
					ccf.setModelFactor(level, child);
				}
			}
		}
	}

	/**
	 * Retourne l'objet cree en fonction du nom de l'element.
	 * 
	 * @param name
	 *            le keyword
	 * @param attribs
	 *            les attributs
	 * 
	 * @throws SAXException
	 */
	private Expression createExpression(String name, Map<String, Object> attribs)
			throws SAXException {

		// Float
		if ("float".equals(name)) {
			// float reads its value as a double. int reads a long, and bool reads a boolean.
			double value = getFloatAttribut(attribs, "value");
			return new ExpressionConstant(value);
		}
		// Int
		if ("int".equals(name)) {
			long value = getLongAttribut(attribs, "value");
			return new ExpressionConstant(value);

		}
		// bool
		if ("bool".equals(name)) {
			boolean value = getBoolAttribut(attribs, "value");
			return new ExpressionConstant(value);
		}
		// Parametre
		if ("parameter".equals(name)) {
			// A parameter used before its definition is created and put into the store only.
			// define-parameter later finds it there.
			String dataName = getAttribut(attribs, "name");

			// Cherche s'il s'agit d'un nouveau parametre
			Parameter param = _params.get(dataName);
			if (param == null)
				param = _store.getParameter(dataName);
			if (param == null) {
				param = new Parameter(dataName);
				_store.setParameter(dataName, param);
			}

			return new ExpressionParameter(param);
		}
		// Time
		if ("system-mission-time".equals(name)) {
			// Mission time is the expression held by the store.
			return _store.getExpressionMissionTime();
		}

		// -----------------
		// Numerics
		// -----------------
		// neg
		if ("neg".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.NEG, attribs);
		}
		// add
		if ("add".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.ADD, attribs);
		}
		// sub
		if ("sub".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.SUB, attribs);
		}
		// mul
		if ("mul".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.MUL, attribs);
		}
		// div
		if ("div".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.DIV, attribs);
		}

		// -----------------
		// Builtins
		// -----------------
		// PI
		if ("pi".equals(name)) {
			return new ExpressionFunction(ExpressionFunction.Type.PI);
		}
		// Abs
		if ("abs".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.ABS, attribs);
		}
		// ACOS
		if ("acos".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.ACOS, attribs);
		}
		// ASIN
		if ("asin".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.ASIN, attribs);
		}
		// ATAN
		if ("atan".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.ATAN, attribs);
		}
		// COS
		if ("cos".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.COS, attribs);
		}
		// COSH
		if ("cosh".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.COSH, attribs);
		}
		// EXP
		if ("exp".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.EXP, attribs);
		}
		// LOG
		if ("log".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.LOG, attribs);
		}
		// LOG10
		if ("log10".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.LOG10, attribs);
		}
		// MOD
		if ("mod".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.MOD, attribs);
		}
		// POW
		if ("pow".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.POW, attribs);
		}
		// SIN
		if ("sin".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.SIN, attribs);
		}
		// SINH
		if ("sinh".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.SINH, attribs);
		}
		// TAN
		if ("tan".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.TAN, attribs);
		}
		// TANH
		if ("tanh".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.TANH, attribs);
		}
		// SQRT
		if ("sqrt".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.SQRT, attribs);
		}
		// CEIL
		if ("ceil".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.CEIL, attribs);
		}
		// FLOOR
		if ("floor".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.FLOOR, attribs);
		}

		if ("min".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.MIN, attribs);
		}
		if ("max".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.MAX, attribs);
		}
		if ("mean".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.MEAN, attribs);
		}

		// -----------------
		// Booleans
		// -----------------
		// Not
		if ("not".equals(name)) {
			return createExpressionBool(ExpressionFunction.Type.NOT, attribs);
		}
		// And
		if ("and".equals(name)) {
			return createExpressionBool(ExpressionFunction.Type.AND, attribs);
		}
		// Or
		if ("or".equals(name)) {
			return createExpressionBool(ExpressionFunction.Type.OR, attribs);
		}
		// =
		if ("eq".equals(name)) {
			return createExpressionBool(ExpressionFunction.Type.EQ, attribs);
		}
		// <>
		if ("df".equals(name)) {
			return createExpressionBool(ExpressionFunction.Type.DF, attribs);
		}
		// <
		if ("lt".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.LT, attribs);
		}
		// >
		if ("gt".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.GT, attribs);
		}
		// <=
		if ("leq".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.LEQ, attribs);
		}
		// >=
		if ("geq".equals(name)) {
			return createExpressionNum(ExpressionFunction.Type.GEQ, attribs);
		}

		// ITE
		if ("ite".equals(name)) {
			// ite needs exactly three children.
			List<Expression> sons = getExpressionChildren(attribs);
			if (sons == null)
				error(INTERNAL_ERROR);
			else {
				if (sons.size() == 3) {
					return new ExpressionFunction(ExpressionFunction.Type.ITE,
							sons);
				}
				error(Resources.formatMsg("OPSA_EXPR_CHILDREN", "<" + name
						+ ">", "=3"));
			}
		}

		// CASE
		if ("case".equals(name)) {
			// case needs exactly two children.
			List<Expression> sons = getExpressionChildren(attribs);
			if (sons == null)
				error(INTERNAL_ERROR);
			else {
				if (sons.size() == 2) {
					return new ExpressionFunction(
							ExpressionFunction.Type.CASE, sons);
				}
				error(Resources.formatMsg("OPSA_EXPR_CHILDREN", "<" + name
						+ ">", "=2"));
			}
		}

		// SWITCH
		if ("switch".equals(name)) {
			List<Expression> sons = getExpressionChildren(attribs);
			if (sons == null)
				error(INTERNAL_ERROR);
			else {
				// Every child but the last must be a case, and the last is the default and must
				// not be one. Example: [case, case, float] is accepted; [case, float, case] fails
				// on the second child.
				if (sons.size() != 0) {
					// Verifie que tous ces fils sont de type case
					// A l'exception du dernier qui est le else
					for (int i = 0; i < sons.size() - 1; i++) {
						Expression son = sons.get(i);
						if ((son instanceof ExpressionFunction) == false
								|| ((ExpressionFunction) son).getType() != ExpressionFunction.Type.CASE) {
							error(Resources
									.formatMsg("OPSA_EXPR_SWITCH_NOCASE", son
											.toString()));
							return null;
						}
					}
					// Verifie que le dernier fils (le else) n'est pas un case
					Expression son = sons.get(sons.size() - 1);
					if ((son instanceof ExpressionFunction)
							&& ((ExpressionFunction) son).getType() == ExpressionFunction.Type.CASE)
						error(Resources.formatMsg("OPSA_EXPR_SWITCH_ELSE", son
								.toString()));

					return new ExpressionFunction(
							ExpressionFunction.Type.SWITCH, sons);
				}
				error(Resources.formatMsg("OPSA_EXPR_CHILDREN", "<" + name
						+ ">", ">0"));
			}
		}

		// -----------------
		// Probability density function
		// -----------------
		if ("exponential".equals(name))
			return createExpressionBuild(name, attribs);
		if ("GLM".equals(name))
			return createExpressionBuild(name, attribs);
		if ("Weibull".equals(name))
			return createExpressionBuild(name, attribs);
		if ("periodic-test".equals(name))
			return createExpressionBuild(name, attribs);

		// -----------------
		// Builtin function
		// -----------------
		if ("extern-function".equals(name))
			return createExpressionBuild(name, attribs);

		// -----------------
		// Random deviates
		// -----------------
		// Uniform
		if ("uniform-deviate".equals(name))
			return createExpressionRandomDeviate(
					ExpressionRandomDeviate.Type.UNIF, attribs);
		// Normal
		if ("normal-deviate".equals(name))
			return createExpressionRandomDeviate(
					ExpressionRandomDeviate.Type.NORM, attribs);
		// Lognormal
		if ("lognormal-deviate".equals(name))
			return createExpressionRandomDeviate(
					ExpressionRandomDeviate.Type.NLOG, attribs);
		// Gamma
		if ("gamma-deviate".equals(name)) {
			// Gamma and beta deviates are accepted with a warning and evaluate to the constant
			// 0.0.
			warning(new SAXParseException(Resources.formatMsg(
					"OPSA_EXPR_UNSUPPORTED", "<" + name + ">"), _locator));
			return new ExpressionConstant(0.0);
		}
		// Beta
		if ("beta-deviate".equals(name)) {
			warning(new SAXParseException(Resources.formatMsg(
					"OPSA_EXPR_UNSUPPORTED", "<" + name + ">"), _locator));
			return new ExpressionConstant(0.0);
		}

		// No branch matched the name.
		return null;
	}

	private Expression createExpressionNum(ExpressionFunction.Type type,
			Map<String, Object> attribs) throws SAXException {
		// nbrArg -1 allows any number of arguments, as long as there is at least one. Otherwise
		// the count must match exactly. Example: add with three children passes, and add with none
		// fails.
		int nbrArg = type.getNbrArg();
		List<Expression> sons = getExpressionChildren(attribs);
		if (sons == null)
			error(INTERNAL_ERROR);
		else {
			// Verifie qu'il y a au moins un fils
			// Si infini, -1 == parametres libres
			if (nbrArg == -1 && sons.size() > 0)
				return new ExpressionFunction(type, sons);
			if (nbrArg >= 0 && sons.size() == nbrArg)
				return new ExpressionFunction(type, sons);
		}
		if (nbrArg == -1)
			error(Resources.formatMsg("OPSA_EXPR_CHILDREN", "<"
					+ type.getExportName() + ">", ">0"));
		else
			error(Resources.formatMsg("OPSA_EXPR_CHILDREN", "<"
					+ type.getExportName() + ">", "=" + nbrArg));
		return null;
	}

	private Expression createExpressionBool(ExpressionFunction.Type type,
			Map<String, Object> attribs) throws SAXException {
		// The arity rules here are the same as in createExpressionNum.
		int nbrArg = type.getNbrArg();
		List<Expression> sons = getExpressionChildren(attribs);
		if (sons == null)
			error(INTERNAL_ERROR);
		else {
			// Verifie qu'il y a au moins un fils
			// Si infini, -1 == parametres libres
			if (nbrArg == -1 && sons.size() > 0)
				return new ExpressionFunction(type, sons);
			if (nbrArg >= 0 && sons.size() == nbrArg)
				return new ExpressionFunction(type, sons);
		}
		if (nbrArg == -1)
			error(Resources.formatMsg("OPSA_EXPR_CHILDREN", "<"
					+ type.getExportName() + ">", ">0"));
		else
			error(Resources.formatMsg("OPSA_EXPR_CHILDREN", "<"
					+ type.getExportName() + ">", "=" + nbrArg));
		return null;
	}

	/**
	 * @param name
	 * @param attribs
	 */
	protected Expression createExpressionBuild(String name,
			Map<String, Object> attribs) throws SAXException {

		List<Expression> sons = getExpressionChildren(attribs);
		if (sons == null) {
			error(INTERNAL_ERROR);
			return null;
		}
		// Cas particulier de la forme extern-function
		if ("extern-function".equals(name)) {
			// extern-function is looked up by its name attribute instead of the element name.
			name = getAttribut(attribs, "name");
		}

		String findName = null;
		ExpressionBuiltIn.Type[] types = ExpressionBuiltIn.Type.values();
		// A name may exist with several arities, and the first type matching both name and child
		// count wins. findName records a name match, so a wrong count is told apart from an
		// unknown name.
		for (int i = 0; i < types.length; i++) {
			if (types[i].getExportName().equals(name)) {
				findName = name;
				if (types[i].getNbrArg() == sons.size())
					return new ExpressionBuiltIn(types[i], sons);
			}
		}
		if (findName != null)
			error(Resources.formatMsg("OPSA_EXPR_BUILDIN_ARGS", "<" + findName
					+ ">", "!=" + sons.size()));
		else
			error(Resources.formatMsg("OPSA_EXPR_BUILDIN_UNKNOW", name));

		return null;
	}

	/**
	 * @param type
	 * @param attribs
	 */
	protected Expression createExpressionRandomDeviate(
			ExpressionRandomDeviate.Type type, Map<String, Object> attribs)
			throws SAXException {

		// An infinite argument count accepts any number of children, including none. Otherwise the
		// count must match exactly.
		float nbrArg = type.getNbrArg();
		List<Expression> sons = getExpressionChildren(attribs);
		if (sons == null)
			error(INTERNAL_ERROR);
		else {
			if (sons.size() == nbrArg || Float.isInfinite(nbrArg))
				return new ExpressionRandomDeviate(type, sons);
		}

		error(Resources.formatMsg("OPSA_EXPR_CHILDREN", "<"
				+ type.getExportName() + ">", "=" + nbrArg));
		return null;
	}

	// =================================================
	// =================================================

	/**
	 * Retourne <code>true</code> si le nom correspond a un mot clef d'une
	 * formule
	 * 
	 * @param name
	 *            le nom a traiter
	 * @return <code>true</code> si c'est le cas
	 */
	private boolean isKeywordFormula(String name) {
		// "and", "or", "not" and "ite" are also expression keywords. The parent state decides
		// which meaning applies.
		if ("constant".equals(name))
			return true;
		// Forme "simplifee"
		if ("event".equals(name))
			return true;
		if ("basic-event".equals(name))
			return true;
		if ("house-event".equals(name))
			return true;
		if ("gate".equals(name))
			return true;

		// Les gates
		if ("and".equals(name))
			return true;
		if ("or".equals(name))
			return true;
		if ("not".equals(name))
			return true;
		if ("xor".equals(name))
			return true;
		if ("iff".equals(name))
			return true;
		if ("nand".equals(name))
			return true;
		if ("nor".equals(name))
			return true;
		if ("atleast".equals(name))
			return true;
		if ("cardinality".equals(name))
			return true;
		if ("imply".equals(name))
			return true;
		if ("ite".equals(name))
			return true;
		if ("exists".equals(name))
			return true;
		if ("forall".equals(name))
			return true;
		return false;
	}

	private void startFormula(String name, Map<String, Object> attribs)
			throws SAXException {
		// Constants and event references are leaves and gather no children.
		if ("constant".equals(name))
			return;
		// Forme "simplifee"
		if ("event".equals(name))
			return;
		if ("basic-event".equals(name))
			return;
		if ("house-event".equals(name))
			return;
		if ("gate".equals(name))
			return;

		// Operators gather their child Nodes here. Each child's endFormula appends to this list.
		List<Node> childrenFormula = new ArrayList<Node>();
		attribs.put(AT_SONS, childrenFormula);

	}

	private List<Node> getFormulaChildren(Map<String, Object> attribs)
			throws SAXException {
		Object childrenFormula = attribs.get(AT_SONS);
		// Si le tableau existe pour les fils
		if (childrenFormula != null) {
			if (childrenFormula instanceof List<?>) {
				@SuppressWarnings("unchecked")
				List<Node> children = (List<Node>) childrenFormula;
				return children;
			} else
				error(INTERNAL_ERROR);
		}

		return null;
	}

	private void endFormula(String name, Map<String, Object> attribs)
			throws SAXException {
		// Evaluation de l'expression et calcul de l'objet associe
		Node child = createFormula(name, attribs);

		// Puis l'element fixe ou l'on a discute de l'expression
		Map<String, Object> fatherAttribs = _elementsStack.getFirst();

		// Verifie s'il s'agit un fils de gate
		List<Node> childrenFormula = getFormulaChildren(fatherAttribs);
		// A child of an operator is appended to it. Directly under define-gate, the formula
		// becomes the gate's definition. Anywhere else it is an internal error.
		if (childrenFormula != null) {
			childrenFormula.add(child);
			// On place le resultat si on connait le contexte
		} else if ("define-gate".equals(getAttribut(fatherAttribs,
				"@Name"))) {
			Node father = (Node) fatherAttribs.get(AT_RESULT);
			if (father != null)
				_store.assignDefinition(father, child);
			else
				error(INTERNAL_ERROR);

		} else
			error(INTERNAL_ERROR);
	}

	/**
	 * Retourne l'objet cree en fonction du nom de l'element.
	 * 
	 * @param name
	 *            le keyword
	 * @param attribs
	 *            les attributs
	 * 
	 * @throws SAXException
	 */
	private Node createVariable(String name, Map<String, Object> attribs)
			throws SAXException {
		// <basic-event>
		if ("basic-event".equals(name)) {
			// A name already met as a basic event returns the same node, whether it was defined or
			// only referenced. A name in the store under another kind is an error. Example: "G1"
			// defined as a gate and then used as a basic-event is an error.
			String dataName = getIDName(attribs);

			// Est-il deja connu ??
			Node node = _bevts.get(dataName);
			if (node != null)
				return node;

			node = _store.getVariables().get(dataName);
			if (node != null)
				error(Resources.formatMsg("OPSA_EVENT_ALREADY_DEFINE", dataName));

			// Sinon on le cree
			node = _store.findOrCreateVariable(dataName);
			_bevts.put(dataName, node);
			return node;
		}

		// <house-event>
		if ("house-event".equals(name)) {
			String dataName = getIDName(attribs);

			// Est-il deja connu ??
			Node node = _hevts.get(dataName);
			if (node != null)
				return node;

			// A house event created by a reference is set to false, as in define-house-event.
			node = _store.getVariables().get(dataName);
			if (node != null)
				error(Resources.formatMsg("OPSA_EVENT_ALREADY_DEFINE", dataName));

			// Sinon, on le cree
			node = _store.findOrCreateVariable(dataName);
			// Et on lui fixe False
			_store.assignDefinition(node, _store.createFalse());
			_hevts.put(dataName, node);
			return node;
		}

		// <gate>
		if ("gate".equals(name)) {
			String dataName = getIDName(attribs);

			// Est-il deja connu ??
			Node node = _gates.get(dataName);
			if (node != null)
				return node;

			node = _store.getVariables().get(dataName);
			if (node != null)
				error(Resources.formatMsg("OPSA_EVENT_ALREADY_DEFINE", dataName));

			// Sinon, on le cree
			node = _store.findOrCreateVariable(dataName);
			_gates.put(dataName, node);
			return node;
		}

		// Type inconnu
		error(Resources.formatMsg("OPSA_EVENT_UNKNOW_TYPE", name));
		return null;
	}

	/**
	 * Retourne l'objet cree en fonction du nom de l'element.
	 * 
	 * @param name
	 *            le keyword
	 * @param attribs
	 *            les attributs
	 * 
	 * @throws SAXException
	 */
	private Node createFormula(String name, Map<String, Object> attribs)
			throws SAXException {

		// constant
		if ("constant".equals(name)) {
			boolean value = getBoolAttribut(attribs, "value");
			return value ? _store.createTrue() : _store.createFalse();
		}

		// event (super-)
		if ("event".equals(name)) {
			// event carries its kind in the type attribute, which selects the branch of
			// createVariable.
			String type = getAttribut(attribs, "type");
			return createVariable(type, attribs);
		}

		if ("basic-event".equals(name) || "house-event".equals(name)
				|| "gate".equals(name))
			return createVariable(name, attribs);

		// <and>
		if ("and".equals(name)) {
			List<Node> sons = getFormulaChildren(attribs);
			if (sons != null) {
				// Au moins un fils
				if (sons.size() == 0)
					error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<and>",
							">0"));
				return _store.createAnd(sons);
			} else
				error(INTERNAL_ERROR);
		}

		// <or>
		if ("or".equals(name)) {
			List<Node> sons = getFormulaChildren(attribs);
			if (sons != null) {
				// Au moins un fils
				if (sons.size() == 0)
					error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<or>",
							">0"));
				return _store.createOr(sons);
			} else
				error(INTERNAL_ERROR);
		}

		// <xor>
		if ("xor".equals(name)) {
			List<Node> sons = getFormulaChildren(attribs);
			if (sons != null) {
				// Au moins un fils
				if (sons.size() == 0)
					error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<xor>",
							">0"));
				return _store.createXor(sons);
			} else
				error(INTERNAL_ERROR);
		}

		// <iff>
		if ("iff".equals(name)) {
			List<Node> sons = getFormulaChildren(attribs);
			if (sons != null) {
				// Au moins un fils
				if (sons.size() == 0)
					error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<iff>",
							">0"));
				return _store.createIff(sons);
			} else
				error(INTERNAL_ERROR);
		}

		// <nand>
		if ("nand".equals(name)) {
			List<Node> sons = getFormulaChildren(attribs);
			if (sons != null) {
				// Au moins un fils
				if (sons.size() == 0)
					error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<nand>",
							">0"));
				return _store.createNAnd(sons);
			} else
				error(INTERNAL_ERROR);
		}

		// <nor>
		if ("nor".equals(name)) {
			List<Node> sons = getFormulaChildren(attribs);
			if (sons != null) {
				// Au moins un fils
				if (sons.size() == 0)
					error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<nor>",
							">0"));
				return _store.createNOr(sons);
			} else
				error(INTERNAL_ERROR);
		}

		// <atleast>
		if ("atleast".equals(name)) {
			// Recherche et teste le minimum
			final long min = getLongAttribut(attribs, "min");
			// min must lie in 1..Integer.MAX_VALUE-1, so the int cast below keeps its value. At
			// least min children are required. Example: atleast min=2 with three children passes,
			// and with one child it fails.
			if (min <= 0 || min >= Integer.MAX_VALUE)
				error(Resources.formatMsg("OPSA_GATE_ATLEAST_MIN"));

			List<Node> sons = getFormulaChildren(attribs);
			if (sons != null) {
				// Evalue le nombre de fils requis
				if (sons.size() < min)
					error(Resources.formatMsg("OPSA_GATE_CHILDREN",
							"<atleast min=" + min + ">", ">=" + min));
				return _store.createAtLeast(sons, (int) min);
			} else
				error(INTERNAL_ERROR);
		}

		// <cardinality>
		if ("cardinality".equals(name)) {
			// Recherche et teste le minimum
			final long min = getLongAttribut(attribs, "min");
			// cardinality needs 1 <= min <= max and at least max children. Example: min=1, max=2
			// with three children passes; max=4 with three children fails.
			if (min <= 0 || min >= Integer.MAX_VALUE)
				error(Resources.formatMsg("OPSA_GATE_ATLEAST_MIN"));

			// Recherche et teste le maximum
			final long max = getLongAttribut(attribs, "max");
			if (max <= 0 || max >= Integer.MAX_VALUE)
				error(Resources.formatMsg("OPSA_GATE_CARD_MAX"));
			// Verifie la coherence des deux
			if (max < min)
				error(Resources.formatMsg("OPSA_GATE_CARD_MIN_MAX", min, max));

			List<Node> sons = getFormulaChildren(attribs);
			if (sons != null) {
				// Evalue le nombre reellement en ligne
				if (sons.size() < max)
					error(Resources.formatMsg("OPSA_GATE_CHILDREN",
							"<cardinality ... max=" + max + ">", ">=" + max));

				return _store.createCardinality(sons, (int) min, (int) max);
			} else
				error(INTERNAL_ERROR);
		}

		// <not>
		if ("not".equals(name)) {
			List<Node> sons = getFormulaChildren(attribs);
			if (sons != null) {
				// not takes exactly one child and is built with createMinus.
				if (sons.size() != 1)
					error(Resources
							.formatMsg("OPSA_GATE_CHILDREN", "<not>", "=1"));
				return _store.createMinus(sons);
			} else
				error(INTERNAL_ERROR);
		}

		// <imply>
		if ("imply".equals(name)) {
			List<Node> sons = getFormulaChildren(attribs);
			if (sons != null) {
				// imply takes exactly two children.
				if (sons.size() != 2)
					error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<imply>",
							"=2"));
				return _store.createImply(sons);
			} else
				error(INTERNAL_ERROR);
		}

		// <ite>
		if ("ite".equals(name)) {
			List<Node> sons = getFormulaChildren(attribs);
			if (sons != null) {
				if (sons.size() != 3)
					error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<ite>",
							"=3"));
				return _store.createIte(sons);
			} else
				error(INTERNAL_ERROR);
		}

		// <exist>
		if ("exists".equals(name)) {
			List<Node> sons = getFormulaChildren(attribs);
			if (sons != null) {
				// Au moins deux fils
				if (sons.size() < 2)
					error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<exists>",
							">=2"));
				return _store.createExists(sons);
			} else
				error(INTERNAL_ERROR);
		}

		// <forall>
		if ("forall".equals(name)) {
			List<Node> sons = getFormulaChildren(attribs);
			if (sons != null) {
				// Au moins deux fils
				if (sons.size() < 2)
					error(Resources.formatMsg("OPSA_GATE_CHILDREN",
							"<forall>", ">=2"));
				return _store.createForAll(sons);
			} else
				error(INTERNAL_ERROR);
		}

		//
		// Autres inconnus
		//
		error(Resources.formatMsg("OPSA_EVENT_UNKNOW_FORMULA", name));

		return null;
	}
}

/*
 * Reads an XML model through SAX callbacks and builds a Store holding one MarkStore of graphs,
 * matrices, properties and numbered parameters. startElement dispatches on the current State,
 * creates model objects from attributes and moves to the state that governs the element's
 * children. Each element's attribute map, tagged with the state reached, goes to pushElement so
 * endElement can get it back, act on it, and then return to the state saved by the enclosing
 * element. The current graph, matrix, property and parameter expression are shared between the two
 * callbacks. Parameters are kept by 1-based number and must appear before the transitions or
 * expressions that refer to them by number.
 */
package com.draririo.albizia.markov.io;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.expression.ExpressionFunction;
import com.draririo.albizia.expression.ExpressionParameter;
import com.draririo.albizia.markov.MarkGraph;
import com.draririo.albizia.markov.MarkMatrix;
import com.draririo.albizia.markov.MarkProperty;
import com.draririo.albizia.markov.MarkState;
import com.draririo.albizia.markov.MarkStore;
import com.draririo.albizia.markov.MarkTrans;
import com.draririo.albizia.parser.XMLUtilHandler;
import com.draririo.albizia.store.Parameter;
import com.draririo.albizia.store.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Problems are reported through error or treatUnknowElement together with the locator's position.
 */
public class MarkXPRHandler extends XMLUtilHandler {

    /** Keyword define by this Handler */
    protected static final String MXPR_DOC = "xprmodel";
    // Attributs
    private static final String AT_STATE = "@State";
    /**
     * Key under which startElement stores the model object made for an element (store, graph,
     * matrix or property) in that element's attribute map.
     */
    private static final String AT_RESULT = "@Result";
    /**
     * Key of the list that collects the child expressions of an add, sub, mul or div element while
     * it is open; endExpression fills it as the children close.
     */
    private static final String AT_SONS = "@Sons";
    // Model
    protected static final String MXPR_NAME = "name";
    /**
     * Most keywords pair a long name with a three-letter short form, and the handler accepts
     * either wherever both are tested; the grouping elements states, transitions and properties
     * are matched by their long name only.
     */
    protected static final String MXPR_NAME_S = "nam";
    protected static final String MXPR_NUMBER = "number";
    protected static final String MXPR_NUMBER_S = "num";
    protected static final String MXPR_VALUE = "value";
    protected static final String MXPR_VALUE_S = "val";
    protected static final String MXPR_SOURCE = "source";
    protected static final String MXPR_SOURCE_S = "src";
    protected static final String MXPR_TARGET = "target";
    protected static final String MXPR_TARGET_S = "tgt";
    // Parameters
    protected static final String MXPR_PARAMETERS = "parameters";
    protected static final String MXPR_PARAMETER = "parameter";
    protected static final String MXPR_PARAMETER_S = "prm";
    // MarkStore
    protected static final String MXPR_GRAPHS = "graphs";
    protected static final String MXPR_GRAPH = "graph";
    protected static final String MXPR_GRAPH_S = "grp";
    protected static final String MXPR_MATRICES = "matrices";
    protected static final String MXPR_MATRIX = "matrix";
    protected static final String MXPR_MATRIX_S = "mat";
    protected static final String MXPR_TRANSITIONS = "transitions";
    protected static final String MXPR_TRANSITION = "transition";
    protected static final String MXPR_TRANSITION_S = "trs";
    protected static final String MXPR_STATES = "states";
    protected static final String MXPR_STATE = "state";
    protected static final String MXPR_STATE_S = "stt";
    protected static final String MXPR_PROPERTIES = "properties";
    protected static final String MXPR_PROPERTY = "property";
    protected static final String MXPR_PROPERTY_S = "prp";
    protected static final String MXPR_INITIAL = "initial";
    protected static final String MXPR_INITIAL_S = "ini";
    protected static final String MXPR_IMMEDIATE = "immediate";
    protected static final String MXPR_IMMEDIATE_S = "imm";
    protected static final String MXPR_EXPECTATION = "expectation";
    protected static final String MXPR_EXPECTATION_S = "xpc";
    protected static final String MXPR_GAIN = "gain";
    protected static final String MXPR_GAIN_S = "gan";
    protected static final String MXPR_LOSS = "loss";
    protected static final String MXPR_LOSS_S = "lss";
    protected static final String MXPR_VARIATION = "variation";
    protected static final String MXPR_VARIATION_S = "vrt";
    // Expression
    protected static final String MXPR_EXPR_ADD = "add";
    protected static final String MXPR_EXPR_SUB = "sub";
    protected static final String MXPR_EXPR_MUL = "mul";
    protected static final String MXPR_EXPR_DIV = "div";
    protected static final String MXPR_CONSTANT = "constant";
    protected static final String MXPR_CONSTANT_S = "cst";
    // Messages comments
    private static final String INTERNAL_ERROR = "Internal error";
    // - - - - - - - - - - - - - - - - - - - -

    protected enum State {
        /**
         * START and DEFINE_STORE share the root keyword: START only waits for the root element,
         * while DEFINE_STORE is the state saved for the root and for parameter elements that carry
         * a direct value.
         */
        START(MXPR_DOC),
        DEFINE_STORE(MXPR_DOC),
        DEFINE_GRAPH(MXPR_GRAPH),
        DEFINE_STATES(MXPR_STATES),
        DEFINE_TRANSITIONS(MXPR_TRANSITIONS),
        DEFINE_PROPERTIES(MXPR_PROPERTIES),
        DEFINE_PROPERTY(MXPR_PROPERTY),
        DEFINE_MATRIX(MXPR_MATRIX),
        /**
         * DEFINE_PARAMETER covers a parameter element without a value and every expression element
         * nested in it, because startExpression never changes the state.
         */
        DEFINE_PARAMETER(MXPR_PARAMETER);

        String _keywd;

        State(String keywd) {
            _keywd = keywd;
        }

        String getKey() {
            return _keywd;
        }
    };

    // - - - - - - - - - - - - - - - - - - - -

    State _state = State.START;

    // Document
    Store _store;
    /**
     * _store and _markov are created together by the root element, and every later branch of
     * startElement relies on them being set.
     */
    MarkStore _markov;
    /**
     * Set while a graph element is open and cleared by endElement; a non-null value routes
     * transitions, states and property values to this graph.
     */
    MarkGraph _currentGraph;
    /**
     * Set while a matrix element is open; DEFINE_TRANSITIONS uses it, with _currentGraph null, to
     * send transitions to the matrix instead of a graph.
     */
    MarkMatrix _currentMatrix;
    /**
     * The property whose per-state values are being read; each property element sets it and it is
     * not cleared when that element closes.
     */
    MarkProperty _currentProperty;
    /**
     * Root expression of the parameter being built; set when a top-level expression element
     * closes, then taken and reset to null when the enclosing parameter element closes. If several
     * top-level expressions appear, the last one to close is kept.
     */
    Expression _currentParameter;
    /**
     * Index i holds parameter number i+1; slots that were never defined hold null, so getParameter
     * cannot tell a gap from an undefined number.
     */
    List<Expression> _parameters = new ArrayList<>();

    // idx is 1-based; returns false if this slot was already set
    boolean setParameter(int idx, Expression expr) {
        // Example: on an empty list, setParameter(3, e) makes idx 2, pads the list to [null, null]
        // and appends e, giving [null, null, e]; a later setParameter(1, f) fills slot 0 through
        // the set branch.
        idx--;
        if (idx < _parameters.size()) {
            // List.set returns the previous value, so false means the number was already defined,
            // and the new expression has already replaced the old one at that point. A number of
            // zero or less gives a negative index here, which ArrayList.set rejects with
            // IndexOutOfBoundsException.
            return (_parameters.set(idx, expr) == null);
        }

        // Pads with null up to the target index so that the add below lands exactly at idx.
        while (_parameters.size() < idx) {
            _parameters.add(null);
        }
        _parameters.add(expr);
        return true;
    }

    Expression getParameter(int idx) {
        // The pre-decrement turns the 1-based number into a list index; zero, negative or
        // too-large numbers and unfilled gaps give null, which callers report as MXPR_ID_UNDEFINE.
        if (--idx >= 0 && idx < _parameters.size()) {
            return _parameters.get(idx);
        }
        return null;
    }

    /**
     * Null until the root element has been started.
     */
    public Store getStore() {
        return _store;
    }

    // - - - - - - - - - - - - - - - - - - - -

    @Override
    public void startElement(String nameSpaceURI, String localName, String rawName, Attributes attributs) throws SAXException {
        Map<String, Object> attribMap = createAttributsMap(attributs);
        String realName = createRealName(localName, rawName);

        // Holds the model object created by this element, if any, so it can be attached to the map
        // handed to pushElement.
        Object result = null;
        switch (_state) {
            case START:
                if (MXPR_DOC.equals(realName)) {
                    // Create Store
                    _store = new Store();
                    // MarkStore name
                    String name = getName(attribMap, true);
                    // Without a name attribute, the MarkStore is named after the root keyword, and
                    // the same name keys it in the Store.
                    if (name == null) {
                        name = MXPR_DOC;
                    }
                    _markov = new MarkStore(name);
                    _store.setMarkov(name, _markov);

                    result = _markov;
                    _state = State.DEFINE_STORE;
                } else {
                    treatUnknowElement(realName);
                }
                break;
            case DEFINE_STORE:
                // A parameter with a numeric value is registered at once and the state stays
                // DEFINE_STORE. Without one, the NaN default signals that the value must come from
                // nested expression elements, which DEFINE_PARAMETER collects and endExpression
                // completes.
                if (MXPR_PARAMETER.equals(realName) || MXPR_PARAMETER_S.equals(realName)) {
                    int IDNumber = getIntAttribut(attribMap, MXPR_NUMBER, MXPR_NUMBER_S);
                    String name = getName(attribMap, true);
                    double value = getDoubleValue(attribMap, Double.NaN, MXPR_VALUE, MXPR_VALUE_S, null);
                    if (!Double.isNaN(value)) {
                        Expression expr = new ExpressionConstant(value);
                        // A named parameter is also stored by name in the Store, and its numbered
                        // slot then holds an ExpressionParameter pointing at it rather than the
                        // bare constant.
                        if (name != null) {
                            Parameter param = _store.getParameter(name);
                            if (param != null) {
                                error(Resources.formatMsg("MXPR_ID_ALREADY_DEFINE", MXPR_NAME, name));
                            }
                            param = new Parameter(name, expr);
                            _store.setParameter(name, param);
                            expr = new ExpressionParameter(param);
                        }
                        if (!setParameter(IDNumber, expr)) {
                            error(Resources.formatMsg("MXPR_ID_ALREADY_DEFINE", MXPR_NUMBER, IDNumber));
                        }
                    } else {
                        _state = State.DEFINE_PARAMETER;
                    }
                } else if (MXPR_GRAPH.equals(realName) || MXPR_GRAPH_S.equals(realName)) {
                    // The graph is sized from its required states and transitions counts; the
                    // properties count is parsed, so it must also be an integer, but it is not
                    // passed on.
                    int IDNumber = getIntAttribut(attribMap, MXPR_NUMBER, MXPR_NUMBER_S);
                    int nbrState = getIntAttribut(attribMap, MXPR_STATES);
                    int nbrTrans = getIntAttribut(attribMap, MXPR_TRANSITIONS);
                    @SuppressWarnings("unused")
                    int nbrProp = getIntAttribut(attribMap, MXPR_PROPERTIES);
                    String name = getName(attribMap, true);
                    MarkGraph graph = new MarkGraph(IDNumber, name, nbrState, nbrTrans);
                    if (!_markov.addGraph(graph)) {
                        error(Resources.formatMsg("MXPR_ID_ALREADY_DEFINE", MXPR_NUMBER, IDNumber));
                    }
                    // The children of the graph element find their graph through this field until
                    // endElement clears it.
                    _currentGraph = graph;

                    result = graph;
                    _state = State.DEFINE_GRAPH;
                } else if (MXPR_MATRIX.equals(realName) || MXPR_MATRIX_S.equals(realName)) {
                    int IDNumber = getIntAttribut(attribMap, MXPR_NUMBER, MXPR_NUMBER_S);
                    @SuppressWarnings("unused")
                    int idSource = getIntAttribut(attribMap, MXPR_SOURCE, MXPR_SOURCE_S);
                    @SuppressWarnings("unused")
                    int idTarget = getIntAttribut(attribMap, MXPR_TARGET, MXPR_TARGET_S);
                    int nbrTrans = getIntAttribut(attribMap, MXPR_TRANSITIONS);
                    String name = getName(attribMap, true);
                    // Source and target are parsed and must be integers, but only the number, name
                    // and transitions count reach MarkMatrix.
                    MarkMatrix matrix = new MarkMatrix(IDNumber, name, nbrTrans);
                    if (!_markov.addMatrix(matrix)) {
                        error(Resources.formatMsg("MXPR_ID_ALREADY_DEFINE", MXPR_NUMBER, IDNumber));
                    }
                    _currentMatrix = matrix;

                    result = matrix;
                    _state = State.DEFINE_MATRIX;
                } else {
                    treatUnknowElement(realName);
                }
                break;
            case DEFINE_GRAPH:
                // Inside a graph, only the three grouping elements are accepted; each switches to
                // the state that parses its children, and the graph's saved DEFINE_GRAPH comes
                // back when the group closes.
                if (MXPR_STATES.equals(realName)) {
                    _state = State.DEFINE_STATES;
                } else if (MXPR_TRANSITIONS.equals(realName)) {
                    _state = State.DEFINE_TRANSITIONS;
                } else if (MXPR_PROPERTIES.equals(realName)) {
                    _state = State.DEFINE_PROPERTIES;
                } else {
                    treatUnknowElement(realName);
                }
                break;
            case DEFINE_MATRIX:
                // Transitions may sit directly inside a matrix, where they save DEFINE_MATRIX like
                // the matrix itself, or inside a transitions group handled by DEFINE_TRANSITIONS.
                if (MXPR_TRANSITION.equals(realName) || MXPR_TRANSITION_S.equals(realName)) {
                    MarkTrans trans = parseTransitionElement(attribMap);

                    if (_currentMatrix != null) {
                        if (!_currentMatrix.addTrans(trans)) {
                            error(Resources.formatMsg("MXPR_ID_ALREADY_DEFINE", MXPR_NUMBER, trans.getID()));
                        }
                    } else {
                        error(INTERNAL_ERROR);
                    }
                } else if (MXPR_TRANSITIONS.equals(realName)) {
                    _state = State.DEFINE_TRANSITIONS;
                } else {
                    treatUnknowElement(realName);
                }
                break;
            case DEFINE_STATES:
                if (MXPR_STATE.equals(realName) || MXPR_STATE_S.equals(realName)) {
                    int IDNumber = getIntAttribut(attribMap, MXPR_NUMBER, MXPR_NUMBER_S);
                    String name = getName(attribMap, true);
                    // When the attributes are absent, initial defaults to 0.0 and immediate to
                    // false.
                    double initial = getDoubleValue(attribMap, 0.0, MXPR_INITIAL, MXPR_INITIAL_S, null);
                    boolean immediate = getBooleanValue(attribMap, false, MXPR_IMMEDIATE, MXPR_IMMEDIATE_S, null);

                    MarkState state = new MarkState(IDNumber, name);
                    state.setInitialProbability(initial);
                    state.setImmediate(immediate);

                    if (_currentGraph == null) {
                        error(INTERNAL_ERROR);
                    }
                    if (!_currentGraph.addState(state)) {
                        error(Resources.formatMsg("MXPR_ID_ALREADY_DEFINE", MXPR_NUMBER, IDNumber));
                    }
                } else {
                    treatUnknowElement(realName);
                }
                break;
            case DEFINE_TRANSITIONS:
                if (MXPR_TRANSITION.equals(realName) || MXPR_TRANSITION_S.equals(realName)) {
                    MarkTrans trans = parseTransitionElement(attribMap);

                    // Exactly one of graph and matrix must be current: a transitions group inside
                    // a graph sees _currentMatrix null, one inside a matrix sees _currentGraph
                    // null, and any other combination is an internal error.
                    if (_currentGraph != null && _currentMatrix == null) {
                        if (!_currentGraph.addTrans(trans)) {
                            error(Resources.formatMsg("MXPR_ID_ALREADY_DEFINE", MXPR_NUMBER, trans.getID()));
                        }
                    } else if (_currentGraph == null && _currentMatrix != null) {
                        if (!_currentMatrix.addTrans(trans)) {
                            error(Resources.formatMsg("MXPR_ID_ALREADY_DEFINE", MXPR_NUMBER, trans.getID()));
                        }
                    } else {
                        error(INTERNAL_ERROR);
                    }
                } else {
                    treatUnknowElement(realName);
                }
                break;
            case DEFINE_PROPERTIES:
                if (MXPR_PROPERTY.equals(realName) || MXPR_PROPERTY_S.equals(realName)) {
                    @SuppressWarnings("unused")
                    int IDNumber = getIntAttribut(attribMap, MXPR_NUMBER, MXPR_NUMBER_S);
                    String name = getName(attribMap, true);
                    // Properties are looked up across the whole MarkStore by name, so a name seen
                    // before reuses the existing MarkProperty and its type attributes are not read
                    // again.
                    _currentProperty = _markov.findProperty(name);
                    if (_currentProperty == null) {
                        // The type checks run in the order loss, gain, variation, so an element
                        // marking both loss and gain becomes LOSS; with none of them set, the type
                        // is RESULT.
                        MarkProperty.Type type = MarkProperty.Type.RESULT;
                        if (getBooleanValue(attribMap, false, MXPR_LOSS, MXPR_LOSS_S, null)) {
                            type = MarkProperty.Type.LOSS;
                        } else if (getBooleanValue(attribMap, false, MXPR_GAIN, MXPR_GAIN_S, null)) {
                            type = MarkProperty.Type.GAIN;
                        } else if (getBooleanValue(attribMap, false, MXPR_VARIATION, MXPR_VARIATION_S, null)) {
                            type = MarkProperty.Type.VARIATION;
                        }
                        _currentProperty = _markov.addProperty(name, type, 0.0);
                    }

                    result = _currentProperty;
                    _state = State.DEFINE_PROPERTY;
                } else {
                    treatUnknowElement(realName);
                }
                break;
            case DEFINE_PROPERTY:
                if (MXPR_STATE.equals(realName) || MXPR_STATE_S.equals(realName)) {
                    int IDNumber = getIntAttribut(attribMap, MXPR_NUMBER, MXPR_NUMBER_S);
                    double value = getDoubleValue(attribMap, 0.0, MXPR_VALUE, MXPR_VALUE_S, null);
                    // Each state value, 0.0 when absent, is attached as a constant expression to
                    // the current graph under the state's number.
                    _currentProperty.setProperty(_currentGraph, IDNumber, new ExpressionConstant(value));
                } else {
                    treatUnknowElement(realName);
                }
                break;
            case DEFINE_PARAMETER:
                // Only expression keywords are handed to startExpression; other names produce no
                // report at this point.
                if (isKeywordExpression(realName)) {
                    startExpression(realName, attribMap);
                }
                break;
            default:
        }

        // Create Map Attribut for this element
        attribMap.put(AT_STATE, _state.toString());
        if (result != null) {
            attribMap.put(AT_RESULT, result);
        }
        // popElement later returns this same map to endElement for the matching closing tag.
        pushElement(realName, attribMap);
    }

    // - - - - - - - - - - - - - - - - - - - -

    @Override
    public void endElement(String nameSpaceURI, String localName, String rawName) throws SAXException {
        String realName = createRealName(localName, rawName);
        Map<String, Object> attribMap = popElement(realName);

        // Restore State at start of Element
        _state = State.valueOf(getAttribut(attribMap, AT_STATE));
        switch (_state) {
            // Only the graph element itself saves DEFINE_GRAPH, because its states, transitions
            // and properties groups save their own states, so closing here ends the graph.
            case DEFINE_GRAPH:
                if (_currentGraph == null) {
                    error(INTERNAL_ERROR);
                }
                _currentGraph = null;
                break;
            case DEFINE_MATRIX:
                // Transitions placed directly in a matrix also save DEFINE_MATRIX, so the name
                // check keeps _currentMatrix set until the matrix element itself closes.
                if (MXPR_MATRIX.equals(realName) || MXPR_MATRIX_S.equals(realName)) {
                    _currentMatrix = null;
                }
                break;
            case DEFINE_PARAMETER:
                // Expression elements and the enclosing parameter element both save
                // DEFINE_PARAMETER, so endExpression handles both kinds and tells them apart by
                // the parent element.
                endExpression(realName, attribMap);
                break;
            default:
        }

        // After the pop, the first stack entry is the enclosing element, and its saved state
        // becomes current again so the next sibling is parsed the same way. Once the root has
        // closed and the stack is empty, _state keeps the value restored above.
        if (_elementsStack.size() > 0) {
            attribMap = _elementsStack.getFirst();
            _state = State.valueOf(getAttribut(attribMap, AT_STATE));
        }
    }

    // - - - - - - - - - - - - - - - - - - - -

    private int getIntAttribut(Map<String, Object> attributs, String... key) throws SAXParseException {
        String str = getAttribut(attributs, key);
        try {
            // Integer.parseInt throws NumberFormatException for a null or non-numeric string, so a
            // missing or malformed integer attribute ends in a SAXParseException that names the
            // first key.
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            throw new SAXParseException("No integer '" + key[0] + "' attribut", getLocator(), e);
        }
    }

    // - - - - - - - - - - - - - - - - - - - -

    private String getName(Map<String, Object> attribMap, boolean canBeNull) throws SAXException {
        String name = null;
        if (canBeNull) {
            name = getAttribut(attribMap, MXPR_NAME, MXPR_NAME_S, null);
        } else {
            name = getAttribut(attribMap, MXPR_NAME, MXPR_NAME_S);
        }
        // A supplied name must match the whole AlbiStore full-ID pattern; a null name is returned
        // without any check, and every call in this handler passes canBeNull as true.
        if (name != null && !AlbiStore.getPatternFullID().matcher(name).matches()) {
            error(Resources.formatMsg("MXPR_NAME_NO_VALID", name));
        }
        return name;
    }

    // - - - - - - - - - - - - - - - - - - - -

    private double getDoubleValue(Map<String, Object> attribMap, double defaultValue, String... key) throws SAXException {
        String strValue = getAttribut(attribMap, key);
        // A missing attribute yields the default, and callers that pass NaN use it to detect
        // absence; Double.parseDouble also accepts the text NaN, which those callers treat exactly
        // like an absent value.
        if (strValue == null) {
            return defaultValue;
        }

        try {
            return Double.parseDouble(strValue);
        } catch (NumberFormatException exc) {
            // Unparsable text is reported through error, and if control returns, the default is
            // used.
            error(Resources.formatMsg("MXPR_VALUE_NO_VALID", key[0], strValue));
        }
        return defaultValue;
    }

    // - - - - - - - - - - - - - - - - - - - -

    private boolean getBooleanValue(Map<String, Object> attribMap, boolean defaultValue, String... key) throws SAXException {
        String strValue = getAttribut(attribMap, key);
        if (strValue == null) {
            return defaultValue;
        }

        // The accepted words are yes, no, true and false in any letter case; anything else is
        // reported and the default is returned.
        if (strValue.equalsIgnoreCase("yes")) {
            return true;
        } else if (strValue.equalsIgnoreCase("no")) {
            return false;
        } else if (strValue.equalsIgnoreCase("true")) {
            return true;
        } else if (strValue.equalsIgnoreCase("false")) {
            return false;
        } else {
            error(Resources.formatMsg("MXPR_VALUE_NO_VALID", key[0], strValue));
        }
        return defaultValue;
    }

    // - - - - - - - - - - - - - - - - - - - -

    private MarkTrans parseTransitionElement(Map<String, Object> attribMap) throws SAXException {
        int IDNumber = getIntAttribut(attribMap, MXPR_NUMBER, MXPR_NUMBER_S);
        // Source and target are state numbers; the transition keeps them as plain integers and
        // they are not resolved against any graph here.
        int idSource = getIntAttribut(attribMap, MXPR_SOURCE, MXPR_SOURCE_S);
        int idTarget = getIntAttribut(attribMap, MXPR_TARGET, MXPR_TARGET_S);
        double value = getDoubleValue(attribMap, Double.NaN, MXPR_VALUE, MXPR_VALUE_S, null);
        Expression expr = null;
        // A numeric value gives a constant; otherwise the parameter attribute must give the number
        // of a parameter defined earlier, because the lookup happens now and a later definition is
        // not seen.
        if (!Double.isNaN(value)) {
            expr = new ExpressionConstant(value);
        } else {
            int idExpr = getIntAttribut(attribMap, MXPR_PARAMETER, MXPR_PARAMETER_S);
            expr = getParameter(idExpr);

            if (expr == null) {
                error(Resources.formatMsg("MXPR_ID_UNDEFINE", MXPR_PARAMETER, idExpr));
            }

        }
        return new MarkTrans(IDNumber, idSource, idTarget, expr);
    }

    // - - - - - - - - - - - - - - - - - - - -

    private void error(String message) throws SAXException {
        // Wraps the message with the current locator so that the reported error carries the
        // document position.
        error(new SAXParseException(message, getLocator()));
    }

    protected void treatUnknowElement(String realName) throws SAXException {
        // Reports the element name with the OPSA_ELEMENT_UNKNOW message; since it is protected, a
        // subclass can override it to accept extra elements.
        error(new SAXParseException(Resources.formatMsg("OPSA_ELEMENT_UNKNOW", realName), getLocator()));
    }

    // ---------------------------------------------------------------------------

    private boolean isKeywordExpression(String name) {
        // Operators are matched by their long names only, while parameter references and constants
        // also accept their short forms.
        if (MXPR_EXPR_ADD.equals(name)) {
            return true;
        }
        if (MXPR_EXPR_SUB.equals(name)) {
            return true;
        }
        if (MXPR_EXPR_MUL.equals(name)) {
            return true;
        }
        if (MXPR_EXPR_DIV.equals(name)) {
            return true;
        }
        if (MXPR_PARAMETER.equals(name)) {
            return true;
        }
        if (MXPR_PARAMETER_S.equals(name)) {
            return true;
        }
        if (MXPR_CONSTANT.equals(name)) {
            return true;
        }
        if (MXPR_CONSTANT_S.equals(name)) {
            return true;
        }

        return false;
    }

    // - - - - - - - - - - - - - - - - - - - -

    private void startExpression(String name, Map<String, Object> attribs) throws SAXException {
        // Constants and parameter references are leaves read from their attributes when they
        // close, so only operators get a children list.
        if (MXPR_PARAMETER.equals(name)) {
            return;
        }
        if (MXPR_PARAMETER_S.equals(name)) {
            return;
        }
        if (MXPR_CONSTANT.equals(name)) {
            return;
        }
        if (MXPR_CONSTANT_S.equals(name)) {
            return;
        }
        // The list lives in the operator's own attribute map, so each child finds it as its
        // parent's map when the child closes, which is before the operator itself closes.
        List<Expression> childrenExpr = new ArrayList<>();
        attribs.put(AT_SONS, childrenExpr);
        return;
    }

    // - - - - - - - - - - - - - - - - - - - -

    @SuppressWarnings("unchecked")
    private List<Expression> getExpressionChildren(Map<String, Object> attribs) throws SAXException {
        // A missing list means the element is not an operator; a value of any other type under the
        // key is treated as an internal error.
        Object childrenExpr = attribs.get(AT_SONS);
        if (childrenExpr != null) {
            if (childrenExpr instanceof List<?>) {
                return (List<Expression>) childrenExpr;
            } else {
                error(INTERNAL_ERROR);
            }
        }
        return null;
    }

    // - - - - - - - - - - - - - - - - - - - -

    private void endExpression(String name, Map<String, Object> attribs) throws SAXException {
        // After popElement, the first stack entry is the enclosing element, and its map decides
        // where the finished expression goes.
        Map<String, Object> fatherAttribs = _elementsStack.getFirst();
        List<Expression> childrenExpr = getExpressionChildren(fatherAttribs);
        // Under an operator, the new expression is appended to its children list in document
        // order.
        if (childrenExpr != null) {
            Expression child = createExpression(name, attribs);
            childrenExpr.add(child);
        } else {
            String fatherName = getAttribut(fatherAttribs, "@Name");
            // Directly inside the parameter element, the expression becomes the root value that
            // the parameter's own closing picks up.
            if (MXPR_PARAMETER.equals(fatherName) || MXPR_PARAMETER_S.equals(fatherName)) {
                Expression child = createExpression(name, attribs);
                _currentParameter = child;
            } else if (MXPR_DOC.equals(fatherName)) {
                // Get ID number of Parameter
                int IDNumber = getIntAttribut(attribs, MXPR_NUMBER, MXPR_NUMBER_S);
                // Reaching this point means the parameter element itself is closing under the
                // root; its own attributes give the number and optional name, and the root
                // expression built from its children becomes its value.
                String paramName = getName(attribs, true);
                Expression expr = _currentParameter;
                _currentParameter = null;

                // Register a named Parameter in store if this parameter has a name
                if (paramName != null) {
                    Parameter param = _store.getParameter(paramName);
                    if (param != null) {
                        error(Resources.formatMsg("MXPR_ID_ALREADY_DEFINE", MXPR_NAME, paramName));
                    }
                    param = new Parameter(paramName, expr);
                    _store.setParameter(paramName, param);
                    expr = new ExpressionParameter(param);
                }

                if (!setParameter(IDNumber, expr)) {
                    error(Resources.formatMsg("MXPR_ID_ALREADY_DEFINE", MXPR_NUMBER, IDNumber));
                }
            } else {
                error(INTERNAL_ERROR);
            }
        }
    }

    // - - - - - - - - - - - - - - - - - - - -

    private Expression createExpression(String name, Map<String, Object> attribs) throws SAXException {
        if (MXPR_CONSTANT.equals(name) || MXPR_CONSTANT_S.equals(name)) {
            // If getDoubleValue falls back to its default, the constant holds NaN.
            double value = getDoubleValue(attribs, Double.NaN, MXPR_VALUE, MXPR_VALUE_S);
            return new ExpressionConstant(value);
        }
        if (MXPR_PARAMETER.equals(name) || MXPR_PARAMETER_S.equals(name)) {
            // A parameter reference reuses the expression already stored under that number, so the
            // number must be defined earlier in the document.
            int idx = getIntAttribut(attribs, MXPR_NUMBER, MXPR_NUMBER_S);
            Expression expr = getParameter(idx);
            if (expr == null) {
                error(Resources.formatMsg("MXPR_ID_UNDEFINE", MXPR_PARAMETER, idx));
            }
            return expr;
        }
        if (MXPR_EXPR_ADD.equals(name)) {
            // A negative count means at least that many children and a positive one means exactly
            // that many: add and mul take two or more operands, while sub and div take exactly
            // two.
            return createExpressionNum(ExpressionFunction.Type.ADD, attribs, -2);
        }
        if (MXPR_EXPR_SUB.equals(name)) {
            return createExpressionNum(ExpressionFunction.Type.SUB, attribs, 2);
        }
        if (MXPR_EXPR_MUL.equals(name)) {
            return createExpressionNum(ExpressionFunction.Type.MUL, attribs, -2);
        }
        if (MXPR_EXPR_DIV.equals(name)) {
            return createExpressionNum(ExpressionFunction.Type.DIV, attribs, 2);
        }

        error(INTERNAL_ERROR);
        return null;
    }

    // - - - - - - - - - - - - - - - - - - - -

    private Expression createExpressionNum(ExpressionFunction.Type type, Map<String, Object> attribs, int nbrArg) throws SAXException {
        List<Expression> sons = getExpressionChildren(attribs);

        if (sons == null) {
            error(INTERNAL_ERROR);
        } else {
            // Example: an add element with three children has nbrArg -2, and since 3 >= 2 a
            // function is built; a sub element with three children fails 3 == 2 and is reported as
            // needing ==2.
            if (nbrArg < 0 && sons.size() >= -nbrArg) {
                return new ExpressionFunction(type, sons);
            }
            if (nbrArg >= 0 && sons.size() == nbrArg) {
                return new ExpressionFunction(type, sons);
            }
        }
        if (nbrArg < 0) {
            // The message shows the element as <name>, taken from the type's export name, and the
            // expected count as >=n or ==n.
            error(Resources.formatMsg("MXPR_EXPR_CHILDREN", "<" + type.getExportName() + ">", ">=" + (-nbrArg)));
        } else {
            error(Resources.formatMsg("MXPR_EXPR_CHILDREN", "<" + type.getExportName() + ">", "==" + nbrArg));
        }

        return null;
    }

    // - - - - - - - - - - - - - - - - - - - -
}

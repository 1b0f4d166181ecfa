/*
 * Reads a keyword-tagged text format and adds details to nodes that already exist in the store:
 * labels, attributes, probability distributions, or constant true/false definitions. The input
 * must open with <ARBORJAVA>, followed by blocks that each start with <NAME>. parse wraps the
 * input in a BasicLexer. read checks the header and then calls readNode once per block; each
 * readNode call consumes keyword lines until the next <NAME> or the end of input. Any failure
 * returns false up the chain, and parse then records a syntax error showing the text around where
 * it stopped. _paramFRB is held per parser instance and shared by all failure-rate-block events.
 */
package com.draririo.albizia.parser.aralia;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiErrorParser;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionBuiltIn;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.expression.ExpressionParameter;
import com.draririo.albizia.parser.BasicLexer;
import com.draririo.albizia.parser.Parser;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Parameter;
import com.draririo.albizia.store.Store;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

public class ParserDef extends Parser {

    private static final String PARAM_FRB_DEFAULT_NAME = "'CeciliaFailureRateDefault@Albizia'";

    /**
     * Created lazily the first time a leaf event carries EVENTMODELID, with value 1.0 under
     * PARAM_FRB_DEFAULT_NAME. Later nodes from the same parser reuse this one parameter.
     */
    Parameter _paramFRB;

    private static final String KEY_NAME = "NAME";

    private static final String KEY_COMMENT = "COMMENT";

    private static final String KEY_LAW = "LAW";

    private static final String KEY_ATTRIBUTE = "ATTRIBUTE";

    private static final String KEY_STATE = "STATE";

    private static final String KEY_EVENTMODELID = "EVENTMODELID";

    private static final String KEY_INSPECTED = "INSPECTED";

    private static final String KEY_INFLIGHTTESTED = "INFLIGHTTESTED";

    private static final String KEY_ARBORJAVA = "ARBORJAVA";

    public ParserDef(Store store, String locator, AlbiErrorHandler error) {
        super(store, locator, error);
    }

    /**
     * Error record handed to addError. The warning flag starts false and is switched with the
     * chainable setWarning. The locator is read from the enclosing parser each time getLocator is
     * called.
     */
    class DefParserError implements AlbiErrorParser {

        int _line;

        String _current;

        String _msg;

        boolean _isWarning;

        DefParserError(int line, String current, String msg) {
            _line = line;
            _current = current;
            _msg = msg;
            _isWarning = false;
        }

        DefParserError setWarning(boolean warning) {
            _isWarning = warning;
            return this;
        }

        public String getLocator() {
            return getLocatorDesc();
        }

        public int getLine() {
            return _line;
        }

        public String getCurrent() {
            return _current;
        }

        public String getMessag() {
            return _msg;
        }

        public boolean isWarning() {
            return _isWarning;
        }

        /**
         * Formats the error as locator:line:message, which excludes _current and the warning flag.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer(128);
            sb.append(getLocator()).append(":").append(getLine()).append(":");
            sb.append(getMessag());
            return sb.toString();
        }
    }

    /**
     * The line number is captured before any backtracking, so it points to where reading stopped.
     * The context is built by stepping back, re-reading those characters, then reading 32 more.
     * For example, a failure 5 characters into the input gives "[abcde]<.>[" followed by the next
     * 32 characters and "]".
     */
    public boolean parse(Reader reader) {
        BasicLexer lex = new BasicLexer(reader);
        final boolean result = read(lex);
        if (!result) {
            final int line = lex.getLine();
            final StringBuffer sb = new StringBuffer(256);
            int cpt = 0;
            // Stops at 32 steps or when ungetChar refuses, so cpt holds the number of characters
            // actually stepped back.
            for (; cpt < 32 && lex.ungetChar(); cpt++)
                ;
            sb.append("[");
            for (int i = 0; i < cpt; i++)
                sb.append(lex.readChar());
            sb.append("]<.>[");
            for (int i = 0; i < 32; i++)
                sb.append(lex.readChar());
            sb.append("]");
            addError(new DefParserError(line, "Syntax error", "Syntax error at: " + sb.toString()));
        }
        return result;
    }

    public boolean parse(InputStream input) {
        return parse(new InputStreamReader(input));
    }

    /**
     * Accepts only '<', then uppercase ASCII letters or digits, then '>'. "<LAW>" yields "LAW",
     * "<>" yields "", and "<law>" yields null because 'l' ends the loop and is not '>'.
     */
    private String readNextKeyword(BasicLexer lex) {
        char car = lex.readNextChar();
        final StringBuffer result = new StringBuffer(64);
        if (car == '<') {
            for (car = lex.readChar(); car >= 'A' && car <= 'Z' || car >= '0' && car <= '9'; car = lex.readChar())
                result.append(car);
            if (car != '>')
                return null;
        } else
            return null;
        return result.toString();
    }

    private boolean readNode(BasicLexer lex) {
        // The <NAME> keyword has already been consumed by the caller, so the rest of that line is
        // the node name.
        String name = lex.readLine();
        if (name == null || name.length() == 0)
            return false;
        // Looked up as ParserArb stored it: bare (PUMP), else quoted ('1A'). The node must already
        // exist in the store.
        if (_store.getVariable(name) == null)
            name = new StringBuffer(name.length() + 2).append("'").append(name).append("'").toString();

        // The node must already be in the store, under either spelling. An unknown name fails the
        // whole parse.
        final Node node = _store.getVariable(name);
        if (node == null)
            return false;

        String keyWord;
        String linkFRB = null;
        Expression distrib = null;
        final Map<String, String> attributes = new LinkedHashMap<String, String>();
        int state = 0; // 0: event, 1: constant true, 2: constant false
        final StringBuffer comment = new StringBuffer();
        Expression inspected = null;
        Expression inflighttested = null;
        keyWord = "";
        // A zero character marks end of input. The character is pushed back so readNextKeyword
        // sees the '<'. The loop ends on the next <NAME>, which is consumed here and so leaves the
        // next block starting at its name line.
        while (lex.readChar() != 0) {
            lex.ungetChar();
            keyWord = readNextKeyword(lex);
            if (keyWord == null)
                return false;
            if (keyWord.equals(KEY_NAME)) { // reach a new node
                break;
            } else if (keyWord.equals(KEY_COMMENT)) {
                // Each COMMENT line is appended with a trailing newline. The last newline is
                // stripped when the label is set.
                comment.append(lex.readLine()).append("\n");
            } else if (keyWord.equals(KEY_LAW)) {
                final String law = lex.readLine();
                if (law != null && !law.trim().isEmpty()) {
                    // Delegates to the store's ARALIA loader, starting at its law rule. A blank
                    // law leaves distrib unchanged. A later LAW replaces an earlier one.
                    distrib = (Expression) _store.loadStreamSpecific(AlbiStore.Format.ARALIA, new StringReader(law),
                            "Internal-Law[" + name + "]", getErrorHandler(), (short) AraliaParser.START_LAW);
                    if (distrib == null)
                        return false;
                }
            } else if (keyWord.equals(KEY_ATTRIBUTE)) {
                String key = lex.readNextIdentify();
                if (key == null || key.length() == 0)
                    return false;
                // A single space or tab after the key is treated as the separator. Any other
                // character is put back so it stays part of the value.
                char car = lex.readChar();
                if (" \t".indexOf(car) == -1) // no delimiter
                    lex.ungetChar();
                String val = lex.readLine();
                // Double quotes only raise a warning and parsing continues. For example, a"b is
                // stored as "a b".
                if (val.indexOf("\"") != -1) {
                    addError(new DefParserError(lex.getLine(), KEY_ATTRIBUTE, Resources.getString("ATTR_INVALID_VALUE_CHARACTER")).setWarning(true));
                    val = val.replace('"',' ');
                }
                // Insertion order is kept. A repeated key keeps its first position but takes the
                // last value.
                attributes.put(key, val);
            } else if (keyWord.equals(KEY_STATE)) {
                try {
                    // Integer.parseInt does not trim, so " 1" or "1 " fails the block just like a
                    // non-number or a value outside 0..2.
                    state = Integer.parseInt(lex.readLine());
                } catch (NumberFormatException ex) {
                    return false;
                }
                if (state < 0 || state > 2)
                    return false;
            } else if (keyWord.equals(KEY_EVENTMODELID)) {
                linkFRB = lex.readLine();
            } else if (keyWord.equals(KEY_INSPECTED)) {
                // Takes an identifier, creating and registering the parameter if the store lacks
                // it. Otherwise it reads a number, and NaN counts as a syntax failure.
                final String id = lex.readNextIdentify();
                if (id != null && id.length() > 0) {
                    Parameter param = _store.getParameter(id);
                    if (param == null) {
                        param = new Parameter(id);
                        _store.setParameter(id, param);
                    }
                    inspected = new com.draririo.albizia.expression.ExpressionParameter(param);
                } else {
                    final double value = lex.readNextNumber();
                    if (Double.isNaN(value))
                        return false;
                    inspected = new com.draririo.albizia.expression.ExpressionConstant(value);
                }
                lex.readLine(); // skip the rest of the line
            } else if (keyWord.equals(KEY_INFLIGHTTESTED)) {
                final String id = lex.readNextIdentify();
                if (id != null && id.length() > 0) {
                    Parameter param = _store.getParameter(id);
                    if (param == null) {
                        param = new Parameter(id);
                        _store.setParameter(id, param);
                    }
                    inflighttested = new com.draririo.albizia.expression.ExpressionParameter(param);
                } else {
                    final double value = lex.readNextNumber();
                    if (Double.isNaN(value))
                        return false;
                    inflighttested = new com.draririo.albizia.expression.ExpressionConstant(value);
                }
                lex.readLine(); // skip the rest of the line
            } else
                lex.readLine();
        }
        // Distribution and state apply only to leaves. The label and attributes below are set for
        // every node.
        if (node.isLeaf()) {
            if (state == 0) { // Event
                // EVENTMODELID overrides any LAW with an EXP of the shared default parameter and
                // the mission time, and records the link text as an attribute.
                if (linkFRB != null) { // Failure-Rate Block Event.
                    node.addAttribute("'Cecilia.FRBLink@Albizia'", linkFRB);
                    if (_paramFRB == null) {
                        _paramFRB = new Parameter(PARAM_FRB_DEFAULT_NAME, new com.draririo.albizia.expression.ExpressionConstant(1.0));
                        _store.setParameter(PARAM_FRB_DEFAULT_NAME, _paramFRB);
                    }
                    distrib = new com.draririo.albizia.expression.ExpressionBuiltIn(
                            com.draririo.albizia.expression.ExpressionBuiltIn.Type.EXP, new com.draririo.albizia.expression.ExpressionParameter(
                                    _paramFRB), _store.getExpressionMissionTime());
                }
                // INFLIGHTTESTED wins over INSPECTED and is only stored as an attribute; the
                // distribution is left as is.
                if (inflighttested != null) { // Is it a test event?
                    node.addAttribute("'Cecilia.Exposition@Albizia'", inflighttested.toString());
                } else if (inspected != null) { // Is it a inspection event?
                    // An inspected event needs an EXP distribution, from LAW or EVENTMODELID. Its
                    // first argument, the rate, is rewrapped as EXPDRM with the inspection value
                    // and the mission time passed twice.
                    if (distrib == null)
                        return false;
                    if (!(distrib instanceof com.draririo.albizia.expression.ExpressionBuiltIn))
                        return false;
                    if (((com.draririo.albizia.expression.ExpressionBuiltIn) distrib).getType() != com.draririo.albizia.expression.ExpressionBuiltIn.Type.EXP)
                        return false;
                    final Expression lbd = ((com.draririo.albizia.expression.ExpressionBuiltIn) distrib).getArgs().get(0);
                    distrib = new com.draririo.albizia.expression.ExpressionBuiltIn(
                            com.draririo.albizia.expression.ExpressionBuiltIn.Type.EXPDRM, lbd, inspected, _store.getExpressionMissionTime(),_store.getExpressionMissionTime());
                }
                if (distrib != null)
                    node.setDistribution(distrib);
            } else { // constant event
                // State 2 assigns the store's false node and state 1 the true node, so any LAW on
                // such a leaf is ignored.
                final Node def = (state == 2) ? _store.createFalse() : _store.createTrue();
                _store.assignDefinition(node, def);
            }
        }
        // A length of 1 means the only comment text was a single empty line, so no label is set.
        if (comment.length() > 1) // skip ending '\n'
            node.setLabel(comment.substring(0, comment.length() - 1));
        for (Map.Entry<String, String> attr : attributes.entrySet())
            node.addAttribute(attr.getKey(), attr.getValue());
        return true; // syntax ok
    }

    private boolean read(BasicLexer lex) {
        // The header keyword is mandatory. Input that ends right after it is accepted with no
        // nodes.
        if (!KEY_ARBORJAVA.equals(readNextKeyword(lex)))
            return false;
        if (lex.readChar() != 0) {
            lex.ungetChar();
            // Any content after the header must begin with <NAME>, which is consumed here so the
            // first readNode starts at the name line.
            if (!KEY_NAME.equals(readNextKeyword(lex)))
                return false;
        }
        while (lex.readNextChar() != 0) {
            lex.ungetChar();
            // One failed block stops the whole parse, and nodes updated before it keep their
            // changes.
            if (!readNode(lex))
                return false;
        }
        return true;
    }
}

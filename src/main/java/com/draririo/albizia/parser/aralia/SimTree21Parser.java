/*
 * Reads a SimTree V2.1000 compatibility layer carried inside the comments of an Aralia text, on
 * top of the inherited Aralia parsing. Each comment goes through parseComment into a state machine
 * held in _iReadState: first a version header, then data comments whose sections fill the store
 * with parameters, attribute types, basic events, CCF groups and configuration events, then after
 * an "@Boolean-Equations" marker comments that declare drawing planes and node remarks. Attribute
 * types recorded by parseAttribute are looked up by parseBasicEvent, and CCF members must already
 * exist as leaf variables, so section order matters. At "@End" the collected planes are written as
 * one store attribute.
 */
package com.draririo.albizia.parser.aralia;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.parser.BasicLexer;
import com.draririo.albizia.parser.ConstantSimTree21;
import com.draririo.albizia.store.CCF;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Parameter;
import com.draririo.albizia.store.Store;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SimTree21Parser extends AraliaParser implements ConstantSimTree21 {

    public SimTree21Parser(Reader r, Store store) {
        super(r, store);
    }

    public SimTree21Parser(Reader r, Store store, int firstTok) {
        super(r, store, firstTok);
    }

    /** State of the parsing */
    int _iReadState = 0;
    /**
     * Maps each attribute name declared in an Event-Attributs section to its ATTRIB_TYPE_* code;
     * parseBasicEvent rejects any attribute name missing from this map.
     */
    Map<String, Integer> _attributesType = new HashMap<String, Integer>();

    @Override
    protected boolean parseComment(String comment) {
        // Every comment the inherited parser meets arrives here; a false result is also reported
        // through yyerror with a generic message.
        boolean result = parseInformation(comment);
            if (!result) yyerror("Error during parsing comment's information.");
        return result;
    }

    @Override
        protected void assignDefinition(Node variable, Node def) {
        super.assignDefinition(variable, def);
        // Variables defined while a plane is current are tagged with that plane's path; house
        // events are left untagged.
        if ((_currentPlane!=null) && !variable.isHouseEvent()) {
            variable.addAttribute("'Plane@Albizia'", _currentPlane._path);
        }
    }

    /** In case equations was already analysed, do not try to read others */
    private boolean _bStopRead = false;

    /**
     * States: 0 expects the header, 1 reads data comments, 2 reads equation comments, and a
     * negative value means the header was rejected.
     */
    private boolean parseInformation(String comment) {
        // Once the header is refused, every later comment fails at once.
        if (_iReadState<0) return false;
        switch (_iReadState) {
        case -1 : return false;
        case 0 :
            if (comment.startsWith("/* SimTree compatibility file")) {
                // Each whitespace character is replaced by a single space, so a header split by a
                // newline between words still matches, while two spaces in a row would not.
                comment = comment.replaceAll("\\s", " ");
                if (comment.equalsIgnoreCase("/* SimTree compatibility file V2.1000 */")) {
                    _iReadState = 1;
                    return true;
                }
            }
            // Any first comment other than the exact header is fatal and moves the state to -1.
            yyerror("Uncompatible SimTree format");
            _iReadState = -1;
            return false;
        case 1:
            // The marker comment only switches to the equation state; it is not parsed as data.
            if (comment.startsWith("/* @Boolean-Equations")) {
                _iReadState = 2;
                break;
            }
            else return parseData(comment);
        case 2 :
            // At @End the plane list is stored, inherited reading is stopped, and any later
            // comment is ignored while still returning true.
            if (comment.startsWith("/* @End")) {
                parseEnd();
                stopRead();
                _bStopRead = true;
                break;
            }
            else if (!_bStopRead)
                return parseEquation(comment);
            break;
        }
        return true;
    }

    /**
     * Turns each literal two-character backslash-n sequence into a real newline, so the remark
     * text a\nb becomes two lines.
     */
    private String convertRemark(String rmk) {
        return rmk.replaceAll("(\\\\n)", "\n");
    }

    class SimTree21Lexer extends BasicLexer {
        public SimTree21Lexer(String read) {
            super(read);
        }

        /**
         * Reads a section name following an '@' character.
         */
        public String readNextCodeSection() {
            // The first character obtained through readNextChar must be '@'; otherwise nothing is
            // consumed past it and an empty name is returned.
            char car = readNextChar();
            if (car!='@') {
                // An empty result tells the caller that no further section follows, which ends the
                // loop in parseData.
                return "";
            }

            StringBuffer result = new StringBuffer(64);
            // Letters of either case and '-' are collected, so "@Param-Version" would yield
            // "Param-Version".
            while (true) {
                car = readChar();
                if ((car>='a')&&(car<='z')) {
                    result.append(car);
                }
                else if ((car>='A')&&(car<='Z')) {
                    result.append(car);
                }
                else if (car=='-') {
                    result.append(car);
                }
                else {
                    break;
                }
            }
            // The loop always reads one character too many; it is pushed back so the caller sees
            // it next.
            ungetChar();
            if (result.length()==0) {
                return "";
            }
            return result.toString();
        }

        /**
         * Reads a code section.
         * Should be call when need to read key of the form {key = value}.
         */
        public String readNextCode() {
            // Unlike readNextCodeSection there is no '@' prefix, and the first character goes
            // through the same test, so a leading digit or brace gives an empty key with that
            // character pushed back.
            char car = readNextChar();

            StringBuffer result = new StringBuffer(64);
            while (true) {
                if ((car>='a')&&(car<='z')) {
                    result.append(car);
                }
                else if ((car>='A')&&(car<='Z')) {
                    result.append(car);
                }
                else if (car=='-') {
                    result.append(car);
                }
                else {
                    ungetChar();
                    break;
                }
                car = readChar();
            }
            if (result.length()==0) {
                return "";
            }
            return result.toString();
        }
    }

    /**
     * Identifier of the item being parsed, kept only so the error messages in parseData can name
     * it.
     */
    private String _lastID = null;

    private boolean parseData(String data) {
        SimTree21Lexer lex = new SimTree21Lexer(data);
        if (lex.readChar()!='/') return false;
        if (lex.readChar()!='*') return false;

        String section = lex.readNextCodeSection();
        // Each section adds its own power of two (1, 2, 4, 8, 16), so one of each gives 31.
        int readSection = 0;
        while (section.length()>0) {
            if (section.equals("Parameters")) {
                readSection++;
                // Every section starts with a version key whose number must equal the matching
                // DATA_*_VERSION_REF constant, followed by '{'.
                if (!lex.readNextCode().equals("Param-Version")) return false;
                if (lex.readNextNumber()!=DATA_PARAM_VERSION_REF) return false;
                if (lex.readNextChar()!='{') return false;
                // The character read here is only a peek for the closing brace; it is pushed back
                // so the entry parser starts at the identifier.
                while (lex.readNextChar()!='}') {
                    lex.ungetChar();
                    if (!parseParameter(lex)) {
                        yyerror("During parse parameter : "+_lastID);
                        return false;
                    }
                }
                // end of section parameter.
            }
            else if (section.equals("Event-Attributs")) {
                readSection+=2;
                if (!lex.readNextCode().equals("Attribut-Version")) return false;
                if (lex.readNextNumber()!=DATA_ATTRIB_VERSION_REF) return false;
                if (lex.readNextChar()!='{') return false;
                while (lex.readNextChar()!='}') {
                    lex.ungetChar();
                    if (!parseAttribute(lex)) {
                        yyerror("During parse attribute : "+_lastID);
                        return false;
                    }
                }
                // end of section attribut.
            }
            else if (section.equals("BasicEvents")) {
                readSection+=4;
                if (!lex.readNextCode().equals("Event-Version")) return false;
                if (lex.readNextNumber()!=DATA_EVENT_VERSION_REF) return false;
                if (lex.readNextChar()!='{') return false;
                while (lex.readNextChar()!='}') {
                    lex.ungetChar();
                    if (!parseBasicEvent(lex)) {
                        yyerror("During parse basic-event : "+_lastID);
                        return false;
                    }
                }
                // end of section basic-event.
            }
            else if (section.equals("CCFGroups")) {
                readSection+=8;
                if (!lex.readNextCode().equals("CCF-Version")) return false;
                if (lex.readNextNumber()!=DATA_CCF_VERSION_REF) return false;
                if (lex.readNextChar()!='{') return false;
                while (lex.readNextChar()!='}') {
                    lex.ungetChar();
                    if (!parseCCF(lex)) {
                        yyerror("During parse CCF : "+_lastID);
                        return false;
                    }
                }
                // end of section CCF.
            }
            else if (section.equals("ConfigEvents")) {
                readSection+=16;
                if (!lex.readNextCode().equals("ConfigEvent-Version")) return false;
                if (lex.readNextNumber()!=DATA_CONFIG_VERSION_REF) return false;
                if (lex.readNextChar()!='{') return false;
                while (lex.readNextChar()!='}') {
                    lex.ungetChar();
                    if (!parseCfgEvent(lex)) {
                        yyerror("During parse config-event : "+_lastID);
                        return false;
                    }
                }
                // end of section config-event.
            }
            section = lex.readNextCodeSection();
        }
        // All five sections must have been read.
        return (readSection==31);
    }

    /**
     * Reads "ID { keys }" where Remark, Type, Value and Macro may come in any order; Remark and
     * Value take the rest of the line, and an unknown key fails.
     */
    protected boolean parseParameter(SimTree21Lexer lex) {
        String rmk = null;
        String value = null;
        _lastID = lex.readNextIdentify();
        long type = -1;
        boolean bMacro = false;

        if (_lastID.length()==0) return false;
        if (lex.readNextChar()!='{') return false;
        while (lex.readNextChar()!='}') {
            lex.ungetChar();
            String code = lex.readNextCode();
            if (code.equals("Remark")) {
                rmk = lex.readLine().trim();
            } else if (code.equals("Type")) {
                type = lex.readNextInteger();
            } else if (code.equals("Value")) {
                value = lex.readLine();
            } else if (code.equals("Macro")) {
                bMacro = true;
            } else return false;
        }
        // A name already used by a parameter is rejected only after the whole body has been read.
        if (_store.getParameter(_lastID)!=null) return false;

        Parameter param = new Parameter(_lastID);
        _store.setParameter(_lastID, param);

        if ((rmk!=null)&&(rmk.length()>0)) param.setLabel(convertRemark(rmk));
        if (value!=null) {
            value = value.trim();
            // A Value key followed by blank text fails.
            if (value.length()==0) return false;

            // The value text is parsed by a nested Aralia load starting at the expression rule,
            // with the parameter name in the source label so errors point at it.
            AlbiExpression expression = (AlbiExpression)_store.loadStreamSpecific(
                    AlbiStore.Format.ARALIA,
                    new StringReader(value),
                    "Internal-Value["+_lastID+"]", _errorHandler, (short) AraliaParser.START_EXPRESSION);

            if (expression==null) return false;
            _store.changeParameterValue(param, (Expression)expression);
        }
        // The macro flag is always recorded, as "false" when no Macro key appeared.
        param.addAttribute("'Macro@Albizia'", Boolean.toString(bMacro));

        // A type of -1 means no Type key was given; an unknown code fails after the parameter has
        // already been added to the store.
        if (type>=0) {
            switch ((int)type) {
            case PARAM_TYPE_OTHER : param.addAttribute("'Type@Albizia'", "other"); break;
            case PARAM_TYPE_PROBA : param.addAttribute("'Type@Albizia'", "probability"); break;
            case PARAM_TYPE_RATE : param.addAttribute("'Type@Albizia'", "rate"); break;
            case PARAM_TYPE_DURATION : param.addAttribute("'Type@Albizia'", "duration"); break;
            case PARAM_TYPE_FACTOR : param.addAttribute("'Type@Albizia'", "factor"); break;
            case PARAM_TYPE_BOOL : param.addAttribute("'Type@Albizia'", "boolean"); break;
            default: return false;
            }
        }
        return true;
    }

    /**
     * Registers an attribute name and its type code; Type is mandatory and Remark is read but not
     * stored.
     */
    protected boolean parseAttribute(SimTree21Lexer lex) {
        String rmk = null;
        _lastID = lex.readNextIdentify();
        List<String> enumList = null;
        long type = -1;

        if (_lastID.length()==0) return false;
        if (lex.readNextChar()!='{') return false;
        while (lex.readNextChar()!='}') {
            lex.ungetChar();
            String code = lex.readNextCode();
            if (code.equals("Remark")) {
                rmk = lex.readLine().trim();
            } else if (code.equals("Type")) {
                type = lex.readNextInteger();
                // An enumeration type is followed by a comma-separated list of identifiers, each
                // of which must be non-empty.
                if (type==ATTRIB_TYPE_ENUM) {
                    enumList = new ArrayList<String>();
                    do {
                        String enumValue = lex.readNextIdentify();
                        if (enumValue.length()==0) return false;
                        enumList.add(enumValue);
                    } while (lex.readNextChar()==',');
                    // The character that ended the list was not a comma, so it is returned to the
                    // lexer for the closing-brace test.
                    lex.ungetChar();
                }
            } else return false;
        }
        if (type==-1) return false;
        _attributesType.put(_lastID, (int)type);
        // rmk is ignored
        return true;
    }

    /**
     * Reads a basic event with optional Remark, DrawType, Law and Attribut keys, then creates the
     * variable and applies each of them.
     */
    protected boolean parseBasicEvent(SimTree21Lexer lex) {
        String rmk = null;
        String law = null;
        _lastID = lex.readNextIdentify();
        long type = -1;
        Map<String, String> attributes = null;

        if (_lastID.length()==0) return false;
        if (lex.readNextChar()!='{') return false;
        while (lex.readNextChar()!='}') {
            lex.ungetChar();
            String code = lex.readNextCode();
            if (code.equals("Remark")) { // Remark
                rmk = lex.readLine().trim();
            } else if (code.equals("DrawType")) { 
               type = lex.readNextInteger();
            } else if (code.equals("Law")) { // Law
                law = lex.readLine();
            } else if (code.equals("Attribut")) { // Attribut.
                // Each Attribut key starts a fresh map, so a second Attribut key in the same entry
                // replaces the first list.
                attributes =  new LinkedHashMap<String, String>();

                do {
                    String attributName = lex.readNextIdentify();
                    if (attributName.length()==0) return false;

                    Integer attributType = _attributesType.get(attributName);
                    if (attributType==null) return false;

                    // Alias attributes carry no value; number, string and enumeration attributes
                    // need "=" and a non-empty value. A code matching none of these cases is
                    // skipped without storing anything.
                    switch (attributType) {
                    case ATTRIB_TYPE_ALIAS:
                        attributes.put(attributName, "alias");
                        break;
                    case ATTRIB_TYPE_NUMBER:
                        if (lex.readNextChar()!='=') return false;
                        else {
                            double value = lex.readNextNumber();
                            if (Double.isNaN(value)) return false;
                            // The number is stored as Java double text, so a value of 3 becomes
                            // "3.0".
                            attributes.put(attributName, ""+value);
                        }
                        break;
                    case ATTRIB_TYPE_STRING:
                        if (lex.readNextChar()!='=') return false;
                        else {
                            String value = lex.readNextString();
                            if (value.length()==0) return false;
                            attributes.put(attributName, value);
                        }
                        break;
                    case ATTRIB_TYPE_ENUM:
                        if (lex.readNextChar()!='=') return false;
                        else {
                            String value = lex.readNextIdentify();
                            if (value.length()==0) return false;
                            attributes.put(attributName, value);
                        }
                        break;
                    }
                } while (lex.readNextChar()==',');
                lex.ungetChar();
            } else return false;
        }
        // An event name already present among the store's variables is rejected.
        if (_store.getVariables().containsKey(_lastID)) return false;

        Node node = _store.findOrCreateVariable(_lastID);

        if ((rmk!=null)&&(rmk.length()>0)) node.setLabel(convertRemark(rmk));
        if (law!=null) {
            law = law.trim();
            if (law.length()!=0){
                
                // The law must end with ';', which is removed before parsing, so the text "X;" is
                // parsed as "X".
                if (law.charAt(law.length()-1)!=';') {
                    return false;
                }
                law = law.substring(0, law.length()-1);

                // The law text is parsed by a nested Aralia load starting at the law rule.
                AlbiExpression distrib = (AlbiExpression) _store.loadStreamSpecific(
                        AlbiStore.Format.ARALIA,
                        new StringReader(law),
                        "Internal-Law["+_lastID+"]", _errorHandler, (short) AraliaParser.START_LAW);

                if (distrib==null) return false;
                node.setDistribution((Expression) distrib);
            }
            else {
                // A Law key whose line is blank fails.
                return false;
            }
        }

        if (type>=0) {
            switch ((int)type) {
            case BEVT_TYPE_BASIC : node.addAttribute("'Type@Albizia'", "basic"); break;
            case BEVT_TYPE_DEFAULT : node.addAttribute("'Type@Albizia'", "default"); break;
            case BEVT_TYPE_EXPAND : node.addAttribute("'Type@Albizia'", "expand"); break;
            case BEVT_TYPE_COND : node.addAttribute("'Type@Albizia'", "condition"); break;
            case BEVT_TYPE_DORMANT : node.addAttribute("'Type@Albizia'", "dormant"); break;
            default: return false;
            }
        }
        // The LinkedHashMap keeps attributes in file order when they are added to the node.
        if (attributes!=null) {
            Iterator<Map.Entry<String, String>> itr = attributes.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, String> entry = itr.next();
                node.addAttribute(entry.getKey(), entry.getValue());
            }
        }
        return true;
    }

    /**
     * Reads a CCF group with Remark, Law and Events keys, builds the group from existing leaf
     * events, and derives its default distribution from the parsed law model.
     */
    protected boolean parseCCF(SimTree21Lexer lex) {
        String rmk = null;
        UtilityLawParser.CCFModelArlShop ccfmodel = null;
        _lastID = lex.readNextIdentify();
        List<String> evtList = null;

        if (_lastID.length()==0) return false;
        if (lex.readNextChar()!='{') return false;
        while (lex.readNextChar()!='}') {
            lex.ungetChar();
            String code = lex.readNextCode();
            if (code.equals("Remark")) { // Remark
                rmk = lex.readLine().trim();
            } else if (code.equals("Law")) { // Law
                // The law body is read straight from the lexer by the CCF model parser rather than
                // as a line of text.
                ccfmodel = new UtilityLawParser.CCFModelArlShop();
                if (!ccfmodel.parse(lex)) return false;
            } else if (code.equals("Events")) { // Events
                evtList = new ArrayList<String>();
                do {
                    String enumValue = lex.readNextIdentify();
                    if (enumValue.length()==0) return false;
                    evtList.add(enumValue);
                } while (lex.readNextChar()==',');
                lex.ungetChar();
            } else return false;
        }
        // Law and Events keys are mandatory, and group names must be unique.
        if ((ccfmodel==null)||(evtList==null)) return false;
        if (_store.getCCF(_lastID)!=null) return false;
        
        CCF ccf = new CCF(_lastID);
        _store.setCCF(_lastID, ccf);

        if ((rmk!=null)&&(rmk.length()>0)) ccf.setLabel(convertRemark(rmk));
        // The number of events is not checked here.
        for(String name : evtList) {
            // Members must already be leaf variables, so their BasicEvents entries have to be
            // parsed before this group.
            AlbiNode evt = _store.getVariables().get(name);
            if (evt == null || !evt.isLeaf()) return false;
            ccf.addMembers(evt);
        }

        // The model first writes its settings into the group; only then is its law turned into an
        // expression through parseLawDag.
        if (!ccfmodel.convertModelToCCF(ccf, _store)) return false;

        AlbiExpression distrib = UtilityLawParser.parseLawDag(ccfmodel.getLaw(), _store, _errorHandler, _lastID);
        if(distrib == null)
            return false;
        ccf.setDistribution(AlbiCCF.TypeOfDistribution.DEFAULT, (Expression)distrib);
        return true;
    }

    /**
     * A configuration event becomes a new variable defined as constant false, optionally labelled
     * by its remark.
     */
    protected boolean parseCfgEvent(SimTree21Lexer lex) {
        String rmk = null;

        _lastID = lex.readNextIdentify();
        if (_lastID.length()==0) return false;
        if (lex.readNextChar()!='{') return false;
        while (lex.readNextChar()!='}') {
            lex.ungetChar();
            String code = lex.readNextCode();
            if (code.equals("Remark")) {
                rmk = lex.readLine().trim();
            } else {
                // Only remarks are allowed here.
                return false;
            }
        }
        // A name already present among the store's variables is rejected.
        if (_store.getVariables().containsKey(_lastID)) return false;

        Node node = _store.findOrCreateVariable(_lastID);

        _store.assignDefinition(node, _store.createFalse());

        if ((rmk!=null)&&(rmk.length()>0)) node.setLabel(convertRemark(rmk));
        return true;
    }

    /**
     * Splits a backslash-separated plane path into folder and plane name and builds a
     * slash-separated path from them.
     */
    class AWPlane {
        String _folder;
        String _plane;
        String _path;
        int _orientation;
        boolean _origin;

        AWPlane(String path) {
            // With a path such as Sys\Pumps the folder is "Sys\" and the plane "Pumps", giving the
            // path "Sys/Pumps"; with no backslash the folder becomes "/", giving "/Pumps".
            int idx = path.lastIndexOf('\\');
            if (idx>=0) {
                _folder = path.substring(0, idx+1);
                _plane = path.substring(idx+1);
            }
            else {
                _folder = "\\";
                _plane = path;
            }

            // A '/' would clash with the slash separators made below, so it is replaced by a space
            // and a warning is recorded.
            if (_folder.contains("/")) {
                String error = Resources.formatMsg("OPSAEXT_FT9_FORBID_CHAR_FOLDER", _folder);
                _errorHandler.addError((new AraliaParserError(getCurrentLine(), "@Plane", error).setWarning(true)));
                _folder=_folder.replace('/', ' ');
            }
            _folder = _folder.replace('\\','/');

            if (_plane.contains("/")) {
                String error = Resources.formatMsg("OPSAEXT_FT9_FORBID_CHAR_PLANE", _plane);
                _errorHandler.addError((new AraliaParserError(getCurrentLine(), "@Plane", error).setWarning(true)));
                _plane=_plane.replace('/', ' ');
            }
            _path = _folder + _plane;
            // New planes start with orientation 1 (portrait) and are not the origin.
            _orientation = 1;
            _origin      = false;
        }
    }

    private boolean  _originPlane = false;
    private AWPlane   _currentPlane = null;
    /**
     * Planes in declaration order; parseEnd makes the first one the origin when none claimed it.
     */
    private List<AWPlane> _planes = new ArrayList<AWPlane>();

    private boolean parseEquation(String comment) {
        SimTree21Lexer lex = new SimTree21Lexer(comment);
        if (lex.readChar()!='/') return false;
        if (lex.readChar()!='*') return false;

        String section = lex.readNextCodeSection();
        if (section.equals("Plane")) {
            String name = lex.readNextString();
            _currentPlane = new AWPlane(convertRemark(name));
            _planes.add(_currentPlane);


            // Tags are read until a section name other than Orientation or Origin (including none)
            // appears, which ends the comment successfully.
            do {
                section = lex.readNextCodeSection();
                if (section.equals("Orientation")) {
                    char car = lex.readNextChar();
                    // The landscape constant maps to 2 and portrait to 1; any other character is
                    // pushed back, leaving the orientation unchanged.
                    if (car==PLANE_ORIENTATION_LANDSCAPE) {
                        _currentPlane._orientation = 2;
                    } else if (car==PLANE_ORIENTATION_PORTRAIT) {
                        _currentPlane._orientation = 1;
                    } else  {
                        lex.ungetChar();
                    }
                } else if (section.equals("Origin")) {
                    if (!_originPlane) {
                        _currentPlane._origin = true;
                        _originPlane = true;
                    }
                } else return true;
            } while (true);
        } else if (section.equals("Remark")) {
            String rmk = lex.readLine().trim();
            // The remark labels the node held in _lastNode by the inherited parser.
            _lastNode.setLabel(convertRemark(rmk));
        } else return false;
        return true;
    }

    /**
     * Writes every plane as {"folder","plane",orientation,origin}, joined by commas, into the
     * store's Contents attribute.
     */
    private void parseEnd() {
        // Without planes no Contents attribute is written.
        if (_planes.size()==0) return;
        // When no plane claimed the origin, the first declared one receives it.
        if (!_originPlane) {
            _planes.get(0)._origin = true;
        }
        StringBuffer out = new StringBuffer(256);
        Iterator<AWPlane> awPlanes = _planes.iterator();
        while (awPlanes.hasNext()) {
            AWPlane plane = awPlanes.next();
            // A landscape origin plane Sys\Pumps produces {"Sys/","Pumps",2,1}.
            out.append("{\"").append(plane._folder).append("\"");
            out.append(",\"").append(plane._plane).append("\"");
            out.append(",").append((plane._orientation==1)?"1":"2");
            out.append(",").append(plane._origin?"1":"0").append("},");
        }
        // Removes the comma left after the last plane.
        if (out.length()>0) out.deleteCharAt(out.length()-1);
        _store.addAttribute("'Contents@Albizia'", out.toString());
    }
}

/*
 * Turns the Cecilia event records of a SAX parse into nodes of the current store. Opening tags
 * gather one event's name, attributes, operator and child names into the _current fields. Closing
 * EVENT builds the node, then clears that state along with the parameter and law tags' state.
 * Basic events get a failure law and gates get a definition built from their children, while
 * events that link to another tree are only recorded. Closing EXPORT resolves those links against
 * the roots gathered in _trees, checks each tree for loops and, when there are several trees,
 * labels gates with their tree's plane.
 */
package com.draririo.albizia.parser.cecilia.tags;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiAttribute;
import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionBuiltIn;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.expression.ExpressionParameter;
import com.draririo.albizia.expression.ExpressionWithArgs;
import com.draririo.albizia.store.CCF;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Parameter;
import com.draririo.albizia.store.Store;
import com.draririo.albizia.util.CopyUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class TagEvents extends TagAbstractCecilia implements AlbiAttribute {

    /**
     * Value that the STATE attribute gives an event: TRUE or FALSE give it a constant definition,
     * and NORMAL leaves it as it is.
     */
    private enum EvtState {
        TRUE,
        FALSE,
        NORMAL;
    }
    /**
     * Per-event state filled while the tags are open and read by createNode; clear() resets it
     * after each EVENT, except _currentAtLeast, which is read only for ATLEAST gates right after
     * notifyType sets it.
     */
    private String _currentName;
    private String _currentLabel;
    private EvtState _currentState;
    private boolean _currentUnlinkTree;
    /**
     * Set by a TREE tag; since clear() runs after every EVENT, only the event closed next is
     * stored as a tree root.
     */
    private boolean _currentIsTheRoot;
    /**
     * Null when the event has no BTP_REF attribute, because readNewEvent stores getValue's result
     * as is, and createNode then skips the BTP lookup; the same holds for _currentCCFLink and
     * CCF_REF.
     */
    private String _currentFRBLink;
    private String _currentCCFLink;
    private String _currentInspected;
    private String _currentInFlightTested;
    /**
     * Child names of the current event, already passed through checkName, in document order; they
     * become the operands of a gate.
     */
    private List<String> _currentChildren;
    private AlbiNode.Type _currentType;
    private int _currentAtLeast;
    /**
     * Text stored on the node as its Warning attribute; readNewEvent creates it for each EVENT and
     * clear() sets it to null.
     */
    private StringBuilder _currentWarnings;
    /**
     * Non-null only between a CHILD's opening and closing tag, so intoTag collects just the
     * child's name, even when SAX delivers it in several chunks.
     */
    private StringBuilder _currentChildNameBuffer;
    /**
     * Set together with _newPath when a SUBTREE names another tree to stand in for this event;
     * createNode then leaves the node for checkTrees.
     */
    private boolean _needsToBeReplaced;
    /**
     * Record whether PROJECT or SYSTEM tags were seen; checkTrees passes them to
     * TagPaths.getCurrentPath to turn a SUBTREE name into a key of _trees.
     */
    private boolean _systemExported;
    private boolean _projectExported;
    private String _newPath;
    /**
     * Root node of each tree, keyed by the tag path at the moment its root event closed; insertion
     * order is the order checkTrees walks them in.
     */
    private Map<String, Node> _trees = new LinkedHashMap<>();
    /**
     * Events that stand for another tree, each mapped to the SUBTREE name that is resolved when
     * EXPORT closes.
     */
    private Map<Node, String> _nodesToBeReplacedLater = new LinkedHashMap<>();

    /**
     * Starts from the same per-event defaults that clear() restores; _currentWarnings stays null
     * until the first EVENT opens.
     */
    public TagEvents(CeciliaTags tags) {
        super(tags);
        _currentName = null;
        _currentType = AlbiNode.Type.VAR;
        _currentState = EvtState.NORMAL;
        _currentChildren = new ArrayList<>();
        _currentIsTheRoot = false;
        _currentLabel = null;
        _currentInFlightTested = null;
        _currentInspected = null;
        _currentUnlinkTree = false;
        _currentFRBLink = "";
        _currentCCFLink = "";
        _needsToBeReplaced = false;
        _projectExported = false;
        _systemExported = false;
    }

    /**
     * Each branch only stores state; no node is built until the EVENT closes.
     */
    @Override
    public void enterTag(String qName, Attributes attr) {
        if (isInTheTag(qName, "PROJECT")) {
            _projectExported = true;
        } else if (isInTheTag(qName, "SYSTEM")) {
            _systemExported = true;
        } else if (isInTheTag(qName, "TREE")) {
            _currentIsTheRoot = true;
        } else if (isInTheTag(qName, "EVENT")) {
            readNewEvent(attr);
        } else if (isInTheTag(qName, "OPERATOR")) {
            notifyType(attr);
        } else if (isInTheTag(qName, "SUBTREE")) {
            needsToModify(attr);
        } else if (isInTheTag(qName, "CHILD")) {
            _currentChildNameBuffer = new StringBuilder();
        }
    }

    @Override
    public void intoTag(String characters) {
        if (_currentChildNameBuffer != null) {
            _currentChildNameBuffer.append(characters);
        }
    }

    /**
     * Closing EVENT builds the node before resetting this tag, the parameter tag and the law tag,
     * because createNode still reads the law tag's distribution and the declared parameters.
     */
    @Override
    public void leaveTag(String qName) {
        if (isInTheTag(qName, "EVENT")) {
            createNode();
            clear();
            getTagParameters().clear();
            getTagLaws().clear();
        } else if (isInTheTag(qName, "EXPORT")) {
            // Links are resolved only here, so a SUBTREE can name a tree whose root event closes
            // later within the same EXPORT.
            checkTrees();
        } else if (isInTheTag(qName, "CHILD")) {
            _currentChildren.add(checkName(_currentChildNameBuffer.toString()));
            _currentChildNameBuffer = null;
        }
    }

    /**
     * Resets only per-event fields; the trees, pending replacements and export flags survive
     * because checkTrees needs them when EXPORT closes.
     */
    @Override
    public void clear() {
        _currentName = null;
        _currentType = AlbiNode.Type.VAR;
        _currentChildren.clear();
        _currentLabel = null;
        _currentInspected = null;
        _currentInFlightTested = null;
        _currentUnlinkTree = false;
        _currentIsTheRoot = false;
        _currentFRBLink = "";
        _currentCCFLink = "";
        _currentState = EvtState.NORMAL;
        _currentWarnings = null;
        _needsToBeReplaced = false;
        _newPath = "";
    }

    /**
     * When NAME is missing or empty, an error is raised and every other attribute is skipped, but
     * the warning buffer is still created beforehand.
     */
    private void readNewEvent(Attributes attr) {
        _currentWarnings = new StringBuilder();
        String name = attr.getValue("NAME");
        if (name == null || name.isEmpty()) {
            addNewError(Resources.formatMsg("CECILIA_TAG_ERR_FIELD_MISSING", Resources.getString("VOC_EVENT"), "NAME"));
        } else {
            _currentName = checkName(name);

            String label = attr.getValue("COMMENT");
            if (label != null && !label.isEmpty()) {
                _currentLabel = label;
            }


            String inflight = attr.getValue("ISINFLIGHTTESTED");
            if (inflight != null && !inflight.isEmpty()) {
                _currentInFlightTested = inflight;
            }

            String inspected = attr.getValue("ISINSPECTED");
            if (inspected != null && !inspected.isEmpty()) {
                _currentInspected = inspected;
            }

            // Only "true" or "false", in any letter case, change the state; any other value or no
            // attribute means NORMAL, e.g. STATE="False" gives FALSE.
            String state = attr.getValue("STATE");
            _currentState = EvtState.NORMAL;
            if (state != null) {
                if (state.equalsIgnoreCase("true")) {
                    _currentState = EvtState.TRUE;
                }
                if (state.equalsIgnoreCase("false")) {
                    _currentState = EvtState.FALSE;
                }
            }
            _currentFRBLink = attr.getValue("BTP_REF");
            _currentCCFLink = attr.getValue("CCF_REF");
        }
    }

    /**
     * A SUBTREE is handled one of three ways: ISUNLINKSUBTREE equal to exactly "true" marks the
     * event for expansion; otherwise NAME is required, and with several stores linking is
     * unsupported, so the event is expanded with a warning; with one store the name is kept and
     * the event is replaced in checkTrees.
     */
    private void needsToModify(Attributes attr) {
        String valueAttrUnlinkTree = attr.getValue("ISUNLINKSUBTREE");
        if (valueAttrUnlinkTree != null && attr.getValue("ISUNLINKSUBTREE").equals("true")) {
            _currentUnlinkTree = true;
        } else {
            String nameReplace = attr.getValue("NAME");
            if (nameReplace == null || nameReplace.isEmpty()) {
                addNewError(Resources.formatMsg("CECILIA_TAG_ERR_FIELD_MISSING", "SUBTREE", "NAME"));
            } else if (withMultiStores()) {
                _currentUnlinkTree = true;
                String msg = Resources.formatMsg("CECILIA_LINK_UNSUPPORTED", nameReplace);
                addNewWarning(msg);
                // The same message also goes into the node's own Warning attribute.
                _currentWarnings.append(msg).append("\n");
            } else {
                _newPath = nameReplace;
                _needsToBeReplaced = true;

            }
        }
    }

    /**
     * Child variables are looked up or created first, so they exist in the store even when the
     * event itself is deferred or reported as a duplicate.
     */
    private void createNode() {
        Node created = getCurrentStore().findOrCreateVariable(_currentName);
        Collection<? extends AlbiNode> collection = getCurrentStore().getNodes();

        List<Node> sons = new ArrayList<>();
        for (String sonName : _currentChildren) {
            Node son = getCurrentStore().findOrCreateVariable(sonName);
            sons.add(son);
        }

        // A linked event gets nothing else here, not even its Warning attribute; checkTrees swaps
        // it for the linked tree's root and removes it.
        if (_needsToBeReplaced) {
            _nodesToBeReplacedLater.put(created, _newPath);
            _needsToBeReplaced = false;
            return;
        }

        // A basic event whose name is already a gate in the store, or a gate whose name already has
        // a law, is reported as a duplicate ID.
        if ((_currentType == AlbiNode.Type.VAR && Store.getGates(collection).contains(created))
                || (_allGates.containsValue(_currentType) && created.getDistribution() != null)) {
            addNewError(Resources.formatMsg("CECILIA_NODE_ERR_MULTIPLE_NODE_SAME_ID", _currentName));
        } else if (_currentUnlinkTree) {
            created.addAttribute("'Type@Albizia'", "expand");
        } else {
            if (_currentIsTheRoot) {
                // The key is the current tag path, which checkTrees later matches against resolved
                // SUBTREE names.
                _trees.put(getTagPaths().getPath(), created);
            }
            if (_currentState != EvtState.NORMAL) {
                // A TRUE or FALSE state turns the node into a constant, whether it is a gate or a
                // basic event.
                Node def = _currentState == EvtState.TRUE ? getCurrentStore().createTrue() : getCurrentStore().createFalse();
                getCurrentStore().assignDefinition(created, def);
            }
            if (isModified(_currentLabel)) {
                created.setLabel(_currentLabel);
            }
            if (_currentType == AlbiNode.Type.VAR) {
                if (_currentCCFLink != null) {
                    CCF ccf = checkCCF(_currentCCFLink);
                    if (ccf != null) {
                        ccf.addMembers(created);
                    }

                }
                getTagAttributes().returnAttributes(created);
                Expression distribution = null;

                // A BTP reference wins over a law given inline; if it is not declared, a warning
                // is raised and an exponential with DEFAULT_PARAMETER as its constant argument
                // over the mission time is used, so the event still gets a law.
                if (_currentFRBLink != null) {
                    created.addAttribute("'Cecilia.FRBLink@Albizia'", _currentFRBLink);
                    distribution = getTagFRBs().getDistribution(_currentFRBLink);
                    if (distribution == null) {
                        addNewWarning(Resources.getString("CECILIA_BTP_WARN_MISSING_DECLARATION"));
                        distribution = new ExpressionBuiltIn(ExpressionBuiltIn.Type.EXP, new ExpressionConstant(DEFAULT_PARAMETER.doubleValue()), getCurrentStore().getExpressionMissionTime());
                    } else {
                        // Parameters used by the shared BTP law are registered in this store.
                        checkDistribution(distribution);
                    }
                }
                if (distribution == null && getTagLaws().isANewLaw()) {
                    distribution = getTagLaws().getDistribution();
                }
                if (distribution != null) {
                    Expression oldDistrib = created.getDistribution();
                    // Two declarations of the same basic event must give the same law, compared by
                    // their text; otherwise a duplicate-ID error is raised, though the newer law
                    // still replaces the old one.
                    if (oldDistrib != null && !oldDistrib.toString().equals(distribution.toString())) {
                        addNewError(Resources.formatMsg("CECILIA_NODE_ERR_MULTIPLE_NODE_SAME_ID", _currentName));
                    }
                    created.setDistribution(distribution);
                }
                String informations = getTagLaws().getInformations();
                if (informations != null) {
                    _currentWarnings.append(informations);
                }
                // Inspection takes precedence: when both ISINSPECTED and ISINFLIGHTTESTED are set,
                // only inspection is applied.
                if (_currentInspected != null) {
                    created.addAttribute("'Cecilia.Periodicity@Albizia'", _currentInspected);
                    Expression periodicity = null;
                    // ISINSPECTED is either a parameter name or a number, e.g. "720" becomes the
                    // constant 720.0; text that is neither is reported as a missing field.
                    Parameter param = checkParameter(_currentInspected);
                    if (param != null) {
                        periodicity = new ExpressionParameter(param);
                    } else {
                        try {
                            periodicity = new ExpressionConstant(Double.parseDouble(_currentInspected));
                        } catch (NumberFormatException nfe) {
                            addNewError(Resources.formatMsg("CECILIA_TAG_ERR_FIELD_MISSING", Resources.getString("VOC_EVENT"), "ISINSPECTED"));
                        }
                    }
                    if (periodicity != null && distribution != null) {
                        // Only an exponential law can be inspected: it becomes EXPDRM with the
                        // exponential's first argument, the periodicity and the mission time
                        // twice; any other law is reported as an error and left unchanged.
                        if (distribution instanceof ExpressionBuiltIn
                                && ((ExpressionBuiltIn) distribution).getType() == ExpressionBuiltIn.Type.EXP) {
                            distribution = new ExpressionBuiltIn(ExpressionBuiltIn.Type.EXPDRM, ((ExpressionBuiltIn) distribution).getArgs().get(0),
                                    periodicity, getCurrentStore().getExpressionMissionTime(), getCurrentStore().getExpressionMissionTime());
                            created.setDistribution(distribution);
                        } else {
                            addNewError(Resources.formatMsg("CECILIA_TAG_ERR_FIELD_MISSING", Resources.getString("VOC_EVENT"), "ISINSPECTED"));
                        }
                    }
                } else if (_currentInFlightTested != null) {
                    // In-flight testing is not modelled: the attribute and parameter are recorded,
                    // the law is kept, and a note with the law is added to the node's warnings.
                    created.addAttribute("'Cecilia.Exposition@Albizia'", _currentInFlightTested);
                    checkParameter(_currentInFlightTested);
                    // The global warning is issued once per import, by searching the error
                    // handler's text for it.
                    if (!getErrorHandler().toString().contains(Resources.getString("CECILIA_ATTRIBUTE_WARN_ISINFLIGHTTESTED"))) {
                        addNewWarning(Resources.getString("CECILIA_ATTRIBUTE_WARN_ISINFLIGHTTESTED"));
                    }
                    _currentWarnings.append(Resources.getString("WARN_NOTIMPORTEDLAW"));
                    _currentWarnings.append(Resources.getString("EXP_WITH_INFLIGHT"));
                    _currentWarnings.append(" : ");
                    _currentWarnings.append(distribution);
                    _currentWarnings.append('\n');
                }
            } else if (_currentType != null) {
                Node def = null;
                switch (_currentType) {
                    case AND:
                        def = getCurrentStore().createAnd(sons);
                        break;
                    case OR:
                        def = getCurrentStore().createOr(sons);
                        break;
                    case NAND:
                        def = getCurrentStore().createNAnd(sons);
                        break;
                    case NOR:
                        def = getCurrentStore().createNOr(sons);
                        break;
                    case XOR:
                        def = getCurrentStore().createXor(sons);
                        break;
                    case NOT:
                        def = getCurrentStore().createMinus(sons);
                        break;
                    case ATLEAST:
                        def = getCurrentStore().createAtLeast(sons, _currentAtLeast);
                        break;
                    case ITE:
                        def = getCurrentStore().createIte(sons);
                        break;
                    case IFF:
                        def = getCurrentStore().createIff(sons);
                        break;
                    default:// ignore
                }
                if (def != null) {
                    // A false result from assignDefinition is reported as a circular definition.
                    if (!getCurrentStore().assignDefinition(created, def)) {
                        addNewError(Resources.formatMsg("MSG_CIRCULAR_DEFINITION", created.getName()));
                    }
                }
            }
        }
        // Runs on every path except the deferred link, so unlinked, duplicate and gate nodes also
        // keep their warnings.
        if (_currentWarnings.length() > 0) {
            created.addAttribute("'Warning@Albizia'", _currentWarnings.toString());
        }
    }

    /**
     * Returns the store's CCF of that name, copying it from the CCF tag on first use; an unknown
     * name gives a warning and null, so the event joins no CCF.
     */
    private CCF checkCCF(String name) {
        CCF ccf = getCurrentStore().getCCF(name);
        if (ccf == null) {
            ccf = getTagCCFs().getMapCCF().get(name);
            if (ccf == null) {
                addNewWarning(Resources.formatMsg("CECILIA_CCF_ERR_UNKNOWN_CCF", name));
            } else {
                // The copy belongs to the current store, so later events find it through getCCF,
                // and the parameters of its default law are registered as well.
                ccf = ccf.getCopy(new CopyUtility.Default(), getCurrentStore());
                getCurrentStore().setCCF(ccf.getName(), ccf);
                checkDistribution(ccf.getDistribution(AlbiCCF.TypeOfDistribution.DEFAULT));
            }
        }
        return ccf;
    }

    /**
     * Walks the expression recursively and registers every parameter it references in the current
     * store, leaving any parameter already stored under that name untouched, so a law taken from
     * another tag still resolves here.
     */
    private void checkDistribution(AlbiExpression distribution) {
        if (distribution instanceof ExpressionParameter) {
            Parameter source = ((ExpressionParameter) distribution).getParameter();
            if (getCurrentStore().getParameter(source.getName()) == null) {
                getCurrentStore().setParameter(source.getName(), source);
            }
        }
        if (distribution instanceof ExpressionWithArgs) {
            for (Expression args : ((ExpressionWithArgs) distribution).getArgs()) {
                checkDistribution(args);
            }
        }
    }

    /**
     * Prefers the store's parameter, otherwise copies the one declared in the parameter tag into
     * the store; null when neither knows the name, which callers read as "not a parameter".
     */
    private Parameter checkParameter(String value) {
        String name = checkName(value);
        Parameter param = getCurrentStore().getParameter(name);
        if (param == null) {
            param = getTagParameters().getNamedParameter(name);
            if (param != null) {
                getCurrentStore().setParameter(name, param);
            }
        }
        return param;
    }

    /**
     * An unknown operator name gives a warning and falls back to the "OU" entry, i.e. OR.
     */
    private void notifyType(Attributes attr) {
        String gateType = attr.getValue("NAME");
        _currentType = getTypeGate(gateType);
        if (_currentType == null) {
            addNewWarning(Resources.formatMsg("GATE_WARN_UNKNOWN", gateType));
            _currentType = getTypeGate("OU");
        }
        if (_currentType == AlbiNode.Type.ATLEAST) {
            // Integer.parseInt throws NumberFormatException when VALUE is absent or not an
            // integer, and nothing here catches it.
            _currentAtLeast = Integer.parseInt(attr.getValue("VALUE"));
        }
    }

    private AlbiNode.Type getTypeGate(String gate) {
        return _allGates.get(gate);
    }
    /**
     * Cecilia operator names mapped to store gate types, where NXOR maps to IFF and N to ATLEAST;
     * createNode and addSonsPlane also use its values to tell gates from basic events.
     */
    private static Map<String, AlbiNode.Type> _allGates = new LinkedHashMap<String, AlbiNode.Type>() {
        {
            put("OU", AlbiNode.Type.OR);
            put("AND", AlbiNode.Type.AND);
            put("NOT", AlbiNode.Type.NOT);
            put("XOR", AlbiNode.Type.XOR);
            put("NAND", AlbiNode.Type.NAND);
            put("NOR", AlbiNode.Type.NOR);
            put("NXOR", AlbiNode.Type.IFF);
            put("N", AlbiNode.Type.ATLEAST);
            put("ITE", AlbiNode.Type.ITE);
        }
    };

    /**
     * Keeps the text after the last ';' and cuts it before the character that precedes the first
     * '('; e.g. "A;B;Main (1)" gives "Main (1)", then "Main".
     */
    private String getTreeName(String path) {
        String s = path;
        while (s.contains(";")) {
            s = s.substring(s.indexOf(';') + 1);
        }
        s = s.substring(0, s.indexOf('(') - 1);
        return s;
    }

    /**
     * The parents are copied first because replaceChild may change oldChild's parent list while it
     * is being walked.
     */
    private void replaceNodes(Node oldChild, Node newChild) {
        List<? extends AlbiNode> list = new ArrayList<>(oldChild.getParents());
        for (AlbiNode node : list) {
            Node n = (Node) node;
            n.replaceChild(oldChild, newChild);
            if (list.isEmpty()) {
                break;
            }
        }
    }

    private void checkTrees() {
        // With several stores, needsToModify already turned links into expansions, so there is
        // nothing to resolve.
        if (withMultiStores()) {
            return;
        }
        if (!_nodesToBeReplacedLater.isEmpty()) {
            for (Node oldNode : _nodesToBeReplacedLater.keySet()) {
                String path = _nodesToBeReplacedLater.get(oldNode);
                // The SUBTREE name becomes the same kind of path that was used as the key when the
                // roots were stored.
                path = TagPaths.getCurrentPath(_projectExported, _systemExported, path);
                Node newNode = _trees.get(path);
                // An unknown tree gives an error, and a new expand-marked node with the event's
                // name takes its place.
                if (newNode == null) {
                    addNewError(Resources.formatMsg("CECILIA_EVENT_ERR_UNKNOWN_TREE", path));
                    newNode = new Node(oldNode.getName());
                    newNode.addAttribute("'Type@Albizia'", "expand");
                }
                replaceNodes(oldNode, newNode);
                getCurrentStore().removeVariable(oldNode);

            }
        }

        // Every root is checked for loops; planes are set only when the export holds more than one
        // tree.
        for (String key : _trees.keySet()) {
            Node n = _trees.get(key);
            checkLoop(n);
            if (_trees.size() > 1) {

                n.addAttribute("'Plane@Albizia'", getTreeName(key));
                if (n.getChildren() != null && !n.getChildren().isEmpty()) {
                    // The root's definition is its first child, and the plane spreads to that
                    // definition's operands.
                    addSonsPlane(getTreeName(key), n.getChildren().get(0).getChildren());
                }
            }
        }
    }
    /**
     * Flags of the depth-first loop check: TREATMENT marks a node on the current path, and TREATED
     * marks one whose subtree has been walked.
     */
    final int TREATMENT = 1;
    final int TREATED = 2;

    /**
     * Reaching a node still flagged TREATMENT means it is its own descendant, which is reported as
     * a loop and not walked again.
     */
    private void checkLoop(Node n) {
        if (n.getFlag() == TREATMENT) {
            addNewError(Resources.formatMsg("CECILIA_EVENT_ERR_LOOP", n.getName()));
        } else {
            n.setFlag(TREATMENT);
            List<Node> children = n.getChildren();
            if (children != null && !children.isEmpty()) {
                for (Node child : children.get(0).getChildren()) {
                    checkLoop(child);
                }
                n.setFlag(TREATED);
            } else {
                n.setFlag(TREATED);
            }
        }
    }

    /**
     * Gives the plane to each operand defined by a gate, recursively, stopping at roots of other
     * trees, which get their own plane, and at basic events and nodes without a definition.
     */
    private void addSonsPlane(String parentName, List<Node> n) {
        for (Node son : n) {
            if (!_trees.containsValue(son)) {
                if (!son.getChildren().isEmpty()) {
                    if (_allGates.containsValue(son.getChildren().get(0).getType())) {
                        son.addAttribute("'Plane@Albizia'", parentName);
                        addSonsPlane(parentName, son.getChildren().get(0).getChildren());
                    }
                }
            }
        }
    }
}

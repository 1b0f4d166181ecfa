/*
 * Builds a model in the given Store from an Open-PSA MEF XML document as SAX events arrive: gates,
 * basic and house events, parameters, CCF groups and Markov models. startElement chooses its
 * action from the current State and the tag. It creates or finds the tag's object, then pushes the
 * attribute map with the new state (@State) and that object (@Result) added. endElement pops the
 * map, finishes the element in the state it recorded, then takes the state of the new top.
 * Expressions and formulas are built bottom-up through child lists kept in those maps, and
 * per-document name maps catch duplicates and resolve references.
 */
package com.draririo.albizia.parser.openpsa;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/** Parses an OPSA MEF model. */
public class OldHandlerOPSAOrigin extends com.draririo.albizia.parser.XMLUtilHandler
        implements com.draririo.albizia.parser.ConstantOPSAlbizia {

    /**
     * Key under which each element's map stores the name of the State in force after its start
     * tag. The '@' prefix cannot clash with a real XML attribute name. endElement turns the text
     * back into a State with State.valueOf, so the enum must keep its default toString.
     */
    private static final String AT_STATE = "@State";
    /**
     * Key for the object an element created or found, such as the Store for the root, a Node,
     * Parameter, CCF, MarkStore, MarkGraph, MarkState, MarkTrans, MarkProperty or MarkPhase.
     * Children read it back through getFatherAttribut or getFatherAttributUntilInstanceOf, and
     * endElement reads it for gate checks and expression owners.
     */
    private static final String AT_RESULT = "@Result";
    /**
     * Key for the list of Node children a formula operator gathers. startFormula creates it before
     * the map is pushed, and endFormula appends each closing child formula to its father's list.
     */
    private static final String AT_SONS = "@Sons";
    /**
     * Key for the list of Expression children an expression operator gathers. startExpression
     * creates it, and its presence in a father's map is what makes endExpression append a child
     * rather than attach it to an owning definition.
     */
    private static final String AT_CHILDREN_EXPR = "@ChildrenExpression";

    private static final String INTERNAL_ERROR = "Internal error";

    /* Définit une enumaration permettant de savoir dans quel état nous
     * sommes par rapport à l'élément XML encours de traitement (cet état est
     * sauvegarder dans la pile en plus et mis à jour au fur et a mesure du balisage) */
    protected enum State {

        /* avec les informations extraire de l'attribut keywd */
        ST_START("opsa-mef"),
        ST_DEF_FAULTTREE("define-fault-tree"),
        ST_DEF_COMPONENT("define-component"),
        ST_DEF_PARAMETER("define-parameter"),
        ST_DEF_GATE("define-gate"),
        ST_DEF_BASICEVT("define-basic-event"),
        ST_DEF_HOUSEEVT("define-house-event"),
        ST_DEF_CCF("define-CCF-group"),
        ST_CCF_MEMBERS("members"),
        ST_CCF_FACTORS("factors"),
        ST_CCF_FACTOR("factor"),
        ST_DEF_MARKOV("define-markov"),
        ST_MARKOV_GRAPH("graph"),
        ST_MARKOV_MATRIX("matrix"),
        ST_MARKOV_SHEDULER("sheduler"),
        ST_LABEL("label"),
        ST_ATTRIBUTES("attributes"),
        ST_DISTRIBUTION("distribution"),
        ST_DISTRIBUTION_SWITCH("switch"),
        /**
         * The key in brackets matches no tag. ST_FORMULA is entered on any formula keyword under
         * define-gate and kept for nested formula tags, so endElement calls endFormula for each of
         * them.
         */
        ST_FORMULA("<formula>"); // Etat spécial pour deffinition des formules

        /**
         * Tag name associated with the state. startElement compares literal tag strings, so
         * changing this key changes no dispatch in this handler.
         */
        String _keywd;

        State(String keywd) {
            _keywd = keywd;
        }

        String getKey() {
            return _keywd;
        }
    }

    /**
     * Current parsing context. startElement reads it to choose which tags are legal, may change
     * it, and stores the outcome in the pushed map. endElement sets it from the popped map and
     * then from the new top, so after each callback it matches the innermost element still open.
     */
    State _state = State.ST_START;
    /**
     * Model being filled. It is also searched for parameters, CCF groups, variables and Markov
     * models it already held, so those can be reused or reported as duplicates.
     */
    com.draririo.albizia.store.Store _store;
    /**
     * Name of the first define-fault-tree seen. Once it is set, each further define-fault-tree is
     * reported with OPSA_FAULTTREE_ONLY_ONE naming the first.
     */
    String _strFaultTree = null;
    /**
     * Parameters defined by define-parameter in this document, in order of appearance. A parameter
     * that is only referenced goes into the store but not here, so a later definition finds it in
     * the store and is not taken for a duplicate.
     */
    Map<String, com.draririo.albizia.store.Parameter> _params = new LinkedHashMap<>();
    /**
     * Markov models defined in this document. A second define-markov with the same name is
     * reported, and markov expression references look here before the store.
     */
    Map<String, com.draririo.albizia.markov.MarkStore> _markovs = new LinkedHashMap<>();
    /**
     * CCF groups defined in this document, used to report a group defined twice. The group object
     * is the same one the store holds under that name.
     */
    Map<String, com.draririo.albizia.store.CCF> _ccfs = new LinkedHashMap<>();
    /**
     * Gate nodes met in this document, either as a definition or as a gate reference. A definition
     * sets the node's flag to 1, and a non-zero flag is what marks a gate as already defined;
     * createVariable, which registers references, does not set it.
     */
    Map<String, com.draririo.albizia.store.Node> _gates = new LinkedHashMap<>();
    /**
     * Basic-event nodes met as definitions, as basic-event references in formulas, or as CCF
     * members. The flag rule is the same as for _gates.
     */
    Map<String, com.draririo.albizia.store.Node> _bevts = new LinkedHashMap<>();
    /**
     * House-event nodes met as definitions or references. Each is given a false definition when it
     * is registered, which a constant child of its definition can replace.
     */
    Map<String, com.draririo.albizia.store.Node> _hevts = new LinkedHashMap<>();

    // Pile contenant le nom des blocs <define-component role=private> ouvert
    LinkedList<String> _pathName = new LinkedList<>();

    // Permet de supporter certain attribut qui ne sont plus exporter dans la nouvelle norme OPSA-MEF
    // mais qui sont présents dans les fichiers de la précédent
    OldHandlerOPSADialecte _dialecte = new OldHandlerOPSADialecte();

    /**
     * Every object read is attached to the given store, and what the store already holds is
     * consulted when names are checked for duplicates or resolved.
     */
    public OldHandlerOPSAOrigin(com.draririo.albizia.store.Store store) {
        _store = store;
    }

    @Override
    public void endDocument() throws SAXException {
        // The dialect clean-up runs after the last element has closed and before the superclass
        // handles the end of the document.
        _dialecte.cleanStore();
        super.endDocument();
    }

    /** Balise ouvrant */
    @Override
    public void startElement(String nameSpaceURI, String localName, String rawName, Attributes attributs) throws SAXException {
        // This same map object is later extended with the @ keys and, for operators, a children
        // list from startExpression or startFormula. All of these additions must happen before
        // pushElement at the end of this method.
        Map<String, Object> attribMap = createAttributsMap(attributs); // transforme les attribut en map
        String realName = createRealName(localName, rawName); // Renvoi le bon nom en fonction de localname qui n'est parfois pas rempli

        // Stays null for tags that create nothing, in which case the pushed map has no @Result
        // entry.
        Object result = null;
        // The state here belongs to the enclosing element, so the same tag can mean different
        // things by context. For example, and, or and not are formula operators under a gate but
        // expression operators under a parameter or basic event.
        switch (_state) {
            case ST_START:
                /* ******************************************************* */
                /*                                                         */
                /*                   ETAT < opsa-mef >                     */
                /*                                                         */
                /* ******************************************************* */
                if ("opsa-mef".equals(realName)) {
                    // The root element carries the store as its result, so a label directly under
                    // the root sets the store's label when the label closes.
                    result = _store;
                } else if ("define-fault-tree".equals(realName)) {
                    // On change le state
                    _state = State.ST_DEF_FAULTTREE;
                    // Only the first fault tree's name is validated and remembered. A later fault
                    // tree is reported, but the state still becomes ST_DEF_FAULTTREE, so its
                    // content is read into the same maps.
                    if (_strFaultTree != null) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSA_FAULTTREE_ONLY_ONE", _strFaultTree));
                    } else {
                        _strFaultTree = getIDName(attribMap);
                    }
                } else if ("define-component".equals(realName)) {
                    // A top-level component reads its children with the definition rules. Only a
                    // component with role=private pushes its name, and endElement pops under the
                    // same test, so the depth of _pathName follows the nesting of private
                    // components.
                    _state = State.ST_DEF_COMPONENT;
                    String name = getIDName(attribMap);
                    if (isPrivateRole(attribMap)) {
                        _pathName.push(name);
                    }
                } else if ("attributes".equals(realName)) {
                    // Attributes and label are accepted at top level as well; for the root, their
                    // owner is the store recorded as its result.
                    _state = State.ST_ATTRIBUTES;
                } else if ("label".equals(realName)) {
                    _state = State.ST_LABEL;
                } else {
                    // Any tag not expected in the current state goes through treatUnknowElement,
                    // which reports OPSA_ELEMENT_UNKNOW.
                    treatUnknowElement(realName);
                }
                break;

            // No break here: a fault tree and a component accept the same children, so
            // ST_DEF_FAULTTREE falls through to the component rules.
            case ST_DEF_FAULTTREE:
                /* ******************************************************* */
                /*                                                         */
                /*              ETAT < define-fault-tree >                 */
                /*                                                         */
                /* ******************************************************* */
            case ST_DEF_COMPONENT:
                /* ******************************************************* */
                /*                                                         */
                /*              ETAT < define-component >                  */
                /*                                                         */
                /* ******************************************************* */
                if ("define-component".equals(realName)) {
                    // A nested component changes state; a private one also pushes its name.
                    _state = State.ST_DEF_COMPONENT;
                    // A nested component keeps ST_DEF_COMPONENT in its own map, which is what
                    // makes endElement pop the private name when it closes.
                    if (isPrivateRole(attribMap)) {
                        _pathName.push(getIDName(attribMap));
                    }
                } else if ("define-CCF-group".equals(realName)) {
                    // The CCF group becomes this element's @Result, so the members, factors,
                    // distributions and labels below it can find it.
                    _state = State.ST_DEF_CCF;
                    String dataName = getIDName(attribMap);
                    com.draririo.albizia.store.CCF ccf;
                    // A name already in _ccfs was defined earlier in this document and is reported
                    // as CCF_ALREADY_DEFINE. The store is searched only when this lookup found
                    // nothing.
                    ccf = _ccfs.get(dataName);

                    if (ccf != null) //deja deffini
                    {
                        error(com.draririo.albizia.Resources.formatMsg("CCF_ALREADY_DEFINE", dataName));
                    }
                    if (ccf == null) // on regarde si le CCF n'est pas déjà dans le benchmarck
                    {
                        // A group already in the store is reused rather than replaced, so objects
                        // that already point to it keep the same instance.
                        ccf = _store.getCCF(dataName);
                    }
                    // Only a newly created group is added to the store. Every group read here is
                    // recorded in _ccfs.
                    if (ccf == null) {
                        ccf = new com.draririo.albizia.store.CCF(dataName);
                        _store.setCCF(dataName, ccf);

                    }
                    _ccfs.put(dataName, ccf); // on l'indique comme traiter
                    if (ccf != null) {
                        // On assigne le model
                        String model = getAttribut(attribMap, "model");
                        com.draririo.albizia.api.AlbiCCF.Type type;
                        type = com.draririo.albizia.api.AlbiCCF.Type.fromID(model);
                        if (type == null) {
                            error(com.draririo.albizia.Resources.formatMsg("CCF_MODEL_UNKNOWN", model));
                        }
                        ccf.setModel(type);
                    }
                    result = ccf;
                } else if ("define-parameter".equals(realName)) {
                    // Parameters follow the same lookup as CCF groups: this document's map for
                    // duplicates, then the store for an object to reuse, then a new Parameter.
                    _state = State.ST_DEF_PARAMETER;
                    String dataName = getIDName(attribMap);
                    com.draririo.albizia.store.Parameter param;
                    param = _params.get(dataName);
                    if (param != null) // deja deffinir
                    {
                        // The duplicate message also shows the expression already held by the
                        // earlier definition.
                        error(com.draririo.albizia.Resources.formatMsg("OPSA_PARAM_ALREADY_DEFINE", dataName, param.getExpression()));
                    }
                    if (param == null) // On regarde si le param n'est pas déjà dans le bench mark
                    {
                        param = _store.getParameter(dataName);
                    }
                    if (param == null) {
                        param = new com.draririo.albizia.store.Parameter(dataName);
                    }
                    result = param;
                    // Setting the store entry even for a reused parameter keeps the name bound to
                    // this object. Recording it in _params makes a second define-parameter of the
                    // name a duplicate.
                    _store.setParameter(dataName, param);// Ajoute parametre au lieux d'en mettre une autre dans le store
                    _params.put(dataName, param); // on l'indique comme traiter

                } else if ("define-gate".equals(realName)) {
                    // A gate definition makes the gate node this element's result. The formula
                    // closing inside it is assigned to it by endFormula, and endElement then
                    // checks that it got children.
                    _state = State.ST_DEF_GATE;
                    String dataName = getIDName(attribMap);
                    com.draririo.albizia.store.Node node;
                    // On regarde si le noeud est déjà traité avec une définition
                    node = _gates.get(dataName);
                    // A non-zero flag is how an earlier define-gate of this name shows.
                    if (node != null && node.getFlag() != 0) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSA_GATE_ALREADY_DEFINE", dataName));
                    }
                    // On regarde si la porte n'est pas déjà une variable
                    node = _store.getVariables().get(dataName);
                    // The store lookup covers every kind of variable, so a basic or house event
                    // already defined under this name, which carries flag 1, is also reported.
                    if (node != null && node.getFlag() != 0) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSA_EVENT_ALREADY_DEFINE", dataName));
                    }
                    // la porte n'en ai qu'au stade de déclaration => on signale que le traitement est en cours
                    result = node = _store.findOrCreateVariable(dataName);
                    // Registering the gate before its formula is read lets any later gate
                    // reference to this name resolve to this same node through createVariable.
                    _gates.put(dataName, node); // On stocke que la porte est déjà traité
                    // Flag 1 marks the definition as started, and it is what the duplicate checks
                    // above test when the name is defined again.
                    node.setFlag(1); //Ce positionne dans l'état de début de déclaration

                } else if ("define-house-event".equals(realName)) {
                    // House events use the same duplicate checks as gates, against _hevts and then
                    // the store.
                    _state = State.ST_DEF_HOUSEEVT;
                    //On regarde si l'événement est déjà traité avec une définition
                    String dataName = getIDName(attribMap);
                    com.draririo.albizia.store.Node node;
                    node = _hevts.get(dataName);
                    if (node != null && node.getFlag() != 0) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSA_HEVT_ALREADY_DEFINE", dataName));
                    }
                    //On regarde si l'evenement n'esrt pas déjà une variables
                    node = _store.getVariables().get(dataName);
                    if (node != null && node.getFlag() != 0) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSA_EVENT_ALREADY_DEFINE", dataName));
                    }
                    // la evenement n'en ai qu'au stade de déclaration => on signale que le traitement est en cour
                    result = node = _store.findOrCreateVariable(dataName);
                    // A house event is false until a constant child assigns another value, so a
                    // definition without a constant yields false.
                    _store.assignDefinition(node, _store.createFalse()); //BOOLEAN par defaut à false
                    _hevts.put(dataName, node); //on stocke que l'evenement est deja traité
                    node.setFlag(1); //ce positionne dans l'état de début de traitement
                } else if ("define-basic-event".equals(realName)) {
                    // Basic events use the same duplicate checks as gates, against _bevts and then
                    // the store.
                    _state = State.ST_DEF_BASICEVT;

                    // On regarde si le noeud est déjà traité avec une définition
                    String dataName = getIDName(attribMap);
                    com.draririo.albizia.store.Node node;
                    node = _bevts.get(dataName);
                    if (node != null && node.getFlag() != 0) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSA_BEVT_ALREADY_DEFINE", dataName));
                    }
                    // On regarde si l'evenement n'est pas déjà une variable
                    node = _store.getVariables().get(dataName);
                    if (node != null && node.getFlag() != 0) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSA_EVENT_ALREADY_DEFINE", dataName));
                    }
                    // l'evenement n'en ai qu'au stade de déclaration => on signale que le traitement est en cours
                    result = node = _store.findOrCreateVariable(dataName);
                    // Recording the node here lets basic-event references in formulas and CCF
                    // members return this same node.
                    _bevts.put(dataName, node); // On stocke que l'evenement est déjà traité
                    node.setFlag(1); //Ce positionne dans l'état de début de déclaration

                } else if ("define-markov".equals(realName)) {
                    // Unlike parameters and CCF groups, an existing Markov model is not reused. A
                    // name found in this document or in the store is reported, and a new MarkStore
                    // is created and set in the store.
                    _state = State.ST_DEF_MARKOV;

                    // On regarde si le markov est déjà traité avec une définition
                    String dataName = getIDName(attribMap);
                    com.draririo.albizia.markov.MarkStore store;
                    store = _markovs.get(dataName);
                    if (store != null) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSAEXT_MARKOV_ALREADY_DEFINE", dataName));
                    }
                    // On regarde si le markov n'est pas déjà dans le store
                    store = _store.getMarkov(dataName);
                    if (store != null) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSAEXT_MARKOV_ALREADY_DEFINE", dataName));
                    }
                    result = store = new com.draririo.albizia.markov.MarkStore(dataName);
                    _markovs.put(dataName, store); // On stocke que le markov est déjà traité
                    _store.setMarkov(dataName, store); // On l'ajoute au store
                } else {
                    treatUnknowElement(realName);
                }
                break;

            // A parameter's value is one expression element. A switch tag gets
            // ST_DISTRIBUTION_SWITCH so that its case children are accepted; every other
            // expression tag gets ST_DISTRIBUTION.
            case ST_DEF_PARAMETER:
                /* ******************************************************* */
                /*                                                         */
                /*                    ETAT < parameter >                   */
                /*                                                         */
                /* ******************************************************* */
                if ("attributes".equals(realName)) {
                    _state = State.ST_ATTRIBUTES;
                } else if ("label".equals(realName)) {
                    _state = State.ST_LABEL;
                } else if (isKeywordExpression(realName)) {
                    startExpression(realName, attribMap);
                    if ("switch".equals(realName)) {
                        _state = State.ST_DISTRIBUTION_SWITCH;
                    } else {
                        _state = State.ST_DISTRIBUTION;
                    }
                } else {
                    treatUnknowElement(realName);
                }
                break;

            // A house event's value is given by a constant child, not by an expression.
            case ST_DEF_HOUSEEVT:
                /* ******************************************************* */
                /*                                                         */
                /*              ETAT < define-house-event >                */
                /*                                                         */
                /* ******************************************************* */
                if ("attributes".equals(realName)) {
                    _state = State.ST_ATTRIBUTES;
                } else if ("label".equals(realName)) {
                    _state = State.ST_LABEL;
                } else if ("constant".equals(realName)) {
                    // on réccupere la valeur attribuer
                    boolean value = getBoolAttribut(attribMap, "value");
                    // The value attribute picks createTrue or createFalse.
                    com.draririo.albizia.store.Node child = (value) ? _store.createTrue() : _store.createFalse();
                    // ON assigne la definition a l'evenement
                    com.draririo.albizia.store.Node hevtNode = (com.draririo.albizia.store.Node) getFatherAttribut(AT_RESULT);
                    if (hevtNode == null) {
                        error(INTERNAL_ERROR);
                    }
                    _store.assignDefinition(hevtNode, child);
                } else {
                    treatUnknowElement(realName);
                }
                break;

            // A basic event accepts its expression either bare or wrapped in a distribution
            // element. The wrapper only changes the state, and endExpression looks past it to find
            // the basic event.
            case ST_DEF_BASICEVT:
                /* ******************************************************* */
                /*                                                         */
                /*              ETAT < define-basic-event >                */
                /*                                                         */
                /* ******************************************************* */
                if ("attributes".equals(realName)) {
                    _state = State.ST_ATTRIBUTES;
                } else if ("label".equals(realName)) {
                    _state = State.ST_LABEL;
                } else if ("distribution".equals(realName)) {
                    _state = State.ST_DISTRIBUTION;
                } else if (isKeywordExpression(realName)) {
                    startExpression(realName, attribMap);

                    // on indique que l'on entre dans une distribution a l'intérieur d'un basique évément
                    if ("switch".equals(realName)) {
                        _state = State.ST_DISTRIBUTION_SWITCH;
                    } else {
                        _state = State.ST_DISTRIBUTION;
                    }
                } else {
                    treatUnknowElement(realName);
                }
                break;

            // A gate takes exactly the tags isKeywordFormula accepts as its formula, besides
            // attributes and label.
            case ST_DEF_GATE:
                /* ******************************************************* */
                /*                                                         */
                /*                ETAT < define-gate >                     */
                /*                                                         */
                /* ******************************************************* */
                if ("attributes".equals(realName)) {
                    _state = State.ST_ATTRIBUTES;
                } else if ("label".equals(realName)) {
                    _state = State.ST_LABEL;
                } else if (isKeywordFormula(realName)) {
                    // The state is set before startFormula so the map pushed below records
                    // ST_FORMULA, which is what makes endElement call endFormula for this tag.
                    _state = State.ST_FORMULA; // nouvelle état formule ecrase la précédente
                    startFormula(realName, attribMap);
                } else {
                    treatUnknowElement(realName);
                }
                break;

            // A label holds text only, so any child element is rejected; the text is applied to
            // the owner when the label closes.
            case ST_LABEL:
                /* ******************************************************* */
                /*                                                         */
                /*                   ETAT < label >                        */
                /*                                                         */
                /* ******************************************************* */
                treatUnknowElement(realName);
                break;

            case ST_ATTRIBUTES:
                /* ******************************************************* */
                /*                                                         */
                /*                  ETAT < attributes >                    */
                /*                                                         */
                /* ******************************************************* */
                if ("attribute".equals(realName)) {
                    // Each attribute's name and value go to the dialect together with the owner
                    // object from getFatherAttribut. The dialect answers false when it cannot take
                    // them, and that is reported as an internal error.
                    String name = getAttribut(attribMap, "name");
                    String value = getAttribut(attribMap, "value");
                    Object data = getFatherAttribut(AT_RESULT);
                    if (!_dialecte.addAttribute(name, value, data)) {
                        error(INTERNAL_ERROR);
                    }
                } else {
                    treatUnknowElement(realName);
                }
                break;

            // Inside a distribution or expression, each nested expression tag starts its own
            // operand, and the state it records makes endExpression run when it closes.
            case ST_DISTRIBUTION:
                /* ******************************************************* */
                /*                                                         */
                /*                ETAT < distribution >                    */
                /*                                                         */
                /* ******************************************************* */
                if (isKeywordExpression(realName)) {
                    startExpression(realName, attribMap);

                    // on indique que l'on entre dans une distribution a l'intérieur d'un basique évément
                    // On peut rencontrer switch dans une distribution alors que ST_DIRIBUTION_SWITCH et déjà
                    // positionner si on venez d'un antre distribution.
                    if ("switch".equals(realName)) {
                        _state = State.ST_DISTRIBUTION_SWITCH;
                    } else {
                        _state = State.ST_DISTRIBUTION;
                    }
                } else {
                    treatUnknowElement(realName);
                }
                break;

            // Under a switch, case is accepted besides ordinary expressions. The state stays
            // ST_DISTRIBUTION_SWITCH for the whole subtree, so case tags are also accepted deeper
            // inside its operands.
            case ST_DISTRIBUTION_SWITCH:
                /* ******************************************************* */
                /*                                                         */
                /*               ETAT < switch >  || < case >              */
                /*                                                         */
                /* ******************************************************* */
                if ("case".equals(realName) || isKeywordExpression(realName)) {
                    // A case gets a children list like any operator, and createExpression later
                    // requires exactly two entries in it.
                    startExpression(realName, attribMap);

                    // On indique que l'on va plus loins dans le switch
                    _state = State.ST_DISTRIBUTION_SWITCH;
                } else {
                    treatUnknowElement(realName);
                }
                break;

            // Inside a formula only formula keywords may appear; each one records ST_FORMULA and
            // is closed by endFormula.
            case ST_FORMULA:
                /* ******************************************************* */
                /*                                                         */
                /*           ETAT Particulier < formule >                  */
                /*                                                         */
                /* ******************************************************* */
                if (isKeywordFormula(realName)) {
                    _state = State.ST_FORMULA; // nouvelle état formule ecrase la précédente
                    startFormula(realName, attribMap);
                } else {
                    treatUnknowElement(realName);
                }
                break;

            // Factor is accepted directly under the group as well as under factors, and both lead
            // to ST_CCF_FACTOR.
            case ST_DEF_CCF:
                /* ******************************************************* */
                /*                                                         */
                /*               ETAT < define-CCF-group >                 */
                /*                                                         */
                /* ******************************************************* */

                if ("attributes".equals(realName)) {
                    _state = State.ST_ATTRIBUTES;
                } else if ("label".equals(realName)) {
                    _state = State.ST_LABEL;
                } else if ("distribution".equals(realName)) {
                    _state = State.ST_DISTRIBUTION;
                } else if ("members".equals(realName)) {
                    _state = State.ST_CCF_MEMBERS;
                } else if ("factors".equals(realName)) {
                    _state = State.ST_CCF_FACTORS;
                } else if ("factor".equals(realName)) {
                    _state = State.ST_CCF_FACTOR;
                } else {
                    treatUnknowElement(realName);
                }
                break;

            case ST_CCF_MEMBERS:
                /* ******************************************************* */
                /*                                                         */
                /*                  ETAT < members >                    */
                /*                                                         */
                /* ******************************************************* */
                if ("basic-event".equals(realName)) {
                    // on réucpere le noeud assigné
                    com.draririo.albizia.store.Node var = createVariable("basic-event", attribMap);
                    // createVariable registers the member as a basic event if it is new, or
                    // returns the node already met. The group found as the father's result then
                    // gets it as a member.
                    if (var != null) {
                        //on récupère le père
                        Object fatherResult = getFatherAttribut(AT_RESULT);
                        // A null or non-CCF owner reports OPSA_SYNTAX_ERROR naming basic-event.
                        if (fatherResult == null || !(fatherResult instanceof com.draririo.albizia.store.CCF)) {
                            error(com.draririo.albizia.Resources.formatMsg("OPSA_SYNTAX_ERROR", "basic-event"));
                        }
                        com.draririo.albizia.store.CCF ccf = (com.draririo.albizia.store.CCF) fatherResult;
                        ccf.addMembers(var);
                    }
                } else {
                    treatUnknowElement(realName);
                }
                break;

            // Factors only groups factor elements; it creates nothing itself.
            case ST_CCF_FACTORS:
                /* ******************************************************* */
                /*                                                         */
                /*               ETAT < factors >                   */
                /*                                                         */
                /* ******************************************************* */
                if ("factor".equals(realName)) {
                    _state = State.ST_CCF_FACTOR;
                } else {
                    treatUnknowElement(realName);
                }
                break;

            // The level attribute of a factor is read in endExpression when its expression closes,
            // not here.
            case ST_CCF_FACTOR: // separé pour etre accepter dans ST_DEF_CCF sans raffinner ji ST_CCF_FACTORS
                /* ******************************************************* */
                /*                                                         */
                /*               ETAT < factor >                   */
                /*                                                         */
                /* ******************************************************* */
                if (isKeywordExpression(realName)) {
                    startExpression(realName, attribMap);

                    // on indique que l'on entre dans une distribution a l'intérieur d'un basique évément
                    if ("switch".equals(realName)) {
                        _state = State.ST_DISTRIBUTION_SWITCH;
                    } else {
                        _state = State.ST_DISTRIBUTION;
                    }
                } else {
                    treatUnknowElement(realName);
                }
                break;
            case ST_DEF_MARKOV:
                /* ******************************************************* */
                /*                                                         */
                /*               ETAT < define-markov >                 */
                /*                                                         */
                /* ******************************************************* */

                if ("attributes".equals(realName)) {
                    _state = State.ST_ATTRIBUTES;
                } else if ("label".equals(realName)) {
                    _state = State.ST_LABEL;
                } else if ("property".equals(realName)) {
                    // On determine l'ID
                    String propName = getIDName(attribMap);
                    // Ajoute a la propriété a la suite du traitement
                    Object fatherResult;
                    // Properties declared directly under define-markov belong to the model found
                    // as the father's result, and the name must not already be declared on it.
                    fatherResult = getFatherAttribut(AT_RESULT);
                    if (fatherResult == null || !(fatherResult instanceof com.draririo.albizia.markov.MarkStore)) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSA_SYNTAX_ERROR", "property"));
                    }
                    com.draririo.albizia.markov.MarkStore markov = (com.draririo.albizia.markov.MarkStore) fatherResult;
                    // On vérifie qu'une propriété équivalente n'existe pas déjà
                    if (markov.findProperty(propName) != null) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSAEXT_MARKOV_PROPERTY_ALREADY_DEFINE", propName));
                    }
                    // On détermine la valeur par défaut et le type
                    double propDefault = 0.0;
                    // Both attributes are optional: default falls back to 0.0 and type to RESULT.
                    if (attribMap.get("default") != null) {
                        propDefault = getFloatAttribut(attribMap, "default");
                    }
                    com.draririo.albizia.markov.MarkProperty.Type propType = com.draririo.albizia.markov.MarkProperty.Type.RESULT;
                    if (attribMap.get("type") != null) {
                        // The type text is upper-cased and looked up with valueOf, so
                        // type="result" matches RESULT. An unknown word raises
                        // IllegalArgumentException, which is turned into null and reported.
                        String type = attribMap.get("type").toString().toUpperCase();
                        // va extraire le type de propriéte demander.
                        try {
                            propType = com.draririo.albizia.markov.MarkProperty.Type.valueOf(type);
                        } catch (IllegalArgumentException ex) {
                            propType = null;
                        }
                        // eventuelle déctection d'erreure
                        if (propType == null) {
                            error(com.draririo.albizia.Resources.formatMsg("OPSAEXT_MARKOV_PROPERTY_UNKNOWN_TYPE", type));
                        }
                    }
                    markov.addProperty(propName, propType, propDefault);
                } else if ("graph".equals(realName)) {
                    // Détermine l'identifiant du graphe courant
                    int IDNumber = getIntAttribut(attribMap, "number");
                    String name = null;
                    if (attribMap.get("name") != null) {
                        name = getIDName(attribMap);
                    }
                    com.draririo.albizia.markov.MarkGraph graph = new com.draririo.albizia.markov.MarkGraph(IDNumber, name);
                    // Récupere le markov
                    Object fatherResult;
                    fatherResult = getFatherAttribut(AT_RESULT);
                    if (fatherResult == null || !(fatherResult instanceof com.draririo.albizia.markov.MarkStore)) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSA_SYNTAX_ERROR", "graph"));
                    }
                    com.draririo.albizia.markov.MarkStore markov = (com.draririo.albizia.markov.MarkStore) fatherResult;
                    // Ajoute le graphe et vérifie que son ID est unique
                    if (!markov.addGraph(graph)) {
                        // addGraph answers false for a number this model cannot accept again, and
                        // that is reported with OPSAEXT_MARKOV_ID_ALREADY_DEFINE.
                        error(com.draririo.albizia.Resources.formatMsg("OPSAEXT_MARKOV_ID_ALREADY_DEFINE", "number", IDNumber));
                    }
                    // The graph becomes the result and the state moves to ST_MARKOV_GRAPH, so the
                    // states, transitions and state properties inside it can find it.
                    result = graph;
                    _state = State.ST_MARKOV_GRAPH;
                } else if ("matrix".equals(realName)) {
                    // Détermine l'identifiant de la matrice courante
                    int IDNumber = getIntAttribut(attribMap, "number");
                    String name = null;
                    if (attribMap.get("name") != null) {
                        name = getIDName(attribMap);
                    }
                    com.draririo.albizia.markov.MarkMatrix matrix = new com.draririo.albizia.markov.MarkMatrix(IDNumber, name);
                    // Récupere le markov
                    Object fatherResult;
                    fatherResult = getFatherAttribut(AT_RESULT);
                    if (fatherResult == null || !(fatherResult instanceof com.draririo.albizia.markov.MarkStore)) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSA_SYNTAX_ERROR", "matrix"));
                    }
                    com.draririo.albizia.markov.MarkStore markov = (com.draririo.albizia.markov.MarkStore) fatherResult;
                    // Ajoute la matrice et vérifie que son ID est unique
                    if (!markov.addMatrix(matrix)) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSAEXT_MARKOV_ID_ALREADY_DEFINE", "number", IDNumber));
                    }
                    result = matrix;
                    _state = State.ST_MARKOV_MATRIX;
                } else if ("sheduler".equals(realName)) {
                    // The sheduler creates nothing; its phase, first and next children refer to
                    // graphs and matrices by number.
                    _state = State.ST_MARKOV_SHEDULER;
                } else {
                    treatUnknowElement(realName);
                }
                break;
            case ST_MARKOV_GRAPH:
                /* ******************************************************* */
                /*                                                         */
                /*               ETAT < graph >                      */
                /*                                                         */
                /* ******************************************************* */
                if ("state".equals(realName)) {
                    // Détermine l'identifiant de l'état courant
                    int IDNumber = getIntAttribut(attribMap, "number");
                    // Each state is built from its attributes, with defaults when they are absent:
                    // initial probability 0.0, not immediate, not available.
                    String name = null;
                    if (attribMap.get("name") != null) {
                        name = getIDName(attribMap);
                    }
                    double initial = 0.0;
                    if (attribMap.get("initial") != null) {
                        initial = getFloatAttribut(attribMap, "initial");
                    }
                    boolean immediate = false;
                    if (attribMap.get("immediate") != null) {
                        immediate = getBoolAttribut(attribMap, "immediate");
                    }
                    boolean available = false;
                    if (attribMap.get("available") != null) {
                        available = getBoolAttribut(attribMap, "available");
                    }
                    // Créer l'état courant
                    com.draririo.albizia.markov.MarkState state = new com.draririo.albizia.markov.MarkState(IDNumber, name);
                    state.setInitialProbability(initial);
                    state.setImmediate(immediate);
                    state.setAvailable(available);
                    // Récupere le graphe
                    Object fatherResult;
                    fatherResult = getFatherAttribut(AT_RESULT);
                    if (fatherResult == null || !(fatherResult instanceof com.draririo.albizia.markov.MarkGraph)) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSA_SYNTAX_ERROR", "state"));
                    }
                    com.draririo.albizia.markov.MarkGraph graph = (com.draririo.albizia.markov.MarkGraph) fatherResult;
                    // Ajoute l'état courant au graphe et vérifie que son identifiant est unique
                    if (!graph.addState(state)) {
                        // addState answers false when the graph cannot accept this number,
                        // reported with OPSAEXT_MARKOV_ID_ALREADY_DEFINE.
                        error(com.draririo.albizia.Resources.formatMsg("OPSAEXT_MARKOV_ID_ALREADY_DEFINE", "number", IDNumber));
                    }
                    // The state is the result so that a property nested in it can check that its
                    // father is a MarkState, and so that endExpression can later find it.
                    result = state;
                } else if ("property".equals(realName)) {
                    // Détermine l'état courant
                    Object fatherResult = getFatherAttribut(AT_RESULT);
                    if (fatherResult == null || !(fatherResult instanceof com.draririo.albizia.markov.MarkState)) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSA_SYNTAX_ERROR", "state"));
                    }
                    // Détermine l'id de la propriété à traiter
                    String propName = getIDName(attribMap);
                    com.draririo.albizia.markov.MarkStore markov = (com.draririo.albizia.markov.MarkStore) getFatherAttributUntilInstanceOf(AT_RESULT, com.draririo.albizia.markov.MarkStore.class);
                    com.draririo.albizia.markov.MarkProperty prop = markov.findProperty(propName);
                    if (prop == null) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSAEXT_MARKOV_PROPERTY_UNKNOWN", propName));
                    }
                    // The declared MarkProperty becomes this element's result, and endExpression
                    // combines it with the enclosing graph and state when the value expression
                    // closes.
                    result = prop;
                } else if ("transition".equals(realName)) {
                    // A transition gives source and target state numbers. addTrans answers false
                    // when the graph cannot accept them, which is reported as
                    // OPSAEXT_MARKOV_GRAPH_TRANS_ERROR.
                    int IDSource = getIntAttribut(attribMap, "source");
                    int IDTarget = getIntAttribut(attribMap, "target");
                    com.draririo.albizia.markov.MarkTrans trans = new com.draririo.albizia.markov.MarkTrans(-1, IDSource, IDTarget);
                    Object fatherResult = getFatherAttribut(AT_RESULT);
                    if (fatherResult == null || !(fatherResult instanceof com.draririo.albizia.markov.MarkGraph)) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSA_SYNTAX_ERROR", "transition"));
                    }
                    com.draririo.albizia.markov.MarkGraph graph = (com.draririo.albizia.markov.MarkGraph) fatherResult;
                    // Ajoute la transition au graphe et vérifie que l'état source et destination existe
                    if (!graph.addTrans(trans)) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSAEXT_MARKOV_GRAPH_TRANS_ERROR"));
                    }
                    result = trans;
                } else if (isKeywordExpression(realName)) {
                    // Expressions inside a graph are accepted only as the value of a transition or
                    // a state property, checked through the father's result type; elsewhere they
                    // are a syntax error.
                    Object fatherResult = getFatherAttribut(AT_RESULT);
                    if (fatherResult != null && ((fatherResult instanceof com.draririo.albizia.markov.MarkTrans)
                            || (fatherResult instanceof com.draririo.albizia.markov.MarkProperty))) {
                        startExpression(realName, attribMap);

                        // on indique que l'on entre dans une distribution a l'intérieur d'un basique évément
                        // On peut rencontrer switch dans une distribution alors que ST_DIRIBUTION_SWITCH et déjà
                        // positionner si on venez d'un antre distribution.
                        if ("switch".equals(realName)) {
                            _state = State.ST_DISTRIBUTION_SWITCH;
                        } else {
                            _state = State.ST_DISTRIBUTION;
                        }
                    } else {
                        error(com.draririo.albizia.Resources.formatMsg("OPSA_SYNTAX_ERROR", realName));
                    }
                } else {
                    treatUnknowElement(realName);
                }
                break;
            case ST_MARKOV_MATRIX:
                /* ******************************************************* */
                /*                                                         */
                /*               ETAT < matrix >                      */
                /*                                                         */
                /* ******************************************************* */
                if ("transition".equals(realName)) {
                    // In a matrix, the matrix's own addTrans decides whether the transition is
                    // accepted, and false is reported as OPSAEXT_MARKOV_MATRIX_TRANS_ERROR.
                    int IDSource = getIntAttribut(attribMap, "source");
                    int IDTarget = getIntAttribut(attribMap, "target");
                    com.draririo.albizia.markov.MarkTrans trans = new com.draririo.albizia.markov.MarkTrans(-1, IDSource, IDTarget);
                    com.draririo.albizia.markov.MarkMatrix matrix = (com.draririo.albizia.markov.MarkMatrix) getFatherAttribut(AT_RESULT);
                    // Ajoute la transition à la matrice et vérifie s'il ne peut y avoir qu'une seule transition positionné
                    if (!matrix.addTrans(trans)) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSAEXT_MARKOV_MATRIX_TRANS_ERROR"));
                    }
                    result = trans;
                } else if (isKeywordExpression(realName)) {
                    Object fatherResult = getFatherAttribut(AT_RESULT);
                    // In a matrix an expression is accepted only as the value of a transition.
                    if (fatherResult != null && fatherResult instanceof com.draririo.albizia.markov.MarkTrans) {
                        startExpression(realName, attribMap);

                        // on indique que l'on entre dans une distribution a l'intérieur d'un basique évément
                        if ("switch".equals(realName)) {
                            _state = State.ST_DISTRIBUTION_SWITCH;
                        } else {
                            _state = State.ST_DISTRIBUTION;
                        }
                    } else {
                        error(com.draririo.albizia.Resources.formatMsg("OPSA_SYNTAX_ERROR", realName));
                    }
                } else {
                    treatUnknowElement(realName);
                }
                break;
            case ST_MARKOV_SHEDULER:
                /* ******************************************************* */
                /*                                                         */
                /*               ETAT < sheduler >                      */
                /*                                                         */
                /* ******************************************************* */
                if ("phase".equals(realName)) {
                    // Détermine l'identifiant de la phase courante
                    int IDNumber = getIntAttribut(attribMap, "number");
                    // A phase pairs its own number with the number of a graph already declared in
                    // the same model, found by walking up to the MarkStore.
                    int IDGraph = getIntAttribut(attribMap, "graph");
                    com.draririo.albizia.markov.MarkStore markov = (com.draririo.albizia.markov.MarkStore) getFatherAttributUntilInstanceOf(AT_RESULT, com.draririo.albizia.markov.MarkStore.class);
                    com.draririo.albizia.markov.MarkGraph graph = markov.getGraphFromID(IDGraph);
                    if (graph == null) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSAEXT_MARKOV_ID_GRAPH_UNKOWN", IDNumber));
                    }
                    com.draririo.albizia.markov.MarkPhase phase = new com.draririo.albizia.markov.MarkPhase(IDNumber, graph);
                    // Ajoute la phase et vérifie que son ID est unique
                    if (!markov.addPhase(phase)) {
                        // addPhase answers false for a phase number the model cannot accept again.
                        error(com.draririo.albizia.Resources.formatMsg("OPSAEXT_MARKOV_ID_ALREADY_DEFINE", "number", IDNumber));
                    }
                    // The phase is the result, so an expression directly inside it becomes its
                    // duration in endExpression.
                    result = phase;
                } else if ("first".equals(realName)) {
                    // first names the starting phase by number. The phase must already be
                    // declared, and setFirstPhase answers false when the model cannot take it as
                    // first.
                    int IDNumber = getIntAttribut(attribMap, "phase");
                    com.draririo.albizia.markov.MarkStore markov = (com.draririo.albizia.markov.MarkStore) getFatherAttributUntilInstanceOf(AT_RESULT, com.draririo.albizia.markov.MarkStore.class);
                    com.draririo.albizia.markov.MarkPhase phase = markov.getPhaseFromID(IDNumber);
                    if (phase == null) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSAEXT_MARKOV_ID_PHASE_UNKOWN", IDNumber));
                    }
                    // Marque que la phase est la premiére phase et vérifie qu'il n'en existe pas déjà une
                    if (!markov.setFirstPhase(phase)) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSAEXT_MARKOV_PHASE_FIRST_ERROR"));
                    }
                } else if ("next".equals(realName)) {
                    // next links a phase to a matrix by their numbers. Both must already exist in
                    // the model, so they have to be declared before the next tag that uses them.
                    int IDNumber = getIntAttribut(attribMap, "phase");
                    int IDMatrix = getIntAttribut(attribMap, "matrix");
                    com.draririo.albizia.markov.MarkStore markov = (com.draririo.albizia.markov.MarkStore) getFatherAttributUntilInstanceOf(AT_RESULT, com.draririo.albizia.markov.MarkStore.class);
                    com.draririo.albizia.markov.MarkPhase phase = markov.getPhaseFromID(IDNumber);
                    if (phase == null) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSAEXT_MARKOV_ID_PHASE_UNKOWN", IDNumber));
                    }
                    com.draririo.albizia.markov.MarkMatrix matrix = markov.getMatrixFromID(IDMatrix);
                    if (matrix == null) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSAEXT_MARKOV_ID_MATRIX_UNKOWN", IDNumber));
                    }
                    // Marque la matrice comme phase suivante dans l'objet correspondant et vérifie qu'une seule matrice est utilisé.
                    if (!markov.addNextPhase(phase, matrix)) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSAEXT_MARKOV_PHASE_NEXT_ERROR"));
                    }
                } else if (isKeywordExpression(realName)) {
                    // endExpression attaches such an expression only when its father is a phase,
                    // making it that phase's duration.
                    startExpression(realName, attribMap);

                    // on indique que l'on entre dans une distribution a l'intérieur d'un basique évément
                    if ("switch".equals(realName)) {
                        _state = State.ST_DISTRIBUTION_SWITCH;
                    } else {
                        _state = State.ST_DISTRIBUTION;
                    }
                } else {
                    treatUnknowElement(realName);
                }
                break;
        }
        // The map records the state after this tag was handled. That is the state the tag opened,
        // or the parent's state for tags that open none, such as attribute, constant, state or
        // transition.
        attribMap.put(AT_STATE, _state.toString());
        if (result != null) {
            attribMap.put(AT_RESULT, result);
        }
        // The map is pushed last, after every addition made to it above.
        pushElement(realName, attribMap);
    }

    /** Balise fermante */
    @Override
    public void endElement(String nameSpaceURI, String localName, String rawName) throws SAXException {
        // un peu complique a cause de la gestion de l'ESPACE DE NOM
        String realName = createRealName(localName, rawName);
        // The map returned is the one pushed for this element, carrying its @State, @Result and
        // children list.
        Map<String, Object> attribMap = popElement(realName);
        // Dispatch uses the closing element's own recorded state, so an element that opened a
        // state is finished by that state's rules.
        _state = State.valueOf(getAttribut(attribMap, AT_STATE));

        /* on vérifie se qui que l'on a lus */
        switch (_state) {
            // The same role test as at the start decides whether a name is popped, so pushes and
            // pops stay paired.
            case ST_DEF_COMPONENT:
                /* ******************************************************* */
                /*                                                         */
                /*              ETAT < define-component >                  */
                /*                                                         */
                /* ******************************************************* */
                if (isPrivateRole(attribMap)) {
                    _pathName.pop();

                }
                break;

            // A gate whose node has no children when define-gate closes had no formula assigned
            // and is reported with OPSA_GATE_NO_DEFINE.
            case ST_DEF_GATE:
                /* ******************************************************* */
                /*                                                         */
                /*                  ETAT < define-gate >                   */
                /*                                                         */
                /* ******************************************************* */
                Object data = attribMap.get(AT_RESULT);
                if (data != null && data instanceof com.draririo.albizia.store.Node) {
                    if (((com.draririo.albizia.store.Node) data).getChildrenNumber() == 0) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSA_GATE_NO_DEFINE", getAttribut(attribMap, "name")));
                    }
                } else {
                    error(INTERNAL_ERROR);
                }
                break;

            // @Char holds the text between the label tags. The owner is found through
            // getFatherAttribut after the label itself was popped, and it is labelled if it is a
            // parameter, node, store, Markov model or CCF group; any other owner is left
            // unchanged.
            case ST_LABEL:
                /* ******************************************************* */
                /*                                                         */
                /*                 ETAT < label >                          */
                /*                                                         */
                /* ******************************************************* */
                String value = getAttribut(attribMap, "@Char"); // tt ce qui et entre les balies
                data = getFatherAttribut(AT_RESULT);
                if (data instanceof com.draririo.albizia.store.Parameter) {
                    ((com.draririo.albizia.store.Parameter) data).setLabel(value);
                } else if (data instanceof com.draririo.albizia.store.Node) {
                    ((com.draririo.albizia.store.Node) data).setLabel(value);
                } else if (data instanceof com.draririo.albizia.store.Store) {
                    ((com.draririo.albizia.store.Store) data).setLabel(value);
                } else if (data instanceof com.draririo.albizia.markov.MarkStore) {
                    ((com.draririo.albizia.markov.MarkStore) data).setLabel(value);
                } else if (data instanceof com.draririo.albizia.store.CCF) {
                    ((com.draririo.albizia.store.CCF) data).setLabel(value);
                }
                break;

            // Both distribution states close through endExpression. A closing distribution wrapper
            // returns there at once, and every other tag builds an expression and hands it to its
            // father.
            case ST_DISTRIBUTION:
            case ST_DISTRIBUTION_SWITCH:
                /* ******************************************************* */
                /*                                                         */
                /*                 ETAT < distribution >                    */
                /*                                                         */
                /* ******************************************************* */
                endExpression(realName, attribMap);
                break;
            // Each formula tag, leaf or operator, is turned into a node when it closes.
            case ST_FORMULA:
                /* ******************************************************* */
                /*                                                         */
                /*           ETAT Particulier < formule >                  */
                /*                                                         */
                /* ******************************************************* */
                endFormula(realName, attribMap);
                break;
        }

        // rétabli l'on remplace l'etat du father
        if (_elementsStack.size() > 0) {
            // After the pop, the top of the stack is the enclosing element, and its recorded state
            // becomes current again. When the root has closed the stack is empty and the root's
            // state stays.
            _state = State.valueOf(getAttribut(_elementsStack.getFirst(), AT_STATE));
        }
    }

    /** **********************************************
     * *                                             *
     * *             Les fonction associées          *
     * *                                             *
     * *********************************************** */
    /** Renvoi l'identifiant IDName des attribut */
    private String getIDName(Map<String, Object> attribMap) throws SAXException {
        // Every definition name must be present and match AlbiStore's full-ID pattern. An absent
        // name reports OPSA_NAME_NO_ATTRIB and a non-matching one OPSA_NAME_NO_VALID.
        String name = (String) attribMap.get("name");
        if (name == null) {
            error(com.draririo.albizia.Resources.formatMsg("OPSA_NAME_NO_ATTRIB"));
        }
        if (!com.draririo.albizia.api.AlbiStore.getPatternFullID().matcher(name).matches()) {
            error(com.draririo.albizia.Resources.formatMsg("OPSA_NAME_NO_VALID", name));
        }
        return name;
    }

    /** Indique si l'attribut role vaut private. */
    private boolean isPrivateRole(Map<String, Object> attribMap) throws SAXException {
        // Only the exact value private counts; an absent role or any other value, including a
        // different case, is not private.
        String value = (String) attribMap.get("role");
        if (value == null) {
            return false;
        }
        return "private".equals(value);
    }

    // Errer associer
    private void error(String message) throws SAXException {
        // The message is wrapped in a SAXParseException with the current locator, so the report
        // carries the document position, and handed to error(SAXParseException).
        error(new SAXParseException(message, getLocator()));
    }

    /** ********************************************
     * *                                           *
     * *                 Originale                 *
     * *                                           *
     * ******************************************** */
    protected void treatUnknowElement(String realName) throws SAXException {
        // Being protected, this method may be overridden by a subclass to treat tags differently.
        // Here it reports OPSA_ELEMENT_UNKNOW with the position.
        org.xml.sax.SAXParseException exception;
        exception = new org.xml.sax.SAXParseException(com.draririo.albizia.Resources.formatMsg("OPSA_ELEMENT_UNKNOW", realName), getLocator());
        error(exception);
    }

    /** **************************************************
     * *                                                 *
     * *                Les distribution                 *
     * *                                                 *
     * ************************************************** */
    private boolean isKeywordExpression(String name) {
        // boolean const
        if ("bool".equals(name)) {
            return true;
        }
        // int const
        if ("int".equals(name)) {
            return true;
        }
        // real const
        if ("float".equals(name)) {
            return true;
        }
        // parameter ref
        if ("parameter".equals(name)) {
            return true;
        }
        if ("system-mission-time".equals(name)) {
            return true;
        }

        // calculated expression
        if ("neg".equals(name)) {
            return true;
        }
        if ("add".equals(name)) {
            return true;
        }
        if ("sub".equals(name)) {
            return true;
        }
        if ("mul".equals(name)) {
            return true;
        }
        if ("div".equals(name)) {
            return true;
        }
        if ("pi".equals(name)) {
            return true;
        }
        if ("abs".equals(name)) {
            return true;
        }
        if ("acos".equals(name)) {
            return true;
        }
        if ("asin".equals(name)) {
            return true;
        }
        if ("atan".equals(name)) {
            return true;
        }
        if ("cos".equals(name)) {
            return true;
        }
        if ("cosh".equals(name)) {
            return true;
        }
        if ("exp".equals(name)) {
            return true;
        }
        if ("log".equals(name)) {
            return true;
        }
        if ("log10".equals(name)) {
            return true;
        }
        if ("mod".equals(name)) {
            return true;
        }
        if ("pow".equals(name)) {
            return true;
        }
        if ("sin".equals(name)) {
            return true;
        }
        if ("sinh".equals(name)) {
            return true;
        }
        if ("tan".equals(name)) {
            return true;
        }
        if ("tanh".equals(name)) {
            return true;
        }
        if ("sqrt".equals(name)) {
            return true;
        }
        if ("ceil".equals(name)) {
            return true;
        }
        if ("floor".equals(name)) {
            return true;
        }
        if ("min".equals(name)) {
            return true;
        }
        if ("max".equals(name)) {
            return true;
        }
        if ("mean".equals(name)) {
            return true;
        }

        // logical compute
        if ("not".equals(name)) {
            return true;
        }
        if ("and".equals(name)) {
            return true;
        }
        if ("or".equals(name)) {
            return true;
        }

        // predicat
        if ("eq".equals(name)) {
            return true;
        }
        if ("df".equals(name)) {
            return true;
        }
        if ("lt".equals(name)) {
            return true;
        }
        if ("gt".equals(name)) {
            return true;
        }
        if ("leq".equals(name)) {
            return true;
        }
        if ("geq".equals(name)) {
            return true;
        }

        // calculated expression
        if ("ite".equals(name)) {
            return true;
        }
        if ("switch".equals(name)) {
            return true;
        }

        // distribution
        if ("exponential".equals(name)) {
            return true;
        }
        if ("GLM".equals(name)) {
            return true;
        }
        if ("Weibull".equals(name)) {
            return true;
        }
        if ("periodic-test".equals(name)) {
            return true;
        }
        if ("extern-function".equals(name)) {
            return true;
        }
        // distribution spécial
        if ("uniform-deviate".equals(name)) {
            return true;
        }
        if ("normal-deviate".equals(name)) {
            return true;
        }
        if ("lognormal-deviate".equals(name)) {
            return true;
        }

        // gamma-deviate and beta-deviate are accepted so documents using them still parse, and
        // createExpression turns them into the constant 0.0 with a warning.
        if ("gamma-deviate".equals(name)) {
            return true; // Non support.
        }
        if ("beta-deviate".equals(name)) {
            return true; // Non support.
        }

        // A markov expression refers by name to a define-markov already read or present in the
        // store.
        if ("markov".equals(name)) {
            return true;
        }
        // Any other tag, including case and the formula leaves, is not an expression keyword; case
        // is accepted separately under a switch. Each name accepted above has a branch in
        // createExpression, and a new keyword needs one there too, otherwise createExpression
        // returns null for it.
        return false;
    }

    // Gere le premier paramatre d'une échange.
    private void startExpression(String name, Map<String, Object> attribs) throws SAXException {
        // destine a une interpretation ulterieur.
        if ("float".equals(name)) {
            // A float operand needs no children list. int and bool still receive an empty one,
            // which createExpression does not read.
            return;
        }
        if ("event".equals(name)) {
            return;
        }
        if ("basic-event".equals(name)) {
            return;
        }
        if ("house-event".equals(name)) {
            return;
        }
        if ("gate".equals(name)) {
            return;
        }

        // attribut apparemment non interpreter
        List<com.draririo.albizia.expression.Expression> childrenExpr = new ArrayList<>();
        // The empty list goes into the map before it is pushed, so each operand closing inside
        // this element is appended to it by endExpression.
        attribs.put(AT_CHILDREN_EXPR, childrenExpr);
    }

    private List<com.draririo.albizia.expression.Expression> getExpressionChildren(Map<String, Object> attribs) throws SAXException {
        // Null means the element collects no operands; a non-list value under the key is an
        // internal error.
        Object childrenExpr = attribs.get(AT_CHILDREN_EXPR);
        if (childrenExpr != null) {
            if (childrenExpr instanceof List) {
                return (List<com.draririo.albizia.expression.Expression>) childrenExpr;
            }
            error(INTERNAL_ERROR);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void endExpression(String name, Map<String, Object> attribs) throws SAXException {
        // Traitement particulier des distribution ils sont traité par les propriétés
        if ("distribution".equals(name)) {
            // A distribution wrapper builds nothing; its single operand was already handed to the
            // owner above it.
            return;
        }

        // cree la distribution.
        com.draririo.albizia.expression.Expression child = createExpression(name, attribs);
        // On recherche le propriétaire de cette expression
        Map<String, Object> fatherAttribs = _elementsStack.getFirst();
        // On verifie s'il ne sagit pas d'un switch qui unique
        List<com.draririo.albizia.expression.Expression> childrenExpr = getExpressionChildren(fatherAttribs);
        // When the father is an operator, the order of appends is the document order of the
        // operands, which the operators rely on.
        if (childrenExpr != null) {
            childrenExpr.add(child);
        } else {
            // @Name holds the enclosing element's tag name. When that is a distribution wrapper,
            // the element above it is taken as owner instead.
            String fatherName = getAttribut(fatherAttribs, "@Name");
            // Si son father n'a pas été traité
            if ("distribution".equals(fatherName) && _elementsStack.size() > 1) {
                fatherAttribs = _elementsStack.get(1);
                fatherName = getAttribut(fatherAttribs, "@Name");
            }
            // The owners known here are basic events, parameters, CCF groups, factors,
            // transitions, properties and phases, and each takes the expression in its own way.
            if ("define-basic-event".equals(fatherName)) {
                com.draririo.albizia.store.Node father = (com.draririo.albizia.store.Node) fatherAttribs.get(AT_RESULT);
                if (father != null) {
                    _dialecte.setDistribution(father, child);
                } else {
                    error(INTERNAL_ERROR);
                }
            } else if ("define-parameter".equals(fatherName)) {
                com.draririo.albizia.store.Parameter father = (com.draririo.albizia.store.Parameter) fatherAttribs.get(AT_RESULT);
                if (father != null) {
                    // A parameter's value goes through the dialect together with the store.
                    _dialecte.setValue(_store, father, child);
                } else {
                    error(INTERNAL_ERROR);
                }
            } else if ("define-CCF-group".equals(fatherName)) {
                com.draririo.albizia.store.CCF father = (com.draririo.albizia.store.CCF) fatherAttribs.get(AT_RESULT);
                if (father != null) {
                    // A distribution directly under a CCF group is stored as its DEFAULT
                    // distribution.
                    father.setDistribution(com.draririo.albizia.api.AlbiCCF.TypeOfDistribution.DEFAULT, child);
                } else {
                    error(INTERNAL_ERROR);
                }
            } else if ("factor".equals(fatherName)) {
                // The CCF group is found by walking up to the nearest CCF result. The level comes
                // from the factor's own attribute: level="2" gives 2, while a missing or
                // non-numeric level gives -1.
                com.draririo.albizia.store.CCF ccf = (com.draririo.albizia.store.CCF) getFatherAttributUntilInstanceOf(AT_RESULT, com.draririo.albizia.store.CCF.class);
                if (ccf == null) {
                    error(INTERNAL_ERROR);
                } else {
                    int level = -1;
                    String strLevel = (String) fatherAttribs.get("level");
                    if (strLevel != null) {
                        try {
                            level = Integer.parseInt(strLevel);
                        } catch (NumberFormatException ex) {
                        }
                    }
                    ccf.setModelFactor(level, child);
                }
            } else if ("transition".equals(fatherName)) {
                com.draririo.albizia.markov.MarkTrans father = (com.draririo.albizia.markov.MarkTrans) fatherAttribs.get(AT_RESULT);
                if (father != null) {
                    father.setExpression(child);
                } else {
                    error(INTERNAL_ERROR);
                }
            } else if ("property".equals(fatherName)) {
                // A state property needs three objects from the enclosing elements: the graph, the
                // state and the declared property. The property records the value for that graph
                // and that state's number.
                com.draririo.albizia.markov.MarkGraph graph = (com.draririo.albizia.markov.MarkGraph)getFatherAttributUntilInstanceOf(AT_RESULT, com.draririo.albizia.markov.MarkGraph.class);
                com.draririo.albizia.markov.MarkState state = (com.draririo.albizia.markov.MarkState)getFatherAttributUntilInstanceOf(AT_RESULT, com.draririo.albizia.markov.MarkState.class);
                com.draririo.albizia.markov.MarkProperty prop = (com.draririo.albizia.markov.MarkProperty)getFatherAttributUntilInstanceOf(AT_RESULT, com.draririo.albizia.markov.MarkProperty.class);
                if (graph != null && state != null && prop != null) {
                    prop.setProperty(graph, state.getID(), child);
                } else {
                    error(INTERNAL_ERROR);
                }
            } else if ("phase".equals(fatherName)) {
                com.draririo.albizia.markov.MarkPhase father = (com.draririo.albizia.markov.MarkPhase)fatherAttribs.get(AT_RESULT);
                if (father != null) {
                    // An expression directly inside a phase is that phase's duration.
                    father.setDuration(child);
                } else {
                    error(INTERNAL_ERROR);
                }
            } else {
                // An expression under any other owner has nowhere to go and is an internal error.
                error(INTERNAL_ERROR);
            }
        }
    }

    /**
     * Builds one Expression from a closing tag's name and map. Operators read the children their
     * operands appended to the map's list, and names without a branch return null.
     */
    private com.draririo.albizia.expression.Expression createExpression(String name, Map<String, Object> attribs)
            throws SAXException {
        if ("float".equals(name)) {
            // Constants read their value attribute: float as double, int as long, bool as boolean.
            double value = getFloatAttribut(attribs, "value");
            return new com.draririo.albizia.expression.ExpressionConstant(value);
        }
        if ("int".equals(name)) {
            long value = getLongAttribut(attribs, "value");
            return new com.draririo.albizia.expression.ExpressionConstant(value);
        }
        if ("bool".equals(name)) {
            boolean value = getBoolAttribut(attribs, "value");
            return new com.draririo.albizia.expression.ExpressionConstant(value);
        }
        if ("parameter".equals(name)) {
            String dataName = getAttribut(attribs, "name");
            // Parameters defined in this document are looked up first, then the store. Otherwise a
            // new parameter is created and set in the store under that name. Unlike definitions,
            // the name is not checked against the ID pattern.
            com.draririo.albizia.store.Parameter param = _params.get(dataName);
            if (param == null) {
                param = _store.getParameter(dataName);
            }
            if (param == null) // Créer un nouveau parametre et on l'ajoute au store
            {
                param = new com.draririo.albizia.store.Parameter(dataName);
                _store.setParameter(dataName, param);
            }
            // The reference wraps the same Parameter object that a later define-parameter of this
            // name reuses from the store.
            return new com.draririo.albizia.expression.ExpressionParameter(param);
        }
        if ("system-mission-time".equals(name)) {
            // Mission time is taken from the store's own expression rather than built here.
            return _store.getExpressionMissionTime();
        }
        if ("neg".equals(name)) {
            // Arithmetic and math operators check their operand count with createExpressionNum
            // against the count each type declares.
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.NEG, attribs);
        }
        if ("add".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.ADD, attribs);
        }
        if ("sub".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.SUB, attribs);
        }
        if ("mul".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.MUL, attribs);
        }
        if ("div".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.DIV, attribs);
        }
        if ("pi".equals(name)) {
            // pi takes no operands, and any list startExpression gave it is not read.
            return new com.draririo.albizia.expression.ExpressionFunction(com.draririo.albizia.expression.ExpressionFunction.Type.PI);
        }
        if ("abs".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.ABS, attribs);
        }
        if ("acos".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.ACOS, attribs);
        }
        if ("asin".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.ASIN, attribs);
        }
        if ("atan".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.ATAN, attribs);
        }
        if ("cos".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.COS, attribs);
        }
        if ("cosh".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.COSH, attribs);
        }
        if ("exp".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.EXP, attribs);
        }
        if ("log".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.LOG, attribs);
        }
        if ("log10".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.LOG10, attribs);
        }
        if ("mod".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.MOD, attribs);
        }
        if ("pow".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.POW, attribs);
        }
        if ("sin".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.SIN, attribs);
        }
        if ("sinh".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.SINH, attribs);
        }
        if ("tan".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.TAN, attribs);
        }
        if ("tanh".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.TANH, attribs);
        }
        if ("sqrt".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.SQRT, attribs);
        }
        if ("ceil".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.CEIL, attribs);
        }
        if ("floor".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.FLOOR, attribs);
        }
        if ("min".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.MIN, attribs);
        }
        if ("max".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.MAX, attribs);
        }
        if ("mean".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.MEAN, attribs);
        }
        if ("not".equals(name)) {
            // Logical operators, eq and df go through createExpressionBool, which applies the same
            // count rule as createExpressionNum.
            return createExpressionBool(com.draririo.albizia.expression.ExpressionFunction.Type.NOT, attribs);
        }
        if ("and".equals(name)) {
            return createExpressionBool(com.draririo.albizia.expression.ExpressionFunction.Type.AND, attribs);
        }
        if ("or".equals(name)) {
            return createExpressionBool(com.draririo.albizia.expression.ExpressionFunction.Type.OR, attribs);
        }
        if ("eq".equals(name)) {
            return createExpressionBool(com.draririo.albizia.expression.ExpressionFunction.Type.EQ, attribs);
        }

        if ("df".equals(name)) {
            return createExpressionBool(com.draririo.albizia.expression.ExpressionFunction.Type.DF, attribs);
        }
        if ("lt".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.LT, attribs);
        }
        if ("gt".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.GT, attribs);
        }
        if ("leq".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.LEQ, attribs);
        }
        if ("geq".equals(name)) {
            return createExpressionNum(com.draririo.albizia.expression.ExpressionFunction.Type.GEQ, attribs);
        }

        if ("ite".equals(name)) {
            // ite needs exactly three operands, taken in document order.
            List<com.draririo.albizia.expression.Expression> sons = getExpressionChildren(attribs);
            if (sons == null) {
                error(INTERNAL_ERROR);
            } else if (sons.size() == 3) {
                return new com.draririo.albizia.expression.ExpressionFunction(com.draririo.albizia.expression.ExpressionFunction.Type.ITE, sons);
            } else {
                error(com.draririo.albizia.Resources.formatMsg("OPSA_EXPR_CHILDREN", "<" + name + ">", "=3"));
            }
        }
        if ("case".equals(name)) {
            // A case holds exactly two operands, and it is only accepted under a switch.
            List<com.draririo.albizia.expression.Expression> sons = getExpressionChildren(attribs);
            if (sons == null) {
                error(INTERNAL_ERROR);
            } else if (sons.size() == 2) {
                return new com.draririo.albizia.expression.ExpressionFunction(com.draririo.albizia.expression.ExpressionFunction.Type.CASE, sons);
            } else {
                error(com.draririo.albizia.Resources.formatMsg("OPSA_EXPR_CHILDREN", "<" + name + ">", "=2"));
            }
        }
        if ("switch".equals(name)) {
            // A switch needs at least one operand. Every operand but the last must be a CASE
            // function, and the last must not be one, since it serves as the default.
            List<com.draririo.albizia.expression.Expression> sons = getExpressionChildren(attribs);
            if (sons == null) {
                error(INTERNAL_ERROR);
            } else if (sons.size() == 0) {
                error(com.draririo.albizia.Resources.formatMsg("OPSA_EXPR_CHILDREN", "<" + name + ">", ">0"));
            } else {
                // Example: [case, case, float] passes, and [case, float, float] fails at index 1.
                // [float] alone has no cases and passes with only its default, while [case] alone
                // fails the last-operand test.
                for (int i = 0; i < sons.size() - 1; i++) {
                    com.draririo.albizia.expression.Expression son = sons.get(i);
                    if (!(son instanceof com.draririo.albizia.expression.ExpressionFunction)
                            || ((com.draririo.albizia.expression.ExpressionFunction) son).getType() != com.draririo.albizia.expression.ExpressionFunction.Type.CASE) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSA_EXPR_SWITCH_NOCASE", son.toString()));
                        return null;
                    }
                }
                com.draririo.albizia.expression.Expression son = sons.get(sons.size() - 1);
                if (son instanceof com.draririo.albizia.expression.ExpressionFunction
                        && ((com.draririo.albizia.expression.ExpressionFunction) son).getType() == com.draririo.albizia.expression.ExpressionFunction.Type.CASE) {
                    error(com.draririo.albizia.Resources.formatMsg("OPSA_EXPR_SWITCH_ELSE", son.toString()));
                }
                return new com.draririo.albizia.expression.ExpressionFunction(com.draririo.albizia.expression.ExpressionFunction.Type.SWITCH, sons);
            }
        }

        if ("exponential".equals(name)) {
            // Named laws are resolved in createExpressionBuild by their tag name, except
            // extern-function, which is resolved by its name attribute.
            return createExpressionBuild(name, attribs);
        }
        if ("GLM".equals(name)) {
            return createExpressionBuild(name, attribs);
        }
        if ("Weibull".equals(name)) {
            return createExpressionBuild(name, attribs);
        }
        if ("periodic-test".equals(name)) {
            return createExpressionBuild(name, attribs);
        }
        if ("extern-function".equals(name)) {
            return createExpressionBuild(name, attribs);
        }

        if ("uniform-deviate".equals(name)) {
            // The three deviates use createExpressionRandomDeviate, whose count rule also allows
            // types with an unbounded number of operands.
            return createExpressionRandomDeviate(com.draririo.albizia.expression.ExpressionRandomDeviate.Type.UNIF, attribs);
        }
        if ("normal-deviate".equals(name)) {
            return createExpressionRandomDeviate(com.draririo.albizia.expression.ExpressionRandomDeviate.Type.NORM, attribs);
        }
        if ("lognormal-deviate".equals(name)) {
            return createExpressionRandomDeviate(com.draririo.albizia.expression.ExpressionRandomDeviate.Type.NLOG, attribs);
        }

        // utilisation non prise en charge, transformé en constant = 0 !!
        if ("gamma-deviate".equals(name)) {
            // Unsupported deviates produce a warning rather than an error and are built as the
            // constant 0.0.
            warning(new SAXParseException(com.draririo.albizia.Resources.formatMsg("OPSA_EXPR_UNSUPPORTED", "<" + name + ">"), _locator));
            return new com.draririo.albizia.expression.ExpressionConstant(0.0);
        }
        if ("beta-deviate".equals(name)) {
            warning(new SAXParseException(com.draririo.albizia.Resources.formatMsg("OPSA_EXPR_UNSUPPORTED", "<" + name + ">"), _locator));
            return new com.draririo.albizia.expression.ExpressionConstant(0.0);
        }

        if ("markov".equals(name)) {
            String dataName = getAttribut(attribs, "name");
            // The model is looked up in this document first, then in the store, and is wrapped
            // with the store's mission time expression.
            com.draririo.albizia.markov.MarkStore markov = _markovs.get(dataName);
            if (markov == null) {
                markov = _store.getMarkov(dataName);
            }
            if (markov != null) {
                return new com.draririo.albizia.expression.markov.ExpressionMarkov(markov, _store.getExpressionMissionTime());
            } else {
                error(com.draririo.albizia.Resources.formatMsg("OPSAEXT_MARKOV_ALREADY_DEFINE", dataName));
            }
        }
        // Reached for names with no branch above.
        return null;
    }

    /**
     * Builds a function of the given type from the operand list. A declared count of -1 accepts
     * any non-empty list, and a count n >= 0 requires exactly n. So a type declaring 2 that gets
     * three operands reports OPSA_EXPR_CHILDREN with =2.
     */
    private com.draririo.albizia.expression.Expression createExpressionNum(
            com.draririo.albizia.expression.ExpressionFunction.Type type,
            Map<String, Object> attribs)
            throws SAXException {
        int nbrArg = type.getNbrArg();
        List<com.draririo.albizia.expression.Expression> sons = getExpressionChildren(attribs);
        if (sons == null) {
            error(INTERNAL_ERROR);
        } else if (nbrArg == -1 && sons.size() > 0) {
            return new com.draririo.albizia.expression.ExpressionFunction(type, sons);
        } else if (nbrArg >= 0 && sons.size() == nbrArg) {
            return new com.draririo.albizia.expression.ExpressionFunction(type, sons);
        }
        // The message shows the rule that failed: >0 for open counts, =n for fixed ones.
        if (nbrArg == -1) {
            error(com.draririo.albizia.Resources.formatMsg("OPSA_EXPR_CHILDREN",
                    "<" + type.getExportName() + ">", ">0"));
        } else {
            error(com.draririo.albizia.Resources.formatMsg("OPSA_EXPR_CHILDREN",
                    "<" + type.getExportName() + ">", "=" + nbrArg));
        }
        return null;
    }

    /**
     * Create a logical bool expression for a given type and children list.
     */
    private com.draririo.albizia.expression.Expression createExpressionBool(
            com.draririo.albizia.expression.ExpressionFunction.Type type,
            Map<String, Object> attribs)
            throws SAXException {
        // Applies the same count rule as createExpressionNum and is used for not, and, or, eq and
        // df.
        int nbrArg = type.getNbrArg();
        List<com.draririo.albizia.expression.Expression> sons = getExpressionChildren(attribs);
        if (sons == null) {
            error(INTERNAL_ERROR);
        } else if (nbrArg == -1 && sons.size() > 0) {
            return new com.draririo.albizia.expression.ExpressionFunction(type, sons);
        } else if (nbrArg >= 0 && sons.size() == nbrArg) {
            return new com.draririo.albizia.expression.ExpressionFunction(type, sons);
        }
        if (nbrArg == -1) {
            error(com.draririo.albizia.Resources.formatMsg("OPSA_EXPR_CHILDREN",
                    "<" + type.getExportName() + ">", ">0"));
        } else {
            error(com.draririo.albizia.Resources.formatMsg("OPSA_EXPR_CHILDREN",
                    "<" + type.getExportName() + ">", "=" + nbrArg));
        }
        return null;
    }

    /** Create expression for a predefined law (built-in). */
    protected com.draririo.albizia.expression.Expression createExpressionBuild(String name, Map<String, Object> attribs) throws SAXException {
        // Builds a named law from its operands. The empiric and predefine-tests names get their
        // own checks, and any other name must match an ExpressionBuiltIn type by export name and
        // operand count.
        List<com.draririo.albizia.expression.Expression> sons = getExpressionChildren(attribs);
        if (sons == null) {
            error(INTERNAL_ERROR);
            return null;
        }

        if ("extern-function".equals(name)) {
            // An extern-function is resolved by its name attribute. Within this handler, empiric
            // and predefine-tests are reached only as extern-function names, since no tag with
            // those names is accepted as an expression keyword.
            name = getAttribut(attribs, "name");
        }

        if ("empiric".equals(name)) {
            int nbrArgs = sons.size();
            // An empiric law takes a time operand followed by triples whose first member is a
            // time. So 4, 7 or 10 operands pass, while 5 or 6 fail with OPSA_EXPR_EMPIRIC_NBR.
            if (nbrArgs >= 4 && (((nbrArgs - 1) % 3) == 0)) {
                Iterator<com.draririo.albizia.expression.Expression> iargs = sons.iterator();

                // check time intervals
                com.draririo.albizia.expression.Expression timeExpr = iargs.next();
                // The time operand is removed from the operand list itself, so ExpressionEmpiric
                // receives it separately and the list keeps only the triples.
                iargs.remove();
                // Starting just below zero lets a first time of 0.0 pass the strictly increasing
                // check, while any negative time fails it.
                double currentTime = Math.nextAfter(0.0, -1.0);
                while (iargs.hasNext()) {
                    com.draririo.albizia.expression.Expression arg_t = iargs.next();
                    // on saute les deux valeurs associées à ce temps
                    iargs.next();
                    iargs.next();
                    // Times must be constants so their value can be read while parsing.
                    if (!arg_t.isConstant()) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSA_EXPR_EMPIRIC_TIME",
                                arg_t.toString()));
                    }
                    double valueTime = arg_t.getValue();
                    // Times must strictly increase: with times 0, 10 and 5, the third fails
                    // because 5 is not above 10.
                    if (valueTime <= currentTime) {
                        error(com.draririo.albizia.Resources.formatMsg("OPSA_EXPR_EMPIRIC_TIMES",
                                arg_t.toString(), valueTime, currentTime));
                    }
                    currentTime = valueTime;
                }
                return new com.draririo.albizia.expression.ExpressionEmpiric(timeExpr, sons);
            } else {
                error(com.draririo.albizia.Resources.formatMsg("OPSA_EXPR_EMPIRIC_NBR", nbrArgs));
            }
        }
        if ("predefine-tests".equals(name)) {
            int nbrArgs = sons.size();
            // predefine-tests needs at least 11 operands. The first is removed as the time
            // operand, and the rest are passed on without further checks.
            if (nbrArgs >= 11) {
                Iterator<com.draririo.albizia.expression.Expression> iargs = sons.iterator();

                // TODO check expressions

                com.draririo.albizia.expression.Expression timeExpr = iargs.next();
                iargs.remove();
                return new com.draririo.albizia.expression.ExpressionPredefineTests(timeExpr, sons);
            } else {
                error(com.draririo.albizia.Resources.formatMsg("OPSA_EXPR_PREDEFINE_TESTS_NBR", nbrArgs));
            }
        }
        // findName records that some built-in had the right name even when none had the right
        // count, so the two failures give different messages.
        String findName = null;
        // find expression for a given type (in the list of built-in laws)
        com.draririo.albizia.expression.ExpressionBuiltIn.Type[] types = com.draririo.albizia.expression.ExpressionBuiltIn.Type.values();
        for (int i = 0; i < types.length; i++) {
            if (types[i].getExportName().equals(name)) {
                findName = name;
                // Several types may share an export name with different counts, so the loop goes
                // on past a name match until one with the right count turns up. Example: three
                // operands for a name whose types all take two report OPSA_EXPR_BUILDIN_ARGS with
                // !=3.
                if (types[i].getNbrArg() == sons.size()) {
                    return new com.draririo.albizia.expression.ExpressionBuiltIn(types[i], sons);
                }
            }
        }
        if (findName != null) {
            error(com.draririo.albizia.Resources.formatMsg("OPSA_EXPR_BUILDIN_ARGS", "<" + findName + ">", "!=" + sons.size()));
        } else {
            error(com.draririo.albizia.Resources.formatMsg("OPSA_EXPR_BUILDIN_UNKNOW", name));
        }
        return null;
    }

    protected com.draririo.albizia.expression.Expression createExpressionRandomDeviate(
            com.draririo.albizia.expression.ExpressionRandomDeviate.Type type,
            Map<String, Object> attribs)
            throws SAXException {
        // The count is a float so that an infinite value can mean any number of operands;
        // otherwise the list size must equal it exactly.
        float nbrArg = type.getNbrArg();
        List<com.draririo.albizia.expression.Expression> sons = getExpressionChildren(attribs);
        if (sons == null) {
            error(INTERNAL_ERROR);
        } else if (sons.size() == nbrArg || Float.isInfinite(nbrArg)) {
            return new com.draririo.albizia.expression.ExpressionRandomDeviate(type, sons);
        }
        error(com.draririo.albizia.Resources.formatMsg("OPSA_EXPR_CHILDREN",
                "<" + type.getExportName() + ">", "=" + nbrArg));
        // Reached when the operand count does not fit, and also after the internal error for a
        // missing list.
        return null;
    }

    /** **********************************************
     * *                                             *
     * *                    Formules                 *
     * *                                             *
     * *********************************************** */
    private boolean isKeywordFormula(String name) {
        // constante
        if ("constant".equals(name)) {
            return true;
        }

        // event
        if ("event".equals(name)) {
            return true;
        }
        if ("basic-event".equals(name)) {
            return true;
        }
        if ("house-event".equals(name)) {
            return true;
        }
        if ("gate".equals(name)) {
            return true;
        }

        // gate logic
        if ("and".equals(name)) {
            return true;
        }
        if ("or".equals(name)) {
            return true;
        }
        if ("not".equals(name)) {
            return true;
        }
        if ("xor".equals(name)) {
            return true;
        }
        if ("iff".equals(name)) {
            return true;
        }
        if ("nand".equals(name)) {
            return true;
        }
        if ("nor".equals(name)) {
            return true;
        }
        if ("atleast".equals(name)) {
            return true;
        }
        if ("cardinality".equals(name)) {
            return true;
        }
        if ("imply".equals(name)) {
            return true;
        }
        if ("ite".equals(name)) {
            return true;
        }

        // quantifiers
        if ("exists".equals(name)) {
            return true;
        }
        if ("forall".equals(name)) {
            return true;
        }

        // Any other tag is not a formula keyword. and, or, not and ite are shared with
        // expressions, and the state chosen in startElement decides which list applies.
        return false;
    }

    // Gere le premier paramatre d'une échange.
    private void startFormula(String name, Map<String, Object> attribs) throws SAXException {
        // destine a une interpretation ulterieur.
        if ("constant".equals(name)) {
            // Leaf formulas, that is constants and event references, get no children list, so
            // getFormulaChildren returns null for them.
            return;
        }
        if ("event".equals(name)) {
            return;
        }
        if ("basic-event".equals(name)) {
            return;
        }
        if ("house-event".equals(name)) {
            return;
        }
        if ("gate".equals(name)) {
            return;
        }

        // attribut apparemment non interpreter
        List<com.draririo.albizia.store.Node> childrenFormula = new ArrayList<>();
        // Operator formulas receive an empty list before the map is pushed, and each child formula
        // closing inside appends its node.
        attribs.put(AT_SONS, childrenFormula);
    }

    private List<com.draririo.albizia.store.Node> getFormulaChildren(Map<String, Object> attribs) throws SAXException {
        // Null means the element collects no child formulas; a non-list value under the key is an
        // internal error.
        Object childrenFormula = attribs.get(AT_SONS);
        if (childrenFormula != null) {
            if (childrenFormula instanceof List) {
                return (List<com.draririo.albizia.store.Node>) childrenFormula;
            }
            error(INTERNAL_ERROR);
        }
        return null;
    }

    /**
     * Builds the node of the closing formula tag. It then appends the node to the enclosing
     * operator's list or, when the enclosing element is define-gate, assigns it as the gate's
     * definition. Example: for <define-gate name="G"><or><basic-event name="A"/><gate
     * name="H"/></or></define-gate>, A and H are appended to the or list, and closing or assigns
     * createOr([A, H]) to G.
     */
    @SuppressWarnings("unchecked")
    private void endFormula(String name, Map<String, Object> attribs) throws SAXException {
        com.draririo.albizia.store.Node child = createFormula(name, attribs);
        Map<String, Object> fatherAttribs = _elementsStack.getFirst();
        List<com.draririo.albizia.store.Node> childrenFormula = getFormulaChildren(fatherAttribs);
        if (childrenFormula != null) {
            childrenFormula.add(child);
        } else if ("define-gate".equals(getAttribut(fatherAttribs, "@Name"))) {
            com.draririo.albizia.store.Node father = (com.draririo.albizia.store.Node) fatherAttribs.get(AT_RESULT);
            if (father != null) {
                _store.assignDefinition(father, child);
            } else {
                error(INTERNAL_ERROR);
            }
        } else {
            // Any other enclosing element is an internal error, since startElement only lets
            // formulas open under define-gate or another formula.
            error(INTERNAL_ERROR);
        }
    }

    // cree une variable a partir de son type et de son nom.
    private com.draririo.albizia.store.Node createVariable(String name, Map<String, Object> attribs) throws SAXException {
        // evennement :

        // basic-event
        if ("basic-event".equals(name)) {
            // Returns the node for an event reference of the given kind, registering it on first
            // use. A name already in that kind's map is returned as is. A name absent there but
            // present in the store reports OPSA_EVENT_ALREADY_DEFINE, and otherwise the store
            // creates the node.
            String dataName = getIDName(attribs);
            com.draririo.albizia.store.Node node;
            node = _bevts.get(dataName);
            if (node != null) {
                return node;
            }
            // On regarde si l'evenement n'est pas déjà une variables
            node = _store.getVariables().get(dataName);
            // Here any existing store variable counts, whatever its flag, unlike the definition
            // checks in startElement.
            if (node != null) {
                error(com.draririo.albizia.Resources.formatMsg("OPSA_EVENT_ALREADY_DEFINE", dataName));
            }
            // On signale que l'on est entré dans la déclaration de la variables
            node = _store.findOrCreateVariable(dataName);
            // Registering here does not set the flag, and the definition checks look only at a
            // non-zero flag.
            _bevts.put(dataName, node); // on le traite Traiter
            return node;
        }
        // house-event
        if ("house-event".equals(name)) {
            // On regarde si l'evenement n'est pas déjà une variables
            String dataName = getIDName(attribs);
            com.draririo.albizia.store.Node node;
            node = _hevts.get(dataName);
            if (node != null) {
                return node;
            }
            node = _store.getVariables().get(dataName);
            if (node != null) {
                error(com.draririo.albizia.Resources.formatMsg("OPSA_EVENT_ALREADY_DEFINE", dataName));
            }
            // On signale que l'on est entré dans la déclaration de la variables
            node = _store.findOrCreateVariable(dataName);
            // Marque la définition comme faux par defaut
            _store.assignDefinition(node, _store.createFalse());
            // A referenced house event is false until its definition's constant says otherwise.
            _hevts.put(dataName, node); // on le traite
            return node;
        }
        // gate
        if ("gate".equals(name)) {
            // Gate references follow the same rule against _gates, so a gate may be referenced
            // before its define-gate.
            String dataName = getIDName(attribs);
            com.draririo.albizia.store.Node node;
            node = _gates.get(dataName);
            if (node != null) {
                return node;
            }
            // On regarde si l'evenement n'est pas déjà une variables
            node = _store.getVariables().get(dataName);
            if (node != null) {
                error(com.draririo.albizia.Resources.formatMsg("OPSA_EVENT_ALREADY_DEFINE", dataName));
            }
            // On signale que l'on est entré dans la déclaration de la variables
            node = _store.findOrCreateVariable(dataName);
            _gates.put(dataName, node); // On le traite
            return node;
        }

        // type d'evenemment non reconnuent
        error(com.draririo.albizia.Resources.formatMsg("OPSA_EVENT_UNKNOW_TYPE", name));
        // Reached when the kind is none of the three, for instance an event tag whose type
        // attribute names another kind.
        return null;
    }

    /**
     * Maps a closing formula tag to a store node. Constants and references map directly, and each
     * operator is built from the child nodes collected in its map's list under its own child-count
     * rule.
     */
    private com.draririo.albizia.store.Node createFormula(String name, Map<String, Object> attribs) throws SAXException {
        // constantes

        if ("constant".equals(name)) {
            boolean value = getBoolAttribut(attribs, "value");
            return (value) ? _store.createTrue() : _store.createFalse();
        }

        // evennement :
        if ("event".equals(name)) {
            // A generic event takes its kind from the type attribute, which must be basic-event,
            // house-event or gate.
            String type = getAttribut(attribs, "type");
            return createVariable(type, attribs);
        }

        // basic-event
        if ("basic-event".equals(name)) {
            return createVariable(name, attribs);
        }

        // house-event
        if ("house-event".equals(name)) {
            return createVariable(name, attribs);
        }

        // gate
        if ("gate".equals(name)) {
            return createVariable(name, attribs);
        }

        // gate logic
        if ("and".equals(name)) {
            // and, or, xor, iff, nand and nor each need at least one child.
            List<com.draririo.albizia.store.Node> sons = getFormulaChildren(attribs);
            if (sons != null) {
                if (sons.size() == 0) {
                    error(com.draririo.albizia.Resources.formatMsg("OPSA_GATE_CHILDREN", "<and>", ">0"));
                }
                return _store.createAnd(sons);
            } else {
                error(INTERNAL_ERROR);
            }
        } else if ("or".equals(name)) {
            List<com.draririo.albizia.store.Node> sons = getFormulaChildren(attribs);
            if (sons != null) {
                if (sons.size() == 0) {
                    error(com.draririo.albizia.Resources.formatMsg("OPSA_GATE_CHILDREN", "<or>", ">0"));
                }
                return _store.createOr(sons);
            } else {
                error(INTERNAL_ERROR);
            }
        } else if ("xor".equals(name)) {
            List<com.draririo.albizia.store.Node> sons = getFormulaChildren(attribs);
            if (sons != null) {
                if (sons.size() == 0) {
                    error(com.draririo.albizia.Resources.formatMsg("OPSA_GATE_CHILDREN", "<xor>", ">0"));
                }
                return _store.createXor(sons);
            } else {
                error(INTERNAL_ERROR);
            }
        } else if ("iff".equals(name)) {
            List<com.draririo.albizia.store.Node> sons = getFormulaChildren(attribs);
            if (sons != null) {
                if (sons.size() == 0) {
                    error(com.draririo.albizia.Resources.formatMsg("OPSA_GATE_CHILDREN", "<iff>", ">0"));
                }
                return _store.createIff(sons);
            } else {
                error(INTERNAL_ERROR);
            }
        } else if ("nand".equals(name)) {
            List<com.draririo.albizia.store.Node> sons = getFormulaChildren(attribs);
            if (sons != null) {
                if (sons.size() == 0) {
                    error(com.draririo.albizia.Resources.formatMsg("OPSA_GATE_CHILDREN", "<nand>", ">0"));
                }
                return _store.createNAnd(sons);
            } else {
                error(INTERNAL_ERROR);
            }
        } else if ("nor".equals(name)) {
            List<com.draririo.albizia.store.Node> sons = getFormulaChildren(attribs);
            if (sons != null) {
                if (sons.size() == 0) {
                    error(com.draririo.albizia.Resources.formatMsg("OPSA_GATE_CHILDREN", "<nor>", ">0"));
                }
                return _store.createNOr(sons);
            } else {
                error(INTERNAL_ERROR);
            }
        } else if ("atleast".equals(name)) {
            // atleast reads min as a long and accepts 1 up to Integer.MAX_VALUE - 1, so the cast
            // to int below fits. It needs at least min children: min=2 with three children passes.
            long min = getLongAttribut(attribs, "min");
            if (min <= 0 || min >= Integer.MAX_VALUE) {
                error(com.draririo.albizia.Resources.formatMsg("OPSA_GATE_ATLEAST_MIN"));
            }

            List<com.draririo.albizia.store.Node> sons = getFormulaChildren(attribs);
            if (sons != null) {
                if (sons.size() < min) {
                    error(com.draririo.albizia.Resources.formatMsg("OPSA_GATE_CHILDREN", "<atleast min=" + min + ">", ">=" + min));
                }
                return _store.createAtLeast(sons, (int) min);
            } else {
                error(INTERNAL_ERROR);
            }
        } else if ("cardinality".equals(name)) {
            // cardinality needs 1 <= min <= max, both below Integer.MAX_VALUE, and at least max
            // children: min=1 and max=3 with two children fails with >=3.
            long min = getLongAttribut(attribs, "min");
            if (min <= 0 || min >= Integer.MAX_VALUE) {
                error(com.draririo.albizia.Resources.formatMsg("OPSA_GATE_ATLEAST_MIN"));
            }
            long max = getLongAttribut(attribs, "max");
            if (max <= 0 || max >= Integer.MAX_VALUE) {
                error(com.draririo.albizia.Resources.formatMsg("OPSA_GATE_CARD_MAX"));
            }
            if (max < min) {
                error(com.draririo.albizia.Resources.formatMsg("OPSA_GATE_CARD_MIN_MAX", min, max));
            }

            List<com.draririo.albizia.store.Node> sons = getFormulaChildren(attribs);
            if (sons != null) {
                if (sons.size() < max) {
                    error(com.draririo.albizia.Resources.formatMsg("OPSA_GATE_CHILDREN", "<cardinality ... max=" + max + ">", ">=" + max));
                }
                return _store.createCardinality(sons, (int) min, (int) max);
            } else {
                error(INTERNAL_ERROR);
            }
        } else if ("not".equals(name)) {
            // not takes exactly one child and is built with createMinus.
            List<com.draririo.albizia.store.Node> sons = getFormulaChildren(attribs);
            if (sons != null) {
                if (sons.size() != 1) {
                    error(com.draririo.albizia.Resources.formatMsg("OPSA_GATE_CHILDREN", "<not>", "=1"));
                }
                return _store.createMinus(sons);
            } else {
                error(INTERNAL_ERROR);
            }
        } else if ("imply".equals(name)) {
            // imply needs exactly two children, and ite below needs exactly three.
            List<com.draririo.albizia.store.Node> sons = getFormulaChildren(attribs);
            if (sons != null) {
                if (sons.size() != 2) {
                    error(com.draririo.albizia.Resources.formatMsg("OPSA_GATE_CHILDREN", "<imply>", "=2"));
                }
                return _store.createImply(sons);
            } else {
                error(INTERNAL_ERROR);
            }
        } else if ("ite".equals(name)) {
            List<com.draririo.albizia.store.Node> sons = getFormulaChildren(attribs);
            if (sons != null) {
                if (sons.size() != 3) {
                    error(com.draririo.albizia.Resources.formatMsg("OPSA_GATE_CHILDREN", "<ite>", "=3"));
                }
                return _store.createIte(sons);
            } else {
                error(INTERNAL_ERROR);
            }
        } else if ("exists".equals(name)) {
            // exists and forall each need at least two children.
            List<com.draririo.albizia.store.Node> sons = getFormulaChildren(attribs);
            if (sons != null) {
                if (sons.size() < 2) {
                    error(com.draririo.albizia.Resources.formatMsg("OPSA_GATE_CHILDREN", "<exists>", ">=2"));
                }
                return _store.createExists(sons);
            } else {
                error(INTERNAL_ERROR);
            }
        } else if ("forall".equals(name)) {
            List<com.draririo.albizia.store.Node> sons = getFormulaChildren(attribs);
            if (sons != null) {
                if (sons.size() < 2) {
                    error(com.draririo.albizia.Resources.formatMsg("OPSA_GATE_CHILDREN", "<forall>", ">=2"));
                }
                return _store.createForAll(sons);
            } else {
                error(INTERNAL_ERROR);
            }
        }

        // type d'evenemment non reconnuent
        error(com.draririo.albizia.Resources.formatMsg("OPSA_EVENT_UNKNOW_FORMULA", name));
        // Reached for any formula name without a branch above.
        return null;
    }
}

package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.parser.openpsa.HandlerAbstract.DataElt;
import com.draririo.albizia.Resources;
import com.draririo.albizia.parser.ConstantOPSA;
import com.draririo.albizia.store.Node;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Parses one formula element and builds its Node when the element closes. Each nested formula
 * element gets its own handler from the factory, so the tree is built bottom-up from the innermost
 * elements.
 */
class HandlerEltFormula extends HandlerEltDefaultOPSA
    implements ConstantOPSA
{ ///////////////////////////////////////////////////////////////////////////////////
    // HandlerEltFormula()
    //
    public HandlerEltFormula(HandlerOPSA owner) {
        super(owner);
    }// end HandlerEltFormula()

    Node               _formula;
    List<Node>         _childrenFormula;

    ///////////////////////////////////////////////////////////////////////////////////
    /// le start de l'element courant s'effectue ici
    public HandlerElement startWith(DataElt elt)
            throws SAXException
    {
        // Clears the state left by a previous use, because HandlerEltGate reuses one instance of
        // this handler for each formula.
        reset();

        // A fresh list for each formula, so operands collected for one element never carry over
        // into the next.
        _childrenFormula = new ArrayList<Node>();
        _formula = null;

        return this;
    }

    public Node getFormula() {
        return _formula;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void startPrivateElt(DataElt elt)
            throws SAXException
    {
        final String eltName = elt.getName();

        // Only names accepted by isKeywordFormula start a nested handler. Any other child goes to
        // treatUnknowElement.
        if (isKeywordFormula(eltName)) {
            // traitement du fils gere autonomement
            _child = getFactory().createHEltFormula().startWith(elt);
        }
        else {
            treatUnknowElement(elt.getName());
        }// end if (...
    }// end startPrivateElt()

    ///////////////////////////////////////////////////////////////////////////////////
    public void endElt(DataElt elt)
            throws SAXException
    {
        endElt(); // traiter par overloading

        // While a nested handler is open, end tags go to it. Only when no child is pending does an
        // end tag close this element, and _formula == null keeps the formula from being built
        // twice.
        if (_child != null) {
            // traiter par le fils...
            _child.endElt(elt);
            // If the child has not finished, the end tag belonged to an element deeper down, so
            // there is no result to collect yet.
            if (!_child.isFinnish()) {
                return;
            }

            // The cast holds because _child is only set from createHEltFormula(). Operands are
            // appended in document order, and imply and ite depend on that order.
            _childrenFormula.add(((HandlerEltFormula) _child).getFormula());

            // Clearing the child lets the next sibling start its own nested handler.
            _child = null;
        }
        else if (isFinnish() && _formula == null) {
            // plus de traitement en cours... je traite...
            _formula = createFormula(elt);
        }// end if (...
    }// end endElt()

    /**
     * Left empty on purpose, because endElt does all the closing work for this handler.
     */
    @Override
    protected void endPrivateElt(DataElt elt)
            throws SAXException
    {
    }// end endPrivateElt()

    /**
     * Every name accepted here needs a matching branch in createFormula, or it ends at
     * OPSA_EVENT_UNKNOW_FORMULA. HandlerEltGate also uses this to decide when to start a formula.
     */
    public boolean isKeywordFormula(String name) {
        if ("constant".equals(name)) {
            return true;
        } // end if ( EVENT_
        if ("event".equals(name)) {
            return true;
        } // end if ( EVENT_
        if ("basic-event".equals(name)) {
            return true;
        } // end if ( EVENT_
        if ("house-event".equals(name)) {
            return true;
        } // end if ( EVENT_
        if ("gate".equals(name)) {
            return true;
        } // end if ( EVENT_

        if ("and".equals(name)) {
            return true;
        } // end if ( GATE_AND
        if ("or".equals(name)) {
            return true;
        } // end if ( GATE_OR
        if ("not".equals(name)) {
            return true;
        } // end if ( GATE_MINUS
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
        if ("exists".equals(name)) {
            return true;
        }
        if ("forall".equals(name)) {
            return true;
        }

        return false;
    }// end isKeywordFormula()

    private List<Node> getFormulaChildren() {
        return _childrenFormula;
    }// end getFormulaChildren()

    /**
     * Checks the operand count required by each operator and then asks the store for the node. The
     * constant, event, basic-event, house-event and gate elements take no operands.
     */
    private Node createFormula(DataElt elt)
            throws SAXException
    {
        List<Node> sons = this.getFormulaChildren();

        final String name = elt.getName();

        // A constant is read from its boolean value attribute and becomes the store's TRUE or
        // FALSE node.
        if ("constant".equals(name)) {
            if (sons.size() == 0) {
                //				<constant value="bool" />
                boolean value = elt.getBoolAttribut("value");
                return value ? getStore().createTrue() : getStore().createFalse();
            }
            error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<constant>", "=0"));
        }
        else if ("event".equals(name)) {
            // For a generic event, the type attribute rather than the element name decides the
            // kind of variable that is created.
            if (sons.size() == 0) {
                //				<event id="nom_var" type="valeur   /> 
                //					valeur = "basic-event","house-event","gate" 
                final String type = elt.getAttribut("type");
                return createVariable(type, elt);
            }
            error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<event>", "=0"));
        }
        else if ("basic-event".equals(name)) {
            //	<basic-event id="nom_var" />
            if (sons.size() != 0) {
                error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<basic-event>", "=0"));
            }
            return createVariable(name, elt);
        }
        else if ("house-event".equals(name)) {
            //	<house-event id="nom_var" />
            if (sons.size() != 0) {
                error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<house-event>", "=0"));
            }
            return createVariable(name, elt);
        }
        else if ("gate".equals(name)) {
            //	<gate id="nom_var" />
            if (sons.size() != 0) {
                error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<gate>", "=0"));
            }
            return createVariable(name, elt);
        }
        else if ("and".equals(name)) {
            //				<!ELEMENT and (#PCDATA | %event)*>
            // assertion les enfants sont deja valide
            if (sons.size() == 0) {
                error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<and>", ">0"));
            }
            return getStore().createAnd(sons);
        }
        else if ("or".equals(name)) {
            //				<!ELEMENT or (#PCDATA | %event)*>
            // assertion les enfants sont deja valide
            if (sons.size() == 0) {
                error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<or>", ">0"));
            }
            return getStore().createOr(sons);
        }
        else if ("xor".equals(name)) {
            //				<!ELEMENT xor (#PCDATA | %event)*>
            // assertion les enfants sont deja valide
            if (sons.size() == 0) {
                error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<xor>", ">0"));
            }
            return getStore().createXor(sons);
        }
        else if ("iff".equals(name)) {
            //				<!ELEMENT iff (#PCDATA | %event)*>
            // assertion les enfants sont deja valide
            if (sons.size() == 0) {
                error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<iff>", ">0"));
            }
            return getStore().createIff(sons);
        }
        else if ("nand".equals(name)) {
            //				<!ELEMENT nand (#PCDATA | %event)*>
            // assertion les enfants sont deja valide
            if (sons.size() == 0) {
                error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<nand>", ">0"));
            }
            return getStore().createNAnd(sons);
        }
        else if ("nor".equals(name)) {
            //				<!ELEMENT nor (#PCDATA | %event)*>
            // assertion les enfants sont deja valide
            if (sons.size() == 0) {
                error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<nor>", ">0"));
            }
            return getStore().createNOr(sons);
        }
        else if ("atleast".equals(name)) {
            //				<!ELEMENT atleast (#PCDATA | %event)*> min ( 0<min<=sons )
            // assertion les enfants sont deja valide
            final long min = elt.getLongAttribut("min");
            // min must lie between 1 and Integer.MAX_VALUE - 1 so that the (int) cast below keeps
            // its value. For example, a min of 3000000000 is rejected here.
            if (min <= 0 || min >= Integer.MAX_VALUE) {
                error(Resources.formatMsg("OPSA_GATE_ATLEAST_MIN"));
            }

            // For example, min=2 with 3 operands is accepted, while min=4 with 3 operands is
            // reported.
            if (sons.size() < min) {
                error(
                    Resources.formatMsg("OPSA_GATE_CHILDREN", "<atleast min=" + min + ">", ">=" + min));
            }
            return getStore().createAtLeast(sons, (int) min);
        }
        else if ("cardinality".equals(name)) {
            //				<!ELEMENT cardinality (#PCDATA | %event)*> 0<min<=max<=sons
            // assertion les enfants sont deja valide
            final long min = elt.getLongAttribut("min");
            if (min <= 0 || min >= Integer.MAX_VALUE) {
                error(Resources.formatMsg("OPSA_GATE_ATLEAST_MIN"));
            }

            final long max = elt.getLongAttribut("max");
            if (max <= 0 || max >= Integer.MAX_VALUE) {
                error(Resources.formatMsg("OPSA_GATE_CARD_MAX"));
            }

            // The full rule is 0 < min <= max <= operand count. For example, min=1 and max=3 need
            // at least 3 operands, and min=3 with max=2 is reported.
            if (max < min) {
                error(Resources.formatMsg("OPSA_GATE_CARD_MIN_MAX", min, max));
            }

            if (sons.size() < max) {
                error(Resources.formatMsg(
                    "OPSA_GATE_CHILDREN", "<cardinality ... max=" + max + ">", ">=" + max));
            }
            return getStore().createCardinality(sons, (int) min, (int) max);
        }
        else if ("not".equals(name)) {
            //				<!ELEMENT not (#PCDATA | %event)>
            // 1 enfant exact !!!
            if (sons.size() != 1) {
                error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<not>", "=1"));
            }
            return getStore().createMinus(sons);
        }
        else if ("imply".equals(name)) {
            //				<!ELEMENT imply (#PCDATA | %event)*>
            // assertion les enfants sont deja valide
            // 2 enfants exactement !!!
            if (sons.size() != 2) {
                error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<imply>", "=2"));
            }
            return getStore().createImply(sons);
        }
        else if ("ite".equals(name)) {
            //				<!ELEMENT ite (#PCDATA | %event)*>
            // if then else
            // assertion les enfants sont deja valide
            // 3 enfants exactement !!!
            if (sons.size() != 3) {
                error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<ite>", "=3"));
            }
            return getStore().createIte(sons);
        }
        else if ("exists".equals(name)) {
            //				<!ELEMENT exists (#PCDATA | %event)*>
            // au moins 2 enfants !!!
            if (sons.size() < 2) {
                error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<exists>", ">=2"));
            }
            return getStore().createExists(sons);
        }
        else if ("forall".equals(name)) {
            //				<!ELEMENT forall (#PCDATA | %event)*>
            // au moins 2 enfants !!!
            if (sons.size() < 2) {
                error(Resources.formatMsg("OPSA_GATE_CHILDREN", "<forall>", ">=2"));
            }
            return getStore().createForAll(sons);
        }

        // Reached only by a name that matches none of the branches above.
        error(Resources.formatMsg("OPSA_EVENT_UNKNOW_FORMULA", name));
        return null; // pour la compilation
    }// end createFormula()

} // end HandlerEltFormula

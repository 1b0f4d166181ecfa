/*
 * Loads OPSA models that carry FT9-specific data in names ending with "@ft9'". While parsing, it
 * supplies a factory whose fault-tree handler skips define-attribute and define-RBD blocks and
 * whose CCF handler renumbers level factors. At endDocument it drops placeholder nodes and removes
 * or renames the null event. finalizeStore then turns "@ft9'" attributes on parameters, nodes and
 * CCFs into "@Albizia'" attributes. It also parses embedded ARALIA law text, applies the collected
 * renames and finally deletes placeholder parameters, reporting problems to the error handler it
 * is given.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.api.AlbiError;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiParameter;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionBuiltIn;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.parser.BasicLexer;
import com.draririo.albizia.parser.ConstantFT9;
import com.draririo.albizia.parser.aralia.AraliaParser;
import com.draririo.albizia.parser.aralia.UtilityLawParser;
import com.draririo.albizia.store.CCF;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.SemanticError;
import com.draririo.albizia.store.Store;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * <code>HandlerOPSAFT9</code> is a handler SAX for a OPSA model of ARALIA shop.
 */
public class HandlerOPSAFT9 extends HandlerOPSA implements ConstantFT9 {

        public HandlerOPSAFT9(Store store, String locatorDesc, AlbiErrorHandler hError) {
                super(store, locatorDesc, hError);
        }

        /* *** *** *** *** *** factory *** *** *** *** *** *** *** *** *** *** */

        @Override
        protected HandlerFactoryElt createFactory() {
                // Only the fault tree and CCF handlers differ for FT9. All other elements
                // use the base handlers.
                return new HandlerFactoryEltFT9(this);
        }

        /**
         * This is an inner class, so each instance is tied to an outer handler. It overrides only
         * the fault-tree and CCF creators; every other element uses the base handlers.
         */
        class HandlerFactoryEltFT9 extends HandlerFactoryElt {

                HandlerFactoryEltFT9(HandlerOPSAFT9 owner) {
                        super(owner);
                }

                @Override
                public HandlerElement createHEltFaultTree() {
                        return new HandlerEltFaultTreeFT9(_owner);
                }

                @Override
                public HandlerElement createHEltCCF() {
                        // An anonymous subclass that changes only how a level read from the file
                        // is mapped to the CCF's level index.
                        return new HandlerEltCCF(_owner) {

                                @Override
                                protected int convertLevelFactor(CCF ccf, int level) throws SAXException {
                                        // BETA and BETAMod always get level 1, whatever was read.
                                        // MGL shifts the level by two and any other model by one.
                                        // For example, MGL level 1 becomes 3, ALPHA level 1
                                        // becomes 2, and BETA level 5 becomes 1.
                                        switch (ccf.getModel()) {
                                        case BETA:
                                        case BETAMod:
                                                level = 1;
                                                break;
                                        case MGL:
                                                level += 2;
                                                break;
                                        default:
                                                level += 1;
                                        }
                                        return level;
                                }
                        };
                }

        }

        /* *** *** *** *** *** FaultTree *** *** *** *** *** *** *** *** *** *** */

        enum StateFaultTreeFT9 {
                /**
                 * DEFAULT passes elements through. ATTRIBUTE and RBD mean the handler is inside a
                 * define-attribute or define-RBD block whose content is discarded.
                 */
                DEFAULT, ATTRIBUTE, RBD
        }

        class HandlerEltFaultTreeFT9 extends HandlerEltFaultTree {

                /**
                 * Each fault-tree handler instance keeps its own state, starting in DEFAULT.
                 */
                StateFaultTreeFT9 _state = StateFaultTreeFT9.DEFAULT;

                HandlerEltFaultTreeFT9(HandlerOPSA owner) {
                        super(owner);
                }

                @Override
                protected void startPrivateElt(DataElt elt) throws SAXException {
                        // Outside DEFAULT, every start event is swallowed, including nested
                        // define-attribute or define-RBD elements, which leave the state
                        // unchanged.
                        if (_state == StateFaultTreeFT9.DEFAULT) {
                                String eltName = elt.getName();
                                // The block's own start tag is not passed to the base handler
                                // either, so the base handler never sees the block at all.
                                if ("define-attribute".equals(eltName)) {
                                        _state = StateFaultTreeFT9.ATTRIBUTE;
                                        return;
                                }
                                if ("define-RBD".equals(eltName)) {
                                        _state = StateFaultTreeFT9.RBD;
                                        return;
                                }
                                super.startPrivateElt(elt);
                        }
                        // else ignore all elements
                }

                @Override
                public void endElt(DataElt elt) throws SAXException {
                        // While inside a skipped block, end events are swallowed. The first end
                        // tag whose name matches the block's own element returns the state to
                        // DEFAULT.
                        if (_state == StateFaultTreeFT9.DEFAULT) {
                                super.endElt(elt);
                        } else {
                                String eltName = elt.getName();
                                if (_state == StateFaultTreeFT9.ATTRIBUTE) {
                                        if ("define-attribute".equals(eltName)) {
                                                _state = StateFaultTreeFT9.DEFAULT;
                                        }
                                } else if (_state == StateFaultTreeFT9.RBD) {
                                        if ("define-RBD".equals(eltName)) {
                                                _state = StateFaultTreeFT9.DEFAULT;
                                        }
                                }
                        }
                }

        }

        /* *** *** *** *** *** Store after load *** *** *** *** *** *** *** *** *** *** */

        private void removeNode(String name) {
                // Clears the definition of a node that has children, which cuts its links to them.
                // The node is removed only if no parent still refers to it, so a referenced
                // placeholder stays in the store without a definition.
                Node removeNode = _store.getVariable(name);
                if (removeNode != null) {
                        if (removeNode.getChildrenNumber() > 0) {
                                _store.assignDefinition(removeNode, null);
                        }
                        if (removeNode.getParentsNumber() == 0) {
                                _store.removeVariable(removeNode);
                        }
                }
        }

        @Override
        public void endDocument() throws SAXException {
                /* remove default-event or default-gate */
                removeNode("'default-basic-event@ft9'");
                // Each placeholder is handled on its own. A name that is absent from the store is
                // skipped.
                removeNode("'default-house-event@ft9'");
                removeNode("'default-gate@ft9'");
                /* isolate null-event */
                Node nullEvt = _store.getVariable("'null-event@ft9'");
                if (nullEvt != null && nullEvt.getChildrenNumber() == 0) {
                        if (nullEvt.getParentsNumber() == 0) {
                                _store.removeVariable(nullEvt);
                        } else {
                                _store.renameVariable(nullEvt, "'Null@Albizia'");
                        }
                }
                // The store is cleaned up before the inherited end-of-document handling runs.
                super.endDocument();
        }

        /* *** *** *** *** *** parameter *** *** *** *** *** *** *** *** *** *** */

        /**
         * Convert attribute in parameter
         * 
         * @param param
         *                parameter
         * @param renameParams
         *                list of node to rename
         * @return true if the parameter must be deleted
         */
        private boolean convertParameterAttributes(AlbiParameter param, Map<AlbiParameter, String> renameParams) {
                // Returns true for 'default-parameter@ft9' and for names of the form
                // 'local-basic-event.…@ft9', checked before the attributes are read. The
                // attributes of such parameters are therefore left unconverted.
                String paramName = param.getName();
                if ("'default-parameter@ft9'".equals(paramName)) {
                        return true;
                }
                if (paramName.startsWith("'local-basic-event.") && paramName.endsWith("@ft9'"))
                        return true;
                if (param.getAttributes() == null)
                        return false;
                Map<String, String> addAttrs = new LinkedHashMap<String, String>();
                // Each key ending with "@ft9'" is removed through the iterator, because removing
                // it directly from the map while looping would throw
                // ConcurrentModificationException. New keys go into addAttrs and are merged only
                // after the loop, for the same reason.
                for (Iterator<Map.Entry<String, String>> iAttrs = param.getAttributes().entrySet().iterator(); iAttrs.hasNext();) {
                        Map.Entry<String, String> attr = iAttrs.next();
                        String name = attr.getKey();
                        String value = attr.getValue();
                        if (!name.endsWith("@ft9'"))
                                continue;
                        iAttrs.remove();
                        if ("'parameter-type@ft9'".equals(name)) {
                                String type = null;
                                // Only the six listed type values are copied to 'Type@Albizia',
                                // unchanged. Any other value is dropped along with its attribute.
                                if ("other".equals(value)) {
                                        type = "other";
                                } else if ("probability".equals(value)) {
                                        type = "probability";
                                } else if ("rate".equals(value)) {
                                        type = "rate";
                                } else if ("duration".equals(value)) {
                                        type = "duration";
                                } else if ("factor".equals(value)) {
                                        type = "factor";
                                } else if ("boolean".equals(value)) {
                                        type = "boolean";
                                }
                                if (type != null) {
                                        addAttrs.put("'Type@Albizia'", type);
                                }
                        } else if ("'parameter-shortcut@ft9'".equals(name)) {
                                // Boolean.parseBoolean is true only for "true", ignoring case, so
                                // values such as "yes" or "1" add no 'Macro@Albizia' entry.
                                if (Boolean.parseBoolean(value)) {
                                        addAttrs.put("'Macro@Albizia'", "true");
                                }
                        } else if ("'datasrc-userflag@ft9'".equals(name)) {
                                if (Boolean.parseBoolean(value)) {
                                        addAttrs.put("'Flag@Albizia'", "true");
                                }
                        } else if ("'local-name@ft9'".equals(name) && value.length() > 0) {
                                renameParams.put(param, value);
                        }
                }
                // putAll replaces any 'Type@Albizia', 'Macro@Albizia' or 'Flag@Albizia' entry that
                // was already present.
                param.getAttributes().putAll(addAttrs);
                return false;
        }

        /* *** *** *** *** *** node *** *** *** *** *** *** *** *** *** *** */

        private void convertBasicEventAttributes(AlbiNode node, AlbiErrorHandler hError, Map<AlbiNode, String> renameNodes) {
                // A node without attributes is left unchanged, and so is its distribution.
                if (node.getAttributes() == null)
                        return;
                Map<String, String> addAttrs = new LinkedHashMap<String, String>();
                for (Iterator<Map.Entry<String, String>> iAttrs = node.getAttributes().entrySet().iterator(); iAttrs.hasNext();) {
                        Map.Entry<String, String> attr = iAttrs.next();
                        String name = attr.getKey();
                        String value = attr.getValue();
                        if (!name.endsWith("@ft9'"))
                                continue;
                        iAttrs.remove();
                        if ("'basic-event-symbol@ft9'".equals(name)) {
                                String type = null;
                                // FT9 symbols are mapped to Albizia names: basic-event to "basic",
                                // non-basic-event to "default", dormant-failure to "dormant",
                                // while "expand" and "condition" keep their spelling. An unknown
                                // symbol adds no type.
                                if ("basic-event".equals(value)) {
                                        type = "basic";
                                } else if ("non-basic-event".equals(value)) {
                                        type = "default";
                                } else if ("expand".equals(value)) {
                                        type = "expand";
                                } else if ("dormant-failure".equals(value)) {
                                        type = "dormant";
                                } else if ("condition".equals(value)) {
                                        type = "condition";
                                }
                                if (type != null) {
                                        addAttrs.put("'Type@Albizia'", type);
                                }
                        } else if ("'datasrc-userflag@ft9'".equals(name)) {
                                if (Boolean.parseBoolean(value)) {
                                        addAttrs.put("'Flag@Albizia'", "true");
                                }
                        } else if ("'aralia-export@ft9'".equals(name)) {
                                // convert distribution (log) to node
                                AlbiExpression distribution = node.getDistribution();
                                // Strips one pair of enclosing single quotes, so "'X'" becomes
                                // "X". A value with a quote at only one end is kept as it is.
                                if (value.startsWith("'") && value.endsWith("'")) {
                                        value = value.substring(1, value.length() - 1);
                                }
                                // An existing built-in distribution is kept unless the exported
                                // law starts with the BTI export name. The attribute has already
                                // been removed, so a skipped export is lost.
                                if (distribution != null && (distribution instanceof ExpressionBuiltIn)
                                                && !value.startsWith(ExpressionBuiltIn.Type.BTI.getExportName()))
                                        continue; // conflict with another distribution without BTI flag

                                // A separate error handler gathers the ARALIA parse errors. This
                                // lets any error stop the distribution from being replaced, and
                                // each error is then added to the caller's handler wrapped in a
                                // DelegateError.
                                AlbiErrorHandler hErrorDag = new AlbiErrorHandler();
                                AlbiExpression distrib = (AlbiExpression) _store.loadStreamSpecific(AlbiStore.Format.ARALIA,
                                                new StringReader(value), "Internal-Law[" + node.getName() + "]", hErrorDag,
                                                (short) AraliaParser.START_LAW);
                                if (hErrorDag.withError()) {
                                        for (Iterator<AlbiError> iError = hErrorDag.iterator(); iError.hasNext();) {
                                                AlbiError err = iError.next();
                                                hError.addError(new DelegateError(Resources.formatMsg(
                                                                                "OPSAEXT_FT9_DELEGATE_LOG_EXPORT", "'aralia-export@ft9'"), err, false));
                                        }
                                } else if (distrib != null) {
                                        ((Node) node).setDistribution((Expression) distrib);
                                }
                        } else if ("'local-name@ft9'".equals(name) && value.length() > 0) {
                                renameNodes.put(node, value);
                        }
                }
                node.getAttributes().putAll(addAttrs);
        }

        private void convertNodeAttributes(AlbiNode node, Map<AlbiNode, String> renameNodes) {
                if (node.getAttributes() == null)
                        return;
                Map<String, String> addAttrs = new LinkedHashMap<String, String>();
                for (Iterator<Map.Entry<String, String>> iAttrs = node.getAttributes().entrySet().iterator(); iAttrs.hasNext();) {
                        Map.Entry<String, String> attr = iAttrs.next();
                        String name = attr.getKey();
                        String value = attr.getValue();
                        if (!name.endsWith("@ft9'"))
                                continue;
                        iAttrs.remove();
                        if ("'datasrc-userflag@ft9'".equals(name)) {
                                if (Boolean.parseBoolean(value)) {
                                        addAttrs.put("'Flag@Albizia'", "true");
                                }
                        } else if ("'local-name@ft9'".equals(name) && value.length() > 0) {
                                renameNodes.put(node, value);
                        }
                }
                node.getAttributes().putAll(addAttrs);
        }

        /* *** *** *** *** *** ccf *** *** *** *** *** *** *** *** *** *** */

        private void convertCCFAttributes(AlbiCCF ccf, AlbiErrorHandler hError, Map<AlbiCCF, String> renameCCFs) {
                // Before the attributes are converted, trailing level factors above the member
                // count are trimmed. MGL drops constant factors equal to 1 and ALPHA drops
                // constants equal to 0. For example, an MGL CCF with three members and constant 1
                // factors at levels 4 and 5 loses level 5 and then level 4, and stops at level 3
                // because 3 is not greater than 3.
                switch (ccf.getModel()) {
                case MGL: {
                        if (ccf.getModelFactors().isEmpty())
                                break;
                        int nbrMembers = ccf.getMembers().size();
                        // The last level is read again after each removal. The loop stops at the
                        // first factor that is not a constant or not equal to 1.
                        for (int lastLevel = ccf.getModelLastLevelFactor(); lastLevel > nbrMembers; lastLevel = ccf
                                        .getModelLastLevelFactor()) {
                                AlbiExpression factor = ccf.getModelFactor(lastLevel);
                                if (!(factor instanceof ExpressionConstant) || factor.getValue() != 1) {
                                        break;
                                }
                                ((CCF) ccf).getFactors().remove(Integer.valueOf(lastLevel));
                        }
                        break;
                }
                case ALPHA: {
                        // With no factors, trimming is skipped for this model.
                        if (ccf.getModelFactors().isEmpty())
                                break;
                        int nbrMembers = ccf.getMembers().size();
                        for (int lastLevel = ccf.getModelLastLevelFactor(); lastLevel > nbrMembers; lastLevel = ccf
                                        .getModelLastLevelFactor()) {
                                AlbiExpression factor = ccf.getModelFactor(lastLevel);
                                if (!(factor instanceof ExpressionConstant) || factor.getValue() != 0) {
                                        break;
                                }
                                ((CCF) ccf).getFactors().remove(Integer.valueOf(lastLevel));
                        }
                        break;
                }
                default:
                        break;
                }
                if (ccf.getAttributes() == null)
                        return;
                Map<String, String> addAttrs = new LinkedHashMap<String, String>();
                for (Iterator<Map.Entry<String, String>> iAttrs = ccf.getAttributes().entrySet().iterator(); iAttrs.hasNext();) {
                        Map.Entry<String, String> attr = iAttrs.next();
                        String name = attr.getKey();
                        String value = attr.getValue();
                        if (!name.endsWith("@ft9'"))
                                continue;
                        iAttrs.remove();
                        if ("'datasrc-userflag@ft9'".equals(name)) {
                                if (Boolean.parseBoolean(value)) {
                                        addAttrs.put("'Flag@Albizia'", "true");
                                }
                        } else if ("'aralia-export@ft9'".equals(name)) {
                                // convert distribution (model with level factor) to node
                                AlbiExpression distribution = ccf.getDistribution(AlbiCCF.TypeOfDistribution.DEFAULT);
                                if (value.startsWith("'") && value.endsWith("'")) {
                                        value = value.substring(1, value.length() - 1);
                                }
                                // Unlike the basic-event case, a built-in distribution only blocks
                                // the export when it also reports itself compatible with FT9.
                                if (distribution != null && (distribution instanceof ExpressionBuiltIn)
                                                && ((ExpressionBuiltIn) distribution).isCompatible(AlbiStore.Format.FT9)
                                                && !value.startsWith(ExpressionBuiltIn.Type.BTI.getExportName()))
                                        continue; // conflict with another distribution without BTI flag
                                // The FT9 CCF model text is first read by CCFModelArlShop. Only
                                // when that succeeds is its law text parsed as ARALIA; otherwise a
                                // SemanticError naming the CCF and the raw text is recorded.
                                BasicLexer lex = new BasicLexer(value);
                                UtilityLawParser.CCFModelArlShop ccfmodel = new UtilityLawParser.CCFModelArlShop();
                                if (ccfmodel.parse(lex)) {
                                        AlbiErrorHandler hErrorDag = new AlbiErrorHandler();
                                        AlbiExpression distrib = (AlbiExpression) _store.loadStreamSpecific(AlbiStore.Format.ARALIA,
                                                        new StringReader(ccfmodel.getLaw()), "ParseLaw[" + ccf.getName() + "]", hErrorDag,
                                                        (short) AraliaParser.START_LAW);
                                        if (hErrorDag.withError()) {
                                                for (Iterator<AlbiError> iError = hErrorDag.iterator(); iError.hasNext();) {
                                                        AlbiError err = iError.next();
                                                        hError.addError(new DelegateError(Resources.formatMsg(
                                                                                        "OPSAEXT_FT9_DELEGATE_LOG_EXPORT", "'aralia-export@ft9'"), err, false));
                                                }
                                        } else if (distrib != null) {
                                                ((CCF) ccf).setDistribution(AlbiCCF.TypeOfDistribution.DEFAULT, (Expression) distrib);
                                        }
                                } else {
                                        hError.addError(new SemanticError(ccf.getName(), "Error during parse FT9 model CCF: " + value, true));
                                }
                        } else if ("'local-name@ft9'".equals(name) && value.length() > 0) {
                                renameCCFs.put(ccf, value);
                        }
                }
                ccf.getAttributes().putAll(addAttrs);
        }

        /* *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** */

        public void finalizeStore(AlbiErrorHandler hError) {
                // Each store collection is copied before the loop, because renames and removals
                // change the store while the conversion is still running.
                Collection<AlbiParameter> removeParams = new ArrayList<AlbiParameter>();
                Map<AlbiParameter, String> renameParams = new HashMap<AlbiParameter, String>();
                Collection<AlbiParameter> parameters = new ArrayList<AlbiParameter>(_store.getParameters().values());
                for (AlbiParameter param : parameters) {
                        if (convertParameterAttributes(param, renameParams)) {
                                removeParams.add(param);
                        }
                }
                // Renames are applied in one call per kind. A non-null return names a conflicting
                // name, and only that single name is reported.
                if (renameParams.size() > 0) {
                        String conflictName = getStore().renameParameters(renameParams);
                        if (conflictName != null) {
                                hError.addError(new SemanticError(conflictName, "Conflict name during rename parameters: " + conflictName, true));
                        }
                }
                Map<AlbiNode, String> renameNodes = new HashMap<AlbiNode, String>();
                Collection<AlbiNode> nodes = new ArrayList<AlbiNode>(_store.getVariables().values());
                for (AlbiNode node : nodes) {
                        // Leaf nodes go through the basic-event conversion, which can also replace
                        // their distribution. All other nodes get only the flag and local-name
                        // conversion.
                        if (node.isLeaf()) {
                                convertBasicEventAttributes(node, hError, renameNodes);
                        } else {
                                convertNodeAttributes(node, renameNodes);
                        }
                }
                if (renameNodes.size() > 0) {
                        String conflictName = getStore().renameVariables(renameNodes);
                        if (conflictName != null) {
                                hError.addError(new SemanticError(conflictName, "Conflict name during rename variables: " + conflictName, true));
                        }
                }
                Map<AlbiCCF, String> renameCCFs = new HashMap<AlbiCCF, String>();
                Collection<AlbiCCF> ccfs = new ArrayList<AlbiCCF>(_store.getCCFs().values());
                for (AlbiCCF ccf : ccfs) {
                        convertCCFAttributes(ccf, hError, renameCCFs);
                }
                if (renameCCFs.size() > 0) {
                        String conflictName = getStore().renameCCFs(renameCCFs);
                        if (conflictName != null) {
                                hError.addError(new SemanticError(conflictName, "Conflict name during rename CCFs: " + conflictName, true));
                        }
                }
                // Placeholder parameters are deleted only after nodes and CCFs have been converted
                // and renamed, so those steps still find them in the store.
                for (AlbiParameter param : removeParams) {
                        _store.removeParameter(param);
                }
        }

}

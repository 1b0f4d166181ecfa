/*
 * Builds binary decision diagrams for the formula nodes of a store and evaluates probabilities and
 * importance measures on them, using a node table and an operation cache taken from the BDD
 * manager. Construction recurses from root names through node children, combining child diagrams
 * with reference counts held in the table, and records each variable node's diagram on the node
 * itself so it can be released later. Probability methods then read those recorded diagrams
 * through getBDDOf, so a diagram must have been built (computeBDD, computePBDD or
 * prepareComputePr) before any probability call on a node. Results are memoized in the shared
 * operation cache with timed entries; a change of distribution, parameter, time or property only
 * invalidates those entries, while a formula change releases every recorded diagram. A further
 * pair of methods writes the probability of a diagram as an arithmetic expression, naming the
 * sub-diagrams that are reached more than once.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDCacheOperation;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiComputeIF;
import com.draririo.albizia.api.AlbiComputePr;
import com.draririo.albizia.api.AlbiControlCompute;
import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStopComputeException;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreUser;
import com.draririo.albizia.api.AlbiZLiteral;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Store;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BDDHandler implements AlbiBDD, AlbiStoreUser, AlbiProperties, Handler {

    /**
     * Manager cast to BDDManager in the constructor; it supplies the table and both operation
     * caches.
     */
    BDDManager _albiBDDManager;

    AlbiStore _albiStore;
    /**
     * Concrete store behind _albiStore, used to map variable indices back to leaf nodes, to change
     * the mission time and to explore leaves.
     */
    Store _store;

    /**
     * Properties given through defineProperties; read only after _internalProperties has no value
     * for the key.
     */
    AlbiProperties _properties = null;
    AlbiProperties.DecodeProperties _internalProperties
            = new AlbiProperties.DecodeProperties();

    /**
     * Progress and stop controller; null means computations run without progress reports or stop
     * checks.
     */
    AlbiControlCompute _controller;

    /**
     * Table shared through the manager: BDD indices are entries here, and every ref must be
     * matched by a deref for memory to be reclaimed.
     */
    BDDTable _table;
    /**
     * Cache of results keyed by operation code and integer arguments; its timed entries stay valid
     * only until the next changeTime call.
     */
    BDDCacheOperationAbstract _operationCache;
    /**
     * Second cache used only by computeMIF1 for probabilities under a perturbed distribution, so
     * those values never land in _operationCache.
     */
    BDDCacheOperationAbstract _mif1Cache;
    /**
     * Created by the first prepareBDD call; computePBDD swaps in an AlgPBDD for its duration and
     * puts this one back afterwards.
     */
    AlgBDD _algBDD;

    /**
     * Every node that received a diagram through recordBDD, so clearBDD can release them; null
     * until the first prepareBDD.
     */
    Collection<Node> _nodesWithBDD;

    /**
     * The reference held by bdd passes to the node; clearBDD later gives it back with a deref. A
     * node recorded twice appears twice in the list.
     */
    void recordBDD(Node node, int bdd) {
        node.addBDDForHandler(this, bdd);
        _nodesWithBDD.add(node);
    }

    /**
     * Returns the diagram recorded on the node for this handler without adding a reference, so
     * callers must not deref it. The terminals are accepted before isValidP is consulted.
     */
    int getBDDOf(AlbiNode node) {
        if (!(node instanceof Node)) {
            throw new IllegalArgumentException(
                    "Internal error : var is not Node");
        }
        final Integer idx = ((Node) node).getBDDForHandler(this);
        if (idx == null) {
            throw new IllegalArgumentException("BDD not compute for var");
        }
        if (idx != _table._zero && idx != _table._one
                && !_table.isValidP(idx)) {
            throw new IllegalArgumentException("BDD var is no valid");
        }
        return idx;
    }

    /**
     * Registering as a store user makes the store call dataChanged on later edits. changeTime on
     * the shared cache keeps timed entries written by an earlier user from being read here.
     */
    public BDDHandler(AlbiStore store, AlbiBDDManager manager) {
        BDDManager bddMng;
        bddMng = (BDDManager) manager;

        _albiBDDManager = bddMng;
        _albiStore = store;
        _store = (Store) _albiStore.getStore();
        _albiStore.addUser(this);
        _table = bddMng.getBDDTable();

        _operationCache = bddMng.getBDDCacheOperation();
        _operationCache.changeTime();

        _controller = null;
    }

    Object _mif1Locker = new Object();

    /**
     * Double-checked lazy creation: the cache is fetched from the manager and reset with
     * changeTime before being published in the field.
     */
    BDDCacheOperationAbstract getMIF1Cache() {
        if (_mif1Cache == null) {
            synchronized (_mif1Locker) {
                if (_mif1Cache == null) {
                    final BDDCacheOperationAbstract mif1Cache
                            = _albiBDDManager.getMIFCacheOperation();
                    mif1Cache.changeTime();
                    _mif1Cache = mif1Cache;
                }
            }
        }
        return _mif1Cache;
    }

    @Override
    public AlbiStore getStore() {
        return _albiStore;
    }

    @Override
    public AlbiBDD getBDD() {
        return this;
    }

    @Override
    public AlbiBDDManager getBDDManager() {
        return _albiBDDManager;
    }

    /**
     * Removes the handler from the store, releases every recorded diagram and drops the table and
     * cache; later calls that touch them cannot work, so this must be the last call.
     */
    @Override
    public void dispose() {
        _albiStore.removeUser(this);
        clearBDD();
        _operationCache = null;
        _table = null;
        _albiStore = null;
    }

    public static boolean _verbose = false;

    /**
     * Releases the reference each recorded node holds, then forgets the nodes; a node that no
     * longer holds a diagram is skipped.
     */
    private void clearBDD() {
        if (_nodesWithBDD == null || _nodesWithBDD.size() == 0) {
            return;
        }
        for (Node node : _nodesWithBDD) {
            final Integer bdd = node.removeBDDForHandler(this);
            if (bdd != null) {
                _table.deref(bdd);
            }
        }
        _nodesWithBDD.clear();
    }

    /**
     * A formula change alters diagram structure, so all diagrams go; the other changes only change
     * leaf values, so the diagrams stay and only timed cache entries are invalidated.
     */
    @Override
    public void dataChanged(AlbiStore src, AlbiStoreUser.Type change) {
        switch (change) {
            case CHG_FORMULA:
                clearBDD();
                break;

            case CHG_DISTRIBUTION:
            case CHG_PARAMETER:
            case CHG_TIME:
            case CHG_PROPERTY:
                _operationCache.changeTime();
                break;
        }
    }

    /**
     * Values set here take priority over the properties given to defineProperties.
     */
    @Override
    public void setProperty(String key, String value) {
        _internalProperties.setProperty(key, value);
    }

    /**
     * Lookup order: an internal value for the key, then the defined properties, then defaultValue.
     * The integer and double variants below follow the same order.
     */
    @Override
    public boolean getBooleanProperty(String key, boolean defaultValue) {
        if (_internalProperties.withProperty(key)) {
            return _internalProperties.getBooleanProperty(key, defaultValue);
        }
        if (_properties != null) {
            return _properties.getBooleanProperty(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public int getIntegerProperty(String key, int defaultValue) {
        if (_internalProperties.withProperty(key)) {
            return _internalProperties.getIntegerProperty(key, defaultValue);
        }
        if (_properties != null) {
            return _properties.getIntegerProperty(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public double getDoubleProperty(String key, double defaultValue) {
        if (_internalProperties.withProperty(key)) {
            return _internalProperties.getDoubleProperty(key, defaultValue);
        }
        if (_properties != null) {
            return _properties.getDoubleProperty(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * A non-null set of properties can be given only once; passing null always succeeds and clears
     * it, after which a new set can be given.
     */
    @Override
    public void defineProperties(AlbiProperties prop) {
        if ((prop != null) && (_properties != null)) {
            throw new IllegalStateException(
                    "Properties must be already define.");
        }
        _properties = prop;
    }

    /**
     * With no properties defined, a fresh Default instance is returned on each call.
     */
    @Override
    public AlbiProperties getProperties() {
        if (_properties != null) {
            return _properties;
        }
        return new AlbiProperties.Default();
    }

    /**
     * Taken into account by the next construction, when createControllerBDD builds the controller.
     */
    @Override
    public void setControlCompute(AlbiControlCompute ctrl) {
        _controller = ctrl;
    }

    /**
     * Prepare la structure de calcul des BDDs.
     *
     * @param allVars
     * @param activeNodes
     */
    void prepareBDD(Map<String, ? extends AlbiNode> allVars,
            Collection<AlbiNode> activeNodes) {
        // First call only: the algorithm object and the node list are created once and reused for
        // every later computation.
        if (_algBDD == null) {
            _algBDD = new AlgBDD(_table, _operationCache);
            _nodesWithBDD = new ArrayList<Node>(allVars.size());
        }
        // The number of leaves reachable from the active nodes is a lower bound on the variable
        // count the algorithm must support.
        final List<? extends AlbiNode> leaves = _albiStore
                .getSortedLeaves(activeNodes);
        _algBDD.assureNbrVar(leaves.size());
    }

    /**
     * Builds the node's diagram only when none is recorded yet, so repeated probability calls on
     * one node do not rebuild it.
     */
    protected void verifyComputeBDD(AlbiNode node)
            throws AlbiStopComputeException {
        final Integer idx = ((Node) node).getBDDForHandler(this);
        if (idx == null) {
            computeBDD(Collections.singleton(node));
        }
    }

    /**
     * Names with no variable in the store are skipped silently; the result keeps the iteration
     * order of the set.
     */
    Collection<AlbiNode> convertToNode(Set<String> roots) {
        final List<AlbiNode> result = new ArrayList<AlbiNode>(roots.size());
        final Map<String, ? extends AlbiNode> vars = _albiStore.getVariables();
        for (String root : roots) {
            AlbiNode node = vars.get(root);
            if (node == null) {
                continue;
            }
            assert (node instanceof Node);
            result.add(node);
        }
        return result;
    }

    /**
     * Per-node hook for progress plus the controller handed to the BDD algorithm for stop checks
     * inside operations.
     */
    interface ControllerBDD extends BDDController {

        public void treatmentNode(Node node);

        public BDDController getBDDController();
    }

    /**
     * Used when no controller is set: nothing is reported and a stop is never requested.
     */
    static class ControllerBDDNothing implements ControllerBDD {

        @Override
        public void treatmentNode(Node node) {
        }

        @Override
        public boolean requestStop() {
            return false;
        }

        @Override
        public BDDController getBDDController() {
            return this;
        }

    }

    /**
     * Reports progress as the fraction of distinct nodes visited over the count made by
     * createControllerBDD.
     */
    static class ControllerBDDImpl implements ControllerBDD {

        AlbiControlCompute _delegate;

        /**
         * Nodes already counted; a node reached again through another parent does not advance the
         * progress.
         */
        HashSet<Node> _nodesTreated = new HashSet<Node>();
        int _maxNodes;
        int _nbrNodes;

        int _stepNodes;

        ControllerBDDImpl(AlbiControlCompute delegate, int maxNodes) {
            _delegate = delegate;
            _maxNodes = maxNodes;
            // About one hundred progress updates per computation; for example maxNodes 250 gives a
            // step of 2, and maxNodes below 100 gives a step of 1, so every node reports.
            _stepNodes = Math.max(1, _maxNodes / 100);
        }

        @Override
        public void treatmentNode(Node node) {
            if (_nodesTreated.add(node)) {
                ++_nbrNodes;
                if ((_nbrNodes % _stepNodes) == 0) {
                    _delegate.updateProgress((double) _nbrNodes / _maxNodes);
                }
            }
        }

        @Override
        public boolean requestStop() {
            return _delegate.requestStop();
        }

        @Override
        public BDDController getBDDController() {
            return this;
        }

    }

    /**
     * Counts nodes whose flag is still 0 and sets it to 1, so a node reached through several
     * parents is counted once; flags must be reset before the travel.
     */
    static class FctCountDescendants extends Node.FunctionTravelNode {

        int _cpt = 0;

        @Override
        public boolean onGo(Node node, Object userData) {
            if (node.getFlag() != 0) {
                return false;
            }
            node.setFlag(1);
            _cpt++;
            return true;
        }
    }

    /**
     * Stop requests reach only the BDD algorithm through getBDDController; requestStop here
     * returns false, so the per-node checks in the recursion never stop.
     */
    static class ControllerBDDOperation implements ControllerBDD {

        AlbiControlCompute _delegate;

        ControllerBDDOperation(AlbiControlCompute delegate) {
            _delegate = delegate;
            _delegate.startProgress();
        }

        @Override
        public void treatmentNode(Node node) {
        }

        @Override
        public boolean requestStop() {
            return false;
        }

        /**
         * A new wrapper on each call, forwarding stop requests to the delegate.
         */
        @Override
        public BDDController getBDDController() {
            return new BDDController() {
                @Override
                public boolean requestStop() {
                    return _delegate.requestStop();
                }
            };
        }

    }

    /**
     * Picks the controller: none without _controller, the operation-only one when the system
     * property is true, otherwise a node-counting one.
     */
    private ControllerBDD createControllerBDD(Collection<AlbiNode> roots) {
        if (_controller == null) {
            return new ControllerBDDNothing();
        }
        if (Boolean.getBoolean(Resources.PROP_BDD_CTRL_ONLYOPERATION)) {
            return new ControllerBDDOperation(_controller);
        }
        // Clears all node flags before FctCountDescendants uses them to count each node once.
        _albiStore.setFlag(0);
        final FctCountDescendants travelFct = new FctCountDescendants();
        for (AlbiNode node : roots) {
            ((Node) node).travelToChildren(travelFct, null);
        }
        final ControllerBDDImpl result;
        result = new ControllerBDDImpl(_controller, travelFct._cpt);
        _controller.startProgress();
        return result;
    }

    /**
     * Names are turned into nodes first; unknown names are ignored.
     */
    @Override
    public void computeBDD(Set<String> roots)
            throws AlbiStopComputeException {
        computeBDD(convertToNode(roots));
    }

    /**
     * On any thrown exception or error, every recorded diagram is released, not only those of this
     * call, and the throwable is rethrown.
     */
    private void computeBDD(Collection<AlbiNode> roots)
            throws AlbiStopComputeException {
        final Map<String, ? extends AlbiNode> vars = _albiStore.getVariables();
        prepareBDD(vars, roots);

        final ControllerBDD ctrl;
        ctrl = createControllerBDD(roots);

        // The previous algorithm controller is saved so the finally block can put it back; it is
        // put back only when one was set before.
        BDDController oldBddCtrl = null;
        try {
            oldBddCtrl = _algBDD.getController();
            _algBDD.setController(ctrl.getBDDController());

            // Each root is built in turn; nodes already holding a diagram are reused, so shared
            // subformulas are computed once.
            for (AlbiNode node : roots) {
                assert (node instanceof Node);
                // The node keeps its own reference, so the one handed back is given back.
                _table.deref(computeBDD_rec((Node) node, ctrl));
            }
        } catch (AlbiStopComputeException ex) {
            // Releasing everything keeps the table from holding diagrams of a computation left
            // half done.
            clearBDD();
            throw ex;
        } catch (OutOfMemoryError ex) {
            clearBDD();
            throw ex;
        } catch (RuntimeException ex) {
            clearBDD();
            throw ex;
        } catch (Error ex) {
            clearBDD();
            throw ex;
        } finally {
            if (oldBddCtrl != null) {
                _algBDD.setController(oldBddCtrl);
            }
        }
    }

    /**
     * Returns a diagram carrying one reference owned by the caller, except the TRUE and FALSE
     * cases, which return a terminal directly. A stop request is checked before and after each
     * node.
     */
    private int computeBDD_rec(Node node, ControllerBDD ctrl)
            throws AlbiStopComputeException {
        if (ctrl.requestStop()) {
            throw new AlbiStopComputeException();
        }
        ctrl.treatmentNode(node);

        // Default result, replaced in every case that breaks out of the switch.
        int rBdd = _table.getZero();
        switch (node.getType()) {
            default:
                throw new IllegalArgumentException(
                        "Operateur actuellement non code : " + node.getType());

            // A variable either reuses its recorded diagram, or, as a leaf, becomes the
            // single-variable diagram of its index, or takes the diagram of its only child; in the
            // last two cases one reference goes to the node and one to the caller.
            case VAR:
                final Integer b = node.getBDDForHandler(this);
                if (b != null) {
                    if (!_table.isValidP(b)) {
                        throw new IllegalArgumentException(
                                "Bad BDD for variable : " + node.getName()
                                + "   (BDD=" + b + ")");
                    }
                    rBdd = _table.ref(b);
                } else if (node.isLeaf()) {
                    final int b1 = _table.ref(_algBDD.mk(node.getIndice(),
                            _table._zero, _table._one));
                    recordBDD(node, b1);
                    rBdd = _table.ref(b1);
                } else {
                    // A non-leaf variable is defined by its first child; the child's diagram is
                    // recorded as the variable's own.
                    final int b1 = computeBDD_rec(
                            (Node) node.getChildren().get(0), ctrl);
                    recordBDD(node, b1);
                    rBdd = _table.ref(b1);
                }
                break;

            case TRUE:
                return _table.getOne();

            case FALSE:
                return _table.getZero();

            // Pattern for every operator: build the children, ref the combined result, then deref
            // the children so only the result's reference remains.
            case NOT: {
                final int iChild = computeBDD_rec(
                        (Node) node.getChildren().get(0), ctrl);
                final int iBdd = _table.ref(_algBDD.not(iChild));
                _table.deref(iChild);
                rBdd = iBdd;
                break;
            }

            // Children in order condition, then, else.
            case ITE: {
                final int iIf = computeBDD_rec(
                        (Node) node.getChildren().get(0), ctrl);
                final int iThen = computeBDD_rec(
                        (Node) node.getChildren().get(1), ctrl);
                final int iElse = computeBDD_rec(
                        (Node) node.getChildren().get(2), ctrl);
                final int iBdd = _table.ref(_algBDD.ite(iIf, iThen, iElse));
                _table.deref(iIf);
                _table.deref(iThen);
                _table.deref(iElse);
                rBdd = iBdd;
                break;
            }

            case IMPLY: {
                final int iLeft = computeBDD_rec(
                        (Node) node.getChildren().get(0), ctrl);
                final int iRight = computeBDD_rec(
                        (Node) node.getChildren().get(1), ctrl);
                final int iBdd = _table.ref(_algBDD.imp(iLeft, iRight));
                _table.deref(iLeft);
                _table.deref(iRight);
                rBdd = iBdd;
                break;
            }

            case ATLEAST: {
                rBdd = computeBDDAtLeast(node, ctrl);
                break;
            }

            case CARDINALITY: {
                rBdd = computeBDDCardinality(node, ctrl);
                break;
            }

            // Both quantifiers share one helper that picks exists or forall from the node type.
            case EXISTS:
            case FORALL: {
                rBdd = computeBDDQuantify(node, ctrl);
                break;
            }

            // Folds the children left to right with the binary operation; NAND and NOR fold with
            // AND and OR and negate once at the end, giving NOT(a AND b AND c) for three children.
            case AND:
            case NAND:
            case OR:
            case NOR:
            case XOR:
            case IFF: {
                final Iterator<Node> iChild = node.getChildren().iterator();
                int iBdd = computeBDD_rec(iChild.next(), ctrl);
                // A node with a single child returns that child's diagram unchanged, apart from
                // the final negation for NAND and NOR.
                while (iChild.hasNext()) {
                    final int iTmp = iBdd;
                    final int iArg = computeBDD_rec(iChild.next(), ctrl);
                    switch (node.getType()) {
                        case AND:
                            iBdd = _algBDD.and(iTmp, iArg);
                            break;
                        case NAND:
                            iBdd = _algBDD.and(iTmp, iArg);
                            break;
                        case OR:
                            iBdd = _algBDD.or(iTmp, iArg);
                            break;
                        case NOR:
                            iBdd = _algBDD.or(iTmp, iArg);
                            break;
                        case XOR:
                            iBdd = _algBDD.xor(iTmp, iArg);
                            break;
                        case IFF:
                            iBdd = _algBDD.biimp(iTmp, iArg);
                            break;
                        default:
                            throw new IllegalAccessError();
                    }
                    // The new result is referenced before the two inputs are released, so a result
                    // that shares nodes with them stays alive.
                    _table.ref(iBdd);
                    _table.deref(iTmp);
                    _table.deref(iArg);
                }
                // The negation is applied after the whole fold, not per step, which makes NAND and
                // NOR n-ary.
                if ((node.getType() == AlbiNode.Type.NAND)
                        || (node.getType() == AlbiNode.Type.NOR)) {
                    final int iNot = iBdd;
                    iBdd = _table.ref(_algBDD.not(iNot));
                    _table.deref(iNot);
                }

                rBdd = iBdd;
                break;
            }
        }

        // Checked again after the node so a stop requested during a long operation is seen before
        // the parent continues.
        if (ctrl.requestStop()) {
            throw new AlbiStopComputeException();
        }
        return rBdd;
    }

    /**
     * All children but the last are quantified variables; their variable indices form a boolean
     * mask over which the last child's diagram is quantified.
     */
    private int computeBDDQuantify(Node var, ControllerBDD ctrl)
            throws AlbiStopComputeException {
        int iBdd = -1;
        int iFormulae = -1;

        // All children but the last are the quantified variables, the last one is the formula
        int max = -1;
        final Iterator<Node> iChild = var.getChildren().iterator();
        while (iChild.hasNext()) {
            final Node child = iChild.next();
            if (iChild.hasNext()) {
                // The first pass only finds the largest variable index; the caller's reference is
                // dropped at once, since a VAR node keeps its own recorded one.
                final int b = computeBDD_rec(child, ctrl);
                final int idx = _table.getVarP(b);
                _table.deref(b);
                if (idx > max) {
                    max = idx;
                }
            } else {
                iFormulae = computeBDD_rec(child, ctrl);
            }
        }
        // Mask sized to the largest index; for example quantified variables with indices 3 and 5
        // give a length of 6 with entries 3 and 5 set.
        final boolean[] quantified_indices = new boolean[max + 1];
        final Iterator<Node> iChild1 = var.getChildren().iterator();
        while (iChild1.hasNext()) {
            final Node child = iChild1.next();
            if (iChild1.hasNext()) {
                // Reads the diagram recorded on the child during the first pass, which
                // computeBDD_rec records for VAR nodes.
                final int b = getBDDOf(child);
                final int idx = _table.getVarP(b);
                quantified_indices[idx] = true;
            }
        }

        if (var.getType() == AlbiNode.Type.EXISTS) {
            iBdd = _table.ref(_algBDD.exists(iFormulae, quantified_indices));
        } else {
            iBdd = _table.ref(_algBDD.forall(iFormulae, quantified_indices));
        }

        // Only the formula's reference is released here; the quantified variables' diagrams stay
        // recorded on their nodes.
        _table.deref(iFormulae);
        return iBdd;
    }

    /**
     * Cache key for the at-least recursion, holding the remaining length and threshold; equal keys
     * give equal hash codes.
     */
    static class HashOperationAtleast {

        int _idx1;
        int _idx2;

        HashOperationAtleast(int idx1, int idx2) {
            _idx1 = idx1;
            _idx2 = idx2;
        }

        @Override
        public int hashCode() {
            return (_idx1 << 16) ^ (_idx2 & (~0xFFFF));
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof HashOperationAtleast)) {
                return false;
            }
            if (((HashOperationAtleast) obj)._idx1 != _idx1) {
                return false;
            }
            if (((HashOperationAtleast) obj)._idx2 != _idx2) {
                return false;
            }
            return true;
        }
    }

    /**
     * Builds the diagram true when at least min of the children are true, min being read from the
     * node attribute, which must hold a decimal integer or parseInt throws NumberFormatException.
     */
    private int computeBDDAtLeast(Node var, ControllerBDD ctrl)
            throws AlbiStopComputeException {
        final List<Node> args = var.getChildren();
        final int min = Integer.parseInt(var
                .getAttribute("'AtLeast@Albizia'"));
        final int[] iArgs = new int[args.size()];
        for (int i = 0; i < iArgs.length; i++) {
            iArgs[i] = computeBDD_rec(args.get(i), ctrl);
        }
        // Cache local to this node, so subproblems are shared only within one at-least operator.
        final Map<HashOperationAtleast, Integer> cacheAtLeast;
        cacheAtLeast = new HashMap<HashOperationAtleast, Integer>();
        // The result gets its own reference before the cache entries are released, so it survives
        // the cleanup loop below.
        final int result = _table.ref(computeBDDAtLeast_rec(1, min,
                iArgs.length, iArgs, cacheAtLeast));
        // Child diagrams and cached subresults each held one reference, all returned here.
        for (int i = 0; i < iArgs.length; i++) {
            _table.deref(iArgs[i]);
        }
        for (Integer integer : cacheAtLeast.values()) {
            int iBdd = integer;
            _table.deref(iBdd);
        }
        return result;
    }

    /**
     * Diagram for at least min of the last len arguments, starting at 1-based position idx; idx
     * plus len always equals the argument count plus one, so the key needs only len and min.
     */
    private int computeBDDAtLeast_rec(int idx, int min, int len,
            int[] args, Map<HashOperationAtleast, Integer> cacheAtLeast) {
        // More required than remain gives false; a threshold of zero or less gives true.
        if (min > len) {
            return _table.getZero();
        }
        if (min <= 0) {
            return _table.getOne();
        }

        final HashOperationAtleast cacheKey;
        // Example with three arguments a, b, c and min 2: key (2,1) for position 3 is reached both
        // from a's false branch and b's true branch, and the second visit reuses the cached c.
        cacheKey = new HashOperationAtleast(len, min);
        final Integer cacheValue = cacheAtLeast.get(cacheKey);
        if (cacheValue != null) {
            return cacheValue;
        }

        // Recurrence: (argument AND at least min-1 of the rest) OR (at least min of the rest).
        final int G = _table.ref(args[idx - 1]);
        final int at1 = _table.ref(computeBDDAtLeast_rec(idx + 1, min - 1, len
                - 1, args, cacheAtLeast));
        final int and = _table.ref(_algBDD.and(G, at1));
        _table.deref(G);
        _table.deref(at1);

        final int at2 = _table.ref(computeBDDAtLeast_rec(idx + 1, min, len - 1,
                args, cacheAtLeast));
        final int result = _table.ref(_algBDD.or(and, at2));
        _table.deref(and);
        _table.deref(at2);

        // The cache keeps the one reference taken on result; callers take their own with ref.
        cacheAtLeast.put(cacheKey, result);
        return result;
    }

    /**
     * Cache key for the cardinality recursion: remaining length, lower bound and width max minus
     * min, which together determine both bounds.
     */
    static class HashOperationCardinality {

        int _idx1;
        int _idx2;
        int _idx3;

        HashOperationCardinality(int idx1, int idx2, int idx3) {
            _idx1 = idx1;
            _idx2 = idx2;
            _idx3 = idx3;
        }

        @Override
        public int hashCode() {
            return (_idx1 << 22) ^ ((_idx2 << 11) & (~0x1FFFFF)) ^ (_idx3 & (~1023));
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof HashOperationCardinality)) {
                return false;
            }
            if (((HashOperationCardinality) obj)._idx1 != _idx1) {
                return false;
            }
            if (((HashOperationCardinality) obj)._idx2 != _idx2) {
                return false;
            }
            if (((HashOperationCardinality) obj)._idx3 != _idx3) {
                return false;
            }
            return true;
        }
    }

    /**
     * Builds the diagram true when the number of true children lies between the two attribute
     * bounds, both inclusive.
     */
    private int computeBDDCardinality(Node var, ControllerBDD ctrl)
            throws AlbiStopComputeException {
        final List<Node> args = var.getChildren();
        final int min = Integer.parseInt(var
                .getAttribute("'AtLeast@Albizia'"));
        final int max = Integer.parseInt(var
                .getAttribute("'AtMost@Albizia'"));
        final int[] iArgs = new int[args.size()];
        for (int i = 0; i < iArgs.length; i++) {
            iArgs[i] = computeBDD_rec(args.get(i), ctrl);
        }
        final Map<HashOperationCardinality, Integer> cacheCardinality;
        cacheCardinality = new HashMap<HashOperationCardinality, Integer>();
        // Same ownership as the at-least case: the result is referenced before the child and cache
        // references are released.
        final int result = _table.ref(computeBDDCardinality_rec(1, min, max, iArgs.length, iArgs,
                cacheCardinality));
        for (int i = 0; i < iArgs.length; i++) {
            _table.deref(iArgs[i]);
        }
        for (Integer integer : cacheCardinality.values()) {
            int iBdd = integer;
            _table.deref(iBdd);
        }
        return result;
    }

    /**
     * Diagram for between min and max true among the last len arguments starting at position idx.
     */
    private int computeBDDCardinality_rec(int idx, int min, int max, int len,
            int[] args, Map<HashOperationCardinality, Integer> cacheCardinality) {
        // False when the lower bound cannot be reached, the upper bound is negative or the bounds
        // cross; true when any count of the remaining arguments fits.
        if (min > len) {
            return _table.getZero();
        }
        if (max < 0) {
            return _table.getZero();
        }
        if (min > max) {
            return _table.getZero();
        }
        if ((min <= 0) && (max >= len)) {
            return _table.getOne();
        }

        final HashOperationCardinality cacheKey;
        // Example with two arguments a, b and bounds 1 to 1: b's part yields NOT b on a's true
        // branch and b on its false branch, so the result is a XOR b.
        cacheKey = new HashOperationCardinality(len, min, max - min);
        final Integer cacheValue = cacheCardinality.get(cacheKey);
        if (cacheValue != null) {
            return cacheValue;
        }

        // Recurrence: if the argument is true, the rest must supply min-1 to max-1; otherwise min
        // to max.
        final int F = _table.ref(args[idx - 1]);
        // The lower bound is kept at 0 instead of going negative, so keys for already satisfied
        // lower bounds coincide.
        final int G = _table.ref(computeBDDCardinality_rec(idx + 1, (min <= 0) ? 0: min - 1, max - 1, len - 1, args, cacheCardinality));
        final int H = _table.ref(computeBDDCardinality_rec(idx + 1, min, max, len - 1, args, cacheCardinality));
        final int result = _table.ref(_algBDD.ite(F, G, H));
        _table.deref(F);
        _table.deref(G);
        _table.deref(H);

        cacheCardinality.put(cacheKey, result);
        return result;
    }

    /**
     * Builds order-truncated diagrams by temporarily installing an AlgPBDD; recorded variable
     * diagrams are reused as they are, whichever algorithm built them.
     */
    @Override
    public void computePBDD(Set<String> roots, short maxOrder)
            throws AlbiStopComputeException {
        final Map<String, ? extends AlbiNode> vars = _albiStore.getVariables();
        final Collection<AlbiNode> rootNodes = convertToNode(roots);
        prepareBDD(vars, rootNodes);

        final ControllerBDD ctrl;
        ctrl = createControllerBDD(rootNodes);

        // The regular algorithm is restored in the finally block whatever happens.
        final AlgBDD currentAlg = _algBDD;
        try {
            _algBDD = new AlgPBDD(_table, _operationCache);
            _algBDD.setController(ctrl.getBDDController());

            // Roots are looked up again by name; names absent from the store are skipped.
            for (String root : roots) {
                AlbiNode node = vars.get(root);
                assert (node == null || node instanceof Node);
                if (node != null) {
                    _table.deref(computePBDD_rec((Node) node, maxOrder, ctrl));
                }
            }
        } catch (OutOfMemoryError ex) {
            // On errors, OutOfMemoryError included, all recorded diagrams are released before
            // rethrowing.
            clearBDD();
            throw ex;
        } catch (Error ex) {
            clearBDD();
            throw ex;
        } finally {
            _algBDD = currentAlg;
        }
    }

    /**
     * Same structure and reference rules as computeBDD_rec, but binary operations take the
     * maxOrder argument of AlgPBDD.
     */
    private int computePBDD_rec(Node node, short maxOrder,
            ControllerBDD ctrl) throws AlbiStopComputeException {
        if (ctrl.requestStop()) {
            throw new AlbiStopComputeException();
        }
        ctrl.treatmentNode(node);

        int rBdd = _table.getZero();
        switch (node.getType()) {
            default:
                throw new IllegalArgumentException(
                        "Operateur actuellement non code : " + node.getType());

            case VAR:
                final Integer b = node.getBDDForHandler(this);
                if (b != null) {
                    if (!_table.isValidP(b)) {
                        throw new IllegalArgumentException(
                                "Bad BDD for variable : " + node.getName()
                                + "   (iBDD=" + b + ")");
                    }
                    rBdd = _table.ref(b);
                } else if (node.isLeaf()) {
                    final int b1 = _table.ref(_algBDD.mk(node.getIndice(),
                            _table._zero, _table._one));
                    recordBDD(node, b1);
                    rBdd = _table.ref(b1);
                } else {
                    final int b1 = computePBDD_rec(
                            (Node) node.getChildren().get(0), maxOrder, ctrl);
                    recordBDD(node, b1);
                    rBdd = _table.ref(b1);
                }
                break;

            case TRUE:
                return _table.getOne();

            case FALSE:
                return _table.getZero();

            case NOT: {
                final int iChild = computePBDD_rec(
                        (Node) node.getChildren().get(0), maxOrder, ctrl);
                final int iBdd = _table.ref(_algBDD.not(iChild));
                _table.deref(iChild);
                rBdd = iBdd;
                break;
            }

            case ITE: {
                final int iIf = computePBDD_rec(
                        (Node) node.getChildren().get(0), maxOrder, ctrl);
                final int iThen = computePBDD_rec(
                        (Node) node.getChildren().get(1), maxOrder, ctrl);
                final int iElse = computePBDD_rec(
                        (Node) node.getChildren().get(2), maxOrder, ctrl);
                // The AlgPBDD call returns an unreferenced index, referenced on the next line
                // before the children are released.
                final int iBdd = ((AlgPBDD) _algBDD).ite(iIf, iThen, iElse,
                        (short) maxOrder);
                _table.ref(iBdd);
                _table.deref(iIf);
                _table.deref(iThen);
                _table.deref(iElse);
                rBdd = iBdd;
                break;
            }

            case IMPLY: {
                final int iLeft = computePBDD_rec(
                        (Node) node.getChildren().get(0), maxOrder, ctrl);
                final int iRight = computePBDD_rec(
                        (Node) node.getChildren().get(1), maxOrder, ctrl);
                final int iBdd = ((AlgPBDD) _algBDD).imp(iLeft, iRight,
                        (short) maxOrder);
                _table.ref(iBdd);
                _table.deref(iLeft);
                _table.deref(iRight);
                rBdd = iBdd;
                break;
            }

            // At-least, cardinality and quantifier nodes are built in full through the plain
            // helpers, whose children go through computeBDD_rec, then truncated once to maxOrder.
            case ATLEAST: {
                final int iTmp = computeBDDAtLeast(node, ctrl);
                final int iBdd = _table.ref(((AlgPBDD) _algBDD).truncated(iTmp, maxOrder));
                _table.deref(iTmp);
                rBdd = iBdd;
                break;
            }

            case CARDINALITY: {
                final int iTmp = computeBDDCardinality(node, ctrl);
                final int iBdd = _table.ref(((AlgPBDD) _algBDD).truncated(iTmp, maxOrder));
                _table.deref(iTmp);
                rBdd = iBdd;
                break;
            }

            case EXISTS:
            case FORALL: {
                final int iTmp = computeBDDQuantify(node, ctrl);
                final int iBdd = _table.ref(((AlgPBDD) _algBDD).truncated(iTmp, maxOrder));
                _table.deref(iTmp);
                rBdd = iBdd;
                break;
            }

            case AND:
            case NAND:
            case OR:
            case NOR:
            case XOR:
            case IFF: {
                final Iterator<Node> iChild = node.getChildren().iterator();
                int iBdd = computePBDD_rec(iChild.next(), maxOrder, ctrl);
                while (iChild.hasNext()) {
                    final int iTmp = iBdd;
                    final int iArg = computePBDD_rec(iChild.next(), maxOrder, ctrl);
                    switch (node.getType()) {
                        case AND:
                            iBdd = ((AlgPBDD) _algBDD).and(iTmp, iArg, (short) maxOrder);
                            break;
                        case NAND:
                            iBdd = ((AlgPBDD) _algBDD).and(iTmp, iArg, (short) maxOrder);
                            break;
                        case OR:
                            iBdd = ((AlgPBDD) _algBDD).or(iTmp, iArg, (short) maxOrder);
                            break;
                        case NOR:
                            iBdd = ((AlgPBDD) _algBDD).or(iTmp, iArg, (short) maxOrder);
                            break;
                        case XOR:
                            iBdd = ((AlgPBDD) _algBDD).xor(iTmp, iArg, (short) maxOrder);
                            break;
                        case IFF:
                            iBdd = ((AlgPBDD) _algBDD).biimp(iTmp, iArg, (short) maxOrder);
                            break;
                        default:
                            throw new IllegalAccessError();
                    }
                    _table.ref(iBdd);
                    _table.deref(iTmp);
                    _table.deref(iArg);
                }
                // The final negation uses the plain not, which does not take maxOrder.
                if ((node.getType() == AlbiNode.Type.NAND)
                        || (node.getType() == AlbiNode.Type.NOR)) {
                    final int iNot = iBdd;
                    iBdd = _table.ref(_algBDD.not(iNot));
                    _table.deref(iNot);
                }

                rBdd = iBdd;
                break;
            }
        }

        if (ctrl.requestStop()) {
            throw new AlbiStopComputeException();
        }
        return rBdd;
    }

    /**
     * The system property picks between a memoized recursive count and the table's own node count.
     */
    @Override
    public int getBDDSize(AlbiNode node) {
        if (Boolean.getBoolean(Resources.PROP_BDD_SIZE_WITH_CACHE)) {
            final int bdd = BDDTable
                    .address(getBDDOf(node));
            return getBDDSize_rec(bdd);
        } else {
            return getBDDSize_origin(node);
        }
    }

    /**
     * Counts through the table's nodeCount on the recorded diagram.
     */
    private int getBDDSize_origin(AlbiNode node) {
        final int bdd = getBDDOf(node);
        return _table.nodeCount(bdd);
    }

    /**
     * Counts internal nodes, terminals counting 0; because a size is 1 plus both children's sizes,
     * a node shared by two parents adds once for each parent.
     */
    private int getBDDSize_rec(int bdd) {
        if (bdd == _table._zero) {
            return 0;
        }

        if (bdd == _table._one) {
            return 0;
        }

        // Sizes are stored in the operation cache with a non-timed entry keyed by node address.
        if (_operationCache.lookup(AlbiBDDCacheOperation.CACHE_SIZE, bdd, 0,
                0)) {
            return _operationCache.answer;
        }

        final int size = 1
                + getBDDSize_rec(BDDTable.address(_table.getF0(bdd)))
                + getBDDSize_rec(BDDTable.address(_table.getF1(bdd)));
        _operationCache.insert(AlbiBDDCacheOperation.CACHE_SIZE, bdd, 0, 0,
                size);

        return size;
    }

    /**
     * Must precede probability walks: it builds the node's diagram if needed and makes the timed
     * cache entries belong to this handler.
     */
    protected void prepareComputePr(final AlbiNode node)
            throws AlbiStopComputeException {
        verifyComputeBDD(node);
        // The timed entries of another handler (another store's laws) must not be read here.
        if (_operationCache._timedUser != this) {
            _operationCache.changeTime();
            _operationCache._timedUser = this;
        }
    }

    /**
     * Probability that the node's formula is true, from its diagram and the current leaf values.
     */
    @Override
    public double computePr(AlbiNode F) throws AlbiStopComputeException {
        prepareComputePr(F);
        return computePr_rec(getBDDOf(F),
                _operationCache);
    }

    /**
     * Shannon expansion on the top variable: Pr = (1-p)*Pr(low) + p*Pr(high). For a single
     * variable with p 0.2 this gives 0.8*0 + 0.2*1 = 0.2.
     */
    private double computePr_rec(int F,
            BDDCacheOperationAbstract operationCache) {
        if (F == _table._zero) {
            return 0.0;
        }
        if (F == _table._one) {
            return 1.0;
        }

        // Memoized per diagram index as a timed entry, so results reset when changeTime is called.
        if (operationCache.lookupDoubleTimed(AlbiBDDCacheOperation.CACHE_PR, F, 0)) {
            return operationCache.doubleAnswer;
        }

        // The diagram's top variable index maps back to a leaf whose distribution gives p.
        final AlbiNode leaf = _store.getNodeForIndice(_table.getVarP(F));
        assert (leaf.getDistribution() != null) : "No distribution for leaf : "
                + leaf.getName();
        final double p_x = leaf.getDistribution().getValue();
        final double ret = (1. - p_x)
                * computePr_rec(_table.getPolarizedF0(F), operationCache)
                + p_x
                * computePr_rec(_table.getPolarizedF1(F), operationCache);
        operationCache.insertDoubleTimed(AlbiBDDCacheOperation.CACHE_PR, F, 0, ret);
        return ret;
    }

    /**
     * Produit des probabilites des evenements, avec 1-p pour les evenements
     * de signe negatif.
     */
    @Override
    public double computePrAnd(AlbiNode F, List<AlbiNode> events,
            List<Boolean> signs) throws AlbiStopComputeException {
        // Walks the events from last to first; F is not used, and NaN is returned as soon as one
        // event lacks a distribution. Example: 0.1 positive and 0.3 negative give 0.7*0.1 = 0.07.
        double result = 1.0;
        for (int i = events.size() - 1; i >= 0; --i) {
            final AlbiExpression distribution = events.get(i).getDistribution();
            if (distribution == null) {
                return Double.NaN;
            }
            if (!signs.get(i)) {
                result *= 1.0 - distribution.getValue();
            } else {
                result *= distribution.getValue();
            }
        }
        return result;
    }

    /**
     * With the mean property on and valid times, the frequency is evaluated at each time and
     * averaged over time; otherwise it is evaluated once at the current mission time.
     */
    @Override
    public double computeFrAnd(AlbiNode F, List<AlbiNode> events,
            List<Boolean> signs) throws AlbiStopComputeException {
        if (Boolean.getBoolean(Resources.PROP_BDD_WCUTS_MEAN)) {
            // Null when the time property is absent or holds no valid time, in which case the
            // plain computation below runs.
            final Set<Double> times = readWCutsTimes();
            if (times != null) {
                // The logger is kept only when FINEST is enabled, so the per-time message strings
                // are not built otherwise.
                Logger logger = Logger.getLogger(BDDHandler.class.getName());
                if (!logger.isLoggable(Level.FINEST)) {
                    logger = null;
                }
                // With a single time no mean is computed: the plain computation runs at that time
                // and the previous mission time is restored afterwards.
                if (times.size() != 1) {
                    // The mission time is saved so the finally block restores it after each time
                    // has been set in turn.
                    final double previousTime
                            = _store.getExpressionMissionTime().getValue();
                    try {
                        // time0 -1 marks the first iteration; readWCutsTimes rejects negative
                        // times, so it cannot equal a real time.
                        double time0 = -1.0;
                        double time_ = -2.0;
                        double value_ = 0.0;
                        double mean = Double.NaN;
                        double sum = Double.NaN;
                        // Times come sorted in ascending order, which the trapezoid sum below
                        // needs.
                        for (Double time : times) {
                            _store.setTime(time);
                            final double value;
                            if (getBooleanProperty(AlbiBDD.PROP_WCUTS_ARP4761A, false)) {
                                value = computeFrAnd_ARP4761A(F, events, signs);
                            } else {
                                value = computeFrAnd_LM21(F, events, signs);
                            }
                            if (logger != null) {
                                logger.finest("\t WCuts(" + time + ")=" + value);
                            }
                            // Trapezoid mean: times 0, 10, 20 with values 1, 3, 5 give sum 20 then
                            // 60, and mean 2 then 60/20 = 3.
                            if (time0 == -1.0) {
                                time0 = time;
                                sum = 0.0;
                                mean = value;
                            } else if ((mean == value) && (value == value_)) {
                                sum = mean * (time - time0);
                            } else {
                                sum += (value + value_) / 2.0 * (time - time_);
                                // With only two times so far the mean is the plain average of the
                                // two values.
                                if (time0 == time_) {
                                    mean = (value + value_) / 2.0;
                                } else {
                                    mean = sum / (time - time0);
                                }
                            }
                            time_ = time;
                            value_ = value;
                        }
                        if (logger != null) {
                            logger.finest("\t WCuts(mean)=" + mean);
                        }
                        return mean;
                    } finally {
                        _store.setTime(previousTime);
                    }
                } else {
                    // Un seul temps, pas de calcul de moyenne
                    final double previousTime
                            = _store.getExpressionMissionTime().getValue();
                    // A single time needs no averaging: the computation runs once at that time.
                    try {
                        _store.setTime(times.iterator().next());
                        if (getBooleanProperty(AlbiBDD.PROP_WCUTS_ARP4761A, false)) {
                            return computeFrAnd_ARP4761A(F, events, signs);
                        } else {
                            return computeFrAnd_LM21(F, events, signs);
                        }
                    } finally {
                        _store.setTime(previousTime);
                    }
                }
            }
        }

        // Default formula is LM21; the ARP4761A variant is chosen by a boolean property.
        if (getBooleanProperty(AlbiBDD.PROP_WCUTS_ARP4761A, false)) {
            return computeFrAnd_ARP4761A(F, events, signs);
        } else {
            return computeFrAnd_LM21(F, events, signs);
        }
    }

    /**
     * Last parsed property string and its result, reused while the system property text does not
     * change.
     */
    String _wcutsTimesProp = null;
    Set<Double> _wcutsTimesSet = null;

    /**
     * Parses comma, space, tab or newline separated times from a system property into a sorted set
     * without duplicates, for example "10, 0 5" gives 0, 5, 10.
     */
    private synchronized Set<Double> readWCutsTimes() {
        final String propTimes = System
                .getProperty(Resources.PROP_BDD_WCUTS_MEAN_TIMES);
        if (propTimes == null) {
            Logger.getLogger(BDDHandler.class.getName()).warning(
                    "No time declared - "
                    + Resources.PROP_BDD_WCUTS_MEAN_TIMES);
            return null;
        }
        // Cache hit only when the property text is exactly the same as the last parsed one.
        if ((_wcutsTimesProp != null) && (_wcutsTimesSet != null)
                && _wcutsTimesProp.equals(propTimes)) {
            return _wcutsTimesSet;
        }

        final Set<Double> times = new LinkedHashSet<Double>();
        try {
            final StringTokenizer st = new StringTokenizer(propTimes, ", \t\n");
            while (st.hasMoreTokens()) {
                final String strTime = st.nextToken();
                final double time = Double.parseDouble(strTime);
                // NaN, infinite and negative times are refused; the exception ends parsing, but
                // times read before the bad token are kept.
                if (Double.isNaN(time) || Double.isInfinite(time)
                        || (time < 0)) {
                    throw new NumberFormatException(
                            "Is not a valid time: " + strTime);
                }
                times.add(time);
            }
        } catch (NumberFormatException e) {
            Logger.getLogger(BDDHandler.class.getName()).log(Level.WARNING,
                    "No double time", e);
        }
        // An empty result is not cached, so the property is parsed again on the next call.
        if (times.size() == 0) {
            Logger.getLogger(BDDHandler.class.getName()).warning(
                    "No time declared - "
                    + Resources.PROP_BDD_WCUTS_MEAN_TIMES);
            return null;
        }
        _wcutsTimesProp = propTimes;
        // The TreeSet sorts the times; insertion order from the LinkedHashSet is not kept.
        _wcutsTimesSet = new TreeSet<Double>(times);
        return _wcutsTimesSet;
    }

    /**
     * Sum over events of the event's UFI value, negated for a negative sign, times the
     * probabilities of all the other events; F is not used.
     */
    private double computeFrAnd_ARP4761A(AlbiNode F, List<AlbiNode> events,
            List<Boolean> signs) throws AlbiStopComputeException {
        double result = 0.0;
        for (int i = events.size() - 1; i >= 0; --i) {
            final AlbiNode n_i = events.get(i);

            final AlbiExpression d_i = n_i.getDistribution();
            // A missing distribution on any event, checked before the flag skip, makes the whole
            // result NaN.
            if (d_i == null) {
                return Double.NaN;
            }

            // Events whose node carries a positive BDD flag contribute no term of their own but
            // still enter the other terms' products.
            if (n_i instanceof Node) {
                if (((Node) n_i).getBddFlag() > 0) {
                    continue;
                }
            }

            // Example with events a, b, both positive: UFI(a)*p(b) + UFI(b)*p(a).
            double product = d_i.getUFIValue();
            if (!signs.get(i)) {
                product *= -1;
            }
            for (int j = events.size() - 1; j >= 0; --j) {
                if (i == j) {
                    continue;
                }
                final AlbiExpression d_j = events.get(j).getDistribution();
                if (d_j == null) {
                    return Double.NaN;
                }
                if (!signs.get(j)) {
                    product *= (1.0 - d_j.getValue());
                } else {
                    product *= d_j.getValue();
                }
            }

            result += product;
        }
        return result;
    }

    // Somme, sur chaque evenement de la coupe, de lambda * Pr(non F et les
    // autres litteraux de la coupe)
    private double computeFrAnd_LM21(AlbiNode F, List<AlbiNode> events,
            List<Boolean> signs) throws AlbiStopComputeException {
        // Builds NOT F once, referenced for the whole loop and released in finally.
        prepareComputePr(F);
        final int iF = getBDDOf(F);
        final int iF_ = _table.ref(_algBDD.not(iF));
        try {
            // Each literal stores its BDD variable index, negated for a negative sign, so one
            // integer carries both variable and polarity.
            final AlbiZLiteral[] L = new AlbiZLiteral[events.size()];
            for (int i = 0; i < events.size(); ++i) {
                boolean sign = true;
                if (signs != null) {
                    sign = signs.get(i);
                }
                L[i] = new AlbiZLiteral(events.get(i), sign);
                final int ie = getBDDOf(events.get(i));
                L[i].setExternal(_table.getVar(ie));
                if (!sign) {
                    L[i].setExternal(-L[i].getExternal());
                }
            }
            // computePrAnd_rec consumes literals in array order while comparing them with BDD
            // variable indices, so they are sorted with the comparator on their index.
            Arrays.sort(L, AlbiZLiteral.getComparatorWithIndice());

            double result = 0.0;
            for (int i = 0; i < L.length; ++i) {
                // Events without a positive, non-NaN lambda value, or with a positive BDD flag,
                // add nothing.
                double lbd = L[i].getNode().getDistribution().getLbdValue();
                if ((lbd <= 0) || Double.isNaN(lbd)) {
                    continue;
                }
                if ((L[i].getNode() instanceof Node)
                        && (((Node) L[i].getNode()).getBddFlag() > 0)) {
                    continue;
                }

                // The i-th literal is flipped so the probability below is that of NOT F with event
                // i absent and the other literals as given.
                L[i].setExternal(-L[i].getExternal());
                // Cache entries are keyed by diagram and literal position only, not by literal
                // signs, so entries from the previous flip must be invalidated.
                _operationCache.changeTime();
                result += lbd * computePrAnd_rec(iF_, L, 0);
                // Restores the literal's sign before the next event.
                L[i].setExternal(-L[i].getExternal());
            }
            return result;
        } finally {
            _table.deref(iF_);
        }
    }

    /**
     * Probability of diagram F together with the literals L from position idx on, walking diagram
     * and literals in increasing variable index.
     */
    private double computePrAnd_rec(int F, AlbiZLiteral[] L, int idx) {
        double result;
        // A false diagram gives 0; a true diagram leaves only the product of the remaining
        // literals' probabilities, 1-p for negative ones.
        if (F == _table._zero) {
            result = 0.0;
        } else if (F == _table._one) {
            result = 1.0;
            for (int i = idx; i < L.length; ++i) {
                final int vie = L[i].getExternal();
                final AlbiNode leaf;
                leaf = _store.getNodeForIndice((vie > 0) ? vie : -vie);
                assert (leaf.getDistribution() != null) : "No distribution for leaf : "
                        + leaf.getName();
                final double p_x = leaf.getDistribution().getValue();
                if (vie > 0) {
                    result *= p_x;
                } else {
                    result *= 1.0 - p_x;
                }
            }
        } else if (idx >= L.length) {
            // Plus de litteral : simple probabilite de F
            result = computePr_rec(F, _operationCache);
        } else {
            // Splits the signed index into its polarity and the variable index.
            int vie = L[idx].getExternal();
            boolean positive = vie > 0;
            if (!positive) {
                vie *= -1;
            }
            // Timed entry keyed by diagram and literal position.
            if (_operationCache.lookupDoubleTimed(AlbiBDDCacheOperation.CACHE_FRAND, F, idx)) {
                result = _operationCache.doubleAnswer;
            } else {
                final int vf = _table.getVarP(F);
                // The diagram's top variable comes before the literal's variable, so F is expanded
                // on it and the literal is kept for later.
                if (vf < vie) {
                    final AlbiNode leaf;
                    leaf = _store.getNodeForIndice(vf);
                    assert (leaf.getDistribution() != null) : "No distribution for leaf : "
                            + leaf.getName();
                    final double p_x = leaf.getDistribution().getValue();
                    result = (1. - p_x) * computePrAnd_rec(_table.getPolarizedF0(F), L, idx)
                            + p_x * computePrAnd_rec(_table.getPolarizedF1(F), L, idx);
                } else {
                    final AlbiNode leaf;
                    leaf = _store.getNodeForIndice(vie);
                    assert (leaf.getDistribution() != null) : "No distribution for leaf : "
                            + leaf.getName();
                    final double p_x;
                    if (positive) {
                        p_x = leaf.getDistribution().getValue();
                    } else {
                        p_x = 1.0 - leaf.getDistribution().getValue();
                    }
                    // Same variable: only the cofactor matching the literal's sign survives,
                    // weighted by the literal's probability. Literal variable first: F does not
                    // test it, so only its probability is applied.
                    if (vf == vie) {
                        if (positive) {
                            result = p_x * computePrAnd_rec(_table.getPolarizedF1(F), L, idx + 1);
                        } else {
                            result = p_x * computePrAnd_rec(_table.getPolarizedF0(F), L, idx + 1);
                        }
                    } else {
                        result = p_x * computePrAnd_rec(F, L, idx + 1);
                    }
                }
                _operationCache.insertDoubleTimed(AlbiBDDCacheOperation.CACHE_FRAND, F, idx, result);
            }
        }
        return result;
    }

    /**
     * Conditional probability of F given leaf e true or false; the assertion and the branch below
     * both expect e to be a leaf.
     */
    @Override
    public double computeCPr(AlbiNode F, AlbiNode e, boolean positive) throws AlbiStopComputeException {
        prepareComputePr(F);
        assert (e.isLeaf());
        if (!e.isLeaf()) {
            final int iF = getBDDOf(F);
            final int ie = getBDDOf(e);
            // For a non-leaf e, Bayes: P(F|e) = P(F and e)/P(e) and P(F|not e) = (P(F) - P(F and
            // e))/(1 - P(e)).
            final double pFe = computePrAnd_rec(iF, ie);
            final double pe = computePr_rec(ie, _operationCache);
            if (positive) {
                return pFe / pe;
            }
            return (computePr_rec(iF, _operationCache) - pFe) / (1.0 - pe);
        }
        // For a leaf, the variable index of e's diagram drives a conditioned walk of F.
        final int ie = getBDDOf(e);
        final int ve = _table.getVar(ie);
        return computeCPr3_rec(getBDDOf(F), ve, positive);
    }

    /**
     * Probability of F with variable vie fixed to positive, relying on variable indices increasing
     * from root to terminals.
     */
    private double computeCPr3_rec(int F, int vie, boolean positive) {
        if (F == _table._zero) {
            return 0.0;
        }
        if (F == _table._one) {
            return 1.0;
        }

        // Works on the non-negated diagram and complements at the end, since P(NOT G|e) = 1 -
        // P(G|e); cache entries are shared by a diagram and its negation.
        final int FPlus = BDDTable.isNegate(F)
                ? BDDTable.negate(F) : F;

        final double result;
        // Separate cache codes for the true and false conditions, since the keys are identical.
        if (_operationCache.lookupDoubleTimed(
                (positive) ? AlbiBDDCacheOperation.CACHE_CPR : AlbiBDDCacheOperation.CACHE_CQR,
                FPlus, vie)) {
            result = _operationCache.doubleAnswer;
        } else {
            final int vf = _table.getVar(FPlus);
            // At the conditioned variable, the chosen cofactor's plain probability is the answer.
            if (vf == vie) {
                if (positive) {
                    result = computePr_rec(_table.getF1(FPlus), _operationCache);
                } else {
                    result = computePr_rec(_table.getF0(FPlus), _operationCache);
                }
            } else if (vf > vie) {
                // The top variable comes after vie, so vie does not occur in this sub-diagram and
                // conditioning leaves its probability unchanged.
                result = computePr_rec(FPlus, _operationCache);
            } else {
                // The top variable comes before vie: expand on it as in computePr_rec.
                final AlbiNode leaf = _store.getNodeForIndice(vf);
                assert (leaf.getDistribution() != null) : "No distribution for leaf : "
                        + leaf.getName();
                final double p_x = leaf.getDistribution().getValue();
                result = (1.0 - p_x) * computeCPr3_rec(_table.getF0(FPlus), vie, positive)
                        + p_x * computeCPr3_rec(_table.getF1(FPlus), vie, positive);
            }
            _operationCache.insertDoubleTimed((positive) ? AlbiBDDCacheOperation.CACHE_CPR : AlbiBDDCacheOperation.CACHE_CQR,
                    FPlus, vie, result);
        }

        return (FPlus == F) ? result : 1.0 - result;
    }

    /**
     * Probability that both formulas hold, computed by walking the two diagrams together.
     */
    @Override
    public double computePrAnd(final AlbiNode S, final AlbiNode C) throws AlbiStopComputeException {
        prepareComputePr(S);
        prepareComputePr(C);
        return computePrAnd_rec(getBDDOf(S), getBDDOf(C));
    }

    /**
     * Joint expansion on the smaller top variable; with the same variable both diagrams take the
     * matching cofactor. A false diagram on either side gives 0.
     */
    private double computePrAnd_rec(int S, int C) {
        if ((S == _table._zero) || (C == _table._zero)) {
            return 0.0;
        }
        if ((S == _table._one) && (C == _table._one)) {
            return 1.0;
        }

        if (_operationCache.lookupDoubleTimed(AlbiBDDCacheOperation.CACHE_PRAND, S, C)) {
            return _operationCache.doubleAnswer;
        }

        final double result;
        // When one side is true, only the other diagram's probability remains.
        if (C == _table._one) {
            result = computePr_rec(S, _operationCache);
        } else if (S == _table._one) {
            result = computePr_rec(C, _operationCache);
        } else {
            final int x = _table.getVarP(S);
            final int y = _table.getVarP(C);
            // C's variable comes first, so only C is expanded and S is kept.
            if (x > y) {
                final AlbiNode leaf = _store.getNodeForIndice(y);
                assert (leaf.getDistribution() != null) : "No distribution for leaf : "
                        + leaf.getName();
                final double p_y = leaf.getDistribution().getValue();
                result = (1. - p_y) * computePrAnd_rec(S, _table.getPolarizedF0(C))
                        + p_y * computePrAnd_rec(S, _table.getPolarizedF1(C));
            } else {
                final AlbiNode leaf = _store.getNodeForIndice(x);
                assert (leaf.getDistribution() != null) : "No distribution for leaf : "
                        + leaf.getName();
                final double p_x = leaf.getDistribution().getValue();
                if (x == y) {
                    result = (1. - p_x) * computePrAnd_rec(_table.getPolarizedF0(S),
                            _table.getPolarizedF0(C))
                            + p_x * computePrAnd_rec(_table.getPolarizedF1(S),
                                    _table.getPolarizedF1(C));
                } else {
                    result = (1. - p_x) * computePrAnd_rec(_table.getPolarizedF0(S), C)
                            + p_x * computePrAnd_rec(_table.getPolarizedF1(S), C);
                }
            }
        }
        // Timed entry keyed by the ordered pair, so (S,C) and (C,S) are stored separately.
        _operationCache.insertDoubleTimed(AlbiBDDCacheOperation.CACHE_PRAND, S, C, result);
        return result;
    }

    /**
     * Importance of leaf e for F; the algorithm comes from a property, defaulting to the
     * finite-difference one.
     */
    @Override
    public double computeMIF(final AlbiNode F, AlbiNode e, AlbiBDDCacheOperation cacheOp)
            throws AlbiStopComputeException {
        prepareComputePr(F);
        assert (e.isLeaf());
        assert (e.getDistribution() != null) : "No distribution for leaf : "
                + e.getName();
        switch (getIntegerProperty(AlbiComputeIF.PROP_MIF_ALGO, AlbiComputeIF.MIF_ALGO_1_PARTIAL_DERIVATE)) {
            case AlbiComputeIF.MIF_ALGO_2_COFACTOR:
                return computeMIF2(F, e, cacheOp);
            case AlbiComputeIF.MIF_ALGO_3_BDD:
                return computeMIF3(F, e);
            default:
                return computeMIF1(F, e);
        }
    }

    /**
     * Finite-difference derivative of P(F) with respect to e's probability, cached by the pair of
     * diagram indices.
     */
    private final double computeMIF1(final AlbiNode F, final AlbiNode e) {
        final int iF = getBDDOf(F);
        final int ie = getBDDOf(e);
        if (_operationCache.lookupDoubleTimed(AlbiBDDCacheOperation.CACHE_MIF1, iF, ie)) {
            return _operationCache.doubleAnswer;
        }

        // Baseline probability, taken from the main cache before the distribution changes.
        double prOld = computePr_rec(iF, _operationCache);
        double pxOld = e.getDistribution().getValue();

        // Perturbation: 1% up by default, for example 0.2 becomes 0.202; 0 becomes 0.0001, 1
        // becomes 0.9999 (downward, dividing by a negative step), and above 0.95 the value moves
        // halfway to 1.
        double pxNew = pxOld * 1.01;
        if (pxOld == 0.0) {
            pxNew = 0.0001;
        } else if (pxOld == 1.0) {
            pxNew = 0.9999;
        } else if (pxOld > 0.95) {
            pxNew = (1.0 + pxOld) / 2.0; // Divise par 2 la distance du max(1)
        }

        // The distribution is changed in place, so the perturbed probability must be computed
        // before the value is put back.
        e.getDistribution().setValue(pxNew);
        // The separate cache, reset with changeTime, keeps perturbed results out of the main cache
        // and drops those of an earlier perturbation.
        final BDDCacheOperationAbstract operationCache = getMIF1Cache();
        operationCache.changeTime();
        double prNew = computePr_rec(iF, operationCache);
        e.getDistribution().setValue(pxOld);

        // Slope between the two points; for 0.2 to 0.202 the difference in probability is divided
        // by 0.002.
        final double result = (prNew - prOld) / (pxNew - pxOld);
        _operationCache.insertDoubleTimed(AlbiBDDCacheOperation.CACHE_MIF1, iF, ie, result);
        return result;
    }

    /**
     * Importance as the probability of the exclusive cofactor of F on e's variable; the cofactor
     * diagram can be shared through cacheOp.
     */
    private final double computeMIF2(final AlbiNode F, final AlbiNode e, AlbiBDDCacheOperation cacheOp) {
        final int iF = getBDDOf(F);
        final int ie = getBDDOf(e);
        if (_operationCache.lookupDoubleTimed(AlbiBDDCacheOperation.CACHE_MIF2, iF, ie)) {
            return _operationCache.doubleAnswer;
        }

        final double result;
        // A cofactor found in cacheOp is used without a new reference; cacheOp keeps owning it.
        if ((cacheOp != null)
                && cacheOp.lookup(AlbiBDDCacheOperation.CACHE_COFACTOR_EXCLUSIF, iF, ie, 0)) {
            final int iCofExc = cacheOp.getCacheBDD();
            result = computePr_rec(iCofExc, _operationCache);
        } else {
            final int iCofExc;
            iCofExc = _algBDD.cofactor_exclusif(iF, _table.getVar(ie), true);
            _table.ref(iCofExc); // Nettoyage necessaire a la fin
            result = computePr_rec(iCofExc, _operationCache);

            // With cacheOp the reference taken above passes to it; without, the cofactor is
            // released after use.
            if (cacheOp != null) {
                cacheOp.insert(AlbiBDDCacheOperation.CACHE_COFACTOR_EXCLUSIF, iF, ie, 0, iCofExc);
            } else {
                _table.deref(iCofExc);
            }
        }
        _operationCache.insertDoubleTimed(AlbiBDDCacheOperation.CACHE_MIF2, iF, ie, result);
        return result;
    }

    /**
     * Importance as the partial derivative computed on the diagram; both diagrams are built first.
     */
    private double computeMIF3(final AlbiNode F, final AlbiNode e)
            throws AlbiStopComputeException {
        prepareComputePr(F);
        prepareComputePr(e);
        return computeMIF3_rec(getBDDOf(F), getBDDOf(e));
    }

    /**
     * Derivative of P(F) with respect to e's variable; terminals do not depend on it and give 0.
     */
    private double computeMIF3_rec(int F, int e) {
        if ((F == _table._zero) || (F == _table._one)) {
            return 0.0;
        }

        if (_operationCache.lookupDoubleTimed(AlbiBDDCacheOperation.CACHE_MIF3, F, e)) {
            return _operationCache.doubleAnswer;
        }

        final double result;
        final int ix = _table.getVarP(F);
        final int ie = _table.getVarP(e);
        // At e's variable the derivative is Pr(high) - Pr(low), for example 0.5 - 0.1 = 0.4.
        if (ix == ie) {
            result = computePr_rec(_table.getPolarizedF1(F), _operationCache)
                    - computePr_rec(_table.getPolarizedF0(F), _operationCache);
        } else if (ix < ie) {
            // A variable above e's: the derivative mixes both branches with weights 1-p and p.
            final AlbiNode leaf = _store.getNodeForIndice(ix);
            assert (leaf.getDistribution() != null) : "No distribution for leaf : "
                    + leaf.getName();
            final double p_x = leaf.getDistribution().getValue();
            result = (1. - p_x) * computeMIF3_rec(_table.getPolarizedF0(F), e)
                    + p_x * computeMIF3_rec(_table.getPolarizedF1(F), e);
        } else {
            // The top variable comes after e's, so e does not occur below and the derivative is 0.
            result = 0.0;
        }
        _operationCache.insertDoubleTimed(AlbiBDDCacheOperation.CACHE_MIF3, F, e, result);
        return result;
    }

    /**
     * A boolean property selects the MIF-weighted sum; by default the recursive single-walk
     * algorithm runs.
     */
    @Override
    public double computeUFI(AlbiNode F, final AlbiBDDCacheOperation cacheOp)
            throws AlbiStopComputeException {
        if (getBooleanProperty(AlbiComputePr.PROP_UFI_NORM, false)) {
            return computeNormUFI(F, cacheOp);
        }
        return computeFastUFI(F);
    }

    /**
     * Calcul l'UFI en sommant, sur les feuilles, le MIF multiplie par l'UFI de
     * la feuille.
     */
    protected double computeNormUFI(final AlbiNode F,
            final AlbiBDDCacheOperation cacheOp) throws AlbiStopComputeException {
        // Result cached under CACHE_UFI with the diagram index and 0, the same key form
        // computeFastUFI_rec uses.
        prepareComputePr(F);
        final int iF = getBDDOf(F);
        if (_operationCache.lookupDoubleTimed(AlbiBDDCacheOperation.CACHE_UFI, iF, 0)) {
            return _operationCache.doubleAnswer;
        }
        double result = 0.0;
        // For a leaf the value is its own UFI; otherwise each unflagged leaf below F adds MIF
        // times its UFI.
        if (F.isLeaf()) {
            assert (F.getDistribution() != null) : "No distribution for leaf : "
                    + F.getName();
            result = F.getDistribution().getUFIValue();
        } else {
            final Collection<Node> leaves;
            leaves = _store.getExploreLeaves(Collections.<Node>singletonList((Node) F));
            for (Node e : leaves) {
                assert (e.getDistribution() != null) : "No distribution for leaf : "
                        + e.getName();
                if (e.getBddFlag() > 0) {
                    continue;
                }
                result += computeMIF(F, e, cacheOp)
                        * e.getDistribution().getUFIValue();
            }
        }
        _operationCache.insertDoubleTimed(AlbiBDDCacheOperation.CACHE_UFI, iF, 0, result);
        return result;
    }

    /**
     * Calcul l'UFI. Cet algo s'appuie sur les PROBs pour reduire la
     * complexité.
     */
    protected double computeFastUFI(final AlbiNode F) throws AlbiStopComputeException {
        prepareComputePr(F);
        return computeFastUFI_rec(getBDDOf(F));
    }

    /**
     * Recurrence on the top variable c: W = Q_c*W(high) + (1-Q_c)*W(low) + W_c*(Q(high) - Q(low)),
     * the last term only when c's node has BDD flag 0; terminals give 0.
     */
    private double computeFastUFI_rec(final int F) {
        if (F == _table._zero) {
            return 0.0;
        }
        if (F == _table._one) {
            return 0.0;
        }

        if (_operationCache.lookupDoubleTimed(
                AlbiBDDCacheOperation.CACHE_UFI, F, 0)) {
            return _operationCache.doubleAnswer;
        }

        // The leaf of the top variable gives both its probability Q_c and its UFI value W_c.
        final AlbiNode leaf = _store.getNodeForIndice(_table.getVarP(F));
        assert (leaf.getDistribution() != null) : "No distribution for leaf : "
                + leaf.getName();
        final double Q_c = leaf.getDistribution().getValue();
        final double W_c = leaf.getDistribution().getUFIValue();

        // Each branch needs both its probability and its own UFI, computed by the two recursions.
        final int S0 = _table.getPolarizedF0(F);
        final double Q_S0 = computePr_rec(S0, _operationCache);
        final double W_S0 = computeFastUFI_rec(S0);

        final int S1 = _table.getPolarizedF1(F);
        final double Q_S1 = computePr_rec(S1, _operationCache);
        final double W_S1 = computeFastUFI_rec(S1);

        double result;
        result = Q_c * W_S1 + (1 - Q_c) * W_S0;
        // The leaf is cast to Node; a positive flag removes the leaf's own contribution but keeps
        // those found deeper.
        if (((Node) leaf).getBddFlag() == 0) {
            result += W_c * (Q_S1 - Q_S0);
        }

        _operationCache.insertDoubleTimed(AlbiBDDCacheOperation.CACHE_UFI, F, 0, result);
        return result;
    }

    static class Cpt {

        int _nbr = 0;
    }

    /**
     * Writes "name = expr;" and then one "pr_<id> = expr;" line per sub-diagram reached more than
     * once, which the main expression refers to by name.
     */
    @Override
    public void constructPrFormulae(AlbiNode var, Appendable output)
            throws IOException, AlbiStopComputeException {
        prepareComputePr(var);
        output.append(var.getName()).append(" = ");
        final int F = getBDDOf(var);
        // Terminals print as the constants 0 and 1.
        if (F == _table._zero) {
            output.append("0;");
        } else if (F == _table._one) {
            output.append("1;");
        } else {
            // Insertion order is kept, so definitions come out in the order the walk found them.
            final Set<Integer> sharedNodes = new LinkedHashSet<Integer>();
            // Flags below F are cleared first, since findSharedNode_rec uses them to spot a second
            // visit.
            _table.unsetFlagDepth(BDDTable.address(F));
            findSharedNode_rec(BDDTable.address(F), sharedNodes);
            // withShare true lets the main expression use pr_ names for shared sub-diagrams.
            constructPrFormulae_rec(F, output, sharedNodes, true);
            output.append(";");
            if (sharedNodes.size() > 0) {
                output.append("\n");
                for (Integer idNode : sharedNodes) {
                    output.append("pr_")
                            .append(Integer.toString(idNode))
                            .append(" = ");
                    // withShare false writes the shared node's own body, so its definition does
                    // not refer to itself; inner shared nodes still print as names.
                    constructPrFormulae_rec(idNode, output, sharedNodes, false);
                    output.append(";\n");
                }
            }
        }
    }

    /**
     * Marks each reached node; a node found already marked is shared. Entries are taken by
     * address, so a node and its negation count as one.
     */
    private void findSharedNode_rec(final int F, Set<Integer> sharedNodes) {
        if (F == _table._zero) {
            return;
        }

        if (F == _table._one) {
            return;
        }

        if (_table.isFlag(F)) {
            // A node whose high branch is true and low branch false prints as just its variable
            // name, so it is never made shared.
            if ((_table.getPolarizedF1(F) != _table._one)
                    || (_table.getPolarizedF0(F) != _table._zero)) {
                sharedNodes.add(F);
            }
            return;
        }
        _table.setFlag(F);

        // Children are walked by address, so negated edges reach the same flags.
        findSharedNode_rec(BDDTable.address(_table.getF1(F)), sharedNodes);
        findSharedNode_rec(BDDTable.address(_table.getF0(F)), sharedNodes);
    }

    /**
     * Writes p(x)*(high) + (1-p(x))*(low), leaving out false branches and the factor for true
     * ones; for x OR y with x first this gives "x + (1-x)*(y)".
     */
    private void constructPrFormulae_rec(int F, Appendable output,
            Set<Integer> sharedNodes, boolean withShare) throws IOException {
        // A negated reference to a shared node prints as one minus the named value of the plain
        // node.
        if (withShare && sharedNodes.contains(BDDTable.address(F))) {
            if (BDDTable.isNegate(F)) {
                output.append("(1-pr_")
                        .append(Integer.toString(BDDTable.negate(F)))
                        .append(")");
            } else {
                output.append("pr_").append(Integer.toString(F));
            }
            return;
        }

        // The variable's leaf name stands for its probability in the expression.
        final AlbiNode leaf = _store.getNodeForIndice(_table.getVarP(F));
        final String p_x = leaf.getName();

        // Polarized cofactors are used because F may be a negated reference.
        final int F1p = _table.getPolarizedF1(F);
        if (F1p != _table._zero) {
            output.append(p_x);
            if (F1p != _table._one) {
                output.append("*(");
                constructPrFormulae_rec(F1p, output, sharedNodes, true);
                output.append(")");
            }
        }

        // The " + " separator appears only when a high-branch term was written before.
        final int F0p = _table.getPolarizedF0(F);
        if (F0p != _table._zero) {
            if (F1p != _table._zero) {
                output.append(" + ");
            }
            output.append("(1-").append(p_x).append(")");
            if (F0p != _table._one) {
                output.append("*(");
                constructPrFormulae_rec(F0p, output, sharedNodes, true);
                output.append(")");
            }
        }
    }
}

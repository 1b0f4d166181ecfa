/*
 * Represents a common-cause failure group: a set of leaf nodes sharing one failure model, numbered
 * model factors and one or two distributions, and rewrites that group into new basic events and
 * gates inside a Store. The setters store the model (which also places the factors at levels), the
 * distributions and the members; setDistribution reads the model, so the model has to be set
 * first. verify reports the first problem it finds and returns true if there was one. expand then
 * picks an expansion by model, and each expansion method ends by redefining every member as an OR
 * of the events generated for it. getCopy duplicates a group into another store, and printDAG
 * writes it back out as text.
 */
package com.draririo.albizia.store;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionBuiltIn;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.expression.ExpressionFunction;
import com.draririo.albizia.util.CopyUtility;
import com.draririo.albizia.util.math.MathUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Implementation of CCF defined in MEF
 */
public class CCF extends AlbiCCF {

    /**
     * Used by createPhiCoefficients to warn about missing or non-constant factors, and by expand
     * when the BFR algorithm property is out of range.
     */
    private static final Logger _logger = Logger.getLogger(CCF.class.getName());
    
    /**
     * Base for the names of the variables the expansions create, and the subject of every
     * SemanticError that verify reports.
     */
    private String _name;
    
    public CCF(String name) {
        this._name = name;
    }
    
    /**
     * Memoised copy: CopyUtility maps each source group to its copy, so a group reached from
     * several places is duplicated only once per CopyUtility.
     */
    public CCF getCopy(CopyUtility util, Store store) {
        Object ref = util.getRef(this);
        if (ref == null) {
            CCF copy = new CCF(this._name);
            // The copy is filled before it is registered, so the registered reference is always
            // complete.
            copy.copy(this, util, store);
            util.setRef(this, copy);
            return copy;
        } else
            return (CCF)ref;
    }
    
    private void copy(CCF src, CopyUtility util, Store store) {
        this._label = src.getLabel();
        // A fresh TreeMap keeps later attribute edits on the copy from reaching the source's map;
        // the attributes stay null when the source has none.
        if (src.getAttributes() != null) {
            this._attributes = new TreeMap<>();
            this._attributes.putAll(src.getAttributes());
        }
        this._flag = src.getFlag();
        this._model = src.getModel();
        // Distributions and factors are copied through the same CopyUtility and target store as
        // the group itself.
        if (src._distributionDefault != null)
            this._distributionDefault = src._distributionDefault.getCopy(util, store);
        if (src._distributionOther != null)
            this._distributionOther = src._distributionOther.getCopy(util, store);
        for (Map.Entry<Integer, Expression> factor : src.getFactors().entrySet())
            this.setModelFactor(factor.getKey(), factor.getValue().getCopy(util, store));
        // Members are not copied but looked up by name in the target store, so that store must
        // already hold variables with the same names.
        for (AlbiNode srcEvt : src._members) {
            AlbiNode dstEvt = store.getVariable(srcEvt.getName());
            this._members.add(dstEvt);
        }
    }
    

    @Override
    public String toString() {
        return _name;
    }
    
    @Override
    public String getName() {
        return _name;
    }
    
    /**
     * Package-private rename; names of variables already generated from the old name are not
     * changed.
     */
    void setName(String name) {
        _name = name;
    }
    
    /**
     * The label starts empty, while the attribute map stays null until the first addAttribute or
     * copy.
     */
    private String _label = "";
    private Map<String, String> _attributes;

    @Override
    public String getLabel() {
        return _label;
    }

    @Override
    public void setLabel(String lbl) {
        _label = lbl;
    }

    /**
     * Returns the live map, or null when no attribute has been added.
     */
    @Override
    public Map<String, String> getAttributes() {
        return _attributes;
    }

    @Override
    public void addAttribute(String attr, String val) {
        // Created on first use as a TreeMap, so printDAG writes attributes in key order.
        if (_attributes == null)
            _attributes = new TreeMap<>();
        _attributes.put(attr, val);
    }

    @Override
    public String getAttribute(String nameAttr) {
        if (_attributes == null) return null;
        return _attributes.get(nameAttr);
    }

    /**
     * Package-visible raw flag value, read and written only through the accessors in this class.
     */
    int _flag = 0;
    private Type _model;
    
    @Override
    public int getFlag() {
        return this._flag;
    }
    
    @Override
    public void setFlag(int v) {
        this._flag = v;
    }
    
    @Override
    public Type getModel() {
        return _model;
    }
    
    public void setModel(Type model) {
        this._model = model;
    }

    /**
     * Factors keyed by level. The TreeMap order lets lastKey give the highest level and values()
     * iterate from the lowest level, which verify, the expansions and printDAG rely on.
     */
    private TreeMap<Integer, Expression> _factors = new TreeMap<Integer, Expression>();

    @Override
    public Expression getModelFactor(int level) {
        return _factors.get(level);
    }

    /**
     * TreeMap.lastKey throws NoSuchElementException when no factor has been set.
     */
    @Override
    public int getModelLastLevelFactor() {
        return _factors.lastKey();
    }

    /**
     * Read-only view for API callers; getFactors below returns the live map, which copy iterates.
     */
    @Override
    public Map<Integer, ? extends AlbiExpression> getModelFactors() {
        return Collections.unmodifiableMap(_factors);
    }

    public Map<Integer, Expression> getFactors() {
        return _factors;
    }

    /**
     * Replaces any factor already stored at that level.
     */
    public void setModelFactor(int level, Expression factor) {
        _factors.put(level, factor);
    }

    /**
     * An unknown model ID is reported as an error and leaves both the model and the factors
     * unchanged.
     */
    public void setModel(String type, List<Expression> factors, AlbiErrorHandler hError) {
        Type model = Type.fromID(type);
        if (model == null) {
            hError.addError(new SemanticError(_name,
                Resources.formatMsg("CCF_MODEL_UNKNOWN", type),
                true
            ));
        } else
            this.setModel(model, factors, hError);
    }
    
    /**
     * The model is stored even when the factor count is wrong. Levels set by earlier calls are not
     * cleared; they are overwritten only where a new factor lands on the same level.
     */
    public void setModel(Type model, List<Expression> factors, AlbiErrorHandler hError) {
        
        _model = model;
        switch (model) {
        // BFR, like BETA, takes exactly one factor, stored at level 1.
        case BFR:
            if (factors.size() != 1)
                hError.addError(new SemanticError(_name,
                    Resources.getString("CCF_BETA_ERROR"),
                    true
                ));
            else
                setModelFactor(1, factors.get(0));
            break;
        
        case BETA:
        case BETAMod:
            if (factors.size() != 1)
                hError.addError(new SemanticError(_name,
                    Resources.getString("CCF_BETA_ERROR"),
                    true
                ));
            else
                setModelFactor(1, factors.get(0));
            break;
        
        // MGL factors start at level 2, so three factors land on levels 2, 3 and 4.
        case MGL: {
            /*
                level 2: lvl[0]
                level 3: lvl[1]
                ...
                level n: lvl[n-2] // nb members = n
            */
            int level = 2;
            for (Expression factor : factors)
                setModelFactor(level++, factor);
        }   break;
        
        // These models number their factors from level 1 upward, one level per factor.
        case ALPHA:
        case ALPHAStaggered:
        case PHI: {
            int level = 1;
            for (Expression factor : factors)
                setModelFactor(level++, factor);
        }   break;
        
        // The count error is reported, but the given factors are still stored at levels 1, 2 and
        // so on.
        case SHOCKMODEL: {
            int level = 1;
            if (factors.size() != 2)
                hError.addError(new SemanticError(_name,
                    Resources.getString("CCF_SHOCK_MODEL_ERROR"),
                    true
                ));
            for (Expression factor : factors)
                setModelFactor(level++, factor);
        }   break;
}
    }

    /**
     * For BFR the default field holds the lethal law and the other field the nonlethal law; every
     * other model uses only the default field.
     */
    private Expression _distributionDefault = null;
    private Expression _distributionOther = null;
    
    @Override
    public AlbiExpression getDistribution(TypeOfDistribution type) {
        // The kind asked for must match the model: DEFAULT for non-BFR, LETHAL or NONLETHAL for
        // BFR. Any mismatch falls through and returns null.
        switch (type) {
        case DEFAULT:
            if (getModel() != Type.BFR)
                return _distributionDefault;
            // else, ko
            break;
        case LETHAL:
            if (getModel() == Type.BFR)
                return _distributionDefault;
            // else, ko
            break;
        case NONLETHAL:
            if (getModel() == Type.BFR)
                return _distributionOther;
            // else, ko
            break;
        }
        return null;
    }

    public void setDistribution(TypeOfDistribution type, Expression distrib) {
        // Mismatched kinds are silently ignored. With no model set yet, DEFAULT is stored while
        // LETHAL and NONLETHAL are dropped, which is why the model must be set before the
        // distributions.
        switch (type) {
        case DEFAULT:
            if (getModel() != Type.BFR)
                _distributionDefault = distrib;
            // else, ko
            break;
        case LETHAL:
            if (getModel() == Type.BFR)
                _distributionDefault = distrib;
            // else, ko
            break;
        case NONLETHAL:
            if (getModel() == Type.BFR)
                _distributionOther = distrib;
            // else, ko
            break;
        }
    }
    
    /**
     * Member leaf nodes in insertion order; that order fixes the bit positions used by
     * createCCFEvents.
     */
    private ArrayList<AlbiNode> _members = new ArrayList<>();
    
    @Override
    public Collection<AlbiNode> getMembers() {
        return Collections.unmodifiableCollection(_members);
    }

    public void setMembers(Collection<String> identifiers, Map<String, ? extends AlbiNode> variables, AlbiErrorHandler hError) {
        // Replaces the previous members. Unknown identifiers and non-leaf variables are reported
        // with different third arguments and left out; duplicates in identifiers are added twice.
        _members = new ArrayList<>(identifiers.size());
        for (String id : identifiers) {
            AlbiNode variable = variables.get(id);
            if (variable == null)
                hError.addError(new SemanticError(id,
                        "Variable's name unknown",
                        false
                    ));
            else if (!variable.isLeaf())
                hError.addError(new SemanticError(id,
                        "This variable is not a leaf",
                        true
                    ));
            else
                _members.add(variable);
        }
    }
    
    /**
     * Appends without the lookup, leaf or duplicate checks that setMembers makes.
     */
    public void addMembers(AlbiNode...members) {
        for (AlbiNode member : members)
            _members.add(member);
    }
    
    /**
     * Always returns true, so verify can report an error and stop with a single return statement.
     */
    private boolean exitVerify(AlbiErrorHandler hError, String keyFormat, Object... args) {
        hError.addError(new SemanticError(_name,
            Resources.formatMsg(keyFormat, args),
            false
        ));
        return true;
    }
    
    /**
     * Returns true as soon as one problem has been reported and false when none is found. With
     * forExpand set, non-constant factors are evaluated through getValue and range-checked as
     * well.
     */
    public boolean verify(AlbiErrorHandler hError, boolean forExpand) {
        
        // Checked before the model so a missing law is reported first; the message names the
        // lethal law for BFR and the default law otherwise.
        if (_distributionDefault == null)
            return exitVerify(hError, "CCF_WITHOUT_DISTRIBUTION",
                    (_model == Type.BFR) ?
                            TypeOfDistribution.LETHAL.getDisplayKey() :
                            TypeOfDistribution.DEFAULT.getDisplayKey()
                    );
        
        switch (_model) {
        
        case BFR: {
            if (_factors.size() != 1)
                return exitVerify(hError, "CCF_BETA_ERROR");
            Expression factor = _factors.values().iterator().next();
            // A non-constant factor is range-checked only when forExpand asks for its current
            // value.
            if (factor.isConstant() || forExpand) {
                double value = factor.getValue();
                if (value > 1.0 || value < 0.0)
                    return exitVerify(hError, "CCF_BETA_ERROR_VALUE", value);
            }
            // Unlike BETA, BFR also needs its nonlethal law.
            if (_distributionOther == null)
                return exitVerify(hError, "CCF_WITHOUT_DISTRIBUTION", TypeOfDistribution.NONLETHAL.getDisplayKey());
        }   break;
        
        case BETA: 
        case BETAMod: {
            if (_factors.size() != 1)
                return exitVerify(hError, "CCF_BETA_ERROR");
            Expression factor = _factors.values().iterator().next();
            if (factor.isConstant() || forExpand) {
                double value = factor.getValue();
                if (value > 1.0 || value < 0.0)
                    return exitVerify(hError, "CCF_BETA_ERROR_VALUE", value);
            }
            } break;
        
        case MGL: {
            // MGL must hold levels 2 to max with nothing at level 1. Keys {2,3,4} give max 4 and
            // size 3, which passes; keys {2,4} give size 2 against 3, which fails.
            if (_factors.isEmpty())
                return exitVerify(hError, "CCF_ERROR_NOFACTOR", 2);
            int max = _factors.lastKey();
            if (_factors.size() != max-1)
                return exitVerify(hError, "CCF_MGL_ERROR_SIZE", max, _factors.size());
            if (_factors.get(1) != null)
                return exitVerify(hError, "CCF_MGL_ERROR_LVL1");
            // Each MGL factor must be a fraction in [0,1].
            for (int i = 2; i <= max; i++) {
                Expression factor = _factors.get(i);
                if (factor == null)
                    return exitVerify(hError, "CCF_ERROR_NOFACTOR", i);
                if (factor.isConstant() || forExpand) {
                    double value = factor.getValue();
                    if (value > 1.0 || value < 0.0)
                        return exitVerify(hError, "CCF_MGL_ERROR_VALUE", i, value);
                }
            }
            } break;
        
        case ALPHA: 
        case ALPHAStaggered: {
            if (_factors.isEmpty())
                return exitVerify(hError, "CCF_ERROR_NOFACTOR", 1);
            int max = _factors.lastKey();
            // Levels run from 1 to max with no gaps, so the number of entries must equal lastKey.
            if (_factors.size() != max)
                return exitVerify(hError, "CCF_ALPHA_ERROR_SIZE", max, _factors.size());
            // Once a non-constant factor is met without forExpand, the remaining levels are still
            // checked for presence, but their range checks and the sum are skipped.
            boolean constant = true;
            double sum = 0.0;
            for (int i = 1; i <= max; i++) {
                Expression factor = _factors.get(i);
                if (factor == null)
                    return exitVerify(hError, "CCF_ERROR_NOFACTOR", i);
                if (constant) {
                    if (!factor.isConstant() && !forExpand) {
                        constant = false;
                        continue;
                    }
                    double value = factor.getValue();
                    if (value < 0.0)
                        return exitVerify(hError, "CCF_ALPHA_ERROR_VALUE", i, value);
                    sum += value;
                }
            }
            // A zero sum of non-negative alphas makes the weighted sum in createPhiCoefficients
            // zero, and that sum is a divisor there.
            if (constant && sum == 0.0)
                return exitVerify(hError, "CCF_ALPHA_ERROR_SUM", sum);
            } break;
        
        case PHI: {
            if (_factors.isEmpty())
                return exitVerify(hError, "CCF_ERROR_NOFACTOR", 1);
            int max = _factors.lastKey();
            if (_factors.size() != max)
                return exitVerify(hError, "CCF_PHI_ERROR_SIZE", max, _factors.size());
            // Same scheme as ALPHA, but each phi must lie in [0,1] and their total must be 1.
            boolean constant = true;
            double sum = 0.0;
            for (int i = 1; i <= max; i++) {
                Expression factor = _factors.get(i);
                if (factor == null)
                    return exitVerify(hError, "CCF_ERROR_NOFACTOR", i);
                if (constant) {
                    if (!factor.isConstant() && !forExpand) {
                        constant = false;
                        continue;
                    }
                    double value = factor.getValue();
                    if (value < 0.0 || value > 1.0)
                        return exitVerify(hError, "CCF_PHI_ERROR_VALUE", i, value);
                    sum += value;
                }
            }
            // With all factors constant, the phi values must add up to 1, within rounding error.
            if (constant && Math.abs(sum - 1.0) > max * Math.ulp(1.0))
                return exitVerify(hError, "CCF_PHI_ERROR_SUM", sum);
            } break;
        
        case SHOCKMODEL: {
            double sum = 0.0;
            boolean constant = true;
            // Exactly two factors are needed: level 1 is the lethal beta and level 2 the nonlethal
            // beta, as expandShockModel reads them.
            if (_factors.size() != 2)
                return exitVerify(hError, "CCF_SHOCK_MODEL_ERROR");
            // Keys {1,2} pass the loop, while keys {1,3} fail with a missing factor at level 2.
            int max = _factors.lastKey();
            for (int i = 1; i <= max; i++) {
                Expression factor = _factors.get(i);
                if (factor == null)
                    return exitVerify(hError, "CCF_ERROR_NOFACTOR", i);
                if (constant) {
                    if (!factor.isConstant() && !forExpand) {
                        constant = false;
                        continue;
                    }
                    double value = factor.getValue();
                    if (value < 0.0 || value > 1.0)
                        return exitVerify(hError, "CCF_BETA_ERROR_VALUE", i, value);
                    sum += value;
                }
            }
            // The sum must lie strictly between 0 and 1: 0.05 + 0.02 = 0.07 passes, while 0.6 +
            // 0.4 = 1.0 fails.
            if (constant && (sum <= 0.0 || sum >= 1.0))
                return exitVerify(hError, "CCF_SHOCK_MODEL_ERROR_VALUE", sum);
            } break;
        }
        
        // Reached only when every check for the model has passed.
        return false;
    }
    
    /**
     * Ties a node to the nodes it is linked with during expansion. As an inner class, it reports
     * its enclosing group through getCCFSource and toString.
     */
    class DefaultEvent implements Event {
        Node _evt;
        /**
         * True only for an event made by the two-argument constructor, that is, one that belongs
         * to a single member.
         */
        boolean _alone;
        /**
         * For a group event, the member nodes it feeds. For the per-member source events of
         * expandClassicModel, the generated events that later become that member's OR arguments.
         */
        ArrayList<Node> _dependants = new ArrayList<>();

        /**
         * Event owned by one member, which becomes its only dependant.
         */
        DefaultEvent(Node curEvent, Node evtAlone) {
            this._evt = curEvent;
            this._alone = true;
            this._dependants.add(evtAlone);
        }
        
        /**
         * Group or source event whose dependants are added later through addDependant.
         */
        DefaultEvent(Node curEvent) {
            this._evt = curEvent;
            this._alone = false;
        }
        
        protected void addDependant(Node node) {
            this._dependants.add(node);
        }
        
        protected Node getSource() {
            return _evt;
        }
        
        @Override
        public String getName() {
            return _evt.getName();
        }

        @Override
        public boolean withoutOtherEvent() {
            return _alone;
        }
        
        /**
         * Returns the live list, not a copy.
         */
        @Override
        public Collection<? extends AlbiNode> dependantNodes() {
            return _dependants;
        }
        
        @Override
        public String toString() {
            // Gives for example "X <= {A,B}[G]" for event X feeding members A and B of group G.
            StringBuffer buffer = new StringBuffer();
            buffer.append(this._evt.getName()).append(" <= {");
            for (int i = 0; i < this._dependants.size(); i++) {
                if (i > 0)
                    buffer.append(",");
                buffer.append(this._dependants.get(i).getName());
            }
            buffer.append("}[").append(CCF.this.getName()).append("]");
            return buffer.toString();
        }

        @Override
        public AlbiCCF getCCFSource() {
            return CCF.this;
        }
    }
    
    /**
     * Builds the quoted name 'base#ext' and, while store.createVariable returns null, retries with
     * a counter appended: 'G#_L', then 'G#_L1', 'G#_L2' and so on.
     */
    private Node createVariable(Store store, String baseName, String extName) {
        // Drops the first and last character when the base name starts with a backtick, or when it
        // is longer than two characters and starts with a single quote, so 'A' becomes A before it
        // is requoted.
        if (baseName.length() > 2 && baseName.charAt(0) == '\'' || baseName.charAt(0) == '`')
            baseName = baseName.substring(1, baseName.length()-1);
        StringBuffer newName = new StringBuffer();
        String keyName = "";
        int idx = 0;

        newName.append("'").append(baseName).append("#").append(extName).append(keyName).append("'");
        while (true) {
            Node result = store.createVariable(newName.toString());
            if (result != null)
                return result;
            idx++;
            keyName = Integer.toString(idx);
            newName.setLength(0);
            newName.append("'").append(baseName).append("#").append(extName).append(keyName).append("'");
        }
    }
    
    /**
     * The new OR gate becomes the child's definition, so the member node is then computed from the
     * generated events.
     */
    private void createOrAndReplaceIntoParents(Node child, Store store, List<Node> orArgs) {
        /** create the "OR" **/
        Node newGate = store.createOr(orArgs);
        
        store.assignDefinition(child, newGate);
    }
    
    /**
     * The single factor is beta. A common event gets beta times the law, each member gets an
     * independent event with (1 - beta) times the law, and each member becomes the OR of the two.
     */
    private void expandBetaModel(Store store, Collection<Event> result) {
        Expression factor = _factors.values().iterator().next();
        
        Expression oneSubFactor = null;
        // A constant beta is folded at once (0.1 gives 0.9); otherwise 1 - beta stays a symbolic
        // SUB expression.
        if (factor.isConstant())
            oneSubFactor = new ExpressionConstant(1.0 - factor.getValue());
        else
            oneSubFactor = new ExpressionFunction(ExpressionFunction.Type.SUB, new ExpressionConstant(1.0), factor);

        Node ccfEvt = this.createVariable(store, this._name, "_");
        DefaultEvent evtCCF = new DefaultEvent(ccfEvt);
        result.add(evtCCF);
        ccfEvt.setDistribution(new ExpressionBuiltIn(ExpressionBuiltIn.Type.FACTOR, factor, _distributionDefault));

        // Every member is recorded as a dependant of the common event before it is redefined.
        for (AlbiNode evtMember : _members) {
            evtCCF.addDependant((Node)evtMember);
            Node newEvt = this.createVariable(store, evtMember.getName(), "_");
            result.add(new DefaultEvent(newEvt, (Node)evtMember));
            newEvt.setDistribution(new ExpressionBuiltIn(ExpressionBuiltIn.Type.FACTOR, oneSubFactor, _distributionDefault));
            ArrayList<Node> orArgs = new ArrayList<>();
            orArgs.add(newEvt);
            orArgs.add(ccfEvt);
            this.createOrAndReplaceIntoParents((Node)evtMember, store, orArgs);
        }
    }

    /**
     * Creates one lethal and one nonlethal group event. Each member becomes OR(independent event,
     * lethal event, AND(member's nonlethal event, group nonlethal event)).
     */
    private void expandBFR1Model(Store store, Collection<Event> result) {
        Expression factor = _factors.values().iterator().next();
        
        Node ccf_L = this.createVariable(store, this._name, "_L");
        DefaultEvent evtCCF_L = new DefaultEvent(ccf_L);
        result.add(evtCCF_L);
        ccf_L.setDistribution(_distributionDefault);
        
        Node ccf_NL = this.createVariable(store, this._name, "_NL");
        DefaultEvent evtCCF_NL = new DefaultEvent(ccf_NL);
        result.add(evtCCF_NL);
        ccf_NL.setDistribution(_distributionOther);

        for (AlbiNode evtMember : _members) {
            evtCCF_L.addDependant((Node)evtMember);
            // The independent event takes the member's own distribution, read before this
            // iteration redefines the member at its end.
            Node evt_Ind = this.createVariable(store, evtMember.getName(), "_");
            result.add(new DefaultEvent(evt_Ind, (Node)evtMember));
            evt_Ind.setDistribution((Expression)evtMember.getDistribution());
            
            // The member's nonlethal event uses the factor itself as its distribution.
            Node evt_NL = this.createVariable(store, evtMember.getName(), "_NL");
            result.add(new DefaultEvent(evt_NL, (Node)evtMember));
            evt_NL.setDistribution(factor);

            ArrayList<Node> andArgs = new ArrayList<>();
            andArgs.add(evt_NL);
            andArgs.add(ccf_NL);
            // Only the lethal group event records the members as dependants; the AND gate and the
            // nonlethal group event do not.
            Node and = store.createAnd(andArgs);
            
            ArrayList<Node> orArgs = new ArrayList<>();
            orArgs.add(evt_Ind);
            orArgs.add(ccf_L);
            orArgs.add(and);
            this.createOrAndReplaceIntoParents((Node)evtMember, store, orArgs);
        }
    }
    
    // @skip :begin
    static double CPN(int p, int n) {
        // C(p,n) = A(p,n)/p!
        int maxi, mini;
        // Multiplies the larger of p and n-p factors of the numerator and divides by the smaller
        // factorial. CPN(1,3) sets maxi=3 and mini=1, so the result is 3.
        if ( (n-p) > p ) {
            maxi = n-p+1;
            mini = p;
        } else {
            mini = n-p;
            maxi = p+1;
        }
        double retour = 1.0;
        // Multiplications and divisions alternate to keep intermediate values small. CPN(2,4): ×3
        // →3, ÷2 →1.5, ×4 →6, which equals C(4,2). With p = 0 the loop never runs and the result
        // is 1.
        while (maxi <= n || mini > 1) {
            if (maxi <= n) {
                retour = retour*maxi;
                maxi++;
            }
            if (mini > 1) {
                retour = retour/mini;
                mini--;
            }
        }
        return retour;
    }
    // @skip :end
    
    private ArrayList<Expression> createPhiCoefficients() {
        // Returns n coefficients, one per member count, where index k-1 holds the coefficient for
        // a given set of k members. Models expanded elsewhere are not supported here.
        int n = _members.size();
        ArrayList<Expression> phiCoefficients = new ArrayList<>();
        switch (_model) {
        
        case BFR: {
            Expression factor = _factors.values().iterator().next();
            if (!factor.isConstant())
                _logger.warning("CCF: factor is not constant: " + _name + ", " + factor.toString());
            // A non-constant factor is still used through its current getValue, with only a
            // warning logged.
            double p = factor.getValue();
            for (int k = 1; k <= n; k++)
                phiCoefficients.add(new ExpressionConstant(Math.pow(p, k) * Math.pow(1.0 - p, n - k)));
            }  break;
            
        case MGL:
            /*
                level 0 m'écrit pas :
                        0: 1.0
                level 1: 1.0
                level 2: factor[0]
                level 3: factor[1]
                ...
                level k: factor[k-2] (beta(0) is not stored)
            */
            {
            // Indices 1 to n hold the factor levels, and n+1 is an extra slot kept at zero.
            double[] rau = new double[n+2];
            rau[1] = 1.0;
            
            /*
                NB: rau[0] m'existe pas (level 0)
                NB: rau[n+1] est nul et doit le rester
            */
            for (int k = 2; k <= n; k++) {
                Expression factor = _factors.get(k);
                if (factor == null) {
                    _logger.warning("CCF: factor at level " + k + " is null");
                    rau[k] = 0.0;
                } else {
                    rau[k] = factor.getValue();
                    if (!factor.isConstant())
                        _logger.warning("CCF: factor at level " + k + " is not constant: " + _name + ", " + factor.toString());
                }
            }
            // A zero past the last level makes the factor (1 - rau[n+1]) equal 1 for the full
            // group.
            rau[n+1] = 0.0;
            
            double prod = 1.0;
            // The coefficient is prod(rau[1..k])·(1-rau[k+1])/C(n-1,k-1). For n = 3 with levels
            // 0.1 and 0.2 this gives 0.9, then 0.1·0.8/2 = 0.04, then 0.02·1/1 = 0.02.
            for (int k = 1; k <= n; k++) {
                prod *= rau[k];
                // @skip :begin
                phiCoefficients.add(new ExpressionConstant(prod*(1-rau[k+1])/CPN(k-1, n-1)));
                // @skip :end
            }
            
            }   break;
            
        case ALPHA: {
            double[] alpha = new double[n+1];
            
            double sum = 0.0;
            for (int k = 1; k <= n; k++) {
                Expression factor = _factors.get(k);
                if (factor == null) {
                    _logger.warning("CCF: factor at level " + k + " is null");
                    alpha[k] = 0.0;
                } else {
                    alpha[k] = factor.getValue();
                    if (!factor.isConstant())
                        _logger.warning("CCF: factor at level " + k + " is not constant: " + _name + ", " + factor.toString());
                }
                // The weighted sum Σ k·alpha_k is the divisor below. With n = 2, alpha1 = 0.9 and
                // alpha2 = 0.1, it equals 1.1.
                sum += k*alpha[k];
            }
            
            for (int k = 1; k <= n; k++) {
                // Comb(k-1, n-1) for multiplicative constant coefficient
                // @skip :begin
                double coef = k*alpha[k]/sum;
                coef = coef/CPN(k-1, n-1);
                phiCoefficients.add(new ExpressionConstant(coef));
                // @skip :end
            }
            
            }   break;
            
        // Staggered alpha keeps each factor symbolic. It wraps the factor in a DIV only when the
        // binomial divisor is not 1, which means the divisor is skipped for k = 1 and k = n.
        case ALPHAStaggered: {
            for (int k = 1; k <= n; k++) {
                Expression factor = _factors.get(k);
                if (factor == null) {
                    _logger.warning("CCF: factor at level " + k + " is null");
                    factor = new ExpressionConstant(0.0);
                }
                // @skip :begin
                double coef = CPN(k-1, n-1);
                if (coef != 1.0)
                    phiCoefficients.add(new ExpressionFunction(ExpressionFunction.Type.DIV,
                            factor,
                            new ExpressionConstant(coef)
                            ));
                else
                    phiCoefficients.add(factor);
                // @skip :end
            }
            
            }   break;
            
        // Phi factors are used as they are, and a missing level is replaced by a zero constant.
        case PHI: {
            for (int k = 1; k <= n; k++) {
                Expression factor = _factors.get(k);
                if (factor == null) {
                    _logger.warning("CCF: factor at level " + k + " is null");
                    factor = new ExpressionConstant(0.0);
                }
                phiCoefficients.add(factor);
            }
            } break;
            
        default:
            // BETA, BETAMod and SHOCKMODEL have their own expansion paths and raise an exception
            // here.
            throw new UnsupportedOperationException();
        }
        return phiCoefficients;
    }

    /**
     * The law depends on subset size. For non-BFR it is phi[size-1] times the default law.
     */
    private Expression createDistributionOfCCFEvent(ArrayList<Expression> phiCoefficients, ArrayList<DefaultEvent> evtsOfCCF) {
        if (_model == Type.BFR) {
            Expression nonlethal = new ExpressionBuiltIn(ExpressionBuiltIn.Type.FACTOR,
                    phiCoefficients.get(evtsOfCCF.size()-1),
                    _distributionOther
                    );
            // A single-member subset joins that member's own law with the nonlethal part. This
            // test comes first, so it wins even for a one-member group.
            if (evtsOfCCF.size() == 1)
                return new ExpressionBuiltIn(ExpressionBuiltIn.Type.CONCAT,
                        evtsOfCCF.get(0).getSource().getDistribution(), nonlethal
                        );
            // The full group also carries the lethal law after the nonlethal part.
            if (evtsOfCCF.size() == phiCoefficients.size())
                return new ExpressionBuiltIn(ExpressionBuiltIn.Type.CONCAT,
                        nonlethal, _distributionDefault
                        );
            return nonlethal;
            
        } else
            return new ExpressionBuiltIn(ExpressionBuiltIn.Type.FACTOR,
                phiCoefficients.get(evtsOfCCF.size()-1),
                _distributionDefault
                );
    }
    
    /**
     * Links both ways: the new event lists the subset's members, and each member's source event
     * lists the new event as a future OR argument.
     */
    private DefaultEvent createDefaultEvent(Node ccfEvt, ArrayList<DefaultEvent> evtsOfCCF) {
        DefaultEvent resultEvt = new DefaultEvent(ccfEvt);
        for (int i = 0; i < evtsOfCCF.size(); i++)
            resultEvt.addDependant(evtsOfCCF.get(i).getSource());
        for (int i = 0; i < evtsOfCCF.size(); i++)
            evtsOfCCF.get(i).addDependant(ccfEvt);
        return resultEvt;
    }
    
    private void createCCFEvents(Store store, ArrayList<DefaultEvent> sourceEvent, ArrayList<Expression> phiCoefficients, Collection<Event> resultEvent) {
        
        // The loops below build 2^n - 1 events, so the work doubles with each extra member.
        int n = _members.size();
        
        // codage en binaire des existences NL et W (0 = NL, 1 = W) dans la liste de membres de départ
        StringBuffer stringCode = new StringBuffer(n);
        
        ArrayList<DefaultEvent> evtsOfCCF = new ArrayList<>(n);
        // maxCod becomes 2^n, and the code string starts as n zeros.
        int maxCod = 1;
        for (int i = 0; i < n; i++) {
            maxCod *= 2;
            stringCode.append('0');
        }
        // Each value from 1 to 2^n - 1 is one non-empty subset. Bit i selects member i and sets
        // character i, lowest bit first; with n = 3, value 5 gives "101", meaning members 0 and 2.
        for (int curCod = 1; curCod < maxCod; curCod++) {
            
            evtsOfCCF.clear();
            int cod = curCod;
            for (int i = 0; i < n; i++) {
                int idx = cod%2;
                stringCode.setCharAt(i, (char)('0'+idx));
                if (idx == 1) evtsOfCCF.add(sourceEvent.get(i));
                cod >>= 1;
            }
            
            Node ccfEvt = null;
            // A single-member subset is named after that member with "_"; larger subsets get the
            // group name with the code string.
            if (evtsOfCCF.size() == 1)
                ccfEvt = this.createVariable(store, evtsOfCCF.get(0).getName(), "_");
            else
                ccfEvt = this.createVariable(store, this._name, stringCode.toString());
            
            /* ---- distribution ---- */
            
            ccfEvt.setDistribution(createDistributionOfCCFEvent(phiCoefficients, evtsOfCCF));
            
            /* ---- affectations de dépendances ---- */
            
            resultEvent.add(createDefaultEvent(ccfEvt, evtsOfCCF));
            
            // A one-member BFR group has only one subset, so the lethal law gets its own extra
            // event here.
            if ((_model == Type.BFR) && (_members.size() == 1)) {
                // in that case, we need in fact 2 events
                Node ccfEvt1 = this.createVariable(store, this._name, stringCode.toString());
                ccfEvt1.setDistribution(_distributionDefault);
                resultEvent.add(createDefaultEvent(ccfEvt1, evtsOfCCF));
            }
            
        }
    }

    /*
        L'idée est d'avoir :
            CCF_NL:
                un évènement PAR événement généré de chaque membre du groupe
            CCF_L:
                un évènement multiple d'où dépendent tous les events du groupe
     */
    private void createCCFEvents_BFR3(Store store, ArrayList<DefaultEvent> sourceEvent, ArrayList<Expression> phiCoefficients, Collection<Event> resultEvent) {
        
        int n = _members.size();
        
        // codage en binaire des existences NL et W (0 = NL, 1 = W) dans la liste de membres de départ
        StringBuffer stringCode = new StringBuffer(n);
        
        // Same subset enumeration as createCCFEvents, but the lethal and individual laws get
        // separate events instead of being concatenated.
        ArrayList<DefaultEvent> evtsOfCCF = new ArrayList<>(n);
        int maxCod = 1;
        for (int i = 0; i < n; i++) {
            maxCod *= 2;
            stringCode.append('0');
        }
        for (int curCod = 1; curCod < maxCod; curCod++) {
            
            evtsOfCCF.clear();
            int cod = curCod;
            for (int i = 0; i < n; i++) {
                int idx = cod%2;
                stringCode.setCharAt(i, (char)('0'+idx));
                if (idx == 1)
                    evtsOfCCF.add(sourceEvent.get(i));
                cod >>= 1;
            }
            
            /*
                si seul, alors référencé individuellement
             */
            
            if (evtsOfCCF.size() == 1) {
                // A single-member subset gets an individual event carrying that member's own law,
                // in addition to its group event below.
                Node ccfEvt = this.createVariable(store, evtsOfCCF.get(0).getName(), "_");
                ccfEvt.setDistribution(evtsOfCCF.get(0).getSource().getDistribution());
                resultEvent.add(createDefaultEvent(ccfEvt, evtsOfCCF));
            }
            
            // The CCF group!
            Node ccfEvt = this.createVariable(store, this._name, stringCode.toString());
            // Each subset's group event takes phi for its size times the nonlethal law.
            ccfEvt.setDistribution(new ExpressionBuiltIn(ExpressionBuiltIn.Type.FACTOR,
                    phiCoefficients.get(evtsOfCCF.size()-1),
                    _distributionOther
                    ));
            resultEvent.add(createDefaultEvent(ccfEvt, evtsOfCCF));

            // Only the full subset matches here, and it is enumerated once, so exactly one lethal
            // event, named after the group with "_", is made and linked to every member.
            if (evtsOfCCF.size() == phiCoefficients.size()) {
                Node ccfEvt1 = this.createVariable(store, getName(), "_");
                ccfEvt1.setDistribution(_distributionDefault);
                resultEvent.add(createDefaultEvent(ccfEvt1, evtsOfCCF));
            }
            
        }
        
    }
    
    private void expandClassicModel(Store store, Collection<Event> result, boolean BFR3) {
        // For n = 2, each member collects 2 OR arguments without BFR3, and 4 with BFR3: its
        // individual event, two group events and the lethal event.
        int n = _members.size();
        
        /*
            From MEF:
            
            To model the CCF basic events where n = m, i.e., where the group under consideration cannot be further
            divided, two more basic event probabilities (generic information) are required as follows.
                Pr( Yn/x ) = φ'n ω
                Pr( Yn/y ) = ω
            
            - For a group with n components, for example, the probability that all n components within
            a CCF group fail due to the same shared cause is φn ω, the probability that a specific set of n1
            components (1≤n1<n) from a group of size n fail due to the same shared cause is φn1 ω, and so on.
            - The probability that a specified set of n-1 components fail, which is also referred to as the
            probability of "n-1" component failure, is φn-1 ω.
         */
        
        ArrayList<Expression> phiCoefficients = createPhiCoefficients();
        
        // Left partition groups the new events
        ArrayList<DefaultEvent> sourceEvent = new ArrayList<>();
        // One source event per member, in member order, so index k matches bit k of the subset
        // codes.
        for (int k = 0; k < _members.size(); k++)
            sourceEvent.add(new DefaultEvent((Node)_members.get(k)));

        if (BFR3) {
            createCCFEvents_BFR3(store, sourceEvent, phiCoefficients, result);
        } else
            createCCFEvents(store, sourceEvent, phiCoefficients, result);
        
        /* ---- remplacement de la référence aux événements ---- */
        for (int k = 0; k < n; k++) {
            // Each member becomes the OR of all the events linked to it in its source event. The
            // source events themselves are not added to the result.
            DefaultEvent srcEvt = sourceEvent.get(k);
            this.createOrAndReplaceIntoParents(srcEvt.getSource(), store, srcEvt._dependants);
        }
        
    }
    
    /**
     * Reads the lethal beta from level 1 and the nonlethal beta from level 2, as checked by
     * verify.
     */
    private void expandShockModel(Store store, Collection<Event> result) {
        Expression betaLethal = _factors.get(1);
        Expression betaNonLethal = _factors.get(2);
        
        // Gamma and rho depend only on the group size and, for rho, the nonlethal beta value.
        final double gamma = computeBFRGamma(_members.size());
        
        double rho = computeBFRRho(betaNonLethal.getValue(), _members.size());
        
        // A lethal group event with betaLethal times the law, and a nonlethal group event with rho
        // times the law.
        Node lethalNode = createVariable(store, _name, "_L");
        lethalNode.setDistribution(new ExpressionBuiltIn(ExpressionBuiltIn.Type.FACTOR,
                betaLethal,
                _distributionDefault
                ));
        DefaultEvent lethalEvent = new DefaultEvent(lethalNode);
        result.add(lethalEvent);
        
        Node nonLethalNode = createVariable(store, _name, "_NL");
        nonLethalNode.setDistribution(new ExpressionBuiltIn(ExpressionBuiltIn.Type.FACTOR,
                new ExpressionConstant(rho),
                _distributionDefault
                ));
        DefaultEvent nonLethalEvent = new DefaultEvent(nonLethalNode);
        result.add(nonLethalEvent);
        
        // Only the lethal group event gains members as dependants, one per call of
        // createNewShockModelEvent.
        for (AlbiNode node : _members)
            createNewShockModelEvent(store, (Node)node, result, gamma, rho, lethalEvent, nonLethalEvent);
    }
    
    /**
     * Each member becomes OR(lethal group event, AND(nonlethal group event, member's gamma event),
     * member's independent event).
     */
    private final void createNewShockModelEvent(Store store, Node oldNode, Collection<Event> result, double gamma, double rho, DefaultEvent lethalEventCCF, DefaultEvent nonLethalEventCCF) {
        
        String nameNode = oldNode.getName();
        
        Expression betaLethal = _factors.get(1);
        // The independent share is 1 - (betaLethal + gamma·rho). For two members gamma = 1 and rho
        // = 0, so betaLethal = 0.05 leaves 0.95.
        double independantPart = 1.0 - (betaLethal.getValue() + gamma*rho);
        Expression distribution = new ExpressionBuiltIn(ExpressionBuiltIn.Type.FACTOR, 
                new ExpressionConstant(independantPart), oldNode.getDistribution());

        Node indNode = createVariable(store, nameNode, "_I");
        indNode.setDistribution(distribution);
        result.add(new DefaultEvent(indNode, oldNode));
        
        // The member's gamma event has a constant CST0 law holding gamma.
        Node gammaNode = createVariable(store, nameNode, "_NL");
        gammaNode.setDistribution(new ExpressionBuiltIn(ExpressionBuiltIn.Type.CST0,
                new ExpressionConstant(gamma)));
        result.add(new DefaultEvent(gammaNode, oldNode));

        Node nonLethalGate = store.createAnd(Arrays.asList(nonLethalEventCCF._evt, gammaNode));
        // The AND gate is renamed after the member so it can be told apart in the store.
        nonLethalGate.setName(nameNode + "_NonLethalGate");
        result.add(new DefaultEvent(nonLethalGate, oldNode));
        
        createOrAndReplaceIntoParents(oldNode, store, Arrays.asList(lethalEventCCF._evt, nonLethalGate, indNode));
        lethalEventCCF.addDependant(oldNode);
    }
    
    /**
     * Gamma is 1 for two or three members; from four members up it is sqrt(combinatoire(2,n) /
     * (10·combinatoire(4,n))).
     */
    private static double computeBFRGamma(int sizeImpactedEvents) {
        assert sizeImpactedEvents >= 2;
        if ((sizeImpactedEvents == 2) || (sizeImpactedEvents == 3))
            return 1.0;
        // else
        double comb2 = MathUtils.combinatoire(2, sizeImpactedEvents);
        double comb4 = MathUtils.combinatoire(4, sizeImpactedEvents);
        return Math.sqrt(comb2/(10.0*comb4));
    }
    
    private static double computeBFRRho(double betaNonLethal, int sizeImpactedEvents) {
        assert sizeImpactedEvents >= 2;
        // With two members there is no nonlethal share, so rho is 0.
        if (sizeImpactedEvents == 2)
            return 0.0;

        double comb2 = MathUtils.combinatoire(2, sizeImpactedEvents);
        double comb3 = MathUtils.combinatoire(3, sizeImpactedEvents);
        double gamma = CCF.computeBFRGamma(sizeImpactedEvents);

        // Rho is the nonlethal beta divided by combinatoire(2,n)·gamma² +
        // combinatoire(3,n)·gamma³.
        return betaNonLethal/((comb2 * Math.pow(gamma, 2)) + (comb3 * Math.pow(gamma, 3)));
    }

    public void expand(Store store, Collection<Event> result, AlbiProperties props) {
        switch (_model) {
        case BFR:
            // Algorithm 3 is the default when the property is absent.
            switch (props.getIntegerProperty(PROP_BFR_ALGO, BFR_ALGO_3_NUCLEAR_OR)) {
            case BFR_ALGO_1_DEFINE:
                expandBFR1Model(store, result);
                return;
            case BFR_ALGO_2_NUCLEAR_CONCAT:
                expandClassicModel(store, result, false);
                return;
            case BFR_ALGO_3_NUCLEAR_OR:
                /* Default; See below */
                break;
            // Any value other than 1, 2 or 3 is logged and handled as algorithm 3.
            default:
                /* not BFR1, not BFR2, not BFR3, so BFR3 */
                _logger.warning(PROP_BFR_ALGO+" property with value out-of-the-range [1-3]");
                break;
                }
            expandClassicModel(store, result, true);
            break;
            
        case BETA:
            expandBetaModel(store, result);
            break;
            
        // BETAMod produces no events and leaves the members unchanged.
        case BETAMod:
            // ignore...
            break;
            
        case MGL:
        case ALPHA:
        case ALPHAStaggered:
        case PHI:
            expandClassicModel(store, result, false);
            break;

        case SHOCKMODEL:
            expandShockModel(store, result);
            break;
        }
    }
    
    /**
     * Writes the group as a ccf block (members, model with factors, then laws) followed by one
     * attribute statement per attribute.
     */
    public void printDAG(Appendable out) throws IOException {
        out.append("ccf ").append(_name).append(" {\n");
        
        out.append("  members ");
        // An empty member list is written as {}.
        if (_members.size() == 0)
            out.append("{}");
        else {
            Iterator<AlbiNode> iMembers = _members.iterator();
            while (iMembers.hasNext()) {
                out.append(iMembers.next().getName());
                if (iMembers.hasNext())
                    out.append(", ");
            }
        }
        out.append("\n");
        
        // Factors are written in level order without their level numbers.
        out.append("  model ").append(_model.getID()).append("(");
        Iterator<Expression> iFactors = _factors.values().iterator();
        while (iFactors.hasNext()) {
            iFactors.next().printDAG(out, true);
            if (iFactors.hasNext())
                out.append(", ");
        }
        out.append(")\n");
        
        // BFR writes both the lethal and the nonlethal laws; other models write only the default
        // law.
        if (_model == Type.BFR) {
            out.append("  law lethal ");
            _distributionDefault.printDAG(out, false);
            out.append("\n");
            
            out.append("  law nonlethal ");
            _distributionOther.printDAG(out, false);
            out.append("\n");
            
        } else {
            out.append("  law ");
            _distributionDefault.printDAG(out, false);
            out.append("\n");
        }
        
        out.append("  } ;\n");
        
        if (_attributes != null)
            for (Map.Entry<String, String> attr : _attributes.entrySet()) {
                String key = attr.getKey();
                // Keys starting with # are skipped.
                if (key.startsWith("#"))
                    continue;
                out.append("attribute set ");
                // A key is quoted unless it matches the store's full-ID pattern.
                out.append(AlbiStore.getPatternFullID().matcher(key).matches() ? key : "'" + key + "'").append(" ");
                out.append("ccf").append(" ").append(getName()).append(" \"");
                out.append(attr.getValue()).append("\" ;\n");
            }
    }

}

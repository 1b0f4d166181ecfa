/*
 * Converts ordinary BDDs held by another handler for store nodes into zero-suppressed decision
 * diagrams (ZBDDs), and stores each result on the node it belongs to. Every leaf index i maps to
 * two ZBDD variables: 2i for its positive literal and 2i+1 for its negative one. prepareZBDD
 * creates these variables before any conversion, and each conversion recursively walks the source
 * BDD, memoising results in the shared operation cache. Stored ZBDDs can then be turned back into
 * a BDD, enumerated product by product through filters, printed, counted, or tallied by product
 * size, optionally across worker threads. A formula change in the store, or dispose, releases
 * every diagram this handler recorded.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDCacheOperation;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiControlCompute;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStopComputeException;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreUser;
import com.draririo.albizia.api.AlbiZBDD;
import com.draririo.albizia.api.AlbiZFilter;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Store;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Registered as a store user at construction so that dataChanged can release recorded diagrams.
 * _hBDD and _algBdd are non-null only while a compute or conversion method runs.
 */
public class ZBDDHandler implements AlbiZBDD, AlbiStoreUser, Handler
{
	Store _store;
	AlbiControlCompute _controller; //can be null
	/**
	 * One table holds both the BDD nodes read from the source handler and the ZBDD nodes built
	 * here, so the same ref/deref counting covers both.
	 */
	BDDTable _table;
	/**
	 * Obtained from the manager; entries are keyed by an operation tag such as CACHE_ZPI plus
	 * operands, so a result can be reused by a later call with the same key.
	 */
	BDDCacheOperationAbstract _operationCache;
	/**
	 * Created lazily by the first prepareZBDD call, together with _nodesWithBDD.
	 */
	AlgZBDD _algZBdd;
	/**
	 * Set for the duration of one compute or conversion call and reset to null in that call's
	 * finally block.
	 */
	transient BDDHandler _hBDD;
	transient AlgBDD _algBdd;
	
	Collection<Node> _nodesWithBDD; //liste de noeud sur lesquels on a affecté un bdd (permet la liberation quand on update la formule)

	String _name;
	
	/**
	 * Takes one table reference on the diagram while the node holds it; clearBDD later removes the
	 * entry from each listed node and drops that reference. Requires prepareZBDD to have run,
	 * since that is where _nodesWithBDD is created.
	 */
	void recordBDD(Node node, int bdd)
	{
		_table.ref(bdd);
		node.addBDDForHandler(this, bdd);
		_nodesWithBDD.add(node);
	}
	
	/**
	 * Returns the ZBDD this handler stored on the node. The two terminals skip the validity check,
	 * but any other index must still be a live table entry. IllegalArgumentException is thrown for
	 * a non-Node, for a node with no result yet, or for a stale index.
	 */
	int getBDDOf(AlbiNode var)
	{
		if (!(var instanceof Node))
			throw new IllegalArgumentException("Internal error : var is not Node");
		Node n = (Node)var;
		Integer idx = n.getBDDForHandler(this);
		if (idx == null)
			throw new IllegalArgumentException("BDD not compute for var");
		if (idx!=_table._zero && idx!=_table._one && !_table.isValidP(idx))
			throw new IllegalArgumentException("Invalid zbdd");
		return idx;
	}

	public String getName()
	{
		return _name;
	}
	
	/**
	 * Names the handler with the current date and time in the default locale's format.
	 */
	public ZBDDHandler(AlbiStore store, AlbiBDDManager bddManager)
	{
		this(store, bddManager, DateFormat.getDateTimeInstance().format(new Date()));
	}
	
	/**
	 * Adding this handler as a store user is what makes dataChanged run on store changes. The
	 * table and operation cache are taken from the manager rather than created here.
	 */
	public ZBDDHandler(AlbiStore store, AlbiBDDManager bddManager, String name)
	{
		_name=name;
		_store = (Store)store.getStore();
		_store.addUser(this);
		BDDManager bddMng=(BDDManager)bddManager;
		_table=bddMng.getBDDTable();
		_operationCache=bddMng.getBDDCacheOperation();
		_controller=null;
	}
	
	@Override
	public AlbiZBDD getZBDD()
	{
		return this;
	}
	
	/**
	 * Releases recorded diagrams before dropping the table, because clearBDD derefs through it.
	 * Afterwards, methods that touch the table or store can no longer be used.
	 */
	@Override
	public void dispose()
	{
		clearBDD();
		_store.removeUser(this);
		_operationCache=null;
		_table=null;
		_store=null;
	}

	/**
	 * A null or empty list means nothing is recorded: either prepareZBDD never ran or everything
	 * was already released.
	 */
	private void clearBDD()
	{
		if (_nodesWithBDD==null || _nodesWithBDD.size()==0)
			return;
		for(Node node: _nodesWithBDD)
		{
			Integer bdd=node.removeBDDForHandler(this);
			if (bdd != null)
				_table.deref(bdd);
		}
		_nodesWithBDD.clear();
	}

	/**
	 * Only a formula change invalidates the diagrams; every other change kind leaves them in
	 * place.
	 */
	@Override
	public void dataChanged(AlbiStore src, Type change)
	{
		switch(change)
		{
		case CHG_FORMULA:clearBDD();break;
		default:
			break;
		}
	}
	
	@Override
	public void setControlCompute(AlbiControlCompute ctrl)
	{
		_controller=ctrl;
	}

	/**
	 * True when b, with its complement flag stripped by address, is a node whose low child is the
	 * zero terminal and whose high child is the one terminal, i.e. the BDD of one leaf. Callers
	 * then use isNegate to choose the literal. Address 0 and entries failing isValid give false.
	 */
	private boolean isVariableP(int bdd)
	{
		bdd = BDDTable.address(bdd);
		if (bdd==0 || !_table.isValid(bdd))
			return false;
        return (_table.getF0(bdd) == _table._zero) && (_table.getF1(bdd) == _table._one);
	}
	
	/**
	 * Walks the leaves under roots in the store's sorted order, creating ZBDD variables 2i and
	 * 2i+1 for leaf index i and recording only the positive one on the leaf. Leaves that already
	 * carry a result for this handler are skipped, so repeating this before each computation is
	 * cheap. Example: the leaf with index 3 gets variables 6 and 7.
	 */
	private void prepareZBDD(Collection<AlbiNode> roots)
	{
		if (_algZBdd==null)
		{
			_algZBdd=new AlgZBDD(_table, _operationCache);
			_nodesWithBDD=new ArrayList<Node>(10);
		}
		List<? extends AlbiNode> leaves=_store.getSortedLeaves(roots);
		for(AlbiNode leaf:leaves)
		{
			assert(leaf instanceof Node);
			Node node = (Node)leaf;
			if (node.getBDDForHandler(this) != null)
				continue;
			int iZbdd1 = _algZBdd.createVar(node.getIndice()*2);
			recordBDD(node, iZbdd1);

			// The negative variable is created but not recorded, so no reference is held for it.
			_algZBdd.createVar(node.getIndice()*2+1);
		}
	}
	
	/**
	 * Splits stop checks into two kinds. requestStop is polled by the recursion in this class;
	 * getBDDController supplies the controller installed on the AlgBDD and AlgZBDD operations.
	 */
	interface ControllerZBDD extends BDDController
	{
		BDDController getBDDController();
	}
	
	/**
	 * Used when no AlbiControlCompute is set, so nothing ever asks to stop.
	 */
	static class ControllerZBDDNothing implements ControllerZBDD
	{
		@Override
		public boolean requestStop()
		{
			//no response is needed
			return false;
		}
		@Override
		public BDDController getBDDController()
		{
			return this; //BDDController is here the same that ControllerZBDD
		}
	}

	/**
	 * Forwards stop requests both at recursion level and inside the algebra operations.
	 */
	static class ControllerZBDDImpl implements ControllerZBDD
	{
		AlbiControlCompute _delegate;
		ControllerZBDDImpl(AlbiControlCompute delegate)
		{
			this._delegate=delegate;
		}
		@Override
		public boolean requestStop()
		{
			return _delegate.requestStop();
		}
		@Override
		public BDDController getBDDController()
		{
			return this; //BDDController is here the same that ControllerZBDD
		}
	}
	
	/**
	 * Starts progress on construction. Its own requestStop never stops the recursion; only the
	 * algebra operations poll the delegate, through the controller returned by getBDDController.
	 */
	static class ControllerZBDDOperation implements ControllerZBDD
	{
		AlbiControlCompute _delegate;
		ControllerZBDDOperation(AlbiControlCompute delegate)
		{
			this._delegate=delegate;
			_delegate.startProgress();
		}
		@Override
		public boolean requestStop()
		{
			return false;
		}
		@Override
		public BDDController getBDDController()
		{
			return new BDDController()
			{
				@Override
				public boolean requestStop()
				{
					return _delegate.requestStop();
				}
			};
		}
	}
	
	/**
	 * Chooses the controller from _controller and from the PROP_BDD_CTRL_ONLYOPERATION system
	 * property, which Boolean.getBoolean reads as true only for the text true (case ignored).
	 * Every non-null branch starts progress on _controller exactly once.
	 */
	private ControllerZBDD createControllerZBDD()
	{
		if (_controller==null)
			return new ControllerZBDDNothing();
		if (Boolean.getBoolean(Resources.PROP_BDD_CTRL_ONLYOPERATION))
			return new ControllerZBDDOperation(_controller);
		ControllerZBDD result = new ControllerZBDDImpl(_controller);
		_controller.startProgress();
		return result;
	}

	@Override
	public void computePI(AlbiBDD bdd, AlbiNode root, int maxOrder) throws AlbiStopComputeException
	{
		ControllerZBDD ctrl=createControllerZBDD();
		computePI(bdd, root, maxOrder, ctrl);
	}
	
	/**
	 * Converts the root's BDD, computing it first if needed, into a ZBDD and records it on the
	 * root. A positive maxOrder selects the truncated recursion; zero or a negative value runs the
	 * full one. Both algebras get this run's controller, and each old controller is restored in
	 * finally only if one was installed. On any Error, OutOfMemoryError included, all diagrams
	 * recorded by this handler are released before the rethrow. AlbiStopComputeException
	 * propagates without that cleanup.
	 */
	private void computePI(AlbiBDD bdd, AlbiNode root, int maxOrder, ControllerZBDD ctrl) throws AlbiStopComputeException
	{
		BDDController oldBddCtrl=null, oldZBddCtrl=null;
		BDDHandler fromBdd=(BDDHandler)bdd.getBDD();
		// Leaf variables must exist before the recursion calls single on them.
		prepareZBDD(Collections.<AlbiNode>singleton(root));
		try
		{
			fromBdd.verifyComputeBDD(root);
			int ibdd=fromBdd.getBDDOf(root); //la bdd associée au noeud

			_hBDD=fromBdd;
			// The source handler's algebra is borrowed because the recursion builds f0∧f1
			// conjunctions on BDD nodes in the shared table.
			_algBdd=_hBDD._algBDD;
			oldBddCtrl=_algBdd.getController();
			oldZBddCtrl=_algZBdd.getController();
			_algBdd.setController(ctrl.getBDDController());
			_algZBdd.setController(ctrl.getBDDController());
			int izbdd=(maxOrder>0)?computePITr_rec(ibdd, maxOrder, ctrl):computePI_rec(ibdd, ctrl);
			recordBDD((Node)root, izbdd);
		}
		catch(OutOfMemoryError ex)
		{
			clearBDD();
			throw ex;
		}
		catch(Error ex)
		{
			clearBDD();
			throw ex;
		}
		finally
		{
			if (oldBddCtrl!=null)
				_algBdd.setController(oldBddCtrl);
			if (oldZBddCtrl!=null)
				_algZBdd.setController(oldZBddCtrl);
			_hBDD=null;
			_algBdd=null;
		}
	}
	
	/**
	 * Builds the result for BDD b from its polarized cofactors f0 and f1. The part common to both
	 * comes from f0∧f1 and gets no literal of b's variable. The results of f0 and of f1, each
	 * minus that common part, get the negative (izbdd+1) or positive (izbdd) literal added by
	 * change. The three parts are then united. Each intermediate is ref'd while live and deref'd
	 * once consumed, and the result is cached under CACHE_ZPI.
	 */
	private int computePI_rec(int b, ControllerZBDD ctrl) throws AlbiStopComputeException
	{
		if (ctrl.requestStop())
			throw new AlbiStopComputeException();
		
        // The zero BDD maps to the empty family, and the one BDD to base, the family holding only
        // the empty product.
        if (b == _table._zero) 
            return _algZBdd.empty(); 
        if (b == _table._one) 
            return _algZBdd.base(); 

        // processing operation... 
        if (_operationCache.lookup(AlbiBDDCacheOperation.CACHE_ZPI, b, 0, 0)) 
        	return _operationCache.answer; 

        int z=-1;
        // ZBDD variable of b's positive literal: twice the BDD variable index, the numbering
        // prepareZBDD uses.
        int izbdd=_table.getVarP(b)*2;
        if (isVariableP(b))
        {
        	// A complemented edge to a single-variable node is the negated literal, so the
        	// negative variable izbdd+1 is used.
        	if (BDDTable.isNegate(b))
        		z=_table.ref(_algZBdd.single(izbdd+1));
        	else
        		z=_table.ref(_algZBdd.single(izbdd));
        }
        else
        {
            int bF0p=_table.getPolarizedF0(b);
            int bF1p=_table.getPolarizedF1(b);
            
            // bF2 is needed only as recursion input and is released right after.
            int bF2=_table.ref(_algBdd.and(bF0p, bF1p));
            int zP2=_table.ref(computePI_rec(bF2, ctrl));
            _table.deref(bF2);
            
            int zP0=_table.ref(computePI_rec(bF0p, ctrl));
            zP0=_table.ref(_algZBdd.diff(zP0, zP2));
            
            {
            	int tmp=_table.ref(_algZBdd.change(zP0, izbdd+1));
            	_table.deref(zP0);
            	zP0=tmp;
            }

            int zP1=_table.ref(computePI_rec(bF1p, ctrl));
            zP1=_table.ref(_algZBdd.diff(zP1, zP2));
            
            {
            	int tmp=_table.ref(_algZBdd.change(zP1, izbdd));
            	_table.deref(zP1);
            	zP1=tmp;
            }

            zP0=_table.ref(_algZBdd.union(zP0, zP1));
            _table.deref(zP1);
            z=_table.ref(_algZBdd.union(zP0, zP2));
            _table.deref(zP0);
            _table.deref(zP2);
        }

        // The entry is cached before the final stop check, so a stop here still leaves a complete
        // result in the cache.
        _operationCache.insert(AlbiBDDCacheOperation.CACHE_ZPI, b, 0, 0, z); 
		if (ctrl.requestStop())
			throw new AlbiStopComputeException();
        return z;
	}

	@SuppressWarnings("unused")
	private int computeTrPI_rec_fail(int b, int maxOrder)
	{
        if (b == _table._zero) 
            return _algZBdd.empty(); 
        if (b == _table._one) 
            return _algZBdd.base(); 
        if (maxOrder==0)
        	return _algZBdd.base();

        // processing operation... 
        if (_operationCache.lookup(AlbiBDDCacheOperation.CACHE_ZPI_TR, b, 0, maxOrder)) 
        	return _operationCache.answer;

        int z=-1;
        int izbdd=_table.getVarP(b)*2;
        if (isVariableP(b))
        {
        	if (BDDTable.isNegate(b))
        		z=_table.ref(_algZBdd.single(izbdd+1));
        	else
        		z=_table.ref(_algZBdd.single(izbdd));
        }
        else
        {
            int bF0p=_table.getPolarizedF0(b);
            int bF1p=_table.getPolarizedF1(b);
            
            int bF2=_table.ref(_algBdd.and(bF0p, bF1p));
            int zP2=_table.ref(computeTrPI_rec_fail(bF2, maxOrder));
            _table.deref(bF2);
            
            int zP0=_table.ref(computeTrPI_rec_fail(bF0p, maxOrder-1));
            zP0=_table.ref(_algZBdd.diff(zP0, zP2));
            
            if (zP0!=0)
            {
            	int tmp=_table.ref(_algZBdd.mk(izbdd+1, zP2, zP0));
            	_table.deref(zP0);
            	zP0=tmp;
            }
            else
            {
            	_table.deref(zP0);
            	zP0=_table.ref(zP2);
            }

            int zP1=_table.ref(computeTrPI_rec_fail(bF1p, maxOrder-1));
            zP1=_table.ref(_algZBdd.diff(zP1, zP2));
            _table.deref(zP2);
            
            if (zP1!=0)
            	z=_table.ref(_algZBdd.mk(izbdd, zP0, zP1));
            else
            	z=_table.ref(zP0);

            _table.deref(zP1);
            _table.deref(zP0);
        }
        _operationCache.insert(AlbiBDDCacheOperation.CACHE_ZPI_TR, b, 0, maxOrder, z); 
        return z;
	}
	
	/**
	 * Same recursion as computePI_rec, but with a literal budget. The common f0∧f1 part keeps
	 * maxOrder, while the f0 and f1 parts, which gain a literal, recurse with maxOrder-1. A
	 * non-terminal reached with no budget left yields the empty family. Example: maxOrder 1 on the
	 * BDD of a∧b — the f1 branch recurses on b with budget 0 and gets empty, so the two-literal
	 * product is dropped. Results are cached under CACHE_ZPI_TR, keyed on maxOrder as well as b.
	 */
	private int computePITr_rec(int b, int maxOrder, ControllerZBDD ctrl) throws AlbiStopComputeException
	{
		if (ctrl.requestStop())
			throw new AlbiStopComputeException();

        if (b == _table._zero) 
            return _algZBdd.empty(); 
        if (b == _table._one) 
            return _algZBdd.base(); 
        // The budget is checked after the terminals, so reaching one with zero budget still yields
        // base.
        if (maxOrder<=0)
        	return _algZBdd.empty();

        // processing operation... 
        if (_operationCache.lookup(AlbiBDDCacheOperation.CACHE_ZPI_TR, b, 0, maxOrder)) 
        	return _operationCache.answer;

        int z=-1;
        int izbdd=_table.getVarP(b)*2;
        if (isVariableP(b))
        {
        	if (BDDTable.isNegate(b))
        		z=_table.ref(_algZBdd.single(izbdd+1));
        	else
        		z=_table.ref(_algZBdd.single(izbdd));
        }
        else
        {
            int bF0p=_table.getPolarizedF0(b);
            int bF1p=_table.getPolarizedF1(b);
            
            int bF2=_table.ref(_algBdd.and(bF0p, bF1p));
            int zP2=_table.ref(computePITr_rec(bF2, maxOrder, ctrl));
            _table.deref(bF2);
            
            int zP0=_table.ref(computePITr_rec(bF0p, maxOrder-1, ctrl));
            zP0=_table.ref(_algZBdd.diff(zP0, zP2));
            
            {
            	int tmp=_table.ref(_algZBdd.change(zP0, izbdd+1));
            	_table.deref(zP0);
            	zP0=tmp;
            }

            int zP1=_table.ref(computePITr_rec(bF1p, maxOrder-1, ctrl));
            zP1=_table.ref(_algZBdd.diff(zP1, zP2));
            
            {
            	int tmp=_table.ref(_algZBdd.change(zP1, izbdd));
            	_table.deref(zP1);
            	zP1=tmp;
            }

            zP0=_table.ref(_algZBdd.union(zP0, zP1));
            _table.deref(zP1);
            z=_table.ref(_algZBdd.union(zP0, zP2));
            _table.deref(zP0);
            _table.deref(zP2);
        }
        _operationCache.insert(AlbiBDDCacheOperation.CACHE_ZPI_TR, b, 0, maxOrder, z); 
		if (ctrl.requestStop())
			throw new AlbiStopComputeException();
        return z;
	}

	@Override
	public void computeMCS(AlbiBDD bdd, AlbiNode root, int truncated)throws AlbiStopComputeException
	{
		BDDHandler fromBdd=(BDDHandler)bdd.getBDD();
		ControllerZBDD ctrl=createControllerZBDD();
		
		if (Boolean.getBoolean(Resources.PROP_BDD_MCS_ZPC))
			computeMCS1(fromBdd, root, truncated, ctrl);
		else
			computeMCS2(fromBdd, root, truncated, ctrl);
	}
	
	/**
	 * Same setup, controller swapping and Error cleanup as computePI, but dispatches to the MCS1
	 * recursions.
	 */
	private void computeMCS1(BDDHandler fromBdd, AlbiNode root, int maxOrder, ControllerZBDD ctrl) throws AlbiStopComputeException
	{
		BDDController oldBddCtrl=null, oldZBddCtrl=null;
		prepareZBDD(Collections.<AlbiNode>singleton(root));
		try
		{
			fromBdd.verifyComputeBDD(root);
			int b=fromBdd.getBDDOf(root); //la bdd associée au noeud

			_hBDD=fromBdd;
			_algBdd=_hBDD._algBDD;
			oldBddCtrl=_algBdd.getController();
			oldZBddCtrl=_algZBdd.getController();
			_algBdd.setController(ctrl.getBDDController());
			_algZBdd.setController(ctrl.getBDDController());
			int izbdd=(maxOrder>0)?computeMCS1Tr_rec(b, maxOrder, ctrl):computeMCS1_rec(b, ctrl);
			recordBDD((Node)root, izbdd);
		}
		catch(OutOfMemoryError ex)
		{
			clearBDD();
			throw ex;
		}
		catch(Error ex)
		{
			clearBDD();
			throw ex;
		}
		finally
		{
			if (oldBddCtrl!=null)
				_algBdd.setController(oldBddCtrl);
			if (oldZBddCtrl!=null)
				_algZBdd.setController(oldZBddCtrl);
			_hBDD=null;
			_algBdd=null;
		}
	}
	
	/**
	 * For a non-literal b, the low part zP0 comes from f0 alone. The high part, under b's positive
	 * variable, is the result for f0∨f1 minus zP0, joined with mk rather than change. Only
	 * positive literals appear: a negated single-variable BDD maps to base. Results are cached
	 * under CACHE_ZMCS.
	 */
	private int computeMCS1_rec(int b, ControllerZBDD ctrl) throws AlbiStopComputeException
	{
		if (ctrl.requestStop())
			throw new AlbiStopComputeException();
		
        if (b == _table._zero) 
            return _algZBdd.empty(); 
        if (b == _table._one) 
            return _algZBdd.base(); 

        // processing operation... 
        if (_operationCache.lookup(AlbiBDDCacheOperation.CACHE_ZMCS, b, 0, 0)) 
        	return _operationCache.answer; 

        int z=-1;
        int izbdd=_table.getVarP(b)*2;
        if (isVariableP(b))
        {
        	if (BDDTable.isNegate(b))
        		z=_algZBdd.base();
        	else
        		z=_table.ref(_algZBdd.single(izbdd));
        }
        else
        {
            int bF0p=_table.getPolarizedF0(b);
            int bF1p=_table.getPolarizedF1(b);

            // bF1 is a new BDD node, so it is ref'd to stay alive across the recursion and deref'd
            // at the end.
            int bF1=_table.ref(_algBdd.or(bF0p, bF1p));
            int zTmp=_table.ref(computeMCS1_rec(bF1, ctrl));
            int zP0=_table.ref(computeMCS1_rec(bF0p, ctrl));
            int zP1=_table.ref(_algZBdd.diff(zTmp, zP0));
            z=_table.ref(_algZBdd.mk(izbdd, zP0, zP1));
            _table.deref(bF1);
            _table.deref(zTmp);
            _table.deref(zP0);
            _table.deref(zP1);
        }
        _operationCache.insert(AlbiBDDCacheOperation.CACHE_ZMCS, b, 0, 0, z); 
		if (ctrl.requestStop())
			throw new AlbiStopComputeException();
        return z;
	}

	/**
	 * Budgeted variant: the high part (f0∨f1) costs one unit while the low part keeps maxOrder.
	 * Once the budget is spent on a non-terminal, the method follows low cofactors with budget 0
	 * until a terminal, giving base if that all-low path ends in one and empty otherwise. Example:
	 * x∨y with budget 0 — f0 is y, whose f0 is zero, so the result is empty.
	 */
	private int computeMCS1Tr_rec(int b, int maxOrder, ControllerZBDD ctrl) throws AlbiStopComputeException
	{
		if (ctrl.requestStop())
			throw new AlbiStopComputeException();

        if (b == _table._zero) 
            return _algZBdd.empty(); 
        if (b == _table._one) 
            return _algZBdd.base(); 
        if (maxOrder<=0)
        	return computeMCS1Tr_rec(_table.getPolarizedF0(b), 0, ctrl);

        // processing operation... 
        if (_operationCache.lookup(AlbiBDDCacheOperation.CACHE_ZMCS_TR, b, 0, maxOrder)) 
        	return _operationCache.answer;

        int z=-1;
        int izbdd=_table.getVarP(b)*2;
        if (isVariableP(b))
        {
        	if (BDDTable.isNegate(b))
        		z=_algZBdd.base();
        	else
        		z=_table.ref(_algZBdd.single(izbdd));
        }
        else
        {
            int bF0p=_table.getPolarizedF0(b);
            int bF1p=_table.getPolarizedF1(b);
            
            int bF1=_table.ref(_algBdd.or(bF0p, bF1p));
            int zTmp=_table.ref(computeMCS1Tr_rec(bF1, maxOrder-1, ctrl));
            int zP0=_table.ref(computeMCS1Tr_rec(bF0p, maxOrder, ctrl));
            int zP1=_table.ref(_algZBdd.diff(zTmp, zP0));
            z=_table.ref(_algZBdd.mk(izbdd, zP0, zP1));
            
            _table.deref(bF1);
            _table.deref(zTmp);
            _table.deref(zP0);
            _table.deref(zP1);
        }
        _operationCache.insert(AlbiBDDCacheOperation.CACHE_ZMCS_TR, b, 0, maxOrder, z); 
		if (ctrl.requestStop())
			throw new AlbiStopComputeException();
        return z;
	}

	/**
	 * Used by computeMCS unless PROP_BDD_MCS_ZPC is true. Its setup, controller swapping and Error
	 * cleanup match computeMCS1.
	 */
	public void computeMCS2(BDDHandler fromBdd, AlbiNode root, int maxOrder, ControllerZBDD ctrl) throws AlbiStopComputeException
	{
		BDDController oldBddCtrl=null, oldZBddCtrl=null;
		prepareZBDD(Collections.<AlbiNode>singleton(root));
		try
		{
			fromBdd.verifyComputeBDD(root);
			int b=fromBdd.getBDDOf(root); //la bdd associée au noeud

			_hBDD=fromBdd;
			_algBdd=_hBDD._algBDD;
			oldBddCtrl=_algBdd.getController();
			oldZBddCtrl=_algZBdd.getController();
			_algBdd.setController(ctrl.getBDDController());
			_algZBdd.setController(ctrl.getBDDController());
			int izbdd=(maxOrder>0)?computeMCS2Tr_rec(b, maxOrder, ctrl):computeMCS2_rec(b, ctrl);
			recordBDD((Node)root, izbdd);
		}
		catch(OutOfMemoryError ex)
		{
			clearBDD();
			throw ex;
		}
		catch(Error ex)
		{
			clearBDD();
			throw ex;
		}
		finally
		{
			if (oldBddCtrl!=null)
				_algBdd.setController(oldBddCtrl);
			if (oldZBddCtrl!=null)
				_algZBdd.setController(oldZBddCtrl);
			_hBDD=null;
			_algBdd=null;
		}
	}
	
	/**
	 * Unlike MCS1, this recurses on f1 directly and filters that result against zP0 with without,
	 * instead of building f0∨f1 and taking a diff. No new BDD node is created, so no BDD ref/deref
	 * is needed.
	 */
	private int computeMCS2_rec(int b, ControllerZBDD ctrl) throws AlbiStopComputeException
	{
		if (ctrl.requestStop())
			throw new AlbiStopComputeException();
		
        if (b == _table._zero) 
            return _algZBdd.empty(); 
        if (b == _table._one) 
            return _algZBdd.base(); 

        // processing operation... 
        if (_operationCache.lookup(AlbiBDDCacheOperation.CACHE_ZMCS, b, 0, 0)) 
        	return _operationCache.answer; 

        int z;
        int izbdd=_table.getVarP(b)*2;
        if (isVariableP(b))
        {
        	if (BDDTable.isNegate(b))
        		z=_algZBdd.base();
        	else
        		z=_table.ref(_algZBdd.single(izbdd));
        }
        else
        {
            int zTmp=_table.ref(computeMCS2_rec(_table.getPolarizedF1(b), ctrl));
            int zP0=_table.ref(computeMCS2_rec(_table.getPolarizedF0(b), ctrl));
            int zP1=_table.ref(_algZBdd.without(zTmp, zP0));
            z=_table.ref(_algZBdd.mk(izbdd, zP0, zP1));
            _table.deref(zTmp);
            _table.deref(zP0);
            _table.deref(zP1);
        }
        _operationCache.insert(AlbiBDDCacheOperation.CACHE_ZMCS, b, 0, 0, z); 
		if (ctrl.requestStop())
			throw new AlbiStopComputeException();
        return z;
	}

	/**
	 * Budget handling follows computeMCS1Tr_rec: the f1 recursion costs one unit, the f0 recursion
	 * keeps it, and an exhausted budget walks low cofactors down to a terminal.
	 */
	private int computeMCS2Tr_rec(int b, int maxOrder, ControllerZBDD ctrl) throws AlbiStopComputeException
	{
		if (ctrl.requestStop())
			throw new AlbiStopComputeException();

        if (b == _table._zero) 
            return _algZBdd.empty(); 
        if (b == _table._one) 
            return _algZBdd.base(); 
        if (maxOrder<=0)
        	return computeMCS2Tr_rec(_table.getPolarizedF0(b), 0, ctrl);

        // processing operation... 
        if (_operationCache.lookup(AlbiBDDCacheOperation.CACHE_ZMCS_TR, b, 0, maxOrder)) 
        	return _operationCache.answer;

        int z;
        int izbdd=_table.getVarP(b)*2;
        if (isVariableP(b))
        {
        	if (BDDTable.isNegate(b))
        		z=_algZBdd.base();
        	else
        		z=_table.ref(_algZBdd.single(izbdd));
        }
        else
        {
            int zTmp=_table.ref(computeMCS2Tr_rec(_table.getPolarizedF1(b), maxOrder-1, ctrl));
            int zP0=_table.ref(computeMCS2Tr_rec(_table.getPolarizedF0(b), maxOrder, ctrl));
            int zP1=_table.ref(_algZBdd.without(zTmp, zP0));
            z=_table.ref(_algZBdd.mk(izbdd, zP0, zP1));

            _table.deref(zTmp);
            _table.deref(zP0);
            _table.deref(zP1);
        }
        _operationCache.insert(AlbiBDDCacheOperation.CACHE_ZMCS_TR, b, 0, maxOrder, z); 
		if (ctrl.requestStop())
			throw new AlbiStopComputeException();
        return z;
	}

	/**
	 * Rebuilds a BDD in toBdd from the ZBDD this handler stored on var, and records it on var
	 * through toBdd. prepareBDD makes sure toBdd has its variables. Only the AlgBDD controller is
	 * swapped, because the recursion uses BDD operations alone.
	 */
	@Override
	public void generateSumOfProducts(AlbiNode var, AlbiBDD bdd)throws AlbiStopComputeException
	{
		BDDController oldBddCtrl=null;
		BDDHandler toBdd=(BDDHandler)bdd.getBDD();
		ControllerZBDD ctrl=createControllerZBDD();
		
		toBdd.prepareBDD(_store.getVariables(), Collections.<AlbiNode>singleton(var)); //for compute first time otherwise is noop
		Node node=(Node)var;
		// Throws IllegalArgumentException if no ZBDD was computed for var.
		int z=getBDDOf(node); //get the associated BDD

		try
		{
			_hBDD=toBdd;
			_algBdd=_hBDD._algBDD;
			oldBddCtrl=_algBdd.getController();
			_algBdd.setController(ctrl.getBDDController());
			int result=generateSumOfProducts_rec(z, ctrl);
			toBdd.recordBDD(node, result);
		}
		finally
		{
			if (oldBddCtrl!=null)
				_algBdd.setController(oldBddCtrl);
			_hBDD=null;
			_algBdd=null;
		}
	}
	
	/**
	 * Each ZBDD node with variable v becomes (lit ∧ SOP(high)) ∨ SOP(low), where lit is the BDD of
	 * leaf v/2, complemented when v is odd. Example: variable 7 means leaf 3 negated. A cache hit
	 * is ref'd again because recursive callers deref what they receive after using it.
	 */
	private int generateSumOfProducts_rec(int z, ControllerZBDD ctrl) throws AlbiStopComputeException
	{
		//presque une evaluation ou on substitue le ZBDD par le BDD
		
		if (ctrl.requestStop())
			throw new AlbiStopComputeException();
		
		if (z==_table._one)
			return _table.getOne();
        if (z == _table._zero)
            return _table.getZero();
        if (_operationCache.lookup(AlbiBDDCacheOperation.CACHE_ZSOP, z, 0, 0))
        	return _table.ref(_operationCache.answer);
        
        int b=-1;
        short izbdd=_table.getVarP(z);
        
        AlbiNode leaf=_store.getNodeForIndice(izbdd/2);
        // The leaf's own BDD may not exist yet, so it is computed on demand.
        _hBDD.verifyComputeBDD(leaf);//s'il le faut
        
        int iTmp1=_hBDD.getBDDOf(leaf); //la bdd associée au noeud
        if (izbdd%2!=0) //negate si feuille inversé
        	iTmp1=BDDTable.negate(iTmp1);

        int iTmp2=generateSumOfProducts_rec(_table.getF1P(z), ctrl);

        {
        	int iProduct=_table.ref(_algBdd.and(iTmp1, iTmp2));
        	_table.deref(iTmp2);
        	iTmp1=generateSumOfProducts_rec(_table.getF0P(z), ctrl);
        	b=_table.ref(_algBdd.or(iProduct, iTmp1));
        	_table.deref(iProduct);
        	_table.deref(iTmp1);
        }

        _operationCache.insert(AlbiBDDCacheOperation.CACHE_ZSOP, z, 0, 0, b);
		if (ctrl.requestStop())
			throw new AlbiStopComputeException();
        return b;
	}

	/**
	 * Debug dump to standard output. Each node is printed as index, variable, leaf name, then its
	 * low and high children; the table flag marks nodes already printed.
	 */
	void printZBDD(int z)
	{
		if (z==_table._zero)
			System.out.println("0. empty");
		else if (z==_table._one)
			System.out.println("1. {0}");
		else
		{
			printZBDD_rec(z);
			_table.unsetFlag(z);
			System.out.println();
		}
	}
	
	private void printZBDD_rec(int z)
	{
		if (z==_table._zero || z==_table._one) return;
		if (_table.isFlag(z)) 
			return;
		System.out.println(z+ ". "+
				_table.getVarP(z)+_store.getNodeForIndice(_table.getVarP(z)/2).getName() +
				": "+_table.getF0P(z)+
				", "+_table.getF1P(z));
		_table.setFlag(z);
		printZBDD_rec(_table.getF0P(z));
		// Skips the second visit when both children are the same node.
		if (_table.getF0P(z)!=_table.getF1P(z))
			printZBDD_rec(_table.getF1P(z));
	}

	/**
	 * Passes every product of the root's ZBDD to the listener, or to a DisplayProductsListener
	 * printing to standard output when none is given. The root's top variable sizes the bit set
	 * and starts the level walk.
	 */
	public void generateCutSet(AlbiNode root, ZCutSetListener pl)
	{
		int z=getBDDOf(root); //get the associated BDD
		if (pl==null) pl=new DisplayProductsListener();
		int izbdd=_table.getVarP(z);
		ProductsGenerator pg=new ProductsGenerator(izbdd);
		pg.addProductsListener(pl);
		generateCutSet_rec(pg, z, 0, izbdd);
	}
	
	/**
	 * Prints a product as {a, -b}, with a minus marking a negative literal.
	 */
	static class DisplayProductsListener implements ZCutSetListener
	{
		@Override
		public void playLiteralsIterator(ZProductIterator li)
		{
			int got=0;
			System.out.print("{");
			while (li.hasNext())
			{
				if (got>0) System.out.print(", ");
				if (!li.isPositifLiteral()) System.out.print("-");
				System.out.print(li.getNode().getName());
				li.goNext();
				got++;
			}
			System.out.println("}");
		}
	}
	
	/**
	 * Holds the current path: bit L set means the literal of variable highIndex−L is in the
	 * product. A finished product is handed to each listener as an iterator over the set bits,
	 * starting from the lowest variable.
	 */
	class ProductsGenerator implements ZProductIterator
	{
		int _highIndex;
		BitSet _set;
		List<ZCutSetListener> _listeners;
		int _currentLevel;
		int _currentSize;
		int _currentIdx; //current index in bit set for stack itarator

		ProductsGenerator(int highIndex)
		{
			this._highIndex=highIndex;
			this._set=new BitSet(2+_highIndex);
			this._listeners=new ArrayList<ZCutSetListener>();
		}
		
		public void addProductsListener(ZCutSetListener listener)
		{
			_listeners.add(listener);
		}
		public void removeProductsListener(ZCutSetListener listener)
		{
			_listeners.remove(listener);
		}
		
		/**
		 * level is the number of levels walked, highIndex+1 for a complete path. goFirst runs
		 * before each listener so that every listener reads the product from its start.
		 */
		void playProduct(int level)
		{
			_currentLevel=level;
			_currentSize=_set.cardinality();
			for(ZCutSetListener listener:_listeners)
			{
				goFirst();
				listener.playLiteralsIterator(this);
			}
		}
		
		@Override
		public int getNbrLiteral()
		{
			return _currentSize;
		}
		@Override
		public boolean isPositifLiteral()
		{
			// Maps the bit index back to variable level−idx−1; even variables are positive
			// literals. Example: level 4, idx 0 gives variable 3, which is odd, so the literal is
			// negative.
			return (_currentLevel-_currentIdx-1)%2==0;
		}
		@Override
		public AlbiNode getNode()
		{
			// Variable/2 is the leaf index, the numbering prepareZBDD uses.
			return _store.getNodeForIndice((_currentLevel-_currentIdx-1)/2);
		}

		/**
		 * Moves down to the next set bit at or below _currentIdx; reaching −1 ends the iteration.
		 */
		private void findLastSet()
		{
			while(_currentIdx>=0 && !_set.get(_currentIdx))
				_currentIdx--;
		}
		
		@Override
		public void goFirst()
		{
			_currentIdx=_currentLevel-1;
			findLastSet();
		}
		@Override
		public void goNext()
		{
			_currentIdx--;
			findLastSet();
		}
		@Override
		public boolean hasNext()
		{
			return _currentIdx>=0;
		}
	}

	/**
	 * Stop check for enumeration and counting walks, which run no algebra operations and so need
	 * no BDDController.
	 */
	interface ControllerFilterZBDD
	{
		boolean requestStop();
	}
	
	/**
	 * Consumes one variable level per call. If z's variable lies below the current level, that
	 * variable is absent from every product here, so the bit is cleared and z is kept. Otherwise z
	 * branches: the low child without the literal, the high child with it. The zero terminal drops
	 * the path; the one terminal emits it only once every level is consumed.
	 */
	private void generateCutSet_rec(ProductsGenerator pg, int z, int level, int top)
	{
		if (z==_table._zero) return; //checking
		if (z==_table._one && top<0) //there is a simple terminal and we have consumed all top layers
		{
			pg.playProduct(level);
		}
		else
		{
			top--;
			if (_table.getVarP(z)<=top)
			{	
				//no more correspond to upper layer cause after 'top' we need to have constant 
				pg._set.clear(level);
				generateCutSet_rec(pg, z, level+1, top);
			}
			else
			{
				pg._set.clear(level);
				generateCutSet_rec(pg, _table.getPolarizedF0(z), level+1, top);
				pg._set.set(level);
				generateCutSet_rec(pg, _table.getPolarizedF1(z), level+1, top);
			}
		}
	}

	/**
	 * Debug dump to standard output: the node listing, then every product of the root, one per
	 * line.
	 */
	void printSet(AlbiNode root)
	{
		Node node=(Node)root;
		int z=getBDDOf(node); //get the associated BDD
		printZBDD(z);
		System.out.print("products(");
		System.out.print(getName());
		System.out.print("(");
		System.out.print(root);
		System.out.println(")) = ");
		printSet(z, "\n");
		System.out.println("end");
	}

	/**
	 * Prints {} for the one terminal, and walks indexes above 1 as generateCutSet_rec does,
	 * following each product with sep; other values print nothing.
	 */
	void printSet(int z, String sep)
	{
		if (z==_table._one)
			System.out.print("{}");
		else if (z>1)
		{
			BitSet set=new BitSet(2+_table.getVarP(z));
			printSet_rec_origin(set, z, 0, _table.getVarP(z), sep);
		}
	}
	
	/**
	 * Same level walk as generateCutSet_rec. At a complete path, the set bits are printed from the
	 * lowest variable upward, with odd variables prefixed by a minus.
	 */
	private void printSet_rec_origin(BitSet set, int z, int level, int top, String sep)
	{
		if (z==_table._zero) return; //checking
		if (z==_table._one && top<0) 
		{
			int got=0;
			System.out.print("{");
			for(int i=level-1; i>=0;i--)
			{
				if (set.get(i))
				{
					if (got>0) System.out.print(", ");
					int idx=level-i-1;
					if (idx%2==1) System.out.print("-");
					System.out.print(_store.getNodeForIndice(idx/2).getName());
					got++;
				}
			}
			System.out.print("}");
			System.out.print(sep);
		}
		else
		{
			top--;
			if (_table.getVarP(z)<=top)
			{
				set.clear(level);
				printSet_rec_origin(set, z, level+1, top, sep);
			}
			else
			{
				set.clear(level);
				printSet_rec_origin(set, _table.getPolarizedF0(z), level+1, top, sep);
				set.set(level);
				printSet_rec_origin(set, _table.getPolarizedF1(z), level+1, top, sep);
			}
		}
	}

	/**
	 * Node count of the stored ZBDD as reported by the table.
	 */
	@Override
	public int getBDDSize(AlbiNode var)
	{
		int bdd=getBDDOf(var); //get the associated BDD
		return _table.nodeCount(bdd);
	}

	@Override
	public double countProducts(AlbiNode root)
	{
		Node node=(Node)root;
		int z=getBDDOf(node); //get the associated BDD
		return countProducts_rec(z);
	}
	
	/**
	 * Counts the paths to the one terminal by summing the low and high counts, memoised under
	 * CACHE_ZCOUNT. A double can hold counts beyond the long range, but values above 2^53 are no
	 * longer exact.
	 */
	private double countProducts_rec(int z)
	{
		if (z==_table._zero) return 0.0;
		if (z==_table._one) return 1.0; //checking, assume that one is the root node int the set
		if (_operationCache.lookupDouble(AlbiBDDCacheOperation.CACHE_ZCOUNT, z, 0))
			return _operationCache.doubleAnswer;
		double ret=countProducts_rec(_table.getPolarizedF0(z))+countProducts_rec(_table.getPolarizedF1(z));
		_operationCache.insertDouble(AlbiBDDCacheOperation.CACHE_ZCOUNT, z, 0, ret);
		return ret;
	}
	
	static class ControllerFilterZBDDNothing implements ControllerFilterZBDD
	{
		@Override
		public boolean requestStop()
		{
			return false;
		}
	}
	
	static class ControllerFilterZBDDImpl implements ControllerFilterZBDD
	{
		AlbiControlCompute _delegate;
		ControllerFilterZBDDImpl(AlbiControlCompute delegate)
		{
			this._delegate=delegate;
		}
		@Override
		public boolean requestStop()
		{
			return _delegate.requestStop();
		}
	}
	
	/**
	 * Starts progress on _controller when one is set; the returned controller only forwards
	 * requestStop.
	 */
	private ControllerFilterZBDD createControllerFilterZBDD()
	{
		if (_controller==null)
			return new ControllerFilterZBDDNothing();
		ControllerFilterZBDD result = new ControllerFilterZBDDImpl(_controller);
		_controller.startProgress();
		return result;
	}
	
	/**
	 * Returns at index k the number of products with exactly k literals. Example: {{a},{a,b},{c}}
	 * gives [0,2,1]. Filters are first prepared with the root's BDD handler. When
	 * PROP_BDD_ORDERS_THREAD_ENABLE is true and no filter is given, the count runs in worker
	 * threads. If that run records an exception, its trace is printed and the count is redone
	 * sequentially.
	 */
	@Override
	public long[] generateOrders(AlbiNode root, AlbiZFilter...filters)throws AlbiStopComputeException
	{
		int z=getBDDOf(root);
		if (filters.length>0)
		{
			BDDHandler hBDD=(BDDHandler)((Node)root).getHandlerOf(BDDHandler.class);
			for(AlbiZFilter zFilter:filters) zFilter.prepare(root, hBDD);
		}
		if (Boolean.getBoolean(Resources.PROP_BDD_ORDERS_THREAD_ENABLE)
			&& (filters==null || filters.length==0))
		{
			// The thread count defaults to 2 and the split depth to 35; the depth is raised to at
			// least 1.
			int nbrThread=Integer.getInteger(Resources.PROP_BDD_ORDERS_THREAD_NUMBER, 2);
			int depth=Integer.getInteger(Resources.PROP_BDD_ORDERS_THREAD_DEPTH, 35);
			if (depth<1) depth=1;
			OrdersGroupCompute ordersCompute=new OrdersGroupCompute(nbrThread, depth);
			ordersCompute.execute(z);
			if (ordersCompute._exception==null)
				return ordersCompute._orders.getOrders();
			ordersCompute._exception.printStackTrace();
		}
		//execution normal
		ControllerFilterZBDD ctrl=createControllerFilterZBDD();
		ArrayList<Long> orders=new ArrayList<Long>();
		if (filters.length==0)
			computeOrders_rec(z, orders, 0, ctrl); //start with depth 0
		else try
		{
			generateOrders_rec(z, orders, 0, filters, ctrl); //start with depth 0
		}
		catch(IOException e)
		{
			throw new IllegalArgumentException(e); //should never raise
		}
		
		long[] result = new long[orders.size()];
		for(int i=0;i<result.length; i++) result[i]=orders.get(i);
		return result;
	}
	
	/**
	 * depth counts the high edges taken, i.e. the literals in the current product. The low branch
	 * is walked before the literal is pushed. Each filter in turn sees the literal; on the first
	 * rejection, that filter and all before it are popped, and the high branch is skipped. At the
	 * one terminal, every filter must accept the finished product before it is counted.
	 */
	private void generateOrders_rec(int z, ArrayList<Long> orders, int depth, AlbiZFilter[] filters, ControllerFilterZBDD ctrl) throws IOException, AlbiStopComputeException
	{
		if (ctrl.requestStop())
			throw new AlbiStopComputeException();

		if (z==_table._one)
		{
			for(AlbiZFilter zFilter:filters)
				if (!zFilter.checkFinal())
					return;
			// Pads with zeros so that index depth exists; for example, size 0 and depth 2 makes
			// the loop add three entries.
			if (orders.size()<=depth)
			{
				orders.ensureCapacity(depth+1);
				for(int i=orders.size()-1; i<depth;i++)
					orders.add(0L);
			}
			// Counts stop growing at Long.MAX_VALUE instead of overflowing.
			Long order=orders.get(depth);
			if (order<Long.MAX_VALUE)
				orders.set(depth,  order+1);
		}
		else if (z==_table._zero)
			;
		else
		{
			generateOrders_rec(_table.getPolarizedF0(z), orders, depth, filters, ctrl);
			//
			int izbdd=_table.getVarP(z);
			AlbiNode leaf=_store.getNodeForIndice(izbdd/2);
			boolean positif=izbdd%2==0;
			for(int i=0;i<filters.length;i++)
			{
				filters[i].pushLiteral(leaf, positif);
				if (!filters[i].checkCurrent())
				{
					for(int j=i;j>=0;j--) filters[j].popLiteral(leaf, positif);
					return;
				}
			}
			generateOrders_rec(_table.getPolarizedF1(z), orders, depth+1, filters, ctrl);
			//
			for(AlbiZFilter zFilter:filters)
				zFilter.popLiteral(leaf, positif);
		}
	}
	
	/**
	 * Filter-free version of generateOrders_rec.
	 */
	private void computeOrders_rec(int z, ArrayList<Long> orders, int depth, ControllerFilterZBDD ctrl) throws AlbiStopComputeException
	{
		if (ctrl.requestStop())
			throw new AlbiStopComputeException();

		if (z==_table._one)
		{
			if (orders.size()<=depth)
			{
				orders.ensureCapacity(depth+1);
				for(int i=orders.size()-1; i<depth;i++)
					orders.add(0L);
			}
			Long order=orders.get(depth);
			if (order<Long.MAX_VALUE)
				orders.set(depth,  order+1);
		}
		else if (z==_table._zero)
			;
		else
		{
			computeOrders_rec(_table.getPolarizedF0(z), orders, depth, ctrl);
			computeOrders_rec(_table.getPolarizedF1(z), orders, depth+1, ctrl);
		}
	}
	
	/**
	 * Sequential count by product size for the root's stored ZBDD, using the given controller
	 * without starting progress.
	 */
	public long[] computeOrders(AlbiNode root, ControllerFilterZBDD ctrl)throws AlbiStopComputeException
	{
		ArrayList<Long> orders=new ArrayList<Long>();
		Node node=(Node)root;
		int z=getBDDOf(node); //get the associated BDD
		computeOrders_rec(z, orders, 0, ctrl); //start with depth 0
		long[] result = new long[orders.size()];
		for(int i=0;i<result.length; i++) result[i]=orders.get(i);
		return result;
	}

	/**
	 * Mutable counter, so a slot can be incremented in place.
	 */
	class Cpt
	{
		long _value = 0;
	}

	/**
	 * Per-size counters for the threaded count. _safetySize is the index up to which slots exist
	 * without enlarging. incCpt is not synchronized and is called only on each worker's own
	 * instance, while merge into the shared total is synchronized.
	 */
	class Orders
	{
		private ArrayList<Cpt> _cpts;
		private int _safetySize;

		Orders(int defaultSize)
		{
			this._safetySize=defaultSize;
			_cpts=new ArrayList<Cpt>(defaultSize+1);
			for(int i=0;i<defaultSize;i++) _cpts.add(new Cpt());
		}

		/**
		 * Grows the target by half again, starting from the current size, until it reaches index,
		 * then adds slots up to and including it. Example: size 10 and index 12 give newSize 15;
		 * six slots are added, so indices up to 15 exist.
		 */
		synchronized void enlargeSize(int index)
		{
			if (index<_safetySize)
				return;
			int newSize;
			for(newSize=_cpts.size(); newSize<index; newSize=newSize*3/2);
			_cpts.ensureCapacity(newSize);
			for(int i=_cpts.size()-1; i<newSize;i++) _cpts.add(new Cpt());
			_safetySize=newSize;
		}
		
		void incCpt(int index)
		{
			if (index>=_safetySize)
				enlargeSize(index);
			_cpts.get(index)._value++;
		}
		
		/**
		 * Grows first if the other side has more slots, then adds the counts slot by slot.
		 */
		synchronized void merge(Orders other)
		{
			if (other._safetySize>_safetySize)
				enlargeSize(other._safetySize);
			int size=other._cpts.size();
			for(int j=0;j<size;j++)
				_cpts.get(j)._value+=other._cpts.get(j)._value;
		}

		/**
		 * Copies counts up to the last non-zero one, so trailing empty sizes are dropped; all
		 * zeros give an empty array.
		 */
		long[] getOrders()
		{
			int lastIdxNot0;
			for(lastIdxNot0=_cpts.size()-1;lastIdxNot0>=0 && _cpts.get(lastIdxNot0)._value==0; lastIdxNot0--);
			long[] result = new long[lastIdxNot0+1];
			for(int i=0;i<=lastIdxNot0;i++) result[i]=_cpts.get(i)._value;
			return result;
		}

		/**
		 * Drops trailing zero counters, so fewer slots are merged into the total.
		 */
		public void minimize()
		{
			//enleve tous les 0 en fin
			int lastIdx;
			for(lastIdx=_cpts.size()-1;lastIdx>=0 && _cpts.get(lastIdx)._value==0;lastIdx--)
				_cpts.remove(lastIdx);
		}
	}

	/**
	 * Runs the size count over several threads. Nodes whose sub-diagram is taller than _depth are
	 * flagged first. A worker reaching a flagged low child hands it to a new thread while the live
	 * count is below _maxThread, and walks everything else itself. Each worker merges its own
	 * counts into _orders when it ends.
	 */
	class OrdersGroupCompute
	{
		int _nbrThread=0;
		int _idxThread=0;
		int _maxThread;
		int _depth;
		Orders _orders;
		Exception _exception;
		ThreadGroup _group;
		boolean _isInterrupted=false;
		
		OrdersGroupCompute(int maxThread, int depth)
		{
			_orders=new Orders(10); //default size
			_maxThread=maxThread;
			_depth=depth;
			_group=new ThreadGroup("Albizia-Orders");
		}
		
		/**
		 * Returns the height of z: 1 for a terminal, otherwise 1 plus the taller child, memoised
		 * in dc. A negative borne clears each node's flag; a positive one flags nodes taller than
		 * borne. Example: a node whose two children are terminals has height 2, so it is flagged
		 * only when borne is 1.
		 */
		private long prepareMarkDepth_rec(BDDCacheLong dc, int z, long borne)
		{
			if (z==_table._zero) return 1;
			if (z==_table._one) return 1;
			if (borne<0) _table.unsetFlag(z);
			long ret=1;
			if (dc.lookup(z)) ret=dc.answer;
			else
			{
				// The hash is saved before recursing, because nested lookups overwrite
				// dc.hash_value.
				int hash=dc.hash_value;
				ret=1+Math.max(
						prepareMarkDepth_rec(dc, _table.getPolarizedF0(z), borne),
						prepareMarkDepth_rec(dc, _table.getPolarizedF1(z), borne));
				dc.insert(hash, z, ret);
			}
			if (borne>0 && ret>borne) _table.setFlag(z);
			return ret;
		}
		
		/**
		 * The first pass clears flags over the whole diagram. The cache is then reset so the
		 * second pass descends again instead of stopping at the cached root, and it flags nodes
		 * taller than _depth. The root goes to a first worker while the caller blocks.
		 */
		public void execute(int zbdd)
		{
			//prepare can be altrnativelly made by iterative method (simulation pile of thread)
			BDDCacheLong depthCache=new BDDCacheLong();
			prepareMarkDepth_rec(depthCache, zbdd, -1);
			_table.unsetFlag(_table._zero);
			depthCache.resetCacheTable();
			prepareMarkDepth_rec(depthCache, zbdd, _depth);
			//on force juste 1 fois le paralelisme (ensuite c permit a tous les threads)
			createThread().prepare(zbdd, 0).start(); //go this is te loop main thread
			waitEndExecute(); //wait end
		}
		
		/**
		 * Keeps only the first exception.
		 */
		synchronized void setException(Exception exc)
		{
			if (_exception==null)
				_exception=exc;
		}
		
		/**
		 * Waits in one-second slices until every worker has terminated or an exception is
		 * recorded; in the latter case the group is interrupted. Returns at once if the calling
		 * thread was interrupted. _isInterrupted is set afterwards in every case, so workers still
		 * running stop descending.
		 */
		synchronized void waitEndExecute()
		{
			try
			{
				@SuppressWarnings("unused") //interested to always see the count of thread
				long beginTime = System.nanoTime();
				@SuppressWarnings("unused")
				double sumNbrThread=0.0;
				int cpt=0;
				for(;; cpt++)
				{
					if (Thread.interrupted())
						return;
					if (_nbrThread<=0)
						break;
					wait(1000);
					if (_exception!=null)
					{
						_group.interrupt();
						break;
					}
					sumNbrThread+=_nbrThread;
				}
			}
			catch(InterruptedException ie)
			{
				setException(ie);
				_group.interrupt();
			}
			finally
			{
				_isInterrupted=true;
			}
		}
		
		/**
		 * Counts the worker as live before it starts, so the count does not reach zero while work
		 * is still being handed out. Threads are numbered from 1 and run at reduced priority.
		 */
		synchronized OrdersPathCompute createThread()
		{
			_nbrThread++;
			OrdersPathCompute otherThread=new OrdersPathCompute(_group, "Albizia-Order-"+(++_idxThread), _orders._safetySize);
			otherThread.setPriority(Thread.NORM_PRIORITY-2);
			return otherThread;
		}
		
		/**
		 * Decrements the live count, folds the worker's counts into the total and wakes
		 * waitEndExecute.
		 */
		synchronized void terminateThread(Orders resultOrders)
		{
			_nbrThread--;
			_orders.merge(resultOrders);
			notifyAll();
		}

		/**
		 * Worker that walks one sub-diagram, starting from a given depth, into its own Orders.
		 */
		class OrdersPathCompute extends Thread
		{
			int _nbrPath=0;
			int _izbdd;
			int _depth;
			Orders _internalOrders;
			
			public OrdersPathCompute(ThreadGroup group, String name, int size)
			{
				super(group, name);
				_internalOrders=new Orders(size);
			}
			
			Thread prepare(int izbdd, int depth)
			{
				this._izbdd=izbdd;
				this._depth=depth;
				return this;
			}

			/**
			 * After the walk, trailing zeros are trimmed and the counts merged. An IOException is
			 * recorded as the exception if none is recorded yet.
			 */
			@Override
			public void run()
			{
				try
				{
					generateOrders(_izbdd, _depth);
				}
				catch(IOException ioe) //should never raise
				{
					synchronized(_orders)
					{
						if (_exception==null)
							_exception=ioe;
					}
				}
				_internalOrders.minimize();
				terminateThread(_internalOrders);
			}
			
			/**
			 * Adds one per path to the one terminal, at its number of high edges. A flagged low
			 * child is given to a new worker at the same depth when the live count is below the
			 * limit. The high child is always walked here, one level deeper.
			 */
			private void generateOrders(int z, int depth) throws IOException
			{
				if (z==_table._one)
				{
					_internalOrders.incCpt(depth);
				}
				else if (z==_table._zero)
					;
				else
				{
					if (_isInterrupted) return;
					int f0=_table.getPolarizedF0(z);
					if (_table.isFlag(f0) && _nbrThread<_maxThread)
					{
						createThread().prepare(f0, depth).start();
					}
					else generateOrders(f0, depth);
					generateOrders(_table.getPolarizedF1(z), depth+1);
				}
			}
		}
	}
	
	/**
	 * Visits every product of the root's ZBDD that all filters accept, streaming its literals into
	 * action. action and the filters are prepared with the root's BDD handler first.
	 */
	@Override
	public void generateProducts(AlbiNode root, AlbiZFilter action, AlbiZFilter...filters)throws IOException, AlbiStopComputeException
	{
		Node node=(Node)root;
		int z=getBDDOf(node); //get the associated BDD
		//
		ControllerFilterZBDD ctrl=createControllerFilterZBDD();
		BDDHandler hBDD=(BDDHandler)node.getHandlerOf(BDDHandler.class);
		action.prepare(root, hBDD);
		for(AlbiZFilter zFilter:filters) zFilter.prepare(root, hBDD);
		generateProducts_rec(z, action, filters, ctrl);
	}
	
	/**
	 * Tries including the node's literal first (high child), then excluding it (low child). If a
	 * filter rejects the literal, that filter and earlier ones are popped and only the low child
	 * is walked. After the high child, action and filters are popped so their stacks stay in step
	 * with the path. At the one terminal, action is called only if every filter's checkFinal
	 * accepts the product.
	 */
	private void generateProducts_rec(int z, AlbiZFilter action, AlbiZFilter[] filters, ControllerFilterZBDD ctrl) throws IOException, AlbiStopComputeException
	{
		if (ctrl.requestStop())
			throw new AlbiStopComputeException();

		if (z==_table._one)
		{
			for(AlbiZFilter zFilter:filters)
				if (!zFilter.checkFinal())
					return;
			action.checkFinal(); //"boolean result" non supporté actuellement
		}
		else if (z==_table._zero)
			;
		else
		{
			int izbdd=_table.getVarP(z);
			AlbiNode leaf=_store.getNodeForIndice(izbdd/2);
			boolean positif=izbdd%2==0;
			boolean stop=false;
			for(int i=0;i<filters.length;i++)
			{
				filters[i].pushLiteral(leaf, positif);
				if (!filters[i].checkCurrent())
				{
					for(int j=i;j>=0;j--) filters[j].popLiteral(leaf, positif);
					stop=true;
					break;
				}
			}
			if (!stop)
			{
				action.pushLiteral(leaf, positif);
				generateProducts_rec(_table.getPolarizedF1(z), action, filters, ctrl);
				action.popLiteral(leaf, positif);
				for(AlbiZFilter zFilter:filters) zFilter.popLiteral(leaf, positif);
			}
			generateProducts_rec(_table.getPolarizedF0(z), action, filters, ctrl);
		}
	}
}

package com.draririo.albizia.bdd;

import com.draririo.albizia.api.AlbiBDDManager;

/**
 * Operation cache that owns the BDD reference each insert hands it: the reference is released
 * (deref) when the entry is replaced, lost in a resize or cleared. A hit leaves it untouched.
 */
public class BDDCacheOperationDeref extends BDDCacheOperation {

	BDDTable _table;

	public BDDCacheOperationDeref(AlbiBDDManager manager, boolean init) {
		super(init);
		_table = ((BDDManager) manager).getBDDTable();
	}

	@Override
	protected void release(int bddR) {
		_table.deref(bddR);
	}
}

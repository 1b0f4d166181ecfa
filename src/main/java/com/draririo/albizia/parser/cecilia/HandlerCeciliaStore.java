/*
 * Handler that fills a Store. startDocument builds a fresh CeciliaTags over the store, error
 * handler and current locator, and endDocument reports an empty tree when no nodes resulted.
 */
package com.draririo.albizia.parser.cecilia;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.parser.cecilia.tags.CeciliaTags;
import com.draririo.albizia.store.Store;

public class HandlerCeciliaStore extends HandlerCecilia {

	protected Store _store;

	public HandlerCeciliaStore(final Store store, final AlbiErrorHandler error) {
		super(error);

		_store= store;
	}
	//======================================
	// Initialisation
	// ---------------------------------------
	@Override
	public void startDocument() {
		_saxTag = new CeciliaTags(_store, _error, _locatorDesc);
	}

	//======================================
	// terminaison
	// ---------------------------------------
	@Override
	public void endDocument() {
		// The -1 line marks a document-level error, so its label carries no line.
		if(_store.getNodes().isEmpty())
			_error.addError(new CeciliaSAXError(Resources.getString("EMPTY_TREE"), -1));
	}

}

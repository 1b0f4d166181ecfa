/*
 * Cecilia parser that reuses the ParserXML machinery and only supplies the handler, one writing
 * into this parser's store and reporting to its error handler.
 */
package com.draririo.albizia.parser.cecilia;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.parser.ParserXML;
import com.draririo.albizia.store.Store;

/**
 * Parser pour les fichiers au format Cecilia.
 * 
 **/
public class ParserCecilia extends ParserXML {

	//==============================
	// Interface Parser : implementation
	//------------------------------
	public ParserCecilia( final Store store, final String locator, final AlbiErrorHandler error){
		super(store, locator, error);
	}

	@Override
	protected AlbiDefaultHandler createHandler() {
		return new HandlerCeciliaStore(_store, getErrorHandler());
	}

}

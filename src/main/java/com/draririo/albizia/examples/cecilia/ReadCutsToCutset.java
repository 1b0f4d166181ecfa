/*
 * Reads a CECILIA XML list of cuts into a new CutSet. McsReader does the parsing, using the store
 * to match events and sending problems to the error handler given at construction.
 */
package com.draririo.albizia.examples.cecilia;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.sop.CutSet;
import com.draririo.albizia.sop.McsReader;

import java.io.File;
import java.io.FileReader;

public class ReadCutsToCutset {

	AlbiStore _store;
	AlbiErrorHandler _error;

	public ReadCutsToCutset(AlbiStore store, AlbiErrorHandler error) {
		_error = error;
		_store = store;
	}

	public CutSet parse(File cutsXML) throws Exception {

		CutSet cutSet = new CutSet();

		McsReader mcs = new McsReader(cutSet,_store);
		mcs.readXMLCecilia(new FileReader(cutsXML), _error);

		return cutSet;
	}
}

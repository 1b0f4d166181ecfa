/*
 * Renames every entry of a Store with counter-based names: variables become r, e or g plus a
 * number by role, parameters par, Markov stores mrk, and CCFs ccf. Each map is copied, cleared and
 * refilled so that its keys match the new names. main loads an ARALIA file from the first
 * argument, renames its contents and saves the result to the second.
 */
package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.markov.MarkStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class Anonymize {

	Store _store = null ;
	
	public Anonymize(Store store) {
		_store = store ;
	}

	public void doRealize() {
		int r = 0 ;
		int g = 0 ;
		int e = 0 ;
		// The values are copied before the map is cleared because each node is put back under its
		// new name.
		Collection<Node> vars = new  ArrayList<Node>(_store._variables.values()) ;
		_store._variables.clear() ;
		for (Node node : vars ) {
			// Roots are tested first, so a node that is both root and leaf gets an r name.
			if ( node.isRoot() ) {
				r++ ;
				node.setName("r"+r) ;
			}
			else {
				if ( node.isLeaf()) {
					e++ ;
					node.setName("e"+e) ;
				}
				else {
					g++ ;
					node.setName("g"+g) ;
				}
			}
			_store._variables.put(node.getName(),node) ;
		}

		int p = 0 ;
		Collection<Parameter> params = new  ArrayList<Parameter>(_store._parameters.values()) ;
		_store._parameters.clear() ;
		for (Parameter param : params ) {
			p++ ;
			param.setName("par"+p) ;
			_store._parameters.put(param.getName(),param) ;
		}

		int m = 0 ;
		Collection<MarkStore> markovs = new  ArrayList<MarkStore>(_store._markovs.values()) ;
		_store._markovs.clear() ;
		for (MarkStore mrk : markovs ) {
			m++ ;
			mrk.setName("mrk"+m) ;
			_store._markovs.put(mrk.getName(),mrk) ;
		}

		int c = 0 ;
		Collection<CCF> ccfs = new  ArrayList<CCF>(_store._ccfs.values()) ;
		_store._ccfs.clear() ;
		for (CCF ccf : ccfs ) {
			c++ ;
			ccf.setName("ccf"+c) ;
			_store._ccfs.put(ccf.getName(),ccf) ;
		}
	}

	public static void main(String[] args) throws IOException {
		// Returns without output unless exactly two arguments are given.
		if (args.length != 2) {
			return ;
		}
		Store store = new Store() ;
		
		AlbiErrorHandler error = new AlbiErrorHandler() ;
		store.loadFile(AlbiStore.Format.ARALIA, new File(args[0]), error);
		if ( error.withError()) {
			System.err.println(error.toString()) ;
			return ;
		}
		Anonymize anonymize = new Anonymize(store) ;
		anonymize.doRealize() ;
		store.saveFile(AlbiStore.Format.ARALIA, args[1], error) ;
		if ( error.withError()) {
			System.out.println(error.toString()) ;
		}
	}

}

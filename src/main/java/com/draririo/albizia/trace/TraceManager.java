/*
 * Holds process-wide trace state in one instance: whether tracing is on, the output stream, and
 * the names of traced objects. TraceStore's getVariable takes a fresh name here, then registers
 * the returned node under it.
 */
package com.draririo.albizia.trace;

import com.draririo.albizia.Resources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.IdentityHashMap;

public class TraceManager {

	private TraceManager() {
		// rien
	}
	
	static TraceManager _instance = new TraceManager();
	
	public static TraceManager getInstance() {
		return _instance;
	}

	public static final String PROP_TRACE = Resources.NAME + ".trace";
	public static final String PROP_TRACE_FILE = Resources.NAME + ".trace.file";
	
	String _filePath;
	PrintStream _stream;
	
	public boolean withTrace() {
		// True only when the system property is set to "true", ignoring case.
		return Boolean.getBoolean(PROP_TRACE);
	}
	
	public PrintStream getStream() {
		String filePath = System.getProperty(PROP_TRACE_FILE);
		// Opens a file only when the property names a path other than the last one. After a failed
		// open the path is still recorded, so it is not retried, and the previous stream or
		// System.out stays in use.
		if (filePath != null && ! filePath.equals(_filePath)) {
			_filePath = filePath;
			try {
				_stream = new PrintStream(new File(filePath));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		if (_stream == null) {
			_stream = System.out;
		}
		return _stream;
	}

	
	HashSet<String> _currentNames = new HashSet<String>();
	
	public String createName(String baseName) {
		// Returns the first baseName+n not yet registered, e.g. node3 when node1 and node2 are.
		// The name is reserved only by putNameOf.
		int nbr = 1;
		for (;; nbr++) {
			String name = baseName + nbr;
			if (! _currentNames.contains(name)) {
				return name;
			}
		}
	}
	
	TraceStack _stackDefault = new TraceStack();

	public TraceStack getDefaultStack() {
		return _stackDefault;
	}
	
	
	IdentityHashMap<Object, String> _mapObjectToString = new IdentityHashMap<Object, String>();
	
	public void putNameOf(Object object, String name) {
		if (_mapObjectToString.containsKey(object)) {
			getStream().println("  /* Reaffectation de nom pour un objet : " + _mapObjectToString.get(object) + " => " + name + " */");
		}
		_mapObjectToString.put(object, name);
		_currentNames.add(name);
	}
	
	public String getNameOf(Object object) {
		String result = _mapObjectToString.get(object);
		if (result == null) {
			getStream().println("  /* Objet inconnu : " + object.getClass().getName() + " => " + object.toString() + " */");
			result = "<error>";
		}
		return result;
	}
	
}

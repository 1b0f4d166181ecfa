/*
 * Counts how deep delegated calls are nested; the object passed to push and pup is ignored.
 */
package com.draririo.albizia.trace;

public class TraceStack {

		int _currentLevel = 0;
		
		public boolean isEmpty() {
			return _currentLevel == 0;
		}
		public void push(Object obj) {
			_currentLevel += 1;
		}
		public void pup(Object obj) {
			assert(_currentLevel > 0);
			_currentLevel -= 1;
		}
		
	}

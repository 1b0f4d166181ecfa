/*
 * Runs the inherited AlgBDDTest cases against an AlgBDDIte built on the given table.
 */
package com.draririo.albizia.bdd;

public class AlgBDDIteTest extends AlgBDDTest {
	@Override
	protected AlgBDD createAlgBDD(BDDTable table) {
		return new AlgBDDIte(table);
	}
}

/*
 * Checks that the factory keeps one store per name. Creating or duplicating onto a taken name
 * gives null, a duplicate has its own nodes and CCF groups, and deleting a store frees its name.
 */
package com.draririo.albizia.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;

import java.io.StringReader;

import org.junit.Test;

/**
 * Named stores of the factory: one store per name, copies independent of their source.
 */
public class StoreFactoryTest {

	@Test
	public void createDuplicateAndDeleteNamedStores() {
		AlbiStoreFactory factory = AlbiStoreFactory.getInstance();
		AlbiStore store = factory.createStore("StoreFactoryTest-A");
		assertNotNull(store);
		// The name is already taken, so no second store is made.
		assertNull(factory.createStore("StoreFactoryTest-A"));
		AlbiErrorHandler error = new AlbiErrorHandler();
		assertTrue(error.toString(), store.loadStream(AlbiStore.Format.ARALIA, new StringReader(
				"top := ( a & b );\nlaw a constant 0.1;\nlaw b constant 0.1;\n"
				+ "ccf K {\n  members a, b\n  model beta-factor(0.1)\n  law constant 0.1\n  } ;\n"), "model", error));

		AlbiStore copy = factory.duplicateStore(store, "StoreFactoryTest-B");
		assertEquals("StoreFactoryTest-B", copy.getName());
		assertSame(copy, factory.getStores().get("StoreFactoryTest-B"));
		assertNull(factory.duplicateStore(store, "StoreFactoryTest-A"));
		assertNotSame(store.getVariable("a"), copy.getVariable("a"));
		// expanding the copy's group leaves the source's group and leaves alone
		assertEquals(3, copy.expandAllCCF(error, new AlbiProperties.Default()).size());
		assertFalse(copy.getVariable("a").isLeaf());
		assertTrue(store.getVariable("a").isLeaf());
		assertEquals(1, store.getCCFs().size());

		assertTrue(factory.deleteStore(store));
		// A store already deleted gives false.
		assertFalse(factory.deleteStore(store));
		assertFalse(factory.getStores().containsKey("StoreFactoryTest-A"));
		assertTrue(factory.deleteStore(copy));
		// The freed name can be created again, and that store is deleted at once.
		assertTrue(factory.deleteStore(factory.createStore("StoreFactoryTest-A")));
	}
}

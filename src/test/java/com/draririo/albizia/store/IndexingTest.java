package com.draririo.albizia.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStore.Indexing;
import com.draririo.albizia.api.AlbiStoreFactory;

import java.io.StringReader;
import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;

/**
 * Leaf orders of each heuristic, worked out by hand on
 * top = k.b.m | a.g | b.z with g = z | m (created first) and indexing attributes a = 1, m = 2.5.
 * Parents: b, m and z have 2, k and a 1; weights (leaves below): k.b.m 3, a.g 3, b.z 2.
 */
public class IndexingTest {

	@Test
	public void eachIndexingOrdersTheLeaves() {
		Map<Indexing, String> expected = new EnumMap<Indexing, String>(Indexing.class);
		expected.put(Indexing.CURRENT, "[z, m, k, b, a]"); // creation order
		expected.put(Indexing.LEXICOGRAPHIC, "[a, b, k, m, z]");
		expected.put(Indexing.ATTRIBUTE_INDEXING, "[a, m, z, k, b]"); // then leaves without attribute
		expected.put(Indexing.DEPTH_FIRST_SEARCH, "[k, b, m, a, z]");
		expected.put(Indexing.DFS, "[k, b, m, a, z]");
		// FFK88: children by decreasing number of parents, k.b.m visited as b.m.k
		expected.put(Indexing.FFK88, "[b, m, k, a, z]");
		// MIY90a: lightest child first (b.z), then more parents (b.m.k, a.g, z.m)
		expected.put(Indexing.MIY90a, "[b, z, m, k, a]");
		// MIY90b: the heaviest propagated leaf each round (b 0.28, z 0.42, m 0.5, then k and a 0.5)
		expected.put(Indexing.MIY90b, "[b, z, m, k, a]");
		// BBR97: child with the fewest unnumbered leaves first (b.z), then larger index sums
		expected.put(Indexing.BBR97, "[b, z, m, k, a]");
		for (Indexing indexing : Indexing.values()) {
			AlbiStore store = AlbiStoreFactory.getInstance().createStore();
			AlbiErrorHandler error = new AlbiErrorHandler();
			assertTrue(error.toString(), store.loadStream(AlbiStore.Format.ARALIA, new StringReader(
					"g := ( z | m );\ntop := ( ( k & b & m ) | ( a & g ) | ( b & z ) );\n"
					+ "attribute set indexing a \"1\" ;\nattribute set indexing m \"2.5\" ;\n"), "model", error));
			assertTrue(indexing.toString(), store.computeIndex(indexing));
			assertEquals(indexing.toString(), expected.get(indexing), store.getSortedLeaves().toString());
		}
	}

	/** MIY90b on a store whose node ids have a gap, left by a removed variable. */
	@Test
	public void miy90bAfterARemovedVariable() {
		AlbiStore store = AlbiStoreFactory.getInstance().createStore();
		AlbiErrorHandler error = new AlbiErrorHandler();
		assertTrue(error.toString(), store.loadStream(AlbiStore.Format.ARALIA,
				new StringReader("x := ;\ntop := ( ( a & b ) | c );\n"), "model", error));
		assertTrue(((Store) store).removeVariable((Node) store.getVariable("x")));
		assertTrue(store.computeIndex(Indexing.MIY90b));
		assertEquals("[c, a, b]", store.getSortedLeaves().toString());
	}
}

/*
 * Tests the Cecilia XML reader through two entry points. AlbiStore.loadStream puts every tree of
 * an export into one store, while AlbiStoreFactory.loadStream returns one store per tree, keyed by
 * system, tree and version. FUEL, POWER and their leaf constants are pieces of the expected ARALIA
 * print. The two tests combine them differently because the merged store orders its lines
 * differently from each per-tree store. Inline XML covers event order, duplicate names and
 * malformed input, all reported through an AlbiErrorHandler.
 */
package com.draririo.albizia.parser.cecilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiErrorParser;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStore.Format;
import com.draririo.albizia.api.AlbiStoreFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

/**
 * two-trees.xml: system Aircraft with the trees Fuel (AND of two pumps, mission time 10) and
 * Power (2 out of 3 generators, one of them false, mission time 5). Its DOCTYPE names
 * CeciliaArbor51.dtd, which the parsers do not load.
 */
public class CeciliaXmlFormatTest {

	/**
	 * The AND gate prints with '&' and the tree's label as a comment line.
	 */
	private static final String FUEL = "LOSS_FUEL /* root */ := ( PUMP1 & PUMP2 );\n"
			+ "/*label(LOSS_FUEL):loss of fuel feed*/\n";
	private static final String FUEL_LEAVES = "law PUMP1 exponential 1.0E-4;\n"
			+ "law PUMP2 exponential 2.0E-4;\n"
			+ "attribute set zone PUMP2 \"left wing\" ;\n";
	/**
	 * The 2-out-of-3 gate prints as @(2, [...]) over the three generators.
	 */
	private static final String POWER = "LOSS_POWER /* root */ := @(2, [GEN1, GEN2, GEN3] );\n";
	/**
	 * GEN3, the generator set false, prints as the constant 0 instead of a law.
	 */
	private static final String POWER_LEAVES = "GEN3 := 0;\n"
			+ "law GEN1 exponential 0.001;\n"
			+ "law GEN2 exponential 0.001;\n";

	private InputStream twoTrees() {
		// getResourceAsStream opens a new stream on each call, and each load consumes the one it
		// is given.
		return getClass().getResourceAsStream("two-trees.xml");
	}

	@Test
	public void bothTreesInOneStore() {
		AlbiStore store = AlbiStoreFactory.getInstance().createStore();
		AlbiErrorHandler errors = new AlbiErrorHandler();
		assertTrue(errors.toString(), store.loadStream(Format.CECILIA_XML, twoTrees(), "two-trees.xml", errors));
		// In one store each root also gets its tree name as 'Plane@Albizia'. GEN3's constant
		// prints before every law, so this is not simply FUEL + FUEL_LEAVES + POWER +
		// POWER_LEAVES.
		assertEquals(FUEL + "attribute set 'Plane@Albizia' LOSS_FUEL \"Fuel\" ;\n"
				+ POWER + "attribute set 'Plane@Albizia' LOSS_POWER \"Power\" ;\n"
				+ "GEN3 := 0;\n"
				+ FUEL_LEAVES
				+ "law GEN1 exponential 0.001;\n"
				+ "law GEN2 exponential 0.001;\n", store.toString());
	}

	@Test
	public void oneStorePerTree() {
		AlbiErrorHandler errors = new AlbiErrorHandler();
		Map<String, AlbiStore> stores = AlbiStoreFactory.getInstance().loadStream(Format.CECILIA_XML, twoTrees(), "two-trees.xml", errors);
		assertTrue(errors.toString(), errors.isEmpty());
		// Keys join the system name, the tree name and a version in parentheses; the key set lists
		// Fuel before Power.
		assertEquals("[Aircraft/Fuel (2.1), Aircraft/Power (1.3)]", stores.keySet().toString());
		AlbiStore fuel = stores.get("Aircraft/Fuel (2.1)");
		assertEquals(FUEL + FUEL_LEAVES, fuel.toString());
		assertEquals("Aircraft/Fuel (2.1)", fuel.getName());
		// The per-tree store keeps system, tree and version as store attributes, and the time as
		// the text "10", which also yields the mission time 10.0 checked next.
		assertEquals("{'Cecilia.System.Name@Albizia'=Aircraft, 'Cecilia.Tree.Name@Albizia'=Fuel, "
				+ "'Cecilia.Tree.Time@Albizia'=10, 'Cecilia.Version.Name@Albizia'=2.1}", fuel.getAttributes().toString());
		// A delta of 0.0 requires the exact value.
		assertEquals(10.0, fuel.getExpressionMissionTime().getValue(), 0.0);
		AlbiStore power = stores.get("Aircraft/Power (1.3)");
		assertEquals(POWER + POWER_LEAVES, power.toString());
		assertEquals(5.0, power.getExpressionMissionTime().getValue(), 0.0);
	}

	@Test
	public void leafAsFirstEventAndNestedGates() {
		// The Power tree's only event is a leaf. In Fuel, PUMP is shared by LOSS and FEED, and
		// LINE nests under FEED; the load must still succeed with both.
		String xml = "<EXPORT><SYSTEM><IDENTIFICATION NAME='Aircraft' VERSION='1' RELEASE='0'/>\n"
				+ "<TREE COMPUTE_TIME='10'><IDENTIFICATION NAME='Power' VERSION='1' RELEASE='0'/>\n"
				+ "<EVENT NAME='GEN'><EXPONENTIAL><VALUE_PARAMETER VALUE='1.0E-3'/></EXPONENTIAL></EVENT>\n"
				+ "</TREE><TREE COMPUTE_TIME='10'><IDENTIFICATION NAME='Fuel' VERSION='1' RELEASE='0'/>\n"
				+ "<EVENT NAME='LOSS'><OPERATOR NAME='OU'/><CHILD>FEED</CHILD><CHILD>PUMP</CHILD></EVENT>\n"
				+ "<EVENT NAME='FEED'><OPERATOR NAME='AND'/><CHILD>LINE</CHILD><CHILD>PUMP</CHILD></EVENT>\n"
				+ "<EVENT NAME='LINE'><OPERATOR NAME='OU'/><CHILD>V1</CHILD><CHILD>V2</CHILD></EVENT>\n"
				+ "</TREE></SYSTEM></EXPORT>";
		AlbiStore store = AlbiStoreFactory.getInstance().createStore();
		AlbiErrorHandler errors = new AlbiErrorHandler();
		assertTrue(errors.toString(), store.loadStream(Format.CECILIA_XML,
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "leaf.xml", errors));
		// The rate 1.0E-3 prints back as 0.001.
		assertEquals("exponential 0.001", store.getVariable("GEN").getDistribution().toString());
		// Each gate of the Fuel tree, the nested FEED and LINE as well as the root LOSS, carries
		// the tree name as its plane.
		for (String gate : new String[] { "LOSS", "FEED", "LINE" })
			assertEquals(gate, "Fuel", store.getVariable(gate).getAttribute("'Plane@Albizia'"));
	}

	@Test
	public void gateNamedLikeABasicEventIsReported() {
		// PUMP is defined first as a leaf with a law and later again as an AND gate; this second
		// definition must make the load fail.
		String xml = "<EXPORT><SYSTEM><IDENTIFICATION NAME='Aircraft' VERSION='1' RELEASE='0'/>\n"
				+ "<TREE COMPUTE_TIME='10'><IDENTIFICATION NAME='Fuel' VERSION='1' RELEASE='0'/>\n"
				+ "<EVENT NAME='LOSS'><OPERATOR NAME='OU'/><CHILD>PUMP</CHILD><CHILD>FEED</CHILD></EVENT>\n"
				+ "<EVENT NAME='PUMP'><EXPONENTIAL><VALUE_PARAMETER VALUE='1.0E-3'/></EXPONENTIAL></EVENT>\n"
				+ "<EVENT NAME='FEED'><OPERATOR NAME='AND'/><CHILD>V1</CHILD><CHILD>V2</CHILD></EVENT>\n"
				+ "<EVENT NAME='PUMP'><OPERATOR NAME='AND'/><CHILD>V1</CHILD><CHILD>V3</CHILD></EVENT>\n"
				+ "</TREE></SYSTEM></EXPORT>";
		AlbiErrorHandler errors = new AlbiErrorHandler();
		assertFalse(AlbiStoreFactory.getInstance().createStore().loadStream(Format.CECILIA_XML,
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "twice.xml", errors));
		// The first error's message is the one built from the resource key with PUMP as its
		// argument.
		assertEquals(Resources.formatMsg("CECILIA_NODE_ERR_MULTIPLE_NODE_SAME_ID", "PUMP"), errors.iterator().next().getMessag());
	}

	@Test
	public void malformedXmlFailsInTheHandler() {
		AlbiErrorHandler errors = new AlbiErrorHandler();
		String bad = "<EXPORT>\n<TREE COMPUTE_TIME='1'>\n<EVENT NAME='A'>\n</TREE>\n</EXPORT>";
		assertNull(AlbiStoreFactory.getInstance().loadStream(Format.CECILIA_XML,
				new ByteArrayInputStream(bad.getBytes(StandardCharsets.UTF_8)), "bad.xml", errors));
		assertEquals(1, errors.getNbrError());
		assertEquals(4, ((AlbiErrorParser) errors.iterator().next()).getLine());
	}
}

/*
 * Builds a small Cecilia XML fault tree in a temporary file and checks two readers of it against
 * closed forms at t = 100. ComputeTreeToProba maps every event, gate or leaf, to its probability.
 * ComputeTreeToCutset lists the minimal cuts of the store's root with their probabilities, and
 * throws when the store has no root.
 */
package com.draririo.albizia.examples.cecilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A Cecilia XML tree TOP = (P1 & P2) | VALVE with exponential laws 1.0E-4, 2.0E-4 and 1.0E-5,
 * computed at t = 100 (its COMPUTE_TIME). Results keep four significant digits.
 */
public class ComputeTreeTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private File tree() throws Exception {
		File file = _tmp.newFile("tree.xml");
		Files.write(file.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>\n<EXPORT>\n<SYSTEM>\n"
				+ "<IDENTIFICATION NAME='Plant' VERSION='1' RELEASE='0'/>\n<TREE COMPUTE_TIME='100'>\n"
				+ "<IDENTIFICATION NAME='Cooling' VERSION='1' RELEASE='0'/>\n"
				+ "<EVENT NAME='TOP'><OPERATOR NAME='OU'/><CHILD>PUMPS</CHILD><CHILD>VALVE</CHILD></EVENT>\n"
				+ "<EVENT NAME='PUMPS'><OPERATOR NAME='AND'/><CHILD>P1</CHILD><CHILD>P2</CHILD></EVENT>\n"
				+ "<EVENT NAME='P1'><EXPONENTIAL><VALUE_PARAMETER VALUE='1.0E-4'/></EXPONENTIAL></EVENT>\n"
				+ "<EVENT NAME='P2'><EXPONENTIAL><VALUE_PARAMETER VALUE='2.0E-4'/></EXPONENTIAL></EVENT>\n"
				+ "<EVENT NAME='VALVE'><EXPONENTIAL><VALUE_PARAMETER VALUE='1.0E-5'/></EXPONENTIAL></EVENT>\n"
				+ "</TREE>\n</SYSTEM>\n</EXPORT>\n").getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void computeTreeToProbaGivesEveryEventAtTheMissionTime() throws Exception {
		AlbiErrorHandler error = new AlbiErrorHandler();
		Map<String, Double> pr = new ComputeTreeToProba(AlbiStoreFactory.getInstance().createStore(), error)
				.parse(tree(), 100.0);
		assertTrue(error.toString(), error.isEmpty());
		// Each leaf follows P(t) = 1 - exp(-lambda t). With 1.0E-4 x 100 = 0.01, P1 is about
		// 0.00995, P2 about 0.0198 and VALVE about 0.0009995.
		double p1 = 1 - Math.exp(-0.01), p2 = 1 - Math.exp(-0.02), valve = 1 - Math.exp(-0.001);
		// PUMPS is an and of independent leaves, so its probability is the product. TOP is an or,
		// so it is one minus the product of the complements.
		double[] expected = { p1, p2, valve, p1 * p2, 1 - (1 - p1 * p2) * (1 - valve) };
		String[] names = { "P1", "P2", "VALVE", "PUMPS", "TOP" };
		assertEquals(pr.toString(), 5, pr.size());
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], expected[i], pr.get(names[i]), expected[i] * 5e-4);
	}

	@Test
	public void computeTreeToCutsetGivesTheCutsOfTheRoot() throws Exception {
		AlbiStore store = AlbiStoreFactory.getInstance().createStore();
		AlbiErrorHandler error = new AlbiErrorHandler();
		assertTrue(error.toString(), store.loadFile(AlbiStore.Format.CECILIA_XML, tree(), error));
		StringBuilder cuts = new StringBuilder();
		new ComputeTreeToCutset(store, error).parse().writeMcs(cuts);
		// 1 - exp(-0.001) and (1 - exp(-0.01)) (1 - exp(-0.02)) at the store's time 100
		assertEquals("{VALVE}\t9.995E-4\n{P1, P2}\t1.97E-4\n", cuts.toString());
		try {
			// A store with nothing loaded has no root, so parse throws.
			new ComputeTreeToCutset(AlbiStoreFactory.getInstance().createStore(), error).parse();
			fail("no root");
		} catch (Exception e) {
			assertEquals("No root", e.getMessage());
		}
	}
}

/*
 * Tests the Airbus CSV reader through AlbiStore.loadFile. Node names are the CSV titles followed
 * by the page part of the file name, so E1 in FC-Pump.csv becomes E1Pump. One test reads a
 * resource and one writes a CSV into a temporary folder. The third points at a missing file to
 * check the error it reports.
 */
package com.draririo.albizia.parser.csv.Airbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draririo.albizia.api.AlbiError;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStore.Format;
import com.draririo.albizia.api.AlbiStoreFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FC-Engine.csv: TOP = OR(G1, E3), G1 = vote 3 over E1 and E2. Node names get the page name
 * "Engine" taken from the file name.
 */
public class AirbusFormatTest {

	/**
	 * JUnit creates this folder before each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void load() throws Exception {
		AlbiStore store = AlbiStoreFactory.getInstance().createStore();
		AlbiErrorHandler errors = new AlbiErrorHandler();
		File csv = new File(getClass().getResource("FC-Engine.csv").toURI());
		assertTrue(errors.toString(), store.loadFile(Format.AIRBUS, csv, errors));
		// The root's suffixed name is stored as a store attribute under the reader's own key.
		assertEquals("TOPEngine", store.getAttribute(ParserAirbusTree.AIRBUS_ROOT));
		AlbiNode top = store.getVariable("TOPEngine");
		// The gate's definition is read as its first child and printed with suffixed names.
		assertEquals("( G1Engine | E3Engine )", top.getChildren().get(0).toString());
		assertEquals("loss of thrust", top.getLabel());
		assertEquals("FC1", top.getAttribute("FC"));
		// the vote number 3 is brought down to the 2 children
		assertEquals("@(2, [E1Engine, E2Engine] )", store.getVariable("G1Engine").getChildren().get(0).toString());
		// The Probability value gives a constant law, not an exponential one.
		assertEquals("constant 2.0E-4", store.getVariable("E1Engine").getDistribution().toString());
	}

	@Test
	public void twoQuotedFieldsOnALine() throws Exception {
		File csv = _tmp.newFile("FC-Pump.csv");
		// The header names sixteen semicolon-separated columns. The E1 row quotes both Description
		// and FMES, and these two quoted fields must not shift the other columns: the label loses
		// its quotes and the probability still gives the law.
		Files.write(csv.toPath(), ("parent_Key;title;Elt_Key;boxID;type;Description;Probability;VoteNumber;ChildIds;coef;FC;FMES;DSF;RT;MT;virtuel\n"
				+ ";TOP;K1;1;9;\"loss\";;;2;1;;;;;;0\n"
				+ "K1;E1;K2;2;3;\"pump 1\";2.0E-4;;;1;;\"FM1\";;;;0\n").getBytes(StandardCharsets.UTF_8));
		AlbiStore store = AlbiStoreFactory.getInstance().createStore();
		AlbiErrorHandler errors = new AlbiErrorHandler();
		assertTrue(errors.toString(), store.loadFile(Format.AIRBUS, csv, errors));
		AlbiNode e1 = store.getVariable("E1Pump");
		assertEquals("pump 1", e1.getLabel());
		assertEquals("constant 2.0E-4", e1.getDistribution().toString());
	}

	@Test
	public void unreadableFileFailsInTheHandler() {
		AlbiStore store = AlbiStoreFactory.getInstance().createStore();
		AlbiErrorHandler errors = new AlbiErrorHandler();
		// The missing directory makes the file unreadable, so loadFile returns false.
		assertFalse(store.loadFile(Format.AIRBUS, new File("no-such-dir/FC-Engine.csv"), errors));
		AlbiError error = errors.iterator().next();
		// The error names the reader as its current element, and its message names the file.
		assertEquals("<Airbus - Tree>", error.getCurrent());
		assertTrue(error.getMessag(), error.getMessag().contains("FC-Engine.csv"));
	}
}

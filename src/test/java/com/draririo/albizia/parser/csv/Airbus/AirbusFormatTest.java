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

import org.junit.Test;

/**
 * FC-Engine.csv: TOP = OR(G1, E3), G1 = vote 3 over E1 and E2. Node names get the page name
 * "Engine" taken from the file name.
 */
public class AirbusFormatTest {

	@Test
	public void load() throws Exception {
		AlbiStore store = AlbiStoreFactory.getInstance().createStore();
		AlbiErrorHandler errors = new AlbiErrorHandler();
		File csv = new File(getClass().getResource("FC-Engine.csv").toURI());
		assertTrue(errors.toString(), store.loadFile(Format.AIRBUS, csv, errors));
		assertEquals("TOPEngine", store.getAttribute(ParserAirbusTree.AIRBUS_ROOT));
		AlbiNode top = store.getVariable("TOPEngine");
		assertEquals("( G1Engine | E3Engine )", top.getChildren().get(0).toString());
		assertEquals("loss of thrust", top.getLabel());
		assertEquals("FC1", top.getAttribute("FC"));
		// the vote number 3 is brought down to the 2 children
		assertEquals("@(2, [E1Engine, E2Engine] )", store.getVariable("G1Engine").getChildren().get(0).toString());
		assertEquals("constant 2.0E-4", store.getVariable("E1Engine").getDistribution().toString());
	}

	@Test
	public void unreadableFileFailsInTheHandler() {
		AlbiStore store = AlbiStoreFactory.getInstance().createStore();
		AlbiErrorHandler errors = new AlbiErrorHandler();
		assertFalse(store.loadFile(Format.AIRBUS, new File("no-such-dir/FC-Engine.csv"), errors));
		AlbiError error = errors.iterator().next();
		assertEquals("<Airbus - Tree>", error.getCurrent());
		assertTrue(error.getMessag(), error.getMessag().contains("FC-Engine.csv"));
	}
}

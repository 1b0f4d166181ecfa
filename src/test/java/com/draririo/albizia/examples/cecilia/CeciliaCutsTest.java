/*
 * Checks the Cecilia readers. Cut files are parsed into a CutSet whose event names are resolved
 * against a store holding a small Aralia model. Malformed cut files each report one error, with
 * its line, to the handler. Event files are read into a map from names to probabilities. store
 * builds a fresh loaded store on every call, and file writes text to a new temporary file.
 */
package com.draririo.albizia.examples.cecilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiError;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.draririo.albizia.sop.CutSet;
import com.draririo.albizia.sop.McsReader;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Cecilia cut files through ReadCutsToCutset, and event files through ReadProbaXML.
 */
public class CeciliaCutsTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private static AlbiStore store() {
		AlbiStore store = AlbiStoreFactory.getInstance().createStore();
		AlbiErrorHandler err = new AlbiErrorHandler();
		assertTrue(err.toString(), store.loadStream(AlbiStore.Format.ARALIA,
				new StringReader("top := (g1 | d);\ng1 := (a & b);\n"), "model", err));
		return store;
	}

	private File file(String text) throws IOException {
		File file = _tmp.newFile();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void readCutsToCutsetReadsACutFile() throws Exception {
		AlbiErrorHandler err = new AlbiErrorHandler();
		// Probabilities may use a comma as the decimal mark and carry surrounding spaces, as '
		// 1,5E-4 ' shows.
		CutSet cuts = new ReadCutsToCutset(store(), err).parse(file("<?xml version='1.0'?>\n<MINIMAL_CUT>\n"
				+ "  <TREE NAME='top'>\n    <CUT PROBABILITY=' 1,5E-4 '>\n      <EVENT NAME='b'/>\n      <EVENT NAME='a'/>\n    </CUT>\n"
				+ "    <CUT PROBABILITY='2.0E-3'>\n      <EVENT NAME='d'/>\n    </CUT>\n  </TREE>\n</MINIMAL_CUT>\n"));
		assertTrue(err.toString(), err.isEmpty());
		StringBuilder sb = new StringBuilder();
		cuts.writeMcs(sb);
		// The single-event cut is written first, and the events read as b, a come out as a, b,
		// each cut followed by a tab and its probability.
		assertEquals("{d}\t0.002\n{a, b}\t1.5E-4\n", sb.toString());
	}

	@Test
	public void cutFileErrorsGoToTheHandlerWithTheirLine() throws Exception {
		// Each case holds the input, the single expected message, and a text that the error's
		// position must contain. The empty text in the first case matches any position.
		String[][] cases = {
				{ "<EVENT_LIST>\n</EVENT_LIST>", Resources.getString(Resources.CECILIA_NOT_CUT_FILE), "" },
				{ "<EVENT_LIST>\n<CUT PROBABILITY='1'/>\n</EVENT_LIST>", Resources.getString(Resources.CECILIA_NOT_CUT_FILE), "line=2" },
				{ "<MINIMAL_CUT>\n<CUT>\n</CUT></MINIMAL_CUT>", Resources.getString(Resources.CECILIA_FILE_ERROR_NULL_PROBA), "line=2" },
				{ "<MINIMAL_CUT>\n<CUT PROBABILITY='x'/></MINIMAL_CUT>",
						Resources.formatMsg(Resources.CECILIA_FILE_ERROR_UNPARSEABLE_PROBA, "x"), "line=2" },
				{ "<MINIMAL_CUT><CUT PROBABILITY='1'>\n\n<EVENT NAME='zz'/></CUT></MINIMAL_CUT>", "Unknown event 'zz'", "line=3" } };
		for (String[] c : cases) {
			AlbiErrorHandler err = new AlbiErrorHandler();
			// A fresh handler and store for each case keep the error counts from adding up across
			// cases.
			new McsReader(new CutSet(), store()).readXMLCecilia(new StringReader(c[0]), err);
			assertEquals(c[0], 1, err.getNbrError());
			AlbiError error = err.iterator().next();
			assertEquals(c[0], c[1], error.getMessag());
			assertTrue(c[0] + " " + error, error.getCurrent().contains(c[2]));
		}
	}

	@Test
	public void readProbaXMLReadsAnIndentedEventFile() throws Exception {
		String text = "<?xml version='1.0'?>\n<EVENT_LIST>\n  <IDENTIFICATION_LIST PROBABILITY='1,0E-3' DURATION='10'/>\n"
				+ "  <TREE>\n    <IDENTIFICATION NAME='top'/>\n    <EVENT NAME='a' PROBABILITY=' 2,5E-4'/>\n  </TREE>\n</EVENT_LIST>\n";
		// The IDENTIFICATION_LIST probability is stored under 'Root_Name' and its DURATION as a
		// double. The event's ' 2,5E-4' is read as 2.5E-4.
		assertEquals("{DURATION=10.0, 'Root_Name'=0.001, a=2.5E-4}",
				new ReadProbaXML(new AlbiErrorHandler()).parse(new StringReader(text)).toString());
	}
}

/*
 * Round-trips a small OpenPSA model through the FT9 zip format. OpenPSAFormatsTest.load reads
 * MODEL, saveFT9 writes it to bytes, and loadFT9 reads those bytes into a new store. saveFT9
 * asserts that saving reported no error, and loadFT9 asserts the boolean expected from loading.
 * Loaded prints are compared through lines as sorted sets. A second test builds a zip by hand with
 * a broken logical.xml and checks where the error is reported.
 */
package com.draririo.albizia.parser.openpsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiErrorParser;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStore.Format;
import com.draririo.albizia.api.AlbiStoreFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * FT9 is written by saveStream as a zip (logical.xml in OPSA, graphic.xml from the ft9 templates)
 * and read back through loadStream. Every node carries a 'Graphics@Albizia' position, as the
 * printer needs one symbol per node.
 */
public class FT9FormatTest {

	/**
	 * TOP is an AND of basic event A and house event H, and each node has a position. A's rate is
	 * the parameter lambda, and H is the constant false.
	 */
	private static final String MODEL = "<opsa-mef><define-fault-tree name='F'>"
			+ "<define-parameter name='lambda'><float value='1.0E-4'/></define-parameter>"
			+ "<define-gate name='TOP'><label>top</label><attributes><attribute name=\"'Graphics@Albizia'\" value='{\"Main\",\"Page 1\",10,20}'/></attributes>"
			+ "<and><basic-event name='A'/><house-event name='H'/></and></define-gate>"
			+ "<define-basic-event name='A'><attributes><attribute name=\"'Graphics@Albizia'\" value='{\"Main\",\"Page 1\",10,400}'/></attributes>"
			+ "<exponential><parameter name='lambda'/><system-mission-time/></exponential></define-basic-event>"
			+ "<define-house-event name='H'><attributes><attribute name=\"'Graphics@Albizia'\" value='{\"Main\",\"Page 1\",400,400}'/></attributes>"
			+ "<constant value='false'/></define-house-event>"
			+ "</define-fault-tree></opsa-mef>";

	/**
	 * Writes in UTF-8 into memory and fails the test on any reported error.
	 */
	private static byte[] saveFT9(AlbiStore store) throws IOException {
		AlbiErrorHandler errors = new AlbiErrorHandler();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.saveStream(Format.FT9, errors, out, "UTF-8");
		assertTrue(errors.toString(), errors.isEmpty());
		return out.toByteArray();
	}

	/**
	 * expected is the value loadStream must return. The name "test.ft9" is the locator that errors
	 * inside the zip are prefixed with.
	 */
	private static AlbiStore loadFT9(byte[] ft9, boolean expected, AlbiErrorHandler errors) {
		AlbiStore store = AlbiStoreFactory.getInstance().createStore();
		assertEquals(errors.toString(), expected, store.loadStream(Format.FT9, new ByteArrayInputStream(ft9), "test.ft9", errors));
		return store;
	}

	/** The renaming after load leaves the variables in no fixed order, so lines are compared sorted. */
	private static Set<String> lines(Object model) {
		// A TreeSet also drops repeated lines, so the comparison ignores how often a line occurs.
		return new TreeSet<>(Arrays.asList(model.toString().split("\n")));
	}

	@Test
	public void saveAndLoadBack() throws IOException {
		byte[] ft9 = saveFT9(OpenPSAFormatsTest.load(Format.OPENPSA, MODEL));
		List<String> entries = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(ft9))) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
				entries.add(e.getName());
		}
		// Names and order of the saved entries; logical.xml and graphic.xml are the two parts read
		// back.
		assertEquals("[header.ini, document.ole, logical.xml, compute.bft9, graphic.xml]", entries.toString());

		AlbiErrorHandler errors = new AlbiErrorHandler();
		AlbiStore store = loadFT9(ft9, true, errors);
		// names come back from 'local-name@ft9', positions from graphic.xml under the root folder "/"
		assertEquals(lines("H := 0;\n"
				+ "attribute set 'Graphics@Albizia' H \"{\"/Main/\",\"Page 1\",400,400}\" ;\n"
				+ "TOP /* root */ := ( A & H );\n"
				+ "/*label(TOP):top*/\n"
				+ "attribute set 'Graphics@Albizia' TOP \"{\"/Main/\",\"Page 1\",10,20}\" ;\n"
				+ "attribute set 'Plane@Albizia' TOP \"/Main/Page 1\" ;\n"
				+ "parameter set lambda 1.0E-4;\n"
				+ "attribute set 'Type@Albizia' parameter lambda \"rate\" ;\n"
				+ "law A exponential lambda;\n"
				+ "attribute set 'Graphics@Albizia' A \"{\"/Main/\",\"Page 1\",10,400}\" ;\n"
				+ "attribute set 'Type@Albizia' A \"basic\" ;\n"), lines(store));
		// The store itself also gets a 'Contents@Albizia' attribute naming the same folder and
		// page.
		assertEquals("{\"/Main/\",\"Page 1\",1,1}", store.getAttribute("'Contents@Albizia'"));
		// the leaves that Pr indexes: none if the store counts too few
		assertEquals("[A]", store.getSortedLeaves().toString());
		// a second pass keeps the plane paths as they are
		assertEquals(lines(store), lines(loadFT9(saveFT9(store), true, new AlbiErrorHandler())));
	}

	@Test
	public void malformedLogicalPartFailsInTheHandler() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only the two parts read back are written. logical.xml never closes define-fault-tree, so
		// parsing fails at </opsa-mef> on its third line.
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("logical.xml"));
			zip.write("<opsa-mef>\n<define-fault-tree name='x'>\n</opsa-mef>".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("graphic.xml"));
			zip.write("<FT9Document/>".getBytes(StandardCharsets.UTF_8));
		}
		AlbiErrorHandler errors = new AlbiErrorHandler();
		AlbiStore store = loadFT9(out.toByteArray(), false, errors);
		assertEquals(1, errors.getNbrError());
		AlbiErrorParser error = (AlbiErrorParser) errors.iterator().next();
		// The locator joins the stream name and the entry name, so the error points inside the
		// zip.
		assertEquals("test.ft9/logical.xml:3", error.getLocator() + ":" + error.getLine());
		// The failed load leaves the store without variables.
		assertTrue(store.getVariables().isEmpty());
	}
}

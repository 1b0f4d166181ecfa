/*
 * Tests OPENPSA and its dialects ALBI, AW, AA and XFTA by loading XML into a store, and in round
 * trips by saving and loading again. The results are compared with the ARALIA print in MODEL or
 * with the parsed saved XML. The package-private helpers model, load and save are also used by
 * FT9FormatTest. load asserts that loading returned true, and save asserts that saving reported no
 * error. A test built on them therefore fails with the handler's text.
 */
package com.draririo.albizia.parser.openpsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiErrorParser;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStore.Format;
import com.draririo.albizia.api.AlbiStoreFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * OPENPSA and its dialects through AlbiStore.loadStream and saveStream. model.xml holds gates
 * (or, and, atleast, not), exponential and GLM laws, a parameter, a house event and a CCF group.
 */
public class OpenPSAFormatsTest {

	/** model.xml as the store prints it in ARALIA. */
	private static final String MODEL = "TOP /* root */ := ( G1 | G2 | H1 );\n"
			+ "/*label(TOP):loss of cooling*/\n"
			+ "G1 := ( A & B );\n"
			+ "G2 := @(2, [A, C, G3] );\n"
			+ "H1 := 1;\n"
			+ "G3 := -D;\n"
			+ "parameter set lambda 1.0E-4;\n"
			+ "law A exponential lambda;\n"
			+ "attribute set zone A \"room1\" ;\n"
			+ "law B GLM 0.01 2.0E-5 0.1;\n"
			+ "law C exponential lambda;\n"
			+ "law D exponential 0.003;\n"
			+ "ccf CCF1 {\n"
			+ "  members A, C\n"
			+ "  model beta-factor(0.1)\n"
			+ "  law exponential lambda\n"
			+ "  } ;\n";

	/**
	 * Reads the whole resource as UTF-8; try-with-resources closes the stream.
	 */
	static String model() throws IOException {
		try (InputStream in = OpenPSAFormatsTest.class.getResourceAsStream("model.xml")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Each call uses a fresh store, with "test" as the locator.
	 */
	static AlbiStore load(Format format, String text) {
		AlbiStore store = AlbiStoreFactory.getInstance().createStore();
		AlbiErrorHandler errors = new AlbiErrorHandler();
		assertTrue(errors.toString(), store.loadStream(format, new StringReader(text), "test", errors));
		return store;
	}

	/**
	 * Decodes the bytes as UTF-8, the same encoding passed to saveStream.
	 */
	static String save(AlbiStore store, Format format) throws IOException {
		AlbiErrorHandler errors = new AlbiErrorHandler();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.saveStream(format, errors, out, "UTF-8");
		assertTrue(errors.toString(), errors.isEmpty());
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	public void openPSARoundTrip() throws IOException {
		AlbiStore store = load(Format.OPENPSA, model());
		assertEquals(MODEL, store.toString());
		String saved = save(store, Format.OPENPSA);
		// The saved XML holds the parameter's label, which the ARALIA print in MODEL does not
		// show.
		assertTrue(saved, saved.contains("<label>pump failure rate</label>"));
		// Reloading the saved text must give MODEL again, so the writer loses nothing the print
		// shows.
		assertEquals(MODEL, load(Format.OPENPSA, saved).toString());
	}

	@Test
	public void albiRoundTripKeepsPrivateAttributes() throws IOException {
		// Adds a private 'Type@Albizia' attribute next to A's zone attribute in model.xml.
		String text = model().replace("<attribute name=\"zone\" value=\"room1\"/>",
				"<attribute name=\"zone\" value=\"room1\"/><attribute name=\"'Type@Albizia'\" value=\"dormant\"/>");
		AlbiStore store = load(Format.OPENPSA_ALBI, text);
		AlbiStore again = load(Format.OPENPSA_ALBI, save(store, Format.OPENPSA_ALBI));
		assertEquals(store.toString(), again.toString());
		assertEquals("dormant", again.getVariable("A").getAttribute("'Type@Albizia'"));
		// plain OPENPSA leaves the private attribute out
		assertNull(load(Format.OPENPSA, save(store, Format.OPENPSA)).getVariable("A").getAttribute("'Type@Albizia'"));
	}

	@Test
	public void awDialectConvertsItsAttributes() {
		// Every attribute in this input ends in @aw. The gate also gives two numbers more in its
		// graphics value than the Albizia form keeps.
		AlbiStore store = load(Format.OPENPSA_AW, "<opsa-mef><define-fault-tree name='AW'>"
				+ "<define-parameter name='lambda'><attributes><attribute name=\"'parameter-type@aw'\" value='rate'/></attributes>"
				+ "<float value='1.0E-4'/></define-parameter>"
				+ "<define-gate name='TOP'><attributes><attribute name=\"'graphics@aw'\" value='{Main,Page 1,10,20,100,50}'/></attributes>"
				+ "<or><basic-event name='A'/><basic-event name='B'/></or></define-gate>"
				+ "<define-basic-event name='A'><attributes><attribute name=\"'basic-event-symbol@aw'\" value='dormant-failure'/>"
				+ "<attribute name=\"'other@aw'\" value='x'/></attributes>"
				+ "<exponential><parameter name='lambda'/><system-mission-time/></exponential></define-basic-event>"
				+ "<define-basic-event name=\"'null@aw'\"/>"
				+ "</define-fault-tree></opsa-mef>");
		AlbiNode top = store.getVariable("TOP");
		// The first four fields come back, with the folder and page quoted and the last two
		// numbers dropped.
		assertEquals("{\"Main\",\"Page 1\",10,20}", top.getAttribute("'Graphics@Albizia'"));
		// The plane is the folder and the page joined with nothing between them.
		assertEquals("MainPage 1", top.getAttribute("'Plane@Albizia'"));
		assertEquals("rate", store.getParameter("lambda").getAttribute("'Type@Albizia'"));
		// A's symbol dormant-failure becomes the type "dormant", and 'other@aw' does not reach A's
		// attributes at all.
		assertEquals("{'Type@Albizia'=dormant}", store.getVariable("A").getAttributes().toString());
		// The event named 'null@aw' does not become a variable.
		assertNull(store.getVariable("'null@aw'"));
	}

	@Test
	public void aaReadsLikeOpenPSA() throws IOException {
		assertEquals(MODEL, load(Format.OPENPSA_AA, model()).toString());
		// Also reads back what AA saves from the OPENPSA load.
		assertEquals(MODEL, load(Format.OPENPSA_AA, save(load(Format.OPENPSA, model()), Format.OPENPSA_AA)).toString());
	}

	@Test
	public void xftaSaveSplitsXor() throws Exception {
		// G is an XOR of A and B, and only A gets a law.
		AlbiStore store = load(Format.OPENPSA, "<opsa-mef><define-fault-tree name='X'>"
				+ "<define-gate name='G'><xor><basic-event name='A'/><basic-event name='B'/></xor></define-gate>"
				+ "<define-basic-event name='A'><exponential><float value='0.001'/><system-mission-time/></exponential></define-basic-event>"
				+ "</define-fault-tree></opsa-mef>");
		String saved = save(store, Format.OPENPSA_XFTA);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(saved.getBytes(StandardCharsets.UTF_8)));
		// The XFTA root element is opsa-psa.
		assertEquals("opsa-psa", doc.getDocumentElement().getTagName());
		NodeList gates = doc.getElementsByTagName("define-gate");
		List<String> names = new ArrayList<>();
		for (int i = 0; i < gates.getLength(); i++)
			names.add(((org.w3c.dom.Element) gates.item(i)).getAttribute("name"));
		// The xor is written as G with the helper gates G.1 and G.2 plus a .not gate for each
		// operand, in this document order.
		assertEquals("[G, G.1, G.2, A.not, B.not]", names.toString());
		// B has no law and no attribute, so it gets no definition
		assertEquals(1, doc.getElementsByTagName("define-basic-event").getLength());
		// Exactly one mission-time element is written for the whole model.
		assertEquals(1, doc.getElementsByTagName("mission-time").getLength());
	}

	@Test
	public void histogramInsideAnExpression() {
		// The histogram sits inside a mul, not directly under the basic event.
		AlbiStore store = load(Format.OPENPSA, "<opsa-mef><define-fault-tree name='X'>"
				+ "<define-gate name='G'><and><basic-event name='A'/><basic-event name='B'/></and></define-gate>"
				+ "<define-basic-event name='A'><mul><float value='0.5'/><histogram><float value='0'/>"
				+ "<bin><float value='1'/><float value='0.2'/></bin><bin><float value='2'/><float value='0.4'/></bin>"
				+ "</histogram></mul></define-basic-event>"
				+ "</define-fault-tree></opsa-mef>");
		// The histogram prints its first float, 0.0, and then the two floats of each bin: 1.0, 0.2
		// and 2.0, 0.4.
		assertEquals("0.5 * histogram(0.0, 1.0, 0.2, 2.0, 0.4)", store.getVariable("A").getDistribution().toString());
	}

	@Test
	public void parameterDefinedAfterItsUses() {
		AlbiStore store = AlbiStoreFactory.getInstance().createStore();
		AlbiErrorHandler errors = new AlbiErrorHandler();
		// lambda is defined after both uses. Only the error count is checked, not loadStream's
		// result.
		store.loadStream(Format.OPENPSA, new StringReader("<opsa-mef><define-fault-tree name='X'>"
				+ "<define-gate name='G'><and><basic-event name='A'/><basic-event name='B'/></and></define-gate>"
				+ "<define-basic-event name='A'><exponential><parameter name='lambda'/><system-mission-time/></exponential></define-basic-event>"
				+ "<define-basic-event name='B'><exponential><parameter name='lambda'/><system-mission-time/></exponential></define-basic-event>"
				+ "<define-parameter name='lambda'><float value='1.0E-3'/></define-parameter>"
				+ "</define-fault-tree></opsa-mef>"), "test", errors);
		assertEquals(errors.toString(), 0, errors.getNbrError());
		// A mission time of 1000 with lambda 1.0E-3 gives an exponent of 1. A and B must therefore
		// both be 1 - e^-1, about 0.632, within 1e-15.
		store.setTime(1000);
		for (String name : new String[] { "A", "B" })
			assertEquals(name, 1 - Math.exp(-1), store.getVariable(name).getDistribution().getValue(), 1e-15);
	}

	@Test
	public void malformedXmlFailsInTheHandler() {
		AlbiStore store = AlbiStoreFactory.getInstance().createStore();
		AlbiErrorHandler errors = new AlbiErrorHandler();
		assertFalse(store.loadStream(Format.OPENPSA, new StringReader("<opsa-mef>\n<define-fault-tree name='x'>\n"
				+ "<define-gate name='TOP'><or><basic-event name='A'/></and></define-gate>\n</define-fault-tree></opsa-mef>"), "bad", errors));
		assertEquals(1, errors.getNbrError());
		assertEquals(3, ((AlbiErrorParser) errors.iterator().next()).getLine());
		assertTrue(store.getVariables().isEmpty());
	}
}

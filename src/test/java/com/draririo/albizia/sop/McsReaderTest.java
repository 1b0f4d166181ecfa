/*
 * Checks how McsReader reads cut listings, in a lenient text form or in XML, into cut sets, by
 * printing the result with writeMcs and comparing strings. All tests resolve events against one
 * store loaded once. The cases cover headers and comments, sorting and duplicates, errors tagged
 * with their line, files written from a ZBDD, and two minimizing cut sets.
 */
package com.draririo.albizia.sop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.draririo.albizia.api.AlbiWriter;
import com.draririo.albizia.api.AlbiZBDD;
import com.draririo.albizia.api.AlbiZFilterFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * McsReader on the text and XML forms, and the cut sets it fills.
 */
public class McsReaderTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * Shared by all tests and only read by them; a name it lacks, such as zz, is reported as an
	 * unknown event.
	 */
	static AlbiStore _store;

	@BeforeClass
	public static void load() {
		_store = AlbiStoreFactory.getInstance().createStore();
		AlbiErrorHandler err = new AlbiErrorHandler();
		// g2 = a & c & b contains g1 = a & b, so the minimal cuts of top are {d} and {a, b}; 'x y'
		// is a quoted name with a space, used by the text test.
		String dag = "top := (g1 | g2 | d);\ng1 := (a & b);\ng2 := (a & c & b);\n'x y' := ;\n"
				+ "law a exponential 1.0E-4;\nlaw b exponential 1.0E-4;\nlaw c exponential 1.0E-4;\nlaw d exponential 1.0E-4;\n";
		assertTrue(err.toString(), _store.loadStream(AlbiStore.Format.ARALIA, new StringReader(dag), "model", err));
	}

	/** Reads text into cuts, and returns them as writeMcs writes them. */
	private static String read(CutSetAbstract cuts, String text, String ext) throws IOException {
		// ext picks the form; here both null and txt are read as text.
		new McsReader(cuts, _store).readCuts(new StringReader(text), ext);
		StringBuilder sb = new StringBuilder();
		cuts.writeMcs(sb);
		return sb.toString();
	}

	@Test
	public void textFormIsReadLeniently() throws IOException {
		String text = "# comment\nproducts ( r1 ) =\n{b, -a}\t1.0E-4\t2.0E-5  # proba, freq\n{}\n\n  { 'x y' ,c }# c\nend\n";
		// The spaced header is accepted and written back as products(mcs(r1)) =. Only the first
		// number after a cut is kept, and comments and the blank line are skipped.
		assertEquals("products(mcs(r1)) =\n{}\n{'x y', c}\n{-a, b}\t1.0E-4\nend\n", read(new CutSet(), text, null));
		// without header, no top is written
		assertEquals("{a}\n", read(new CutSet(), "{a}", "txt"));
	}

	@Test
	public void cutSetSortsByOrderNameSignAndDropsDuplicatesAtEndSet() throws IOException {
		// Cuts sort by size, then name, then positive before negated. The later {a} with 0.5, {b}
		// and {a, b} add nothing, and {a} stays without a probability.
		assertEquals("{a}\n{-a}\n{b}\n{a, b}\n", read(new CutSet(), "{b}\n{-a}\n{a}\n{b, a}\n{a}\t0.5\n{b}\n{a, b}\n", null));
	}

	@Test
	public void readErrorsGiveTheirLine() {
		// Each row holds the input, the extension and the start of the expected message; for the
		// truncated XML only the line prefix is checked.
		String[][] cases = {
				{ "{a}\n{a, zz}\n", null, "Line 2 : Unknown event 'zz'" },
				{ "{a b}", null, "Line 1 : ',' or '}' expected" },
				{ "{a,}", null, "Line 1 : Event expected" },
				{ "\n{a} x1", null, "Line 2 : Unreadable probability 'x1'" },
				{ "products(mcs(top) =", null, "Line 1 : Header 'products(name(top)) =' expected" },
				{ "{a}\n}", null, "Line 2 : Unexpected '}'" },
				{ "<products>\n<product>\n<variable name='zz'/>\n</product>\n</products>", "xml", "Line 3 : Unknown event 'zz'" },
				{ "<products>\n<product", "xml", "Line 2 : " } };
		for (String[] c : cases) {
			try {
				read(new CutSet(), c[0], c[1]);
				fail(c[0]);
			} catch (IOException exc) {
				assertTrue(c[0] + " gave " + exc.getMessage(), exc.getMessage().startsWith(c[2]));
			}
		}
	}

	@Test
	public void readsBackWhatTheProjectWrites() throws Exception {
		AlbiNode top = _store.getVariable("top");
		AlbiBDDManager manager = AlbiBDDManager.getDefaultBDDManager();
		AlbiBDD bdd = manager.createBDD(_store);
		AlbiZBDD zbdd = manager.createZBDD(_store);
		zbdd.computeMCS(bdd, top, 0);
		// Braces are escaped for the regex. With probabilities, each cut is followed by a tab and
		// a number. The index ignores the form, so text and XML files must read back to the same
		// cuts.
		String[] expected = { "\\{d\\}\n\\{a, b\\}\n", "\\{d\\}\t[0-9.E-]+\n\\{a, b\\}\t[0-9.E-]+\n" };
		for (boolean xml : new boolean[] { false, true }) {
			for (boolean proba : new boolean[] { false, true }) {
				File file = _tmp.newFile("mcs" + xml + proba + (xml ? ".xml" : ".txt"));
				try (AlbiWriter writer = new AlbiWriter(new FileWriter(file))) {
					// The display filter writes only products, so the test adds the enclosing
					// element.
					if (xml)
						writer.append("<products>\n");
					zbdd.generateProducts(top, AlbiZFilterFactory.getInstance().createDisplayCuts(writer, xml, proba, false));
					if (xml)
						writer.append("</products>\n");
				}
				CutSet cuts = new CutSet();
				new McsReader(cuts, _store).readCuts(file, null);
				StringBuilder sb = new StringBuilder();
				cuts.writeMcs(sb);
				assertTrue(file.getName() + ":" + sb, sb.toString().matches(expected[proba ? 1 : 0]));
			}
		}
		// a negated variable and a probability in the XML form
		assertEquals("{a, -b}\t1.0E-4\n", read(new CutSet(),
				"<products><product probability='1.0E-4'><variable name='b' polarity='0'/><variable name='a'/></product></products>", "xml"));
	}

	@Test
	public void minimizersKeepMinimalCutsSignsCounting() throws IOException {
		String text = "{a, b, c}\n{a, -b}\n{a, b}\n{b, a}\n{-a}\n{c, -a, b}\n";
		for (CutSetAbstract cuts : new CutSetAbstract[] { new CutSetMinPrimeV2(), new CutSetMinHash() }) {
			final List<String> log = new ArrayList<String>();
			cuts.setLog((cut, min) -> log.add("{" + cut + "} in {" + min + "}"));
			assertEquals("{-a}\n{a, b}\n{a, -b}\n", read(cuts, text, null));
			// {b, a} is logged as included in the equal {a, b}, while {a, -b} stays because a
			// negated event does not match a positive one.
			assertEquals("[{a, b, c} in {a, b}, {a, b} in {a, b}, {-a, b, c} in {-a}]", log.toString());
			// the empty cut is included in every cut
			log.clear();
			// The same cuts object is read again. The empty cut drops every held cut and also the
			// {a} read after it. The first three log entries repeat those of text and are skipped.
			assertEquals("{}\n", read(cuts, text + "{}\n{a}\n", null));
			assertEquals("[{a, -b} in {}, {a, b} in {}, {-a} in {}, {a} in {}]", log.subList(3, log.size()).toString());
		}
	}
}

/*
 * Loads the two Cecilia text formats into an AlbiStore and checks the store's ARALIA print. Every
 * test goes through load, which wraps the text in a StringReader under the locator "test". loadArb
 * builds a fresh store from ARB and fails the test with the handler's text when loading returns
 * false. The DEF tests call load a second time on that same store. Their input therefore names
 * nodes that the ARB text created, and the print shows what DEF added to or changed in them.
 */
package com.draririo.albizia.parser.aralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiErrorParser;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStore.Format;
import com.draririo.albizia.api.AlbiStoreFactory;

import java.io.StringReader;

import org.junit.Test;

/**
 * CECILIA_ARB (ParserArb) reads a tree; CECILIA_DEF (ParserDef) then completes the nodes of that
 * tree in the same store.
 */
public class CeciliaTextFormatsTest {

	/** TOP = OR(G1, Valve), G1 = 2 of 3 pumps; pump 2 is inspected every 720, the valve exposed 5. */
	private static final String ARB = "\"ARBOR1.11\"\n"
			+ "((nom . FUEL) (projet . AIRCRAFT) (systeme . ENGINE) (duree-phase . 10.0) (documentation \"fuel feed\")\n"
			+ ")\n"
			+ "#:tclass:trait-event:#[TOP \"loss of fuel\" () ou (G1 |Valve A|) () () () () () ()]\n"
			+ "#:tclass:trait-event:#[G1 \"pumps\" () (au-moins 2) (|Pump 1| |Pump 2| |Pump 3|) () () () () () ()]\n"
			+ "#:tclass:trait-event:#[|Pump 1| \"pump 1\" () () () 1.0E-4 () () () () ()]\n"
			+ "#:tclass:trait-event:#[|Pump 2| \"pump 2\" () () () 1.0E-4 () () () (720.0) ()]\n"
			+ "#:tclass:trait-event:#[|Pump 3| \"pump 3\" () () () () () () () () ()]\n"
			+ "#:tclass:trait-event:#[|Valve A| \"valve\" () () () 2.0E-5 () () () () (5.0)]\n";

	/**
	 * Returns loadStream's result; why a load returned false has to be read from the handler the
	 * caller passed in.
	 */
	private static boolean load(AlbiStore store, Format format, String text, AlbiErrorHandler errors) {
		return store.loadStream(format, new StringReader(text), "test", errors);
	}

	private static AlbiStore loadArb() {
		AlbiStore store = AlbiStoreFactory.getInstance().createStore();
		AlbiErrorHandler errors = new AlbiErrorHandler();
		// The handler's text is the assertion message, so a failed load shows the parser errors.
		assertTrue(errors.toString(), load(store, Format.CECILIA_ARB, ARB, errors));
		return store;
	}

	@Test
	public void arb() {
		// The OR gate prints with '|' and "au-moins 2" prints as @(2, [...]); names with bars are
		// quoted. Pump 3 has no rate, so it gets no law line. Pump 2's periodicity gives
		// exponential-dormant with 720.0 and 10.0, the same value as duree-phase. The valve's 5.0
		// becomes an exposition attribute.
		assertEquals("TOP /* root */ := ( G1 | '|Valve A|' );\n"
				+ "G1 := @(2, ['|Pump 1|', '|Pump 2|', '|Pump 3|'] );\n"
				+ "law '|Valve A|' exponential 2.0E-5;\n"
				+ "attribute set 'Cecilia.Exposition@Albizia' '|Valve A|' \"5.0\" ;\n"
				+ "law '|Pump 1|' exponential 1.0E-4;\n"
				+ "law '|Pump 2|' exponential-dormant 1.0E-4 720.0 10.0;\n"
				+ "attribute set 'Cecilia.Periodicity@Albizia' '|Pump 2|' \"720.0\" ;\n", loadArb().toString());
	}

	@Test
	public void defCompletesTheArbTree() {
		AlbiStore store = loadArb();
		AlbiErrorHandler errors = new AlbiErrorHandler();
		// Pump 3, left without a law by ARB, gets a label from COMMENT, a law from LAW and the
		// attribute zone = "engine bay" from ATTRIBUTE. STATE 1 makes the valve the constant
		// '|Valve A|' := 1 in place of its law, while its exposition attribute stays. The added
		// lines print at the end.
		assertTrue(errors.toString(), load(store, Format.CECILIA_DEF, "<ARBORJAVA>\n"
				+ "<NAME>|Pump 3|\n<COMMENT>spare pump\n<LAW>exponential 3.0E-4\n<ATTRIBUTE>zone engine bay\n"
				+ "<NAME>|Valve A|\n<STATE>1\n", errors));
		assertEquals("TOP /* root */ := ( G1 | '|Valve A|' );\n"
				+ "G1 := @(2, ['|Pump 1|', '|Pump 2|', '|Pump 3|'] );\n"
				+ "'|Valve A|' := 1;\n"
				+ "attribute set 'Cecilia.Exposition@Albizia' '|Valve A|' \"5.0\" ;\n"
				+ "law '|Pump 1|' exponential 1.0E-4;\n"
				+ "law '|Pump 2|' exponential-dormant 1.0E-4 720.0 10.0;\n"
				+ "attribute set 'Cecilia.Periodicity@Albizia' '|Pump 2|' \"720.0\" ;\n"
				+ "/*label('|Pump 3|'):spare pump*/\n"
				+ "law '|Pump 3|' exponential 3.0E-4;\n"
				+ "attribute set zone '|Pump 3|' \"engine bay\" ;\n", store.toString());
	}

	@Test
	public void defCompletesAPlainName() {
		AlbiStore store = AlbiStoreFactory.getInstance().createStore();
		AlbiErrorHandler errors = new AlbiErrorHandler();
		// Renaming Pump 3 to PUMPC checks that DEF also matches names without bars, which print
		// unquoted. The && skips the DEF load if ARB fails, and both loads share one handler.
		assertTrue(errors.toString(), load(store, Format.CECILIA_ARB, ARB.replace("|Pump 3|", "PUMPC"), errors)
				&& load(store, Format.CECILIA_DEF, "<ARBORJAVA>\n<NAME>PUMPC\n<LAW>exponential 3.0E-4\n", errors));
		assertTrue(store.toString().contains("law PUMPC exponential 3.0E-4;"));
	}

	@Test
	public void defEndingWithAnInFlightTest() {
		AlbiStore store = loadArb();
		AlbiErrorHandler errors = new AlbiErrorHandler();
		// INFLIGHTTESTED is the last tag in the input, yet its 8.0 still replaces the valve's
		// exposition of 5.0 from ARB, under the same attribute name.
		assertTrue(errors.toString(), load(store, Format.CECILIA_DEF, "<ARBORJAVA>\n<NAME>|Valve A|\n<INFLIGHTTESTED>8.0\n", errors));
		assertEquals("8.0", store.getVariable("'|Valve A|'").getAttribute("'Cecilia.Exposition@Albizia'"));
	}

	@Test
	public void arbSyntaxErrorFailsInTheHandler() {
		AlbiStore store = AlbiStoreFactory.getInstance().createStore();
		AlbiErrorHandler errors = new AlbiErrorHandler();
		// a gate without arguments
		assertFalse(load(store, Format.CECILIA_ARB, ARB.replace("ou (G1 |Valve A|)", "ou ()"), errors));
		assertEquals(1, errors.getNbrError());
		assertEquals(4, ((AlbiErrorParser) errors.iterator().next()).getLine());
		assertTrue(errors.iterator().next().getMessag().startsWith("Syntax error at: "));
		assertTrue(store.getVariables().isEmpty());
	}
}

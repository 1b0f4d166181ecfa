/*
 * Reads Aralia text and SimTree 2.1 files through Store, as whole files, as streams, and as a
 * single law through loadStreamSpecific, and checks the result mostly by comparing Store.toString
 * with expected text. The constants MODEL, PRINTED and SIMTREE hold a shared model and how it
 * prints. load and write are the shared setup, and the tests cover file round trips, reading in
 * pieces, error reporting, operator precedence and argument parsing.
 */
package com.draririo.albizia.parser.aralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.api.AlbiError;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiErrorParser;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStore.Format;
import com.draririo.albizia.expression.ExpressionBuiltIn;
import com.draririo.albizia.store.Selector;
import com.draririo.albizia.store.Store;

import java.io.File;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Aralia text reader, through the store as its callers use it: whole files (ARALIA and
 * SIMTREE21), a single law or value (start token 349/350) and selectors (348).
 */
public class AraliaParserTest {

	/**
	 * A new temporary folder for each test method, so write can reuse names such as "model.dag".
	 */
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/** gates with | & - @, a house event, four kinds of law, a parameter, attributes, a CCF */
	static final String MODEL = "TOP := (G1 | G2 | -E4 | H);\n"
			+ "/*label(TOP):Top event*/\n"
			+ "G1 := (E1 & E2);\n"
			+ "G2 := @(2, [E1, E2, E3]);\n"
			+ "H := 1;\n"
			+ "parameter set lambda1 1.0E-3;\n"
			+ "attribute set owner parameter lambda1 \"me\" ;\n"
			+ "law E1 exponential lambda1;\n"
			+ "law E2 GLM 0.01 1.0E-4 0.1;\n"
			+ "law E3 Weibull 1000.0 1.5;\n"
			+ "law E4 constant 0.99;\n"
			+ "attribute set 'Type@Albizia' E1 \"basic\" ;\n"
			+ "ccf C1 { members E1, E2 model beta-factor(0.1) law exponential 1.0E-5 } ;\n";

	/** MODEL as Store.printDAGNodes writes it */
	static final String PRINTED = "TOP /* root */ := ( G1 | G2 | -E4 | H );\n"
			+ "/*label(TOP):Top event*/\n"
			+ "G1 := ( E1 & E2 );\n"
			+ "G2 := @(2, [E1, E2, E3] );\n"
			+ "H := 1;\n"
			+ "parameter set lambda1 0.001;\n"
			+ "attribute set owner parameter lambda1 \"me\" ;\n"
			+ "law E4 constant 0.99;\n"
			+ "law E1 exponential lambda1;\n"
			+ "attribute set 'Type@Albizia' E1 \"basic\" ;\n"
			+ "law E2 GLM 0.01 1.0E-4 0.1;\n"
			+ "law E3 Weibull 1000.0 1.5 0.0;\n"
			+ "ccf C1 {\n  members E1, E2\n  model beta-factor(0.1)\n  law exponential 1.0E-5\n  } ;\n";

	/** A SimTree 2.1 file as PrinterSimTree21 writes it, with text after @End that is not read. */
	static final String SIMTREE = "/* SimTree compatibility file V2.1000 */\n\n/*\n"
			+ "@Parameters Param-Version 0.1\n{\n  lambda1 {\n    Remark rate\n    Type 2\n    Value 1.0E-3\n  }\n}\n"
			+ "@Event-Attributs Attribut-Version 0.0\n{\n}\n"
			+ "@BasicEvents Event-Version 0.1\n{\n"
			+ "  E1 {\n    Remark pump\n    DrawType 0\n    Law exponential lambda1 ;\n  }\n"
			+ "  E2 {\n    Remark\n    DrawType 0\n    Law GLM 0.01 1.0E-4 0.1 ;\n  }\n"
			+ "  E3 {\n    Remark\n    DrawType 0\n    Law Weibull 1000.0 1.5 0.0 ;\n  }\n}\n"
			+ "@CCFGroups CCF-Version 0.0\n{\n  C1 {\n    Remark\n    Law beta 0.1 exponential 1.0E-5 ;\n    Events E1, E2\n  }\n}\n"
			+ "@ConfigEvents ConfigEvent-Version 0.0\n{\n  H {\n    Remark house\n  }\n}\n*/\n\n"
			+ "/* @Boolean-Equations */\n\n/* @Plane \"\\P1\"\n    @Orientation 0\n    @Origin\n*/\n"
			+ "  TOP := ( G1 | G2 | H ) ;\n   /* @Remark top event\n    */\n"
			+ "  G1 := ( E1 & E2 ) ;\n   /* @Remark both\n    */\n"
			+ "  G2 := -( E1 & E3 ) ;\n\n/* @End */\nnot Aralia text\n";

	/**
	 * Writes the text as UTF-8 into a new file in the temporary folder; newFile fails if the name
	 * is already taken in this test.
	 */
	private File write(String name, String text) throws IOException {
		File file = _tmp.newFile(name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Loads a text as a whole file; the handler must stay empty. */
	static Store load(String text) {
		Store store = new Store();
		AlbiErrorHandler error = new AlbiErrorHandler();
		boolean loaded = store.loadStream(Format.ARALIA, new StringReader(text), "test", error);
		assertTrue(error.toString(), loaded && error.isEmpty());
		return store;
	}

	// ---- jobs

	@Test
	public void araliaFileLoadsSavesAndLoadsAgain() throws IOException {
		Store store = new Store();
		AlbiErrorHandler error = new AlbiErrorHandler();
		boolean loaded = store.loadFile(Format.ARALIA, write("model.dag", MODEL), error);
		assertTrue(error.toString(), loaded && error.isEmpty());
		assertTrue(store.getVariable("H").isHouseEvent());
		assertEquals(0.001, store.getParameter("lambda1").getValue(), 0);
		File saved = _tmp.newFile("saved.dag");
		store.saveFile(Format.ARALIA, saved.getPath(), error);
		// The save reorders laws (E4 first), writes 1.0E-3 as 0.001, marks TOP as root and gives
		// Weibull a third argument 0.0.
		assertEquals(PRINTED, read(saved));

		Store again = new Store();
		loaded = again.loadFile(Format.ARALIA, saved, error);
		assertTrue(error.toString(), loaded && error.isEmpty());
		// Loading the printed text gives the same text, so printing is stable after one round
		// trip.
		assertEquals(PRINTED, again.toString());
		assertEquals(AlbiCCF.Type.BETA, again.getCCF("C1").getModel());
	}

	@Test
	public void simTreeFileLoadsSavesAndLoadsAgain() throws IOException {
		Store store = new Store();
		AlbiErrorHandler error = new AlbiErrorHandler();
		boolean loaded = store.loadFile(Format.SIMTREE21, write("model.st21", SIMTREE), error);
		assertTrue(error.toString(), loaded && error.isEmpty());
		// each @Remark labels the equation just before it: the equation is built before the
		// comment after its ';' is read
		assertEquals("top event", store.getVariable("TOP").getLabel());
		assertEquals("both", store.getVariable("G1").getLabel());
		// G2 has no @Remark after it and stays unlabeled.
		assertNull(store.getVariable("G2").getLabel());
		// The plane "\P1" in the file becomes "/P1" as an attribute.
		assertEquals("/P1", store.getVariable("G2").getAttribute("'Plane@Albizia'"));
		assertTrue(store.getVariable("H").isHouseEvent());

		File saved = _tmp.newFile("saved.st21");
		store.saveFile(Format.SIMTREE21, saved.getPath(), error);
		Store again = new Store();
		loaded = again.loadFile(Format.SIMTREE21, saved, error);
		assertTrue(error.toString(), loaded && error.isEmpty());
		// The SimTree save and reload keep everything that toString prints.
		assertEquals(store.toString(), again.toString());
		assertTrue(again.toString(), again.toString().contains("G2 := -( E1 & E3 );\n"));
		assertTrue(again.toString(), again.toString().contains("law E2 GLM 0.01 1.0E-4 0.1;\n"));
	}

	@Test
	public void aReaderThatGivesFewCharactersAtATimeLoadsTheWholeText() {
		StringBuilder text = new StringBuilder(MODEL);
		// Adds 100 equations X0..X99, each an AND of E1 with E2, E3 or E4, cycling through i % 3 +
		// 2.
		for (int i = 0; i < 100; i++)
			text.append("X").append(i).append(" := (E1 & E").append(i % 3 + 2).append(");\n");
		// at most 100 characters per read, as from a pipe
		Reader pipe = new FilterReader(new StringReader(text.toString())) {
			@Override
			public int read(char[] buffer, int offset, int length) throws IOException {
				// Caps every read at 100 characters, so tokens are split across reads.
				return super.read(buffer, offset, Math.min(length, 100));
			}
		};
		Store store = new Store();
		AlbiErrorHandler error = new AlbiErrorHandler();
		boolean loaded = store.loadStream(Format.ARALIA, pipe, "pipe", error);
		assertTrue(error.toString(), loaded && error.isEmpty());
		// The result must match a load of the same text from one StringReader.
		assertEquals(load(text.toString()).toString(), store.toString());
	}

	@Test
	public void syntaxErrorOnLine3LeavesTheStoreEmpty() throws IOException {
		Store store = new Store();
		AlbiErrorHandler error = new AlbiErrorHandler();
		// The third line has a ')' with no opening parenthesis.
		File file = write("bad.dag", "TOP := (A & B);\nlaw A constant 0.1;\nlaw B exponential 1.0E-3 );\nC := A;\n");
		assertFalse(store.loadFile(Format.ARALIA, file, error));
		// Loading stops at the first syntax error, so exactly one is reported.
		assertEquals(1, error.getNbrError());
		AlbiErrorParser err = (AlbiErrorParser) error.iterator().next();
		assertEquals(3, err.getLine());
		// The locator is the file's absolute path, not the name given to write.
		assertEquals(file.getAbsolutePath(), err.getLocator());
		assertTrue(err.getMessag(), err.getMessag().contains("')'"));
		// The first two lines parsed fine, yet nothing of them is kept.
		assertTrue(store.getVariables().isEmpty());
		assertTrue(store.getParameters().isEmpty());
	}

	@Test
	public void selectorsSelectByNameSetOperationAndExploration() {
		AlbiStore store = load(MODEL);
		// A quoted name and a bare name can be joined with '+'.
		assertEquals(new LinkedHashSet<>(Arrays.asList("G1", "G2")), Selector.parseSelector(store, "\"G1\" + G2"));
		assertEquals(new LinkedHashSet<>(Arrays.asList("TOP", "G1", "G2", "H")),
				Selector.parseSelector(store, "[all] - leaves([all])"));
		// same operator chained: ((children - E3) - E1); '*' binds tighter than '-'
		assertEquals(new LinkedHashSet<>(Arrays.asList("E2")), Selector.parseSelector(store, "children(G2) - E3 - E1"));
		assertEquals(new LinkedHashSet<>(Arrays.asList("G1")), Selector.parseSelector(store, "G1 - G1 * G2"));
		// A dangling operator and an unknown name each return null rather than a partial set.
		assertNull(Selector.parseSelector(store, "G1 +"));
		assertNull(Selector.parseSelector(store, "G1 + G9"));
	}

	@Test
	public void convertExpressionWritesALawAsOpenPSA() throws IOException {
		Store store = load(MODEL);
		StringWriter out = new StringWriter();
		AlbiErrorHandler error = new AlbiErrorHandler();
		// The parameter stays a reference by name, and the output adds the mission time as a
		// fourth GLM argument.
		store.convertExpression(new StringReader("GLM 0.01 lambda1 0.1"), Format.ARALIA, out, Format.OPENPSA_ALBI, error);
		assertEquals("<GLM>\n  <float value='0.01'/>\n  <parameter name='lambda1'/>\n  <float value='0.1'/>\n"
				+ "  <system-mission-time/>\n</GLM>\n", out.toString());
	}

	// ---- rules

	@Test
	public void formulaOperatorsHaveTheirPrecedenceAndSameOperatorChainsAreFlattened() {
		// From loosest to tightest the expected output gives '=', '=>', '|', '#', '&' and then
		// unary '-'.
		Store store = load("A := a | b & c | d;\nB := (a & b) & c;\nC := a = b => c | d # e & -f;\n"
				+ "D := a ? b : c;\nE := #(1, 2, [a, b # c]);\nF := exists a, b (a | c);\nG := nor(a, -(b & c));\n");
		String printed = store.toString();
		// The two '|' around b & c form one flat OR, while the explicit parentheses in B stay
		// nested.
		assertTrue(printed, printed.contains("A /* root */ := ( a | ( b & c ) | d );\n"));
		assertTrue(printed, printed.contains("B /* root */ := ( ( a & b ) & c );\n"));
		assertTrue(printed, printed.contains("C /* root */ := ( a = ( b => ( c | ( d # ( e & -f ) ) ) ) );\n"));
		assertTrue(printed, printed.contains("D /* root */ := ( a ? b : c );\n"));
		assertTrue(printed, printed.contains("E /* root */ := #(1, 2, [a, ( b # c )] );\n"));
		assertTrue(printed, printed.contains("F /* root */ := exists a, b ( a | c ) ;\n"));
		assertTrue(printed, printed.contains("G /* root */ := nor(a, -( b & c ));\n"));
	}

	@Test
	public void expressionOperatorsHaveTheirPrecedenceAndSameOperatorChainsAreFlattened() {
		Store store = load("parameter set p 1 - 2 - 3 + 4 * -5 ^ 2 ^ 3;\nparameter set q (1 - 2) - -x;\n"
				+ "parameter set x 3;\nparameter set r !(1 | 0 & 2 = 3 < 4);\n");
		String printed = store.toString();
		// Subtraction groups to the left, and '^' groups to the right: -5 ^ (2 ^ 3).
		assertTrue(printed, printed.contains("parameter set p (1 - 2 - 3) + (4 * (-5 ^ (2 ^ 3)));\n"));
		assertTrue(printed, printed.contains("parameter set q (1 - 2) - (-x);\n"));
		assertTrue(printed, printed.contains("parameter set r !(1 | (0 & (2 = (3 < 4))));\n"));
		// -5 is a constant, -x a negation; x is set after its use
		assertEquals(2.0, store.getParameter("q").getValue(), 0);
	}

	@Test
	public void blankFormArgumentsEndAtANewTermOrAKeyword() {
		// Each empty definition "X := ;" gives a variable its law from a later line.
		Store store = load("parameter set g GLM 0.01 -0.5 0.1;\nE := ;\nlaw E constant 0.1;\nF := ;\nlaw F exponential lambda1 * 2.0 - 1;\n"
				+ "G := ;\nlaw G bound-time 0.0 100.0 Weibull 1000.0 1.5;\nH := ;\nlaw H exponential( 1.0E-4, time() - 10.0 );\n"
				+ "I := ;\nlaw I constant (0.1) 0.0;\nparameter set lambda1 1.0E-3;\n"
				+ "ccf C { members E, F model BFR(0.2) law lethal constant 0.001 law nonlethal factor( 2.0, exponential 0.001 ) } ;\n");
		String printed = store.toString();
		// -0.5 with no blank after '-' starts a new term, so GLM keeps three arguments.
		assertTrue(printed, printed.contains("parameter set g GLM 0.01 -0.5 0.1;\n"));
		// The arithmetic after lambda1 stays one argument, printed as (lambda1 * 2.0) - 1.
		assertTrue(printed, printed.contains("law F exponential (lambda1 * 2.0) - 1;\n"));
		// The keyword Weibull ends bound-time's arguments, and Weibull gets its third argument
		// 0.0.
		assertTrue(printed, printed.contains("law G bound-time 0.0 100.0 Weibull 1000.0 1.5 0.0;\n"));
		assertTrue(printed, printed.contains("law H exponential( 1.0E-4, time() - 10.0 );\n"));
		assertEquals(ExpressionBuiltIn.Type.CST, ((ExpressionBuiltIn) store.getVariable("I").getDistribution()).getType());
		assertTrue(printed, printed.contains("  law lethal constant 0.001\n  law nonlethal factor( 2.0, exponential 0.001 )\n"));
		// The fourth argument of g's GLM is the store's own mission-time expression object.
		assertSame(store.getExpressionMissionTime(), ((ExpressionBuiltIn) store.getParameter("g").getExpression()).getArgs().get(3));
	}

	@Test
	public void aPrintedHistogramReadsBackToTheSameLaw() {
		// The inner load prints the histogram, and the outer load reads that text back.
		Store store = load(load("h := ;\nlaw h constant histogram(0, 0, 2, 0.05, 4, 0.01);\n").toString());
		// (2 * 0.05 + 2 * 0.01) / 4
		assertEquals(0.03, store.getVariable("h").getDistribution().getValue(), 1e-15);
	}

	@Test
	public void errorsAreReportedNotThrownAndALawErrorKeepsTheStore() {
		Store store = load(MODEL);
		AlbiErrorHandler error = new AlbiErrorHandler();
		// a ' - ' with blanks on both sides continues the argument: GLM gets two, one short
		assertNull(store.loadStreamSpecific(Format.ARALIA, new StringReader("GLM 0.01 - 0.5 0.1;"), "law", error, (short) AraliaParser.START_LAW));
		// sqrt gets two arguments.
		assertNull(store.loadStreamSpecific(Format.ARALIA, new StringReader("concat( constant 0.1, sqrt(1, 2) )"), "law", error, (short) AraliaParser.START_LAW));
		// Both failed laws were reported in the handler, and nothing was thrown.
		assertEquals(2, error.getNbrError());
		for (AlbiError err : error) {
			assertTrue(err.toString(), err instanceof AlbiErrorParser && err.getMessag().contains("arguments"));
		}
		// A failed single-law parse leaves the loaded model unchanged.
		assertEquals(PRINTED, store.toString());

		// The texts hold an unclosed parenthesis, an unclosed comment, a '$' operator and a law
		// for an undefined variable; each must make the whole load fail.
		for (String text : new String[] { "A := (B & ;", "A := B;\n/* open", "A := B $ C;", "law A exponential 1e-3;" }) {
			Store other = new Store();
			error = new AlbiErrorHandler();
			assertFalse(text, other.loadStream(Format.ARALIA, new StringReader(text), "bad", error));
			assertTrue(text, error.withError());
		}
		// a parameter used and never set is a warning only, at the end of the text
		error = new AlbiErrorHandler();
		// mu is never set, yet the law is still returned, not null.
		assertTrue(load(MODEL).loadStreamSpecific(Format.ARALIA, new StringReader("exponential mu"), "law", error, (short) AraliaParser.START_LAW) != null);
		assertEquals(1, error.getNbrWarning());
		assertFalse(error.withError());
	}
}

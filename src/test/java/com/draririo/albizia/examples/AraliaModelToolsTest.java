/*
 * Checks the Aralia command-line tools by starting each one's main in a child JVM on a small model
 * and reading what it prints or writes. setUp writes the model to a temporary folder before every
 * test and keeps its path in _dag. run builds the java command, gives the child this JVM's class
 * path, and fails unless the child exits with 0. pr is the closed form of Pr(G1) that the numeric
 * checks compare against.
 */
package com.draririo.albizia.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draririo.albizia.store.Anonymize;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tools that read an Aralia model, each run as its own process (most end with System.exit)
 * on TOP = G1 | E3, G1 = E1 & E2, with Pr(E1) = 0.1 and E2 exponential 1.0E-3, so that
 * Pr(G1)(t) = 0.1 (1 - exp(-0.001 t)).
 */
public class AraliaModelToolsTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * Path of the model written by setUp; each test gets a new file in its own temporary folder.
	 */
	String _dag;

	@Before
	public void setUp() throws IOException {
		File file = _tmp.newFile("model.dag");
		// E3 is constant 0.5 and sits only under TOP, so it plays no part in Pr(G1).
		Files.write(file.toPath(), ("TOP := (G1 | E3);\nG1 := (E1 & E2);\nlaw E1 constant 0.1;\n"
				+ "law E2 exponential 1.0E-3;\nlaw E3 constant 0.5;\n").getBytes(StandardCharsets.UTF_8));
		_dag = file.getPath();
	}

	/** Runs a main in a new JVM ("-D" args are its options), checks exit code 0 and returns its standard output. */
	private static String run(Class<?> main, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Dalbizia.noheader=true", "-cp", System.getProperty("java.class.path"), main.getName()));
		for (String arg : args) {
			// Index 1 is just after the java executable, so each -D argument lands before the
			// class name and becomes a property of the child JVM. Every other argument is appended
			// after the class name in the given order. For example, (-Dalbizia.trace=true,
			// model.dag, G1) gives java -Dalbizia.trace=true -Dalbizia.noheader=true -cp ...
			// ComputePr model.dag G1.
			command.add(arg.startsWith("-D") ? 1 : command.size(), arg);
		}
		// Standard error goes to this JVM's console, so only standard output is read. It is read
		// to the end before waitFor, so the child cannot block on a full output pipe.
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The captured output is the failure message, so a non-zero exit shows what the tool
		// printed.
		assertEquals(out, 0, process.waitFor());
		return out;
	}

	/**
	 * For independent leaves Pr(G1) is Pr(E1) times Pr(E2)(t). At t = 100 this is 0.1 (1 -
	 * exp(-0.1)), about 0.009516.
	 */
	private static double pr(double time) {
		return 0.1 * (1 - Math.exp(-0.001 * time));
	}

	@Test
	public void computePrWritesThePrOfTheSelectedGateAtEachTime() throws Exception {
		String out = run(ComputePr.class, _dag, "G1", "10", "100");
		// One matcher walks the point elements in order, so the loop checks both the times and
		// their order. The final find proves there are exactly two points.
		Matcher point = Pattern.compile("<point time='([^']*)' value='([^']*)'").matcher(out);
		for (double time : new double[] { 10, 100 }) {
			assertTrue(out, point.find());
			assertEquals(time, Double.parseDouble(point.group(1)), 0);
			assertEquals(pr(time), Double.parseDouble(point.group(2)), 1e-15);
		}
		assertFalse(out, point.find());
		// traced: the calls are printed, then the result
		out = run(ComputePr.class, "-Dalbizia.trace=true", _dag, "G1", "10");
		assertTrue(out, out.contains("computePr1.run();") && out.contains("<point time='10.0' value='"));
		// the bytes are in the declared encoding: UTF-16BE puts a zero byte before each ASCII character
		out = run(ComputePr.class, "-Dalbizia.encoding=UTF-16BE", _dag, "G1", "10");
		assertTrue(out, out.startsWith("\0<\0?\0x\0m\0l\0 \0v\0e\0r\0s\0i\0o\0n"));
	}

	@Test
	public void computeRWritesThePrAtTheLastTimeAndOneLinePerTry() throws Exception {
		// Without --tries the first line holds Pr(G1) at 100, the larger of the two times given.
		String[] lines = run(ComputeR.class, _dag, "G1", "100", "10").split("\n");
		assertEquals(pr(100), Double.parseDouble(lines[0]), 1e-15);
		lines = run(ComputeR.class, _dag, "G1", "100", "10", "--tries", "5").split("\n");
		for (int i = 0; i < 5; i++) {
			// Each try line reads '<try number>;<value>', numbered from 1. Every try gives the
			// same Pr, which is why the summary line after them ends in a deviation of 0.0.
			assertEquals(pr(100), Double.parseDouble(lines[i].substring(lines[i].indexOf(';') + 1)), 1e-15);
			assertTrue(lines[i], lines[i].startsWith((i + 1) + ";"));
		}
		// mean;deviation
		assertEquals(pr(100) + ";0.0", lines[5]);
	}

	@Test
	public void extractWritesTheModelUnderARoot() throws Exception {
		String out = run(Extract.class, _dag, "G1");
		// Only what G1 reaches is written, with spaces inside the parentheses and 1.0E-3 printed
		// as 0.001. endsWith leaves room for any text printed before the model.
		assertTrue(out, out.endsWith("G1 := ( E1 & E2 );\nlaw E1 constant 0.1;\nlaw E2 exponential 0.001;\n"));
		assertFalse(out, out.contains("TOP"));
	}

	@Test
	public void heuristicsWritesTheModelWithTheLeafOrder() throws Exception {
		String out = run(Heuristics.class, _dag, "FFK88");
		assertTrue(out, out.contains("TOP /* root */ := ( G1 | E3 );\n"));
		assertTrue(out, out.endsWith("indexing E1@1;\nindexing E2@2;\nindexing E3@3;\n"));
	}

	@Test
	public void statisticsCountsTheGatesAndLeavesOfEachRoot() throws Exception {
		String out = run(Statistics.class, _dag);
		// Only the row of TOP, the model's single root, is checked.
		assertTrue(out, out.endsWith("TOP\t2\t3\t1\t1\t0\t0\t3\n"));
	}

	@Test
	public void anonymizeRenamesEveryName() throws Exception {
		String anonymous = new File(_tmp.getRoot(), "anonymous.dag").getPath();
		run(Anonymize.class, _dag, anonymous);
		// Names get a prefix for their kind: r for roots, g for gates and e for leaves. Here E3, a
		// direct child of TOP, becomes e1, while E1 and E2 under G1 become e2 and e3. Laws are
		// then listed by their new names.
		assertEquals("r1 /* root */ := ( g1 | e1 );\ng1 := ( e2 & e3 );\nlaw e1 constant 0.5;\nlaw e2 constant 0.1;\n"
				+ "law e3 exponential 0.001;\n", new String(Files.readAllBytes(new File(anonymous).toPath()), StandardCharsets.UTF_8));
	}
}

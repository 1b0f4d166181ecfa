/*
 * Runs each MCS tool's main inside this JVM on one model and one cut file, then checks what it
 * printed or the files it wrote. setUp writes both inputs to a temporary folder. write and read
 * move text as UTF-8, and path names an output file in that folder without creating it. run swaps
 * System.out and System.err for in-memory streams around a single call to main, so tests must not
 * run concurrently.
 */
package com.draririo.albizia.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

/**
 * The seven MCS tools run through their main on one model. The cut file holds a non-minimal cut
 * {a, b, c}, a duplicate {a, b} (written {b, a}) and a cut {c} that does not make top true.
 */
public class MCSToolsTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	String _dag;
	String _cuts;

	@Before
	public void setUp() throws IOException {
		// top is true when a and b, or c and d, are true. g2 = a & c & b is covered by g1, so {a,
		// b, c} makes top true without being minimal.
		_dag = write("model.dag", "top := (g1 | g2 | g3);\ng1 := (a & b);\ng2 := (a & c & b);\ng3 := (c & d);\n"
				+ "law a exponential 1.0E-4;\nlaw b exponential 1.0E-4;\nlaw c exponential 1.0E-4;\nlaw d exponential 1.0E-4;\n");
		// The header line 'products(mcs(top)) =' and the closing 'end' frame the cuts. Several
		// tools copy them into their output.
		_cuts = write("cuts.txt", "products(mcs(top)) =\n{a, b, c}\n{b, a}\n{a, b}\n{c}\nend\n");
	}

	private String write(String name, String text) throws IOException {
		File file = _tmp.newFile(name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	/**
	 * Unlike write, no file is created, so the tool under test is the one that creates it.
	 */
	private String path(String name) {
		return new File(_tmp.getRoot(), name).getPath();
	}

	private static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	/** Runs main and returns what it printed on stdout and stderr. */
	private static String[] run(ThrowingRunnable main) throws Throwable {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream oldOut = System.out;
		PrintStream oldErr = System.err;
		// Autoflush and UTF-8 are used so that the captured bytes decode back with the same
		// charset at the end.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try {
			main.run();
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
		return new String[] { out.toString("UTF-8"), err.toString("UTF-8") };
	}

	@Test
	public void orderCountsEveryCutByOrder() throws Throwable {
		String out = run(() -> MCSOrder.main(new String[] { _dag, _cuts }))[0];
		// Cuts are counted as read, duplicates included: {b, a} and {a, b} make two cuts of order
		// 2, for a total of 4.
		assertTrue(out, out.endsWith("1\t1\n2\t2\n3\t1\ntotal\t4\n"));
	}

	@Test
	public void sortSortsDropsDuplicatesAndTruncates() throws Throwable {
		run(() -> MCSSort.main(new String[] { _dag, _cuts, path("sorted.txt") }));
		// Cuts come out by increasing order. {b, a} is written as {a, b} and kept once, and the
		// header and end lines are carried over.
		assertEquals("products(mcs(top)) =\n{c}\n{a, b}\n{a, b, c}\nend\n", read(path("sorted.txt")));
		run(() -> MCSSort.main(new String[] { _dag, _cuts, path("sorted2.txt"), "2" }));
		// The extra argument 2 removes {a, b, c} from the sorted output.
		assertEquals("products(mcs(top)) =\n{c}\n{a, b}\nend\n", read(path("sorted2.txt")));
	}

	@Test
	public void diffWritesTheCutsOfOneFileOnly() throws Throwable {
		String cuts2 = write("cuts2.txt", "{c, d}\n{a, b}\n");
		run(() -> MCSDiff.main(new String[] { _dag, _cuts, cuts2, path("only1.txt"), path("only2.txt") }));
		// The second file has no header, and both outputs name the root r1. {a, b} is in both
		// files, so it appears in neither output.
		assertEquals("products(mcs(r1)) =\n{c}\n{a, b, c}\nend\n", read(path("only1.txt")));
		assertEquals("products(mcs(r1)) =\n{c, d}\nend\n", read(path("only2.txt")));
	}

	@Test
	public void minimizeLogsNonMinimalCutsOnStderr() throws Throwable {
		String[] outErr = run(() -> MCSMinimize.main(new String[] { _dag, _cuts, path("min.txt") }));
		// {a, b, c} is reported as containing {a, b}, and one copy of the duplicate {a, b} is
		// reported against the other.
		assertEquals("products(notMinimizeCuts(top))=\n{a, b, c}  # include in a, b\n{a, b}  # include in a, b\n", outErr[1]);
		assertTrue(outErr[0], outErr[0].contains("\nMinimize : "));
		assertEquals("products(mcs(top)) =\n{c}\n{a, b}\nend\n", read(path("min.txt")));
	}

	@Test
	public void minimizeVerifyChecksTheTestCutsAgainstTheInitCuts() throws Throwable {
		String init = write("init.txt", "{a, b}\n{c, d}\n");
		String out = run(() -> MCSMinimizeVerify.main(new String[] { _dag, init, _cuts, path("out.txt") }))[0];
		// The report pairs each non-minimal cut with the cut that includes it and ends with a
		// Verify line. The written file holds the same minimal cuts as MCSMinimize gives.
		assertTrue(out, out.contains("products(notMinimizeCuts(top))=\n{a, b, c}  # include in a, b\n{a, b}  # include in a, b\n"
				+ "{a, b}  # include in a, b\n{c, d}  # include in c\n\nVerify : "));
		assertEquals("products(mcs(top)) =\n{c}\n{a, b}\nend\n", read(path("out.txt")));
	}

	@Test
	public void simulatorSplitsGoodAndBadCuts() throws Throwable {
		run(() -> MCSSimulator.main(new String[] { _dag, "top", _cuts, path("good.txt"), path("bad.txt") }));
		// A cut is good when making its events true makes top true. {a, b} and {a, b, c} do so
		// through g1, but {c} alone does not; the duplicate is written only once.
		assertEquals("products(mcs(top)) =\n{a, b}\n{a, b, c}\nend\n", read(path("good.txt")));
		assertEquals("products(mcs(top)) =\n{c}\nend\n", read(path("bad.txt")));
		// a negated event stays false: {c, -d} leaves g3 = (c & d) false
		String negated = write("negated.txt", "{c, -d}\n{c, d}\n");
		run(() -> MCSSimulator.main(new String[] { _dag, "top", negated, path("good2.txt"), path("bad2.txt") }));
		// Input without a header gives output without one.
		assertEquals("{c, -d}\n", read(path("bad2.txt")));
	}

	@Test
	public void extractLeavesPrintsEachEventOnce() throws Throwable {
		String out = run(() -> MCSExtractLeaves.main(new String[] { _cuts }))[0];
		// Each event is printed once as an empty gate, in the order first seen. The header's name
		// top is not taken as an event.
		assertTrue(out, out.endsWith("a := ;\nb := ;\nc := ;\n"));
		assertFalse(out, out.contains("top"));
	}
}

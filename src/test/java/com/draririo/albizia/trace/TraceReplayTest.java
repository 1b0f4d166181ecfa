/*
 * Checks that a traced run can be replayed. With tracing switched on through system properties,
 * the test loads a model, expands its CCF group, indexes and builds a PBDD. It then runs scale,
 * importance and cut set computations. The written trace is wrapped in a main method, compiled and
 * run, and its printed output is compared with the XML the scale result gave. A second test runs
 * Debug.main and checks its printed measures; out captures System.out for both.
 */
package com.draririo.albizia.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiComputeFactory;
import com.draririo.albizia.api.AlbiComputeIF;
import com.draririo.albizia.api.AlbiComputePr;
import com.draririo.albizia.api.AlbiComputeScale;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiResultFactory;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.draririo.albizia.api.AlbiWriter;
import com.draririo.albizia.api.AlbiZBDD;
import com.draririo.albizia.util.UtilityProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.TreeSet;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * With albizia.trace on, the factories hand out Trace* wrappers that write each call as a Java
 * statement: the trace, compiled and run, gives the same result as the traced run.
 */
public class TraceReplayTest {

	/**
	 * Holds the trace, the replay source and its compiled classes, and is removed after each test.
	 */
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * Like Runnable but allowed to throw checked exceptions, so a reflective call fits in a
	 * lambda.
	 */
	interface Job {
		void run() throws Exception;
	}

	/** What the job prints on System.out. */
	private static String out(Job job) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			job.run();
		} finally {
			// Restored even when the job throws, so later output does not go into the buffer.
			System.setOut(old);
		}
		// Carriage returns are dropped so line endings match on any platform.
		return buffer.toString("UTF-8").replace("\r", "");
	}

	@Test
	public void traceReplaysTheRun() throws Exception {
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		// getSystemJavaCompiler gives null on a runtime without a compiler; the test is then
		// skipped, not failed.
		Assume.assumeNotNull(javac);
		File trace = _tmp.newFile("trace.txt");
		String expected;
		// Set before the store is created so that every call below is written to the trace file.
		System.setProperty(TraceManager.PROP_TRACE, "true");
		System.setProperty(TraceManager.PROP_TRACE_FILE, trace.getPath());
		try {
			AlbiStore store = AlbiStoreFactory.getInstance().createStore();
			AlbiErrorHandler error = new AlbiErrorHandler();
			store.loadStream(AlbiStore.Format.ARALIA, new StringReader("top := ( d | ( a & b ) | ( b & c & e ) );\n"
					+ "law a constant 0.1;\nlaw b constant 0.2;\nlaw c constant 0.3;\nlaw d exponential 1.0E-3;\n"
					+ "law e constant 0.5;\nattribute set indexing b \"1\" ;\n"
					+ "ccf K { members a, c model beta-factor(0.1) law constant 0.1 } ;\n"), "model", error);
			store.expandAllCCF(error, new UtilityProperties("{albizia.BFR.Algo=1}"));
			store.computeIndex(AlbiStore.Indexing.ATTRIBUTE_INDEXING);
			AlbiBDD bdd = AlbiBDDManager.getDefaultBDDManager().createBDD(store);
			bdd.computePBDD(new LinkedHashSet<String>(Arrays.asList("top")), (short) 2);

			AlbiComputeScale scale = AlbiComputeFactory.getInstance().createComputeScale(store, bdd);
			scale.setMagnitudes(EnumSet.of(AlbiComputePr.PrMagnitude.PR));
			scale.addSystems("top");
			scale.addScales(AlbiComputeScale.SIL_FORMAT_NAME, true, 1e-5, 1e-4, 1e-3, 1e-2, 1e-1);
			scale.setTimes(new TreeSet<Double>(Arrays.asList(10.0, 100.0)));
			scale.verify();
			scale.run();
			StringWriter buffer = new StringWriter();
			scale.displayResult(AlbiResultFactory.getInstance().createResultQAlbiziaXML(new AlbiWriter(buffer), false),
					Arrays.asList("Magnitude", "System"));
			// The replay must print this XML plus one newline. The calls after this point are
			// traced too, so the replay has to compile and run them, but their results are not
			// compared.
			expected = buffer + "\n";

			AlbiComputeIF importance = AlbiComputeFactory.getInstance().createComputeIF(store, bdd);
			importance.setMagnitudes(EnumSet.of(AlbiComputeIF.IFMagnitude.MIF));
			importance.addComponents("b");
			importance.addSystems("top");
			importance.setTimes(new TreeSet<Double>(Arrays.asList(10.0)));
			importance.run();

			AlbiZBDD zbdd = AlbiBDDManager.getDefaultBDDManager().createZBDD(store);
			AlbiNode top = store.getVariable("top");
			zbdd.computeMCS(bdd, top, 0);
			zbdd.countProducts(top);
			// the replay creates a store of the same name
			AlbiStoreFactory.getInstance().deleteStore(store);
		} finally {
			// Cleared in finally so later tests in the same JVM run without tracing.
			System.clearProperty(TraceManager.PROP_TRACE);
			System.clearProperty(TraceManager.PROP_TRACE_FILE);
		}

		String statements = new String(Files.readAllBytes(trace.toPath()), StandardCharsets.UTF_8);
		// Checked before compiling, so a trace holding this text fails with its statements shown.
		assertFalse(statements, statements.contains("Objet inconnu"));
		File source = new File(_tmp.newFolder("replay"), "Replay.java");
		// The imports cover the types, nested enums and classes the traced statements name, and
		// the statements become the body of replay.Replay.main.
		Files.write(source.toPath(), ("package replay;\nimport com.draririo.albizia.api.*;\n"
				+ "import com.draririo.albizia.api.AlbiComputeIF.IFMagnitude;\n"
				+ "import com.draririo.albizia.api.AlbiComputePr.PrMagnitude;\n"
				+ "import com.draririo.albizia.api.AlbiStore.Format;\nimport com.draririo.albizia.api.AlbiStore.Indexing;\n"
				+ "import com.draririo.albizia.compute.ResultPrinterXMLAlbiziaQ;\n"
				+ "import com.draririo.albizia.util.UtilityProperties;\nimport java.io.*;\nimport java.util.*;\n"
				+ "public class Replay {\npublic static void main(String[] args) throws Exception {\n" + statements
				+ "}\n}\n").getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		File classes = _tmp.newFolder("classes");
		// javac returns 0 on success. Compiling against this JVM's class path lets the replay find
		// the library, and the compiler messages join the failure message.
		assertEquals(statements + errors, 0, javac.run(null, null, errors, "-nowarn", "-d", classes.getPath(), "-cp",
				System.getProperty("java.class.path"), source.getPath()));
		// The test's class loader is the parent, so the replay uses the library classes already
		// loaded; the loader is closed afterwards.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() },
				getClass().getClassLoader())) {
			Class<?> replay = loader.loadClass("replay.Replay");
			// The cast passes the empty array as the single argument instead of spreading it as
			// varargs.
			assertEquals(statements, expected,
					out(() -> replay.getMethod("main", String[].class).invoke(null, (Object) new String[0])));
		}
	}

	/** Debug is a replayed trace; with PBDDs of order 3 both roots keep the single cut of order 3. */
	@Test
	public void debugReplaysItsTrace() throws Exception {
		// Both systems, And1 and And20, print this same measure.
		String measure = "    <point time='1E001' value='1E-003'/>\n  </measure>\n";
		assertEquals("<measures>\n  <measure type='PR' system='And1'>\n" + measure
				+ "  <measure type='PR' system='And20'>\n" + measure + "</measures>\n\n",
				out(() -> Debug.main(new String[0])));
	}
}

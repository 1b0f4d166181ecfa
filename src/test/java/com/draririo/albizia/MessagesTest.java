package com.draririo.albizia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import com.draririo.albizia.api.AlbiError;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiErrorParser;
import com.draririo.albizia.api.AlbiStore.Format;
import com.draririo.albizia.api.AlbiStoreFactory;

/**
 * Every message key the sources ask for has a text in the default bundle, with the placeholders
 * its callers fill (read from src/main/java and the bundle only); and a failed load reports that
 * text.
 */
public class MessagesTest {

	private static final Path SRC = Paths.get("src/main/java");

	/**
	 * Resources.getString/formatMsg, Compute.error/warning and CCF.exitVerify, with a literal key
	 * or, for the Resources calls and exitVerify, a Resources constant. Group 1 is set for getString.
	 */
	private static final Pattern CALL = Pattern.compile(
			"(?:Resources\\s*\\.\\s*(?:(getString)|formatMsg)\\s*\\(|\\bexitVerify\\s*\\(\\s*\\w+\\s*,)"
					+ "\\s*(?:\"([A-Z][A-Z0-9_]*)\"|Resources\\s*\\.\\s*([A-Z][A-Z0-9_]*)\\b)"
					+ "|\\b(?:error|warning)\\s*\\(\\s*\"([A-Z][A-Z0-9_]*)\"");

	private static final Pattern CONSTANT = Pattern.compile("static\\s+String\\s+(\\w+)\\s*=\\s*\"(\\w+)\"\\s*;");

	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)");

	@Test
	public void everyKeyHasItsText() throws IOException {
		Map<String, String> constants = new HashMap<>();
		Matcher mc = CONSTANT.matcher(read(SRC.resolve("com/draririo/albizia/Resources.java")));
		while (mc.find())
			constants.put(mc.group(1), mc.group(2));

		// key -> argument counts of its calls, -1 for getString; key -> first call site
		Map<String, TreeSet<Integer>> counts = new HashMap<>();
		Map<String, String> sites = new HashMap<>();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(SRC)) {
			files = walk.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
		}
		for (Path file : files) {
			String src = read(file);
			Matcher m = CALL.matcher(src);
			while (m.find()) {
				String key = m.group(2) != null ? m.group(2) : m.group(4) != null ? m.group(4) : constants.get(m.group(3));
				if (key == null)
					continue;
				counts.computeIfAbsent(key, k -> new TreeSet<>()).add(m.group(1) != null ? -1 : countArgs(src, m.end()));
				sites.putIfAbsent(key, SRC.relativize(file) + ":" + (src.substring(0, m.start()).split("\n", -1).length));
			}
		}
		assertTrue("no message key found under " + SRC.toAbsolutePath(), counts.size() > 150);

		ResourceBundle bundle = ResourceBundle.getBundle("com.draririo.albizia.Messages", Locale.ROOT);
		List<String> faults = new ArrayList<>();
		for (Map.Entry<String, TreeSet<Integer>> e : counts.entrySet()) {
			String key = e.getKey();
			if (!bundle.containsKey(key)) {
				faults.add(key + " has no text (" + sites.get(key) + ")");
				continue;
			}
			String text = bundle.getString(key);
			// getString shows the text as it is, so it must hold no MessageFormat syntax.
			if (e.getValue().first() == -1 && (text.contains("{") || text.contains("'")))
				faults.add(key + " is read raw by getString but holds { or ': " + text);
			// Callers passing different counts can only share the placeholders of the smallest.
			int args = Math.max(0, e.getValue().first());
			TreeSet<Integer> used = new TreeSet<>();
			Matcher mp = PLACEHOLDER.matcher(text);
			while (mp.find())
				used.add(Integer.valueOf(mp.group(1)));
			boolean exact = used.isEmpty() ? args == 0 : used.first() == 0 && used.last() == args - 1 && used.size() == args;
			if (!exact)
				faults.add(key + " is called with " + e.getValue() + " arguments (" + sites.get(key) + ") but its text uses "
						+ used + ": " + text);
			try {
				new MessageFormat(text);
			} catch (IllegalArgumentException iae) {
				faults.add(key + " is not a valid MessageFormat pattern: " + text);
			}
		}
		// ParserCafta gives this warning once, by looking for these words in the earlier messages.
		if (!bundle.getString("CAFTA_PARAMETER_WARN_FACTOR_UNKNOWN").contains("Unknown factor"))
			faults.add("CAFTA_PARAMETER_WARN_FACTOR_UNKNOWN must contain \"Unknown factor\"");
		assertTrue(String.join("\n", faults), faults.isEmpty());
	}

	/** A bad file fails to load with the bundle text (not "[KEY]") and, for a parse error, its line. */
	@Test
	public void failedLoadReportsTheText() {
		assertLoadError(Format.ARALIA, "r1 := (a & b) | c;\nr2 := (a & );\n", 2, "Syntax error: ");
		assertLoadError(Format.OPENPSA, "<?xml version='1.0'?>\n<opsa-mef>\n <bogus-element/>\n</opsa-mef>\n", 3,
				"Unknown element <bogus-element>.");
		assertLoadError(Format.ARALIA, "top := (a & b);\na := ;\nb := ;\nlaw a exponential 1.0E-4;\nlaw b exponential 1.0E-4;\n"
				+ "ccf G { members a, b model beta-factor( 2 ) law exponential 1.0E-4 } ;\n", -1, "The factor 2 is not between 0 and 1.");
	}

	private static void assertLoadError(Format format, String text, int line, String message) {
		AlbiErrorHandler errors = new AlbiErrorHandler();
		assertFalse(AlbiStoreFactory.getInstance().createStore().loadStream(format, new StringReader(text), "in", errors));
		AlbiError error = errors.iterator().next();
		assertFalse(error.isWarning());
		assertTrue(error.getMessag(), error.getMessag().contains(message));
		// A CCF is checked after the parse, so its error names the group and has no line.
		assertEquals(line, error instanceof AlbiErrorParser ? ((AlbiErrorParser) error).getLine() : -1);
	}

	private static String read(Path file) throws IOException {
		// ISO-8859-1 reads any byte; keys and call syntax are ASCII.
		return new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
	}

	/** Arguments after the key, up to the closing parenthesis of the call. */
	private static int countArgs(String src, int from) {
		int depth = 0, args = 0;
		for (int i = from; i < src.length(); i++) {
			char c = src.charAt(i);
			if (c == '"' || c == '\'') {
				for (i++; src.charAt(i) != c; i++)
					if (src.charAt(i) == '\\')
						i++;
			} else if (c == '(' || c == '[' || c == '{') {
				depth++;
			} else if (c == ')' || c == ']' || c == '}') {
				if (depth-- == 0)
					return args;
			} else if (c == ',' && depth == 0) {
				args++;
			}
		}
		throw new IllegalStateException("unclosed call at " + from);
	}
}

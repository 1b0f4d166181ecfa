/*
 * Stand-in for the external interactive program "aralia", another product that is not part of
 * this project; util/AraliaLaunch drives it for the "aralia " comparison of PlotEquation and
 * PlotExpression. Started by the script stubs/aralia. It shows the prompt "aralia >", keeps the
 * model statements it is sent (a statement sent again replaces the earlier one), accepts and
 * ignores "option ...;" and "compute BDD ...;", and answers "compute Pr|UFI|CFI <root> at <t>;"
 * with "Pr(<root>)/BDD <value>" (UFI, CFI likewise), computed through this project's store and
 * BDD. An empty root means the root among the statements sent since the last compute.
 */
package standin;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.draririo.albizia.compute.ComputePr;
import com.draririo.albizia.store.Store;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Aralia {

	private static final Pattern COMPUTE =
		Pattern.compile("compute\\s+(Pr|UFI|CFI)\\s+(?:(\\S+)\\s+)?at\\s+(\\S+)\\s*;");

	/** Model statements by what they define: "x" for "x := ...;", "law x" for "law x ...;". */
	private static final Map<String, String> _statements = new LinkedHashMap<String, String>();
	/** What the statements sent since the last compute define. */
	private static final Set<String> _sent = new HashSet<String>();
	private static AlbiStore _store;
	private static AlbiBDD _bdd;

	public static void main(String[] args) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		StringBuilder pending = new StringBuilder();
		prompt();
		String line;
		while ((line = in.readLine()) != null) {
			pending.append(line).append('\n');
			int end;
			while ((end = pending.indexOf(";")) >= 0) {
				String statement = pending.substring(0, end + 1).trim();
				pending.delete(0, end + 1);
				try {
					execute(statement);
				} catch (Exception e) {
					System.err.println("error: " + statement + " : " + e);
				}
			}
			// One prompt once the input sent so far is read, as AraliaLaunch reads up to a prompt
			// for each command (and a command may hold several lines).
			if (!in.ready()) {
				prompt();
			}
		}
	}

	private static void prompt() {
		System.out.print("aralia > ");
		System.out.flush();
	}

	private static void execute(String statement) throws Exception {
		if (statement.startsWith("option ") || statement.startsWith("compute BDD ")) {
			return;
		}
		Matcher compute = COMPUTE.matcher(statement);
		if (compute.matches()) {
			String root = compute.group(2) == null ? "" : compute.group(2);
			double value = compute(compute.group(1), root, Double.parseDouble(compute.group(3)));
			System.out.println(compute.group(1) + "(" + root + ")/BDD " + value);
			_sent.clear();
			return;
		}
		int def = statement.indexOf(":=");
		String key = def >= 0 ? statement.substring(0, def).trim()
				: statement.replaceAll("(?s)^(\\S+\\s+\\S+).*", "$1").replace(";", "");
		_sent.add(key);
		if (!statement.equals(_statements.put(key, statement))) {
			_store = null;
		}
	}

	private static double compute(String magnitude, String rootName, double time) throws Exception {
		if (_store == null) {
			AlbiStore store = AlbiStoreFactory.getInstance().createStore();
			AlbiErrorHandler error = new AlbiErrorHandler();
			// A law kept from an earlier model is left out when no definition has its variable any
			// more (as "law b" once "r := a" has replaced "r := (a & b)"): it would stop the load.
			AlbiStore gates = AlbiStoreFactory.getInstance().createStore();
			gates.loadStream(AlbiStore.Format.ARALIA, new StringReader(_statements.values().stream()
					.filter(s -> s.contains(":=")).collect(Collectors.joining("\n"))), "aralia", new AlbiErrorHandler());
			StringBuilder model = new StringBuilder();
			for (Map.Entry<String, String> statement : _statements.entrySet()) {
				if (!statement.getKey().startsWith("law ")
						|| gates.getVariables().containsKey(statement.getKey().substring(4))) {
					model.append(statement.getValue()).append('\n');
				}
			}
			if (!store.loadStream(AlbiStore.Format.ARALIA, new StringReader(model.toString()), "aralia", error)
					|| !error.isEmpty()) {
				throw new IllegalArgumentException("parse error: " + error);
			}
			TreeSet<String> roots = new TreeSet<String>();
			for (AlbiNode node : store.getVariables().values()) {
				if (node.isRoot()) {
					roots.add(node.getName());
				}
			}
			_bdd = AlbiBDDManager.getDefaultBDDManager().createBDD(store);
			_bdd.computeBDD(roots);
			_store = store;
		}
		AlbiNode root = null;
		for (AlbiNode node : _store.getVariables().values()) {
			if (rootName.isEmpty() ? node.isRoot() && _sent.contains(node.getName())
					: node.getName().equals(rootName)) {
				root = node;
			}
		}
		if (root == null) {
			throw new IllegalArgumentException("unknown root: " + rootName);
		}
		_store.setTime(time);
		double pr = _bdd.computePr(root);
		if (magnitude.equals("Pr")) {
			return pr;
		}
		double ufi = ComputePr.computeUFI(_bdd, root, (Store) _store.getStore(), null);
		return magnitude.equals("UFI") ? ufi : ufi / (1 - pr);
	}
}

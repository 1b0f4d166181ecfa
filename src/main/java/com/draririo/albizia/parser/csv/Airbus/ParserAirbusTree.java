/*
 * Loads an Airbus fault tree from a CSV file into the Store; only the File overload of parse
 * works, and the Reader and InputStream overloads throw. Each row becomes a named variable whose
 * name is the row title followed by the page name taken from the file name. Leaf rows get a
 * constant probability distribution. Gate rows keep their gate kind and vote number until the
 * linking pass builds an AND, OR or at-least definition over the resolved children. A final pass
 * lowers any at-least threshold that is above its child count.
 */
package com.draririo.albizia.parser.csv.Airbus;

import static com.draririo.albizia.parser.csv.Airbus.AirbusConstant.*;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiNode.Type;
import com.draririo.albizia.expression.ExpressionBuiltIn;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.parser.Parser;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Store;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParserAirbusTree extends Parser{
	
	public static final String AIRBUS_ROOT = "AirbusRoot";

	public ParserAirbusTree(Store store, String locator, AlbiErrorHandler error) {
		super(store, locator, error);
	}

	@Override
	public boolean parse(Reader reader) {
		throw new IllegalAccessError();
	}

	@Override
	public boolean parse(InputStream input) {
		throw new IllegalAccessError();
	}
	
	@Override
	public boolean parse(File file) {
		
		ImportAirbusTree importTree = new ImportAirbusTree(file);
		try {
			importTree.startImport();
			return true;
		} catch (IOException error) {
			// A read failure is reported to the error handler with isError set to false, and parse
			// returns false instead of throwing.
			getErrorHandler().addError(new ParserAirbusError(error.getMessage(), false));
			return false;
		}
	}

	private class ImportAirbusTree extends ImportAirbusFile<Node>{
		
		/**
		 * Filled by createObject and read by linkObject; the Integer is the vote number, or -1 for
		 * rows that are not vote gates.
		 */
		Map<Node, Pair<AlbiNode.Type, Integer>> _mapNodeToDefType = new HashMap<>();

		public ImportAirbusTree(File importedFile) {
			super(importedFile);
		}

		@Override
		public void startImport() throws IOException {
			super.startImport();
			
			// Clamp the vote number to the children number
			for(Map.Entry<String, Node> entry : _store.getVariables().entrySet()) {
				Node node = entry.getValue();
				if(!node.isGate() && ! node.isRoot()) continue;
				// Reads the definition as the node's first child; for example, a vote gate with 3
				// children and a threshold of 5 is rewritten to 3.
				Node def = node.getChildren().get(0);
				if(def.getType() == AlbiNode.Type.ATLEAST) {
					if(def.getChildrenNumber() < Integer.parseInt(def.getAttribute("'AtLeast@Albizia'"))) {
						def.getAttributes().put("'AtLeast@Albizia'", String.valueOf(def.getChildrenNumber()));
					}
				}
			}
		}

		@Override
		public Node createObject(List<String> line) {
			// For example, title G1 in "FC-Engine.csv" becomes variable G1Engine, so the same
			// title on different pages gives distinct variables.
			String title = getField(line, TITLE) + getPageName(_importedFile);
			String typeStr = getField(line, TYPE);
			Integer typeInt = Integer.valueOf(typeStr);
			
			String desc = getField(line, DESCRIPTION);
			
			// A code with no entry gives a null type, and such a row gets neither a vote number
			// nor a probability.
			Type type = _mapTypeCodeToNodeType.get(typeInt);
			
			int voteNumber = -1;
			if(type == Type.ATLEAST) {
				voteNumber = Integer.parseInt(getField(line, VOTENUMBER));
			}
			
			String parent = getField(line, PARENT_KEY);
			// A row with an empty parent key is the tree root, and its title is passed to the
			// store under the AirbusRoot attribute.
			if(parent == null || parent.isEmpty()) {
				_store.addAttribute(AIRBUS_ROOT, title);
			}
			
			Node node = _store.findOrCreateVariable(title);
			// Fields come back as matched, quotes included, so a description such as "Pump fails"
			// in quotes is reduced to Pump fails.
			if(desc.startsWith("\"") && desc.endsWith("\""))
				desc = desc.substring(1, desc.length() -1);
			
			node.setLabel(desc);
			
			if(type == Type.VAR) {
				String probaStr = getField(line, PROBABILITY);
				double proba = Double.parseDouble(probaStr);
				node.setDistribution(new ExpressionBuiltIn(ExpressionBuiltIn.Type.CST0,  new ExpressionConstant(proba)));
			}
			
			_mapNodeToDefType.put(node, new Pair<>(type, voteNumber));

			return node;
		}

		@Override
		public void assignAttribute(Node node, String attr, String value) {
			node.addAttribute(attr, value);	
		}

		@Override
		public void linkObject(Node parent, List<Node> children) {
			Pair<Type, Integer> defType = _mapNodeToDefType.get(parent);
			// Leaf rows and rows never created here get no definition, and any child IDs they list
			// are ignored.
			if(defType == null || defType.getT() == Type.VAR) return;
			
			Node def = null;
			if(defType.getT() == Type.ATLEAST) {
				def = _store.createAtLeast(children, defType.getU());
			} else {
				def = _store.createGate(defType.getT(), children);
			}
			_store.assignDefinition(parent, def);
		}
		
		/**
		 * Maps type column codes to node kinds; the connector codes have no entry.
		 */
		private static final Map<Integer, Type>_mapTypeCodeToNodeType = new LinkedHashMap<>();
		
		static {
			_mapTypeCodeToNodeType.put(AirbusConstant.TYPE_NORMAL,Type.VAR);
			_mapTypeCodeToNodeType.put(AirbusConstant.GATE_TYPE_AND, AlbiNode.Type.AND);
			_mapTypeCodeToNodeType.put(AirbusConstant.GATE_TYPE_OR, AlbiNode.Type.OR);
			_mapTypeCodeToNodeType.put(AirbusConstant.GATE_TYPE_VOTE, AlbiNode.Type.ATLEAST);
		}
		
		/**
		 * Immutable holder for the gate kind and vote number of one node.
		 */
		private static final class Pair<T, U> {

			private final T _t;
			private final U _u;
			
			public Pair (T t, U u) {
				_t = t;
				_u = u;
			}

			public T getT() {
				return _t;
			}

			public U getU() {
				return _u;
			}
			
		}

	}
	
}

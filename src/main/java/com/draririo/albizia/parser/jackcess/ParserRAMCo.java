/*
 * Reads a fault-tree database through Jackcess and turns its rows into store variables, gate
 * definitions and event distributions. parse opens the file read-only, empties the three shared
 * maps, loads tree headers into _ftrees, then loads node rows into _fnodes and _ncodes while
 * linking fathers to children. constructNodes then creates store nodes and gate definitions,
 * readFRUnit reads the failure-rate unit from a project file beside the database, and parseEvents
 * attaches laws and attributes. The order matters: transfers borrow their subtree top's node, and
 * parseLambda scales by _frUnit, so each step needs the previous ones done. Problems go to
 * addError as RAMCoException and are also kept as a warning attribute on the node.
 */
package com.draririo.albizia.parser.jackcess;

import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;
import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiErrorParser;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionBuiltIn;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.expression.ExpressionFunction;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Store;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * RAMCO file parser using Jackcess library.
 */
public class ParserRAMCo extends ParserJackcess
{
	public ParserRAMCo(Store store, String locator, AlbiErrorHandler error)
	{
		super(store, locator, error);
	}

	/**
	 * Empties the tree, node and code maps so that a second parse on the same instance starts from
	 * nothing.
	 */
	private void clears()
	{
		_ftrees.clear();
		_fnodes.clear();
		_ncodes.clear();
	}

	/**
	 * One row of the tree table; _top is set when a node row with father 0 arrives, and _nodes
	 * collects that tree's nodes in row order.
	 */
	static class FTree
	{
		int _id;
		String _name;
		String _description;
		String _remarks;
		byte _type;

		FNode _top;

		List<FNode> _nodes = new ArrayList<FNode>();
	}

	/**
	 * Reads every tree row keyed by TreeID; a repeated id replaces the earlier entry in the map.
	 */
	private void parseFaultTrees(Database base) throws IOException
	{
		Table tabftrees = base.getTable(TAB_FTREES);
		Row row = tabftrees.getNextRow();
		while (row != null)
		{
			FTree ft = new FTree();
			ft._id = row.getInt(COL_FTREES_ID);
			ft._name = row.getString(COL_FTREES_NAME);
			ft._description = row.getString(COL_FTREES_DESCR);
			ft._remarks = row.getString(COL_FTREES_REMARKS);
			ft._type = row.getByte(COL_FTREES_TYPE);
			_ftrees.put(ft._id, ft);

			row = tabftrees.getNextRow();
		}
	}

	/**
	 * Codes are the constant names, e.g. "_OR", except _KOfN whose code is "_K/N"; lookup by code
	 * is exact and case-sensitive.
	 */
	static enum GateType
	{
		_OR, _XOR, _AND, _KOfN("_K/N"), _TRANSFER, _BASIC, _HOUSE, _UNDEVELOPED, _NOR, _NAND, _PAND, _SEQ, _SPARE;

		String _code;

		GateType(String code)
		{
			_code = code;
			if (_code == null) _code = toString();
		}

		GateType()
		{
			this(null);
		}

		/**
		 * Builds the code map on the first call and reuses it afterwards; an unknown code returns
		 * null.
		 */
		public static GateType valueOfCode(String code)
		{
			if (_codes == null)
			{
				Map<String, GateType> codes = new HashMap<>();
				for (GateType element : GateType.values())
					codes.put(element._code, element);
				_codes = codes;
			}
			return _codes.get(code);
		}

		static Map<String, GateType> _codes = null;
	}

	/**
	 * A node can first exist as a bare placeholder, created when a child names it as father, and
	 * is filled in when its own row is read.
	 */
	static class FNode
	{
		FTree _ftree;

		int _id;
		FNode _father;

		String _code;
		String _name;
		String _description;
		GateType _type;
		short _K;
		boolean _negated;

		FTree _subtree;

		List<FNode> _children = new ArrayList<FNode>();

		Node _node;

		StringBuilder _warning;

		/**
		 * The first message creates the buffer; later ones are appended after a newline.
		 */
		void addWarning(String msg)
		{
			if (_warning == null)
				_warning = new StringBuilder(128);
			else
				_warning.append("\n");
			_warning.append(msg);
		}
	}

	private void parseNode(Row row) throws IOException
	{
		FNode fn = null;

		int id = row.getInt(COL_FTREE_ID);

		// Reusing an existing entry completes a placeholder created for an earlier child instead
		// of making a second node with the same id.
		fn = _fnodes.get(id);
		if (fn == null)
		{
			fn = new FNode();
			fn._id = id;
			_fnodes.put(id, fn);
		}

		int treeId = row.getInt(COL_FTREE_TREEID);
		fn._ftree = _ftrees.get(treeId);
		// An unknown tree aborts the whole parse, since the IOException is caught only in parse.
		if (fn._ftree == null) throw new IOException("RAMCo error: FaultTree unknown. TreeId=" + treeId);

		fn._ftree._nodes.add(fn);

		int fatherId = row.getInt(COL_FTREE_FATHERID);
		// Father id 0 marks the top event; if a tree has several such rows, the last one read
		// becomes _top.
		if (fatherId == 0)
			fn._ftree._top = fn;
		else
		{
			fn._father = _fnodes.get(fatherId);
			if (fn._father == null)
			{
				fn._father = new FNode();
				fn._father._id = fatherId;
				_fnodes.put(fatherId, fn._father);
			}
			fn._father._children.add(fn);
		}

		String codeType = row.getString(COL_FTREE_TYPE);
		fn._type = GateType.valueOfCode(codeType);
		// An unknown gate type is reported as an error but parsing goes on with the node treated
		// as an OR gate.
		if (fn._type == null)
		{
			String msg = Resources.formatMsg("RAMCO_ERR_TYPE_UNKNOWN_", COL_FTREE_TYPE, codeType);
			addError(new RAMCoException(msg, "FTree:ID:" + fn._id, false));
			fn.addWarning(msg);
			fn._type = GateType._OR;
		}

		fn._code = row.getString(COL_FTREE_CODE);
		if (fn._code == null || fn._code.isEmpty()) throw new IOException("RAMCo error: Code of event must not be empty");
		switch (fn._type)
		{
		case _BASIC:
		case _HOUSE:
		case _UNDEVELOPED:
		{
			// For events only the first node with a given code is registered; later ones stay in
			// _fnodes but event rows never reach them.
			if (_ncodes.get(fn._code) == null)
				_ncodes.put(fn._code, fn);
		}
			break;
		// The transfer check here runs before the subtree is resolved, so a transfer that later
		// falls back to undeveloped is never put in _ncodes.
		case _TRANSFER:
			// Transfer: unknown code managed in the second pass
			break;
		default:
		{
			if (_ncodes.get(fn._code) != null)
			{
				boolean error = true;
				// If the node is the top event
				if (fn._ftree._top == fn)
				{
					FNode existing = _ncodes.get(fn._code);
					// If the conflicting node is also a top event
					if (existing._ftree._top == existing)
					{
						// The same top events in differents planes is allowed
						String msg = Resources.formatMsg("RAMCO_ERR_CODE_SAME_TOPEVENTS_", fn._code, fn._ftree._name);
						addError(new RAMCoException(msg, "FTree:Code:" + fn._code, true));
						fn.addWarning(msg);
						fn._code = new StringBuilder(128).append(fn._code).append("@").append(fn._ftree._name)
								.toString();
						_ncodes.put(fn._code, fn);
						error = false;
					}
				}
				// Any other duplicate gate code is an error; this node keeps its code and _ncodes
				// keeps the first node.
				if (error)
				{
					String msg = Resources.formatMsg("RAMCO_ERR_CODE_SAME_", fn._code, fn._ftree._name);
					addError(new RAMCoException(msg, "FTree:Code:" + fn._code, false));
					fn.addWarning(msg);
				}
			}
			else
				_ncodes.put(fn._code, fn);
		}
			break;
		}

		fn._name = row.getString(COL_FTREE_NAME);

		fn._description = row.getString(COL_FTREE_DESCR);

		if (fn._type == GateType._KOfN)
		{
			fn._K = row.getShort(COL_FTREE_K);
			// K below 2 is rejected and the gate falls back to OR.
			if (fn._K < 2)
			{
				String msg = Resources.formatMsg("RAMCO_ERR_K_OF_KOFN_", fn._K);
				addError(new RAMCoException(msg, "FTree:Code:" + fn._code, false));
				fn.addWarning(msg);
				fn._type = GateType._OR;
			}
		}

		if (fn._type == GateType._TRANSFER)
		{
			int subTreeId = row.getInt(COL_FTREE_SUBTREE);
			fn._subtree = _ftrees.get(subTreeId);
			// A transfer to an unknown tree is degraded to an undeveloped event so that
			// constructNodes gives it its own variable.
			if (fn._subtree == null)
			{
				String msg = Resources.formatMsg("RAMCO_ERR_SUBTREE_", subTreeId);
				addError(new RAMCoException(msg, "FTree:Code:" + fn._code, false));
				fn.addWarning(msg);
				fn._type = GateType._UNDEVELOPED;
			}
		}

		byte neg = row.getByte(COL_FTREE_NEGATED);
		// Any non-zero byte means negated; the flag is applied by the father in constructNodes,
		// not on this node's own definition.
		fn._negated = (neg != 0);
	}

	private void parseNodes(Database base) throws IOException
	{
		Table tabftree = base.getTable(TAB_FTREE);
		Row row = tabftree.getNextRow();
		while (row != null)
		{
			parseNode(row);

			row = tabftree.getNextRow();
		}
	}

	/**
	 * Runs three passes over _fnodes in insertion order: one creates a store variable per
	 * non-transfer code, the next gives each transfer its subtree top's node, and the last builds
	 * gate definitions. The transfer pass must follow the first one, because the top's node only
	 * exists after it.
	 */
	private void constructNodes()
	{
		for (FNode fn : _fnodes.values())
		{
			String name = fn._code;
			if (fn._type == GateType._TRANSFER)
			{
				// Transfer: unknown code managed in the second pass
				continue;
			}
			// A code the simple-identifier pattern rejects is wrapped in single quotes before it
			// is used as a variable name.
			if (!AlbiStore.getPatternSimpleID().matcher(name).matches())
			{
				name = new StringBuilder(name.length() + 3).append("'").append(name).append("'").toString();
			}
			fn._node = _store.findOrCreateVariable(name);
		}

		for (FNode fn : _fnodes.values())
		{
			if (fn._type == GateType._TRANSFER)
			{
				// A transfer shares the node of the top event of its subtree
				fn._node = fn._subtree._top._node;
			}

		}

		for (FNode fn : _fnodes.values())
		{
			// events haven't any definition
			if (fn._type == GateType._BASIC || fn._type == GateType._UNDEVELOPED)
				continue;
			if (fn._type == GateType._TRANSFER)
				continue;
			int size = fn._children.size();
			List<Node> args = new ArrayList<>(size);
			for (int i = 0; i < size; i++)
			{
				Node arg = fn._children.get(i)._node;
				// A negated child enters its father's gate wrapped in a one-argument minus node,
				// while the child variable itself stays unchanged.
				if (fn._children.get(i)._negated)
				{
					arg = _store.createMinus(Arrays.asList(new Node[]
					{ arg }));
				}
				args.add(arg);
			}
			Node def = null;
			switch (fn._type)
			{
			case _AND:
				def = _store.createAnd(args);
				break;
			case _OR:
				def = _store.createOr(args);
				break;
			case _XOR:
				def = _store.createXor(args);
				break;
			case _KOfN:
				// K larger than the child count, e.g. K=3 with two children, is only a warning;
				// the at-least node is still built with that K.
				if (fn._K > args.size())
				{
					String msg = Resources.formatMsg("RAMCO_ERR_N_OF_KOFN_",  fn._K);
					addError(new RAMCoException(msg, "FTree:Code:" + fn._code, true));
					fn.addWarning(msg);
				}
				def = _store.createAtLeast(args, fn._K);
				break;
			case _NAND:
				def = _store.createNAnd(args);
				break;
			case _NOR:
				def = _store.createNOr(args);
				break;
			// def stays null, so no definition or attribute is set here; parseEvent assigns true
			// or false from the event row.
			case _HOUSE:
				// do nothing
				// HOUSE event managed as constant when processing parameters
				break;
			// Reached by _PAND, _SEQ and _SPARE, since basic, undeveloped and transfer nodes were
			// skipped above; they are approximated by an AND with a warning.
			default:
			{
				String msg = Resources.formatMsg("RAMCO_ERR_GATE_INCOMPATIBLE_",COL_FTREE_TYPE, fn._type.name().toLowerCase());
				addError(new RAMCoException(msg, "FTree:Code:" + fn._code, true));
				fn.addWarning(msg);
				def = _store.createAnd(args);
			}
				break;
			}
			if (def != null)
			{
				// A false return is reported as a circular definition.
				if (!_store.assignDefinition(fn._node, def))
				{
					addError(new RAMCoException(Resources.formatMsg("MSG_CIRCULAR_DEFINITION", fn._node.getName()),
							"FTree:Code:" + fn._code, false));
				}
				if (fn._ftree != null)
				{
					fn._node.addAttribute("'Plane@Albizia'", fn._ftree._name);
				}
				if (fn._name != null && !fn._name.isEmpty())
				{
					fn._node.setLabel(fn._name);
				}
				if (fn._description != null && !fn._description.isEmpty())
				{
					fn._node.addAttribute("'Memo@Albizia'", fn._description);
				}
				if (fn._warning != null)
				{
					fn._node.addAttribute("'Warning@Albizia'", fn._warning.toString());
				}
			}
		}
	}

	final private static String COL_FTREES_ID = "TreeID";
	final private static String COL_FTREES_NAME = "TreeName";
	final private static String COL_FTREES_DESCR = "TreeDescription";
	final private static String COL_FTREES_REMARKS = "TreeRemarks";
	final private static String COL_FTREES_TYPE = "TreeType";

	final private static String TAB_FTREES = "FTrees";

	final private static String COL_FTREE_TREEID = "TreeID";
	final private static String COL_FTREE_ID = "ID";
	final private static String COL_FTREE_FATHERID = "FatherID";
	final private static String COL_FTREE_CODE = "Code";
	final private static String COL_FTREE_NAME = "Name";
	final private static String COL_FTREE_DESCR = "Description";
	final private static String COL_FTREE_TYPE = "GateType";
	final private static String COL_FTREE_STATE = "LogicalState";
	final private static String COL_FTREE_K = "K";
	final private static String COL_FTREE_NEGATED = "Negated";
	final private static String COL_FTREE_SUBTREE = "SubTreeID";

	final private static String TAB_FTREE = "FTree";

	// ///////////////////////////////////////////////////////
	private static enum FDistrib
	{
		/**
		 * The ProbabType column is read as an index into values(), so 0 is PROBABILITY, 3 is
		 * REPAIRABLE and so on; the order of these constants must not change.
		 */
		PROBABILITY, FREQUENCY, CMT, REPAIRABLE, UNREPAIRABLE, PERIODICAL_TESTS, LATENT, AVERAGE_PROBA, PERIODICAL_TESTS2
	};

	// ///////////////////////////////////////////////////////
	private void parseEvent(Row row) throws IOException
	{
		String code = row.getString(COL_EVENTS_CODE);
		FNode fn = _ncodes.get(code);
		// Codes with no registered node, such as transfers or unknown codes, only raise a warning
		// and the row is skipped.
		if (fn == null)
		{
			// TODO transfert missing event
			String msg = Resources.formatMsg("RAMCO_ERR_EVENT_UNKNOWN_",code);
			addError(new RAMCoException(msg, "Events:Code:" + code, true));
			return;
		}
		boolean isDormant = false;

		// retrieves distribution function
		Expression distrib = null;
		byte type = row.getByte(COL_EVENTS_PROBATYPE);
		// An out-of-range law type leaves distrib null, so the node gets no distribution.
		if (type >= FDistrib.values().length)
		{
			String msg = Resources.formatMsg("RAMCO_ERR_LAW_INCOMPATIBLE_", COL_EVENTS_PROBATYPE, type);
			addError(new RAMCoException(msg, "Events:Code:" + code, true));
			fn.addWarning(msg);
		}
		else
		{
			FDistrib fdistrib = FDistrib.values()[type];
			switch (fdistrib)
			{
			case PROBABILITY:
				// The probability is clamped to [0,1] by parseQ.
				distrib = new ExpressionBuiltIn(ExpressionBuiltIn.Type.CST0, parseQ(fn, row));
				break;
			case FREQUENCY:
				distrib = new ExpressionBuiltIn(ExpressionBuiltIn.Type.CST, new ExpressionConstant(0.0), parseW(fn, row));
				break;
			case CMT:
				// Laws built from rates ignore the Probability column; verifyQEqual0 only warns
				// when it is non-zero.
				verifyQEqual0(fn, row);
				distrib = new ExpressionBuiltIn(ExpressionBuiltIn.Type.CMT, parseLambda(fn, row), parseDelay(fn, row, "MissionTime"),
						new ExpressionConstant(0.0));
				break;
			case REPAIRABLE:
				isDormant = false;
				verifyQEqual0(fn, row);
				distrib = new ExpressionBuiltIn(ExpressionBuiltIn.Type.GLM, new ExpressionConstant(0.0), parseLambda(fn, row),
						parseMu(fn, row), _store.getExpressionMissionTime());
				break;
			case UNREPAIRABLE:
				verifyQEqual0(fn, row);
				distrib = new ExpressionBuiltIn(ExpressionBuiltIn.Type.EXP, parseLambda(fn, row), _store.getExpressionMissionTime());
				break;
			case PERIODICAL_TESTS:
				isDormant = true;
				verifyQEqual0(fn, row);
				// A zero MTTR selects the law without repair, which also keeps parseMu from
				// building 1/0.
				if (row.getDouble(COL_EVENTS_PARAM_MTTR) == 0.0)
					distrib = new ExpressionBuiltIn(ExpressionBuiltIn.Type.SPT, parseLambda(fn, row), parseDelay(fn, row, "TestInterval"),
							parseDelay(fn, row, "TimeToFirstTest"), _store.getExpressionMissionTime());
				else
					distrib = new ExpressionBuiltIn(ExpressionBuiltIn.Type.EPT, parseLambda(fn, row), parseMu(fn, row),
							parseDelay(fn, row, "TestInterval"), parseDelay(fn, row, "TimeToFirstTest"),
							_store.getExpressionMissionTime());
				break;
			case LATENT:
				isDormant = true;
				verifyQEqual0(fn, row);
				distrib = new ExpressionBuiltIn(ExpressionBuiltIn.Type.CMT, parseLambda(fn, row), parseDelay(fn, row, "TestInterval"),
						new ExpressionConstant(0.0));
				break;
			case AVERAGE_PROBA:
				// With Q = 0.1 and mission time 2 the expression below gives 1 - 0.9^2 = 0.19; a
				// zero Q is short-cut to a constant 0.
				if (row.getDouble(COL_EVENTS_PARAM_Q) == 0.0)
					distrib = new ExpressionBuiltIn(ExpressionBuiltIn.Type.CST0, new ExpressionConstant(0.0));
				else
				{
					distrib = parseQ(fn, row);
					// Q(t)=1-(1-Q)^t with t the mission time
					distrib = new ExpressionFunction(ExpressionFunction.Type.SUB, new ExpressionConstant(1.0), distrib);
					distrib = new ExpressionFunction(ExpressionFunction.Type.POW, distrib, _store.getExpressionMissionTime());
					distrib = new ExpressionFunction(ExpressionFunction.Type.SUB, new ExpressionConstant(1.0), distrib);
				}
				break;
			case PERIODICAL_TESTS2:
				isDormant = true;
				// TODO PeriodicalTestSource2
				break;
			}
			// Only PERIODICAL_TESTS2 leaves distrib null here, because every other case assigns
			// it.
			if (distrib == null)
			{
				String msg = Resources.formatMsg(
						"RAMCO_ERR_LAW_UNCONVERTABLE_",fdistrib.name().toLowerCase());
				addError(new RAMCoException(msg, "Events:Code:" + code, true));
				fn.addWarning(msg);
			}
		}

		// Manages node definition or dormancy
		switch (fn._type)
		{
		case _HOUSE:
			// LogicalState 2 makes the house event false and any other value makes it true; the
			// computed law is dropped, and house events get no type attribute.
			switch ((int) row.getByte(COL_EVENTS_STATE))
			{
			case 2:
				_store.assignDefinition(fn._node, _store.createFalse());
				distrib = null;
				break;
			default:
				_store.assignDefinition(fn._node, _store.createTrue());
				distrib = null;
				break;
			}
			break;
		case _UNDEVELOPED:
			// TODO Manages the planes of undevelopped events
			fn._node.addAttribute("'Type@Albizia'", "expand");
			break;
		default:
			if (isDormant)
				fn._node.addAttribute("'Type@Albizia'", "dormant");
			else
				fn._node.addAttribute("'Type@Albizia'", "default");
			break;
		}

		// Sets the distribution
		if (distrib != null)
			fn._node.setDistribution(distrib);

		// Events were skipped by constructNodes' attribute step, so their label, memo and warnings
		// are set here.
		if (fn._name != null && !fn._name.isEmpty())
		{
			fn._node.setLabel(fn._name);
		}
		if (fn._description != null && !fn._description.isEmpty())
		{
			fn._node.addAttribute("'Memo@Albizia'", fn._description);
		}
		if (fn._warning != null)
		{
			fn._node.addAttribute("'Warning@Albizia'", fn._warning.toString());
		}
	}

	private void parseEvents(Database base) throws IOException
	{
		Table tabftree = base.getTable(TAB_EVENTS);
		Row row = tabftree.getNextRow();
		while (row != null)
		{
			parseEvent(row);

			row = tabftree.getNextRow();
		}
	}

	private Expression parseQ(FNode fn, Row row)
	{
		double value = row.getDouble(COL_EVENTS_PARAM_Q);
		// Out-of-range values are clamped with a warning, e.g. 1.5 becomes 1 and -0.2 becomes 0.
		if (value < 0 || value > 1)
		{
			addLawParamWarning(fn, COL_EVENTS_PARAM_Q, value);
			if (value < 0)
				value = 0;
			else
				value = 1;
		}
		return new ExpressionConstant(value);
	}

	private Expression parseW(FNode fn, Row row)
	{
		double value = row.getDouble(COL_EVENTS_PARAM_W);
		// A negative frequency is replaced by 0 with a warning.
		if (value < 0)
		{
			addLawParamWarning(fn, COL_EVENTS_PARAM_W, value);
			value = 0;
		}
		return new ExpressionConstant(value);
	}

	private Expression parseLambda(FNode fn, Row row)
	{
		double fr = row.getDouble(COL_EVENTS_PARAM_RATE);
		if (fr < 0)
		{
			addLawParamWarning(fn, COL_EVENTS_PARAM_RATE, fr);
			fr = 0;
		}
		double frmul = row.getDouble(COL_EVENTS_PARAM_RATE_MUL);
		if (frmul < 0)
		{
			addLawParamWarning(fn, COL_EVENTS_PARAM_RATE_MUL, frmul);
			frmul = 0;
		}
		// The rate is FR times the unit from readFRUnit, e.g. FR 5 with the default unit gives
		// 5.0E-6; a multiplier other than 1, say 2, wraps it in a product node, and negative
		// inputs are set to 0 first.
		Expression rate = new ExpressionConstant(fr * _frUnit);
		if (frmul != 1.0) rate = new ExpressionFunction(ExpressionFunction.Type.MUL, rate, new ExpressionConstant(frmul));
		return rate;
	}

	private Expression parseMu(FNode fn, Row row)
	{
		// The repair rate is 1/MTTR, with a negative MTTR replaced by 0 through readDelay.
		Expression mttr = new ExpressionConstant(readDelay(fn, row, COL_EVENTS_PARAM_MTTR));
		return new ExpressionFunction(ExpressionFunction.Type.DIV, new ExpressionConstant(1.0), mttr);
	}

	private Expression parseDelay(FNode fn, Row row, String codeParam)
	{
		// The column is used as read, without the sign check that readDelay makes.
		return new ExpressionConstant(row.getDouble(codeParam));
	}

	private double readDelay(FNode fn, Row row, String codeParam)
	{
		double value = row.getDouble(codeParam);
		if (value < 0)
		{
			addLawParamWarning(fn, codeParam, value);
			value = 0;
		}
		return value;
	}

	private void addLawParamWarning(FNode fn, String codeParam, double value)
	{
		String msg = Resources.formatMsg("RAMCO_ERR_LAW_PARAM_",codeParam, value);
		// Law parameter problems are always flagged as warnings.
		addError(new RAMCoException(msg, "Events:Code:" + fn._code, true));
		fn.addWarning(msg);
	}

	private void verifyQEqual0(FNode fn, Row row)
	{
		double q = row.getDouble(COL_EVENTS_PARAM_Q);
		// A non-zero value is only reported; it never enters the built law.
		if (q != 0)
		{
			String msg = Resources.formatMsg("RAMCO_ERR_PARAM_Q_",q);
			addError(new RAMCoException(msg, "Events:Code:" + fn._code, true));
			fn.addWarning(msg);
		}
	}

	final private static String COL_EVENTS_CODE = "Code";
	final private static String COL_EVENTS_STATE = "LogicalState";
	final private static String COL_EVENTS_PROBATYPE = "ProbabType";
	final private static String COL_EVENTS_PARAM_Q = "Probability";
	final private static String COL_EVENTS_PARAM_RATE = "FR";
	final private static String COL_EVENTS_PARAM_RATE_MUL = "FR_Multiplier";
	final private static String COL_EVENTS_PARAM_W = "Frequency";
	final private static String COL_EVENTS_PARAM_MTTR = "MTTR";
	final private static String COL_EVENTS_PARAM_T = "TestInterval";
	final private static String COL_EVENTS_PARAM_T0 = "TimeToFirstTest";
	final private static String COL_EVENTS_PARAM_MISSION = "MissionTime";

	final private static String TAB_EVENTS = "Events";
	// ///////////////////////////////////////////////////////

	// ///////////////////////////////////////////////////////
	// FR unit file
	final private static String _FRUNIT_FILE = "PROJECT.INR";
	final private static String _FRUNIT_CODE = "FRUnits=";

	// ///////////////////////////////////////////////////////
	File _file;

	/**
	 * Failure rate unit coefficient: 1.0E-6 by default or when FRUnits is 0
	 * in the project file, 1.0E-9 otherwise
	 */
	double _frUnit = 1.0E-6;

	/**
	 * Keyed by TreeID; filled by parseFaultTrees before any node row is read.
	 */
	Map<Integer, FTree> _ftrees = new LinkedHashMap<Integer, FTree>();
	/**
	 * Keyed by node id, in first-reference order, which is the order constructNodes visits nodes.
	 */
	Map<Integer, FNode> _fnodes = new LinkedHashMap<Integer, FNode>();

	/**
	 * Maps an event or gate code to its node; parseEvent uses it to find the node for each event
	 * row.
	 */
	Map<String, FNode> _ncodes = new LinkedHashMap<String, FNode>();

	@Override
	public boolean parse(File file)
	{
		_file = file;

		// The database is opened read-only and closed by try-with-resources; an IOException from
		// any step becomes a non-warning error.
		try (Database base = new DatabaseBuilder(file).setReadOnly(true).open())
		{
			clears();

			parseFaultTrees(base);

			parseNodes(base);

			constructNodes();

			readFRUnit();

			parseEvents(base);

		}
		catch (IOException ioe)
		{
			addError(new RAMCoException(ioe));
		}
		// Success is judged by the shared error handler, so errors recorded before this call also
		// count.
		return !getErrorHandler().withError();
	}

	private void readFRUnit()
	{
		File projectFile;
		try
		{
			// The project file is looked up in the database's directory; when it is missing,
			// _frUnit keeps its current value.
			projectFile = new File(_file.getParentFile(),_FRUNIT_FILE);
			if (projectFile.exists())
			{
				BufferedReader reader = new BufferedReader(new FileReader(projectFile));
				try
				{
					String line;
					while ((line = reader.readLine()) != null)
					{
						if (line.startsWith(_FRUNIT_CODE))
						{
							String value = line.substring(_FRUNIT_CODE.length());
							// Only the exact value "0" keeps 1.0E-6; any other value gives 1.0E-9,
							// and the last matching line wins.
							if (value.equals("0"))
								_frUnit = 1.0E-6;
							else
								_frUnit = 1.0E-9;
						}
					}
				}
				finally
				{
					reader.close();
				}
			}
		}
		catch (IOException ioe)
		{
			addError(new RAMCoException(ioe));
		}
	}

	/**
	 * An inner class so that getLocator can report the outer parser's database path.
	 */
	public class RAMCoException implements AlbiErrorParser
	{
		Throwable _exc;
		String _msg;
		String _current;
		boolean _bWarning = false;

		public RAMCoException(Throwable exc)
		{
			_exc = exc;
			// IOException messages are kept as is; other exceptions are prefixed with their class
			// name, e.g. "[java.lang.IllegalStateException] : msg".
			if (_exc instanceof IOException)
				_msg = _exc.getMessage();
			else
			{
				StringBuilder sb = new StringBuilder(128);
				sb.append("[").append(_exc.getClass().getName());
				sb.append("] : ").append(_exc.getMessage());
				_msg = sb.toString();
			}
			_current = "<exception>";
			_bWarning = false;
		}

		public RAMCoException(String msg, String current, boolean warning)
		{
			_exc = null;
			_msg = msg;
			_current = current;
			_bWarning = warning;
		}

		@Override
		public String getCurrent()
		{
			return _current;
		}

		@Override
		public int getLine()
		{
			// Rows have no line number, so -1 is always returned.
			return -1;
		}

		@Override
		public String getLocator()
		{
			return _file.getAbsolutePath();
		}

		@Override
		public boolean isWarning()
		{
			return _bWarning;
		}

		@Override
		public String getMessag()
		{
			return _msg;
		}

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer(128);
			// Gives "path:current:message", e.g. the database path, then "FTree:Code:TOP", then
			// the text.
			sb.append(getLocator()).append(":").append(_current).append(":");
			sb.append(getMessag());
			return sb.toString();
		}
	}
}

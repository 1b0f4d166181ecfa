/*
 * Reads a fault-tree database file through Jackcess and fills the store with generic failure
 * models, common cause failure groups, basic events and gates. parse opens the file read-only and
 * handles the tables in a fixed order, generic models, then CCF groups, then events, then gates,
 * so that later rows can look up models and groups by name. Law parameters for the current row
 * build up in the shared lists _parameters and _distributions; returnDistribution consumes them
 * and clear empties them after each row. After the tables, checkResultFT8 warns about FT8 gate
 * sons that were never defined, and checkAttributePlane gives gates a plane attribute taken from
 * the page flags. Problems go to the error handler as errors or warnings and do not end the parse.
 */
package com.draririo.albizia.parser.jackcess.ftplus;

import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;
import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionBuiltIn;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.expression.ExpressionRandomDeviate;
import com.draririo.albizia.parser.Parser;
import com.draririo.albizia.store.CCF;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Store;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Provides a parser for fault tree databases read with Jackcess. */
public class ParserFTPlus extends Parser implements ConstantFTPlus
{
	/**
	 * Generic model expressions keyed by model name, filled by treatmentGenerics and looked up by
	 * CCF and event rows; a duplicate name replaces the earlier model.
	 */
	private Map<String,Expression> _generics = new LinkedHashMap<String,Expression>();
	/**
	 * Page Flag of each gate row, true only for "On"; checkAttributePlane uses it to decide where
	 * a new plane starts.
	 */
	private Map<Node,Boolean> _flag = new LinkedHashMap<Node,Boolean>();
	/**
	 * Nodes found in FT8 gate-son columns; checkResultFT8 warns for any of them still left without
	 * a definition.
	 */
	private List<Node> _allGatesFT8 = new ArrayList<Node>();
	/**
	 * Names of TRANSFER gates, which are left undefined on purpose and so are skipped by
	 * checkResultFT8.
	 */
	private List<String> _transferEvents = new ArrayList<String>();
	/**
	 * Parameters of the law being built for the current row; addParametersToTheLaw and
	 * returnDistribution append to it and clear empties it.
	 */
	private List<Expression> _parameters = new ArrayList<Expression>();
	/**
	 * Uncertainty distributions of the current row by parameter slot 0 to 2, with null in slots
	 * that have none.
	 */
	private List<Expression> _distributions = new ArrayList<Expression>();

	public ParserFTPlus(Store store, String locator, AlbiErrorHandler error)
	{
		super(store, locator, error);
	}

	/**
	 * Returns false only when the file or a table cannot be read; once the tables are open it
	 * returns true even if rows raised errors.
	 */
	public boolean parse(File file)
	{
		Database base = null;
		Table events = null,gates = null, ccfs = null, genericity = null;
		try
		{
			base = new DatabaseBuilder(file).setReadOnly(true).open();
			// Jackcess returns null for a missing table, so each treatment below runs only when
			// its table exists.
			events = base.getTable("Events");
			gates = base.getTable("Gates");
			ccfs = base.getTable("Common Cause Failures");
			genericity = base.getTable("Generic Models");
		} catch (IOException e)
		{
			closeDatabase(base);
			addNewError(Resources.formatMsg("FILE_ERR_NOT_FOUND",file));
			return false;
		}

		// The order matters: CCF and event rows look up generic models, event rows join CCF groups
		// that must already be in the store, and gates reuse event nodes by name.
		try
		{
			if (genericity != null)
				treatmentGenerics(genericity);
			if (ccfs != null)
				treatmentCCF(ccfs);
			if (events != null)
				treatmentEvents(events);
			if (gates != null)
				treatmentGates(gates);
		} finally
		{
			// Closing sits in finally so the file is released even if a treatment throws.
			closeDatabase(base);
		}
		// These checks use only the store and the lists gathered above, so they run after the
		// database is closed.
		checkResultFT8();
		checkAttributePlane();
		return true;
	}

	private void closeDatabase(Database base)
	{
		// base is still null when opening the file failed.
		if (base == null)
			return;
		try
		{
			base.close();
		} catch (IOException e)
		{
			// The database is opened read-only, so nothing is lost when closing fails.
		}
	}

	/**
	 * Only file input is supported, so stream input always ends with an error and false.
	 */
	public boolean parse(InputStream input)
	{
		addNewError(Resources.getString("FORMAT_ERR_INPUT"));
		return false;
	}

	public boolean parse(Reader reader)
	{
		addNewError(Resources.getString("FORMAT_ERR_INPUT"));
		return false;
	}

	/**
	 * Each row becomes a named CCF group with its model factors and a failure distribution. Alpha
	 * and MGL models take their factors from the factor columns, while Beta takes only Factor 0.
	 */
	private void treatmentCCF(Table ccfs)
	{
		for (Row row:ccfs)
		{
			try
			{
				String ccfName = row.getString("Name");

				CCF ccf = new CCF(ccfName);
				String ccfTypeName = row.getString("Type");
				AlbiCCF.Type ccfType = getTypeCCF(ccfTypeName);
				String ccfTypeNameToAlbizia = getNameTypeCCF(ccfTypeName);

				List<Expression> factors = new ArrayList<Expression>();
				switch(ccfType)
				{
					case ALPHA:
						factors = iterateListFactors(row);
						break;
					case BETA:
						factors.add(new ExpressionConstant(row.getDouble("Factor 0")));
						break;
					case MGL:
						factors = iterateListFactors(row);
						break;
				}

				ccf.setModel(ccfTypeNameToAlbizia,factors,getErrorHandler());
				// Empties the shared lists before this row's distribution is built, so nothing
				// from an earlier row leaks in.
				clear();
				String gModel = row.getString("Generic Model Name");
				// Without a generic model the row's own failure model columns are compiled.
				// Otherwise the named generic expression is used, which is null if the name is
				// unknown.
				if (gModel == null || gModel.isEmpty())
				{
					String ccfLaw = row.getString("Failure Model Type");
					ExpressionBuiltIn.Type lawType = getTypeLaw(row,ccfLaw);
					addParametersToTheLaw(row,lawType,"Common Cause Failures");
					ccf.setDistribution(AlbiCCF.TypeOfDistribution.DEFAULT, returnDistribution(lawType));
					clear();
				}else
				{
					ccf.setDistribution(AlbiCCF.TypeOfDistribution.DEFAULT, _generics.get(gModel));
				}
				_store.setCCF(ccfName,ccf);
			}catch(NullPointerException e)
			{
				clear();
				if (row.getString("Name") != null)
					addNewWarning(Resources.formatMsg("FTPLUS_CCF_ERR_MISSING_FIELD_0", row.getString("Name")));
				else addNewWarning(Resources.getString("FTPLUS_CCF_ERR_MISSING_FIELD_1"));
			}
		}
	}

	/**
	 * Each row becomes a variable node carrying its symbol type, label and CCF membership, plus a
	 * distribution from a generic model or from its own failure model columns.
	 */
	private void treatmentEvents(Table events)
	{
		for (Row row:events)
		{
			try
			{
				String name = row.getString("Name");
				name = checkName(name);
				Node n = _store.findOrCreateVariable(name);
				String symbolType = row.getString("Symbol Type");
				if (symbolType != null)
					assignSymbolType(symbolType,n);
				String label = row.getString("Description");
				if (label != null && !label.isEmpty())
					n.setLabel(label);
				String ccfName = row.getString("CCF Model Name");
				if(ccfName != null && !ccfName.isEmpty()){
					CCF ccf = _store.getCCF(ccfName);
					// Unknown CCF names only warn, and the event stays out of every group.
					if (ccf == null)
						addNewWarning(Resources.formatMsg("FTPLUS_CCF_ERR_UNKNOWN_CCF", ccfName));
					else ccf.addMembers(n);
				}
				String generic = row.getString("Generic Model Name");
				if (generic!=null && !generic.isEmpty())
				{
					Expression gen = _generics.get(generic);
					if(gen==null)
					{
						addNewWarning(Resources.formatMsg("FTPLUS_GENERICS_ERR_UNKNOWN_GENERICS", generic));
						n.setDistribution(null);
					}else
					{
						n.setDistribution(_generics.get(generic));
					}
				}else
				{
					String law = row.getString("Failure Model Type");
					ExpressionBuiltIn.Type lawType = getTypeLaw(row,law);
					// An unrecognised law name leaves the node without a distribution and records
					// the name in a warning attribute on the node.
					if (lawType == null)
					{
						StringBuilder sb = new StringBuilder();
						sb.append(Resources.getString("WARN_NOTIMPORTEDLAW"));
						sb.append(" ");
						sb.append(law);
						n.addAttribute("'Warning@Albizia'", sb.toString());
						n.setDistribution(null);
					}else
					{
						addParametersToTheLaw(row, lawType,"Events");
						n.setDistribution(returnDistribution(lawType));
					}
					// Runs on both branches so the next row starts with empty parameter lists.
					clear();
				}
			}catch(NullPointerException e)
			{
				clear();
				addNewError(Resources.getString("FTPLUS_EVENTS_ERR_MISSING_FIELD"));
			}
		}
	}

	/**
	 * Each row defines a gate node from its son columns. A missing Page Flag or Type makes equals
	 * throw, and the catch reports this as a missing field. TRANSFER gates are marked expand and
	 * left undefined, and a NULL gate is defined directly as its first son.
	 */
	private void treatmentGates(Table gates)
	{
		/*I created a dictionnary that contains a flag for each node.
		 * the flag will be at true if we need to create a new level*/
		for (Row row:gates)
		{
			try
			{
				String name = row.getString("Name");
				name = checkName(name);
				Node n = _store.findOrCreateVariable(name);
				String label = row.getString("Description");
				if (label != null)
					n.setLabel(label);
				String flag = row.getString("Page Flag");
				if (flag.equals("On"))
					_flag.put(n, true);
				else _flag.put(n, false);
				String gate = row.getString("Type");
				if (gate.equals("TRANSFER"))
				{
					n.addAttribute("'Type@Albizia'", "expand");
					addTransferEvent(name);
					addNewWarning(Resources.formatMsg("FTPLUS_GATE_WARN_TRANSFER", name));
				}else
				{
					AlbiNode.Type typeGate = getTypeGate(gate);
					List<Node> sons = getSons(row);
					if  (sons.isEmpty())
						addNewError(Resources.getString("FTPLUS_GATE_ERR_NO_SONS"));
					Node def = null;
					// A NULL gate with no sons is skipped, after the no-sons error above has
					// already been logged.
					if (typeGate == null && gate.equals("NULL") && sons.isEmpty())
						continue;
					if (typeGate == null && gate.equals("NULL"))
						def = sons.get(0);
					else
					{
						switch (typeGate)
						{
							case AND:
								def = _store.createAnd(sons);
								break;
							case OR:
								def = _store.createOr(sons);
								break;
							case NOT:
								def = _store.createMinus(sons);
								break;
							case ATLEAST:
								// Vote Number is the threshold k of the at-least gate.
								def = _store.createAtLeast(sons,row.getInt("Vote Number"));
								break;
							case XOR:
								def = _store.createXor(sons);
								break;
						}
					}
					// assignDefinition returns false when the definition would make the node
					// depend on itself.
					if (!_store.assignDefinition(n, def))
						addNewError(Resources.formatMsg("MSG_CIRCULAR_DEFINITION",n.getName()));
				}
			}catch(NullPointerException e)
			{
				addNewError(Resources.getString("FTPLUS_GATES_ERR_MISSING_FIELD"));
			}
		}
	}

	/** Add Generic models to the store.
	 * 
	 * @param generic is the table of generic models
	 */
	private void treatmentGenerics(Table generic)
	{
		// Each row compiles the named law with its parameters into one expression stored in
		// _generics.
		for (Row row:generic)
		{
			try
			{
				String name = row.getString("Name");
				String lawName = row.getString("Type");
				ExpressionBuiltIn.Type lawType = getTypeLaw(row,lawName);
				addParametersToTheLaw(row, lawType,"Generic Models");
				_generics.put(name, returnDistribution(lawType));
				clear();
			}catch (NullPointerException e)
			{
				clear();
				if (row.getString("Name") != null)
					addNewWarning(Resources.formatMsg("FTPLUS_GENERICS_ERR_MISSING_FIELD_0", row.getString("Name")));
				else addNewWarning(Resources.getString("FTPLUS_GENERICS_ERR_MISSING_FIELD_1"));
			}
		}
	}

	/** Associate each ccf type name of the file with the Albizia one. */
	private static Map<String,AlbiCCF.Type> _allCCF = new LinkedHashMap<String,AlbiCCF.Type>();
	static
	{
		_allCCF.put("Alpha", AlbiCCF.Type.ALPHA);
		_allCCF.put("Beta", AlbiCCF.Type.BETA);
		_allCCF.put("MGL", AlbiCCF.Type.MGL);
	}

	/**
	 * Maps the file's failure model type names to built-in law types; names not listed give null.
	 */
	private static Map<String, ExpressionBuiltIn.Type> _allLaws = new LinkedHashMap<String,ExpressionBuiltIn.Type>();
	static
	{
		_allLaws.put("Rate", ExpressionBuiltIn.Type.EXP);
		_allLaws.put("Dormant", ExpressionBuiltIn.Type.DRM);
		_allLaws.put("Fixed", ExpressionBuiltIn.Type.CST);
		_allLaws.put("Time at Risk", ExpressionBuiltIn.Type.CMT);
		_allLaws.put("Weib", ExpressionBuiltIn.Type.WEB);
	}

	/**
	 * Also used by checkAttributePlane to recognise nodes defined by gate expressions.
	 */
	private static Map<String, AlbiNode.Type> _allGates = new LinkedHashMap<String, AlbiNode.Type>();
	static
	{
		_allGates.put("OR",AlbiNode.Type.OR);
		_allGates.put("VOTE",AlbiNode.Type.ATLEAST);
		_allGates.put("AND",AlbiNode.Type.AND);
		_allGates.put("NOT",AlbiNode.Type.NOT);
		_allGates.put("XOR",AlbiNode.Type.XOR);
	}

	/**
	 * Looks up only the law name; row is not used.
	 */
	private ExpressionBuiltIn.Type getTypeLaw(Row row ,String law)
	{
		return _allLaws.get(law);
	}

	private void addParameter(Double param)
	{
		_parameters.add(new ExpressionConstant(param));
	}

	private void addParameter(Expression param)
	{
		_parameters.add(param);
	}

	private void addAMissionTimeParamToALaw()
	{
		_parameters.add(_store.getExpressionMissionTime());
	}

	/**
	 * These laws take the mission time as their last parameter, which returnDistribution appends.
	 */
	private boolean needAMissionTime(ExpressionBuiltIn.Type t)
	{
		if (t == ExpressionBuiltIn.Type.EXP || t == ExpressionBuiltIn.Type.GLM || t == ExpressionBuiltIn.Type.WEB)
			return true;
		return false;
	}

	/**
	 * A law whose export name is "exponential" and that has exactly two parameters becomes GLM
	 * with a leading zero. For example [a, b] turns into [0, a, b], and then the mission time is
	 * appended to give [0, a, b, mt].
	 */
	private Expression returnDistribution(ExpressionBuiltIn.Type lawType)
	{
		Expression distrib = null;
		if (_parameters.size() == 2 && lawType.getExportName().equals("exponential"))
		{
			lawType = ExpressionBuiltIn.Type.GLM;
			Expression gamma = new ExpressionConstant(0); 
			_parameters.add(0, gamma);
		}
		if (needAMissionTime(lawType))
			addAMissionTimeParamToALaw();
		try
		{
			// A wrong parameter count makes the constructor throw, which is logged as an error,
			// and null is returned as the distribution.
			distrib = new ExpressionBuiltIn(lawType,_parameters);
		}catch(IllegalArgumentException e)
		{
			addNewError(Resources.formatMsg("LAW_ILLEGAL_NUMBER_PARAMETER",String.valueOf(_parameters.size()), lawType.getNbrArg()));
		}
		return distrib;
	}

	private void clear()
	{
		_parameters.clear();
		_distributions.clear();
	}

	private AlbiNode.Type getTypeGate(String gate)
	{
		return _allGates.get(gate);
	}

	private AlbiCCF.Type getTypeCCF(String ccf)
	{
		return _allCCF.get(ccf);
	}

	/**
	 * Reads the sons of a gate row. When neither layout's first column is filled, it logs an
	 * unknown-format error and returns an empty list.
	 */
	private List<Node> getSons(Row row)
	{
		List<Node> sons = new ArrayList<Node>();
		// The FT10 layout wins when its first son column is filled. The FT8 layout needs its
		// first gate-son column or its first event-son column filled.
		if (row.get(ALL_FIELDS_GATES_FT10.get(0)) != null)
		{
			iterateListSons(row, ALL_FIELDS_GATES_FT10,sons,"FT10");
		}else if (row.get(ALL_FIELDS_G_FIELDS_FT8.get(0)) != null
				|| row.get(ALL_GATES_E_FIELDS_FT8.get(0)) != null)
		{
			if (row.get(ALL_FIELDS_G_FIELDS_FT8.get(0)) != null)
			{
				iterateListSons(row,ALL_FIELDS_G_FIELDS_FT8,sons,"FT8_Gates");
			}
			if (row.get(ALL_GATES_E_FIELDS_FT8.get(0)) != null)
			{
				iterateListSons(row,ALL_GATES_E_FIELDS_FT8,sons,"FT8_EVENTS");
			}
		}else{
			addNewError(Resources.getString("FTPLUS_FORMAT_ERR_UNKNOWN"));
		}
		return sons;
	}

	/**
	 * Reads son columns in order and stops at the first empty one. An FT10 name without an E: or
	 * G: marker is warned about but still used.
	 */
	private void iterateListSons(Row row,List<String> list,List<Node> sons,String format)
	{
		for (String str : list)
		{
			String nodeName = row.getString(str);
			if ((nodeName==null) || nodeName.isEmpty())
				break;
			if (format.equals("FT10") && !checkFormatFT10(nodeName))
			{
				addNewWarning(Resources.formatMsg("FTPLUS_NODE_ERR_FORMAT_FT10", nodeName));
			}
			nodeName = checkName(getNodeName(nodeName));
			Node n = _store.findOrCreateVariable(nodeName);
			if (format.equals("FT8_Gates"))
			{
				_allGatesFT8.add(n);
			}
			sons.add(n);
		}
	}

	private void addTransferEvent(String name)
	{
		_transferEvents.add(name);
	}

	/**
	 * Keeps the text after the first colon, so "G:PUMP" gives "PUMP". With no colon, indexOf is -1
	 * and the whole string is kept.
	 */
	private String getNodeName(String nodeName)
	{
		return nodeName.substring(nodeName.indexOf(':')+1,nodeName.length());
	}

	/**
	 * Names that match the simple-ID pattern are kept, and others are wrapped in single quotes, so
	 * "Pump A" becomes "'Pump A'". A name with both a newline and a quote, or one that appears in
	 * ALL_LAWS, is rejected with an error and "" is returned.
	 */
	private String checkName(String s)
	{
		if (s == null)
			return null;
		Pattern pattern = AlbiStore.getPatternSimpleID();
		Matcher m = pattern.matcher(s);
		boolean b = m.matches();
		if (!b && s.contains("\n") && s.contains("'"))
		{
			addNewError(Resources.getString("ILLEGAL_CHARACTER"));
			return "";
		}
		if(!b)
			s = "'"+s+"'";
		if(ALL_LAWS.contains(s))
		{
			addNewError(Resources.getString("ILLEGAL_NODE_NAME"));
			return "";
		}
		return s;
	}

	/**
	 * Checks for the marker anywhere in the string, not only as a prefix.
	 */
	private boolean checkFormatFT10(String son)
	{
		//"[E|G]:Name".
		if (!son.contains("E:") && !son.contains("G:"))
			return false;
		return true;
	}

	/**
	 * Uniform takes the two column values as its two arguments, and Lognormal takes them plus a
	 * constant 0.9. Any other type logs an error and returns null.
	 */
	private Expression createLawDistrib(String type, Double firstElement, Double secondElement)
	{
		if (type.equals("Uniform"))
		{
			return new ExpressionRandomDeviate(ExpressionRandomDeviate.Type.UNIF,
					new ExpressionConstant(firstElement), new ExpressionConstant(secondElement));
		}else if (type.equals("Lognormal"))
		{
			return new ExpressionRandomDeviate(ExpressionRandomDeviate.Type.NLOG,
					new ExpressionConstant(firstElement), new ExpressionConstant(secondElement),
					new ExpressionConstant(0.9));
		}
		addNewError(Resources.getString("FTPLUS_LAW_ERR_DISTRIBUTION"));
		return null;
	}

	/**
	 * Collects the distribution slots first, then the parameters that use them. distributions is
	 * the same list as _distributions, so both clears empty one list.
	 */
	private void addParametersToTheLaw(Row row, ExpressionBuiltIn.Type lawType, String rowType)
	{
		List<Expression> distributions = getDistribution(row,rowType);
		getFields(distributions,row,lawType,rowType);
		distributions.clear();
		_distributions.clear();
	}

	/**
	 * Parameter i comes from distribution slot i if filled, otherwise from column 2i. The
	 * exponential branch adds a single parameter when column 2 is zero or slot 1 holds a
	 * distribution. For Weibull the loop stops one short because returnDistribution appends the
	 * mission time.
	 */
	private void getFields(List<Expression> distributions,Row row,ExpressionBuiltIn.Type t,String rowType)
	{
		if (t == ExpressionBuiltIn.Type.EXP && (row.getDouble(getField(2, rowType)) == 0 ||
				(distributions.size() > 1 && distributions.get(1) != null)))
		{
			if (!distributions.isEmpty() && distributions.get(0) != null)
				addParameter(distributions.get(0));
			else addParameter(row.getDouble(getField(0, rowType)));
		}
		else
		{
			for (int i = 0; i < t.getNbrArg() - (t == ExpressionBuiltIn.Type.WEB ? 1 : 0);i++)
			{
				if (distributions.size() > i && distributions.get(i) != null)
					addParameter(distributions.get(i));
				else addParameter(row.getDouble(getField(2*i, rowType)));
			}
		}
	}

	private List<Node> getGatesTreeFault()
	{
		return _allGatesFT8;
	}

	/**
	 * Event and CCF rows share the event parameter columns; every other row type uses the
	 * generic-model columns.
	 */
	private String getField(int i,String type)
	{
		if (type.equals("Common Cause Failures") || type.equals("Events"))
			return ALL_PARAM_EVENT_FIELDS.get(i);
		return ALL_PARAMS_GENERICS_FIELDS.get(i);
	}

	/**
	 * Distribution slot k reads its two values from parameter columns 2k and 2k+1.
	 */
	private List<Expression> getDistribution(Row row, String type)
	{
		String lawDistrib1 = row.getString("Failure Model Distribution 0");
		String lawDistrib2 = row.getString("Failure Model Distribution 1");
		String lawDistrib3 = row.getString("Failure Model Distribution 2");
		assignDistrib(lawDistrib1, row,type,0);
		assignDistrib(lawDistrib2, row,type,1);
		assignDistrib(lawDistrib3, row,type,2);
		return _distributions;
	}

	private void assignDistrib(String law, Row row,String type,int index)
	{
		Expression distrib = null;
		if (exists(law))
		{
			try
			{
				distrib = createLawDistrib(law,row.getDouble(getField(index*2,type)), row.getDouble(getField(index*2 + 1, type)));
				// Pads with nulls so the slot lands at its index: if only slot 2 is filled, []
				// becomes [null, null] and then [null, null, d].
				while (_distributions.size() < index)
					_distributions.add(null);
				_distributions.add(index, distrib.clone());
			}catch(CloneNotSupportedException e)
			{
				addNewError(Resources.formatMsg("FTPLUS_CLONE_ERR",e.toString()));
			}
		}
	}

	private boolean exists(String type)
	{
		if (type==null)
			return false;
		// Only these two names have a constructor in createLawDistrib.
		if (type.equals("Lognormal") || type.equals("Uniform"))
			return true;
		return false;
	}

	private void checkResultFT8()
	{
		// Gate sons from FT8 columns that no gate row defined stay leaves; transfer gates are
		// excluded because they are left undefined on purpose.
		for(Node n:getGatesTreeFault())
		{
			if (n.isLeaf() && !_transferEvents.contains(n.getName()))
				addNewWarning(Resources.formatMsg("FTPLUS_GATE_WARN_NOT_DEFINED", n.getName()));
		}
	}

	private String getNameTypeCCF(String ccfTypeName)
	{
		// Any type name other than Alpha or Beta maps to the MGL identifier.
		if (ccfTypeName.equals("Alpha"))
			return AlbiCCF.Type.ALPHA.getID();
		else if (ccfTypeName.equals("Beta"))
			return AlbiCCF.Type.BETA.getID();
		return AlbiCCF.Type.MGL.getID();
	}

	/**
	 * Reads factor columns in order until the first null or zero, so 0.9, 0.05, 0 gives two
	 * factors.
	 */
	private List<Expression> iterateListFactors(Row row)
	{
		Iterator<String> it = ALL_FACTORS.iterator();
		Expression factor = null;
		List<Expression> rslt = new ArrayList<Expression>();
		while(it.hasNext())
		{
			Double d = row.getDouble(it.next());
			if (d == null || d == 0)
				break;
			factor = new ExpressionConstant(d);
			try
			{
				rslt.add(factor.clone());
			}catch (CloneNotSupportedException e)
			{
				addNewError(Resources.getString("FTPLUS_CCF_ERR_FACTORS_UNCLONABLE"));
			}
		}
		return rslt;
	}

	/**
	 * Undeveloped, Conditional and Dormant only set a type attribute. House defines the node as
	 * constant true, and other symbol types are ignored.
	 */
	private void assignSymbolType(String symbolType,Node n)
	{
		Node def = null;
		if (symbolType.equals("Undeveloped"))
		{
			n.addAttribute("'Type@Albizia'", "expand");
		}else if (symbolType.equals("Conditional"))
		{
			n.addAttribute("'Type@Albizia'", "condition");
		}else if (symbolType.equals("Dormant"))
		{
			n.addAttribute("'Type@Albizia'", "dormant");
		}else if (symbolType.equals("House"))
		{
			def = _store.createTrue();
			_store.assignDefinition(n, def);
		}
	}


	/**
	 * For each gate or root defined by a gate expression, the plane is its own name if it has no
	 * parents or its page flag is on. Otherwise the walk goes up through first parents until it
	 * reaches an ancestor with the flag on or no parents, and takes that ancestor's name.
	 */
	private void checkAttributePlane()
	{
		List<Node> listNodes = new ArrayList<Node>(_store.getGates());
		listNodes.addAll(_store.getRoots());
		for (Node node:listNodes)
		{
			if (!node.getChildren().isEmpty() && _allGates.containsValue(node.getChildren().get(0).getType()))
			{
				/*First case : if a gate is without parent.
				 * 
				 * Second case: the gate has at least a parent*/
				if (node.getParentsNumber() == 0)
				{
					node.addAttribute("'Plane@Albizia'", node.getName());
				}
				else if (_flag.get(node))
				{
					node.addAttribute("'Plane@Albizia'", node.getName());
				}
				else
				{
					Node parent = assignParent(node);
					/*While we dont know if the parents creates a new level we repeat the steps above*/
					while(parent != null)
					{
						if (_flag.get(parent) || parent.getParentsNumber() == 0)
						{
							node.addAttribute("'Plane@Albizia'", parent.getName());
							break;
						}
						parent = assignParent(parent);
					}
				}
			}
		}
	}

	private Node assignParent(Node n)
	{
		Node parent = null;
		// A first parent that is not a variable is a gate expression: go up to the variable it defines.
		if (n.getParents().get(0).getType() == AlbiNode.Type.VAR)
			parent = (Node)n.getParents().get(0);
		else parent = (Node)n.getParents().get(0).getParents().get(0);
		return parent;
	}

	private void addNewError(String message)
	{
		// Errors and warnings share one exception type; the second constructor argument of false
		// marks a warning.
		getErrorHandler().addError(new FTPlusException(message));
	}

	private void addNewWarning(String message)
	{
		getErrorHandler().addError(new FTPlusException(message,false));
	}
}

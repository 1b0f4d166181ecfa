package com.draririo.albizia.store;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.api.AlbiControlCompute;
import com.draririo.albizia.api.AlbiData;
import com.draririo.albizia.api.AlbiError;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiErrorParser;
import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiParameter;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreUser;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionMissionTime;
import com.draririo.albizia.markov.MarkStore;
import com.draririo.albizia.parser.Parser;
import com.draririo.albizia.parser.Printer;
import com.draririo.albizia.parser.PrinterFT9x;
import com.draririo.albizia.parser.PrinterOPSA;
import com.draririo.albizia.parser.PrinterOPSAlbizia;
import com.draririo.albizia.parser.PrinterSimTree21;
import com.draririo.albizia.parser.PrinterXFTA;
import com.draririo.albizia.parser.aralia.AraliaParser;
import com.draririo.albizia.parser.aralia.ParserArb;
import com.draririo.albizia.parser.aralia.ParserDag;
import com.draririo.albizia.parser.aralia.ParserDef;
import com.draririo.albizia.parser.cafta.ParserCafta;
import com.draririo.albizia.parser.cecilia.ParserCecilia;
import com.draririo.albizia.parser.csv.Airbus.ParserAirbusTree;
import com.draririo.albizia.parser.itemtoolkit.ParserITK;
import com.draririo.albizia.parser.jackcess.ParserRAMCo;
import com.draririo.albizia.parser.jackcess.ftplus.ParserFTPlus;
import com.draririo.albizia.parser.openpsa.ParserFT9;
import com.draririo.albizia.parser.openpsa.ParserOPSA;
import com.draririo.albizia.util.CopyUtility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

public class Store extends AlbiStore {

	/**
	 * Correspond à l'Id du prochain Node<br>
	 * <b>Ne doit être manipulé que par l'instance</b>
	 */
	private int _nextNode = 0;

	/** Stockage des nodes et des variables */
	Map<Integer, Node> _nodes = new LinkedHashMap<Integer, Node>();

	/** Définie le nombre de feuille de l'arbre */
	int _countLeaves = 0;

	Map<String, Node> _variables = new LinkedHashMap<String, Node>();

	/** Stockage des feuilles classées selon le résultat d'une heuristique */
	List<AlbiNode> _sortedLeaves = null;

	/** Stockage des paramètres de l'arbre */
	Map<String, Parameter> _parameters = new LinkedHashMap<String, Parameter>();

	private ExpressionMissionTime _missionTime = new ExpressionMissionTime();

	Map<String, MarkStore> _markovs = new LinkedHashMap<String, MarkStore>();

	Map<String, CCF> _ccfs = new LinkedHashMap<String, CCF>();

	/**
	 * Constructor of the store
	 */
	public Store() {
	}

	/**
	 * Sort all the elements of the store by their names.
	 */
	public void sortVariables() {
		// Copying into TreeMaps makes iteration follow names, and later insertions keep that
		// order. _nodes keeps insertion order.
		_variables = new TreeMap<String, Node>(_variables);
		_parameters = new TreeMap<String, Parameter>(_parameters);
		_markovs = new TreeMap<String, MarkStore>(_markovs);
		_ccfs = new TreeMap<String, CCF>(_ccfs);
	}

	/**
	 * The name, label, attributes, flag and UFI setting survive a clear.
	 */
	public void clearAll() {
		_nextNode = 0;
		_nodes.clear();
		_countLeaves = 0;
		_variables.clear();
		_parameters.clear();
		_markovs.clear();
		_ccfs.clear();
	}

	//
	// De AlbiData
	//
	List<AlbiStoreUser> _users = new ArrayList<AlbiStoreUser>();

	private String _name;
	private String _label;
	private Map<String, String> _attributes;

	@Override
	public void addUser(AlbiStoreUser user) {
		_users.add(user);
	}

	@Override
	public void removeUser(AlbiStoreUser user) {
		_users.remove(user);
	}

	protected void fireDataChanged(AlbiStoreUser.Type type) {
		for (AlbiStoreUser user : _users) {
			user.dataChanged(this, type);
		}
		// Every change except a mission-time change drops the unreliable-times cache. A time
		// change leaves the structure and laws as they were, so cached times stay usable.
		switch (type) {
		case CHG_TIME:
			break;
		default:
			_unreliableDataNode = null;
		}
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public void setName(String name) {
		_name = name;
	}

	@Override
	public String getLabel() {
		return _label;
	}

	@Override
	public void setLabel(String lbl) {
		_label = lbl;
	}

	@Override
	public Map<String, String> getAttributes() {
		return _attributes;
	}

	@Override
	public String getAttribute(String nameAttr) {
		if (_attributes == null) {
			return null;
		}
		return _attributes.get(nameAttr);
	}

	@Override
	public void addAttribute(String name, String val) {
		if (_attributes == null) {
			_attributes = new TreeMap<String, String>();
		}
		_attributes.put(name, val);
	}

	private boolean _bPropertyUFIWithout = false;

	@Override
	public void setProperty(String key, String value) {
		if (key == null) {
			throw new NullPointerException();
		} else if (key.equals(PROP_UFI_WITHOUT)) {
			// A null value throws here. Any value other than "true", in any case, turns the
			// property off.
			boolean without = value.equalsIgnoreCase("true");
			// BDD flags are rewritten only when the setting changes. A leaf gets 1 only when the
			// property is on and its own UFI-without attribute is "true"; every other leaf gets 0.
			if (_bPropertyUFIWithout != without) {
				for (Node leaf : _variables.values()) {
					if (!leaf.isLeaf()) {
						continue;
					}
					// On vérifie si la feuille est indépendant de la cible
					String attr = without ? leaf.getAttribute(ATTR_UFI_WITHOUT) : null;
					if ((attr != null) && attr.equalsIgnoreCase("true")) {
						leaf.setBddFlag(1);
					} else {
						leaf.setBddFlag(0);
					}
				}
			}
			_bPropertyUFIWithout = without;
			fireDataChanged(AlbiStoreUser.Type.CHG_PROPERTY);
		}
	}

	@Override
	public Store getCopy() {
		Store dest = new Store();
		dest.copy(this);
		return dest;
	}

	/**
	 * The name, label, attributes, flag and UFI setting are copied before clearAll, which leaves
	 * them untouched. One helper is shared by every getCopy call of this copy.
	 */
	private void copy(Store src) {
		_name = src.getName();
		_label = src.getLabel();
		if (src.getAttributes() != null) {
			_attributes = new TreeMap<String, String>(src.getAttributes());
		}
		_flag = src.getFlag();
		_bPropertyUFIWithout = src._bPropertyUFIWithout;
		clearAll();
		CopyUtility helper = new CopyUtility.Default();
		for (Parameter param : src.getParameters().values()) {
			Parameter dest = param.getCopy(helper, this);
			_parameters.put(dest.getName(), dest);
		}
		for (MarkStore markov : src.getMarkovs().values()) {
			MarkStore dest = markov.getCopy(helper, this);
			_markovs.put(dest.getName(), dest);
		}
		for (Node node : src.getNodes()) {
			Node dest = node.getCopy(helper, this);
			_nodes.put(dest.getID(), dest);
		}
		// clearAll reset the counter, so it is restored after the nodes keep their source IDs. New
		// IDs then cannot collide with them.
		_nextNode = src._nextNode;
		for (Node var : src.getVariables().values()) {
			Node dest = var.getCopy(helper, this);
			_variables.put(dest.getName(), dest);
		}
		_countLeaves = src._countLeaves;
		for (CCF ccf : src.getCCFs().values()) {
			CCF dest = ccf.getCopy(helper, this);
			_ccfs.put(dest.getName(), dest);
		}
		// Cached values of the copies are cleared. Only the mission time value is carried over.
		clearValueMarkovs();
		clearValueExpressions();
		_missionTime.setTime(src.getExpressionMissionTime().getValue());
	}

	//
	// Traitements pour la Formula
	//
	@Override
	public Map<String, Node> getVariables() {
		// The read-only view follows later changes to the store.
		return Collections.unmodifiableMap(_variables);
	}

	public Collection<Node> getNodes() {
		return Collections.unmodifiableCollection(_nodes.values());
	}

	/**
	 * An unchanged name succeeds without doing anything. The rename fails if the new name is
	 * taken, or if the map holds another object under the old name.
	 */
	public boolean renameVariable(AlbiNode node, String newName) {
		if (node.getType() != AlbiNode.Type.VAR) {
			return false;
		}
		String oldName = node.getName();
		if (oldName.equals(newName)) {
			return true; // On ne fait rien
		}
		Node nodeNewName = _variables.get(newName);
		if (nodeNewName != null) {
			return false;
		}
		Node curNode = _variables.get(oldName);
		if (curNode != node) {
			// Cela ne devrait jamais arriver la variable à changer est inconnue
			return false;
		}
		_variables.remove(oldName);
		curNode.setName(newName);
		_variables.put(newName, curNode);
		return true;
	}

	/**
	 * Returns null on success, or the first name that clashes. Nothing in the map changes before
	 * both checks pass, though flags are already rewritten. Renamed variables keep flag 1
	 * afterwards.
	 */
	public String renameVariables(Map<AlbiNode, String> renames) {
		for (Node var : _variables.values()) {
			var.setFlag(0);
		}

		// On ajoute dans un tableau tous les nodes pour lesquels il y a un
		// renommage.
		HashMap<String, AlbiNode> dico = new HashMap<String, AlbiNode>();
		for (Map.Entry<AlbiNode, String> entry : renames.entrySet()) {
			if (entry.getKey().getType() != AlbiNode.Type.VAR) {
				throw new IllegalArgumentException("Mauvais type pour le node :" + entry.getKey().toString());
			} else if (!(entry.getKey() instanceof Node)) {
				throw new IllegalArgumentException("Mauvaise implementation pour le node :" + entry.getKey().toString());
			}

			// Le nouveau nom n'est pas unique entre ceux à changer
			if (dico.containsKey(entry.getValue())) {
				return entry.getValue();
			}

			dico.put(entry.getValue(), entry.getKey());
			// Flag 1 marks a variable as being renamed. Its current name may then be reused by
			// another entry of the same batch.
			entry.getKey().setFlag(1);
		}

		// on regarde si toutes les variables qui sont à changer de nom n'ont pas déjà ce nom.
		for (Node var : _variables.values()) {
			if (var.getFlag() == 1) {
				continue;
			}
			// A variable that stays under its name blocks any new name equal to it.
			if (dico.containsKey(var.getName())) {
				return var.getName();
			}
		}
		// On peut renommer tout les nodes
		for (Map.Entry<AlbiNode, String> entry : renames.entrySet()) {
			// All old names are removed before any new name is put, so swaps work. For a→b and
			// b→a, putting first would overwrite one entry.
			_variables.remove(entry.getKey().getName());
		}
		for (Map.Entry<AlbiNode, String> entry : renames.entrySet()) {
			Node node = (Node) entry.getKey();
			String name = entry.getValue();
			node.setName(name);
			_variables.put(name, node);
		}
		return null;
	}

	/**
	 * Crée un node 
	 * 
	 * @param name nom de la variable
	 * @return le node créé ou null si la variable existe déjà
	 */
	public Node createVariable(String name) {
		Node node = _variables.get(name);
		if (node != null) {
			return null;
		}
		// A new variable has no children, so it counts as a leaf until assignDefinition gives it a
		// definition.
		node = new Node(name);
		node.setID(_nextNode++);
		_nodes.put(node.getID(), node);
		_variables.put(name, node);
		_countLeaves++;
		return node;

	}

	/**
     * find, or if unmatched create, the variable with the given name.
     *
     * @param name the variable name.
     */
	public Node findOrCreateVariable(String name) {
		Node node = null;
		try {
			node = _variables.get(name);
			if (node == null) {
				node = new Node(name);
				node.setID(_nextNode++);
				_nodes.put(node.getID(), node);
				_variables.put(name, node);
				_countLeaves++;
			}
		} catch (Exception e) {
			Resources.LOGGER.log(Level.WARNING, "Error creating variable " + name, e);
		}
		return node;
	}

	/**
	 * Supprime un node s'il n'a ni parent ni fils
	 * @param node node à supprimer
	 * @return true si le node a été supprimé
	 */
	public boolean removeVariable(Node node) {
		// Only a node with no parent and no child can be removed. Such a node counts as a leaf, so
		// the leaf count drops.
		if (node.getParentsNumber() > 0) {
			return false;
		}
		if (node.getChildrenNumber() > 0) {
			return false;
		}
		_variables.remove(node.getName());
		_nodes.remove(node.getID());
		_countLeaves--;
		return true;
	}

	/**
	 * Affecte toutes les lois contenues dans la liste aux variables dont le nom est contenu dans la liste
	 * @param variables
	 * @param law Expression qui sera clonée pour affecter chaque variable
	 * @param hError gestionnaire d'erreurs
	 */
	public void setVariablesDistribution(Collection<String> variables, Expression law, AlbiErrorHandler hError) {
		// A null law is ignored. A law with parameters is not verified here. Each leaf gets its
		// own clone, so later edits to one leaf's law leave the others alone.
		if (law == null) {
			return;
		}
		if (!law.withParameters()) {
			law.verify(hError, new AlbiProperties.Default());
		}
		try {
			for (String id : variables) {
				// On vérifie si le nom de la variable qui est à affecter existe
				Node araliaNode = _variables.get(id);
				if (araliaNode == null) {
					hError.addError(new SemanticError(id, "Variable's name unknown", false));
				} else if (!araliaNode.isLeaf()) {
					// On teste aussi si c'est une feuille
					hError.addError(new SemanticError(id, "This variable is not a leaf", true));
				} else {
					// On clone la loi à affecter afin qu'il n'y ait pas de conflit lors des futures manipulations de la loi
					araliaNode.setDistribution(law.clone());
				}
			}
			fireDataChanged(AlbiStoreUser.Type.CHG_DISTRIBUTION);
		} catch (CloneNotSupportedException exc) {
			exc.printStackTrace();
		}
	}

	public void setVariablesAttribute(Collection<String> ids, String name, String value, AlbiErrorHandler hError) {
		for (String id : ids) {
			AlbiData data = getVariable(id);
			if (data == null) {
				hError.addError(new SemanticError(id, "Variable's name unknown", false));
			} else {
				data.addAttribute(name, value);
			}
		}
		fireDataChanged(AlbiStoreUser.Type.CHG_ATTRIBUTE);
	}

	/**
	 * Affecte un paramètre au modèle
	 * @param parameter nom
	 * @param value paramètre
	 */
	public void setParameter(String parameter, Parameter value) {
		_parameters.put(parameter, value);
		fireDataChanged(AlbiStoreUser.Type.CHG_PARAMETER);
	}

	public void changeParameterValue(Parameter param, Expression expression) {
		param.setValue(expression);
		fireDataChanged(AlbiStoreUser.Type.CHG_PARAMETER);
	}

	public boolean renameParameter(AlbiParameter param, String newName) {
		String oldName = param.getName();
		if (oldName.equals(newName)) {
			return true; // On ne fait rien
		}
		Parameter paramNewName = _parameters.get(newName);
		if (paramNewName != null) {
			return false;
		}
		Parameter curParam = _parameters.get(oldName);
		if (curParam != param) {
			// Cela ne devrait jamais arriver si le paramètre à changer est inconnue
			return false;
		}
		_parameters.remove(oldName);
		curParam.setName(newName);
		_parameters.put(newName, curParam);
		return true;
	}

	public String renameParameters(Map<AlbiParameter, String> renames) {
		for (Parameter param : _parameters.values()) {
			param.setFlag(0);
		}
		// On ajoute dans un tableau tous les paramètres pour lesquels il y a un
		// renommage.
		HashMap<String, AlbiParameter> dico = new HashMap<String, AlbiParameter>();
		for (Map.Entry<AlbiParameter, String> entry : renames.entrySet()) {
			if (!(entry.getKey() instanceof Parameter)) {
				throw new IllegalArgumentException("Mauvaise implementation pour le parametre :"
						+ entry.getKey().toString());
			}
			// Le nouveau nom n'est pas unique entre ceux à changer
			if (dico.containsKey(entry.getValue())) {
				return entry.getValue();
			}

			dico.put(entry.getValue(), entry.getKey());
			entry.getKey().setFlag(1);
		}

		// on regarde si toutes les variables qui sont à changer de nom n'ont pas déjà ce nom.
		for (Parameter param : _parameters.values()) {
			if (param.getFlag() == 1) {
				continue;
			}
			if (dico.containsKey(param.getName())) {
				return param.getName();
			}
		}

		// On peut renommer tout les paramètres
		for (Map.Entry<AlbiParameter, String> entry : renames.entrySet()) {
			_parameters.remove(entry.getKey().getName());
		}
		for (Map.Entry<AlbiParameter, String> entry : renames.entrySet()) {
			Parameter param = (Parameter) entry.getKey();
			String name = entry.getValue();
			param.setName(name);
			_parameters.put(name, param);
		}
		return null;
	}

	public boolean removeParameter(AlbiParameter param) {
		Parameter curParam = _parameters.get(param.getName());
		if (curParam == null) {
			return false;
		}
		if (curParam != param) {
			return false;
		}
		_parameters.remove(param.getName());
		return true;
	}

	public void setParametersAttribute(Collection<String> ids, String name, String value, AlbiErrorHandler hError) {
		for (String id : ids) {
			AlbiData data = getParameter(id);
			if (data == null) {
				hError.addError(new SemanticError(id, "Parameter's name unknown", false));
			} else {
				data.addAttribute(name, value);
			}
		}
		fireDataChanged(AlbiStoreUser.Type.CHG_ATTRIBUTE);
	}

	/**
	 * Retourne un paramètre du modèle<br>
	 * Peut être null si le paramètre n'existe pas
	 * @param name nom du paramètre
	 * @return le paramètre
	 */
	@Override
	public Parameter getParameter(String name) {
		return _parameters.get(name);
	}

	@Override
	public Map<String, Parameter> getParameters() {
		return Collections.unmodifiableMap(_parameters);
	}

	@Override
	public Expression getExpressionMissionTime() {
		return _missionTime;
	}

	@Override
	public void setTime(double time) {
		// An equal time does nothing. Only expression values are cleared; Markov values are not.
		// CHG_TIME keeps the unreliable-times cache.
		if (_missionTime.getValue() == time) {
			return;
		}
		clearValueExpressions();
		_missionTime.setTime(time);
		fireDataChanged(AlbiStoreUser.Type.CHG_TIME);
	}

	/**
	 * Leaf laws and Markov values are cleared, but parameter values are kept.
	 */
	public void changeParameters() {
		for (Node var : _variables.values()) {
			if (var.isLeaf()) {
				AlbiExpression expr = var.getDistribution();
				if (expr != null) {
					expr.clearValue();
				}
			}
		}
		clearValueMarkovs();
		fireDataChanged(AlbiStoreUser.Type.CHG_PARAMETER);
	}

	protected void clearValueExpressions() {
		for (Parameter param : _parameters.values()) {
			param.clearValue();
		}
		// Evaluation des feuilles
		for (Node var : _variables.values()) {
			if (var.isLeaf()) {
				AlbiExpression expr = var.getDistribution();
				if (expr != null) {
					expr.clearValue();
				}
			}
		}
	}

	protected void clearValueMarkovs() {
		for (MarkStore markov : _markovs.values()) {
			markov.clearValue();
		}
	}

	public void setMarkov(String name, MarkStore markov) {
		_markovs.put(name, markov);
	}

	@Override
	public MarkStore getMarkov(String name) {
		return _markovs.get(name);
	}

	@Override
	public Map<String, MarkStore> getMarkovs() {
		return Collections.unmodifiableMap(_markovs);
	}

	public void setCCF(String name, CCF ccf) {
		_ccfs.put(name, ccf);
	}

	@Override
	public CCF getCCF(String name) {
		return _ccfs.get(name);
	}

	@Override
	public Map<String, CCF> getCCFs() {
		return Collections.unmodifiableMap(_ccfs);
	}

	public boolean renameCCF(AlbiCCF ccf, String newName) {
		String oldName = ccf.getName();
		if (oldName.equals(newName)) {
			return true; // On ne fait rien
		}
		CCF ccfNewName = _ccfs.get(newName);
		if (ccfNewName != null) {
			return false;
		}
		CCF curCCF = _ccfs.get(oldName);
		if (curCCF != ccf) {
			// Cela ne devrait jamais arriver le CCF à changer est inconnue
			return false;
		}
		_ccfs.remove(oldName);
		curCCF.setName(newName);
		_ccfs.put(newName, curCCF);
		return true;
	}

	public String renameCCFs(Map<AlbiCCF, String> renames) {
		for (CCF ccf : _ccfs.values()) {
			ccf.setFlag(0);
		}
		// On ajoute dans un tableau tous les ccf pour lesquels il y a un
		// renommage.
		HashMap<String, AlbiCCF> dico = new HashMap<String, AlbiCCF>();
		for (Map.Entry<AlbiCCF, String> entry : renames.entrySet()) {
			if (!(entry.getKey() instanceof CCF)) {
				throw new IllegalArgumentException("Mauvaise implementation pour le parametre :"
						+ entry.getKey().toString());
			}

			// Le nouveau nom n'est pas unique entre ceux à changer
			if (dico.containsKey(entry.getValue())) {
				return entry.getValue();
			}

			dico.put(entry.getValue(), entry.getKey());
			entry.getKey().setFlag(1);
		}

		// on regarde si tous les CCF qui sont à changer de nom n'ont pas déjà ce nom.
		for (CCF ccf : _ccfs.values()) {
			if (ccf.getFlag() == 1) {
				continue;
			}
			if (dico.containsKey(ccf.getName())) {
				return ccf.getName();
			}
		}

		// On peut renommer tout
		for (Map.Entry<AlbiCCF, String> entry : renames.entrySet()) {
			_ccfs.remove(entry.getKey().getName());
		}
		for (Map.Entry<AlbiCCF, String> entry : renames.entrySet()) {
			CCF ccf = (CCF) entry.getKey();
			String name = entry.getValue();
			ccf.setName(name);
			_ccfs.put(name, ccf);
		}
		return null;
	}

	/**
	 * Method to verify the validity of the CCF
	 * @param hError gestionnaire d'erreurs
	 * @return true if the verification is executed succesfully
	 */
	private boolean verifyCCFs(AlbiErrorHandler hError) {
		// Success means this call added no error to the handler. Errors already in it do not
		// count.
		final int nbrError = hError.getNbrError();

		// On met le flag à zéro pour tous les Nodes
		setFlag(0);

		for (CCF ccf : _ccfs.values()) {
			for (AlbiNode evt : ccf.getMembers()) {
				if (evt.getFlag() != 0) {
					hError.addError(new SemanticError(evt.getName(), Resources.formatMsg("CCF_EVENT_IN_TWO_SET",
							evt.getName()), false));
				}
				// On met à 1 le flag de tous les événements
				evt.setFlag(1);
				if (!evt.isLeaf()) {
					hError.addError(new SemanticError(evt.getName(), Resources.formatMsg("CCF_EVENT_IS_NOT_EVENT",
							evt.getName()), false));
				}
			}
		}
		for (CCF ccf : _ccfs.values()) {
			ccf.verify(hError, true);
			switch (ccf.getModel()) {
			case BETA:
			case BETAMod:
			case BFR:
			case SHOCKMODEL:
				// Pas de contrôle pour ces modèles
				break;
			default:
				// Every other model needs one factor per member level. Three members need a last
				// level factor of 3.
				if (ccf.getFactors().isEmpty())
					break;
				int lastLevel = ccf.getModelLastLevelFactor();
				// Dans le cas de Beta, BFR et ShockModel on n'a pas ce contrôle
				if (lastLevel != ccf.getMembers().size()) {
					hError.addError(new SemanticError(ccf.getName(), Resources.formatMsg("CCF_INCOMPATIBLE_NUMBER_FACTOR",
							ccf.getName()), false));
				}
			}

			// On teste si toutes les lois des événements membres du CCF sont identiques
			if ((ccf.getModel() == AlbiCCF.Type.BFR) || (ccf.getModel() == AlbiCCF.Type.SHOCKMODEL)) {
				// Dans le cas de BFR et le ShockModel, les lois sont différentes
				for (AlbiNode evt : ccf.getMembers()) {
					AlbiExpression distrib = evt.getDistribution();
					if (distrib == null) {
						hError.addError(new SemanticError(evt.getName(), Resources.formatMsg("MSG_NO_DISTRIBUTION",
								evt.getName()), true));
					}
				}
			} else {
				for (AlbiNode evt : ccf.getMembers()) {
					AlbiExpression distrib = evt.getDistribution();
					if (distrib != null) {
						if (!distrib.equals(ccf.getDistribution(AlbiCCF.TypeOfDistribution.DEFAULT))) {
							hError.addError(new SemanticError(evt.getName(), Resources.formatMsg(
									"CCF_DISTRIB_EVENT_NOT_EQUAL", ccf.getName(), evt.getName()), true));
						}
					}
				}
			}
		}

		return nbrError == hError.getNbrError();
	}

	@Override
	public Collection<AlbiCCF.Event> expandAllCCF(AlbiErrorHandler hError, AlbiProperties props) {
		// Returns null on any verification error. After expansion the CCFs are removed, so a
		// second call expands nothing.
		if (!verifyCCFs(hError)) {
			return null;
		} else {
			Collection<AlbiCCF.Event> result = new ArrayList<AlbiCCF.Event>();
			for (CCF ccf : _ccfs.values()) {
				ccf.expand(this, result, props);
			}
			// The CCFs are cleared here, after every one has been expanded into the result.
			_ccfs.clear();
			return result;
		}
	}

	/**
	 * Affecte aux CCFs la propriété avec le nom et la valeur
	 * @param ids noms des CCFs
	 * @param name nom de la propriété
	 * @param value valeur de la propriété
	 * @param hError gestionnaire d'erreurs
	 */
	public void setCCFsAttribute(Collection<String> ids, String name, String value, AlbiErrorHandler hError) {
		for (String id : ids) {
			AlbiData data = getCCF(id);
			if (data == null) {
				hError.addError(new SemanticError(id, "CCF's name unknown", false));
			} else {
				data.addAttribute(name, value);
			}
		}
		fireDataChanged(AlbiStoreUser.Type.CHG_ATTRIBUTE);
	}

	Node _cstNodeTrue = null;

	public synchronized Node createTrue() {
		// The TRUE node is created once and then shared by every caller.
		if (_cstNodeTrue == null) {
			Node node = new Node(AlbiNode.Type.TRUE);
			node.setID(_nextNode++);
			_nodes.put(node.getID(), node);
			_cstNodeTrue = node;
		}
		return _cstNodeTrue;
	}

	Node _cstNodeFalse = null;

	public synchronized Node createFalse() {
		// The FALSE node is created once and then shared by every caller.
		if (_cstNodeFalse == null) {
			Node node = new Node(AlbiNode.Type.FALSE);
			node.setID(_nextNode++);
			_nodes.put(node.getID(), node);
			_cstNodeFalse = node;
		}
		return _cstNodeFalse;
	}

	public Node createGate(AlbiNode.Type type, List<Node> children) {
		// These two need bound attributes, so they must go through createAtLeast or
		// createCardinality.
		if ((type == AlbiNode.Type.ATLEAST) || (type == AlbiNode.Type.CARDINALITY)) {
			// Ce ne sont pas des portes générique
			throw new IllegalArgumentException();
		}
		return assignAndPut(children, new Node(type));
	}

	public Node createAnd(List<Node> children) {
		return createGate(AlbiNode.Type.AND, children);
	}

	public Node createNAnd(List<Node> children) {
		return createGate(AlbiNode.Type.NAND, children);
	}

	public Node createOr(List<Node> children) {
		return createGate(AlbiNode.Type.OR, children);
	}

	public Node createNOr(List<Node> children) {
		return createGate(AlbiNode.Type.NOR, children);
	}

	public Node createImply(List<Node> children) {
		return createGate(AlbiNode.Type.IMPLY, children);
	}

	public Node createXor(List<Node> children) {
		return createGate(AlbiNode.Type.XOR, children);
	}

	public Node createIte(List<Node> children) {
		return createGate(AlbiNode.Type.ITE, children);
	}

	public Node createIff(List<Node> children) {
		return createGate(AlbiNode.Type.IFF, children);
	}

	public Node createAtLeast(List<Node> children, int k) {
		Node node = new Node(AlbiNode.Type.ATLEAST);
		node.addAttribute("'AtLeast@Albizia'", Integer.toString(k));
		return assignAndPut(children, node);
	}

	public Node createCardinality(List<Node> children, int k, int j) {
		Node node = new Node(AlbiNode.Type.CARDINALITY);
		node.addAttribute("'AtLeast@Albizia'", Integer.toString(k));
		node.addAttribute("'AtMost@Albizia'", Integer.toString(j));
		return assignAndPut(children, node);
	}

	public Node createExists(List<Node> children) {
		Node node = new Node(AlbiNode.Type.EXISTS);
		return assignAndPut(children, node);
	}

	public Node createForAll(List<Node> children) {
		Node node = new Node(AlbiNode.Type.FORALL);
		return assignAndPut(children, node);
	}

	public Node createCofactor(List<Node> children) {
		Node node = new Node(AlbiNode.Type.COFACTOR);
		return assignAndPut(children, node);
	}

	public Node createMinus(List<Node> children) {
		Node node = new Node(AlbiNode.Type.NOT);
		return assignAndPut(children, node);
	}

	/**
	 * Gestion des liens des nodes.
	 * 
	 * Il suffit juste d'ajouter les nodes aux bons endroits.
	 * Ne vérifie pas les cycles du dagnode.
	 * Ne fait pas d'intégration.
	 * 
	 * @param parent
	 * @param child
	 */
	private void addChildToParent(Node parent, Node child) {
		parent.addChild(child);
		child.addParent(parent);
	}

	/**
	 * Permet de remettre à 0 le flag d'un nœud et de tous ses fils
	 * 
	 * @param current
	 */
	private void resetFlag(Node current) {
		// Stops at nodes already at 0. It therefore undoes only the marks left by
		// findLoopBeforeAssignation, which started from all zeros.
		if (current.getFlag() == 0) {
			return;
		}
		current.setFlag(0);
		if (current.getChildrenNumber() > 0) {
			for (Node child : current.getChildren()) {
				resetFlag(child);
			}
		}
	}

	/**
	 * Effectue la deréférence les fils.
	 */
	private void derefChildren(Node parent) {
		if (parent.getChildrenNumber() > 0) {
			for (Node child : parent.getChildren()) {
				// Unnamed gates below the parent are unlinked recursively. VAR nodes keep their
				// own children and only lose the back link to this parent.
				if (child.getType() != AlbiNode.Type.VAR) {
					derefChildren(child);
				}
				child.getParents().remove(parent);
			}
			parent.getChildren().clear();
		}
	}

	private boolean findLoopBeforeAssignation(Node current, Node finding) {
		if (current == finding) {
			return true;
		}
		if (current.getFlag() > 0) {
			// Le node a déjà été visité, on n'a pas à le recalculer
			return false;
		}
		// On déclare le child comme étant visité.
		current.setFlag(1);

		// On va chercher tout les enfants des enfants
		if (current.getChildrenNumber() > 0) {
			for (Node child : current.getChildren()) {
				if (findLoopBeforeAssignation(child, finding)) {
					return true;
				}
			}
		}
		return false;

	}

	/**
	 * Assigner un nœud à un parent s'il n'y a pas de boucle
	 *
	 * @param parent Le parent
	 * @param child l'élément à rattacher au parent
	 * @return <b>true</b> si l'assignation s'est bien passée<br>
	 *         <b>false</b> si l'assignation s'est mal passée.
	 */
	public boolean assignDefinition(Node parent, Node child) {
		// A node with no children counts as a leaf, so its first definition turns it into a gate
		// and lowers the leaf count. A later definition first unlinks the old children. A null
		// definition leaves the node a leaf, counted again.
		if (child != null) {
			// Vérification que le nœud fils ne contient pas déjà le parent
			// Va également marquer les nœud visité.
			boolean withLoop = findLoopBeforeAssignation(child, parent);
			// On remet à zéro le flag de tous les enfants
			resetFlag(child);
			if (withLoop) {
				return false;
			}
		}
		if (parent.getChildrenNumber() == 0) {
			//C'est la première affectation.
			_countLeaves--;
		} else {
			// On remet à zéro les liens du parent
			derefChildren(parent);
		}
		if (child != null) {
			addChildToParent(parent, child);
		} else {
			_countLeaves++;
		}
		// Listeners are notified even when child is null and only the old links were removed.
		fireDataChanged(AlbiStoreUser.Type.CHG_FORMULA);
		return true;
	}

	/**
	 * Assigne les fils à un node<br>
	 * Ajoute le nouveau node au network
	 * @param children fils du node
	 * @param node node à ajouter
	 * @return Node créé
	 */
	private Node assignAndPut(List<Node> children, Node node) {
		// Children are linked before the node gets its ID. The node goes into _nodes but never
		// into _variables, so it stays unnamed.
		for (Node child : children) {
			addChildToParent(node, child);
		}
		node.setID(_nextNode++);
		_nodes.put(node.getID(), node);
		fireDataChanged(AlbiStoreUser.Type.CHG_FORMULA);
		return node;
	}

	@SuppressWarnings("deprecation")
	private Parser createParser(Format format, String locator, AlbiErrorHandler error) {
		Parser parser = null;
		switch (format) {
		case ARALIA:
		case SIMTREE21:
			parser = new ParserDag(this, locator, error, format);
			break;
		case CECILIA_ARB:
			parser = new ParserArb(this, locator, error);
			break;
		case CECILIA_DEF:
			parser = new ParserDef(this, locator, error);
			break;
		case CECILIA_XML:
			parser = new ParserCecilia(this, locator, error);
			break;
		case FT10:
			parser = new ParserFTPlus(this, locator, error);
			break;
		case OPENPSA:
		case OPENPSA_ALBI:
		case OPENPSA_AW:
		case OPENPSA_AA:
		case OPENPSA_XFTA:
			parser = new ParserOPSA(this, locator, error, format);
			break;
		case FT9:
			parser = new ParserFT9(this, locator, error);
			break;
		case RAMCO:
			parser = new ParserRAMCo(this, locator, error);
			break;
		case CAFTA:
			parser = new ParserCafta(this, locator, error);
			break;
		case ITK:
			parser = new ParserITK(this, locator, error);
			break;
		case AIRBUS:
			parser = new ParserAirbusTree(this, locator, error);
			break;
		default:
			break;
		}
		if (parser == null) {
			error.addError(new AlbiError() {
				@Override
				public boolean isWarning() {
					return false;
				}

				@Override
				public String getMessag() {
					return "Format inconnu " + format.toString();
				}

				@Override
				public String getCurrent() {
					return null;
				}
			});
		}
		return parser;
	}

	@Override
	public boolean loadStream(Format format, Reader reader, String locator, AlbiErrorHandler error) {
		Parser parser = createParser(format, locator, error);
		if (parser == null) {
			return false;
		}
		boolean result = parser.parse(reader);
		// A parse that succeeds still reports false if verification leaves anything in the
		// handler. The store is cleared only when the handler holds errors; otherwise cached
		// values are reset.
		if (result) {
			verify(error);
			if (!error.isEmpty()) {
				result = false;
			}
		}
		if (error.withError()) {
			clearAll();
		} else {
			clearValueMarkovs();
			clearValueExpressions();
		}
		return result;
	}

	@Override
	public boolean loadStream(Format format, InputStream input, String locator, AlbiErrorHandler error) {
		Parser parser = createParser(format, locator, error);
		if (parser == null) {
			return false;
		}
		boolean result = parser.parse(input);
		if (result) {
			verify(error);
			if (!error.isEmpty()) {
				result = false;
			}
		}
		if (error.withError()) {
			clearAll();
		} else {
			clearValueMarkovs();
			clearValueExpressions();
		}
		return result;
	}

	@Override
	public boolean loadFile(Format format, File file, AlbiErrorHandler error) {
		Parser parser = createParser(format, file.getAbsolutePath(), error);
		if (parser == null) {
			return false;
		}
		boolean result = parser.parse(file);
		if (result) {
			verify(error);
			if (!error.isEmpty()) {
				result = false;
			}
		}
		if (error.withError()) {
			clearAll();
		} else {
			clearValueMarkovs();
			clearValueExpressions();
		}
		return result;
	}

	@Override
	@Deprecated
	public boolean loadFile(Format format, File file) {
		AlbiErrorHandler errorHandler = new AlbiErrorHandler();
		boolean result = false;
		Reader reader = null;
		try {
			reader = new FileReader(file);
			Resources.LOGGER.fine("Lecture de '" + file.getPath() + "' .");
			result = loadStream(format, reader, file.getAbsolutePath(), errorHandler);
		} catch (FileNotFoundException fnf) {
			Resources.LOGGER.log(Level.WARNING, "Le fichier " + file.getPath() + " est introuvable.", fnf);
			errorHandler.addError(new Parser.ParseException(fnf, file.getPath(), -1));
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					Resources.LOGGER.log(Level.FINE, "Exception during close stream", e);
				}
			}
		}
		// The deprecated form prints each error to standard error instead of returning the
		// handler.
		if (!result) {
			System.err.println("Error during read file '" + file.getPath() + "'");
		}
		for (AlbiError error : errorHandler) {
			System.err.printf("%s:%d:%s", error.isWarning() ? "Warning" : "Error  ", error instanceof AlbiErrorParser ? ((AlbiErrorParser) error).getLine() : -1, error.getMessag());
		}
		return result;
	}

	public Object loadStreamSpecific(Format format, Reader stream, String locator, AlbiErrorHandler error, short type) {
		Object result = null;
		if (format == Format.ARALIA) {
			AraliaParser parse = new AraliaParser(stream, this, type);
			parse.setErrorHandler(locator, error);
			try {
				parse.parse();
				// On retourne le résultat uniquement s'il n'y pas d'erreur.
				if (!error.withError()) {
					result = parse._result;
				}
			} catch (Exception e) {
				error.addError(new Parser.ParseException(e, locator, parse.getCurrentLine()));
				Resources.LOGGER.log(Level.WARNING, "Line " + parse.getCurrentLine() + " : Internal parser error [" + e.getMessage() + "]", e);
				clearAll();
			}
		}
		return result;
	}

	/**
	 * Contrôle la validité des modèles
	 * @param hError gestionnaire d'erreurs
	 */
	public void verify(AlbiErrorHandler hError) {
		for (CCF ccf : _ccfs.values()) {
			ccf.verify(hError, false);
		}
	}

	private String getEncoding() {
		return System.getProperty(Resources.PROP_ENCODING, "UTF-8");
	}

	@Override
	@Deprecated
	public void saveFile(Format format, String filename) throws IOException {
		AlbiErrorHandler errorHandler = new AlbiErrorHandler();
		saveFile(format, filename, errorHandler);
		for (AlbiError error : errorHandler) {
			System.err.printf("%s:%d:%s", error.isWarning() ? "Warning" : "Error  ", error instanceof AlbiErrorParser ? ((AlbiErrorParser) error).getLine() : -1, error.getMessag());
		}
	}

	@Override
	public void saveFile(Format format, String filename, AlbiErrorHandler errorHandler) throws IOException {
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(filename);
			saveStream(format, errorHandler, stream, getEncoding());
			if (format != Format.FT9) {
				stream.flush();
				stream.close();
			}
		} catch (IOException ioe) {
			if (stream != null) {
				stream.close();
			}
			throw ioe;
		}
	}

	@Override
	public void saveStream(Format format, AlbiErrorHandler error, OutputStream stream, String encoding)
			throws IOException {
		if (format == Format.ARALIA) {
			// The writer is flushed, not closed, so the caller's stream stays open.
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(stream, encoding));
			printDAGNodes(bw);
			bw.flush();
		} else {
			Printer printer = null;
			switch (format) {
			case SIMTREE21:
				printer = new PrinterSimTree21(error, this);
				break;
			case OPENPSA:
			case OPENPSA_AA:
				printer = new PrinterOPSA(error).setStore(this);
				break;
			case OPENPSA_ALBI:
				printer = new PrinterOPSAlbizia(error).setStore(this);
				break;
			case OPENPSA_XFTA:
				printer = new PrinterXFTA(error).setStore(this);
				break;
			case FT9:
				printer = new PrinterFT9x(error, this);
				break;
			default:
				throw new IOException();
			}
			printer.print(stream, encoding);
		}
	}

	@Override
	public void save(AlbiStore.Format format, AlbiErrorHandler error, Appendable output) throws IOException {
		if (format == AlbiStore.Format.ARALIA) {
			printDAGNodes(output);
		} else {
			Printer printer = null;
			switch (format) {
			case SIMTREE21:
				printer = new PrinterSimTree21(error, this);
				break;
			case OPENPSA:
			case OPENPSA_AA:
				printer = new PrinterOPSA(error);
				break;
			case OPENPSA_ALBI:
				printer = new PrinterOPSAlbizia(error);
				break;
			case OPENPSA_XFTA:
				printer = new PrinterXFTA(error);
				break;
			default:
				throw new IOException();
			}
			// Only PrinterOPSA instances get the store and a fixed UTF-8 encoding here. SimTree21
			// got the store in its constructor.
			if (printer instanceof PrinterOPSA) {
				((PrinterOPSA) printer).setEncoding("UTF-8");
				((PrinterOPSA) printer).setStore(this);
			}
			printer.print(output);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(1024);
		try {
			printDAGNodes(sb);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	public void printDAGNodes(Appendable out) throws IOException {
		// Output order is gates, then parameters, then leaves, then CCFs.
		for (Node node : _variables.values()) {
			// on ne sort que les portes qui contiennent donc des fils
			if (node.isLeaf()) {
				continue;
			}
			node.printDAG(out);
		}
		// on sort tous les paramètres
		for (Parameter param : _parameters.values()) {
			param.printDAG(out, false);
		}
		// On ne sort que les feuilles
		for (Node node : _variables.values()) {
			if (!node.isLeaf()) {
				continue;
			}
			node.printDAG(out);
		}

		// On ne sort que les CCF
		for (CCF ccf : _ccfs.values()) {
			ccf.printDAG(out);
		}
	}

	public void printXMLNodes(Appendable out, PrinterOPSA printer) throws IOException {
		printer.setEncoding("UTF-8");
		printer.setStore(this);
		printer.print(out);
	}

	public void printStatistics(Appendable out) throws IOException {
		int nbrRoots = 0;
		int nbrLeaves = 0;
		int nbrGates = 0;
		for (Node node : _variables.values()) {
			if (node.isLeaf()) {
				nbrLeaves++;
			} else if (node.isRoot()) {
				nbrRoots++;
			} else {
				nbrGates++;
			}
		}
		out.append("/* Statistics\n");
		out.append("\tNodes : ");
		out.append(Integer.toString(_nodes.size()));
		out.append("\n");
		out.append("\tVariables : ");
		out.append(Integer.toString(_variables.size()));
		out.append("\n");
		out.append("\t\tRoots : ");
		out.append(Integer.toString(nbrRoots));
		out.append("\n");
		out.append("\t\tLeaves : ");
		out.append(Integer.toString(nbrLeaves));
		out.append("\n");
		out.append("\t\tGates : ");
		out.append(Integer.toString(nbrGates));
		out.append("\n");
		out.append(" */\n");
	}

	@Override
	public void convertExpression(Reader input, Format inputFormat, Writer output, Format outputFormat,
			AlbiErrorHandler hError) throws IOException {
		if (inputFormat != Format.ARALIA) {
			throw new IOException("Bad input format !");
		}
		if (outputFormat != Format.OPENPSA_ALBI) {
			throw new IOException("Bad output format !");
		}

		// Parser l'expression
		AlbiExpression distrib = (AlbiExpression) loadStreamSpecific(Format.ARALIA, input, "Internal-Expression",
				hError, (short) AraliaParser.START_EXPRESSION);
		if (hError.withError()) {
			throw new IOException("Error during parsing expression !");
		}

		// Imprimer l'expression;
		PrinterOPSAlbizia printer = new PrinterOPSAlbizia(hError);
		printer.setStore(this);
		printer.printExpression(output, distrib);
	}

	int _flag = 0;

	@Override
	public int getFlag() {
		return _flag;
	}

	@Override
	public void setFlag(int value) {
		// The flag reaches every node, leaf law and parameter. Markov chains and CCFs keep theirs.
		_flag = value;
		for (Node node : _nodes.values()) {
			node.setFlag(value);
			// On propage aussi le flag aux distributions des feuilles
			if (node.isLeaf() && (node.getDistribution() != null)) {
				node.getDistribution().setFlag(value, true);
			}
		}
		for (Parameter param : _parameters.values()) {
			param.setFlag(value, true);
		}
	}

	public List<Node> getRoots() {
		return getRoots(_variables.values());
	}

	public static List<Node> getRoots(Collection<Node> src) {
		List<Node> result = new ArrayList<Node>();
		for (Node node : src) {
			if (node.isRoot()) {
				result.add(node);
			}
		}
		return result;
	}

	public Collection<Node> getLeaves() {
		return getLeaves(_variables.values());
	}

	public static Collection<Node> getLeaves(Collection<Node> src) {
		List<Node> result = new ArrayList<Node>();
		for (Node node : src) {
			if (node.isLeaf()) {
				result.add(node);
			}
		}
		return result;
	}

	public Collection<Node> getGates() {
		return getGates(_variables.values());
	}

	public static Collection<Node> getGates(Collection<? extends AlbiNode> src) {
		List<Node> result = new ArrayList<Node>();
		for (AlbiNode node : src) {
			if (node.isGate()) {
				result.add((Node) node);
			}
		}
		return result;
	}

	/**
	 * Explore toutes les variables de la liste à partir des roots de la liste
	 * 
	 * @param src liste
	 * @return roots de toutes les variables de la liste
	 */
	public Collection<Node> getExploreRoots(Collection<Node> src) {
		setFlag(0);
		Node.FunctionTravelNode travelFct = new Node.FunctionTravelNode() {
			@Override
			public boolean onGo(Node node, Object userData) {
				// Est-ce possible d'avoir un node avec un status différent de 0 ?
				// Ca aurait été un node parsé 2 fois ???
				if (node.getFlag() != 0) {
					return false;
				}
				// Only named roots are collected. stopRecurse stops the climb above them, and flag
				// 1 marks nodes passed through.
				if (node.isRoot() && (node.getType() == AlbiNode.Type.VAR)) {
					node.setFlag(2);
					((Collection<Node>) userData).add(node);
					// On arrête d'explorer les parents.
					stopRecurse = true;
				} else {
					node.setFlag(1);
				}
				// On continue l'exploration
				return true;
			}
		};
		List<Node> result = new ArrayList<Node>();
		for (Node node : src) {
			node.travelToParents(travelFct, result);
		}
		return result;
	}

	static class FctTravelLeaves extends Node.FunctionTravelNode {
		@Override
		public boolean onGo(Node node, Object userData) {
			// Est-ce possible d'avoir un node avec un status différent de 0 ?
			// Ca aurait été un node parsé 2 fois ???
			if (node.getFlag() != 0) {
				return false;
			}
			// Stops at a VAR leaf. Flag 2 keeps a leaf reached twice from being added again.
			if (node.isLeaf() && (node.getType() == AlbiNode.Type.VAR)) {
				node.setFlag(2);
				((Collection<Node>) userData).add(node);
				return false;
			}
			node.setFlag(1);
			return true;
		}
	}

	public Collection<Node> getExploreLeaves(Collection<Node> src) {
		setFlag(0);
		Node.FunctionTravelNode travelFct = new FctTravelLeaves();
		List<Node> result = new ArrayList<Node>();
		for (Node node : src) {
			node.travelToChildren(travelFct, result);
		}
		return result;
	}

	class FctTravelAdjacent extends Node.FunctionTravelNode {
		boolean _init = true;
		boolean _loop = false;

		public FctTravelAdjacent() {
			this(false);
		}

		public FctTravelAdjacent(boolean loop) {
			_loop = loop;
		}

		@Override
		public boolean onGo(Node node, Object userData) {
			// The first node reached is the start node itself and is never collected. _init must
			// be set to true again before each start node.
			if (_init) {
				_init = false;
			} else {
				// VAR nodes are collected before the flag check, so a VAR reached along two paths
				// is added twice. Without loop, exploration stops at the first VAR met. With loop
				// it continues through it.
				if (node.getType() == AlbiNode.Type.VAR) {
					node.setFlag(2);
					((Collection<Node>) userData).add(node);
					return _loop;
				} else if (node.getFlag() != 0) {
					return false;
				} else {
					node.setFlag(1);
				}
			}
			return true;
		}
	}

	public Collection<Node> getExploreChildren(Collection<Node> src) {
		setFlag(0);
		FctTravelAdjacent travelFct = new FctTravelAdjacent();
		List<Node> result = new ArrayList<Node>();
		for (Node node : src) {
			travelFct._init = true;
			node.travelToChildren(travelFct, result);
		}
		return result;
	}

	public Collection<Node> getExploreParents(Collection<Node> src) {
		setFlag(0);
		FctTravelAdjacent travelFct = new FctTravelAdjacent();
		List<Node> result = new ArrayList<Node>();
		for (Node node : src) {
			travelFct._init = true;
			node.travelToParents(travelFct, result);
		}
		return result;
	}

	public Collection<Node> getExploreDescendants(Collection<Node> src) {
		setFlag(0);
		FctTravelAdjacent travelFct = new FctTravelAdjacent(true);
		List<Node> result = new ArrayList<Node>();
		for (Node node : src) {
			travelFct._init = true;
			node.travelToChildren(travelFct, result);
		}
		return result;
	}

	public Collection<Node> getExploreAncestors(Collection<Node> src) {
		setFlag(0);
		FctTravelAdjacent travelFct = new FctTravelAdjacent(true);
		List<Node> result = new ArrayList<Node>();
		for (Node node : src) {
			travelFct._init = true;
			node.travelToParents(travelFct, result);
		}
		return result;
	}

	/**
	 * Renvoie la feuille associée à l'indice
	 * @param indice
     * @return le noeud
	 */
	public Node getNodeForIndice(int indice) {
		// Indices start at 1, so index 1 is element 0. The leaves must have been indexed before
		// this call.
		Node node = (Node) _sortedLeaves.get(indice - 1);
		assert (node.getIndice() == indice);
		return node;
	}

	private void setSortedLeaves(List<? extends AlbiNode> sortedLeaves) {
		// Flags of the new list are cleared before the old leaves are marked. Swapping the two
		// steps would mark nothing as already indexed.
		for (AlbiNode node : sortedLeaves) {
			node.setFlag(0);
		}
		int indice = 1;
		// The capacity is one more than the leaves, leaving room for a NOT gate.
		if ((_sortedLeaves == null) || (_sortedLeaves.size() <= 0)) {
			_sortedLeaves = new ArrayList<AlbiNode>(sortedLeaves.size() + 1); // + porte not
		} else {
			// On utilise le flag pour le moment comme un simple boléen tout nœud suivant l'ensemble déjà indicé aura 1.
			int idx = _sortedLeaves.size() - 1;
			indice = _sortedLeaves.get(idx).getIndice() + 1;
			// An indexed leaf with an index below 1 is logged, and numbering restarts at 1.
			if (indice < 1) {
				Resources.LOGGER.severe("Bad last indice for leaf '"
						+ _sortedLeaves.get(_sortedLeaves.size() - 1).getName() + "' :" + (indice - 1));
				indice = 1;
			}
			while (idx >= 0) {
				_sortedLeaves.get(idx--).setFlag(1);
			}
		}
		boolean bChange = false;
		for (AlbiNode node : sortedLeaves) {
			if (node.getFlag() != 0) {
				continue;
			}
			bChange = true;
			_sortedLeaves.add(node);
			((Node) node).setIndice(indice++);
		}
		if (bChange) {
			fireDataChanged(AlbiStoreUser.Type.CHG_FORMULA);
		}
	}

	@Override
	public void clearIndex() {
		if (_sortedLeaves != null) {
			for (AlbiNode leaf : _sortedLeaves) {
				((Node) leaf).setIndice(-1);
			}
		}
		_sortedLeaves = null;
		fireDataChanged((AlbiStoreUser.Type.CHG_FORMULA));
	}

	@Override
	public boolean computeIndex(Indexing type, AlbiControlCompute ctrl) {
		// Returns false when no heuristic exists for the type or it produces no order.
		Heuristic h = HeuristicFactory.create(type, this);
		if (h == null) {
			return false;
		}
		List<? extends AlbiNode> sortedLeaves = h.computeIndex(ctrl);
		if (sortedLeaves == null) {
			return false;
		}
		setSortedLeaves(sortedLeaves);
		return true;
	}

	@Override
	public boolean computeIndex(Indexing type) {
		return computeIndex(type, new AlbiControlCompute() {
			@Override
			public void updateProgress(double progress) {
			}

			@Override
			public void startProgress() {
			}

			@Override
			public boolean requestStop() {
				return false;
			}
		});
	}

	@Override
	public List<? extends AlbiNode> getSortedLeaves() {
		if (_sortedLeaves == null) {
			// The capacity guesses that about half the variables are leaves.
			_sortedLeaves = new ArrayList<AlbiNode>(_variables.size() / 2);
		}
		// Indexing runs only while fewer leaves are indexed than the store counts. The DFS result
		// is appended to the existing order, never used to replace it.
		if (_sortedLeaves.size() < _countLeaves) {
			List<? extends AlbiNode> sortedLeaves = new HeuristicH1DFS(this).computeIndex(getRoots(), true);
			setSortedLeaves(sortedLeaves);
		}
		return Collections.unmodifiableList(_sortedLeaves);
	}

	@Override
	public List<? extends AlbiNode> getSortedLeaves(Collection<AlbiNode> roots) {
		if (_sortedLeaves == null) {
			_sortedLeaves = new ArrayList<AlbiNode>(_variables.size() / 2);
		}
		if (_sortedLeaves.size() < _countLeaves) {
			List<? extends AlbiNode> lRoots = null;
			if (roots instanceof List<?>) {
				lRoots = (List<AlbiNode>) roots;
			} else {
				lRoots = new ArrayList<AlbiNode>(roots);
			}
			List<? extends AlbiNode> sortedLeaves = new HeuristicH1DFS(this).computeIndex((List<Node>) lRoots, true);
			setSortedLeaves(sortedLeaves);
		}
		return Collections.unmodifiableList(_sortedLeaves);
	}

	public void shuffleAssociativeCommutativeOperators(Random random) {
		for (Node node : _nodes.values()) {
			node.shuffleAssociativeCommutativeOperators(random);
		}
		// Reordering operands invalidates the leaf index.
		clearIndex();
	}

	// Cache des instants de non-fiabilité calculés pour une racine
	class UnreliableData {
		private Set<Double> _times = null;
		private double _maxTime = -1;
	}

	Map<String, UnreliableData> _unreliableDataNode = null;

	// List de tout les instants utilisés lors du calcul de la probabilité du root
	public Set<Double> getUnreliableTimes(AlbiNode root, double maxTime) {
		if (_unreliableDataNode == null) {
			_unreliableDataNode = new HashMap<String, UnreliableData>();
		}
		// The cache key carries the current UFI-without setting as a "-" or "+" prefix. Times
		// computed with that setting on are never reused with it off, and the other way round.
		String rootName = (_bPropertyUFIWithout ? "-" : "+") + root.getName();
		UnreliableData unreliableData = _unreliableDataNode.get(rootName);
		if (unreliableData == null) {
			unreliableData = new UnreliableData();
			_unreliableDataNode.put(rootName, unreliableData);
		}
		// Times are rebuilt only when a larger horizon is asked for. A call with a smaller maxTime
		// gets the set built for the largest horizon so far, e.g. a call with 10 after one with 20
		// returns the times up to 20.
		if (unreliableData._maxTime < maxTime) {
			unreliableData._times = new TreeSet<Double>();
			// getExploreLeaves resets every node flag through setFlag(0), so no caller may keep
			// flags across this call.
			for (Node node : getExploreLeaves(Collections.singletonList((Node) root))) {
				if (!node.isLeaf()) {
					continue;
				}
				// With the property on, leaves given BDD flag 1 by setProperty are left out of the
				// times.
				if (_bPropertyUFIWithout && (node.getBddFlag() > 0)) {
					continue; // On ignore les noeud contributeurs pour l'exploration
				}
				Expression expr = node.getDistribution();
				if (expr != null) {
					expr.addUnreliableTimes(unreliableData._times, maxTime);
				}
			}
			unreliableData._maxTime = maxTime;
		}
		return unreliableData._times;
	}

	public void prepareCompute(SortedSet<Double> times, AlbiProperties props) {
		for (Node var : _variables.values()) {
			if (var.isLeaf()) {
				AlbiExpression expr = var.getDistribution();
				if (expr != null) {
					expr.prepareCompute(this, times, props);
				}
			}
		}
	}

	public void simulInitialisation() {
		for (Node node : _nodes.values()) {
			// Every node gets '\2' first. Leaf variables are then set to '\0', so only other nodes
			// keep '\2' before evaluation in _nodes order.
			node.setSimulValue(Node.SIMUL_UNDEF);
		}
		for (Node var : _variables.values()) {
			if (var.isLeaf()) {
				var.setSimulValue(Node.SIMUL_FALSE);
			}
		}
		for (Node node : _nodes.values()) {
			node.simulEval();
		}
	}

	@Override
	public Node getVariable(String name) {
		return _variables.get(name);
	}

}

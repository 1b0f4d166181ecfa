package com.draririo.albizia.parser.itemtoolkit.tablereader;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.parser.itemtoolkit.ConflictManager;
import com.draririo.albizia.parser.itemtoolkit.ITKException;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Store;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Class that read the gate table in ItemToolKit.
 * 
 */
public class ITKGateReader extends ITKNodeReader {

	//
	// Attributes

	/** Attribute set on the event that replaces a removed transfer gate */
	public static final String ATTR_ITK_TRANSFER_GATES = "ItemToolKit@TransferGates@Albizia'";

	/** Store the link between the systems and the gates (root of each system) */
	private Map<Integer, List<Node>> _mapIDSystemToGates;

	/** Get the name of a gate with the identification */
	private Map<Integer, String> _mapIDGateToName;

	/** Get the children of a gate from the identification */
	private Map<Integer, Set<Node>> _mapIDGateToChildren;

	/** The store */
	private Store _store;

	/** Mode for the reading */
	private ITKTableReader.Mode _mode;

	/** Transfer gates found while creating the gates */
	private Set<Node> _transferGates;

	//
	// Constructors

	public ITKGateReader(Workbook base, AlbiErrorHandler error, ConflictManager conflictMng,
			Store store, Map<Integer, Set<Node>> mapIDGateToChildren, ITKTableReader.Mode mode) {
		// The sheet read comes from the mode, so one reader class serves every gate pass, each on
		// its own sheet.
		super(base, error, mode.getSheetTable(), conflictMng);
		_mapIDGateToChildren = mapIDGateToChildren;
		_store = store;
		_mode = mode;
		_mapIDSystemToGates = new LinkedHashMap<Integer, List<Node>>();
	}

	//
	// Methods

	/**
	 * Get the identification of the table.
	 * 
	 * @return String identifier of the table.
	 */
	@Override
	public String getIDTable() {
		return _mode.getSheetTable();
	}

	@Override
	public void startSheet() throws IOException {
		super.startSheet();
		// Must follow super.startSheet(): deleteTransferGates only acts on transfer gates that
		// createGates has already recorded, and returns at once when there are none.
		if (_mode == ITKTableReader.Mode.GATES_CREATE) {
			deleteTransferGates();
		}
	}

	/**
	 * Process to the row analysis.
	 * 
	 * @param row The row.
	 * @throws IOException If the row cannot be processed.
	 */
	@Override
	public void doTreatmentRow(Row row) throws IOException {
		// GATES_READ must run before GATES_LINK and GATES_CREATE, since both look up names in
		// _mapIDGateToName, which only readGates or the setter fills.
		switch (_mode) {
			case GATES_READ:
				readGates(row);
				break;
			case GATES_LINK:
				linkGates(row);
				break;
			case GATES_CREATE:
				createGates(row);
				break;
		}
	}

	/**
	 * @return the _mapIDSystemToGates
	 */
	public Map<Integer, List<Node>> getMapIDSystemToGates() {
		// Returns the live map, filled by createGates and later handed to the system reader.
		return _mapIDSystemToGates;
	}

	/**
	 * @return the _mapIDGateToName
	 */
	public Map<Integer, String> getMapIDGateToName() {
		return _mapIDGateToName;
	}

	/**
	 * @param _mapIDGateToName the _mapIDGateToName to set
	 */
	public void setMapIDGateToName(Map<Integer, String> _mapIDGateToName) {
		this._mapIDGateToName = _mapIDGateToName;
	}

	/**
	 * @return the transfer gates to delete
	 */
	public Set<Node> getTransferGatesToDelete() {
		return _transferGates;
	}

	//
	// Private methods

	// Map to store the type
	private static final Map<String, AlbiNode.Type> _mapTypeGate = new LinkedHashMap<String, AlbiNode.Type>();
	static {
		// Types with no exact counterpart (INHIBIT, REPEAT, TRANSFER) become AND; NULL and the
		// empty type become VAR, which makes the gate a plain link to its one child. Unlisted
		// types look up as null and fall back to AND with an error.
		_mapTypeGate.put("AND", AlbiNode.Type.AND);
		_mapTypeGate.put("NOT", AlbiNode.Type.NOT);
		_mapTypeGate.put("OR", AlbiNode.Type.OR);
		_mapTypeGate.put("XOR", AlbiNode.Type.XOR);
		_mapTypeGate.put("VOTE", AlbiNode.Type.ATLEAST);
		_mapTypeGate.put("INHIBIT", AlbiNode.Type.AND);
		// Plus Trigger GATES and not handled
		_mapTypeGate.put("REPEAT", AlbiNode.Type.AND);
		_mapTypeGate.put("TRANSFER", AlbiNode.Type.AND);
		_mapTypeGate.put("NULL", AlbiNode.Type.VAR);
		_mapTypeGate.put("", AlbiNode.Type.VAR);
	}

	/**
	 * Read the gate table.
	 * 
	 * @param row The current row.
	 */
	private void readGates(Row row) {
		// ID, Parent ID, Name, Type, Order, Description, Vote, Repeat Gate Source ID, Part
		// Number, Device Types, Reference ID
		int idGate = getIDValue(row, "ID");
		int parentIDGate = getIDValue(row, "Parent ID");
		// A -1 ID marks a row that cannot be placed, and the row is skipped.
		if (parentIDGate == -1 || idGate == -1) {
			return;
		}
		int repeatGateID = getIDValue(row, "Repeat Gate Source ID");
		int transferGateID = getIDValue(row, "Project Txred Gate ID");
		String name = getNameWithoutConflict(getStringValue(row, "Name"));
		if (_mapIDGateToName == null) {
			_mapIDGateToName = new LinkedHashMap<Integer, String>();
		}
		// The parent's child set is created even for repeat and transfer rows, so linkGates and
		// createGates find it.
		Set<Node> nodes = _mapIDGateToChildren.get(parentIDGate);
		if (nodes == null) {
			_mapIDGateToChildren.put(parentIDGate, new LinkedHashSet<Node>());
		}
		// Only real gates get a name and join their parent here; repeat and transfer rows are
		// resolved in linkGates from the source gate ID.
		if (repeatGateID == 0 && transferGateID == 0) {
			// If a repeat gate --> Do nothing
			_mapIDGateToChildren.get(parentIDGate).add(_store.findOrCreateVariable(name));
			// createGates uses this conflict-free name, so both passes resolve to the same store
			// variable.
			_mapIDGateToName.put(idGate, name);
		}
	}

	/**
	 * Link the repeat and transfer gates to their parent gate.
	 * 
	 * @param row The row.
	 */
	private void linkGates(Row row) {
		int systemIDGate = getIDValue(row, "System ID", true, 0);
		int parentIDGate = getIDValue(row, "Parent ID");
		if (parentIDGate == -1 || systemIDGate == -1) {
			return;
		}
		int repeatGateID = getIDValue(row, "Repeat Gate Source ID");
		int transferGateID = getIDValue(row, "Project Txred Gate ID");
		// Real gates were already linked by readGates.
		if (repeatGateID == 0 && transferGateID == 0) {
			return;
		}

		if (_mapIDGateToChildren.get(parentIDGate) == null) {
			_mapIDGateToChildren.put(parentIDGate, new LinkedHashSet<Node>());
		}
		// Repeat Gate
		String realVar = _mapIDGateToName.get(repeatGateID == 0 ? transferGateID : repeatGateID);
		// A source gate absent from the read pass leaves the parent without this child, and no
		// error is raised.
		if (realVar != null) {
			_mapIDGateToChildren.get(parentIDGate).add(_store.findOrCreateVariable(realVar));
		}
	}

	/**
	 * Create the gates.
	 * 
	 * @param row The row.
	 */
	private void createGates(Row row) {
		// ID, Parent ID, Name, Type, Order, Description, Vote, Repeat Gate Source ID, Part
		// Number, Device Types, Reference ID
		int idGate = getIDValue(row, "ID");
		int systemIDGate = getIDValue(row, "System ID", true, 0);
		if (systemIDGate == -1 || idGate == -1) {
			return;
		}
		int repeatGateID = getIDValue(row, "Repeat Gate Source ID");
		int transferGateID = getIDValue(row, "Project Txred Gate ID");
		// Repeat and transfer rows only refer to another gate, so only real gates get a definition
		// here.
		if (repeatGateID == 0 && transferGateID == 0) {
			// Real gate --> definition
			// Get the name of the gate
			String name = _mapIDGateToName.get(idGate);
			// Create the description
			String desc = getStringValue(row, "Description");
			String typeStr = getStringValue(row, "Type");
			String notes = getStringValue(row, "Notes", true, "");
			// Part Number, Reference ID and Device types
			String partNumber = getStringValue(row, "Part Number");
			String refIDGate = getStringValue(row, "Reference ID");
			String lcnGate = getStringValue(row, "LCN");
			// Same name as in readGates, so this is the node already placed as a child of its
			// parent.
			Node gate = _store.findOrCreateVariable(name);
			gate.setLabel(generateDesc(desc, notes, null));
			setAttribute(gate, partNumber, refIDGate, lcnGate, null);
			// Sons of the gate ; cas of a trigger gates
			Set<Node> children = _mapIDGateToChildren.get(idGate);
			// A gate with no children becomes a basic event with the default failure law, and an
			// error is reported.
			if (children == null) {
				_error.addError(new ITKException(true, getIDTable(), getLine(),
						Resources.formatMsg("ITEMTOOLKIT_NO_DEF_ON_GATE", name)));
				gate.setDistribution(ITKFMReader.ITKFailureModel.DEFAULT_FM.getLaw());
			} else {
				// Possible conversion to a BE
				AlbiNode.Type type = _mapTypeGate.get(typeStr);
				if (typeStr.equals("INHIBIT")) {
					_error.addError(new ITKException(true, getIDTable(), getLine(),
							Resources.formatMsg("ITEMTOOLKIT_GATE_INHIBIT_TO_AND", name)));
				} else if (typeStr.equals("TRANSFER")) {
					// A transfer gate with other than one child is still recorded and is only
					// reported as an error.
					if (children.size() != 1) {
						_error.addError(new ITKException(true, getIDTable(), getLine(),
								Resources.formatMsg("ITEMTOOLKIT_GATE_MULTIPLE_SONS", name,
										typeStr)));
					}
					if (_transferGates == null) {
						_transferGates = new LinkedHashSet<Node>();
					}
					_transferGates.add(gate);
				} else if ((typeStr.equals("NULL") || typeStr.equals(""))) {
					// With exactly one child the gate stays VAR and passes through; otherwise it
					// becomes an AND of its children.
					if (children.size() != 1) {
						_error.addError(new ITKException(true, getIDTable(), getLine(),
								Resources.formatMsg("ITEMTOOLKIT_GATE_MULTIPLE_SONS", name,
										typeStr)));
						type = AlbiNode.Type.AND;
					}
				}
				// The size check above leaves exactly one child whenever the type is still VAR.
				if (type == AlbiNode.Type.VAR) {
					// A BE : link directly with the son
					// Must be only one.
					Node child = children.iterator().next();
					gate.addChild(child);
					child.addParent(gate);
				} else {
					Node gateDef;
					if (type == AlbiNode.Type.ATLEAST) {
						// VOTE
						int n = getIntValue(row, "Vote");
						gateDef = _store.createAtLeast(new ArrayList<Node>(children), n);
					} else if (type == null) {
						_error.addError(new ITKException(true, getIDTable(), getLine(),
								Resources.formatMsg("ITEMTOOLKIT_NO_TYPE_ON_GATE", name, typeStr)));
						gateDef = _store.createAnd(new ArrayList<Node>(children));
					} else {
						gateDef = _store.createGate(type, new ArrayList<Node>(children));
					}
					_store.assignDefinition(gate, gateDef);
				}
			}
			// Save the link between the systems and the gate
			List<Node> list = _mapIDSystemToGates.get(systemIDGate);
			if (list == null) {
				_mapIDSystemToGates.put(systemIDGate, new ArrayList<Node>());
			}
			_mapIDSystemToGates.get(systemIDGate).add(gate);
		}
	}

	/**
	 * Splices each transfer gate out: its parents are linked straight to the children of its
	 * single definition node, then both nodes are removed.
	 */
	public final void deleteTransferGates() {
		if (_transferGates == null || _transferGates.isEmpty() == true) {
			return;
		}
		for (Node transferGate : _transferGates) {
			List<Node> parents = (List<Node>) transferGate.getParents();
			List<Node> children = transferGate.getChildren();
			// Only a transfer gate with exactly one definition node is spliced; others are left as
			// they are.
			if (children == null || children.size() != 1) {
				continue;
			}
			Node defGate = children.get(0);
			children = defGate.getChildren();
			if (children == null || children.size() != 1) {
				Logger.getLogger(ITKGateReader.class.getName()).log(Level.WARNING,
						"Transfer gate with multiple sons.");
			}
			// Remove transfer gate as sons in its parents
			for (Node parent : parents) {
				parent.getChildren().remove(transferGate);
			}
			// Remove the link with next gate with its definition
			for (Node child : children) {
				child.getParents().remove(defGate);
			}
			// Link the son definition with the parents 
			for (Node parent : parents) {
				for (Node child : children) {
					parent.addChild(child);
					child.addParent(parent);
				}
			}
			// Special flag if set on the event
			if (children != null && children.size() == 1) {
				Node child = children.get(0);
				child.addAttribute(ATTR_ITK_TRANSFER_GATES, "true");
			}
			// Delete node
			transferGate.getChildren().clear();
			transferGate.getParents().clear();
			defGate.getChildren().clear();
			defGate.getParents().clear();
			_store.removeVariable(transferGate);
			_store.removeVariable(defGate);
		}
	}
}

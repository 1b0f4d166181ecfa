package com.draririo.albizia.parser.itemtoolkit.tablereader;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.store.Node;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Reader of the system table in ItemToolKit. It processes multiple system
 * (empty system follow by sub-systems) to link a unique plane node name to the
 * corresponding gates.
 * 
 */
public class ITKSystemReader extends ITKTableReader {
	//
	// Attributes

	/** Mode of the system reader */
	private final ITKTableReader.Mode _mode;

	/** Store the system and its gates to set the attribute "system" */
	private Map<Integer, List<Node>> _mapIDSystemToGates;
	
	/** Store the uncertainty option */
	private Map<Integer, Boolean> _mapIDSystemToPerformUncertainty;

	//
	// Constructors

	public ITKSystemReader(Workbook base, AlbiErrorHandler error, ITKTableReader.Mode mode) {
		super(base, error);
		_mode = mode;
	}

	//
	// Methods
	
	@Override
	public String getIDTable() {
		return "FT_System";
	}

	/**
	 * Set the map passed by argument.
	 * 
	 * @param mapIDSystemToGates
	 *            The map to set.
	 */
	public void setMapIDSystemToGates(Map<Integer, List<Node>> mapIDSystemToGates) {
		_mapIDSystemToGates = mapIDSystemToGates;
	}

	/**
	 * Process row by row the database.
	 * 
	 * @param row
	 *            The current row.
	 * @throws IOException
	 *             If the row cannot be processed.
	 */
	@Override
	public void doTreatmentRow(Row row) throws IOException {
		int idSystem = getIntValue(row, "ID");
		String nameSystem = getStringValue(row, "Name");
		// Rows without a name, or with -1 as ID, are skipped in every mode.
		if (nameSystem == null || idSystem == -1) {
			return;
		}
		switch (_mode) {
		case SYSTEM_UNCERTAINTY:
			// Treatment for the attribute Perform Uncertainty
			if (_mapIDSystemToPerformUncertainty == null) {
				_mapIDSystemToPerformUncertainty = new LinkedHashMap<Integer, Boolean>();
			}
			String performUncertainties = getStringValue(row, "Perform Uncertainty");
			// Only the exact text "YES" turns uncertainty on; any other value, including "yes",
			// stores false.
			_mapIDSystemToPerformUncertainty.put(idSystem, "YES".equals(performUncertainties));
			break;
		case SYSTEM_INITIALIZE:
			/*
			 * A system whose only gate is a leaf is removed from the recording so that it is
			 * not treated later.
			 */
			List<Node> nodes = _mapIDSystemToGates.get(idSystem);
			if (nodes == null) {
				return;
			}
			// Removing a system whose only gate is a leaf keeps the SYSTEM_DEPTH pass from tagging
			// it.
			if (nodes.size() == 1 && nodes.get(0).isLeaf()) {
				_mapIDSystemToGates.remove(idSystem);
				break;
			}
			// In each root of the current system, put the name of the system to
			// the new attribute
			for (Node node : nodes) {
				String attr = node.getAttribute("'Plane@Albizia'");
				// An existing plane attribute is kept, so a root shared by several systems keeps
				// the first name it got.
				if (attr == null || attr.trim().isEmpty()) {
					node.addAttribute("'Plane@Albizia'", nameSystem);
				}
			}
			break;
		case SYSTEM_DEPTH:
			// Systems missing from the map, including those removed during SYSTEM_INITIALIZE, are
			// ignored.
			List<Node> nodesInDepth = _mapIDSystemToGates.get(idSystem);
			if (nodesInDepth != null) {
				// SYSTEM_INITIALIZE already tagged these gates, so the walk starts at the children
				// of those that belong to this system.
				for (Node node : nodesInDepth) {
					if (nameSystem.equals(node.getAttribute("'Plane@Albizia'"))) {
						addAttrPlaneNode(nameSystem, node.getChildren());
					}
				}
			}
			break;
		}
	}

	/**
	 * Return map between system identification and performing uncertainty option
	 * @return ma by identification and boolean
	 */
	public Map<Integer, Boolean> getMapIDSystemToPerformUncertainty() {
		return _mapIDSystemToPerformUncertainty;
	}
	
	//
	// Private methods

	/**
	 * Add a plane attribute with the given name for the given nodes and its
	 * children.
	 * 
	 * @param nameSystem
	 *            The name of the plan attribute to add.
	 * @param nodes
	 *            The nodes to add the attribute.
	 */
	private void addAttrPlaneNode(String nameSystem, List<Node> nodes) {
		for (Node node : nodes) {
			String attr = node.getAttribute("'Plane@Albizia'");
			// If attr is defined do not overwrite.
			if (attr == null || attr.trim().isEmpty()) {
				node.addAttribute("'Plane@Albizia'", nameSystem);
				// For all the children
				addAttrPlaneNode(nameSystem, node.getChildren());
			}
		}
	}
}

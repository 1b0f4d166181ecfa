/*
 * Scans one sheet's ID and Name columns and keeps the first ID seen for each name. A name met
 * again with another ID is flagged as conflicting, and a name ending in an underscore and digits
 * is flagged as reserved. The getters hand out the live collections for use after the sheet is
 * read.
 */
package com.draririo.albizia.parser.itemtoolkit.tablereader;

import com.draririo.albizia.api.AlbiErrorHandler;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Read and treat conflictual names
 */
public class ITKConflictReader extends ITKTableReader {

	private String _sheetTable;
	/** Conflict manager : associate name to ID */
	private Map<String, Integer> _mapNameToID;
	private Set<String> _conflictingNames;
	private Set<String> _reservedNames;

	public ITKConflictReader(Workbook base, AlbiErrorHandler error, String sheetTable) {
		super(base, error, sheetTable);
		_sheetTable = sheetTable;
		_mapNameToID = new LinkedHashMap<>();
		_conflictingNames = new HashSet<>();
		_reservedNames = new HashSet<>();
	}

	/**
	 * Takes a name-to-ID map filled by an earlier reader, so a name reused with another ID in a
	 * different sheet also counts as conflicting.
	 */
	public ITKConflictReader(Workbook base, AlbiErrorHandler error, String sheetTable, Map<String, Integer> mapIDToName) {
		super(base, error, sheetTable);
		_sheetTable = sheetTable;
		_mapNameToID = mapIDToName;
		_conflictingNames = new HashSet<>();
		_reservedNames = new HashSet<>();
	}

	// ---------------------------------------------------------------------------
	// Public methods
	// ---------------------------------------------------------------------------

	@Override
	public String getIDTable() {
		return _sheetTable;
	}

	@Override
	public void doTreatmentRow(Row row) throws IOException {
		final int id = getIDValue(row, "ID");
		String name = getStringValue(row, "Name");
		if (name == null) {
			return;
		}

		// Add it in the map
		Integer existingID = _mapNameToID.get(name);
		// The Integer is unboxed, so IDs compare by value; the first ID stays in the map, and a
		// repeat of the same ID is not a conflict.
		if (existingID != null && existingID != id) {
			// This is a conflict
			_conflictingNames.add(name);
		} else {
			_mapNameToID.put(name, id);
		}

		// Test name validity
		String regexReservedNames = ".*_[0-9]+";
		// The pattern must match the whole name: Pump_2 is reserved, but Pump_2a is not.
		if (name.matches(regexReservedNames)) {
			_reservedNames.add(name);
		}
	}

	public Set<String> getConflictingNames() {
		return _conflictingNames;
	}

	public Set<String> getReservedNames() {
		return _reservedNames;
	}

	public Map<String, Integer> getMapIDToName() {
		return _mapNameToID;
	}

}

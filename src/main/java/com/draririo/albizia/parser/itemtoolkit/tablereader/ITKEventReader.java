package com.draririo.albizia.parser.itemtoolkit.tablereader;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.parser.itemtoolkit.ConflictManager;
import com.draririo.albizia.parser.itemtoolkit.ITKException;
import com.draririo.albizia.store.CCF;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Store;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Read event definitions sheets (Normal, house, conditionnal, undeveloped) and
 * generate basic events
 */
public class ITKEventReader extends ITKNodeReader {

	private final Map<String, ITKFMReader.ITKFailureModel> _mapNameToFM;
	private final Store _store;
	private final ITKTableReader.Mode _mode;
	/** Global association of ID to global events (deduced from step 1) */
	private Map<Integer, Node> _mapIDToEvt;
	/** Association of each parent ID to its child events */
	private Map<Integer, Set<Node>> _mapIDParentToChildren;

	/**
	 * _mapIDToEvt stays null until setMapIDToGlobalEvt or the first row supplies it.
	 */
	public ITKEventReader(Workbook base, AlbiErrorHandler error, Store store, Map<String, ITKFMReader.ITKFailureModel> mapNameToFM,
			ConflictManager conflictingMng, ITKTableReader.Mode mode) {
		super(base, error, mode.getSheetTable(), conflictingMng);
		_store = store;
		_mapNameToFM = mapNameToFM;
		_mode = mode;

		_mapIDParentToChildren = new LinkedHashMap<>();
	}

	// ---------------------------------------------------------------------------
	// Public methods
	// ---------------------------------------------------------------------------

	@Override
	public String getIDTable() {
		return _mode.getSheetTable();
	}

	@Override
	public void doTreatmentRow(Row row) throws IOException {
		// Lazy creation keeps a map given through setMapIDToGlobalEvt, so events from earlier
		// sheets are shared.
		if (_mapIDToEvt == null) {
			_mapIDToEvt = new LinkedHashMap<>();
		}

		// Row specific variable
		final int idEvt = getIDValue(row, "ID");
		// IDs treated twice
		if (_mapIDToEvt.keySet().contains(idEvt)) {
			return;
		}

		final String nameEvt = getStringValue(row, "Name");
		final String descEvt = getStringValue(row, "Description");
		final String notesEvt = getStringValue(row, "Notes", true, "");
		final String typeEvt = getStringValue(row, "Type");
		final String nameFmEvt = getStringValue(row, "Model Name");
		final String partNumber = getStringValue(row, "Part Number");
		final String refIDEvt = getStringValue(row, "Reference ID");
		final String lcnEvt = getStringValue(row, "LCN");
		// The ID check runs before this, so a row with a blank name is skipped but its ID is still
		// read.
		if (nameEvt == null || typeEvt == null || nameEvt.trim().isEmpty()) {
			return;
		}

		// Step 1: Create the event with a label
		final String nameTreatedEvt = getNameWithoutConflict(nameEvt);
		Node evt = null;
		// Create Or find variable
		int idRepeatEvent = getIDValue(row, "Repeat Event Source ID");
		// A repeat event reuses the node of its source ID and is not added to _mapIDToEvt itself.
		// A source row further down the sheet is treated first, unless it is a repeat event too.
		if (idRepeatEvent != 0) {
			evt = _mapIDToEvt.get(idRepeatEvent);
			Iterator<Row> iterRows = _sheet.iterator();
			iterRows.next();
			while (evt == null && iterRows.hasNext()) {
				Row sourceRow = iterRows.next();
				if (getIDValue(sourceRow, "ID") == idRepeatEvent && getIDValue(sourceRow, "Repeat Event Source ID") == 0) {
					doTreatmentRow(sourceRow);
					evt = _mapIDToEvt.get(idRepeatEvent);
				}
			}
		} else {
			evt = _store.findOrCreateVariable(nameTreatedEvt);
			// The CCF must already be stored under the name in "CCF Model Name".
			doCCFPart(row, evt);

			// Part 1: basics info
			ITKFMReader.ITKFailureModel fm = _mapNameToFM.get(nameFmEvt);
			evt.setLabel(generateDesc(descEvt, notesEvt, fm));
			// Part 2: Create and set attributes
			setAttribute(evt, partNumber, refIDEvt, lcnEvt, fm);

			// Part 3: Pre-Define Type and distribution
			String albiAttr = _mapTypeStrToAttrType.get(typeEvt);
			if (albiAttr != null) {
				evt.addAttribute("'Type@Albizia'", albiAttr);
			}

			// Special case: Logic mode nodes
			String logicMode = getStringValue(row, "Logic Mode");
			// WORKING events are defined as constant false and FAILED events as constant true.
			// Only other modes get a failure law.
			if ("WORKING".equals(logicMode)) {
				Node falseNode = _store.createFalse();
				_store.assignDefinition(evt, falseNode);
			} else if ("FAILED".equals(logicMode)) {
				Node trueNode = _store.createTrue();
				_store.assignDefinition(evt, trueNode);
			} else {
				// Part 4: Define the laws
				if (fm == null) {
					_error.addError(new ITKException(true, getIDTable(), getLine(),
							Resources.formatMsg("ITEMTOOLKIT_MISSING_LAW", nameTreatedEvt)));
					fm = ITKFMReader.ITKFailureModel.DEFAULT_FM;
				}
				evt.setDistribution(fm.getLaw());
			}

			_mapIDToEvt.put(idEvt, evt);
		}

		// A missing System ID counts as 0. Only -1 keeps the event out of the parent-to-children
		// map.
		int systemID = getIDValue(row, "System ID", true, 0);
		if (systemID != -1) {
			// Add this child
			final int parentID = getIDValue(row, "Parent ID");
			// Children are grouped per parent in reading order. The set keeps a shared
			// repeat-event node once per parent.
			if (_mapIDParentToChildren.get(parentID) == null) {
				_mapIDParentToChildren.put(parentID, new LinkedHashSet<>());
			}
			_mapIDParentToChildren.get(parentID).add(evt);
		}
	}

	public Map<Integer, Node> getMapIDToGlobalEvt() {
		return _mapIDToEvt;
	}

	public void setMapIDToGlobalEvt(Map<Integer, Node> map) {
		_mapIDToEvt = map;
	}

	public Map<Integer, Set<Node>> getMapIDGatesToChildren() {
		return _mapIDParentToChildren;
	}

	// ---------------------------------------------------------------------------
	// Private methods
	// ---------------------------------------------------------------------------

	private void doCCFPart(Row row, Node node) {
		final String withCCFEvt = getStringValue(row, "Use CCF");
		final String ccfEvt = getStringValue(row, "CCF Model Name");

		// Only the exact value "YES" links the event to a CCF.
		if ("YES".equals(withCCFEvt)) {
			// Link to The CCF gate
			CCF ccf = _store.getCCF(ccfEvt);
			ccf.addMembers(node);
		}
	}

	// ---------------------------------------------------------------------------
	// Attributes
	// ---------------------------------------------------------------------------

	private static final Map<String, String> _mapTypeStrToAttrType = new LinkedHashMap<>();
	static {
		_mapTypeStrToAttrType.put("BASIC", "basic");
		_mapTypeStrToAttrType.put("CONDITIONAL", "condition");
		_mapTypeStrToAttrType.put("DORMANT", "dormant");
		_mapTypeStrToAttrType.put("UNDEVELOPED", "expand");
	}
}

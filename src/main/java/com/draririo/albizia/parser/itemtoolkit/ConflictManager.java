package com.draririo.albizia.parser.itemtoolkit;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.parser.itemtoolkit.tablereader.ITKConflictReader;
import com.draririo.albizia.parser.itemtoolkit.tablereader.ITKTableReader;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Store;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * This class aims at determining the names of the nodes which must be
 * transformed, in order to avoid conflict in nodes names.
 * 
 * For instance, an event named "my_event" and another event named "my_event"
 * should not exist in the project. The goal of this class is to appropriately
 * rename one of the two nodes whose name conflict, in order to avoid such a
 * situation. 
 * 
 * This class enables to determine the owner of each name node before creating
 * the nodes. Hence, Albizia does not have to rename and update links each time
 * a node is created.
 *
 */
public class ConflictManager {
	
	/**
	 * Keys: the conflicting names, values: the occurrence.
	 */
	private final Map <String,Integer> _conflictingNamesToOccurence = new LinkedHashMap<String, Integer>();
	/**
	 * List of the reserved names (plus with an occurrence additionned at the end).
	 * It must be checked that a new node name is not reserved.
	 */
	private final Set<String> _reservedNames;
	
	/**
	 * Each conflicting name starts at occurrence 1, so the first node asking for it is given
	 * name_1. Duplicates in the input set collapse to one entry. The reserved set is kept by
	 * reference, not copied.
	 */
	public ConflictManager(final Set<String> conflictingNames, final Set<String> reservedNames){
		for (final String conflictingName : conflictingNames){
			_conflictingNamesToOccurence.put(conflictingName, 1);
		}
		_reservedNames = reservedNames;
	}
	/**
	 * Return the appropriate name before creating a node. This name can be the
	 * original name if no conflict has been detected. 
	 * 
	 * Otherwise, the returned name has the following form: originalName_1 (occurrence is 1)
	 */
	public String getNameWithoutConflict(final String name){
		if (_conflictingNamesToOccurence != null && _conflictingNamesToOccurence.keySet().contains(name)){
			int occurence = _conflictingNamesToOccurence.get(name);
			String newName;
			// Suffixes already in the reserved set are skipped. For example, with the counter at 1
			// and "a_1" reserved, "a_1" is tried and rejected, "a_2" is returned and 3 is stored.
			do {
				newName = getName(name, occurence++);
			} while (_reservedNames.contains(newName));
			// The stored value is always one past the last suffix tried, so each call for the same
			// name yields a new suffix. The loop in mngConflictingNames relies on this bound.
			_conflictingNamesToOccurence.put(name, occurence);
			return newName;
		} else {
			return name;
		}
	}
	/**
	 * Rename nodes registered in this Manager with the original name, when a single
	 * non-reserved suffixed variant of that name exists in the store.
	 */
	public final void mngConflictingNames(final Store store){
		for (final Map.Entry<String, Integer> conflictedName : _conflictingNamesToOccurence.entrySet()){
			final String originalName = conflictedName.getKey();
			final int maxOccurence = conflictedName.getValue();
			Node firstNode = null;
			// Walks every suffix handed out so far, from 1 up to the stored counter minus one,
			// including suffixes that were skipped as reserved.
			for (int i = 1; i < maxOccurence; i++){
				final String name = getName(originalName, i);
				final Node n = store.getVariable(name);
				if (n != null && !_reservedNames.contains(name)){
					// A second non-reserved suffixed node means the original name cannot go to a
					// single owner, so nothing is renamed for this name.
					if (firstNode != null){
						firstNode = null;
						break;
					} else {
						firstNode = n;
					}
				}
			}
			/*
			 * firstNode is the only Node, whose name conflicts with the original name, for which
			 * the variant with the suffix had not been reserved. This Node should reserve
			 * the original name (rename it). 
			 */
			if (firstNode != null){
				store.renameVariable(firstNode, originalName);
			}
		}
	}
	
	/**
	 * Create a ConflictManager.
	 */
	public static final ConflictManager createConflictManager(final Workbook base, AlbiErrorHandler error)
			throws IOException {
		// The global events sheet is read first because it builds the ID-to-name map that the
		// events and gates readers below are given.
		ITKConflictReader currentReader = new ITKConflictReader(base, error, ITKTableReader.Mode.GLOBAL_EVENTS.getSheetTable());
		currentReader.startSheet();
		
		final Set<String> conflictingNames = currentReader.getConflictingNames();
		final Set<String> reservedNames = currentReader.getReservedNames();
		
		final Map<String,Integer> mapIDToName = currentReader.getMapIDToName();
		
		currentReader = new ITKConflictReader(base, error, ITKTableReader.Mode.EVENTS.getSheetTable(), mapIDToName);
		currentReader.startSheet();
		
		// The sets returned by the first reader are extended in place, so they must be mutable.
		conflictingNames.addAll(currentReader.getConflictingNames());
		reservedNames.addAll(currentReader.getReservedNames());
		
		currentReader = new ITKConflictReader(base, error, ITKTableReader.Mode.GATES_READ.getSheetTable(), mapIDToName);
		currentReader.startSheet();
		
		conflictingNames.addAll(currentReader.getConflictingNames());
		reservedNames.addAll(currentReader.getReservedNames());
		
		return new ConflictManager(conflictingNames, reservedNames);
	}
	/**
	 * Builds, for example, "my_event_2" from "my_event" and 2.
	 */
	private String getName(final String name, final int occurence){
		final StringBuilder sb = new StringBuilder();
		sb.append(name);
		sb.append('_');
		sb.append(occurence);
		return sb.toString();
	}
}

/*
 * Builds a linked object graph from a semicolon-separated export in two passes. The base class
 * first reads every row into _lines. Each row then becomes an object through createObject,
 * receives its listed attribute columns through assignAttribute, and has its colon-separated child
 * IDs recorded. A second pass resolves those IDs through the boxID column and passes each object
 * with its children to linkObject, so every object exists before any linking happens.
 */
package com.draririo.albizia.parser.csv.Airbus;

import static com.draririo.albizia.parser.csv.Airbus.AirbusConstant.*;

import com.draririo.albizia.parser.csv.ImportCSVFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public abstract class ImportAirbusFile<T> extends ImportCSVFile {

	public ImportAirbusFile(File importedFile) {
		super(importedFile, ";");
	}
	
	
	@Override
	public void startImport() throws IOException {
		super.startImport();
		// Linked maps keep file order, so linkObject runs in row order; a repeated boxID replaces
		// the earlier object in mapIDToData.
		Map<T, List<String>> mapDataToChildren = new LinkedHashMap<>();
		Map<String, T> mapIDToData = new LinkedHashMap<>();
		
		for (List<String> line : _lines) {
			T obj = createObject(line);
			assignAttributes(obj, line);
			List<String> childrenIDs = getChildrenIDs(line);
			String boxID = getField(line, BOX_ID);
			mapDataToChildren.put(obj, childrenIDs);
			mapIDToData.put(boxID, obj);
		}
		
		for (Map.Entry<T, List<String>> entry: mapDataToChildren.entrySet()) {
			T parent = entry.getKey();
			List<String> childrenIDs = entry.getValue();
			// An ID with no matching boxID resolves to null, so the children list can hold null
			// entries; Stream.toList returns an unmodifiable list.
			List<T> children = childrenIDs.stream().map(e -> mapIDToData.get(e)).toList();
			linkObject(parent, children);
		}
	}

	
	public abstract T createObject(List<String> line);
	
	public void assignAttributes(T obj, List<String> line) {
		for (String attrAirbus : getAttrsAirbus()) {
			assignAttribute(obj, attrAirbus, getField(line, attrAirbus));
		}
	}
	
	public abstract void assignAttribute(T obj, String aatr, String value);

	public abstract void linkObject(T parent, List<T> children);

	private List<String> getChildrenIDs(List<String> line) {
		List<String> childrenIDs = new ArrayList<>();
		String childrenIDsField = getField(line, CHILD_IDS);
		// For example a field "B12:B13" gives ["B12", "B13"], while an empty field gives an empty
		// list and that row gets no children.
		StringTokenizer tokens = new StringTokenizer(childrenIDsField, ":");
		Iterator<Object> iter = tokens.asIterator();
		while(iter.hasNext()) {
			childrenIDs.add(String.valueOf(iter.next()));
		}
		return childrenIDs;
	}


	public static List<String> getAttrsAirbus() {
		return Arrays.asList(ELEMENT_KEY, BOX_ID, COEF, FC, FMES, DSF, RT, MT, VIRTUAL);
	}

	/**
	 * Strips a leading "FC-" or "FC" and the last four characters, so "FC-Engine.csv" and
	 * "FCEngine.csv" both give "Engine".
	 */
	public static String getPageName(File csvFileModel) {
		String nameFile = csvFileModel.getName();
		int startSubString = 0;
		if(nameFile.startsWith("FC-")) startSubString = 3;
		else if(nameFile.startsWith("FC")) startSubString = 2;
		
		return nameFile.substring(startSubString, nameFile.length() - ".csv".length());
	}
}

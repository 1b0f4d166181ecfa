package com.draririo.albizia.parser.itemtoolkit.tablereader;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.parser.itemtoolkit.ConflictManager;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * Abstract class used for the definition of the table reader to process to a database reading and
 * create the corresponding nodes. It uses the error logging system to trace the errors and
 * warnings. It defines too a conflict manager to correct problems of name.
 * 
 */
public abstract class ITKNodeReader extends ITKTableReader {

	//
	// Attributes
	
	/** Conflict manager */
	private ConflictManager _conflictMng;
	
	//
	// Constructors
	
	/**
	 * Constructor of the class.
	 * 
	 * @param base The workbook.
	 * @param error The error logger.
	 * @param sheetTable Name of the sheet.
	 * @param conflictMng The conflict manager.
	 */
	public ITKNodeReader(Workbook base, AlbiErrorHandler error, String sheetTable,
			ConflictManager conflictMng) {
		super(base, error, sheetTable);
		_conflictMng = conflictMng;
	}

	//
	// Methods
		
	/**
	 * Get the name of a node without conflict. The original name will be transform.
	 * 
	 * @param name The original name.
	 * @return The name without conflict.
	 */
	protected String getNameWithoutConflict(String name) {
		// Every reader built with the same conflict manager draws from it, so names handed out
		// across tables do not collide.
		return _conflictMng.getNameWithoutConflict(name);
	}
}

package com.draririo.albizia.parser.itemtoolkit.tablereader;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.store.Node;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Abstract parser for ITK table reader
 */
public abstract class ITKTableReader {

	/**
	 * Sheet to be read
	 */
	protected Sheet _sheet;

	/**
	 * Column titles of the header row mapped to their index
	 */
	protected Map<String, Integer> _mapColNamesToIdx;

	/**
	 * Actual line treated
	 */
	private int _line;

	protected final AlbiErrorHandler _error;

	/**
	 * ITK table mode
	 */
	public static enum Mode {
		
		GLOBAL_EVENTS("FT_Global_Events"), 
		EVENTS("FT_Events"),
		GATES_READ("FT_Gates"),
		GATES_LINK("FT_Gates"),
		GATES_CREATE("FT_Gates"),
		SYSTEM_UNCERTAINTY("FT_System"),
		SYSTEM_INITIALIZE("FT_System"),
		SYSTEM_DEPTH("FT_System");
	
		/**
		 * Several modes share one sheet name, so the sheet alone does not identify the mode.
		 */
		String _sheetTable;

		Mode(String sheetTable) {
			_sheetTable = sheetTable;
		}

		/**
		 * Getter for sheetTable
		 * @return _sheetTable
		 */
		public String getSheetTable() {
			return _sheetTable;
		}
	}

	public ITKTableReader(Workbook base, AlbiErrorHandler error, String sheetTable) {
		_sheet = base.getSheet(sheetTable);
		// Fall back on the children sheet
		if (_sheet == null) {
			// When the sheet is absent, the "FT_" prefix is swapped for the children prefix, e.g.
			// "FT_Gates" becomes "FT_CHILDREN_Gates". Every "FT_" in the name is replaced, not
			// just the leading one.
			_sheet = base.getSheet(sheetTable.replace("FT_", "FT_CHILDREN_"));
		}
		_error = error;
		// This must run after _sheet is resolved, because the header map is read from the sheet's
		// first row.
		initializePosCol();
	}

	public ITKTableReader(Workbook base, AlbiErrorHandler error) {
		// getIDTable() runs here, before the subclass constructor body, so it must not rely on
		// subclass instance fields.
		_sheet = base.getSheet(getIDTable());
		// Fall back on the children sheet
		if (_sheet == null) {
			_sheet = base.getSheet(getIDTable().replace("FT_", "FT_CHILDREN_"));
		}
		_error = error;
		initializePosCol();
	}

	/**
	 * Getter for idTable
	 * 
	 * @return id of table (Example Global Events)
	 */
	public abstract String getIDTable();

	/**
	 * Do treatment on one row
	 * 
	 * @param row the row
	 * @throws IOException
	 */
	public abstract void doTreatmentRow(Row row) throws IOException;

	/**
	 * Gettet for line
	 * 
	 * @return line
	 */
	public final int getLine() {
		return _line;
	}

	/**
	 * Start method to treat and parse the sheet
	 * @throws IOException
	 */
	public void startSheet() throws IOException {

		if (_sheet == null) {
			return;
		}

		// Header
		Iterator<Row> iterRows = _sheet.iterator();
		// The first row is the header and is consumed here. _line starts at 1 for it, so the first
		// data row reports 2. The row iterator skips undefined rows, so _line counts rows seen,
		// not sheet row indexes.
		iterRows.next();
		_line = 1;

		while (iterRows.hasNext()) {
			// The counter moves before treatment so that getLine() inside doTreatmentRow reports
			// the row being treated.
			_line++;

			Row currentRow = iterRows.next();

			// doTreatmentRow
			doTreatmentRow(currentRow);
		}
	}

	/**
	 * Returns <tt>true</tt> if the column exist in ITK table
	 * 
	 * @param colName
	 * @return <tt>true</tt> if the column name is present
	 */
	protected final boolean withColumn(String colName) {
		return _mapColNamesToIdx.containsKey(colName);
	}

	/**
	 * Get the value of the cell in String value, the column being required
	 * 
	 * @param row
	 * @param colName
	 * @return the value as string
	 */
	protected final String getStringValue(Row row, String colName) {
		return getStringValue(row, colName, false, null);
	}

	/**
	 * Get the value of the cell in String value
	 * 
	 * @param row
	 * @param colName
	 * @param optionalCol if <tt>false</tt> require the <tt>colName</tt> colum will be present else
	 *                    <tt>defaultValue</tt> is returned
	 * @param defaultValue
	 * @return the value as string
	 */
	protected final String getStringValue(Row row, String colName, boolean optionalCol, String defaultValue) {
		Integer position = _mapColNamesToIdx.get(colName);

		if (position == null && optionalCol == false) {
			throw new IllegalArgumentException(Resources.formatMsg("ITEMTOOLKIT_COLUMN_NOT_EXIST", colName));
		}

		if (position == null) {
			return defaultValue;
		}

		Cell cell = row.getCell(position);

		// A present column with an empty cell yields null, not defaultValue.
		return cell != null ? cell.getStringCellValue() : null;
	}

	/**
	 * Get the first non null String value among the given columns
	 * 
	 * @param row
	 * @param colNames the candidate columns
	 * @return the value as string
	 */
	protected final String getStringValue(Row row, String... colNames) {
		if (colNames == null ) {
			return null;
		}
		
		// Each column is tried as optional, and the first non-null cell wins. If every column is
		// missing or empty, it throws, as it also does for an empty array.
		for (String colName : colNames) {
			String value = getStringValue(row, colName, true, null);
			if (value != null) {
				return value;
			}
		}

		throw new IllegalArgumentException(Resources.formatMsg("ITEMTOOLKIT_COLUMN_NOT_EXIST", Arrays.toString(colNames)));
	}
	
	/**
	 * Get the value of the cell in double value, the column being required
	 * 
	 * @param row
	 * @param colName
	 * @return the value as double
	 */
	protected final double getDoubleValue(Row row, String colName) {
		return getDoubleValue(row, colName, false);
	}

	/**
	 * Get the value of the cell in double value
	 * 
	 * @param row
	 * @param colName
	 * @param withMultipleChoices if <tt>true</tt> a missing column gives NaN instead of an error
	 * @return the value as double
	 */
	protected final double getDoubleValue(Row row, String colName, boolean withMultipleChoices) {
		
		Integer position = _mapColNamesToIdx.get(colName);
		if (position == null && withMultipleChoices == false) {
			throw new IllegalArgumentException(Resources.formatMsg("ITEMTOOLKIT_COLUMN_NOT_EXIST", colName));
		}
		
		if (position == null) {
			return Double.NaN;
		}
		
		Cell cell = row.getCell(_mapColNamesToIdx.get(colName));
		// A missing cell yields -1, not NaN. In the multi-column lookup, an empty cell therefore
		// returns -1 and ends the search.
		return cell != null ? cell.getNumericCellValue() : -1;
	}

	/**
	 * Get the first non NaN double value among the given columns
	 * 
	 * @param row
	 * @param colNames the candidate columns
	 * @return the value as double
	 */
	protected final double getDoubleValue(Row row, String... colNames) {
		
		if (colNames == null ) {
			return Double.NaN;
		}
		
		for (String colName : colNames) {
			double value = getDoubleValue(row, colName, true);
			
			if (Double.isNaN(value) == false) {
				return value;
			}
		}

		throw new IllegalArgumentException(Resources.formatMsg("ITEMTOOLKIT_COLUMN_NOT_EXIST", Arrays.toString(colNames)));
	}

	protected final int getIDValue(Row row, String colName) {
		return getIDValue(row, colName, false, Integer.MIN_VALUE);
	} 

	/**
	 * Get the value of the cell in integer value
	 * 
	 * @param row
	 * @param colName         name of the column
	 * @param optionnel       if <tt>false</tt> require the colum will be present
	 * @param defaultIDValue  value if <tt>optionnel==true</tt> and the column or cell is missing
	 * 
	 * @return the value as integer
	 */
	protected final int getIDValue(Row row, String colName, boolean optionnel, final int defaultIDValue) {
		
		int value = defaultIDValue;
		Integer position = _mapColNamesToIdx.get(colName);
		
		if (position == null && optionnel == false) {			
			throw new IllegalArgumentException(Resources.formatMsg("ITEMTOOLKIT_COLUMN_NOT_EXIST", colName));
		}
		
		if (position == null) {
			return value;
		}
		
		Cell cellID = row.getCell(position);

		if (cellID != null) {
			// The cast truncates toward zero, e.g. 3.9 gives 3. Values beyond the int range clamp
			// to Integer.MIN_VALUE or Integer.MAX_VALUE.
			value = (int) cellID.getNumericCellValue();
		}
		else {
			if (optionnel) {
				value = defaultIDValue;
			}
			else {
				// The column is required here, so an empty cell is an error rather than a default.
				throw new IllegalArgumentException("Internal arror");
			}
		}

		return value;
	}

	/**
	 * Get the value of the cell in int value
	 * 
	 * @param row
	 * @param colName
	 * @return the value
	 */
	protected final int getIntValue(Row row, String colName) {
		// The column is required. An empty cell gives -1, and fractions truncate toward zero.
		return (int) getDoubleValue(row, colName);
	}

	/**
	 * Generate desc from notes and desc.
	 * 
	 * Exemple of output: "Notes:\n"+ message + "\n\n" + desc
	 * 
	 * @param desc     Description
	 * @param notes    Notes of item toolkit
	 * @param fm       failure model
	 * @return Generate a node's description
	 */
	protected String generateDesc(String desc, String notes, ITKFMReader.ITKFailureModel fm) {

		StringBuilder sb = new StringBuilder();

		if (notes != null && notes.isBlank() == false) {
			sb.append("Notes:" + "\n");
			sb.append(notes + "\n" + "\n");
		}
		if (desc != null && desc.isBlank() == false) {
			sb.append(desc);
		}

		// Example: notes "N" and desc "D" give "Notes:\nN\n\nD". If both are blank, the result is
		// null rather than "".
		return (sb.toString().isEmpty()) ? null : sb.toString();
	}

	/**
	 * Initialize the position map column positon (need to be invoke at the beginning)
	 */
	private final void initializePosCol() {

		_mapColNamesToIdx = new LinkedHashMap<String, Integer>();

		if (_sheet == null) {
			return;
		}

		Row header = _sheet.iterator().next();
		// Titles are read from index 0 up to the physical cell count, so header titles must be
		// contiguous from the first column. A duplicate title keeps its first position in
		// iteration order but maps to the later index.
		for (int i = 0; i < header.getPhysicalNumberOfCells(); i++) {
			String title = header.getCell(i).getStringCellValue();
			_mapColNamesToIdx.put(title, i);
		}

	}

	/**
	 * Set "Part Number", "Reference ID", "LCN" and failure model ITK event's and
	 * gate's comment
	 * 
	 * @param node         the node
	 * @param partNumber   part number of event
	 * @param refIDEvt     ref id of event
	 * @param lcnEvt       LCN number of event
	 * @param fm           failure model
	 */
	protected final void setAttribute(Node node, String partNumber, String refIDEvt, String lcnEvt, ITKFMReader.ITKFailureModel fm) {

		// Part Number
		if (partNumber != null && partNumber.trim().isEmpty() == false) {
			node.addAttribute("Part Number", partNumber);
		}
		if (refIDEvt != null && refIDEvt.trim().isEmpty() == false) {
			node.addAttribute("Reference ID", refIDEvt);
		}
		if (lcnEvt != null && lcnEvt.trim().isEmpty() == false) {
			node.addAttribute("LCN", lcnEvt);
		}
		// Failure model attribut
		if (fm != null) {
			node.addAttribute("Failure model ITK Name", fm.getName());

			StringBuilder sb = new StringBuilder();
			if (fm.getDesc() != null && fm.getDesc().isBlank() == false) {
				sb.append("Desc:").append('\n');
				sb.append(fm.getDesc()).append('\n');
			}
			// The old law is always appended, even when there is no description.
			sb.append(fm.getOldLaw());
			node.addAttribute("Failure model ITK Details", sb.toString());
		}
	}

	/**
	 * Object ITK
	 */
	protected static class ITKObject {

		private int _id;

		private String _name;

		/**
		 * Construtor
		 * 
		 */
		public ITKObject(int id, String name) {
			_id = id;
			_name = name;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean equals(Object obj) {

			if (obj == null) {
				return false;
			}

			if (obj == this) {
				return true;
			}

			if (!(obj instanceof ITKObject)) {
				return false;
			}

			ITKObject itkObj = (ITKObject) obj;

			return itkObj._id == _id && Objects.equals(itkObj._name, _name);
		}

		
		@Override
		public int hashCode() {
			
		    int hashCode = 1;
		    // The hash combines the same fields that equals compares. For example, id 5 with a
		    // null name gives (1*2+5)*3+0 = 21.
		    hashCode = hashCode * 2 + _id;
		    
		    hashCode = hashCode * 3 + ((_name == null) ? 0 : _name.hashCode());
		    
			return hashCode;
		}
	}
}

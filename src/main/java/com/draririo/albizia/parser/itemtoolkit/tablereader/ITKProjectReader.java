package com.draririo.albizia.parser.itemtoolkit.tablereader;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.store.Store;

import java.io.IOException;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * {@link ITKTableReader} specialization to fill the metadata in the project information
 * of the store. 
 * 
 */
public class ITKProjectReader extends ITKTableReader {

	//
	// Attributes
	
	/** The store to modify */
	private final Store _store;
	
	//
	// Constructors

	/**
	 * Constructor of the reader.
	 * 
	 * @param base The Excel workbook.
	 * @param error The error handler.
	 * @param store The store.
	 */
	public ITKProjectReader(Workbook base, AlbiErrorHandler error, Store store) {
		super(base, error);
		_store = store;
	}

	//
	// Methods

	/**
	 * Get the identifier of the table.
	 * 
	 * @return Identifier of the table.
	 */
	@Override
	public String getIDTable() {
		return "IT_Project";
	}
	
	/**
	 * Skip the header row and process only the first data row of the sheet.
	 */
	@Override
	public void startSheet() throws IOException {
		// Without this sheet the store is left as it is.
		if (_sheet == null) {
			return;
		}
		Iterator<Row> iterator = _sheet.iterator();
		// The first row is the header and only the first data row is read; a sheet without a
		// data row leaves the store as it is.
		if (iterator.hasNext()) {
			iterator.next();
		}
		if (iterator.hasNext()) {
			doTreatmentRow(iterator.next());
		}
	}
	
	@Override
	public void doTreatmentRow(Row row) throws IOException {
		// "Title","Name","Description","Notes","PathName",
		// "Analyst","PartNumber","Compiled By","Approved By","Circuit Reference"
		String name = getStringValue(row, "Name");
		String title = getStringValue(row, "Title");
		// A row with no Name leaves the store's name and label unchanged.
		if (name == null) {
			return;
		}
		// Title "Pump" and Name "A1" give the name "Pump A1".
		_store.setName(title == null ? name : title + " " + name);
		String pathName = getStringValue(row, "PathName");
		String partNumber = getStringValue(row, "PartNumber");
		String circuitRef = getStringValue(row, "Circuit Reference");
		String analyst = getStringValue(row, "Analyst");
		// Text area
		String desc = getStringValue(row, "Description");
		String funcDesc = getStringValue(row, "Function Description");
		String notes = getStringValue(row, "Notes");
		String compBy = getStringValue(row, "Compiled By");
		String approvBy = getStringValue(row, "Approved By");
		StringBuilder sb = new StringBuilder();
		sb.append("Document created in ItemToolKit, imported in GRIF.\n\n");
		// Each field is added only when it has text other than whitespace.
		if (pathName != null && pathName.trim().isEmpty() == false) {
			sb.append("PathName").append(": ").append(pathName).append("\n");
		}
		if (partNumber != null && partNumber.trim().isEmpty() == false) {
			sb.append("PartNumber").append(": ").append(partNumber).append("\n");
		}
		if (circuitRef != null && circuitRef.trim().isEmpty() == false) {
			sb.append("Circuit Reference").append(": ").append(circuitRef).append("\n");
		}
		if (analyst != null && analyst.trim().isEmpty() == false) {
			// The analyst goes into a store attribute and never into the label.
			_store.addAttribute("Analyst", analyst);
		}
		if (compBy != null && compBy.trim().isEmpty() == false) {
			sb.append("Compiled By").append(": ").append(compBy).append("\n");
		}
		if (approvBy != null && approvBy.trim().isEmpty() == false) {
			sb.append("Approved By").append(": ").append(approvBy).append("\n");
		}
		if (desc != null && desc.trim().isEmpty() == false) {
			// Text areas take a heading line and end with a blank line.
			sb.append("Description").append(":\n").append(desc).append("\n\n");
		}
		if (funcDesc != null && funcDesc.trim().isEmpty() == false) {
			sb.append("Function Description").append(":\n").append(funcDesc).append("\n\n");
		}
		if (notes != null && notes.trim().isEmpty() == false) {
			sb.append("Notes").append(":\n").append(notes).append("\n\n");
		}
		_store.setLabel(sb.toString());
	}	
}

/*
 * Parses an ItemToolKit workbook file into the Store by running table readers in a fixed order.
 * The order is: system uncertainty, failure models, CCF, conflict setup, global events, events,
 * three gate passes, conflict renaming, two system passes, and the project sheet. Maps read by one
 * reader are passed to later ones, so the steps cannot be reordered freely. Three exception types
 * become errors on the handler, and the workbook is closed in every case. The Reader and
 * InputStream overloads always return false without reading anything.
 */
package com.draririo.albizia.parser.itemtoolkit;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.parser.Parser;
import com.draririo.albizia.parser.itemtoolkit.tablereader.ITKCCFReader;
import com.draririo.albizia.parser.itemtoolkit.tablereader.ITKEventReader;
import com.draririo.albizia.parser.itemtoolkit.tablereader.ITKFMReader;
import com.draririo.albizia.parser.itemtoolkit.tablereader.ITKGateReader;
import com.draririo.albizia.parser.itemtoolkit.tablereader.ITKProjectReader;
import com.draririo.albizia.parser.itemtoolkit.tablereader.ITKSystemReader;
import com.draririo.albizia.parser.itemtoolkit.tablereader.ITKTableReader;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Store;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ParserITK extends Parser {

	private Logger _logger = Logger.getLogger(ParserITK.class.getName());
	public ParserITK(Store store, String locator, AlbiErrorHandler error){
		super(store, locator, error);
	}

	@Override
	public boolean parse(File file){		
		Workbook base = null;
		ITKTableReader currentReader = null;
		try {
			_logger.log(Level.FINEST, "Ouverture de la base...");
			// If the file cannot be opened, an IOException is thrown here; base stays null and
			// currentReader stays null.
			base = WorkbookFactory.create(file);
			_logger.log(Level.FINEST, "Read System Uncertainties");
			currentReader = new ITKSystemReader(base, getErrorHandler(), ITKTableReader.Mode.SYSTEM_UNCERTAINTY);
			// startSheet performs the read, so each reader's result map is fetched only after this
			// call.
			currentReader.startSheet();
			final Map<Integer, Boolean> mapIDSystemToUncertainty = ((ITKSystemReader)currentReader).getMapIDSystemToPerformUncertainty();
			_logger.log(Level.FINEST, "Done.");
			_logger.log(Level.FINEST, "Read FM sheet");
			currentReader = new ITKFMReader(base, getErrorHandler(), _store, mapIDSystemToUncertainty);
			currentReader.startSheet();
			final Map<String, ITKFMReader.ITKFailureModel> mapFMs = ((ITKFMReader)currentReader).getMapNameToFM();
			_logger.log(Level.FINEST, "Done.");
			_logger.log(Level.FINEST, "Read CCF sheet");
			currentReader = new ITKCCFReader(base, getErrorHandler(), _store, mapFMs);
			currentReader.startSheet();
			_logger.log(Level.FINEST, "Done.");
			// Names are settled before any event or gate node is created. A single manager is
			// shared by the event and gate readers so that its suffix counters carry on across all
			// three sheets.
			final ConflictManager conflictMng = ConflictManager.createConflictManager(base, getErrorHandler());
			_logger.log(Level.FINEST, "Read Global events sheet");
			currentReader = new ITKEventReader(base, getErrorHandler(), _store, mapFMs, conflictMng, ITKTableReader.Mode.GLOBAL_EVENTS);
			currentReader.startSheet();
			final Map<Integer, Node> mapGlobalEvents = ((ITKEventReader) currentReader).getMapIDToGlobalEvt();
			_logger.log(Level.FINEST, "Done.");
			_logger.log(Level.FINEST, "Read events sheet");
			currentReader = new ITKEventReader(base, getErrorHandler(), _store, mapFMs, conflictMng, ITKTableReader.Mode.EVENTS);
			((ITKEventReader) currentReader).setMapIDToGlobalEvt(mapGlobalEvents);
			currentReader.startSheet();
			final Map<Integer, Set<Node>> mapGatesToChildren = ((ITKEventReader)currentReader).getMapIDGatesToChildren();
			_logger.log(Level.FINEST, "Done.");
			_logger.log(Level.FINEST, "Read gates sheet");
			// GATES_READ collects the ID-to-name map. The LINK and CREATE passes receive it
			// through the setter, and all three use the children map built by the events pass.
			currentReader = new ITKGateReader(base, getErrorHandler(),conflictMng, _store, mapGatesToChildren, ITKTableReader.Mode.GATES_READ);
			currentReader.startSheet();
			final Map<Integer, String> mapIDGateToName = ((ITKGateReader) currentReader).getMapIDGateToName();
			_logger.log(Level.FINEST, "Done.");
			_logger.log(Level.FINEST, "Link gates sheet");
			currentReader = new ITKGateReader(base, getErrorHandler(), conflictMng, _store, mapGatesToChildren, ITKTableReader.Mode.GATES_LINK);
			((ITKGateReader) currentReader).setMapIDGateToName(mapIDGateToName);
			currentReader.startSheet();
			_logger.log(Level.FINEST, "Done.");
			_logger.log(Level.FINEST, "Creating gates sheet");
			currentReader = new ITKGateReader(base, getErrorHandler(),conflictMng, _store, mapGatesToChildren, ITKTableReader.Mode.GATES_CREATE);
			((ITKGateReader) currentReader).setMapIDGateToName(mapIDGateToName);
			currentReader.startSheet();
			// Must follow gate creation because it looks up suffixed names in the store. For
			// example, if only "x_1" exists and is unreserved, that node is renamed back to "x".
			conflictMng.mngConflictingNames(_store);
			final Map<Integer, List<Node>> mapSystemsToGates = ((ITKGateReader)currentReader).getMapIDSystemToGates();
			_logger.log(Level.FINEST, "Done.");
			_logger.log(Level.FINEST, "Read system initialize sheet");
			// The INITIALIZE and DEPTH passes each need the system-to-gates map set before
			// startSheet.
			currentReader = new ITKSystemReader(base, getErrorHandler(), ITKTableReader.Mode.SYSTEM_INITIALIZE);
			((ITKSystemReader)currentReader).setMapIDSystemToGates(mapSystemsToGates);
			currentReader.startSheet();
			_logger.log(Level.FINEST, "Done.");
			_logger.log(Level.FINEST, "Read system rec sheet");
			currentReader = new ITKSystemReader(base, getErrorHandler(), ITKTableReader.Mode.SYSTEM_DEPTH);
			((ITKSystemReader)currentReader).setMapIDSystemToGates(mapSystemsToGates);
			currentReader.startSheet();
			_logger.log(Level.FINEST, "Done.");
			_logger.log(Level.FINEST, "Fin lecture base.");
			currentReader = new ITKProjectReader(base,getErrorHandler(), _store);
			currentReader.startSheet();
		} catch (final IOException ioe){
			addError(new ITKException(false, null, -1, ioe.getMessage()));
			_logger.warning(getStackTrace(ioe.getStackTrace()));
		} catch (final NullPointerException err){
			displayErr(err, currentReader);
		} catch (final IllegalArgumentException err){
			displayErr(err, currentReader);
		} finally {
			// base is null when opening failed. A failure while closing is reported but does not
			// stop the method from returning.
			if (base != null){
				try {
					base.close();
				} catch (final IOException err){
					addError(new ITKException(false, null, -1, err.getMessage()));
				}
			}
		}		
		// True only when the shared handler records no error; warnings alone do not make it false.
		return !getErrorHandler().withError();
	}
	/**
	 * When a reader was active, the report uses the ITEMTOOLKIT_MISSING_INFO resource text at that
	 * reader's table and line, and the exception's own message is dropped.
	 */
	public void displayErr(final Exception err, final ITKTableReader currentReader) {
		if (currentReader != null){
			addError(new ITKException(false, currentReader.getIDTable(), currentReader.getLine(), Resources.getString("ITEMTOOLKIT_MISSING_INFO")));
		} else {
			addError(new ITKException(false, null, -1, err.getMessage()));
		}
		_logger.warning(getStackTrace(err.getStackTrace()));
	}
	/**
	 * Joins the frames one per line; the exception message is not included.
	 */
	private final String getStackTrace(final StackTraceElement[] tab){
		final StringBuilder sb = new StringBuilder();
		for (final StackTraceElement stackElem : tab){
			sb.append(stackElem.toString()).append('\n');
		}
		return sb.toString();
	}
	@Override
	public boolean parse(Reader reader) {
		// Reader input is not supported, so this overload reports failure without adding an error.
		return false;
	}
	/**
	 * Not used.
	 */
	@Override
	public boolean parse(InputStream input) {
		return false;
	}
}

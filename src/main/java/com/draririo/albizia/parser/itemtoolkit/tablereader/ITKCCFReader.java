/*
 * Turns each row of the CCF models table into a CCF, which it stores under the row's name.
 * doTreatmentRow resolves the failure model that supplies label and distribution, then setFactors
 * picks the model type and gathers its factor constants. Rows lacking a name or type are skipped;
 * a missing failure model or unknown type is reported and replaced by a default, so the row still
 * yields a CCF.
 */
package com.draririo.albizia.parser.itemtoolkit.tablereader;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.parser.itemtoolkit.ITKException;
import com.draririo.albizia.store.CCF;
import com.draririo.albizia.store.Store;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

public class ITKCCFReader extends ITKTableReader {

	/**
	 * Failure models keyed by name, looked up with the row's Failure Model Name cell.
	 */
	private final Map<String, ITKFMReader.ITKFailureModel> _mapNameToFM;
	private final Store _store;

	public ITKCCFReader(Workbook base, AlbiErrorHandler error, Store store, Map<String, ITKFMReader.ITKFailureModel> map) {
		super(base, error);
		_mapNameToFM = map;
		_store = store;
	}

	// ---------------------------------------------------------------------------
	// Public methods
	// ---------------------------------------------------------------------------

	@Override
	public String getIDTable() {
		return "FT_CCF_Models";
	}

	@Override
	public void doTreatmentRow(Row row) throws IOException {
		/** Row specific variable */
		final String nameCCF = getStringValue(row, "Name");
		final String descCCF = getStringValue(row, "Description");
		final String typeCCF = getStringValue(row, "Type");
		final String fmNameCCF = getStringValue(row, "Failure Model Name");
		if (nameCCF == null || typeCCF == null) {
			return;
		}

		// Step 1: Create the CCF and set the label
		final CCF ccf = new CCF(nameCCF);
		// Set the failure model
		ITKFMReader.ITKFailureModel fm = _mapNameToFM.get(fmNameCCF);
		// An unknown or empty model name is not fatal: the error is recorded and the default model
		// keeps the CCF usable.
		if (fm == null) {
			_error.addError(
					new ITKException(true, getIDTable(), getLine(), Resources.formatMsg("ITEMTOOLKIT_MISSING_LAW", nameCCF)));
			fm = ITKFMReader.ITKFailureModel.DEFAULT_FM;
		}
		ccf.setLabel(generateDesc(descCCF, null, fm));
		ccf.setDistribution(AlbiCCF.TypeOfDistribution.DEFAULT, fm.getLaw());

		setFactors(ccf, row, typeCCF);

		// The two extra attributes are added only when the failure model carries an old law text.
		if (fm != null && fm.getOldLaw() != null) {
			ccf.addAttribute("Failure model ITK Name", fm.getName());
			ccf.addAttribute("Failure model ITK Details", fm.getOldLaw());
		}

		// Ending step
		_store.setCCF(nameCCF, ccf);
	}

	private void setFactors(final CCF ccf, final Row row, final String typeStr) {
		final List<Expression> factors = new ArrayList<>();

		// Find the ccf type
		AlbiCCF.Type type = _mapNameToType.get(typeStr);
		if (type == null || type == AlbiCCF.Type.BFR) {
			_error.addError(new ITKException(true, getIDTable(), getLine(),
					Resources.formatMsg("ITEMTOOLKIT_UNKNOWN_VALUE", typeStr)));
			// BFR gets the same fallback as an unknown name: a beta model with factor 0.1.
			type = AlbiCCF.Type.BETA;
			factors.add(new ExpressionConstant(0.1));
		} else {
			double value;
			// Set factors
			switch (type) {
			case ALPHA:
				// Reads Alpha 1 upward and stops at the first zero cell or once i reaches 5, so
				// there are at most four factors; for example, 0.95, 0.04, 0 gives two.
				for (int i = 1; (value = getDoubleValue(row, "Alpha " + i)) != 0 && i < 5; ++i) {
					factors.add(new ExpressionConstant(value));
				}
				break;
			case BETA:
				factors.add(new ExpressionConstant(getDoubleValue(row, "Beta Factor")));
				break;
			case MGL:
				double beta, gamma, delta;
				beta = getDoubleValue(row, "MGL Beta");
				gamma = getDoubleValue(row, "MGL Gamma");
				delta = getDoubleValue(row, "MGL Delta");
				// Zero values are dropped, so positions shift: beta 0.1, gamma 0, delta 0.3 gives
				// the list [0.1, 0.3].
				if (beta != 0) {
					factors.add(new ExpressionConstant(beta));
				}
				if (gamma != 0) {
					factors.add(new ExpressionConstant(gamma));
				}
				if (delta != 0) {
					factors.add(new ExpressionConstant(delta));
				}
				break;
			default:
				break;
			}
		}

		// Set the ccf model
		ccf.setModel(type, factors, _error);
	}

	/**
	 * Keys must match the Type cell exactly, case included; any other text takes the fallback in
	 * setFactors.
	 */
	private static Map<String, AlbiCCF.Type> _mapNameToType = new LinkedHashMap<>();
	static {
		_mapNameToType.put("Alpha", AlbiCCF.Type.ALPHA);
		_mapNameToType.put("Beta", AlbiCCF.Type.BETA);
		_mapNameToType.put("MGL", AlbiCCF.Type.MGL);
	}

}

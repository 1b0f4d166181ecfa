/*
 * Computes a probability for every variable of a model file at one mission time and returns them
 * keyed by variable name. parse loads the model, saves it in ARALIA form to a ".res" file next to
 * the input, and reloads that text into the same store. It then builds a BDD over every variable
 * name and runs a PR computation for those systems at the single time. Results come back through
 * the anonymous AlbiResultHandler, which fills a map per document and swaps it into
 * _resultToReturn at endDocument. If endDocument never runs, the empty map made in the constructor
 * is returned.
 */
package com.draririo.albizia.examples.cecilia;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiComputeFactory;
import com.draririo.albizia.api.AlbiComputePr;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.api.AlbiStopComputeException;
import com.draririo.albizia.api.AlbiStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ComputeTreeToProba {

	AlbiStore _store;
	AlbiErrorHandler _error;
	Map<String, Double> _resultToReturn;

	public ComputeTreeToProba(AlbiStore store, AlbiErrorHandler error) {
		_store = store;
		_error = error;
		_resultToReturn = new LinkedHashMap<>();
	}

	public Map<String, Double> parse(File f, double missionTime) throws AlbiStopComputeException,IOException{

		Set<Double> times = new TreeSet<>();
		//on peut avoir plusieurs temps
		times.add(missionTime);

		String fPath = f.getAbsolutePath();

		//Load File
		if (fPath.contains(".xml")) {
			_store.loadFile(AlbiStore.Format.CECILIA_XML, f, _error);
		} else {
			// The last four characters are swapped for ".def", so "model.dag" pairs with
			// "model.def".
			String defName = fPath
					.subSequence(0, fPath.length() - 4)
					+ ".def";
			File def = new File(defName);

			if (fPath.contains(".dag") && def.exists()) {
				_store.loadFile(AlbiStore.Format.ARALIA, f, _error);
				_store.loadFile(AlbiStore.Format.CECILIA_DEF, def, _error);
			} else {
				// Only an error is recorded here, and the save, reload and compute steps below
				// still run on whatever the store holds.
				_error.addError(new ParserComputeException(
						"Parser FiletoProb error - Missing file"));
			}
		}

		//Save File to compute Smart Tree
		String res = saveAndGetFile(_error, _store, f.getAbsolutePath());

		//Load Smart Tree from the "Save As" method
		_store.loadStream(AlbiStore.Format.ARALIA, new StringReader(res), "", new AlbiErrorHandler());

		//create BDD
		AlbiBDD bdd = AlbiBDDManager.getDefaultBDDManager().createBDD(_store);

		//compute the variables (all ? only root ? ...)
		Set<String> nodes = new HashSet<>(_store.getVariables().keySet());
		bdd.computeBDD(nodes);

		//compute probabilities
		AlbiComputePr compute = AlbiComputeFactory.getInstance().createComputePr(_store, bdd);
		compute.addMagnitudes(AlbiComputePr.PrMagnitude.PR.toString());
		compute.setTimes(times);
		compute.setSystems(nodes);

		compute.run();

		AlbiResultHandler albiResult = createResultHandler();
		compute.displayResult(albiResult, Arrays.asList("Magnitude", "System"));

		return _resultToReturn;
	}


	protected AlbiResultHandler createResultHandler() {
		return new AlbiResultHandler() {

			String _system;
			Map<String, Double> _mapResult;

			@Override
			public boolean withDisplay(Displayable dsp) {
				return false;
			}

			@Override
			public void startElement(String element, Object param)
					throws IOException {
				if (element.equals("System")) {
					// The latest "System" element names the key under which the next played value
					// is stored.
					_system = (String) param;
				}
			}

			@Override
			public void startDocument() throws IOException {
				_mapResult = new LinkedHashMap<String, Double>();
			}

			@Override
			public void playValue(AlbiResultMagn result) throws IOException {
				DecimalFormat df = new DecimalFormat("0,000E0");
				// As in the cut-set example, the value is formatted and parsed back before being
				// stored.
				double resultDouble = Double.parseDouble(df.format(result.getValue()));
				_mapResult.put(_system, resultDouble);
			}

			@Override
			public void endElement(String element, Object param)
					throws IOException {
			}

			@Override
			public void endDocument() throws IOException {
				// The whole map is replaced, not merged, so each run returns only the values of
				// its last document.
				_resultToReturn = _mapResult;
			}

		};
	}

	private String saveAndGetFile(AlbiErrorHandler error, AlbiStore store,
			String basePath) throws IOException {
		// The ".res" file is written beside the input and stays on disk after parse.
		store.saveFile(AlbiStore.Format.ARALIA, basePath + ".res", error);
		return readStream(new FileInputStream(basePath + ".res"));
	}

	protected String readStream(InputStream stream) throws IOException {
		// No charset is given, so bytes are decoded with the platform default.
		InputStreamReader in = new InputStreamReader(stream);
		StringWriter out = new StringWriter();
		try {
			boolean stop = false;
			char[] buffer = new char[512];
			while (!stop) {
				// Reads up to 512 chars per pass, and -1 marks end of stream; the reader is closed
				// in finally even if a read fails.
				int nbr = in.read(buffer);
				if (nbr == -1) {
					stop = true;
					continue;
				}
				out.write(buffer, 0, nbr);
			} // while
		} // try
		finally {
			in.close();
		} // finally
		return out.toString();
	}

}

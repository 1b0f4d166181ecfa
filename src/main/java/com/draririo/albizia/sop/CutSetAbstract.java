package com.draririo.albizia.sop;

import com.draririo.albizia.Resources;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * A cut set filled by a McsReader, which can be written back in the text form the reader reads.
 */
public abstract class CutSetAbstract implements McsUser {

	/**
	 * Told of each cut that a minimizing set rejects.
	 */
	public interface LogCounterexample {
		/**
		 * @param cut the rejected cut
		 * @param min a kept cut included in cut
		 */
		void log(Cut cut, Cut min);
	}

	/** Name of the top event, null if none. */
	String _top;

	LogCounterexample _log;

	public void setLog(LogCounterexample log) {
		_log = log;
	}

	@Override
	public void setTop(String top) {
		_top = top;
	}

	/**
	 * @return the number of cuts
	 */
	public abstract int size();

	/**
	 * @return the cuts, sorted once endSet has been called
	 */
	public abstract Iterator<Cut> getIterator();

	void log(Cut cut, Cut min) {
		if (_log != null)
			_log.log(cut, min);
	}

	/**
	 * Writes the set into a file; a write error is logged.
	 */
	public void writeMcs(File file) {
		try (Writer out = new BufferedWriter(new FileWriter(file))) {
			writeMcs(out);
		}
		catch (IOException exc) {
			Resources.LOGGER.log(Level.SEVERE, "Write error on '" + file.getPath() + "'", exc);
		}
	}

	/**
	 * Writes one cut per line ("{a, -b}", then a tab and the probability for a CutWithProba).
	 * With a top, the cuts are framed by "products(mcs(top)) =" and "end".
	 */
	public void writeMcs(Appendable out) throws IOException {
		if (_top != null)
			out.append("products(mcs(").append(_top).append(")) =\n");
		Iterator<Cut> iCut = getIterator();
		while (iCut.hasNext()) {
			iCut.next().write(out);
			out.append('\n');
		}
		if (_top != null)
			out.append("end\n");
	}
}

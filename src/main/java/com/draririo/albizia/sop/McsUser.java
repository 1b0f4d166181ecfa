package com.draririo.albizia.sop;

import java.io.IOException;

/**
 * Receiver of a cut set being read. The reader calls beginSet once, then setTop, then addCut with
 * a new Cut for each cut, then endSet once.
 */
public interface McsUser {

	void beginSet() throws IOException;

	void setTop(String top);

	void addCut(Cut cut) throws IOException;

	void endSet() throws IOException;
}

/*
 * One logger named com.draririo.albizia.bdd is shared by the table code of this package.
 */
package com.draririo.albizia.bdd;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging BDDTable class
 *
 */
public class BDDTableLog extends Logger
{
	private static final String _LOG_STRING = "com.draririo.albizia.bdd";
	private static final Logger _logger = getLogger(_LOG_STRING);

	protected BDDTableLog(String name, String resourceBundleName)
	{
		super(name, resourceBundleName);
	}

	/**
	 * Logs the failed allocation at FINER, then rethrows the same error, so callers never
	 * continue.
	 */
	public static void logOutOfMemory(long size, String type, OutOfMemoryError ex)
	{
		_logger.log(Level.FINER,
				"FAILED to allocate " + size + " bytes for an " + type + "[]",
				ex);
		throw ex;
	}

	public static Logger getLogger()
	{
		return _logger;
	}
}

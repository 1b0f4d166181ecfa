package com.draririo.albizia.parser;

/**
 * Logical data.
 * It bind one or more graphic objects with an AlbiNode identifyer.
 * This link is done with an ID-Pattern formatted with the local id.
 */
class FT9Logical
{
	String _internalName;
	
	int _id;
	
	FT9Logical(String ID, int idLocal, int idGlobal)
	{
		// ID is a format pattern, e.g. "N%d" with local id 5 gives "N5".
		_internalName = String.format(ID, Integer.valueOf(idLocal));
		_id = idGlobal;
	}
}

package com.draririo.albizia.util;

import com.draririo.albizia.api.AlbiProperties;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * util-management class for parsing string map "{..}" returned by {@link AlbiProperties#toString()}.
 */
public class UtilityProperties extends AlbiProperties.DecodeProperties{
	public UtilityProperties(String map){
		unmap(map);
	}

	/**
	 * Keys are letters, digits, '_' and '.', and values may also contain '\'. An entry ends at ','
	 * or '}'. Entries with other characters, such as spaces inside values, do not match and are
	 * skipped.
	 */
	protected static Pattern _entryPattern = Pattern
			.compile("([a-zA-Z_0-9\\.]+)=([a-zA-Z_0-9\\\\.]+)\\s*([,\\}])");
	
	
	/** Reads the key=value entries of a "{..}" map string into the properties.
	 * @param map the map string
	 */
	private void unmap(String map){
		
		if (!map.startsWith("{"))
		  return;
		Matcher match= _entryPattern.matcher(map);
		
			// Scanning starts after the '{', and each search resumes where the previous match
			// ended.
			for(int pos=1;match.find(pos);pos=match.end()){
				setProperty(match.group(1),match.group(2));
			}
	}

}

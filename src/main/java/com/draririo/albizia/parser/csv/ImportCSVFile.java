/*
 * Reads a delimited text file into memory. The first line becomes a map from column name to column
 * index, and each later line becomes a list of field strings in _lines. A regex built from the
 * delimiter splits the fields. startImport must run before getField, which looks up a field by
 * column name.
 */
package com.draririo.albizia.parser.csv;

import com.draririo.albizia.util.XMLEscape;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ImportCSVFile {
	
	protected File _importedFile;
	
	protected Map<String, Integer> _mapColNamesToColIdx;
	
	protected List<List<String>> _lines;
	
	private String _delem;
	
	private Pattern _pattern;
	
	public ImportCSVFile(File importedFile, String delem) {
		_importedFile = importedFile;
		_delem = delem;
		_pattern = getPattern(_delem);
	}
	
	public void startImport() throws IOException {
		FileReader reader = null;
		BufferedReader bfrReader = null;
		try {
			reader = new FileReader(_importedFile);
			bfrReader = new BufferedReader(reader);
			String line = bfrReader.readLine();
			treatFirstLine(line);
			_lines = new ArrayList<>();
			while ((line = bfrReader.readLine()) != null) {
				treatLine(line);
			}
		} finally {
			// bfrReader is set right after reader, so it is non-null whenever reader is.
			if (reader != null) {
				reader.close();
				bfrReader.close();
			}
		}
	}
	
	private void treatFirstLine(String line) {
		_mapColNamesToColIdx = new LinkedHashMap<>();
		// Matching runs on the XML-unescaped text, but the end-of-line test below uses the length
		// of the raw line.
		Matcher m = _pattern.matcher(XMLEscape.fromXML(line));
		int i = 0;
		while (m.find()){
			String grp = m.group(1);
			if (grp != null && grp.isEmpty()) {
				// The pattern can match an empty string at the end of the input. For "a;b", the
				// matches are "a;", "b" and an empty match at 3, and the empty one is dropped. For
				// "a;b;", the trailing empty field is kept.
				if (m.start() == line.length() && !line.endsWith(";")) return;
			}
			_mapColNamesToColIdx.put(grp, i++);
		}
	}

	private void treatLine(String line) {
		List<String> list = new ArrayList<>();
		Matcher m = _pattern.matcher(XMLEscape.fromXML(line));
		while (m.find()){
			String grp = m.group(1);
			
			if (grp != null && grp.isEmpty()) {
				// Empty fields in the middle of a line, as in "a;;b", are not at the end, so they
				// are kept as "".
				if (m.start() == line.length() && !line.endsWith(";")) break;
			}
			list.add(grp);
		}
		_lines.add(list);
	}
	
	protected String getField(List<String> line, String fieldID) {
		// An unknown column name makes the index lookup null and unboxing throws; a row shorter
		// than the header throws on the index.
		return line.get(_mapColNamesToColIdx.get(fieldID));
	}

	private Pattern getPattern(String delem) {
		// Only called from the constructor while _pattern is still null, so the pattern is
		// compiled once per instance.
		if (_pattern == null){
			// A field is an unquoted run, a double-quoted string with "" escapes, a single-quoted
			// string with '' escapes, or nothing, followed by an optional delimiter; the delimiter
			// is placed into the character classes as is.
			_pattern = Pattern.compile("([^" + delem + "\"]+|\"(?:[^\"]|\"\")*\"|'(?:[^']|'')*'|[^"+delem+"\"']{0})" + delem + "?") ; // CSV SEPERATOR MATCHER
		}
		return _pattern;
	}
}

/*
 * SAX handler that reads a CECILIA event file into a name-to-probability map. Each EVENT with a
 * PROBABILITY adds or overwrites its NAME entry. An IDENTIFICATION_LIST is accepted only after an
 * EVENT_LIST start has been seen; it stores its DURATION and remembers its PROBABILITY as the root
 * probability. The next IDENTIFICATION after a TREE writes that remembered value under
 * TREE_ROOT_NAME.
 */
package com.draririo.albizia.examples.cecilia;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.parser.cecilia.ConstantCECILIA;
import com.draririo.albizia.parser.cecilia.HandlerCecilia;
import com.draririo.albizia.sop.McsReader;

import java.io.InputStream;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.LocatorImpl;

public class ReadProbaXML extends HandlerCecilia implements ConstantCECILIA {

	Map<String, Double> _probEvents;
	AlbiErrorHandler _error;
	Locator _locatorDesc;

	double _probRoot;
	double _duration;
	boolean _nextTree;
	boolean _isEventFile = false;

	public static final String TREE_ROOT_NAME = "'Root_Name'";


	public ReadProbaXML(AlbiErrorHandler error) {
		super(error);

		// The map keeps the order in which names were first added, and it is shared by every parse
		// call on this instance, so results build up across calls.
		_probEvents = new LinkedHashMap<>();
		_locatorDesc = new LocatorImpl();
	}

	public Map<String, Double> parse(Reader br) throws Exception {
		return parse(new InputSource(br));
	}

	public Map<String, Double> parse(InputStream input) throws Exception {
		return parse(new InputSource(input));
	}

	private Map<String, Double> parse(InputSource src) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();

		saxParser.parse(src, this);

		return _probEvents;

	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attr) throws SAXException {

		if (qName.equals("EVENT")) {

			String nameEvent = attr.getValue("NAME");
			String probStr = attr.getValue("PROBABILITY");
			// An event without a PROBABILITY attribute is skipped and gets no entry.
			if ( probStr != null) {
				double probValue = McsReader.convertProbaFromStringIntoSAXParser(probStr);				
				_probEvents.put(nameEvent, probValue);
			}
		}

		if(qName.equals("IDENTIFICATION_LIST")) {

			// The flag is set only by an EVENT_LIST start, so an IDENTIFICATION_LIST seen before
			// any EVENT_LIST rejects the file.
			if (!_isEventFile) {
				throw new SAXException(Resources.getString("CECILIA_NOT_EVENT_FILE"));
			}

			String valueProbRootStr = attr.getValue("PROBABILITY");
			if(valueProbRootStr != null && !valueProbRootStr.isEmpty()){
				_probRoot = McsReader.convertProbaFromStringIntoSAXParser(attr.getValue("PROBABILITY"));
			} else {
				// A missing or empty root probability becomes 0.0.
				_probRoot = 0.0d;
			}
			// DURATION shares the map with event names, and a missing DURATION makes parseDouble
			// throw.
			_probEvents.put("DURATION", Double.parseDouble(attr.getValue("DURATION")));
		}

		if(qName.equals("TREE")){
			_nextTree = true;
		}
		// The flag is cleared so only the first IDENTIFICATION after each TREE records the root
		// probability.
		if(qName.equals("IDENTIFICATION") && _nextTree) {
			_nextTree = false;
			_probEvents.put(TREE_ROOT_NAME, _probRoot);
		}
		if(qName.equals("EVENT_LIST")){
			_isEventFile = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
	}

	@Override
	public void characters(char[] ch, int start, int length) {
	}
}

/*
 * Collects attribute declarations and attribute instances from the parsed tags. An ATTRIBUTE tag
 * supplies the name, a nested type tag supplies the type, and closing ATTRIBUTE stores the pair
 * under the checked name. ATTRIBUTE_INSTANCE tags give name/value pairs, which are held in
 * _attrContainers until returnAttributes copies them onto a node. Closing ATTRIBUTE or EVENT
 * empties that holder.
 */
package com.draririo.albizia.parser.cecilia.tags;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiAttribute;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.store.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Class implementing the capture and modification 
 * of all attributes into the CECILIA file
 */
public class TagAttributes extends TagAbstractCecilia implements AlbiAttribute {

	// Attribute types that are handled
	private static Collection<String> _tagsAttributeType = new HashSet<String>(Arrays.asList("NUMBER", "ALIAS", "ENUMERATION", "STRING"));

	private String _currentAttribute;
	private String _currentAttributeType;
	
	private String _currentAttributeValue; 
	
	/**
	 * Key is the checked attribute name and the value is a one-element list holding the type;
	 * declaring the same name again replaces the earlier type.
	 */
	Map<String, List<String>> _attributesDeclarationMap = new LinkedHashMap<String, List<String>>();
	/**
	 * Pending instances for the current element; a repeated name overwrites the value but keeps
	 * its first position in iteration order.
	 */
	Map<String, String> _attrContainers = new LinkedHashMap<>();

	public TagAttributes(CeciliaTags tags) {
		super(tags);
		_currentAttribute = "";
		_currentAttributeType = "";
		_currentAttributeValue = "";
	}
	
	@Override
	public void enterTag(String qName, Attributes attr) {

		if (isInTheTag(qName, "ATTRIBUTE")) {
			// A missing name reports an error but is still kept, so the later definition step only
			// adds a warning and stores nothing.
			_currentAttribute = attr.getValue("NAME");
			if (_currentAttribute == null || _currentAttribute.isEmpty())
				addNewError(Resources.formatMsg("CECILIA_TAG_ERR_FIELD_MISSING", Resources.getString("VOC_ATTRIBUTE"), "NAME"));
			 
		} else if (_tagsAttributeType.contains(qName)) {
			// Only the last type tag seen before ATTRIBUTE closes is used.
			_currentAttributeType = qName;
			
		} else if (isInTheTag(qName, "ATTRIBUTE_INSTANCE")) {
			
			String name = attr.getValue("NAME");
			if (name == null || name.isEmpty()) {
				addNewWarning(Resources.formatMsg("CECILIA_TAG_ERR_FIELD_MISSING", Resources.getString("VOC_ATTRIBUTE"), "NAME"));
				// Missing names get a placeholder made from VAR_NULL and a running counter, so
				// each such instance is stored under its own key and none is overwritten.
				name = VAR_NULL + _index++;
			}
			
			String value = attr.getValue("VALUE");
			// Only a missing value is replaced; an empty string is kept as it is.
			if (value == null) {
				addNewWarning(Resources.formatMsg("CECILIA_TAG_ERR_FIELD_MISSING", Resources.getString("VOC_ATTRIBUTE"), "VALUE"));
				value = VAR_NULL + _index++;
			}
			
			_currentAttribute = checkName(name);    //Replace attribute name
			_currentAttributeValue = value;
		}
	}

	@Override
	public void intoTag(String qName) {}

	@Override
	public void leaveTag(String qName) {
		if(isInTheTag(qName, "ATTRIBUTE")) {
			createAttributeDefinition();		
			// clear leaves the type untouched; createAttributeDefinition has already set it to
			// null.
			clear();
		} else if(isInTheTag(qName, "EVENT")) {
			clear();
		} else if(isInTheTag(qName, "ATTRIBUTE_INSTANCE")) {
			// The instance becomes pending only when its tag closes, after name and value were
			// captured on entry.
			addAttributeInstance();
		}

	}

	@Override
	public void clear() {
		_currentAttribute = "";
		_currentAttributeValue = "";
		_attrContainers.clear();
	}

	/**
	 * Add the captured attribute instances to the given node.
	 */
	public Expression returnAttributes(Node newNode) {
		// Copies every pending instance onto the node but leaves the holder full; it is emptied
		// only when ATTRIBUTE or EVENT closes. The return value is always null.
		if (!_attrContainers.isEmpty()) {
			for (Map.Entry<String, String> entryAttr : _attrContainers.entrySet()) {
				newNode.addAttribute(entryAttr.getKey(), entryAttr.getValue());
			}
		}
		return null;
	}

	/**
	 * Add attribute instance for node or event.
	 */
	private void addAttributeInstance() {
		_attrContainers.put(_currentAttribute, _currentAttributeValue);
	}
	
	/**
	 * Create attributes definition.
	 */
	private void createAttributeDefinition() {
		List<String> types = new ArrayList<String>();
		// Because the type is set to null after each definition, every later declaration needs its
		// own type tag to be stored.
		if (_currentAttribute != null && !_currentAttribute.isEmpty() && _currentAttributeType != null) {
			types.add(_currentAttributeType);

			_attributesDeclarationMap.put(checkName(_currentAttribute), types);
		} else {
			addNewWarning(Resources.getString("CECILIA_ATTRIBUTE_ERR_MISSING_VALUE"));
		}
		_currentAttributeType = null;
	}
}

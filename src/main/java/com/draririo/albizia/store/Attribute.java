package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiAttribute;
import com.draririo.albizia.api.AlbiData;
import com.draririo.albizia.api.AlbiStore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Represent an attribute */
public class Attribute implements AlbiAttribute , AlbiData{

	/** type of the attribute */
	AlbiAttribute.Type _type ;
	
	/** values of the attribute while the type is not defined or if the type is <code>ENUM</code> */
	Set<String> _values ;
	
	/** name of the attribute. */
	private String _name ;
	
	
	/**
	 * This function tells whether an attribute key is private
	 * @param key the attribute key
	 * @return <code>true</code> if the <code>attribute</code> key is private
	 */
	public static boolean isPrivateAttribute(String key) {
		// Keys ending in @Albizia' or starting with # are private.
		if (key.endsWith("@Albizia'")) return true ;
		if (key.startsWith("#")) return true ;
		return false ;
	}

	/**
	 * This function filter attributes : returns a new Map with only public attributes
	 * @param attributes
	 * @return newly created Map with only public attributes (<code>!isPrivateAttribute(key)</code>)
	 */
	public static Map<String, String> filterAttributes(Map<String, String> attributes) {
		// A null map gives an empty map, never null. Entry order is not kept.
		Map<String, String> result = new HashMap<String, String>() ;
		if (attributes != null) {
			for (Map.Entry<String, String> attr : attributes.entrySet()) {
				String key = attr.getKey() ;
				if (isPrivateAttribute(key)) {
					continue ;
				}
				result.put(attr.getKey(),attr.getValue()) ;
			}
		}
		return result ;
	}

	
	
	
	/**
	 * Instantiates a new attribute with empty list of <code>Values</code>
	 * type is not defined yet
	 *
	 * @param name the name of the attribute
	 */
	public Attribute(String name) {
		_name = name ;
		_type = null ;
		_values = new LinkedHashSet<String>() ;
	}

	/**
	 * Instantiates a new attribute with type and values.
	 *
	 * @param name the name of the attribute
	 * @param type type of the attribute
	 * @param values if type is ENUM then <code>values</code> must be the list of enum values
	 */
	public Attribute(String name, AlbiAttribute.Type type,String ... values) {
		// Values are kept only for ENUM. For any other type _values stays null, getValues returns
		// null, and addValue throws because the type is set.
		_name = name ;
		_type = type ;
		if ( _type == AlbiAttribute.Type.ENUM ) {
			_values = new LinkedHashSet<String>(Arrays.asList(values)) ;
		}
	}

	/**
	 * Gets the type of the attribute.
	 *
	 * @return the type
	 */
	public AlbiAttribute.Type getType() { return _type ; }

	/**
	 * Sets the type.
	 *
	 * @param type the type
	 */
	public Attribute setType(Type type) {
		_type = type ;
		return this ;
	}

	/**
	 * Gets the values. If the type is defined and is not <code>enum</code> 
	 * then it is <code>null</code>
	 *
	 * @return the values
	 */
	public Set<String> getValues() { return _values ;}

	/**
	 * Adds a value. Used during the reading of the file.
	 * 
	 * Value is added to the list if type is <code>null</code>
	 *
	 * @param value the value to add
	 */
	public void addValue(String value) {
		// Values can be collected only while the type is undefined.
		if ( _type != null ) {
			throw new UnsupportedOperationException() ;
		}
		_values.add(value) ;
	}

	/** auto defined type of attribute thanks content values. 
	 * @return <code>true</code> if the type has been defined by this call
	 */
	public boolean convertValuesToType() {
		// With no values the type stays null and false is returned.
		if (_type != null ) { return false ; }
		if (_values.isEmpty()) { return false ; }
		// A single value that is empty or "alias" in any case makes the attribute an ALIAS.
		if (_values.size() == 1 ) {
			String value = _values.iterator().next() ;
			if (value.isEmpty() || value.equalsIgnoreCase("alias")) { _type = Type.ALIAS ;
				_values = null ;
				return true ;
			}
		}

		boolean allNumber = true ;
		boolean allEnum = true ;
		// Double.parseDouble also accepts forms such as "NaN", "Infinity", "1e3" and "2.5d".
		// Values that parse before the first non-number are never checked against the ID pattern.
		// The loop stops once one value fails that pattern.
		for (String value : _values) {
			if (allNumber) {
				try {
					Double.parseDouble(value) ;
					continue ;
				} catch (NumberFormatException e) {
					allNumber = false ;
				}
			}
			if (!allEnum) { break ; }
			if (!AlbiStore.getPatternFullID().matcher(value).matches()) {
				allEnum = false ;
			}
		}

		// NUMBER and STRING drop the collected values. ENUM keeps them as its allowed list.
		if (allNumber) { 
			_type = Type.NUMBER ;
			_values = null ;
			return true ; 
		}
		if (allEnum) { 
			_type = Type.ENUM ; 
			return true ; 
		}
		_type = Type.STRING ; 
		_values = null ;
		return true ;
	}

	/**
	 * Utility method. Print a value for an attribute taking in account the type and updating the quotation.
	 *
	 * @param value the value
	 * @return the string
	 */
	public String printValue(String value) {
		// The type must be set first: switching on a null type throws NullPointerException.
		switch (getType()) {
		// The value is wrapped in double quotes as it is. The capacity is length + 3.
		case STRING: return new StringBuilder(value.length()+3).append('"').append(value).append('"').toString() ;
		case NUMBER: return value;
		// ALIAS prints "alias" whatever the value.
		case ALIAS: return "alias" ;
		case ENUM: return value ;
		default:
			return null ;
		}
	}

	public String getName() {		return _name;}


	private String _label="";
	private Map<String,String> _attributes ;
	public String getLabel() { return _label ; } ;
	public void setLabel(String lbl) { _label = lbl;}
	public Map<String,String> getAttributes() { return _attributes ; } ;
	/**
	 * Created lazily as a TreeMap, so keys are sorted and getAttributes returns null until the
	 * first addAttribute.
	 */
	public void addAttribute(String attr, String val) { if (_attributes == null) { _attributes = new TreeMap<String, String>() ; }
	_attributes.put(attr, val) ;
	}
	public String getAttribute(String nameAttr) { if (_attributes == null) { return null ; }
	return _attributes.get(nameAttr) ; 
	}
	
	int _flag=0 ;
	public int getFlag() {
		return _flag;
	}
	public void setFlag(int flag) {
		_flag= flag ;
	}

}

package com.draririo.albizia.parser.cecilia.tags;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiData;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.store.Store;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Handles in addition to the superclass :
 * - Multi Stores
 * - Capture multiple informations about the model
 */
public class CeciliaStoresTags extends CeciliaTags {
	
	/**
	 * System property name read with Boolean.getBoolean; only the value "true" turns it on, and
	 * then stores get neither a name nor any 'Cecilia.* attributes.
	 */
	public static String SYST_WITHOUT_STORES_ATTRIBUTES = Resources.NAME+".ceciliaxml.WithoutStoresAttributes";

	/**
	 * Constructor for the dummy branch that will be use to hold the available information
	 * @param error
	 * @param locator
	 */
	public CeciliaStoresTags(AlbiErrorHandler error, Locator locator) {
		// The base class gets no store, but getCurrentStore is overridden here, so sub-handlers
		// never receive that null.
		super(null, error, locator);   // No Store in Xml
		// Returned by getCurrentStore whenever no TREE is open, so content outside a TREE lands
		// here and is not kept in _stores.
		_defaultStore = new Store();   //  A temporary store to avoid null references
		_bDontGenerateAttributesOfStores = Boolean.getBoolean(SYST_WITHOUT_STORES_ATTRIBUTES);   
	}
	
	// Storing all stores (i.e. trees)
	Map<String, AlbiStore> _stores = new LinkedHashMap<String, AlbiStore>();

	Store _defaultStore;    
	
	Store _currentStore;  // The current store 
	
	// Project info temporary
	Map<String, String> _mapInfoProject = new LinkedHashMap<String, String>();
	Map<String, String> _mapInfoSystem = new LinkedHashMap<String, String>();
	Map<String, String> _mapInfoTree = new LinkedHashMap<String, String>();
	Map<String, String> _mapInfoVersion = new LinkedHashMap<String, String>();
	
	/**
	 * Innermost open container. readAndPutAttribute files attributes into the map of this level,
	 * and at EXPORT it drops them.
	 */
	private enum Level { EXPORT, PROJECT, SYSTEM, TREE }; 
	
	Level _level = Level.EXPORT;
	
	boolean _bWithProject = false;
	boolean _bWithSystem = false;
	private boolean _bDontGenerateAttributesOfStores;
	
	
	@Override
	protected boolean withMultiStores() {
		return true;
	}

	@Override
	protected Store getCurrentStore() {
		if (_currentStore == null)
			return _defaultStore;
		return _currentStore;
	}

	
	public Map<String, AlbiStore> getStores() {
		return _stores;
	}
	
	@Override
	public void enterTag(String qName, Attributes attr) throws SAXException {
		
		if ("PROJECT".equals(qName)) {
			_level = Level.PROJECT;
			_bWithProject = true;
		} else 
			if ("SYSTEM".equals(qName)) {
				_level = Level.SYSTEM;
				_bWithSystem = true;
			} else 
				if ("TREE".equals(qName)) {
					_level = Level.TREE;
					readAndPutAttribute(attr, "COMPUTE_TIME", "Time");
					readAndPutAttribute(attr, "CRITICITY", "Criticity");
					// Set before super.enterTag, so the sub-handlers already see the new tree's
					// store while the TREE tag is entered.
					_currentStore = new Store();
				} else if ("IDENTIFICATION".equals(qName)) {
					readAndPutAttribute(attr, "NAME", "Name");
					readAndPutAttribute(attr, "COMMENT", "Comment");
					readAndPutAttribute(attr, "OWNER", "Owner");
					readAndPutAttribute(attr, "CREATION_DATE", "CreateDate");
					readAndPutAttribute(attr, "UPDATE_DATE", "ModifyDate");
					// Version data is taken only inside a TREE. Both parts must be non-empty, e.g.
					// VERSION "3" and RELEASE "2" give Name "3.2".
					if (_level == Level.TREE) {
						
						// Process special version building
						{
							String version = attr.getValue("VERSION");
							String release = attr.getValue("RELEASE");
							if (version != null && release != null && !version.isEmpty() && !release.isEmpty()) {
								_mapInfoVersion.put("Name", version + "." + release);
							}
							String value = attr.getValue("VERSION_COMMENT");
							if (value != null && !value.isEmpty())
								_mapInfoVersion.put("Comment", value);
						}
						
					}
				}
		
		super.enterTag(qName, attr);
	}

	/**
	 * Read the attribute (nameXML) and record it on the map information (infoAlbiName) 
	 * according to the level (PROJECT/SYSTEM/TREE)
	 * @param attr
	 * @param nameXML
	 * @param infoAlbiName
	 */
	private void readAndPutAttribute(Attributes attr, String nameXML, String infoAlbiName) {
		
		String value = attr.getValue(nameXML);
		if (value == null || value.isEmpty()) 
			return;
		
		switch(_level) {
		case PROJECT :
			_mapInfoProject.put(infoAlbiName, value);
			break;
		case SYSTEM   :
			_mapInfoSystem.put(infoAlbiName, value);
			break;
		case TREE   :
			_mapInfoTree.put(infoAlbiName, value);
			break;
		default :
			break;
		}	
	}

	@Override
	public void leaveTag(String qName) {
		
		if ("PROJECT".equals(qName)) {
			_level = Level.EXPORT;
			_bWithProject = false;
			_mapInfoProject.clear();
		} else if ("SYSTEM".equals(qName)) {
			if (_bWithProject)
				_level = Level.PROJECT;
			else
				_level = Level.EXPORT;
			_bWithSystem = false;
			_mapInfoSystem.clear();
		} else if ("TREE".equals(qName)) {
			
			// The two flags only cover one PROJECT and one SYSTEM level. Closing a TREE returns to
			// the nearest of those still open.
			if (_bWithSystem)
				_level = Level.SYSTEM;
			else
				if (_bWithProject)
					_level = Level.PROJECT;
				else
					_level = Level.EXPORT;
			

			// Simplify the path of the tree 
			String pathName = getTagPaths().getPath();
			// The path is read before super.leaveTag passes this closing TREE on to TagPaths.
			pathName = simplifyPath(pathName);
			
			if (!this._bDontGenerateAttributesOfStores)
			{			
				_currentStore.setName(pathName);
				
				// Update the current store with the new FTA information stored temporarily
				putAllAttributes(_currentStore, _mapInfoProject, "'Cecilia.Project.");
				putAllAttributes(_currentStore, _mapInfoSystem,  "'Cecilia.System.");
				putAllAttributes(_currentStore, _mapInfoTree,    "'Cecilia.Tree.");
				putAllAttributes(_currentStore, _mapInfoVersion, "'Cecilia.Version.");
			}
			
			// A second tree with the same simplified path replaces the first store but keeps the
			// first one's position in the map.
			_stores.put(pathName, _currentStore);
			_mapInfoTree.clear();
			_mapInfoVersion.clear();

			// Back to null, so getCurrentStore falls back to _defaultStore until the next TREE.
			_currentStore = null;
			
		}
		
		super.leaveTag(qName);
	}

	/**
	 * Put the content of the informations into the right form to feed attributes of the 
	 * Node or Store object 
	 * @param data
	 * @param mapInfo
	 * @param albiHeader
	 */
	private void putAllAttributes(AlbiData data, Map<String, String> mapInfo, String albiHeader) {
		
		if (mapInfo.isEmpty()) 
			return;
			
		for(Map.Entry<String, String> attr : mapInfo.entrySet()) {
			
			StringBuilder buffer = new StringBuilder(128);
			buffer.append(albiHeader).append(attr.getKey()).append("@Albizia'");
			data.addAttribute(buffer.toString(), attr.getValue());
		}
	}
	
	/**
	 * Matches a version suffix such as " (1.2);". For example, "Sys (1.2);Tree" becomes
	 * "Sys/Tree", so versions of the same tree map to one path.
	 */
	private static Pattern __PATTERN_VERSION = Pattern.compile(" \\([0-9]+\\.[0-9]+\\);");
	
	/**
	 * Update the path according to :
	 * - Same tree at different version
	 * @param pathName
	 * @return
	 */
	private String simplifyPath(String pathName) {
		Matcher matcher = __PATTERN_VERSION.matcher(pathName);
		return matcher.replaceAll("/");
	}
	
}

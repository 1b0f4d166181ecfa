/*
 * Reads an FT9 graphics document with SAX and a state machine, and collects where fault-tree
 * symbols are drawn. Folder names are stacked in _paths as folders nest, and each fault-tree plane
 * stores the current stack as its path. Each gate, basic event, house event or gate report inside
 * a plane's content adds an FT9Graphic under its logical ID, with the coordinates of its main
 * shape. After parsing, the getters render planes, per-ID graphics, gate planes and a small set of
 * document options as brace-delimited text.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.parser.ConstantFT9;
import com.draririo.albizia.parser.Parser;
import com.draririo.albizia.parser.XMLUtilHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class HandlerFT9Graphic extends XMLUtilHandler implements ConstantFT9 {
	LinkedList<String> _paths = new LinkedList<String>();

	
	/**
	 * _paths works as a stack: folders push on start and pop on end, so it holds the chain of
	 * enclosing folders.
	 */
	private void pushPath(String path) {
		_paths.addLast(path);
	}
	private String popPath() {
		return _paths.removeLast();
	}
	private boolean withoutPath() {
		return _paths.isEmpty();
	}
	
	/////////////////////////////////////////////////////////
	class FT9Plane {
		/**
		 * The folder chain with a slash after each folder; for example, folders A then B give
		 * "A/B/", and no folders give an empty string.
		 */
		String _path;
		String _name;
		/**
		 * 1 by default; putOption sets 2 only when the Orientation option has the value "2", and
		 * other values leave it unchanged.
		 */
		int _orientation;
		boolean _origin;
		FT9Plane (List<String> paths, String name) {
			StringBuffer path=new StringBuffer(paths.size()*32);
			for(String eltPath: paths) {
				path.append(eltPath).append("/");
			}
			_path=path.toString();
			_name=name;
			_orientation=1;
			_origin=false;
		}
		public void setOrientation(int value) {
			_orientation=value;
		}
		public void setOrigin(boolean value) {
			_origin=value;
		}
		
		public void putOption(Map<String,Object> attribMap) throws SAXParseException {
				String key=getAttribut(attribMap, "key");
			if("Orientation".equals(key) && "2".equals(getAttribut(attribMap, "value"))) {
				_orientation=2;
			}
			if("PageOrigin".equals(key) && "1".equals(getAttribut(attribMap, "value"))) {
				_origin=true;
			}
		}
	}
	ArrayList<FT9Plane> _planes = new ArrayList<FT9Plane> ();
	private FT9Plane createPlane(String name) {
		// The plane's path string is built from the folder stack at creation time, so later pops
		// do not change it.
		FT9Plane result=new FT9Plane(_paths,name);
		_planes.add(result);
		return result;
	}
	
	public String getContentsPlanes() {
		StringBuffer out=new StringBuffer(256);
		for(FT9Plane plane: _planes) {
			// Each plane becomes {"path","name",orientation,origin}; for example, plane P in
			// folder A with orientation 2 and no origin gives {"A/","P",2,0}, and entries are
			// separated by commas.
			out.append("{\"").append(plane._path).append("\"");
			out.append(",\"").append(plane._name).append("\"");
			out.append(",").append(plane._orientation==1 ? "1" : "2");
			out.append(",").append(plane._origin ? "1" : "0").append("},");
		}
		// Drops the trailing comma; with no planes the result is an empty string.
		if (out.length()>0) out.deleteCharAt(out.length()-1);
		return out.toString();
	}
	
	///////////////////////////////////////////////////////////////
	static class FT9Graphic{
		FT9Plane _plane;
		int _x;
		int _y;
		FT9Graphic(FT9Plane plane) {
			_plane=plane;
		}
		void setX(int x) {
			_x=x;
		}
		void setY(int y) {
			_y=y;
		}
	}
	static class FT9Node{
		List<FT9Graphic> _graphics=new LinkedList<FT9Graphic>();
		boolean _gate=false;
		/**
		 * A gate symbol goes to the front and every other graphic to the end, so whenever _gate is
		 * true, index 0 holds a gate symbol.
		 */
		void addGraphic(FT9Graphic grph, boolean isRef) {
			if (isRef){
				_gate=true;
				_graphics.add(0, grph);
			}else _graphics.add(grph);
		}
	}
	/**
	 * Keyed by logicalID in first-seen order; one node collects every graphic of that ID across
	 * all planes.
	 */
	Map<String,FT9Node>_nodes=new LinkedHashMap<String,FT9Node>();
	private FT9Graphic createGraphic(String id,FT9Plane plane,boolean isRef) {
		FT9Node graphics=_nodes.get(id);
		if(graphics==null){
			graphics=new FT9Node();
			_nodes.put(id,graphics);
		}
		FT9Graphic result=new FT9Graphic(plane);
		graphics.addGraphic(result,isRef);
		return result;
	}
	
	public Map<String,String> getGraphicsInformations() {
		Map<String,String> result=new LinkedHashMap<String,String>();
		for(Map.Entry<String,FT9Node> nodes: _nodes.entrySet()){
			StringBuffer out=new StringBuffer(256);
			for(FT9Graphic grph : nodes.getValue()._graphics){
				// For each ID, each graphic becomes {"path","name",x,y}; x and y stay 0 when no
				// main-shape was read for it.
				out.append("{\"").append(grph._plane._path).append("\"");
				out.append(",\"").append(grph._plane._name).append("\"");
				out.append(",").append(grph._x);
				out.append(",").append(grph._y).append("},");
			}
			if (out.length()>0) out.deleteCharAt(out.length()-1);
			result.put(nodes.getKey(),out.toString());
		}
		return result;
	}
	/** For each gate, the full path of the plane holding it. */
	public Map<String,String> getPlaneInformations() {
		Map<String,String> result=new LinkedHashMap<String,String>();
		for(Map.Entry<String,FT9Node> nodes: _nodes.entrySet()){
			FT9Node node = nodes.getValue();
			// Only IDs with a gate symbol appear; for example, a gate drawn on plane P inside
			// folders A then B maps to "A/B/P", because the path already ends with a slash.
			if (node._gate && node._graphics.size()!=0) {
				FT9Graphic grph= nodes.getValue()._graphics.get(0);
				result.put(nodes.getKey(),new StringBuffer(256).append(grph._plane._path)
				.append(grph._plane._name).toString());
			}
		}
		return result;
	}
	
	
	/////////////////////////////////////////////////////////
	
	static Set<String> __KEYWORD_OPTS =new HashSet<String>(Arrays.asList
			("Calibrate.Remark.H" ,
         "Calibrate.Remark.ID" ,
         "Calibrate.Remark.V" ,
         "Calibrate.Symbol.H" ,
         "Calibrate.Symbol.V" ));

	/**
	 * Only the five calibration keys are kept, sorted by key through the TreeMap; a repeated key
	 * keeps its last value.
	 */
	Map<String,String> _docOptions=new TreeMap<String,String>();
	private void putDocOption(Map<String,Object> attribMap) throws SAXParseException {
		String key=getAttribut(attribMap, "key");
		if(!__KEYWORD_OPTS.contains(key)) return;
		_docOptions.put(key,getAttribut(attribMap, "value"));
	}
	public String getDocOptions() {
		StringBuffer out=new StringBuffer(256);
		for(Map.Entry<String,String> opt: _docOptions.entrySet()){
			// Unlike plane entries, keys and values here are written without quotes.
			out.append("{").append(opt.getKey());
			out.append(",").append(opt.getValue()).append("},");
		}
		if (out.length()>0) out.deleteCharAt(out.length()-1);
		return out.toString();
	}
	
	
	////////////////////////////////////////////////
	String _locatorDesc;
	AlbiErrorHandler _hError;
	public HandlerFT9Graphic(String locatorDesc,AlbiErrorHandler hError){
		super();
		_locatorDesc=locatorDesc;
		_hError=hError;
	}
	
	/**
	 * Parsing begins in START; leaving FT9Document returns to START, so any later end tag throws.
	 */
	protected enum State {START,ROOT,OPTS,FOLDER,PLANE,PLANE_OPTS,PLANE_CONTENT,GRAPHIC};  
	
	State _state=State.START;

	FT9Plane _currentPlane=null;
	FT9Graphic _currentGraphic=null;
	
	 /** Receive notification of the start of an element. */ 
	public void startElement(String nameSpaceURI, String localName, String rawName, Attributes attributs) throws SAXException {
		Map<String,Object> attribMap=createAttributsMap(attributs);
		String realName=createRealName(localName,rawName);
		// Each state reacts only to the child tags it expects; any other element is still pushed
		// below but leaves the state unchanged.
		switch(_state){
		case START:
			if ("FT9Document".equals(realName)){
				_state=State.ROOT;
			}
			break;
		case ROOT:
			if ("FT9DocumentOptions".equals(realName)){
				_state=State.OPTS;
			} else if ("FT9PlaneFolder".equals(realName)){
				String path=getAttribut(attribMap,"name");
				// Quotes and slashes would break the quoted, slash-joined output, so they are
				// replaced by spaces after a warning; for example, "a/b" becomes "a b".
				if(path.contains("\"") || path.contains("/")){
					warning(new SAXParseException(Resources.formatMsg("OPSAEXT_FT9_FORBID_CHAR_FOLDER",path),_locator));
					path=path.replace('"', ' ').replace('/', ' ');
				}
				pushPath(path);
				_state=State.FOLDER;
			}
			break;
		case OPTS:
			if ("FT9Option".equals(realName)){
				putDocOption(attribMap);
			}
			break;
		case FOLDER:
			if ("FT9PlaneFolder".equals(realName)){
				String path=getAttribut(attribMap,"name");
				if(path.contains("\"") || path.contains("/")){
					warning(new SAXParseException(Resources.formatMsg("OPSAEXT_FT9_FORBID_CHAR_FOLDER",path),_locator));
					path=path.replace('"', ' ').replace('/', ' ');
				}
				pushPath(path);
			} else if ("FT9Plane".equals(realName) && 
					"FT9PlaneFaultTree".equals(getAttribut(attribMap,"type"))){
				// Only planes of type FT9PlaneFaultTree are tracked; other planes leave the state
				// at FOLDER, so their content is ignored.
				String path=getAttribut(attribMap,"name");
				if(path.contains("\"") || path.contains("/")){
					warning(new SAXParseException(Resources.formatMsg("OPSAEXT_FT9_FORBID_CHAR_PLANE",path),_locator));
					path=path.replace('"', ' ').replace('/', ' ');
				}
				_currentPlane=createPlane(path);
				_state=State.PLANE;
			}
			break;
		case PLANE:
			if ("FT9PlaneOptions".equals(realName)){
				_state=State.PLANE_OPTS;
			} else if ("FT9PlaneContent".equals(realName)){
				_state=State.PLANE_CONTENT;
			}
			break;
		case PLANE_OPTS:
			if ("FT9Option".equals(realName)){
				_currentPlane.putOption(attribMap);
			}
			break;
		case PLANE_CONTENT:
			if ("FT9GraphicSymbol".equals(realName)){
				String type=getAttribut(attribMap,"type");
				if("FT9Gate".equals(type) || 
				   "FT9BasicEventFT".equals(type)||
				   "FT9HouseEventFT".equals(type)){
					String id=getAttribut(attribMap,"logicalID");
					// The isRef flag is true only for gate symbols, which FT9Node puts first.
					_currentGraphic=createGraphic(id,_currentPlane,"FT9Gate".equals(type));
					_state=State.GRAPHIC;					
				}
			} else if ("FT9GraphicReport".equals(realName)){
				String type=getAttribut(attribMap,"type");
				String tgt=getAttribut(attribMap,"targetType");
				// A report counts only when it is a fault-tree report targeting a gate; it is
				// stored as a non-gate graphic of that logical ID.
				if("FT9ReportFT".equals(type) &&
				   "FT9Gate".equals(tgt)){
					String id=getAttribut(attribMap,"logicalID");
					_currentGraphic=createGraphic(id,_currentPlane,false);
					_state=State.GRAPHIC;					
				}
			}
			break;
		case GRAPHIC:
			if ("FT9Shape".equals(realName)){
				String type=getAttribut(attribMap,"type");
				// Only the main shape supplies coordinates; other shapes of the same symbol are
				// ignored.
				if("main-shape".equals(type)){
					_currentGraphic.setX(getIntAttribut(attribMap,"X"));
					_currentGraphic.setY(getIntAttribut(attribMap,"Y"));
				}
			}
			break;
		}
		pushElement(realName,attribMap);
	}

	public void endElement(String nameSpaceURI, String localName, String rawName) throws SAXException {
		String realName=createRealName(localName,rawName);
		popElement(realName);
		switch(_state){
		// An end tag in START means it arrived outside FT9Document, for example when the root
		// element has another name; a SAXException with no message is thrown.
		case START:
			// Error ...
			throw new SAXException();
		case ROOT:
			if ("FT9Document".equals(realName)){
				_state=State.START;
			}
			break;
		case OPTS:
			if ("FT9DocumentOptions".equals(realName)){
				_state=State.ROOT;
			}
			break;
		case FOLDER:
			if ("FT9PlaneFolder".equals(realName)){
				popPath();
				// Leaving the outermost folder empties the stack and returns to ROOT; closing an
				// inner folder stays in FOLDER.
				if(withoutPath()){
					_state=State.ROOT;
				}
			}
			break;
		case PLANE:
			if ("FT9Plane".equals(realName)){
				// PLANE_CONTENT is reached only through PLANE, so once the plane is cleared here
				// no graphic can be created without a plane.
				_currentPlane=null;
				_state=State.FOLDER;
			}
			break;
		case PLANE_OPTS:
			if ("FT9PlaneOptions".equals(realName)){
				_state=State.PLANE;
			}
			break;
		case PLANE_CONTENT:
			if ("FT9PlaneContent".equals(realName)){
				_state=State.PLANE;
			}
			break;
		case GRAPHIC:
			// Either kind of graphic ends on its own closing tag and returns to the plane content.
			if ("FT9GraphicSymbol".equals(realName) ||
			    "FT9GraphicReport".equals(realName)){
				_currentGraphic=null;
				_state=State.PLANE_CONTENT;
			}
			break;
		}
	}	
	
    /**  Receive notification of a non-recoverable parser error.  */
    public void error(SAXParseException err) throws SAXParseException
    {
    	// Records the error with the current locator line and the flag false, then logs it at
    	// SEVERE with the line and URI taken from err; it does not rethrow.
    	_hError.addError(new Parser.ParseException(err,_locatorDesc,getLocator().getLineNumber(),false));
        StringBuffer buffer=new StringBuffer(512);
        buffer.append("** Error").
        append(", line ").append(err.getLineNumber()).
        append(", uri ").append(err.getSystemId()).
        append("\n");
        buffer.append("   ").append(err.getMessage());
        Resources.LOGGER.log(Level.SEVERE, buffer.toString());
    }
	 /**  Receive notification of a warning. */                              
    public void warning(SAXParseException err) throws SAXParseException
    {
    	// Records the warning the same way but with the flag true, then lets the superclass handle
    	// it as well.
    	_hError.addError(new Parser.ParseException(err,_locatorDesc,getLocator().getLineNumber(),true));
    	super.warning(err);
    }
}

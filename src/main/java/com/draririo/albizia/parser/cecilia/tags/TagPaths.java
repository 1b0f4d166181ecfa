package com.draririo.albizia.parser.cecilia.tags;

import com.draririo.albizia.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Keeps a stack of long names, one for each open PROJECT, SYSTEM or TREE level.
 */
public class TagPaths extends TagAbstractCecilia{

  /** the last name (project, system, tree) 
   *  
   */
  private String _currentDeclaration;

  /** the current path, one long name per level
   */
  private ArrayList<String> _currentPath = new ArrayList<String>();

  /** the path size when each open PROJECT, SYSTEM or TREE level was entered
   */
  private ArrayList<Integer> _levelSizes = new ArrayList<Integer>();

  private static List<String> _tagsPath = Arrays.asList(new String[]{"PROJECT","SYSTEM","TREE"});

  /** Constructor
   * @param tags calling CeciliaTags
   */
  public TagPaths (CeciliaTags tags) {
    super(tags);
    _currentDeclaration = "";
  }

  @Override
  public void enterTag (final String qName, final Attributes attr) {
    if(_tagsPath.contains(qName)){
      // This records the last of PROJECT, SYSTEM or TREE entered. It is not restored when that tag
      // closes.
      _currentDeclaration = qName;
      _levelSizes.add(_currentPath.size());
    }
    // Names of the projects in order to have the Path
    if (isInTheTag(qName, "IDENTIFICATION")) {
      // If NAME, VERSION or RELEASE is missing, the error is reported and nothing is pushed for
      // this level.
      String name = getAttributeValue(attr, "NAME");
      if (name == null || name.isEmpty()) {
        addNewError(Resources.formatMsg("CECILIA_TAG_ERR_FIELD_MISSING", qName, "NAME"));
        return;
      }
      String version = getAttributeValue(attr, "VERSION");
      if (version == null || version.isEmpty()) {
        addNewError(Resources.formatMsg("CECILIA_TAG_ERR_FIELD_MISSING", qName, "VERSION"));
        return; 
      }
      String release = getAttributeValue(attr, "RELEASE");
      if (release == null || release.isEmpty()) {
        addNewError(Resources.formatMsg("CECILIA_TAG_ERR_FIELD_MISSING", qName, "RELEASE"));
        return;
      }
      // build the long name
      StringBuilder lname = new StringBuilder(name.length() + version.length() + release.length() + 5);
      // For example, name "Pump", version "2" and release "1" give "Pump (2.1)".
      lname.append(name).append(" (").append(version).append(".").append(release).append(")");
      _currentPath.add(lname.toString());
    }
  }

  @Override
  public void intoTag (String caracters) {
    // empty
  }

  @Override
  public void leaveTag (String qName) {
    if(_tagsPath.contains(qName)){
      // Only path tags pop, and only an entry pushed for their own level.
      if(_levelSizes.size() > 0 && _currentPath.size() > _levelSizes.remove(_levelSizes.size()-1)){
        _currentPath.remove(_currentPath.size()-1);
      }
    }
  }

  @Override
  public void clear () {
    _currentPath.clear();
    _levelSizes.clear();
  }

  /** get the path of the tag 
   */
  public String getPath () {
    StringBuilder path = new StringBuilder();

    for(int i=0;i<_currentPath.size();i++){
      if(i > 0){
        // Levels are joined with ';', for example "P (1.0);S (2.1)".
        path.append(";");
      }
      path.append(_currentPath.get(i));
    }
  
    return path.toString();
  }

  /** get the  current path of the tag 
   */
  static public String getCurrentPath (boolean projectExported, boolean systemExported, String pathTree) {
    String path = pathTree;
  
  	// projectExported keeps the full path. systemExported drops the first level, and otherwise
  	// the first two are dropped. For example, "P;S;T" gives "P;S;T", "S;T" or "T".
  	if (projectExported) {
      return path;
    }
    path = removeCharactersBegin(path, ';', 1);
  	if (systemExported) {
      return path;
    }
    path = removeCharactersBegin(path, ';', 1);

    return path;
  }

  static private String removeCharactersBegin (String s, char c, int index) { 
    // Without the separator the result is "". The index is the offset after the separator, so 1
    // drops the separator itself.
    if (s.contains(String.valueOf(c)) == false) {
      return "";
    }
  	s = s.substring(s.indexOf(c) + index);
  	return s;
  }

}

/*
 * Common naming, labelling, flag and string-attribute access for model elements, such as AlbiCCF.
 */
package com.draririo.albizia.api;

import java.util.Map;

public interface AlbiData
{
  String getName();
  

  String getLabel();
  void setLabel(String label);
  
  
  int getFlag();
  
  void setFlag(int flag);



  Map<String, String> getAttributes();
  
  String getAttribute(String key);
  
  void addAttribute(String key, String value);

}

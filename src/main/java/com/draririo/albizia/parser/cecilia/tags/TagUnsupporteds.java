/*
 * Reacts to tags that the importer cannot handle. BIGTREE_EQUATION, BIGTREE_DEFINITION and
 * GENERICITY only add a warning naming the tag. MINIMAL_CUT and EVENT_LIST throw a SAXException
 * whose message points to an event_cut file. The other callbacks do nothing.
 */
package com.draririo.albizia.parser.cecilia.tags;

import com.draririo.albizia.Resources;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TagUnsupporteds extends TagAbstractCecilia{

  public TagUnsupporteds (CeciliaTags tags) {
    super(tags);
  }

  @Override
  public void enterTag (String qName, Attributes attr) throws SAXException {
    // Unsuporteds Tags that produce some Warnings
    if (isInTheTag(qName, "BIGTREE_EQUATION") || isInTheTag(qName, "BIGTREE_DEFINITION") 
          || isInTheTag(qName, "GENERICITY")){
      addNewWarning(Resources.formatMsg("CECILIA_UNSUPPORTED_TAG_WARN", qName));
    }
    // This test is separate from the warning test above, so these two names get the exception
    // instead of a warning.
    if (isInTheTag(qName, "MINIMAL_CUT") || isInTheTag(qName, "EVENT_LIST")) {
      // an *.event_cut file has been wrongly imported, exit right now
      throw new SAXException(Resources.getString("CECILIA_EVENTCUT_FILE"));
    }
  }

  @Override
  public void intoTag (String caracters) {
    // empty
  }

  @Override
  public void leaveTag (String qName) {
    // empty
  }

  @Override
  public void clear () {
    // empty
  }

}

/*
 * Contract through which a parse passes opening tags, text, closing tags and resets to a tag
 * handler.
 */
package com.draririo.albizia.parser.cecilia.tags;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public interface TagInterface {

    public void enterTag(String qName, Attributes attr) throws SAXException;

    public void intoTag(String characters);

    public void leaveTag(String qName);

    public void clear();
}

/*
 * Routes the parser's tag callbacks to a fixed set of tag handlers. Each handler gets this object
 * in its constructor, so it can reach the other handlers, the error handler, the locator and the
 * current store through the protected getters. Opening and closing tags go to every handler in the
 * order of the handler list. Character data goes to the events handler alone. Subclasses can
 * override getCurrentStore and withMultiStores to direct output into other stores.
 */
package com.draririo.albizia.parser.cecilia.tags;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.store.Store;

import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class CeciliaTags implements TagInterface {

	private AlbiErrorHandler _error;
	private Locator _locator; 
	private Store _store;
	private TagParameters _tagParameters;
	private TagAttributes _tagAttributes;
	private TagLaws _tagLaws;
	private TagEvents _tagEvents;
	private TagPaths _tagPaths;
	private TagCCFs _tagCCFs;
	private TagFRBs _tagFRBs;
	private TagUnsupporteds _tagUnsupporteds;
	
	/**
	 * Dispatch order: on the same closing tag, the laws and parameters handlers run before the CCF
	 * handler, which then reads what they have left.
	 */
	private List<TagAbstractCecilia> _tags;
	
	
		
	protected  TagParameters getTagParameters() {
		return _tagParameters;
	}	
	protected  TagAttributes getTagAttributes() {
		return _tagAttributes;
	}
	protected  TagLaws getTagLaws() {
		return _tagLaws;
	}
	protected  TagEvents getTagEvents() {
		return _tagEvents;
	}
	protected  TagPaths getTagPaths() {
		return _tagPaths;
	}
	protected  TagCCFs getTagCCFs() {
		return _tagCCFs;
	}
	protected  TagFRBs getTagFRBs() {
		return _tagFRBs;
	}
	
	protected AlbiErrorHandler getErrorHandler() {
		return _error;
	}
	
	protected Locator getLocator() {
		return _locator;
	}
	
	/**
	 * Returns the store given to the constructor, which can be null; CeciliaStoresTags passes null
	 * and overrides this method.
	 */
	protected Store getCurrentStore() {
		return _store;
	}
	
	/**
	 * The base class works with one store; CeciliaStoresTags overrides this to return true.
	 */
	protected boolean withMultiStores() {
		return false;
	}
	
	public CeciliaTags(Store store, AlbiErrorHandler error, Locator locator) {
		_store = store;
		_error = error;
		_locator = locator;
		
		_tagParameters = new TagParameters(this);
		_tagAttributes = new TagAttributes(this);
		_tagLaws = new TagLaws(this);
		_tagPaths = new TagPaths(this);
		_tagCCFs = new TagCCFs(this);
		_tagFRBs = new TagFRBs(this);
		_tagEvents = new TagEvents(this);
		_tagUnsupporteds = new TagUnsupporteds(this);
		
		_tags = Arrays.asList(  _tagEvents, 
								_tagLaws,
								_tagAttributes,  
								_tagParameters, 
								_tagPaths, 
								_tagCCFs, 
								_tagFRBs, 
								_tagUnsupporteds);
	}
	
	@Override
	public void enterTag(String qName, Attributes attr) throws SAXException {
		
		for(TagAbstractCecilia tag : _tags) {
			tag.enterTag(qName, attr);
		}
			
	}
	
	@Override
	public void intoTag(String data) {
		// Only the events handler receives text content; the other handlers' intoTag methods are
		// never called from here.
		_tagEvents.intoTag(data);
	}

	@Override
	public void leaveTag(String qName) {
		for(TagAbstractCecilia tag : _tags) {
			tag.leaveTag(qName);
		}
	}

	/**
	 * Handlers are not reset from here; each one clears its own state on the tags it handles.
	 */
	@Override
	public void clear() {
		// Nothing to clear at this level
	}	


	
}

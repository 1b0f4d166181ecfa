/*
 * Loads an OPSA XML model into a Store by acting as the SAX content handler. startDocument builds
 * an element factory through the overridable createFactory and takes a root element handler from
 * it. Each SAX start or end event is first turned into a DataElt by the inherited startElt or
 * endElt and then passed to that root handler. Errors and warnings are wrapped in
 * Parser.ParseException, with the locator description and current line, and added to the shared
 * AlbiErrorHandler. Subclasses replace the factory to change how particular elements are handled.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.parser.ConstantOPSA;
import com.draririo.albizia.parser.Parser;
import com.draririo.albizia.store.CCF;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Parameter;
import com.draririo.albizia.store.Store;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * <code>HandlerOPSA</code> is the handler SAX for format OPSA.<br>
 * It use the <code>Store</code> specified in builder.
 * 
 * @navassoc - - - Store
 * 
 * @Stereotype Handler SAX
 */
public class HandlerOPSA extends HandlerAbstract implements ConstantOPSA {

        /**
         * Only stores the collaborators. The factory and root handler are not created until
         * startDocument.
         */
        public HandlerOPSA(Store store, String locatorDesc, AlbiErrorHandler hError) {
                _store = store;
                _locatorDesc = locatorDesc;
                _hError = hError;
        }

        String _locatorDesc;
        AlbiErrorHandler _hError;
        Store _store;
        /**
         * LinkedHashMap keeps names in the order they were inserted, so iterating these maps
         * follows that order. _defines is a HashSet and has no order.
         */
        Map<String, Parameter> _params = new LinkedHashMap<String, Parameter>();
        Map<String, CCF> _ccfs = new LinkedHashMap<String, CCF>();
        Map<String, Node> _gates = new LinkedHashMap<String, Node>();
        Map<String, Node> _bevts = new LinkedHashMap<String, Node>();
        Map<String, Node> _hevts = new LinkedHashMap<String, Node>();
        Set<String> _defines = new HashSet<String>();
        LinkedList<String> _pathName = new LinkedList<String>();

        /**
         * Both stay null until startDocument runs, so startElement or endElement called before it
         * would fail with a NullPointerException.
         */
        HandlerFactoryElt _factory;
        HandlerElement _rootElt;

        /**
         * Create a factory of element
         * 
         * @return the factory
         */
        protected HandlerFactoryElt createFactory() {
                // The factory passes this handler as the owner to every element handler it
                // creates. Subclasses override this method to plug in their own element handlers.
                return new HandlerFactoryElt(this);
        }

        /**
         * Get store used by handler
         * 
         * @return the store
         */
        protected Store getStore() {
                return _store;
        }

        @Override
        public void startDocument() throws SAXException {
                // The factory must exist before the root handler, because the root handler is
                // taken from it. A new root handler is built for each document.
                _factory = createFactory();
                _rootElt = _factory.createHEltRoot();
                super.startDocument();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                        throws SAXException {
                // The root handler receives every element, whatever its depth, and handles any
                // further dispatch itself.
                DataElt elt = startElt(uri, localName, qName, attributes);
                _rootElt.startElt(elt);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
                DataElt elt = endElt(uri, localName, qName);
                _rootElt.endElt(elt);
        }

        /**
         * Report an error at the current location.
         * 
         * @param msg
         *                the error message.
         * @throws SAXException
         *                 SAXParseException
         */
        protected void error(String msg) throws SAXException {
                // The locator ties the error to the parser's current position.
                error(new SAXParseException(msg, getLocator()));
        }

        /**
         * Report a warning at the current location.
         * 
         * @param msg
         *                the warning message.
         * @throws SAXException
         *                 SAXParseException
         */
        protected void warning(String msg) throws SAXException {
                warning(new SAXParseException(msg, getLocator()));
        }

        /**
         * Add error to parser and log it
         * 
         * @param err
         *                error
         * @throws SAXParseException
         *                 error
         */
        @Override
        public void error(SAXParseException err) throws SAXParseException {
                // The false flag marks an error, where warning passes true. This method neither
                // rethrows nor calls super.error, so it records and logs the error and then
                // returns normally.
                _hError.addError(new Parser.ParseException(err, _locatorDesc, getLocator().getLineNumber(), false));
                StringBuffer sb = new StringBuffer(512);
                sb.append(("** Error")).append(", line ").append(err.getLineNumber());
                sb.append(", uri ").append(err.getSystemId()).append("\n");
                sb.append("   ").append(err.getMessage());
                Resources.LOGGER.fine(sb.toString());
        }

        /**
         * Call <code>super.warning</code> and add warning to parser
         * 
         * @param err
         *                warning
         * @throws SAXParseException
         *                 warning
         */
        @Override
        public void warning(SAXParseException err) throws SAXParseException {
                // The error is recorded before the inherited warning handling runs.
                _hError.addError(new Parser.ParseException(err, _locatorDesc, getLocator().getLineNumber(), true));
                super.warning(err);
        }

        protected void treatUnknowElement(String realName) throws SAXException {
                // Unknown elements are reported as errors, not warnings, with the element name
                // inserted into the "OPSA_ELEMENT_UNKNOW" message.
                error(new SAXParseException(Resources.formatMsg("OPSA_ELEMENT_UNKNOW", realName),
                                getLocator()));
        }

}

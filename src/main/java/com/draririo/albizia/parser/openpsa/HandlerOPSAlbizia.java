/*
 * Loads OPSA models with Albizia extensions, chiefly Markov definitions. Its factory returns an
 * Albizia expression handler, a fault-tree handler that passes define-markov elements to a
 * HandlerEltMarkov, and a CCF handler whose model-type check does nothing. Markov stores are kept
 * by name in insertion order and reached through the package-visible getMarkovs.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.markov.MarkStore;
import com.draririo.albizia.parser.ConstantOPSAlbizia;
import com.draririo.albizia.store.Store;

import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * <code>HandlerOPSAlbizia</code> is the handler SAX for format OPSA+Albizia.<br>
 * It use the <code>Store</code> specified in builder.<br>
 * 
 * @navassoc - - - Store
 * 
 * @Stereotype Handler SAX
 */
public class HandlerOPSAlbizia extends HandlerOPSA implements ConstantOPSAlbizia {

        public HandlerOPSAlbizia(Store store, String locatorDesc, AlbiErrorHandler hError) {
                super(store, locatorDesc, hError);
        }
        
        /**
         * The LinkedHashMap keeps Markov stores in the order their names were added.
         */
        Map<String, MarkStore> _markovs = new LinkedHashMap<String, MarkStore>();

        Map<String, MarkStore> getMarkovs()
        {
                return _markovs;
        }
        
        @Override
        protected HandlerFactoryElt createFactory() {
                return new HandlerFactoryEltAlbizia(this);
        }
        
        class HandlerFactoryEltAlbizia extends HandlerFactoryElt {

                HandlerFactoryEltAlbizia(HandlerOPSAlbizia owner) {
                        super(owner);
                }

                @Override
                public HandlerEltExpression createHEltExpression() {
                        // The cast holds because createFactory passes this handler, which is a
                        // HandlerOPSAlbizia, as the owner.
                        return new HandlerEltExpressionAlbizia((HandlerOPSAlbizia)_owner);
                }

                @Override
                public HandlerElement createHEltFaultTree() {
                        return new HandlerEltFaultTreeAlbizia((HandlerOPSAlbizia)_owner);
                }

                @Override
                public HandlerElement createHEltCCF() {
                        return new HandlerEltCCF(_owner) {
                                
                                // The body is empty, so no CCF model type is rejected by this
                                // check when loading this format.
                                @Override
                                protected void verifyTypeModel(AlbiCCF.Type type) throws SAXException {
                                }

                        };
                }
                
        }
        
        class HandlerEltFaultTreeAlbizia extends HandlerEltFaultTree {

                /**
                 * Keeps the owner with its HandlerOPSAlbizia type so that the Markov handler can
                 * be created without a cast.
                 */
                HandlerOPSAlbizia _owner; 

                HandlerEltFaultTreeAlbizia(HandlerOPSAlbizia owner) {
                        super(owner);
                        _owner = owner;
                }

                @Override
                protected void startPrivateElt(DataElt elt)
                                throws SAXException {
                        if ("define-markov".equals(elt.getName())) {
                                // The new Markov handler, already started on this element, becomes
                                // the child that receives the following events. Every other
                                // element goes to the base fault-tree handling.
                                _child = new HandlerEltMarkov(_owner).startWith(elt);
                        } else {
                                super.startPrivateElt(elt);
                        }
                }
                
        }

}

package com.draririo.albizia.parser.openpsa;

/**
 * {@code HandlerFactoryElt} is a factory handler element.<br>
 * Each sub-class handled a factory handler element in time to load an OPSA model.<br>
 * The factory is design to generate OPSA handler or OPSA+Albizia or OPSA for another business shop.<br>
 * Method {@code createHEltXXX} generate handler element.
 * 
 * @stereotype Factory
 * 
 * @depend - - - HandlerOPSA
 */
public class HandlerFactoryElt {

        /**
         * Every handler element built here receives the same owner, so all of them share its store
         * and its name maps. Subclasses override single create methods to swap in shop-specific
         * handlers.
         */
        HandlerFactoryElt(HandlerOPSA owner) {
                _owner = owner;
        }

        HandlerOPSA _owner;

        public HandlerElement createHEltRoot() {
                return new HandlerEltRoot(_owner);
        }

        public HandlerElement createHEltFaultTree() {
                return new HandlerEltFaultTree(_owner);
        }

        public HandlerElement createHEltParameter() {
                return new HandlerEltParameter(_owner);
        }

        public HandlerElement createHEltBasicEvent() {
                return new HandlerEltBasicEvent(_owner);
        }

        public HandlerElement createHEltHouseEvent() {
                return new HandlerEltHouseEvent(_owner);
        }

        public HandlerElement createHEltGate() {
                return new HandlerEltGate(_owner);
        }

        public HandlerElement createHEltCCF() {
                return new HandlerEltCCF(_owner);
        }

        /**
         * Formula and expression handlers are returned with their concrete types rather than as
         * HandlerElement.
         */
        public HandlerEltFormula createHEltFormula() {
                return new HandlerEltFormula(_owner);
        }

        public HandlerEltExpression createHEltExpression() {
                return new HandlerEltExpression(_owner);
        }

}

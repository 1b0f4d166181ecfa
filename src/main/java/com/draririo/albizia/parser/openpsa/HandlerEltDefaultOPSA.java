/*
 * Base for the OPSA element handlers. It reaches the owning HandlerOPSA's shared state: the
 * factory, the store, the maps of parameters, CCFs, gates, basic events and house events, the set
 * of defined names and the path list. It also forwards errors, warnings and unknown elements to
 * the owner. It adds name validation and a lookup-or-create for event variables that every handler
 * uses.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.parser.ConstantOPSA;
import com.draririo.albizia.parser.openpsa.HandlerAbstract.DataElt;
import com.draririo.albizia.store.CCF;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Parameter;
import com.draririo.albizia.store.Store;

import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

abstract class HandlerEltDefaultOPSA extends HandlerElementDefault implements
		ConstantOPSA {

	protected static final String INTERNAL_ERROR = "Internal error";
	private HandlerOPSA _owner;;

	protected HandlerEltDefaultOPSA(HandlerOPSA owner) {
		_owner = owner;
	}

	protected HandlerFactoryElt getFactory() {
		return _owner._factory;
	}

	protected Store getStore() {
		return _owner.getStore();
	}

	protected Map<String, Parameter> getParams() {
		return _owner._params;
	}

	protected Map<String, CCF> getCCFs() {
		return _owner._ccfs;
	}

	protected Map<String, Node> getGates() {
		return _owner._gates;
	}

	protected Set<String> getDefines() {
		return _owner._defines;
	}

	protected Map<String, Node> getBEvts() {
		return _owner._bevts;
	}

	protected Map<String, Node> getHEvts() {
		return _owner._hevts;
	}

	protected LinkedList<String> getPaths() {
		return _owner._pathName;
	}

	protected void error(String formatMsg) throws SAXException {
		_owner.error(formatMsg);
	}

	protected void warning(String formatMsg) throws SAXException {
		_owner.warning(formatMsg);
	}

	protected void treatUnknowElement(String eltName) throws SAXException {
		_owner.treatUnknowElement(eltName);
	}

	/**
	 * A name matching the full-ID pattern is returned unchanged. A name that does not match and
	 * has no single quote triggers a warning and comes back quoted: my event becomes 'my event'. A
	 * non-matching name containing a quote is reported as an error.
	 */
	protected String getIDName(Map<String, String> attribMap)
			throws SAXException {
		String name = attribMap.get("name");
		if (name == null) {
			error(Resources.formatMsg("OPSA_NAME_NO_ATTRIB"));
		} else {
			if (AlbiStore.getPatternFullID().matcher(name).matches()) {
				return name;
			} else if (!name.contains("'")) {
				_owner.warning(Resources
						.formatMsg("OPSA_NAME_NO_VALID", name));
				return new StringBuilder(name.length() + 2).append('\'')
						.append(name).append('\'').toString();
			} else {
				_owner.error(Resources.formatMsg("OPSA_NAME_NO_VALID", name));
			}
		}
		return name;
	}

	/**
	 * Returns true only when role is exactly "private"; an absent role or any other value gives
	 * false.
	 */
	protected boolean isPrivateRole(Map<String, String> attribMap)
			throws SAXException {
		String value = attribMap.get("role");
		if (value == null) {
			return false;
		}
		return "private".equals(value);
	}

	/**
	 * For each event kind, a node already in that kind's map is returned as is. A name already
	 * present in the store's variables but not in the map is reported as a redefinition. The
	 * variable is then found or created and registered in the map.
	 */
	protected Node createVariable(String typeName, DataElt elt)
			throws SAXException {
		if ("basic-event".equals(typeName)) {
			String dataName = getIDName(elt.getAttrs());
			Node node = getBEvts().get(dataName);
			if (node != null) {
				return node;
			}
			node = getStore().getVariables().get(dataName);
			if (node != null) {
				error(Resources.formatMsg("OPSA_EVENT_ALREADY_DEFINE",
						dataName));
			}
			node = getStore().findOrCreateVariable(dataName);
			getBEvts().put(dataName, node);
			return node;
		}
		if ("house-event".equals(typeName)) {
			String dataName = getIDName(elt.getAttrs());
			Node node = getHEvts().get(dataName);
			if (node != null) {
				return node;
			}
			node = getStore().getVariables().get(dataName);
			if (node != null) {
				error(Resources.formatMsg("OPSA_EVENT_ALREADY_DEFINE",
						dataName));
			}
			node = getStore().findOrCreateVariable(dataName);
			// A new house event is defined as false in the store.
			getStore().assignDefinition(node, getStore().createFalse());
			getHEvts().put(dataName, node);
			return node;
		}
		if ("gate".equals(typeName)) {
			String dataName = getIDName(elt.getAttrs());
			Node node = getGates().get(dataName);
			if (node != null) {
				return node;
			}
			node = getStore().getVariables().get(dataName);
			if (node != null) {
				error(Resources.formatMsg("OPSA_EVENT_ALREADY_DEFINE",
						dataName));
			}
			node = getStore().findOrCreateVariable(dataName);
			getGates().put(dataName, node);
			return node;
		}
		// An unsupported type name is reported, and null is returned to the caller.
		error(Resources.formatMsg("OPSA_EVENT_UNKNOW_TYPE", typeName));
		return null;
	}
}

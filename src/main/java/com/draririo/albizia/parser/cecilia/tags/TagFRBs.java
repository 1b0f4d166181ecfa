/*
 * Collects the failure laws of the BTP library, keyed by the path of nested IDENTIFICATION_BTP
 * names plus the version, so that TagEvents can look a law up by an event's BTP_REF. Names are
 * pushed when IDENTIFICATION_BTP opens and popped when a tag in _tagsFRB closes. The law is taken
 * from the law tag when EVENT_MODEL closes, before that pop.
 */
package com.draririo.albizia.parser.cecilia.tags;

import com.draririo.albizia.Resources;
import com.draririo.albizia.expression.Expression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.xml.sax.Attributes;

public class TagFRBs extends TagAbstractCecilia {

    /**
     * Closing any of these tags pops one name, so each one must pair with an IDENTIFICATION_BTP.
     */
    private static Collection<String> _tagsFRB = new HashSet<>(Arrays.asList("EVENT_MODEL", "DEFECT", "FUNCTION",
            "EQUIPMENT", "FAMILY"));

    private ArrayList<String> _currentPath = new ArrayList<>();
    private String _currentVersion = null;
    private Map<String, Expression> _allFRBs = new HashMap<>();

    public TagFRBs(CeciliaTags tags) {
        super(tags);
    }

    @Override
    public void enterTag(String qName, Attributes attr) {
        if (isInTheTag(qName, "IDENTIFICATION_BTP")) {
            String name = getAttributeValue(attr, "NAME");
            if (name == null || name.isEmpty()) {
                addNewError(Resources.formatMsg("CECILIA_TAG_ERR_FIELD_MISSING", Resources.getString("VOC_FRB"), "NAME"));
                // A missing name is still pushed, as null, so the pop on closing stays balanced.
                _currentPath.add(name);
            } else {
                _currentPath.add(name);
            }
            _currentVersion = getAttributeValue(attr, "VERSION");
        }
    }

    @Override
    public void intoTag(String caracters) {
    }

    @Override
    public void leaveTag(String qName) {
        if (isInTheTag(qName, "EVENT_MODEL")) {
            // E.g. the names "Pump" then "Leak" with VERSION "2" give "/Pump/Leak/2".
            StringBuilder path = new StringBuilder();
            for (int i = 0; i < _currentPath.size(); i++) {
                path.append("/").append(_currentPath.get(i));
            }
            path.append("/").append(_currentVersion);
            Expression distrib = getTagLaws().getDistribution();
            _allFRBs.put(path.toString(), distrib);
            getTagLaws().clear();
        }
        if (_tagsFRB.contains(qName)) {
            _currentVersion = null;
            _currentPath.remove(_currentPath.size() - 1);
        }
    }

    @Override
    public void clear() {
        _currentPath.clear();
        _currentVersion = null;
    }

    /**
     * Null for an unknown path, in which case TagEvents falls back to a default law.
     */
    public Expression getDistribution(String pathFRB) {
        return _allFRBs.get(pathFRB);
    }
}

/*
 * Builds common-cause-failure objects from CCF tags. Opening CCF reads the name and description
 * and resets the model. Closing one of the three model tags sets the model type and takes a
 * snapshot of the parameters collected by the parameters handler, then clears that handler.
 * Closing CCF creates the object, applies the model, the label and either the law's distribution
 * or a warning attribute, clears the laws handler and keeps the CCF by name.
 */
package com.draririo.albizia.parser.cecilia.tags;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.store.CCF;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class TagCCFs extends TagAbstractCecilia {
	
	/**
	 * Maps each model tag name to its model type; a tag that is not listed here sets no model.
	 */
	private static Map<String, AlbiCCF.Type> _tagsCCFType = new LinkedHashMap<String, AlbiCCF.Type>();
	static {
		_tagsCCFType.put("CCF_MGL_MODEL", AlbiCCF.Type.MGL);
		_tagsCCFType.put("CCF_ALPHA_MODEL", AlbiCCF.Type.ALPHA);
		_tagsCCFType.put("CCF_BETA_MODEL", AlbiCCF.Type.BETA);
	}
	private String _strNameOfCCF;
	private String _strLabelOfCCF;
	private AlbiCCF.Type _typeOfCCF;
	private List<Expression> _listParametersOfCCF;

	private Map<String, CCF> _allCCFs = new LinkedHashMap<String, CCF>();
	
	public TagCCFs(CeciliaTags tags) {
		super(tags);
	}
	
	@Override
	public void enterTag(String qName, Attributes attr) {
		
		if(isInTheTag(qName, "CCF")) {
			readNameOfCCF(attr);
			// Reset so a CCF without a model tag gets no model type and a null parameter list.
			_typeOfCCF = null;
			_listParametersOfCCF = null;
		}
	}

	private void readNameOfCCF(Attributes attr) {
		// A missing name reports an error, but parsing continues with a null name.
		String name = getAttributeValue(attr, "NAME");
		if (name == null)
			addNewError(Resources.formatMsg("CECILIA_TAG_ERR_FIELD_MISSING", Resources.getString("VOC_CCF"), "NAME"));
		_strNameOfCCF = name;
		
		String comment = getAttributeValue(attr, "DESCRIPTION");
	    // The label is set only when a description is present, so a CCF without one keeps the
	    // label of the one before.
	    if (comment != null) {
	      _strLabelOfCCF = comment;
	    }			
	}

	@Override
	public void intoTag(String caracters) {}

	@Override
	public void leaveTag(String qName) {
		
		if (_tagsCCFType.containsKey(qName)) {
			_typeOfCCF = _tagsCCFType.get(qName);
			// A copy is taken so that clearing the parameters handler on the next line does not
			// empty this CCF's list.
			_listParametersOfCCF = new ArrayList<Expression>(getTagParameters().getListParameters());  // Associate the parameters in their order of appearance
			getTagParameters().clear();
			
		} else if(isInTheTag(qName, "CCF")) {
			CCF ccf = new CCF(_strNameOfCCF);                                // Create the CCF object
			ccf.setModel(_typeOfCCF, _listParametersOfCCF, getErrorHandler());
			if (_strLabelOfCCF != null && !_strLabelOfCCF.isEmpty()) {
				ccf.setLabel(_strLabelOfCCF);
			}
			
			// Example: with no information text, no distribution and a law named X, the warning is
			// the not-imported message, then X, then a newline.
			StringBuilder warnings = new StringBuilder();
			Expression newDistrib = getTagLaws().getDistribution();
			String informations = getTagLaws().getInformations();
			if (informations != null)
				warnings.append(informations);
			if (newDistrib == null) {
				warnings.append(Resources.getString("WARN_NOTIMPORTEDLAW"));
				if (getTagLaws().getLaw() != null && !getTagLaws().getLaw().isEmpty())
				{
					warnings.append(getTagLaws().getLaw());
				}
				else
				{
					warnings.append(Resources.getString("UNKNOWN_LAW"));
				}
				
				
				
				warnings.append('\n');

			}
			else
			{
				ccf.setDistribution(AlbiCCF.TypeOfDistribution.DEFAULT, newDistrib);
			}
			// Clearing here keeps this CCF's law from carrying over to the next CCF.
			getTagLaws().clear();  // Reset current parameters
			
			if (warnings.length() != 0)
				ccf.addAttribute("'Warning@Albizia'", warnings.toString());

			// Keep the CCF by name
			_allCCFs.put(_strNameOfCCF, ccf);
		}
		
	}

	@Override
	public void clear() {
		// The label is not reset here.
		_strNameOfCCF = "";
		_typeOfCCF = null;
		_listParametersOfCCF = null;
	}	
	
	public Map<String,CCF> getMapCCF()
	{
		return this._allCCFs;
	}

}

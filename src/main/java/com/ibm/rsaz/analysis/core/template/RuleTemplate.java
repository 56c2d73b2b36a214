package com.ibm.rsaz.analysis.core.template;

import com.ibm.rsaz.analysis.core.element.AnalysisParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A template from which a user makes rules of a provider.
 */
public class RuleTemplate {

	private String id;
	private String helpId;
	private String quickfixId;
	private String className;
	private String label;
	private String simpleLabel;
	private String pluginId;
	private List<AnalysisParameter> parameters = new ArrayList<AnalysisParameter>(1);

	/** @return the id */
	public String getId() {
		return id;
	}

	/** @param id the id */
	public void setId(String id) {
		this.id = id;
	}

	/** @param helpId the help id */
	public void setHelpId(String helpId) {
		this.helpId = helpId;
	}

	/** @return the help id */
	public String getHelpId() {
		return helpId;
	}

	/** @param quickfixId the quick fix id */
	public void setQuickfixId(String quickfixId) {
		this.quickfixId = quickfixId;
	}

	/** @return the quick fix id */
	public String getQuickfixId() {
		return quickfixId;
	}

	/** @param className the rule class name */
	public void setClassName(String className) {
		this.className = className;
	}

	/** @param label the label */
	public void setLabel(String label) {
		this.label = label;
	}

	/** @param simpleLabel the simple label */
	public void setSimpleLabel(String simpleLabel) {
		this.simpleLabel = simpleLabel;
	}

	/** @param pluginId the id of the contributing plug-in */
	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

	/** @param parameter a parameter of the rules made from this template */
	public void addParameter(AnalysisParameter parameter) {
		parameters.add(parameter);
	}

	/** @return the parameters of the rules made from this template */
	public List<AnalysisParameter> getParameters() {
		return parameters;
	}
}

package com.ibm.rsaz.analysis.core.rule;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A rule contributed to the leafRule extension point: it belongs to the
 * composite rule named by its compositeRuleId.
 */
@SuppressWarnings("nls")
public abstract class AbstractLeafRule extends AbstractAnalysisRule {

	/** The id of the composite rule */
	private String compositeRuleId = null;

	/**
	 * Initializes the rule and its composite rule id from its contribution.
	 */
	@Override
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
		// The superclass reads the common attributes first. compositeRuleId stays null when the
		// contribution has no such attribute.
		super.setInitializationData(config, propertyName, data);
		compositeRuleId = config.getAttribute("compositeRuleId");
	}

	/**
	 * @return the id of the composite rule that owns this rule
	 */
	public String getCompositeRuleId() {
		return compositeRuleId;
	}
}

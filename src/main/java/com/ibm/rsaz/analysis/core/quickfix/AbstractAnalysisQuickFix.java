package com.ibm.rsaz.analysis.core.quickfix;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

/**
 * A quick fix contributed to the analysisRuleQuickFix extension point.
 */
@SuppressWarnings("nls")
public abstract class AbstractAnalysisQuickFix implements IAnalysisQuickFix, IExecutableExtension {

	private String id = null;

	/**
	 * Takes the id of the quick fix from its contribution.
	 */
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
		id = config.getAttribute("id");
	}

	/** {@inheritDoc} */
	public String getId() {
		return id;
	}
}

package com.ibm.rsaz.analysis.core.category;

import com.ibm.rsaz.analysis.core.AnalysisConstants;
import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

/**
 * A category of the analysis tree (element type 2): it holds rules and categories.
 */
public abstract class AbstractAnalysisCategory extends AbstractAnalysisElement implements IExecutableExtension {

	private boolean quickfixAll = false;

	protected AbstractAnalysisCategory() {
		super(2);
		setIconName(AnalysisConstants.ICON_CATEGORY);
	}

	/**
	 * Initializes the category from its contribution.
	 */
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
		super.setInitializationData(config);
	}

	/**
	 * @return whether the results of this category's rules can be fixed at once
	 */
	public boolean isQuickfixAll() {
		return quickfixAll;
	}

	/**
	 * @param value whether the results of this category's rules can be fixed at once
	 */
	public void setQuickfixAll(boolean value) {
		quickfixAll = value;
	}
}

package com.ibm.rsaz.analysis.core.data;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

/**
 * A collector contributed to the leafDataCollector extension point: it runs
 * after its composite collector, as its child.
 */
@SuppressWarnings("nls")
public abstract class AbstractLeafDataCollector extends AbstractDataCollector implements IExecutableExtension {

	private String compositeDataCollectorId = null;

	/**
	 * Takes the id of the composite collector from the contribution.
	 */
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
		compositeDataCollectorId = config.getAttribute("compositeDataCollectorId");
	}

	/**
	 * @return the id of the composite collector
	 */
	public String getCompositeDataCollectorId() {
		return compositeDataCollectorId;
	}
}

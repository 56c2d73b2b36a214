package com.ibm.rsaz.analysis.core.data;

/**
 * An analysis element that sets the options of its data collectors before they run.
 */
public interface DataCollectionOptionsProvider {

	/**
	 * Sets the options of the collection.
	 */
	void populateOptions();
}

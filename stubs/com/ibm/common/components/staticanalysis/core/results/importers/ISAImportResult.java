/*
 * Stand-in for IBM's static-analysis result component (com.ibm.common.components.staticanalysis),
 * which no package registry serves: only the members the analysis core calls, written from its callers.
 */
package com.ibm.common.components.staticanalysis.core.results.importers;

import com.ibm.common.components.staticanalysis.core.results.ISAResult;

/**
 * A static-analysis result being built.
 */
public interface ISAImportResult extends ISAResult {

	/** @param timestamp the timestamp of the result */
	void setTimestamp(long timestamp);

	/**
	 * @param name the name of a property
	 * @param value its value
	 */
	void setProperty(String name, Object value);
}

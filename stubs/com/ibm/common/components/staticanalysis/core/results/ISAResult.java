/*
 * Stand-in for IBM's static-analysis result component (com.ibm.common.components.staticanalysis),
 * which no package registry serves: only the members the analysis core calls, written from its callers.
 */
package com.ibm.common.components.staticanalysis.core.results;

import java.util.Map;

/**
 * A static-analysis result: a name, a timestamp and properties.
 */
public interface ISAResult {

	/** @return the name of the result */
	String getName();

	/** @return the timestamp of the result */
	long getTimestamp();

	/** @return the properties of the result */
	Map<String, Object> getProperties();
}

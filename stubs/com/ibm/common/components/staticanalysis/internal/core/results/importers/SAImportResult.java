/*
 * Stand-in for IBM's static-analysis result component (com.ibm.common.components.staticanalysis),
 * which no package registry serves: only the members the analysis core calls, written from its callers.
 */
package com.ibm.common.components.staticanalysis.internal.core.results.importers;

import com.ibm.common.components.staticanalysis.core.results.importers.ISAImportResult;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A static-analysis result that keeps what is set on it.
 */
public class SAImportResult implements ISAImportResult {

	private final String name;
	private long timestamp;
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	/**
	 * @param name the name of the result
	 */
	public SAImportResult(String name) {
		this.name = name;
	}

	/** {@inheritDoc} */
	public String getName() {
		return name;
	}

	/** {@inheritDoc} */
	public long getTimestamp() {
		return timestamp;
	}

	/** {@inheritDoc} */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/** {@inheritDoc} */
	public Map<String, Object> getProperties() {
		return properties;
	}

	/** {@inheritDoc} */
	public void setProperty(String propertyName, Object value) {
		properties.put(propertyName, value);
	}
}

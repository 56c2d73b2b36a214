package com.ibm.rsaz.analysis.core.reporting;

/**
 * An exporter of analysis results, contributed to the analysisExport extension point.
 */
public interface IAnalysisWriter {

	/**
	 * @param id the id of the contribution
	 */
	void setId(String id);

	/**
	 * @param description the description of the contribution
	 */
	void setDescription(String description);

	/**
	 * @param label the label of the contribution
	 */
	void setLabel(String label);
}

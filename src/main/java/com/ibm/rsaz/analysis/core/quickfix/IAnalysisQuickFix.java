package com.ibm.rsaz.analysis.core.quickfix;

/**
 * A quick fix of the results of a rule.
 */
public interface IAnalysisQuickFix {

	/**
	 * @return the id of the quick fix
	 */
	String getId();
}

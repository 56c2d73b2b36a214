package com.ibm.rsaz.analysis.core.manager;

import com.ibm.rsaz.analysis.core.result.AbstractAnalysisResult;

/**
 * Told of each analysis result added to or removed from a history.
 */
public interface IResultListener {

	/**
	 * @param result the result added
	 */
	void resultAdded(AbstractAnalysisResult result);

	/**
	 * @param result the result removed
	 */
	void resultRemoved(AbstractAnalysisResult result);
}

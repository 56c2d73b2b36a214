package com.ibm.rsaz.analysis.core.history;

import com.ibm.rsaz.analysis.core.result.AbstractAnalysisResult;

/**
 * Told by the AnalysisHistoryFactory of the events of its histories.
 */
public interface IAnalysisHistoryListener {

	/**
	 * @param history the history
	 * @param event 0 when the history becomes busy, 1 when it is done
	 */
	void historyChanged(AnalysisHistory history, int event);

	/**
	 * @param history a history whose results grew
	 */
	void historyUpdated(AnalysisHistory history);

	/**
	 * @param history the history
	 * @param result the result added to it
	 */
	void resultAdded(AnalysisHistory history, AbstractAnalysisResult result);

	/**
	 * @param history the history
	 * @param result the result removed from it
	 */
	void resultRemoved(AnalysisHistory history, AbstractAnalysisResult result);
}

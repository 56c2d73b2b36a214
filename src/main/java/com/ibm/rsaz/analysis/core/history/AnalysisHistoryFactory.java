package com.ibm.rsaz.analysis.core.history;

import com.ibm.rsaz.analysis.core.result.AbstractAnalysisResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the analysis histories and tells its listeners of their events.
 */
public final class AnalysisHistoryFactory {

	private static final AnalysisHistoryFactory INSTANCE = new AnalysisHistoryFactory();

	private final List<AnalysisHistory> histories = new CopyOnWriteArrayList<AnalysisHistory>();

	private final Set<IAnalysisHistoryListener> listeners = new CopyOnWriteArraySet<IAnalysisHistoryListener>();

	private AnalysisHistoryFactory() {
	}

	/**
	 * @return the single instance
	 */
	public static AnalysisHistoryFactory instance() {
		return INSTANCE;
	}

	/**
	 * Registers a history.
	 * @param history the new history
	 */
	public void addHistory(AnalysisHistory history) {
		histories.add(history);
	}

	/**
	 * @return the registered histories
	 */
	public List<AnalysisHistory> getHistoryList() {
		return new ArrayList<AnalysisHistory>(histories);
	}

	/**
	 * @param historyId the id of a history
	 * @return the registered history with that id, or null
	 */
	public AnalysisHistory getHistory(String historyId) {
		for (AnalysisHistory history : histories) {
			if (history.getHistoryId().equals(historyId)) {
				return history;
			}
		}
		return null;
	}

	/**
	 * @param listener a listener to tell of the events, added once
	 */
	public void addListener(IAnalysisHistoryListener listener) {
		listeners.add(listener);
	}

	/**
	 * @param listener a listener not to tell any more
	 */
	public void removeListener(IAnalysisHistoryListener listener) {
		listeners.remove(listener);
	}

	/**
	 * @param history the history
	 * @param event 0 when the history becomes busy, 1 when it is done
	 */
	public void fireListeners(AnalysisHistory history, int event) {
		for (IAnalysisHistoryListener listener : listeners) {
			listener.historyChanged(history, event);
		}
	}

	/**
	 * @param history a history whose results grew
	 */
	public void updateHistory(AnalysisHistory history) {
		for (IAnalysisHistoryListener listener : listeners) {
			listener.historyUpdated(history);
		}
	}

	/**
	 * @param history the history
	 * @param result the result added to it
	 */
	public void resultAdded(AnalysisHistory history, AbstractAnalysisResult result) {
		for (IAnalysisHistoryListener listener : listeners) {
			listener.resultAdded(history, result);
		}
	}

	/**
	 * @param history the history
	 * @param result the result removed from it
	 */
	public void resultRemoved(AnalysisHistory history, AbstractAnalysisResult result) {
		for (IAnalysisHistoryListener listener : listeners) {
			listener.resultRemoved(history, result);
		}
	}
}

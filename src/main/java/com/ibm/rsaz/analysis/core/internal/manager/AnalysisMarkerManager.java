package com.ibm.rsaz.analysis.core.internal.manager;

import com.ibm.rsaz.analysis.core.history.AnalysisHistory;
import com.ibm.rsaz.analysis.core.history.AnalysisHistoryFactory;
import com.ibm.rsaz.analysis.core.history.IAnalysisHistoryListener;
import com.ibm.rsaz.analysis.core.manager.IResultListener;
import com.ibm.rsaz.analysis.core.result.AbstractAnalysisResult;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tracks the results of the histories and passes each result added or removed
 * to the registered result listeners.
 */
public final class AnalysisMarkerManager implements IAnalysisHistoryListener {

	private static final AnalysisMarkerManager INSTANCE = new AnalysisMarkerManager();

	private final Set<IResultListener> resultListeners = new CopyOnWriteArraySet<IResultListener>();

	private AnalysisMarkerManager() {
	}

	/**
	 * @return the single instance
	 */
	public static AnalysisMarkerManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Starts listening to the histories of the AnalysisHistoryFactory.
	 */
	public void startTracking() {
		AnalysisHistoryFactory.instance().addListener(this);
	}

	/**
	 * @param listener a listener to tell of each result added and removed
	 */
	public void addResultListener(IResultListener listener) {
		resultListeners.add(listener);
	}

	/**
	 * @param listener a listener not to tell any more
	 */
	public void removeResultListener(IResultListener listener) {
		resultListeners.remove(listener);
	}

	/** {@inheritDoc} */
	public void resultAdded(AnalysisHistory history, AbstractAnalysisResult result) {
		for (IResultListener listener : resultListeners) {
			listener.resultAdded(result);
		}
	}

	/** {@inheritDoc} */
	public void resultRemoved(AnalysisHistory history, AbstractAnalysisResult result) {
		for (IResultListener listener : resultListeners) {
			listener.resultRemoved(result);
		}
	}

	/** {@inheritDoc} */
	public void historyChanged(AnalysisHistory history, int event) {
	}

	/** {@inheritDoc} */
	public void historyUpdated(AnalysisHistory history) {
	}
}

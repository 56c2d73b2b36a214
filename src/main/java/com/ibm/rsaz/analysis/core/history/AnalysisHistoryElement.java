package com.ibm.rsaz.analysis.core.history;

/**
 * The copy of a selected analysis element that a history keeps: it counts the
 * results of the element, and they count for its owner's copy too.
 */
public class AnalysisHistoryElement {

	/** The copy of the owner of the element, null for a provider */
	private final AnalysisHistoryElement owner;

	private int visibleResults = 0;
	private int invisibleResults = 0;
	private long elapsedTime = 0;

	/**
	 * @param ownerElement the history's copy of the owner of the element, null for a provider
	 */
	public AnalysisHistoryElement(AnalysisHistoryElement ownerElement) {
		owner = ownerElement;
	}

	/**
	 * Counts one more visible result here and in the owners.
	 */
	public synchronized void incrementVisibleResults() {
		visibleResults++;
		if (owner != null) {
			owner.incrementVisibleResults();
		}
	}

	/**
	 * Counts one visible result less here and in the owners.
	 */
	public synchronized void decrementVisibleResults() {
		visibleResults--;
		if (owner != null) {
			owner.decrementVisibleResults();
		}
	}

	/**
	 * Counts one more invisible result here and in the owners.
	 */
	public synchronized void incrementInvisibleResults() {
		invisibleResults++;
		if (owner != null) {
			owner.incrementInvisibleResults();
		}
	}

	/**
	 * Counts one invisible result less here and in the owners.
	 */
	public synchronized void decrementInvisibleResults() {
		invisibleResults--;
		if (owner != null) {
			owner.decrementInvisibleResults();
		}
	}

	/**
	 * @return the number of visible results
	 */
	public synchronized int getVisibleResults() {
		return visibleResults;
	}

	/**
	 * @return the number of invisible results
	 */
	public synchronized int getInvisibleResults() {
		return invisibleResults;
	}

	/**
	 * @return the time spent analyzing the element, in milliseconds
	 */
	public synchronized long getElapsedTime() {
		return elapsedTime;
	}

	/**
	 * Takes time off here and in the owners.
	 * @param time the time in milliseconds
	 */
	public synchronized void decreaseElapsedTime(long time) {
		elapsedTime -= time;
		if (owner != null) {
			owner.decreaseElapsedTime(time);
		}
	}
}

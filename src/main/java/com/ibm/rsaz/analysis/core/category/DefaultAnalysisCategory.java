package com.ibm.rsaz.analysis.core.category;

import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;
import com.ibm.rsaz.analysis.core.history.AnalysisHistory;
import com.ibm.rsaz.analysis.core.progressMonitor.LocalizedSubProgressMonitor;
import com.ibm.rsaz.analysis.core.rule.AbstractAnalysisRule;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * The category used for a contribution without a class and for the categories
 * that a user made: it runs its selected rules and default categories in order.
 */
public class DefaultAnalysisCategory extends AbstractAnalysisCategory {

	private boolean custom = false;

	/**
	 * Runs each owned rule and default category that the history holds, in order.
	 * @param history the history of the run
	 * @param monitor the progress monitor
	 * @throws OperationCanceledException when the monitor is canceled
	 */
	public void analyze(AnalysisHistory history, IProgressMonitor monitor) {
		// Elements are filtered first so that beginTask gets the exact count, one unit per
		// selected element. An owned element the history does not hold is skipped entirely.
		List<AbstractAnalysisElement> selected = new ArrayList<AbstractAnalysisElement>();
		for (AbstractAnalysisElement element : getOwnedElements()) {
			if (history.containsAnalysisElement(element)) {
				selected.add(element);
			}
		}
		monitor.beginTask(getLabel(), selected.size());
		try {
			for (AbstractAnalysisElement element : selected) {
				// Cancellation is checked only between elements, so an element that has started
				// always runs to its end.
				if (monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
				monitor.subTask(element.getLabel());
				// A nested default category reports through a one-unit sub-monitor. A category of
				// any other class is neither run nor ticked.
				if (element instanceof DefaultAnalysisCategory) {
					((DefaultAnalysisCategory) element).analyze(history, new LocalizedSubProgressMonitor(monitor, 1));
				} else if (element instanceof AbstractAnalysisRule) {
					((AbstractAnalysisRule) element).analyze(history);
					monitor.worked(1);
				}
			}
		} finally {
			// Runs even when a rule throws or the run is canceled, so the monitor is always
			// closed.
			monitor.done();
		}
	}

	/**
	 * @return whether a user made this category
	 */
	public boolean isCustom() {
		return custom;
	}

	/**
	 * @param value whether a user made this category
	 */
	public void setCustom(boolean value) {
		custom = value;
	}
}

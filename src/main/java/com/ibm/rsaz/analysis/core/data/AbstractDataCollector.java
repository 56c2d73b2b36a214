package com.ibm.rsaz.analysis.core.data;

import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The shared logic of the data collectors; collectData is the client's.
 */
public abstract class AbstractDataCollector implements DataCollector {

	private String id;
	/**
	 * Empty until set, so a collector with no requirements has a count of 0 and its preconditions
	 * always hold.
	 */
	private Set<String> requiredCollectorsID = Collections.emptySet();
	private final Set<DataCollector> allRequiredCollectors = new LinkedHashSet<DataCollector>();
	private final Set<DataCollector> dependantCollectors = new LinkedHashSet<DataCollector>();
	private final Set<AbstractAnalysisElement> dependantElements = new LinkedHashSet<AbstractAnalysisElement>();
	private final List<DataCollector> children = new ArrayList<DataCollector>();
	private AnalysisDataCollectorsManager manager = null;
	private boolean finished = false;

	/** {@inheritDoc} */
	public String getID() {
		return id;
	}

	/** {@inheritDoc} */
	public void setID(String newId) {
		id = newId;
	}

	/** {@inheritDoc} */
	public Set<String> getRequiredCollectorsID() {
		return requiredCollectorsID;
	}

	/** {@inheritDoc} */
	public void setRequiredCollectorsID(Set<String> ids) {
		requiredCollectorsID = ids;
	}

	/** {@inheritDoc} */
	public int getRequiredCollectorsCount() {
		return requiredCollectorsID.size();
	}

	/** {@inheritDoc} */
	public void populateAllRequiredCollectorsSet() {
		// Cleared first so that a recompute keeps no collector from an earlier call.
		allRequiredCollectors.clear();
		addRequired(this, allRequiredCollectors);
	}

	/** Adds what a collector requires, stopping where a dependency cycle closes. */
	private static void addRequired(DataCollector collector, Set<DataCollector> into) {
		for (String requiredId : collector.getRequiredCollectorsID()) {
			DataCollector required = AnalysisDataCollectorsManager.getDataCollector(requiredId);
			// add returns false for a collector already present, which ends the recursion at
			// cycles and shared requirements. Ids with no registered collector are ignored. In a
			// cycle, this collector can end up in its own set.
			if (required != null && into.add(required)) {
				addRequired(required, into);
			}
		}
	}

	/** {@inheritDoc} */
	public Set<DataCollector> getAllRequiredCollectors() {
		return allRequiredCollectors;
	}

	/** {@inheritDoc} */
	public void addDependantDataCollector(DataCollector collector) {
		dependantCollectors.add(collector);
	}

	/** {@inheritDoc} */
	public void addDependantAnalysisElement(AbstractAnalysisElement element) {
		dependantElements.add(element);
	}

	/**
	 * Keeps the manager of the run, for this collector and the ones it requires.
	 */
	public void setUp(AnalysisDataCollectorsManager newManager) {
		// The identity check ends the recursion. For example, if A requires B and B requires A,
		// then A.setUp(m) calls B.setUp(m), which calls A.setUp(m), and that call returns at once.
		if (manager != newManager) {
			manager = newManager;
			for (DataCollector required : allRequiredCollectors) {
				required.setUp(newManager);
			}
		}
	}

	/**
	 * @return the manager of the current run: its getAllArtifacts() are the resources
	 *         analyzed, its addCollectorData(getID(), data) publishes the data
	 */
	protected AnalysisDataCollectorsManager getManager() {
		return manager;
	}

	/** No options by default. */
	public void prepareOptions() {
	}

	/** {@inheritDoc} */
	public boolean isPreConditionsSatisfied() {
		for (String requiredId : requiredCollectorsID) {
			DataCollector required = AnalysisDataCollectorsManager.getDataCollector(requiredId);
			// A required id with no registered collector counts as finished.
			if (required != null && !required.isFinished()) {
				return false;
			}
		}
		return true;
	}

	/** {@inheritDoc} */
	public boolean isFinished() {
		return finished;
	}

	/** {@inheritDoc} */
	public void setFinished(boolean value) {
		finished = value;
	}

	/**
	 * @return the share of the progress given to this collector
	 */
	public double getWeight() {
		return 1.0;
	}

	/**
	 * @param child a leaf collector of this composite collector
	 */
	public void addChild(DataCollector child) {
		children.add(child);
	}

	/**
	 * @return the leaf collectors of this composite collector in the current run
	 */
	public List<DataCollector> getChildren() {
		return children;
	}

	/** {@inheritDoc} */
	public void tearDown() {
		// Only run state is reset here. The id, the requirements, allRequiredCollectors and
		// dependantCollectors stay for the next run.
		manager = null;
		finished = false;
		dependantElements.clear();
		children.clear();
	}
}

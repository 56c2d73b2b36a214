package com.ibm.rsaz.analysis.core.data;

import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A data collector contributed to the analysisDataCollector or leafDataCollector
 * extension point: it collects data for the rules and providers that require it,
 * before they run.
 */
public interface DataCollector {

	/** @return the id of the collector */
	String getID();

	/** @param id the id of the collector */
	void setID(String id);

	/** @return the ids of the collectors this one requires */
	Set<String> getRequiredCollectorsID();

	/** @param ids the ids of the collectors this one requires */
	void setRequiredCollectorsID(Set<String> ids);

	/** @return the number of collectors this one requires */
	int getRequiredCollectorsCount();

	/** Computes the collectors this one requires, directly or through others. */
	void populateAllRequiredCollectorsSet();

	/** @return the collectors this one requires, directly or through others */
	Set<DataCollector> getAllRequiredCollectors();

	/** @param collector a collector that requires this one */
	void addDependantDataCollector(DataCollector collector);

	/** @param element an analysis element that requires this collector in the current run */
	void addDependantAnalysisElement(AbstractAnalysisElement element);

	/** @param manager the manager of the current run */
	void setUp(AnalysisDataCollectorsManager manager);

	/** Prepares the options of the current run. */
	void prepareOptions();

	/** @return whether every collector this one requires has finished */
	boolean isPreConditionsSatisfied();

	/** @return whether this collector has collected its data in the current run */
	boolean isFinished();

	/** @param finished whether this collector has collected its data in the current run */
	void setFinished(boolean finished);

	/**
	 * Collects the data and publishes it with the manager's addCollectorData.
	 * @param monitor the progress monitor
	 */
	void collectData(IProgressMonitor monitor);

	/** Makes the collector ready for the next run. */
	void tearDown();
}

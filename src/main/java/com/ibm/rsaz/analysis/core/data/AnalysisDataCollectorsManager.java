/*
 * Keeps one static registry of data collectors, loaded once from the analysisDataCollector and
 * leafDataCollector extension points and keyed by ID, and runs the ones each analysis needs. The
 * class initializer loads the registry and records the reverse dependency links. collectData then
 * picks the collectors the selected elements require and attaches leaf collectors to their
 * composites. It keeps passing over the remaining collectors, running each one whose preconditions
 * hold, until a pass runs nothing, and logs any that are left. Collectors store their output
 * through addCollectorData in a per-instance map that exists only after collectData found at least
 * one collector, and tearDown releases everything.
 */
package com.ibm.rsaz.analysis.core.data;

import com.ibm.rsaz.analysis.core.AnalysisConstants;
import com.ibm.rsaz.analysis.core.CoreMessages;
import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;
import com.ibm.rsaz.analysis.core.history.AnalysisHistory;
import com.ibm.rsaz.analysis.core.logging.Log;
import com.ibm.rsaz.analysis.core.progressMonitor.LocalizedSubProgressMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Loads the registered data collectors and runs the ones required by an analysis.
 */

@SuppressWarnings({ "nls"})
public class AnalysisDataCollectorsManager 
{
	// Static Maps of extensions
	private static Map<String, DataCollector> dataCollectorsMap;
	
	// Data produced by the collectors, keyed by collector ID.
	private Map<String, AnalysisData> analysisDataMap ;
	
	// Collectors chosen for the current run; it is null before collectData and after tearDown.
	private Set<DataCollector> activeDataCollector;
	
	// Only stored and cleared here; the list is supplied from outside through setAllArtifacts.
	private List<IResource> allArtifacts;
	
	// Extension point properties
	private static final String PLUGIN_PROP_CLASS = "class";
	// The same attribute name is read on the collector element and on each requiredCollector
	// child.
	private static final String ID = "ID";

	// Child element name; each such child names one collector that this collector depends on.
	private static final String REQUIRED_COLLECTORS = "requiredCollector";
	
	// Attribute on a leaf collector naming its composite, which is also added to the leaf's
	// required IDs.
	private static final String COMPOSITE_COLLECTOR = "compositeDataCollectorId";
	
	// Progress ticks per unit of weight; for example, a collector of weight 2.5 gets
	// (int)(100*2.5) = 250 ticks.
	private static final int PROGRESS_SCALE_FACTOR = 100;

	// -------------------------------------- inner class -----------------------------------------//

	private static class CollectorsComparator  implements Comparator<DataCollector> {

		/**
		 * Orders collectors by how many collectors they require, fewest first, and treats equal
		 * counts as equal. Because Collections.sort is stable, ties keep their earlier order; for
		 * example, counts [2, 0, 0] sort to [0, 0, 2].
		 */
		public int compare(DataCollector o1, DataCollector o2) {
			int retVal = 0;
			int count1 = o1.getRequiredCollectorsCount();
			int count2 = o2.getRequiredCollectorsCount();
			if(count1 < count2){
				retVal = -1;
			}else if(count2 < count1){
				retVal = 1;
			}
			return retVal;
		}
		
	}
	// -------------------------------------- static initializer -----------------------------------------//
	
	static{
		// Dependencies are linked only after both extension points are loaded, because
		// getDataCollector must find every required ID in the map.
		loadAllDataCollectors();
		updateCollectorsDependency();
	}

	/**
	 * Release the active data collectors and clear the collected state.
	 */
	public void tearDown() {
		// Release previously allocated data collectors.
		releaseDataCollectors();
		
		// Runs after releaseDataCollectors, which still has to iterate this set to tear each
		// collector down.
		if (activeDataCollector != null){
			activeDataCollector.clear();
			activeDataCollector = null;
		}
		if (allArtifacts != null){
			allArtifacts.clear();
			allArtifacts = null;
		}
		if (analysisDataMap != null){
			analysisDataMap.clear();
			analysisDataMap = null;
		}
	}


	final public void collectData(AnalysisHistory history, IProgressMonitor monitor) {
		
		// Also calls setUp on each collector that is named directly by an element.
		activeDataCollector = getRequiredDataCollectors(history);
		
		// With no required collectors the data map is not created, so the add, remove and get
		// methods must not be used in that case.
		if(!activeDataCollector.isEmpty()){
			analysisDataMap = new HashMap<String, AnalysisData>(8);
		}
		
		try {
			// Leaves must be attached to their composites before the run, because a composite's
			// children are sorted here and cleared after it runs.
			updateLeafCollectorDependency(activeDataCollector);
			int progressWeight =  getProgressWeight(activeDataCollector);
			// Total ticks are the summed weight times 100; for example, two plain collectors plus
			// one weighted 3 give (1+1+3)*100 = 500.
			monitor.beginTask(getLabel(), progressWeight * PROGRESS_SCALE_FACTOR);
			monitor.subTask(""); //$NON-NLS-1$
			
            // Works on a copy, so removing finished collectors leaves the active set intact for
            // tearDown.
            List<DataCollector> collectorsList= new ArrayList<DataCollector>(activeDataCollector);
            Collections.sort(collectorsList, new CollectorsComparator());
            
			boolean collectedData = true;
			
			if(!collectorsList.isEmpty()){
				// Keep passing over the remaining collectors until none of them can run.
				while(collectedData){
					// A collector skipped in one pass gets another chance in the next pass, after
					// others have finished; the loop ends when a full pass runs nothing.
					collectedData = false;
					DataCollector dataCollector;
					for (Iterator<DataCollector> iterator = collectorsList.iterator(); iterator.hasNext();) {
						// Cancellation is checked before each collector, and the finally block
						// still calls done.
						if(monitor.isCanceled()){
							throw new OperationCanceledException();
						}
						dataCollector = iterator.next();
						if(dataCollector.isPreConditionsSatisfied() && ! dataCollector.isFinished()){
							// A collector that is not an AbstractDataCollector counts as weight
							// 1.0; the int cast truncates, so a weight of 0.755 gives 75 ticks.
							final double subProgressMonitorWeight = (dataCollector instanceof AbstractDataCollector) ? ((AbstractDataCollector)dataCollector).getWeight() : 1.0;
							dataCollector.collectData(new LocalizedSubProgressMonitor(monitor, (int)(PROGRESS_SCALE_FACTOR* subProgressMonitorWeight), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							dataCollector.setFinished(true);
							// The iterator's own remove is used, so the list can shrink during the
							// loop without a ConcurrentModificationException.
							iterator.remove();
							collectedData = true;
							if(dataCollector instanceof AbstractDataCollector){
								((AbstractDataCollector)dataCollector).getChildren().clear();
							}
						}
		            }
				}
				// Whatever remains never met its preconditions, which the warning reports as a
				// dependency loop.
				if(!collectorsList.isEmpty()){
					reportDependencyLoopWarning(collectorsList);
				}
			}
		} finally {
			monitor.done();
		}
	}
	
	private int getProgressWeight(Set<DataCollector> activeDataCollector){
		// Leaf collectors add nothing, since their work is counted under their composite. Any
		// other AbstractDataCollector adds its own weight, and every other collector adds 1.
		int weight = 0;
		for (DataCollector dataCollector : activeDataCollector) {
			if(dataCollector instanceof AbstractDataCollector){
				if(!(dataCollector instanceof AbstractLeafDataCollector)){
					weight += ((AbstractDataCollector)dataCollector).getWeight(); 
				}
			}else{
				weight++;
			}
		}
		return weight;
	}
	
	/**
	 * Logs the collectors that could not run because of a dependency loop.
	 */
	private void reportDependencyLoopWarning(final List<DataCollector> collectorsList) {
		// Writes the warning text followed by one collector ID per line.
		StringBuffer buffer = new StringBuffer(CoreMessages.data_collector_dependency_warning).append(AnalysisConstants.LINE_SEPARATOR);
		for (DataCollector dataCollector : collectorsList) {
			buffer.append(dataCollector.getID() + AnalysisConstants.LINE_SEPARATOR);
		}
		Log.warning(buffer.toString());
	}
	
	/**
	 * Returns the collectors required by the selected elements, including the collectors they depend on.
	 */
	private Set<DataCollector> getRequiredDataCollectors(AnalysisHistory analysisHistory) {
		// A LinkedHashSet drops duplicates and keeps insertion order, which the stable sort later
		// keeps for ties.
		Set<DataCollector> requiredCollectors = new LinkedHashSet<DataCollector>(5);
		Set<String> ids;
		DataCollector dataCollector;
		Collection<AbstractAnalysisElement> elements = analysisHistory.getSelectAnalysisElements();
		for (AbstractAnalysisElement element : elements) {
			// Options are filled in before the element is asked which collector IDs it needs.
			if(element instanceof DataCollectionOptionsProvider){
				((DataCollectionOptionsProvider)element).populateOptions();
			}
			ids = element.getRequiredDataCollectorsIDs();
			for (String collectorID : ids) {
				dataCollector = getDataCollector(collectorID);
				if(dataCollector!=null){
					// setUp runs only the first time a collector is requested; its transitive
					// dependencies are added along with it.
					if(!requiredCollectors.contains(dataCollector)){
						dataCollector.setUp(this);
						requiredCollectors.add(dataCollector);
						requiredCollectors.addAll(dataCollector.getAllRequiredCollectors());
					}
					// Every requesting element is registered, even when the collector was already
					// in the set.
					dataCollector.addDependantAnalysisElement(element);
				}
			}
		}
		
		// prepareOptions runs only after all elements are registered, so each collector sees every
		// dependant.
		for (DataCollector collector : requiredCollectors) {
			collector.prepareOptions();
		}
		
		return requiredCollectors;
	}
	
	/**
	 * Return the label for the data collectors progress monitor.
	 */
	public String getLabel() {
		return CoreMessages.AnalysisDataCollectorsManager_Progress_Label;
	}
	
	
	/**
	 * Release allocated data collectors, if any.
	 */
	private void releaseDataCollectors() {
		// Nothing has been allocated before collectData, so there is nothing to release.
		if(activeDataCollector == null){
			return;
		}
		for (DataCollector dataCollector : activeDataCollector) {
			dataCollector.tearDown();
		}
	}
	
	public void addCollectorData(String name, AnalysisData data){
		// Replaces any data already stored under the same name.
		analysisDataMap.put(name, data);
	}
	
	public void removeCollectorData(String name){
		analysisDataMap.remove(name);
	}
	
	public AnalysisData getCollectorData(String name){
		return analysisDataMap.get(name);
	}
	
	/**
	 * @return the allArtifacts
	 */
	public List<IResource> getAllArtifacts() {
		return allArtifacts;
	}

	/**
	 * @param allArtifacts the allArtifacts to set
	 */
	public void setAllArtifacts(List<IResource> allArtifacts) {
		this.allArtifacts = allArtifacts;
	}
	
	// Records the reverse edges: each collector is added as a dependant of every collector it
	// requires, and IDs with no registered collector are skipped. It then asks each collector to
	// build its full required set.
	private static void updateCollectorsDependency(){
		if(dataCollectorsMap == null || dataCollectorsMap.isEmpty()){
			return;
		}
		Set<String> collectorIDs;
		DataCollector requiredDataCollector;
		Collection<DataCollector> values = dataCollectorsMap.values();
		for (DataCollector dataCollector : values) {
			collectorIDs = dataCollector.getRequiredCollectorsID();
			for (String collectorID : collectorIDs) {
				requiredDataCollector = getDataCollector(collectorID);
				if(requiredDataCollector!=null){
					requiredDataCollector.addDependantDataCollector(dataCollector);
				}
			}
			
			dataCollector.populateAllRequiredCollectorsSet();
	
		}
	}
	
	// Adds each active leaf to the composite named by its ID, then sorts each composite's children
	// so that leaves with fewer required collectors come first.
	private void updateLeafCollectorDependency(Set<DataCollector> dataCollectors){
		String compositeID;
		AbstractDataCollector compositeCollector;
		for (DataCollector collector : dataCollectors) {
			if(collector instanceof AbstractLeafDataCollector){
				AbstractLeafDataCollector leaf = (AbstractLeafDataCollector)collector;
				compositeID = leaf.getCompositeDataCollectorId();
				compositeCollector = (AbstractDataCollector)getDataCollector(compositeID);
				compositeCollector.addChild(leaf);
			}
		}
		
		for (DataCollector collector : dataCollectors) {
			if(collector instanceof AbstractDataCollector){
				Collections.sort(((AbstractDataCollector)collector).getChildren(), new CollectorsComparator());
			}
		}
		
	}
	
	/**
	 * Returns dataCollector based on dataCollectorID.
	 * @param dataCollectorID
	 */
	public static DataCollector getDataCollector(String dataCollectorID) {
		// Returns null when the registry is not loaded or the ID is unknown.
		DataCollector dataCollector = null;
		if (dataCollectorsMap != null){
			dataCollector = dataCollectorsMap.get(dataCollectorID);
		}
		
		return dataCollector;
	}
	/**
	 * loads all data collectors from the extension point.
	 */
	private static void loadAllDataCollectors() {
		// The null check makes loading happen once; the map's capacity is sized from the number of
		// extensions.
		if (dataCollectorsMap == null) {
			// Read the plugin extension for "analysisDataCollector"
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint extensionPoint = registry.getExtensionPoint(AnalysisConstants.ANALYSIS_DATA_COLLECTOR);
			IExtension[] extensions = extensionPoint.getExtensions();
			dataCollectorsMap = new HashMap<String, DataCollector>(extensions.length);
			
			for (int index = 0; index < extensions.length; index++) {

				// Get the configuration elements for this extension point
				IConfigurationElement[] elements = extensions[index].getConfigurationElements();
				loadDataCollectors(elements);
			}
			
			loadAllLeafCollectors();
		}
	}
	
	/**
	 * loads all leaf data collectors from the extension point.
	 */
	private static void loadAllLeafCollectors() {
		// Read the plugin extension for "leafDataCollector"
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint extensionPoint = registry.getExtensionPoint(AnalysisConstants.ANALYSIS_LEAF_DATA_COLLECTOR);
		IExtension[] extensions = extensionPoint.getExtensions();
		// When called from loadAllDataCollectors the map already exists, so leaf collectors go
		// into the same map.
		if (dataCollectorsMap == null){
			dataCollectorsMap = new HashMap<String, DataCollector>(extensions.length);
		}
		
		for (int index = 0; index < extensions.length; index++) {

			// Get the configuration elements for this extension point
			IConfigurationElement[] elements = extensions[index]
					.getConfigurationElements();

			loadDataCollectors(elements);
		}
		
		
	}
	/**
	 * loads data collectors from the extension point.
	 */
	private static void loadDataCollectors(IConfigurationElement[] elements) {
		for (int index = 0; index < elements.length; index++) {
			try {
				IConfigurationElement element = elements[index];

				// Instantiate the collector class declared by the extension.
				DataCollector dataCollector = (DataCollector) element
						.createExecutableExtension(PLUGIN_PROP_CLASS);

				// The ID is set before the required IDs are loaded, and it is used as the map key;
				// a later collector with the same ID replaces an earlier one.
				dataCollector.setID(element.getAttribute(ID));
				loadRequiredIDs(element, dataCollector);
				
				dataCollectorsMap.put(dataCollector.getID(), dataCollector);
			} catch (Exception e) {
				// A failing element is logged and skipped, and the remaining elements still load.
				Log.severe("", e); //$NON-NLS-1$
			}
		}
	}
	
	private static void loadRequiredIDs(IConfigurationElement element,
			DataCollector dataCollector) {
		
		// A set, so a dependency listed twice is stored once.
		Set<String> requiredIDs = new HashSet<String>(2);
		
		IConfigurationElement[] requiredCollectors = element
				.getChildren(REQUIRED_COLLECTORS);
		IConfigurationElement requiredElement;
		for (int index = 0; index < requiredCollectors.length; index++) {
			requiredElement = requiredCollectors[index];
			requiredIDs.add(requiredElement.getAttribute(ID));
		}
		if(dataCollector instanceof AbstractLeafDataCollector){
			requiredIDs.add(element.getAttribute(COMPOSITE_COLLECTOR));
		}
		// With no dependencies the setter is not called, so the collector keeps whatever required
		// set it already has.
		if(!requiredIDs.isEmpty()){
			dataCollector.setRequiredCollectorsID(requiredIDs);
		}
	}

	// Null before collectData and after tearDown.
	public Set<DataCollector> getActiveDataCollectors() {
		return activeDataCollector;
	}
	
}

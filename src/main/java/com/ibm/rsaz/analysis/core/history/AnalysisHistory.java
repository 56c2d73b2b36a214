package com.ibm.rsaz.analysis.core.history;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.rsaz.analysis.core.CoreMessages;
import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;
import com.ibm.rsaz.analysis.core.element.AnalysisParameter;
import com.ibm.rsaz.analysis.core.result.AbstractAnalysisResult;
import com.ibm.rsaz.analysis.core.rule.AbstractAnalysisRule;
import com.ibm.rsaz.analysis.core.rule.RuleComposite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.osgi.util.NLS;

/**
 * A result set from performing an analysis session.
 *
 */
public final class AnalysisHistory {
	private static final int INITIAL_UPDATE_VALUE = 20;
	private static final int UI_RESULT_TRIGGER = 300;
	private static final String CLOSE_TAG = ")"; //$NON-NLS-1$
	private static final String ANALYSIS_HISTORY = "AnalysisHistory("; //$NON-NLS-1$

	private long historyTimestamp;
	private String historyId;
	private Set<IResource> analyzedResources;
	private String configName;
	private String label = null;
	private HashMap<String, Object> providerPropertyHash;
	private boolean busy = false;

	/** List of results sets. */
	private Map<AbstractAnalysisRule, Set<AbstractAnalysisResult>> analysisResults;
	private boolean exported;
	/** Stores whether or not this history item is checked/enabled for displaying results */
	public boolean checked = false;
	
	/** List of providers used in this history set */
	private List<AbstractAnalysisElement> providers;

	/** List of historyElements that are associated with this history set. */
	private Map<AbstractAnalysisElement, AnalysisHistoryElement> historyElements;

	/** List of original analysis elements associated with the historyElements list */
	private Map<AnalysisHistoryElement, AbstractAnalysisElement> analysisElements;
	
	/** 
	 * Indicates whether this history has been saved or been persistent since last
	 * active.
	 */
	private boolean persistent;
	private int totalResultCount = 0;

	private static final Object lock = new Object();
	private static final DateFormat df = new SimpleDateFormat(CoreMessages.history_timestamp_format);

	/**
	 * Constructor required to keep the same visible date on an analysis history
	 * while changing configuration names.
	 * 
	 * @param configValue new configuration name
	 * @param historyIdValue new unique history id string to associate with this history
	 * @param timestamp the analysis start/creation time for each analysis history as returned by System.currentTimeMillis()
	 */
	public AnalysisHistory(String configValue, String historyIdValue, long timestamp) {
		this.historyTimestamp = timestamp;
		this.historyId = historyIdValue;
		this.configName = configValue;
		// The second argument is a load factor. With capacity 0 and factor 20, the table grows
		// only when entries exceed 20 times its bucket count.
		this.analysisResults = new HashMap<AbstractAnalysisRule, Set<AbstractAnalysisResult>>(0, INITIAL_UPDATE_VALUE);
		this.persistent = false;
		this.providers = new ArrayList<AbstractAnalysisElement>(10);
		this.analysisElements = new HashMap<AnalysisHistoryElement, AbstractAnalysisElement>(10);
		this.historyElements = new HashMap<AbstractAnalysisElement, AnalysisHistoryElement>(10);
		this.exported = false;
	}
	  
	/**
	 * Constructor
	 * @param configValue Name of the analysis configuration.
	 * @param historyIdValue Unique ID of the analysis history set.
	 */
	public AnalysisHistory(String configValue, String historyIdValue) {
		this(configValue, historyIdValue, System.currentTimeMillis());
	}

	/**
	 * Constructor
	 * @param configValue Name of the analysis configuration.
	 * @param timestamp the analysis start time
	 */
	public AnalysisHistory(String configValue, long timestamp) {
		// The static lock serializes this block across all histories, not just this one.
		synchronized(lock) {
			this.historyTimestamp = timestamp;

			//the history id is derived from the timestamp
			SimpleDateFormat sdf = new SimpleDateFormat();
			// This yields an 18-character ID: 8 date digits, an underscore and 9 time digits down
			// to milliseconds. Two histories created in the same millisecond get the same ID.
			sdf.applyLocalizedPattern("yyyyMMdd_HHmmssSSS"); //$NON-NLS-1$
			this.historyId = sdf.format(new Date(historyTimestamp));
			this.configName = configValue;
			this.analysisResults = new HashMap<AbstractAnalysisRule, Set<AbstractAnalysisResult>>(0, INITIAL_UPDATE_VALUE);
			this.persistent = false;
		}
		this.providers = new ArrayList<AbstractAnalysisElement>(10);
		this.analysisElements = new HashMap<AnalysisHistoryElement, AbstractAnalysisElement>(10);
		this.historyElements = new HashMap<AbstractAnalysisElement, AnalysisHistoryElement>(10);
		this.exported = false;
	}
	  
	/**
	 * Constructor
	 * @param configValue Name of the analysis configuration.
	 */
	public AnalysisHistory(String configValue) {
		this(configValue, System.currentTimeMillis());
	}
	  
	/**
	 * Gets the list of providers used.
	 * @return The list of all providers for this analysis history session.
	 */
	public Collection<AbstractAnalysisElement> getProviders() {
		return Collections.unmodifiableCollection(providers);
	}

	/**
	 * Gets the unique ID of this history.
	 * @return The unique ID of this history.
	 */
	public final String getHistoryId(){
		return historyId;
	}
	  
	/**
	 * Gets the list of all selected history elements.
	 * @return The list of all selected history elements.
	 */
	public final Collection<AnalysisHistoryElement> getSelectedElements() {
		// Returns a live key view, unlike getProviders, so later additions show through.
		return analysisElements.keySet();
	}
	
	/**
	 * Gets the list of all selected analysis elements.
	 * @return The list of all selected analysis elements.
	 */
	public final Collection<AbstractAnalysisElement> getSelectAnalysisElements() {
		return analysisElements.values();
	}
	
	/**
	 * Returns whether or not the specified element is a part of this analysis session.
	 * @param aae The element to query.
	 * @return Whether or not the specified element is a part of this analysis session.
	 */
	public final boolean containsAnalysisElement(AbstractAnalysisElement aae) {
		return historyElements.containsKey(aae);
	}

	/**
	 * Returns a label representing this AnalysisHistory.
	 * @return a label representing this AnalysisHistory
	 */
	public final String getLabel() {
		// The label is built once from the configuration name and the timestamp, then cached. Only
		// the pending wrapper is applied on each call.
		if (label == null)
			label = buildLabel(configName);

		String result = null;
		if (isBusy()) {
			result = NLS.bind(CoreMessages.history_resultsPending, label);
		} else {
			result = label;
		}
		
		return result;
	}

	/**
	 * @param configurationName the name of the active configuration when this label is generated
	 * @return the formatted string to use as the text label for this analysis history.
	 */
	private String buildLabel(String configurationName) {
		return NLS.bind(CoreMessages.history_item_label, new Object[] {configurationName, df.format(new Date(historyTimestamp))});
	}

	  
	/**
	 * Adds an analysis element and it's associated cloned copy.
	 * @param aae The analysis element that was used to produce the history element.
	 * @param ahe The history element representing the analysis element
	 */
	public final void addAnalysisElement(AbstractAnalysisElement aae, AnalysisHistoryElement ahe) {
		// element type 1 is a provider
		if (aae != null && aae.getElementType() == 1) {
			// Providers are kept in a list, so registering the same provider twice counts its
			// results twice in countHistoryResults.
			providers.add(aae);
		}
		// Both directions are stored so lookups work from either side. A null element is accepted
		// as a HashMap key.
		analysisElements.put(ahe, aae);
		historyElements.put(aae, ahe);
	}
	  
	/**
	 * Adds an available history element.
	 * Equivalent to addAnalysisElement with the arguments swapped.
	 * 
	 * @param ahe the history element that is a part of this history object
	 * @param aae The element that is associated with the history element
	 */
	public final void addHistoryElement(AnalysisHistoryElement ahe, AbstractAnalysisElement aae) {
		// delegate so the provider handling lives in addAnalysisElement() only
		addAnalysisElement(aae, ahe);
	}

	/**
	 * Gets original AbstractAnalysisElement associated with a AnalysisHistoryElement.
	 * @param element The history element.
	 * @return The original element that was added.
	 */
	public final AbstractAnalysisElement getAnalysisElement(AnalysisHistoryElement element) {
		return analysisElements.get(element);
	}
	  
	/**
	 * Gets original AnalysisHistoryElement associated with a AbstractAnalysisElement.
	 * @param element The normal analysis element.
	 * @return The history element that was used during the analysis session.
	 */
	public final AnalysisHistoryElement getHistoryElement(AbstractAnalysisElement element) {
		return historyElements.get(element);
	}
	
	/**
	 * Calculates and returns the results for this history. 
	 *
	 * @return Returns the number of analysis results for this history session.
	 */
	public AnalysisHistoryResultTracker countHistoryResults() {
		AnalysisHistoryResultTracker result = new AnalysisHistoryResultTracker(0,0,0);
		AnalysisHistoryElement historyElement = null;
		for (AbstractAnalysisElement aae : providers) {
			 // Each provider's history element is stored alongside it in addAnalysisElement, so
			 // this lookup is non-null unless a null history element was registered.
			 historyElement = historyElements.get(aae);
			 result.addResultCount(historyElement.getVisibleResults());
			 result.addInvisibleResultCount(historyElement.getInvisibleResults());
			 result.addExecutionTime(historyElement.getElapsedTime());
		}
		return result;
	}
	
	/**
	 * Calculates and returns the results for this history. 
	 *
	 * @return Returns the number of analysis results for this history session taking into account
	 * the preferences 
	 */
	public int countHistoryResults(int severityThreshold) {
		
		int count = 0;
		for(Map.Entry<AbstractAnalysisRule, Set<AbstractAnalysisResult>> entry: analysisResults.entrySet()){
			Set<AbstractAnalysisResult> results = entry.getValue();
			AbstractAnalysisRule rule = entry.getKey();
			if (results != null && results.size() > 0) {			
				// Results of this provider count when their severity is "2", "3" or "4", whatever
				// severityThreshold is and whether or not the result is visible.
				if(rule.getProvider().getId().equals("metrics.java.analysisProvider")){	//$NON-NLS-1$
					for(AbstractAnalysisResult res : results){
						if(res.getResultSeverity() != null){
							String metricsSeverity = res.getResultSeverity();
							if (metricsSeverity.equals("4")) { //$NON-NLS-1$
								count ++;
							}
							if (metricsSeverity.equals("3")) { //$NON-NLS-1$
								count ++;
							}
							if (metricsSeverity.equals("2")) { //$NON-NLS-1$
								count ++;
							}
						}
					}
				}else{
					//check the severity
					AnalysisParameter severity = rule.getParameter("SEVERITY"); //$NON-NLS-1$
					// Without a SEVERITY parameter every result counts, visible or not.
					if(severity == null){
						//Filtering is not supported
						count = count + results.size();
					} else {
						int ruleSeverityValue = getSeverityValue(severity.getValue());
						
						for(AbstractAnalysisResult res: results){
						  int resultSeverityValue = getSeverityValue(res.getResultSeverity());
						  // A visible result counts if either the rule's severity or its own
						  // reaches the threshold. With threshold 3, rule "2" with result "4"
						  // counts, and rule "2" with result "1" does not.
						  if(res.isVisible() && (ruleSeverityValue >= severityThreshold || resultSeverityValue>= severityThreshold)){
							  count ++;
						  }
						}
					}
				}						
			}
		}		
		return count;
	}

	/**
	 * Returns the results for the specified history element.
	 * @param ahe The history element.
	 * @return A tracker holding the result counts and the elapsed time of the history element.
	 */
	public AnalysisHistoryResultTracker countHistoryResults(AnalysisHistoryElement ahe) {
		return new AnalysisHistoryResultTracker(ahe.getVisibleResults(), ahe.getInvisibleResults(),
				ahe.getElapsedTime());
	}
	  
	/**
	 * A wrapper class that accumulates the results and the
	 * execution time of each aggregated history session. 
	 */
	public class AnalysisHistoryResultTracker {
		private int resultCount;
		private int invisibleResultCount;
		private long executionTime;
		
		/**
		 * Constructor
		 * @param count The initial result count number.
		 * @param invisibleCount The initial no result count number.
		 * @param time The initial time value.
		 */
		public AnalysisHistoryResultTracker(int count, int invisibleCount, long time){
			this.resultCount = count;
			this.invisibleResultCount = invisibleCount;
			this.executionTime = time;
		}
		
		/**
		 * Gets the total execution time for this tracker's history results.
		 * @return The total execution time for this tracker's history results.
		 */
		public long getExecutionTime() { return executionTime; }
		
		/**
		 * Adds the specified time to the total execution time.
		 * @param time The time to add, in milliseconds.
		 */
		public void addExecutionTime(long time) {
			executionTime += time;
		}
		
		/**
		 * Gets the total number of results for this tracker.
		 * @return The total number of results for this tracker.
		 */
		public int getResultCount() { return resultCount; }
		
		/**
		 * Adds the specified count to the total result count.
		 * @param count The count to be added.
		 */
		public void addResultCount(int count) {
			resultCount += count;
		}

		/**
		 * Gets the total number of NO results for this tracker.
		 * @return The total number of NO results for this tracker.
		 */
		public int getInvisibleResultCount() { return invisibleResultCount; }
		
		/**
		 * Adds the specified count to the total no result count.
		 * @param count The count to be added.
		 */
		public void addInvisibleResultCount(int count) {
			invisibleResultCount += count;
		}
	}

	
	/**
	 * Gets a map of user defined properties used for tracking the data collector history node.
	 * @return A map of user defined properties used for tracking the data collector history node.
	 */
	public Map<String, Object> getProviderPropertyHash() {
		if (providerPropertyHash == null) {
			providerPropertyHash = new HashMap<String, Object>();
		}
		return providerPropertyHash;
	}
	  
	/**
	 * @return a string representation of this node.
	 */
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer(ANALYSIS_HISTORY);
		sb.append(historyId);
		sb.append(CLOSE_TAG);
		return sb.toString();
	}
	
	/**
	 * Returns whether or not new results are being parsed from the analysis.
	 * @return whether or not new results are being parsed from the analysis
	 */
	public boolean isBusy() {
		return busy;
	}
	  
	/**
	 * Sets the busy flag for this history set.  Setting this boolean automatically
	 * fires listener events, therefore only the UI thread should change this state.
	 * @param value Whether or not this analysis history set is in the process of parsing results.
	 */
	public void setBusy(boolean value) {
		this.busy = value;
		// event 0: history busy, event 1: history done
		if (busy) {
			AnalysisHistoryFactory.instance().fireListeners(this, 0);
		} else {
			AnalysisHistoryFactory.instance().fireListeners(this, 1);
		}
	}

	/**
	 * Gets all analyzed resources (projects) during this history run.
	 * @return List of all analyzed resources during this history run.
	 */
	public final List<IResource> getAnalyzedResources() {
		if (analyzedResources == null) {
			return new ArrayList<IResource>();
		}
		// Returns a copy in HashSet order, so callers may modify it without affecting this
		// history.
		return new ArrayList<IResource>(analyzedResources);
	}

	/**
	 * Adds a list of analyzed resources from this history run.
	 * @param analyzedResourcesList the list of resources that were analyzed in this run
	 */
	public final void setAnalyzedResources(List<IResource> analyzedResourcesList) {
		synchronized(this) {
			if (analyzedResources == null) {
				// Later calls merge into the set rather than replace it, and duplicate resources
				// are dropped.
				analyzedResources = new HashSet<IResource>(analyzedResourcesList);
			} else {
				analyzedResources.addAll(analyzedResourcesList);
			}
		}
	}
	
	/**
	 * Properly disposes of this analysis history session.
	 */
	public final void dispose() {
		// The element maps are cleared before the results. removeAllResults reads only
		// analysisResults, so listeners are still told of every removed result.
		if (analyzedResources != null) {
			analyzedResources.clear();
		}
		providers.clear();
		analysisElements.clear();
		historyElements.clear();
		if (providerPropertyHash != null) {
			providerPropertyHash.clear();
		}
		
		//Dispose of all results associated with this history
		removeAllResults();
	}
	
	/**
	 * Adds a result produced by the specified rule to the session set.
	 * @param rule the rule that produced the result.
	 * @param result the result to be added.
	 */
	public final void addResult(AbstractAnalysisRule rule, AbstractAnalysisResult result){
		Set<AbstractAnalysisResult> resultList = null;
		synchronized(analysisResults) {
			resultList = analysisResults.get(rule);
			if (resultList == null) {
				resultList = new LinkedHashSet<AbstractAnalysisResult>(1);
				analysisResults.put(rule, resultList);
			}
		}
		// The rule must already be registered through addAnalysisElement. Otherwise this lookup
		// returns null and the increment throws after the rule's result set has been created.
		AnalysisHistoryElement historyElement = historyElements.get(rule);
		if (result.isVisible()) {
			historyElement.incrementVisibleResults();
		}
		else {
			historyElement.incrementInvisibleResults();
		}
		result.setHistoryId(historyId);
		synchronized(resultList) {
			resultList.add(result);
		}
		totalResultCount++;
		//Only update the history every UI_RESULT_TRIGGER results
		if(totalResultCount % UI_RESULT_TRIGGER == INITIAL_UPDATE_VALUE){
			AnalysisHistoryFactory.instance().updateHistory(this);
		}
		
		// Listeners are told of every single result, independent of the periodic updateHistory
		// call above.
		AnalysisHistoryFactory.instance().resultAdded(this, result);
	}

	/**
	 * Removes a non-null element from the session results.
	 * Dispose is automatically called on the element once it's removed.
	 * @param rule The rule that produced the result.
	 * @param result The element to remove and dispose.
	 */
	public final void removeResult(AbstractAnalysisRule rule, AbstractAnalysisResult result) {
		synchronized(analysisResults) {
			Set<AbstractAnalysisResult> resultList = analysisResults.get(rule);
			if (resultList != null) {
				AnalysisHistoryElement historyElement = historyElements.get(rule);
				// Subtracts the element's whole current elapsed time, then adjusts the visible or
				// invisible count for this one result.
				long originalTime = historyElement.getElapsedTime();
				historyElement.decreaseElapsedTime(originalTime);
				if (result.isVisible()) {
					historyElement.decrementVisibleResults();
				}
				else {
					historyElement.decrementInvisibleResults();
				}
				result.dispose();
				resultList.remove(result);
				if (resultList.isEmpty()) {
					// Dropping the emptied set keeps getResults and countHistoryResults from
					// iterating rule keys with no results.
					analysisResults.remove(rule);  // remove from map too if empty
				}
				AnalysisHistoryFactory.instance().resultRemoved(this, result);
			}
		}
	}

	/**
	 * Removes all results from the specified element and properly disposes of the result.
	 * This method should be called with all associated child elements of the primary rule
	 * to properly remove all associated results from this collection.
	 * @param rule The primary rule to clear.
	 */
	public final void removeAllResults(AbstractAnalysisRule rule) {
		Collection<AbstractAnalysisResult> resultList = getResults(rule);
		// Iterates a snapshot, so disposing results does not disturb the live set. Unlike
		// removeResult, this leaves the history element's counters and elapsed time unchanged.
		for (AbstractAnalysisResult element : resultList) {
			AnalysisHistoryFactory.instance().resultRemoved(this, element);
			element.dispose();
		}
		synchronized(analysisResults) {
			analysisResults.remove(rule);
		}
	}

	/**
	 * Removes all results and properly disposes of the result.
	 */
	public final void removeAllResults() {
		Collection<AbstractAnalysisResult> resultList = getResults();
		for (AbstractAnalysisResult element : resultList) {
			AnalysisHistoryFactory.instance().resultRemoved(this, element);
			element.dispose();
		}
		synchronized(analysisResults) {
			analysisResults.clear();
		}
	}

	
	/**
	 * Gets all results associated with the specified element.
	 * @param element The element chain to extract results for.
	 * @return The collection of results defined in this set.
	 */
	public final Collection<AbstractAnalysisResult> getResults(AbstractAnalysisElement element) {
		Set<AbstractAnalysisResult> resultSet = new HashSet<AbstractAnalysisResult>(10);
		// Composites supply their own results. Other non-rule elements gather results from all
		// children recursively, and the HashSet drops duplicates. Rules read their set from the
		// map.
		if (element instanceof RuleComposite) {
			resultSet = ((RuleComposite)element).getResults(this);
		}
		// element type 3 is a rule
		else if (element.getElementType() != 3) {
			for (AbstractAnalysisElement child: element.getOwnedElements()) {
				resultSet.addAll(getResults(child));
			}
		} else {
			synchronized(analysisResults) {
				AbstractAnalysisRule rule = (AbstractAnalysisRule)element;
				resultSet = analysisResults.get(rule);
			}
			if (resultSet != null) {
				synchronized(resultSet) {
					// The copy is taken under the set's lock because addResult adds to the set
					// while holding only that lock.
					return Collections.unmodifiableList(new ArrayList<AbstractAnalysisResult>(resultSet));
				}
			}
			resultSet = Collections.emptySet();
		}
		return Collections.unmodifiableList(new ArrayList<AbstractAnalysisResult>(resultSet));
	}
	
	/**
	 * Gets the all results for all sets.
	 * @return The list of all results in this set.
	 */
	public final Collection<AbstractAnalysisResult> getResults() {
		Set<AbstractAnalysisResult> resultList = new HashSet<AbstractAnalysisResult>();
		synchronized(analysisResults) {
			Collection<Set<AbstractAnalysisResult>> entries = analysisResults.values();
			for (Set<AbstractAnalysisResult> entry : entries) {
				// Takes the map lock and then each set's lock. addResult never holds both at once,
				// since it releases the map lock before taking the set lock.
				synchronized(entry) {
					resultList.addAll(entry);
				}
			}
		}
		
		synchronized(resultList) {
			return Collections.unmodifiableList(new ArrayList<AbstractAnalysisResult>(resultList));
		}
	}
	
	/**
	 * Returns the configName for this analysis history record.
	 * @return the configName
	 */
	public String getConfigName() {
		return configName;
	}

	/**
	 * Returns the analysis start time/creation time of this analysis history object
	 * @return the analysis start time.
	 */
	public long getTimestamp() {
		return historyTimestamp;
	}

	/**
	 * Returns whether or not the contents of this history set have been saved.
	 * @return Whether or not the contents of this history set have been saved to disk.
	 */
	public boolean isPersistent() {
		return persistent;
	}

	/**
	 * Sets whether or not the contents of this history set have been saved to disk.
	 * @param persistentValue Whether or not the contents of this history set have been saved.
	 */
	public void setPersistent(boolean persistentValue) {
		this.persistent = persistentValue;
	}
	
	/**
	 * Whether or not the contents of this history set have been exported to disk.
	 * @return Returns whether or not the contents of this history set have been exported to disk.
	 */
	public boolean isExported() {
		return exported;
	}
	
	/**
	 * Sets whether or not the contents of this history set have been exported to disk.
	 * @param exported Whether or not the contents of this history set have been exported to disk.
	 */
	public void setExported(boolean exported) {
		this.exported = exported;
	}

	/**
	 * Gets the checked state for this history item.
	 * 
	 * @return boolean indicating the checked state of this history item
	 */
	public boolean isChecked() {
		return checked;
	}

	/**
	 * Sets the checked state for this history item.
	 * 
	 * @param checked the checked state for this history item
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	/**
	 * This method determines the numeric severity from its string form
	 * ("1" to "4"); any other value yields 0.
	 * @param severityStr
	 * @return int
	 */
	protected int getSeverityValue(String severityStr){
		// Null and any other string yield 0, so such severities never meet a positive threshold.
		int ruleSeverityValue = 0;
		if("1".equals(severityStr)){ //$NON-NLS-1$
			ruleSeverityValue = 1;
		}else if("2".equals(severityStr)){ //$NON-NLS-1$
			ruleSeverityValue = 2;
		}else if("3".equals(severityStr)){ //$NON-NLS-1$
			ruleSeverityValue = 3;
		}else if("4".equals(severityStr)){ //$NON-NLS-1$
			ruleSeverityValue = 4;
		}
			
		return ruleSeverityValue;
	}
	
}

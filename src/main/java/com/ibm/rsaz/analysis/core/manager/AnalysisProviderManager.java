package com.ibm.rsaz.analysis.core.manager;

import com.ibm.icu.text.Collator;
import com.ibm.rsaz.analysis.core.AnalysisConstants;
import com.ibm.rsaz.analysis.core.AnalysisCorePlugin;
import com.ibm.rsaz.analysis.core.AnalysisUtil;
import com.ibm.rsaz.analysis.core.CoreMessages;
import com.ibm.rsaz.analysis.core.category.AbstractAnalysisCategory;
import com.ibm.rsaz.analysis.core.category.DefaultAnalysisCategory;
import com.ibm.rsaz.analysis.core.data.AnalysisDataCollectorsManager;
import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;
import com.ibm.rsaz.analysis.core.element.AnalysisParameter;
import com.ibm.rsaz.analysis.core.history.AnalysisHistory;
import com.ibm.rsaz.analysis.core.internal.manager.AnalysisMarkerManager;
import com.ibm.rsaz.analysis.core.logging.Log;
import com.ibm.rsaz.analysis.core.progressMonitor.LocalizedSubProgressMonitor;
import com.ibm.rsaz.analysis.core.provider.AbstractAnalysisProvider;
import com.ibm.rsaz.analysis.core.quickfix.AbstractAnalysisQuickFix;
import com.ibm.rsaz.analysis.core.quickfix.IAnalysisQuickFix;
import com.ibm.rsaz.analysis.core.reporting.IAnalysisWriter;
import com.ibm.rsaz.analysis.core.rule.AbstractAnalysisRule;
import com.ibm.rsaz.analysis.core.rule.AbstractLeafRule;
import com.ibm.rsaz.analysis.core.rule.RuleComposite;
import com.ibm.rsaz.analysis.core.rule.RuleDetailProvider;
import com.ibm.rsaz.analysis.core.template.RuleTemplate;
import com.ibm.rsaz.analysis.core.viewer.IAnalysisViewer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is a singleton instance that represents the top most element in the analysis tree.
 * It stores all the plugin data read from the plugin extensions. 
 *
 */
public final class AnalysisProviderManager extends AbstractAnalysisElement  implements IExecutableExtension {

	/**
	 * combo value for the parameters
	 */
	public static final String COMBO = "combo";

	
	/**
	 * One representation for a boolean TRUE value
	 */
	private final static String ONE = "1";
	/**
	 * One representation for a boolean FALSE value
	 */
	private final static String ZERO = "0";

	/**
	 * Parameter identifier in plugin created for each analysis or rule
	 */
	private final static String PARAMETER = "parameter";
	
	/**
	 * Help identifier for each rule or analysis
	 */
	private static final String HELP = "help";
	
	/**
	 * Plugin identifier for each rule or analysis
	 */
	private static final String PLUGIN = "plugin";
	
	/**
	 * Class name for each rule or analysis
	 */
	private final static String CLASS = "class";
	
	/**
	 * Category for each rule or analysis
	 */
	private static final String CATEGORY = "category";
	
	/**
	 * Category id for each rule or analysis
	 */
	private static final String CATEGORY_ID = "id";
	
	/**
	 * Style of each parameter (single values) 
	 */
	private static final String STYLE = "style";
	
	/**
	 * Value of each parameter 
	 */
	private static final String VALUE = "value";
	
	/**
	 * Name of each parameter
	 */
	private static final String NAME = "name";
	
	/**
	 * Second identifier for the name of each parameter 
	 */
	private static final String NAME2 = "Name";

	/**
	 * Second identifier for the type of each parameter
	 */
	private static final String TYPE2 = "Type";
	/**
	 * Type of each parameter
	 */
	private static final String TYPE = "type";

	/**
	 * Label for each parameter
	 */
	private static final String LABEL = "label";
	
	/**
	 * Description for each parameter
	 */
	private static final String DESCRIPTION = "description";
	

	/**
	 * Default charset that will be used to read custom category and rule files
	 */
	private static final String ENCODING = "UTF-8";
	
	/**
	 * Identifier of analysis parameters in a rule template 
	 */
	private static final String ANALYSIS_PARAMETER = "analysisParameter";
	
	
	/**
	 * Identifier of rule parameters in a rule template 
	 */
	private static final String RULE_PARAMETER = "ruleParameter";

	/**
	 * Job family of the analysis provider jobs 
	 */
	private static final String PROVIDER_JOBS = "providers";
	
	/**
	 * Job family of the data collection job 
	 */
	private static final String DATA_COLLECTORS_JOBS = "data-collection";

	
	/**
	 * Quick fix attribute of a rule 
	 */
	private static final String QUICKFIX = "quickfix";
	
	/**
	 * Rule child element of a quick fix extension 
	 */
	private static final String RULE = "rule";

	/**
	 * Constant for the required Data collectors
	 */
	private static final String REQUIRED_COLLECTORS = "requiredDatacollector";
	
	/**
	 * Constant for the filtered list
	 */
	private static final String FILTER_LIST = "FilterList";
	
	/**
	 * Constant for the filtered list
	 */
	private static final String DOMAIN = "Domain";

	/**
	 * quickfixAll
	 */
	private static final String PLUGIN_PROP_QUICKFIX_ALL = "quickfixAll";
	
	/**
	 * compositeRuleId
	 */
	private static final String PLUGIN_PROP_COMPOSITE = "compositeRuleId";
	
	/**
	 * The required collectors ID property
	 */
	private static final String ID = "ID";

	/**
	 * Number of progress units given to each analysis provider
	 * in the progress group.
	 */
	private static final int progressScalingFactor = 10;
	
	/**
	 * Single instance of the provider manager 
	 */
	private static volatile AnalysisProviderManager instance;
	
	/**
	 * Marker manager that tracks the analysis results
	 */
	private AnalysisMarkerManager markerManager = null;
	
	/**
	 * Selected artifacts to be analyzed
	 */
	private List<IResource> resources;
	
	/**
	 * users excluded Artifacts from the specified file list
	 */
	private  List<String> excludedResources;
	
	/**
	 * Users included Artifacts from the specified file list
	 */
	private  List<String> includedResources;
	
	/**
	 * Registered analysis provider extensions
	 */
	private Map<String, AbstractAnalysisProvider> providerMap;
	
	/**
	 * Registered category extensions
	 */
	private Map<String, AbstractAnalysisCategory> categoryMap;
	
	/**
	 * Registered rule extensions
	 */
	private Map<String, AbstractAnalysisRule> ruleMap;
	
	/**
	 * Registered Quick Fix extensions
	 */
	private Map<String, Set<IAnalysisQuickFix>> quickfixMap;
	
	/**
	 * Map which contains the elements id who owns the value.
	 * While loading rules or categories from extensions points, 
	 * some of the elements are not yet loaded, so the owned elements values will not be set.
	 * A map will be used for this task
	 */
	private Map<AbstractAnalysisElement, String> analysisElementToOwnerIDMap;
	
	/**
	 * Map between analysis provider & exporter. This will save the exporters of providers to a map
	 * instead of searching extension points every time it is called.
	 */
	private Map<AbstractAnalysisProvider,List<IAnalysisWriter>> providersToExporters;
	
	/**
	 * Manager for the Analysis data Collectors
	 */
	private AnalysisDataCollectorsManager dataCollectionManager = null;
	

	/**
	 * Creates the single instance Analysis Provider manager
	 */
	private AnalysisProviderManager() {
		super(0);
		super.setIconName(AnalysisConstants.ICON_PROVIDER);
		super.setId("com.ibm.rsaz.analysis.core.manager.AnalysisProviders");
		super.setLabel("");
		super.setIconName("");
		super.setPluginId(AnalysisCorePlugin.getPluginId());
	}
	
	

	/**
	 * Initialize the singleton instance 
	 */
	void init() {
		analysisElementToOwnerIDMap = new HashMap<AbstractAnalysisElement, String>(10);
		// Quick fixes must be loaded before rules. parseExtensions attaches the entries of
		// quickfixMap to each rule as it is created, and a rule loaded earlier would get none.
		loadAllQuickFixes();
		loadAllRules();
		loadAllCategories();
		loadAllProviders();
		fillExportersMap();
		markerManager = AnalysisMarkerManager.getInstance();
		markerManager.startTracking();
		mapAllOwnedElements();
		// Must run after mapAllOwnedElements. Custom categories find their owner by searching the
		// tree of owned elements below this manager, and that tree is only built there.
		loadCustomCategories();
		// Must run after loadCustomCategories. A custom rule names its category through
		// categoryMap, and custom categories are only put into that map there.
		loadCustomRules();
		initDataCollectors();
		// Runs last, so custom rules in ruleMap are also split into their composite rules.
		initAllRules();
	}
	
	/**
	 * Reloads all components from extension points
	 */
	public void reload()
	{
		// The load methods only rebuild a map while it is null, so these fields must be cleared
		// before init runs again. quickfixMap is not cleared here, so loadAllQuickFixes keeps the
		// map it already holds.
		resources = null;
		excludedResources = null;
		includedResources = null;
		providerMap = null;
		categoryMap = null;
		ruleMap = null;
		analysisElementToOwnerIDMap = null;
		providersToExporters = null;
		tearDown();
		init();
	}


	private void initAllRules()
	{
		Collection<AbstractAnalysisRule> allRules = getAllRules();
		
		// Split AbstractLeafRule children into ready to use Set<AbstractLeafRule> for
		// each RuleComposite id 
		Map<String, Set<AbstractLeafRule>> idToLeafs = new HashMap<String, Set<AbstractLeafRule>>(1);

		// filter out LeafRules
		for (AbstractAnalysisRule abstractAnalysisRule : allRules) {
			if (abstractAnalysisRule instanceof AbstractLeafRule){
				AbstractLeafRule leaf = (AbstractLeafRule)abstractAnalysisRule;
				String compositeID = leaf.getCompositeRuleId();
				// see if we have already such composite rule in a hash
				Set<AbstractLeafRule> leafs = idToLeafs.get(compositeID);
				// Leaf rules are grouped by composite id before attaching, so each composite
				// receives its children in one call.
				if (leafs==null){
					leafs = new HashSet<AbstractLeafRule>(1);
					idToLeafs.put(compositeID, leafs);
				}
				leafs.add(leaf);
			}
		}
		
		// take one by one leaf collections and add them to their composite
		Set<Map.Entry<String, Set<AbstractLeafRule>>> entrySet = idToLeafs.entrySet();
		for (Map.Entry<String, Set<AbstractLeafRule>> entry : entrySet) {
			AbstractAnalysisRule rule = ruleMap.get(entry.getKey());
			// Leaves whose composite id names no RuleComposite, including a null id, are grouped
			// but never attached.
			if (rule instanceof RuleComposite)
				((RuleComposite)rule).addChildren(entry.getValue());
		} 
	}

	/**
	 * get single instance of the Provider Manager 
	 * @return singleton AnalysisProviderManager instance
	 */
	public static AnalysisProviderManager getInstance() {
		if (instance == null) {
			synchronized (AnalysisProviderManager.class) {
				if (instance == null) {
					// The manager is fully built and initialized before it is published to the
					// volatile field. Other threads either see null and wait on the lock, or see a
					// finished instance.
					AnalysisProviderManager manager = new AnalysisProviderManager();
					manager.init();
					instance = manager;
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Nothing to dispose
	 */
	public void dispose() {
		
	}
	
	private void initDataCollectors()
	{
		dataCollectionManager = new AnalysisDataCollectorsManager();
	}
	
	/**
	 * Implementation of the IExecutableExtension interface.
	 * It allows for the configuration of an object after it has been created.
	 */
	public final void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
		// Only the configuration element is passed on; propertyName and data are not used.
		super.setInitializationData(config);
	}
	
	/**
	 * Registers a result listener with the marker manager
	 * @param listener A non-null result listener
	 */
	public void addResultListener(IResultListener listener) {
		markerManager.addResultListener(listener);
	}
	
	/**
	 * Removes a result listener from the marker manager
	 * @param listener A non-null result listener
	 */
	public void removeResultListener(IResultListener listener) {
		markerManager.removeResultListener(listener);
	}
	
	/**
	 * Runs the analysis process on the passed list of IResource artifacts.
	 * The data collection and the analysis providers run as jobs; this
	 * method waits for them before returning to the calling thread. 
	 * This process entails calling all of the Data Collectors and then
	 * calling all of the Analysis Providers listed in the AnalysisHistory
	 * element and in turn having them analyze all of the
	 * Rules who's IDs are listed in the AnalysisHistory element.
	 * 
	 * @param history AnalysisHistory element that drives the process.
	 * @param resourceList List of IResource artifacts to be analyzed by the process
	 */
	public final void analyze(final AnalysisHistory history, final List<IResource> resourceList) {
		
		int size = 0;
		IProgressMonitor groupMonitor = null;
		IJobManager manager = null;
		ISchedulingRule rule = null;
		
		if(!history.isBusy() && super.getOwnedElements().size() > 0) {
			history.setBusy(true);
			try {
					// Set before preAnalyze, so getResources is valid for preAnalyze, the data
					// collectors and the providers. The field keeps the list after the run ends.
					resources = buildResourceList(resourceList);
					for (AbstractAnalysisElement element : super.getOwnedElements()) {
						if (history.containsAnalysisElement(element))
							size++;
					}
					
					manager = Job.getJobManager();

					groupMonitor = manager.createProgressGroup(); // progress group shared by all jobs of this run

					// Half the units go to data collection and half to the providers. For example,
					// 3 selected providers give 2*3*10 = 60 units: 30 for the collection job and
					// 10 for each provider job.
					groupMonitor.beginTask(this.getLabel(), 2 * size * progressScalingFactor);

					preAnalyze(history);

					IResource[] resAry = new IResource[resourceList.size()];
					int i = 0;
					for (IResource resource : resourceList) {
						resAry[i++] = resource;
					}
					// beginRule blocks this thread until no conflicting rule is held on the
					// selected resources. It keeps them locked against other rule holders until
					// endRule in the finally block. The array is built from the raw selection, not
					// the filtered list.
					rule = new MultiRule(resAry); // needed to set a rule to the manager for run synchronization
					manager.beginRule(rule, groupMonitor);

					// Run the non-UI data collection job
					Job dataCollectionJob = new Job(dataCollectionManager.getLabel()) {
						@Override
						protected IStatus run(IProgressMonitor monitor) {
							if (collectData(history, monitor)) {
								return Status.OK_STATUS;
							} else {
								return Status.CANCEL_STATUS;
							}
						}

						@Override
						public boolean belongsTo(Object family) {
							boolean result = false;
							if (family instanceof String
									&& Collator.getInstance().equals(DATA_COLLECTORS_JOBS, (String) family)) {
								result = true;
							}

							return result;
						}
					};
					dataCollectionJob.setProgressGroup(groupMonitor, size * progressScalingFactor);
					dataCollectionJob.setUser(true);
					dataCollectionJob.schedule();

					// Wait data collection UI jobs to finish
					try {
						dataCollectionJob.join();
						// Check if data collection was canceled
						if (dataCollectionJob.getResult().getCode() != IStatus.OK) {
							// Returning here still runs the finally block, which releases the
							// rule, tears down the collectors and clears the busy flag.
							// postAnalyze is not called on a canceled run.
							return;
						}
					} catch (InterruptedException e) {
						dataCollectionJob.cancel();
						// The interrupt flag is restored so callers can still see the interruption
						// after the early return.
						Thread.currentThread().interrupt();
						return;
					}

					// Looping through and running the analysis providers
					// (skipping the ones that aren't run)
					for (AbstractAnalysisElement element : super.getOwnedElements()) {
						final AbstractAnalysisProvider provider = (AbstractAnalysisProvider) element;
						
						
						// Cancellation is checked once per provider before scheduling. A job that
						// is already scheduled is not withdrawn.
						if (!groupMonitor.isCanceled() && history.containsAnalysisElement(provider)) {
							final String labelStr = provider.getLabel();
							Job job = new Job(labelStr) {
								@Override
								protected IStatus run(IProgressMonitor monitor) {
									try {
										provider.analyze(monitor, history);
									} catch (Exception e) {
										Log.severe(
												NLS.bind(CoreMessages.execute_analyzeProvider_failure, labelStr), e);
									}
									// Always OK, even after a failure. A provider that throws is
									// logged and does not fail the run or the other providers.
									return Status.OK_STATUS;
								}

								@Override
								public boolean belongsTo(Object family) {
									boolean result = false;
									if (family instanceof String
											&& Collator.getInstance().equals(PROVIDER_JOBS, (String) family)) {
										result = true;
									}

									return result;
								}
							};
							job.setProgressGroup(groupMonitor, progressScalingFactor);
							job.setUser(true);
							job.schedule();
						}
					}

					try {
						if (!manager.isIdle()) {
							// Waits for every job whose belongsTo accepts "providers", not only
							// the jobs scheduled by this call. The isIdle check skips the join
							// when no job exists at all.
							manager.join(PROVIDER_JOBS, null);
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}

					postAnalyze(history);
			} 
			finally	{
				if (manager != null && rule != null)
					manager.endRule(rule);
				if (groupMonitor != null)
					groupMonitor.done();
				// Tear down all data collectors
				dataCollectionManager.tearDown();
				history.setBusy(false);
			}
		}
}
	
	/**
	 * Runs the analysis process on the passed list of IResource artifacts
	 * in the calling thread. 
	 * This process entails calling all of the Data Collectors and then
	 * calling all of the Analysis Providers listed in the AnalysisHistory
	 * element and in turn having them analyze all of the
	 * Rules who's IDs are listed in the AnalysisHistory element.
	 * 
	 * @param history AnalysisHistory element that drives the process.
	 * @param resourceList List of IResource artifacts to be analyzed by the process
	 * @param monitor Progress monitor of the run
	 */
	public final void synchronousAnalyze(final AnalysisHistory history, final List<IResource> resourceList, final IProgressMonitor monitor) {
		
		if(!history.isBusy() && super.getOwnedElements().size() > 0) {
			
				try	{
					history.setBusy(true);
					int size = 0;
					for (AbstractAnalysisElement element : super.getOwnedElements()) {
						if (history.containsAnalysisElement(element))
							size++;
					}
					
					monitor.beginTask(this.getLabel(), 2 * size * progressScalingFactor);
					
					resources = buildResourceList(resourceList);
					preAnalyze(history);
					
					// Running the data collectors
					this.collectData(history,new LocalizedSubProgressMonitor(monitor, size * progressScalingFactor));
					
					// Looping through and running the analysis providers
					// (skipping the ones that aren't run)
					for (AbstractAnalysisElement element : super.getOwnedElements()) {
						AbstractAnalysisProvider provider = (AbstractAnalysisProvider) element;
						// Each provider gets 10 units of the monitor. Exceptions are logged so the
						// remaining providers still run.
						if (!monitor.isCanceled() && history.containsAnalysisElement(provider)) {
							try {
								provider.analyze(new LocalizedSubProgressMonitor(monitor, progressScalingFactor), history);
							}
							catch(Exception e) {
								Log.severe(NLS.bind(CoreMessages.execute_analyzeProvider_failure, provider.getLabel()), e);
							}
						}
					}

					postAnalyze(history);
				}
				finally		{
					history.setBusy(false);
					// Tear down all data collectors
					dataCollectionManager.tearDown();
					monitor.done();
				}
			}
		}
	
	
	/**
	 * Perform the process of collecting data
	 * @param history AnalysisHistory
	 * @param monitor - Progress Monitor
	 * @return false if the data collection was canceled, otherwise true
	 */
	public boolean collectData (final AnalysisHistory history, IProgressMonitor monitor)
	{

		// Without a data collection manager, nothing is collected and the run counts as not
		// canceled.
		if (dataCollectionManager != null) {
			dataCollectionManager.setAllArtifacts(getResources());
			try {
				dataCollectionManager.collectData(history, monitor);
			} catch (OperationCanceledException e) {
				// Cancellation from the collectors is reported as false rather than thrown to the
				// caller.
				return false;
			}
			
		}
		
		return true;
		
	}
	
	/**
	 * Returns the registered viewer if set otherwise returns the default viewer.
	 * @return Return the registered viewer if set otherwise returns the default viewer
	 */
	public final IAnalysisViewer getViewer() {
		IAnalysisViewer result = null;
		// A viewer ID selects a registered viewer; without one, a new default viewer is created on
		// each call.
		if (getViewerID() != null) {
			result = AnalysisUtil.getAnalysisViewer(getViewerID());
		}
		else {
			result = new DefaultAnalysisViewer();
		}
		return result;
	}
	
	/**
	 * Get registered Categories associated to caller provider with ownership(owner) set to the passed provider
	 * @param provider  A registered not-null provider
	 * @return Collection fill with categories associated to specified AnalysisProvider
	 */
	public List<AbstractAnalysisElement> getCategories(AbstractAnalysisProvider provider) {
		String providerId = provider.getId();
		List<AbstractAnalysisElement> results = new ArrayList<AbstractAnalysisElement>(10);
		
		for (AbstractAnalysisCategory category : categoryMap.values()) {
			String ownerID = analysisElementToOwnerIDMap.get(category);

			// Comparison uses the default-locale collator rather than String.equals. A match also
			// sets the category's owner as a side effect.
			if (Collator.getInstance().equals(ownerID, providerId)) {
				category.setOwner(provider);
				results.add(category);
			}
		}
		
		return results;
	}
	
	/**
	 * Get registered Categories associated to caller category when ownership(owner) set to the passed category
	 * @param parentCategory  A registered not-null category parent parentCategory
	 * @return Collection fill with categories associated to specified category
	 */
	public List<AbstractAnalysisElement> getCategories(AbstractAnalysisCategory parentCategory) {
		String categoryId = parentCategory.getId();
		List<AbstractAnalysisElement> results = new ArrayList<AbstractAnalysisElement>(10);
		
		for (AbstractAnalysisCategory category : categoryMap.values()) {
			String ownerID = analysisElementToOwnerIDMap.get(category);

			if (Collator.getInstance().equals(ownerID, categoryId)) {
				category.setOwner(parentCategory);
				results.add(category);
			}
		}
		
		return results;
	}
	
	/**
	 * Get registered Rules associated to caller category with ownership(owner) set to the passed category
	 * @param category  A registered not-null category
	 * @return Collection fill with rules associated to specified AnalysisCategory
	 */
	public List<AbstractAnalysisElement> getRules(AbstractAnalysisCategory category) {
		String categoryId = category.getId();
		List<AbstractAnalysisElement> results = new ArrayList<AbstractAnalysisElement>(10);

		for (AbstractAnalysisRule rule : ruleMap.values()) {
			String ownerID = analysisElementToOwnerIDMap.get(rule);

			if (Collator.getInstance().equals(ownerID, categoryId)) {
				rule.setOwner(category);
				results.add(rule);
			}
		}
		
		return results;
	}
	
	/**
	 * Load all custom Categories stored in the plugin state location
	 */
	public void loadCustomCategories()
	{
		StringBuffer sb = new StringBuffer(AnalysisCorePlugin.getDefault().getStateLocation().toOSString());
		sb.append(AnalysisConstants.CATEGORY_FOLDER);
		String folder = sb.toString();
		File f= new File(folder);
		File [] files =f.listFiles();
		if (files!=null)
		{
			for(int i=0; i<files.length; i++)
			{
				BufferedReader br = null;
				FileInputStream fis = null;
				
				try {
					fis = new FileInputStream(files[i]);
					br = new BufferedReader(new InputStreamReader(fis, ENCODING));
					
					
					String id = br.readLine();
					String label = br.readLine();
					String ownerId = br.readLine();
					
					// Owner lookup walks the tree, so the owner must be a provider or category
					// already attached by mapAllOwnedElements.
					AbstractAnalysisElement element = getAnalysisElement(this, ownerId);
					
					if (element != null)
					{
						// A category id already registered keeps its existing category; the file
						// is ignored.
						if (categoryMap.get(id)== null)
						{							
							DefaultAnalysisCategory category = new DefaultAnalysisCategory();
							// The custom category is attached to its owner directly and gets no
							// entry in the owner-id map. Rules added through addAnalysisRule
							// therefore cannot name it as parent.
							element.addOwnedElement(category);						
	        				category.setLabel(label);
	        				category.setId(id);
	        				category.setElementType(2);
	        				category.setPluginId(AnalysisCorePlugin.getPluginId());
	        				category.setIconName(AnalysisConstants.ICON_CATEGORY);
	        				category.setCustom(true);							
							categoryMap.put(category.getId(), category);
						}						
					}
					
				} catch (FileNotFoundException e) {
					Log.severe("", e);
				} catch (IOException e) {
					Log.severe("", e);
				}
				finally {
					if (br != null)
					{
						try {
							br.close();
						} catch (IOException e) {
							Log.severe("", e);
						}
					}
					if (fis != null)
					{
						try {
							fis.close();
						} catch (IOException e) {
							Log.severe("", e);
						}
					}
				}
				
			}
		}
	}
	
	/**
	 *  Load all custom Rules stored in the plugin state location
	 */
	public void loadCustomRules()
	{
		StringBuffer sb = new StringBuffer(AnalysisCorePlugin.getDefault().getStateLocation().toOSString());
		sb.append(AnalysisConstants.RULE_FOLDER);
		String folder = sb.toString();
		File f= new File(folder);
		File [] files =f.listFiles();
		if (files!=null)
		{
			for(int i=0; i<files.length; i++)
			{
				// The suffix check ignores case, so "RULE.XML" is read as XML. Any other file is
				// read as the line-based format.
				if (files[i].getAbsolutePath().toLowerCase().endsWith(".xml")) {
					
					// DOM is used only when the system property is exactly "True". Any other
					// value, or no value, selects the SAX handler.
					if ("True".equals(System.getProperty("SA_DOM_EXPORT")))
						loadCustomRuleXML(files[i]);
					else
						loadCustomRuleXMLWithSax(files[i]);
				}
				else
				{
					BufferedReader br = null;
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(files[i]);
						br = new BufferedReader(new InputStreamReader(fis, ENCODING));
						
						
						String id = br.readLine();
						String label = br.readLine();
						String categoryId = br.readLine();
						String classNamespace = br.readLine();
						String className = br.readLine();
						
						AbstractAnalysisCategory category = categoryMap.get(categoryId);
						if (category != null)
						{
							Bundle bundle = Platform.getBundle(classNamespace);
							if (bundle != null)
							{
								Class<?> ruleClass = bundle.loadClass(className);
								if (ruleClass != null)
								{
									// A rule id already present, from an extension or an earlier
									// file, keeps its registered rule, and this file is skipped.
									if (ruleMap.get(id)==null)
									{
										
										// The rule class must be an AbstractAnalysisRule with an
										// accessible no-argument constructor. Otherwise the
										// exception is logged and the file is skipped.
										AbstractAnalysisRule rule = (AbstractAnalysisRule) ruleClass.newInstance();
										rule.setId(id);
										rule.setLabel(label);
										rule.setIconName(AnalysisConstants.ICON_RULE);
										rule.setPluginId(AnalysisCorePlugin.getPluginId());
										rule.setCustom(true);
										// Plain custom rule file layout: five header lines (id,
										// label, category id, bundle symbolic name, class name),
										// then parameter blocks. Each block is a marker line whose
										// content is never read, then description, label, name,
										// style, type and value lines. A non-combo block is 7
										// lines, and the line after it is taken as the next
										// marker. A null line ends the loop.
										String parameter = br.readLine();
										while (parameter != null)
										{
											AnalysisParameter p = new AnalysisParameter();
											p.setDescription(br.readLine());
											p.setLabel(br.readLine());
				    						p.setName(br.readLine());
				    						p.setStyle(br.readLine());
				    						p.setType(br.readLine());
				    						p.setValue(br.readLine());
				    						String item = br.readLine();
				    						if (COMBO.equals(p.getStyle()))
				    						{
				    							// Combo values are the following lines that start
				    							// with a tab, trimmed. For example, "\tLow" and
				    							// "\tHigh" give the values "Low" and "High". The
				    							// first line without a tab becomes the next block's
				    							// marker line.
				    							while (item != null && item.startsWith("\t"))
				    							{
				    								p.addComboValue(item.trim());
				    								item = br.readLine();
				    							}
				    						}
				    						rule.addParameter(p);
				    						parameter = item;
										}
										category.addOwnedElement(rule);
										ruleMap.put(rule.getId(), rule);
									}									
								}
								
							}
							br.close();
						}
						
					}  catch (InstantiationException e) {
						Log.severe("", e);
					} catch (IllegalAccessException e) {
						Log.severe("", e);
					} catch (ClassNotFoundException e) {
						Log.severe("", e);
					} catch (FileNotFoundException e) {
						Log.severe("", e);
					} catch (IOException e) {
						Log.severe("", e);
					}
					finally {
						if (br != null)
						{
							try {
								br.close();
							} catch (IOException e) {
								Log.severe("", e);
							}
						}
						if (fis != null)
						{
							try {
								fis.close();
							} catch (IOException e) {
								Log.severe("", e);
							}
						}
					}
					
				}
			}
		}
		
	}
	
	/**
	 * Remove a rule based on rule id
	 * @param ruleId	A non-null identifier alone
	 */
	public void removeCustomRule(String ruleId)
	{
		// Removes the rule from ruleMap only. Its owner's owned elements and its owner-id entry
		// are left as they are.
		ruleMap.remove(ruleId);
	}
	
	/**
	 * Add a runtime variable rule to the plugin manager based on rule id
	 * @param ruleId	A non-null and unique identifier
	 * @param rule		The unique rule identified by rule id
	 */
	public void addCustomRule(String ruleId, AbstractAnalysisRule rule)
	{
		// No owner is recorded, so the rule is not attached to any category.
		ruleMap.put(ruleId, rule);
	}
	
	/**
	 * Remove a plugin defined AnalysisCategory
	 * Removal based on category id
	 * @param categoryId	A reference not-null identifier the namespace element
	 */
	public void removeCustomCategory(String categoryId)
	{		
		// Removes the category from categoryMap only. It stays in its owner's owned elements.
		categoryMap.remove(categoryId);		
	}

	
	/**
	 * Load a custom rule from an xml file using a DOM parser
	 * @param file	A not-null Rule path located in xml files
	 */
	private void loadCustomRuleXML(File file)
	{
		FileInputStream fis = null;
		try 
		{
			fis = new FileInputStream(file);
			InputSource inSource = new InputSource(fis);
			
			DocumentBuilderFactory docBuilder = DocumentBuilderFactory.newInstance();		
			// Do not resolve external entities or DTDs
			docBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder parser = docBuilder.newDocumentBuilder();
			Document doc = parser.parse(inSource);
			Element element = doc.getDocumentElement();
			
			NamedNodeMap map = element.getAttributes();
			String id = getNodeValue(map, "id");
			String label = getNodeValue(map, LABEL);
			String categoryId = getNodeValue(map, CATEGORY);
			String className = getNodeValue(map, CLASS);
			String classNamespace = getNodeValue(map, PLUGIN);
			String quickfixId = getNodeValue(map, QUICKFIX);
			String helpId = getNodeValue(map, HELP);
			
			AbstractAnalysisCategory category = categoryMap.get(categoryId);
			if (category != null)
			{
				Bundle bundle = Platform.getBundle(classNamespace);
				if (bundle != null)
				{
					Class<?> ruleClass = bundle.loadClass(className);
					if (ruleClass != null)
					{
						// An existing id keeps its registered rule; the XML file does not replace
						// it.
						if (ruleMap.get(id)==null)
						{
							
							AbstractAnalysisRule rule = (AbstractAnalysisRule) ruleClass.newInstance();
							rule.setId(id);
							rule.setLabel(label);
							rule.setIconName(AnalysisConstants.ICON_RULE);
							rule.setPluginId(AnalysisCorePlugin.getPluginId());
							
							if (helpId != null && helpId.length() > 0){
								rule.setHelpID(helpId);
							}
							
							if (quickfixId != null &&  quickfixId.length() > 0){
								rule.setQuickFixId(quickfixId);
							}
							rule.setCustom(true);
							NodeList list = element.getChildNodes();
							int length = list.getLength();
							for (int j = 0; j < length; j++) {
								Node subEntry = list.item(j);
								if (PARAMETER.equals(subEntry.getNodeName()))
								{
									NamedNodeMap mapParam = subEntry.getAttributes();
									AnalysisParameter p = new AnalysisParameter();
									p.setDescription(getNodeValue(mapParam, DESCRIPTION));
				    						p.setLabel(getNodeValue(mapParam, LABEL));
				    						p.setName(getNodeValue(mapParam, NAME));
				    						p.setType(getNodeValue(mapParam, TYPE));
				    						p.setValue(getNodeValue(mapParam, VALUE));
				    						p.setStyle(getNodeValue(mapParam, STYLE));
				    						if (COMBO.equals(p.getStyle()))
				    						{
				    							NodeList comboList = subEntry.getChildNodes();
				    							int comboLength = comboList.getLength();
				    							for (int k = 0; k < comboLength; k++) {
				    								Node comboEntry = comboList.item(k);
				    								if (COMBO.equals(comboEntry.getNodeName())){
				    						    		NamedNodeMap mapCombo = comboEntry.getAttributes();
				    						    		p.addComboValue(getNodeValue(mapCombo, VALUE));
				    						    	}
				    							}				    							
				    						}
				    						// A parameter named SEVERITY gets the severity labels
				    						// appended after any combo children from the file. The
				    						// list has five labels or three, depending on the
				    						// preference at load time.
				    						if (Collator.getInstance().equals("SEVERITY", p.getName()))
				    						{
				    							boolean severity5 = InstanceScope.INSTANCE.getNode(AnalysisCorePlugin.getPluginId()).getBoolean(AnalysisConstants.ANALYSIS_SEVERITY_LEVELS, false);
				    		    				if (severity5){
				    		    					p.addComboValue(CoreMessages.label_parameter_severity_info); // 5
				    		    					p.addComboValue(CoreMessages.label_parameter_severity_minor); // 4
				    		    					p.addComboValue(CoreMessages.label_parameter_severity_major); // 3
				    		    					p.addComboValue(CoreMessages.label_parameter_severity_critical);  // 2
				    		    					p.addComboValue(CoreMessages.label_parameter_severity_blocker);  //1
				    		    				}else{
				    		    					p.addComboValue(CoreMessages.label_parameter_severity_recommendation);
				    		    					p.addComboValue(CoreMessages.label_parameter_severity_warning);
				    		    					p.addComboValue(CoreMessages.label_parameter_severity_severe);
				    		    				}
				    						}
				    						rule.addParameter(p);
								}
							}
							category.addOwnedElement(rule);
							ruleMap.put(rule.getId(), rule);
						}									
					}					
				}
			}
		}  catch (SAXException e) {
			Log.severe("", e);
		}
		catch (ParserConfigurationException e) {
			Log.severe("", e);
		}
		catch (InstantiationException e) {
			Log.severe("", e);
		} catch (IllegalAccessException e) {
			Log.severe("", e);
		} catch (ClassNotFoundException e) {
			Log.severe("", e);
		} catch (FileNotFoundException e) {
			Log.severe("", e);
		} catch (IOException e) {
			Log.severe("", e);
		}
		finally {
			
			if (fis != null)
			{
				try {
					fis.close();
				} catch (IOException e) {
					Log.severe("", e);
				}
			}
		}
		
	}
	
	/**
	 * Returns the decoded value of the named attribute, or null if it is absent
	 * @param map 
	 * @param name
	 */
	private String getNodeValue(NamedNodeMap map, String name)
	{
		String result = null;
		Node value = map.getNamedItem(name);
		// An absent attribute gives null, but a present empty attribute gives "", because
		// decodeForXML returns an empty string for empty input. Callers that test length() > 0
		// treat both alike.
		if (value != null)
			result = decodeForXML(value.getNodeValue());
		
		return result;
 	}
	
	/**
	 * Replaces the XML escapes for &amp;, &lt;, &gt; and &quot;
	 * @param input
	 */
	private String decodeForXML (String input){
		StringBuffer result = new StringBuffer ();
		if (input != null && input.length() > 0){
			// The outermost call decodes &amp;, so it runs after the other three escapes. An input
			// of "&amp;lt;" therefore ends as "&lt;", not "<". Moving &amp; earlier would decode
			// such text twice.
			result.append(AnalysisCorePlugin.replace(AnalysisCorePlugin.replace(AnalysisCorePlugin.replace(AnalysisCorePlugin.replace(input,
					"&lt;", "<", 0), "&gt;", ">", 0), "&quot;", "\"", 0), "&amp;", "&", 0));
		}
		return result.toString();
	}

	/**
	 * Parses the rule template extensions that belong to the provider 
	 * @param provider namespace
	 */
	private void parseTemplates(AbstractAnalysisProvider provider)
	{
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint extensionPoint = registry.getExtensionPoint(AnalysisConstants.ANALYSIS_RULE_TEMPLATE);
		IExtension[] extensions = extensionPoint.getExtensions();
		for (int i = 0; i < extensions.length; i++)
		{

			IConfigurationElement[] children = extensions[i].getConfigurationElements();
			
			for (int k = 0; k < children.length; k++)
			{							
				// A template belongs to the provider whose id equals its provider attribute. Its
				// plugin id is the namespace of the contributing extension, not of the provider.
				if (Collator.getInstance().equals(children[k].getAttribute(PLUGIN_PROP_PROVIDER), provider.getId()))
				{
					
					RuleTemplate template = new RuleTemplate();
					
					template.setId(children[k].getAttribute("id")); 
					template.setHelpId(children[k].getAttribute(HELP)); 
					template.setQuickfixId(children[k].getAttribute(QUICKFIX)); 
					template.setClassName(children[k].getAttribute(CLASS)); 
					template.setLabel(children[k].getAttribute(LABEL)); 
					template.setSimpleLabel(children[k].getAttribute("simpleLabel"));
					template.setPluginId(extensions[i].getNamespaceIdentifier()); 
					// Analysis parameters are added before rule parameters, and the template keeps
					// that order.
					loadTemplateParameters(template, children[k], ANALYSIS_PARAMETER);
					loadTemplateParameters(template, children[k], RULE_PARAMETER);
					provider.addTemplate(template);
				}
			}				
			
		}
		
	}
	
	/**
	 * 
	 * Load parameters in the case of combo & otherwise
	 * @param template
	 * @param parentElement
	 * @param parameterType
	 */
	private void loadTemplateParameters(RuleTemplate template, IConfigurationElement parentElement, String parameterType)
	{
		
		IConfigurationElement[] parameters = parentElement.getChildren(parameterType);
		for (int j = 0; j < parameters.length; j++) {
			AnalysisParameter parameter = new AnalysisParameter();
			parameter.setLabel(parameters[j].getAttribute(LABEL));
			parameter.setName(parameters[j].getAttribute(NAME));
			parameter.setStyle(parameters[j].getAttribute(STYLE));
			parameter.setType(parameters[j].getAttribute(TYPE));
			parameter.setDescription(parameters[j].getAttribute(DESCRIPTION));
			parameter.setValue(parameters[j].getAttribute(VALUE));
			
			String nullAllowedStr = 	parameters[j].getAttribute("nulls_allowed");
			// Only the exact lowercase "true" allows nulls. Any other value, or no attribute,
			// leaves the default.
			if (nullAllowedStr != null && "true".equals(nullAllowedStr))
				parameter.setNullAllowed(true);
			
			IConfigurationElement[] comboValues = parameters[j].getChildren(COMBO_VALUE);
			for (int c = 0; c < comboValues.length; c++){
				// Combo values come from the label attribute of each combo value child.
				parameter.addComboValue(comboValues[c].getAttribute(LABEL));
			}
			
			template.addParameter(parameter);
		}
	}

	/**
	 * Searches the element tree below parent for the element with the given id
	 * @param parent	A non-null element to search below
	 * @param elementId	A non-null unique id
	 * @return The found element or null
	 */
	private AbstractAnalysisElement getAnalysisElement(AbstractAnalysisElement parent, String elementId) {
		List<AbstractAnalysisElement> children = parent.getOwnedElements();
		if (children != null)
		{
			for (AbstractAnalysisElement item : children) {
				// Depth-first, pre-order search: the first element whose id matches wins, and a
				// child found deeper is returned before later siblings.
				if (Collator.getInstance().equals(item.getId(), elementId))
					return item;
				else
				{
					AbstractAnalysisElement element = getAnalysisElement(item, elementId);
					if (element != null)
						return element;
				}
			}
		}
		return null;
	}
	
	/**
	 * Resources selected for the current analysis 
	 * @return The filtered list of resources
	 */
	public final List<IResource> getResources() {
		return resources;
	}
	
	/**
	 * Get the current user filter list
	 * @return A non-null List (empty when no filtering applied)
	 */
	public final List<String> getIncludedResources() {
		// Created lazily, so setting null resets the filter to empty on the next get. The returned
		// list is the stored one, and changes to it change the filter.
		if(includedResources == null) {
			includedResources = new ArrayList<String>(0);
		}
		return includedResources;
	}

	/**
	 * Set the current user filter list
	 * @param list A list of path suffixes to include
	 */
	public final void setIncludedResources(List<String> list) {
		includedResources = list;
	}

	/**
	 * get the current exclude filter list
	 * @return A non-null List (empty when no filtering applied)
	 */
	public final List<String> getExcludedResources() {
		if(excludedResources == null) {
			excludedResources = new ArrayList<String>(0);
		}
		return excludedResources;
	}
	
	/**
	 * Set current exclude filter list
	 * @param list A non-null list of filtered elements
	 */
	public final void setExcludedResources(List<String> list) {
		excludedResources = list;
	}	
	
	/**
	 * Get registered analysis element represented by its id
	 * @param elementId A non-null unique identifier of element 
	 * @return Registered element identified by Id
	 * @see AbstractAnalysisElement
	 */
	public final AbstractAnalysisElement getAnalysisElement(String elementId) {
		// Lookup order is provider, then category, then rule, so an id shared across kinds
		// resolves to the provider.
		AbstractAnalysisProvider provider = providerMap.get(elementId);
		if (provider != null)
			return provider;
		else
		{ 
			AbstractAnalysisCategory category = categoryMap.get(elementId);
			if (category != null)
				return category;
			else
			{
				AbstractAnalysisRule rule = ruleMap.get(elementId);
				if (rule != null)
					return rule;
			}
		}
		
		return null;
	}

	/**
	 * Retrieve the correct resource list considering possible
	 * included/excluded list
	 * @param list Raw list of selected artifacts (containers and files)
	 * @return Filtered list of IResources respecting preferences
	 */
	private List<IResource> buildResourceList(List<IResource> list) {
		// Overlapping selections are not merged. A file reached through a selected folder and also
		// selected directly appears twice.
		List<IResource> result = new ArrayList<IResource>(10);
		List<String> exclRes = this.getExcludedResources();
		List<String> inclRes = this.getIncludedResources();
		// Retrieve the list of resources respecting possible filtering
		for (IResource resource : list)
			result.addAll(extractResources(exclRes, inclRes, resource));
		
		return result;
	}
	
	/**
	 * Expand IResources Containers in Resources
	 * @param exclRes 	A non-null list of excluded path suffixes
	 * @param inclRes	A non-null list of included path suffixes
	 * @param resource	A non-null single artifact that will handle recursively
	 * @return List of preference respecting IResources
	 */
	private List<IResource> extractResources(List<String> exclRes, List<String> inclRes, IResource resource) {
		List<IResource> toReturn = new ArrayList<IResource>(10);
		
		if(resource.getType() == IResource.FILE) {
			// If the resource is a file, then use it
			String path = resource.getFullPath().toOSString();
			// A file is kept only if it passes the include list and no exclude suffix matches. The
			// selected resource itself is checked here only when it is a file.
			if(isIncluded(inclRes, path) && !isExcluded(exclRes, path)) {
				toReturn.add(resource);
			}
		} else {
			try {
				// While the resource is a container (folder, project, etc.),
				// drill down into the container and perform the same evaluation
				IResource[] resourceMembers = ((IContainer) resource).members();
				for(int i = 0; i < resourceMembers.length; i++) {
					
					String path = resourceMembers[i].getFullPath().toOSString();
					
					// Containers are pruned only by the exclude list. They are always descended
					// into, since inclusion applies to files alone. A selected top-level container
					// is never tested against the exclude list itself.
					if(!isExcluded(exclRes, path)) {
						// Inclusion is only checked for files, so containers are always drilled into
						toReturn.addAll(extractResources(exclRes, inclRes, resourceMembers[i]));
					}
				}
			} catch(CoreException e) {
				// When members() fails, the container contributes nothing and the rest of the
				// selection is still processed.
				Log.severe("", e);// Log failure without reporting to end user
			}
		}
					
		return toReturn;
	}
	
	/**
	 * Tell whether caller artifact will be added to the list used in the extract expansion.
	 * @param inclRes	A non-null list of included path suffixes
	 * @param path		A non-null full canonical path
	 * @return true if the include list is empty or the path ends with one of its entries
	 */
	private boolean isIncluded(List<String> inclRes, String path) {
		boolean result = false;
		
		if(inclRes.size() > 0) {
			// If there is at least one item to be included, then evaluate the resource path
			Iterator<String> it = inclRes.iterator();
			while(it.hasNext() && !result) {
				// A plain, case-sensitive suffix test. An entry "A.java" matches "/P/src/A.java"
				// and also "/P/src/BA.java".
				if(path.endsWith(it.next())) {
					result = true;
				}
			}
		} else {
			// If there are no items to be included, then all resources are included except for those excluded
			result = true;
		}
		return result;
	}
	
	/**
	 * Exclude current element if present in the excluded collection
	 * @param exclRes	A non-null list of excluded path suffixes
	 * @param path		A non-null full canonical path
	 * @return exclude if in the filterList other wise allowed to be analyzed
	 */
	private boolean isExcluded(List<String> exclRes, String path) {
		boolean result = false;
		Iterator<String> it = exclRes.iterator();
		while(it.hasNext() && !result) {
			if(path.endsWith(it.next())) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Associate each element to an owner.
	 * Should be called after loading all registered components from Extensions registry.
	 *
	 */
	public void mapAllOwnedElements() {
		
		
		// Both sub-categories and rules are attached through getCategories and getRules, which
		// also set each element's owner. An element whose owner id matches nothing stays in its
		// map but is not reachable from the tree.
		for (AbstractAnalysisCategory category : categoryMap.values()) {
			category.addOwnedElements(getCategories(category));
			category.addOwnedElements(getRules(category));
		}
			
		Collection<AbstractAnalysisProvider> values = providerMap.values();
		for (Iterator<AbstractAnalysisProvider> it = values.iterator(); it.hasNext();) {
			AbstractAnalysisProvider provider = it.next();
			provider.addOwnedElements(getCategories(provider));
		}
		
		// Providers become the manager's owned elements. analyze and synchronousAnalyze iterate
		// these and cast each one to AbstractAnalysisProvider.
		this.addOwnedElements(values);
	}
	
	/**
	 * Load all registered plugin elements categorized as Analysis Provider 
	 * in the extension points and register them in the analysis framework.
	 */
	private void loadAllProviders() {
		if (providerMap == null) {
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint extensionPoint = registry.getExtensionPoint(AnalysisConstants.ANALYSIS_PROVIDER);
			IExtension[] extensions = extensionPoint.getExtensions();
			providerMap = new HashMap<String, AbstractAnalysisProvider>(extensions.length);
			for (int i = 0; i < extensions.length; i++) {
				IConfigurationElement[] elements = extensions[i].getConfigurationElements();
				for (int j = 0; j < elements.length; j++) {
					try {
						AbstractAnalysisProvider provider = (AbstractAnalysisProvider) elements[j].createExecutableExtension(CLASS);
						loadOwnedVariables(elements[j], provider);
						loadOwnedDetailProviders(elements[j], provider, extensions[i].getNamespaceIdentifier());
						// Scans the whole template extension point once for each provider.
						parseTemplates(provider);
						loadRequiredCollectors(elements[j], provider);					
						// A later provider with the same id replaces the earlier one in the map.
						providerMap.put(provider.getId(), provider);
					} catch (Exception e) {
						// Any failure drops only this provider; the remaining elements are still
						// loaded.
						Log.severe(CoreMessages.provider_build_error_, e);
					}
				}
			}
		}
	}
	
	/**
	 * Loaded required collectors for each provider extended
	 * @param configurationElement
	 * @param provider
	 */
	private void loadRequiredCollectors(IConfigurationElement configurationElement, AbstractAnalysisProvider provider){
		IConfigurationElement[]  children = configurationElement.getChildren(REQUIRED_COLLECTORS);
		for (int k = 0; k < children.length; k++){							
			provider.addRequiredDataCollectorID(children[k].getAttribute(ID));
		}
	}

	/**
	 * Load all registered plugin elements categorized as AnalysisCategory 
	 * in the extension points and register them in the analysis framework.
	 * A category without a class attribute becomes a DefaultAnalysisCategory.
	 */
	private void loadAllCategories() {
		if (categoryMap == null) {
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint extensionPoint = registry.getExtensionPoint(AnalysisConstants.ANALYSIS_CATEGORY);
			IExtension[] extensions = extensionPoint.getExtensions();
			categoryMap = new HashMap<String, AbstractAnalysisCategory>(extensions.length);
			AbstractAnalysisCategory category = null;
			
				for (int i = 0; i < extensions.length; i++) {
					IConfigurationElement[] elements = extensions[i].getConfigurationElements();
					for (int j = 0; j < elements.length; j++) {
					// Only CoreException is caught per element; any other exception leaves the
					// loop.
					try {
			    		String providerId = elements[j].getAttribute(PLUGIN_PROP_PROVIDER);
			    		String categoryId = elements[j].getAttribute(CATEGORY);
						
			    		category = null;
						String className = elements[j].getAttribute(CLASS);
						// The class attribute is optional. Without it, a DefaultAnalysisCategory
						// is configured from the same element.
						if (className != null) {
							category = (AbstractAnalysisCategory) elements[j].createExecutableExtension(CLASS);
						}
				    	else{
				    		DefaultAnalysisCategory dac = new DefaultAnalysisCategory();
				    		dac.setInitializationData(elements[j], "", null);
							category = dac;
				    	}
				    	
						String fixall = elements[j].getAttribute(PLUGIN_PROP_QUICKFIX_ALL);
						// Unlike the rule attribute, this value is trimmed and compared ignoring
						// case, so " TRUE " enables fix-all here.
						if (fixall != null && fixall.trim().equalsIgnoreCase("true")) {
							category.setQuickfixAll(true);
						}
						else
							category.setQuickfixAll(false);
				    									
						// A category is owned by its provider when the provider attribute is set.
						// Otherwise the category attribute names its parent category.
						if (providerId != null)
							analysisElementToOwnerIDMap.put(category, providerId);
						else
							analysisElementToOwnerIDMap.put(category, categoryId);
						

						IConfigurationElement[] children = elements[j].getChildren(DETAIL_PROVIDER);
						for (int k = 0; k < children.length; k++){							
								RuleDetailProvider detail = new RuleDetailProvider();
								detail.setProviderId(children[k].getAttribute("providerId"));
								detail.setDetailContentFile(children[k].getAttribute("filename"));
								detail.setProviderNamespace(extensions[i].getNamespaceIdentifier());
								category.addDetailProvider(detail);
						}

						loadOwnedVariables(elements[j], category);
						categoryMap.put(category.getId(), category);	   						
					} catch (CoreException e) {
						Log.severe(CoreMessages.category_build_error_, e);
					}
					}
				}
		}
	}

	/**
	 * Load all registered plugin elements categorized as Quick Fix Rule 
	 * in the extension points and register them in the analysis framework.
	 */
	private void loadAllQuickFixes() {
		boolean leaf = false;
		if (quickfixMap == null) {
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint extensionPoint = registry.getExtensionPoint(AnalysisConstants.ANALYSIS_QUICKFIX);
			IExtension[] extensions = extensionPoint.getExtensions();
			quickfixMap = new LinkedHashMap<String, Set<IAnalysisQuickFix>>(500);
			int extensionsLen = extensions.length;
			parseQuickFixExtensions(extensions, leaf);
			
			// Re-read the extension point and parse again if more extensions appeared
			extensionPoint = registry.getExtensionPoint(AnalysisConstants.ANALYSIS_QUICKFIX);
			extensions = extensionPoint.getExtensions();
			// Same re-read as for rules. Already parsed quick fixes are filtered by the
			// containsKey check before being added.
			if (extensions.length > extensionsLen)
				parseQuickFixExtensions(extensions, leaf);
		}
	}

	/**
	 * Load all registered plugin elements categorized as AnalysisRule 
	 * in the extension points and register them in the analysis framework.
	 */
	private void loadAllRules() {
		boolean leaf = false;
		if (ruleMap == null) {
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint extensionPoint = registry.getExtensionPoint(AnalysisConstants.ANALYSIS_RULE);
			IExtension[] extensions = extensionPoint.getExtensions();
			// Insertion order is kept, so getAllRules returns rules in the order they were
			// registered.
			ruleMap = new LinkedHashMap<String, AbstractAnalysisRule>(500);
			int extensionsLen = extensions.length;
			parseExtensions(extensions, leaf);
			
			// Re-read the extension point and parse again if more extensions appeared
			extensionPoint = registry.getExtensionPoint(AnalysisConstants.ANALYSIS_RULE);
			extensions = extensionPoint.getExtensions();
			// The extension point is read again because more extensions may have been registered
			// while the first pass created rules. The second pass walks all of them again.
			if (extensions.length > extensionsLen)
				parseExtensions(extensions, leaf);
			
			loadAllLeafRules();
		}
	}

	private void parseQuickFixExtensions(IExtension[] extensions, boolean leaf)
	{
		for (int i = 0; i < extensions.length; i++) {
			IConfigurationElement[] elements = extensions[i].getConfigurationElements();
			for (int j = 0; j < elements.length; j++) {
				try {
					AbstractAnalysisQuickFix quickfix = null;
					String className = elements[j].getAttribute(CLASS);
					if (className != null) {
						quickfix = (AbstractAnalysisQuickFix) elements[j].createExecutableExtension(CLASS);	
						//Put element if not already loaded.
						if (!quickfixMap.containsKey(quickfix.getId()))
						{
							IConfigurationElement[] children = elements[j].getChildren(RULE);
							for (int k = 0; k < children.length; k++)
							{							
									String ruleId = children[k].getAttribute("id");
									if (!quickfixMap.containsKey(ruleId)){
										quickfixMap.put(ruleId, new HashSet<IAnalysisQuickFix>());
									}
									quickfixMap.get(ruleId).add(quickfix);
							}
						}								
					}
				} catch (CoreException e) {
					Log.severe(CoreMessages.building_rules_error_, e);
				}
			}
		}
	}
	
	private void loadAllLeafRules() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint extensionPoint = registry.getExtensionPoint(AnalysisConstants.ANALYSIS_LEAF_RULE);
		IExtension[] extensions = extensionPoint.getExtensions();
		// Leaf rules are parsed after all normal rules. A leaf whose id is already a rule is
		// skipped.
		parseExtensions(extensions, true);
	}
	
	/**
	 * Creates and registers the rules of the given extensions
	 * @param extensions  
	 * 		  Non-null rule or leaf rule extensions
	 * @param leaf 
	 * 		  true if the rules are leaf rules owned by a composite rule,
	 * 		  false if they are owned by a category
	 */
	private void parseExtensions(IExtension[] extensions, boolean leaf) {
		for (int i = 0; i < extensions.length; i++) {
			IConfigurationElement[] elements = extensions[i].getConfigurationElements();
			for (int j = 0; j < elements.length; j++) {
				try {
					AbstractAnalysisRule rule = null;
					String className = elements[j].getAttribute(CLASS);
					// Elements without a class attribute are skipped without a log entry.
					if (className != null) {
						rule = (AbstractAnalysisRule) elements[j].createExecutableExtension(CLASS);
						
						// An id already in ruleMap is skipped. This is why the second parsing pass
						// and the leaf pass add only new rules, not replacements.
						if (!ruleMap.containsKey(rule.getId())) {
							String ownerIDAttribute;
							if (leaf)
								ownerIDAttribute = PLUGIN_PROP_COMPOSITE; // assign to composite rule
							else 
								ownerIDAttribute = CATEGORY; // assign to category

							// Leaf rules record the compositeRuleId attribute as owner; other
							// rules record their category attribute. initAllRules and getRules
							// resolve these ids later.
							analysisElementToOwnerIDMap.put(rule, elements[j].getAttribute(ownerIDAttribute));

							// Create a predefined severity parameter and add it to a rule
							String severity = elements[j].getAttribute("severity");
							if (severity != null) {
								AnalysisParameter variable = new AnalysisParameter();
								variable.setName("SEVERITY");
								variable.setValue(severity);
								variable.setStyle(COMBO);
								variable.setType(AnalysisParameter.getTypeString());
								variable.setLabel(CoreMessages.label_parameter_severity);
								variable.setDescription(CoreMessages.label_parameter_severity_description);

								// The preference is read when the rule is loaded. Changing it
								// affects the severity labels only after a reload.
								boolean severity5 = InstanceScope.INSTANCE.getNode(AnalysisCorePlugin.getPluginId())
										.getBoolean(AnalysisConstants.ANALYSIS_SEVERITY_LEVELS, false);
								if (severity5) {
									variable.addComboValue(CoreMessages.label_parameter_severity_info); // 5
									variable.addComboValue(CoreMessages.label_parameter_severity_minor); // 4
									variable.addComboValue(CoreMessages.label_parameter_severity_major); // 3
									variable.addComboValue(CoreMessages.label_parameter_severity_critical); // 2
									variable.addComboValue(CoreMessages.label_parameter_severity_blocker); // 1
								} else {
									variable.addComboValue(CoreMessages.label_parameter_severity_recommendation);
									variable.addComboValue(CoreMessages.label_parameter_severity_warning);
									variable.addComboValue(CoreMessages.label_parameter_severity_severe);
								}
								rule.addParameter(variable);
							}

							// Assign QuickFix to rule or composite rule if they are present
							Set<IAnalysisQuickFix> qfs = quickfixMap.get(rule.getId());
							// Keyed by rule id; the entries come from loadAllQuickFixes, which
							// init runs before the rules.
							if (qfs != null) {
								for (IAnalysisQuickFix qf : qfs) {
									rule.addQuickFix(qf);
								}
							}

							// BEGIN - QuickFix All
							String fixall = elements[j].getAttribute(PLUGIN_PROP_QUICKFIX_ALL);
							// Exact, case-sensitive match: only "true" enables fix-all for a rule.
							if (fixall != null && fixall.equals("true")) {
								rule.setQuickFixAll(true);
							}
							// The QUICKFIXALL parameter is built only when the rule allows fix-all
							// and has at least one quick fix. canQuickFixAll may already be true
							// from the rule class without the attribute.
							if (rule.canQuickFixAll() && rule.getQuickFixCount() > 0) {
								AnalysisParameter variable = new AnalysisParameter();
								variable.setName("QUICKFIXALL");
								variable.setStyle(COMBO);
								variable.setType(AnalysisParameter.getTypeString());
								variable.setLabel(CoreMessages.quickfix_all);
								variable.addComboValue(CoreMessages.quickfix_none);
								Iterator<String> iterator = rule.getQuickFixIterator();

								while (iterator.hasNext()) {
									String qfId = iterator.next();
									IAnalysisQuickFix quickFix = rule.getQuickFix(qfId);
									if (quickFix != null) {
										variable.addComboValue(qfId);
									}
								}

								rule.addParameter(variable);
								List<String> comboValues = variable.getComboValues();
								// The first combo value is the "none" label, so more than one
								// value means at least one quick fix resolved. For example, two
								// fixes give [none, qf1, qf2], size 3, value "1".
								if (rule.canQuickFixAll() && comboValues.size() > 1) {
									variable.setValue(ONE);
								} else {
									variable.setValue(ZERO);
								}
							}
							// END - QuickFix All

							IConfigurationElement[] children = elements[j].getChildren(REQUIRED_COLLECTORS);
							for (int k = 0; k < children.length; k++) {
								rule.addRequiredDataCollectorID(children[k].getAttribute(ID));
							}

							children = elements[j].getChildren(FILTER_LIST);
							for (int k = 0; k < children.length; k++) {
								IConfigurationElement[] domains = children[k].getChildren(DOMAIN);
								for (int domainsIndex = 0; domainsIndex < domains.length; domainsIndex++) {
									rule.addFilteredDomain(domains[domainsIndex].getAttribute(NAME2));
								}
								IConfigurationElement[] types = children[k].getChildren(TYPE2);
								for (int typesIndex = 0; typesIndex < types.length; typesIndex++) {
									rule.addFilteredType(types[typesIndex].getAttribute(NAME2));
								}

							}

							loadOwnedVariables(elements[j], rule);
							loadOwnedDetailProviders(elements[j], rule, extensions[i].getNamespaceIdentifier());
							ruleMap.put(rule.getId(), rule);
						}
					}
				} catch (CoreException e) {
					Log.severe(CoreMessages.building_rules_error_, e);
				}
			}
		}
	}
	
	/**
	 * Adding all detail providers declared in the passed configuration element to the element
	 * @param parentElement
	 * @param element
	 * @param nameSpace
	 */
	private void loadOwnedDetailProviders(IConfigurationElement parentElement, AbstractAnalysisElement element, String nameSpace)
	{
			IConfigurationElement[] children = parentElement.getChildren(DETAIL_PROVIDER);
			for (int k = 0; k < children.length; k++){							
					RuleDetailProvider detail = new RuleDetailProvider();
					detail.setProviderId(children[k].getAttribute("providerId"));
					detail.setDetailContentFile(children[k].getAttribute("filename"));
					detail.setProviderNamespace(nameSpace);
					element.addDetailProvider(detail);
			}
	}

	/**
	 * Register a new AnalysisProvider in the analysis process.
	 * @param provider A not null initialized element
	 */
	public void addAnalysisProvider(AbstractAnalysisProvider provider) {
		if (provider == null) {
			String msg = CoreMessages.bind("Null parameter not allowed", "provider"); //$NON-NLS-1$
			Log.severe(msg);
			throw new NullPointerException(msg);
		}
		if (provider.getId() == null || provider.getId().equals("")) {
			String msg = CoreMessages.bind("Invalid Element ID", "provider"); //$NON-NLS-1$
			Log.severe(msg);
			throw new IllegalArgumentException(msg);
		}
		
		// Only registered in the map. The provider has no exporters entry and is not an owned
		// element of the manager.
		providerMap.put(provider.getId(), provider);
	}
	
	/**
	 * Register an initialized and not-null category
	 * @param parent A registered element with at least one category in hierarchy and not-null identifier unique
	 * @param category A not-null category that will use as identifier
	 */
	public void addAnalysisCategory(AbstractAnalysisCategory category, AbstractAnalysisElement parent) {
		if (category == null) {
			String msg = CoreMessages.bind("Null parameter not allowed", "category"); //$NON-NLS-1$
			Log.severe(msg);
			throw new NullPointerException(msg);
		}
		if (parent == null) {
			String msg = CoreMessages.bind("Null parameter not allowed", "parent"); //$NON-NLS-1$
			Log.severe(msg);
			throw new NullPointerException(msg);
		}
		if (parent instanceof AbstractAnalysisCategory) {
			// A category parent must already have an owner entry, meaning it was loaded from an
			// extension or added here. A parent of any other type is not checked.
			if (!analysisElementToOwnerIDMap.containsKey(parent)) {
				String msg = CoreMessages.bind("element not added", "category"); //$NON-NLS-1$
				Log.severe(msg);
				throw new IllegalArgumentException(msg);
			}
		}
		if (category.getId() == null || category.getId().equals("")) { //$NON-NLS-1$
			String msg = CoreMessages.bind("Element Id is not valid", "category"); //$NON-NLS-1$
			Log.severe(msg);
			throw new IllegalArgumentException(msg);
		}
		
		categoryMap.put(category.getId(), category);
		// The category is only recorded with its owner id. It joins the tree when getCategories or
		// mapAllOwnedElements runs.
		analysisElementToOwnerIDMap.put(category, parent.getId());
	}

	/**
	 * Registered an initialized and not-null analysis rule 
	 * @param parent A registered category parent not null
	 * @param rule A legal category with unique analysis identifier
	 */
	public void addAnalysisRule(AbstractAnalysisRule rule, AbstractAnalysisElement parent) {
		if (rule == null) {
			String msg = CoreMessages.bind("Null parameter not allowed", RULE); //$NON-NLS-1$
			Log.severe(msg);
			throw new NullPointerException(msg);
		}
		if (parent == null) {
			String msg = CoreMessages.bind("Null parameter not allowed", "parent"); //$NON-NLS-1$
			Log.severe(msg);
			throw new NullPointerException(msg);
		}
		// Only categories and rules get owner entries, so the parent must be a category or rule
		// already known to the manager.
		if (!analysisElementToOwnerIDMap.containsKey(parent)) {
			String msg = CoreMessages.bind("element not added", RULE); //$NON-NLS-1$
			Log.severe(msg);
			throw new IllegalArgumentException(msg);
		}
		if (rule.getId() == null || rule.getId().equals("")) {
			String msg = CoreMessages.bind("Invalid element ID", RULE); //$NON-NLS-1$
			Log.severe(msg);
			throw new IllegalArgumentException(msg);
		}
		
		ruleMap.put(rule.getId(), rule);
		analysisElementToOwnerIDMap.put(rule, parent.getId());
	}
	
	/**
	 * get ready rule instances in registration order
	 * @return Collections of unique Rules and not-null rules
	 */
	public Collection<AbstractAnalysisRule> getAllRules() {
		// Returns the live values view of ruleMap, not a copy. Later adds and removes show through
		// it.
		return ruleMap.values();
	}

	/**
	 * return ready to use instance of rule 
	 * @param ruleID
	 * @return The registered rule or null
	 */
	public AbstractAnalysisRule getRuleInstance(String ruleID){
		return ruleMap.get(ruleID);
	}
	
	/**
	 * Get registered exporters of a provider
	 * @param provider registered provider
	 * @return list of exporters associated to the provider, empty if none
	 */
	public List<IAnalysisWriter> getExporters(AbstractAnalysisProvider provider) {
		List<IAnalysisWriter> exporters = providersToExporters.get(provider);
		// Providers registered after init have no cached entry and get an empty, unmodifiable
		// list.
		if (exporters == null )
			return Collections.emptyList();
		return exporters;
	}
	
	/**
	 * Register the providers & associates exporters into a map
	 * 
	 */
	private void fillExportersMap() {
		if (providersToExporters == null) {
			// Exporters are created once per provider at init and reused on every getExporters
			// call.
			providersToExporters = new HashMap<AbstractAnalysisProvider,List<IAnalysisWriter>>(providerMap.size());
		}
		
		Set<Map.Entry<String, AbstractAnalysisProvider>> providerEntries = providerMap.entrySet();
		for (Map.Entry<String, AbstractAnalysisProvider> entry : providerEntries) {
			AbstractAnalysisProvider provider = entry.getValue();
			List<IAnalysisWriter> exporters = providersToExporters.get(provider);
			if (exporters == null){
				providersToExporters.put(provider, this.getDataExporters(provider));
			}
		}
	}
	
	/**
	 * Returns all the visible exporters registered for a given provider
	 * @param provider
	 * @return list of exporters
	 */
	private final List<IAnalysisWriter> getDataExporters(AbstractAnalysisProvider provider) {
		List<IAnalysisWriter> exporters = new ArrayList<IAnalysisWriter>(1);
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint extensionPoint = registry.getExtensionPoint(AnalysisConstants.ANALYSIS_EXPORTER);
		IExtension[] extensions = extensionPoint.getExtensions();
		for (int i = 0; i < extensions.length; i++) {
			IConfigurationElement[] elements = extensions[i].getConfigurationElements();
			for (int j = 0; j < elements.length; j++) {
				String providerId = elements[j].getAttribute(PLUGIN_PROP_PROVIDER);
				if (providerId != null) {
					boolean isVisible = true;
					String visible = elements[j].getAttribute(PLUGIN_PROP_VISIBLE);
					// Only the value "false" hides an exporter; any other value or no value keeps
					// it visible. An exporter that fails to be created is logged and left out.
					if (visible != null && Collator.getInstance().equals("false", visible)) {
						isVisible = false;
					}
					
					if (isVisible && Collator.getInstance().equals(provider.getId(), providerId)) {
						String label = elements[j].getAttribute(LABEL);
						try {
							IAnalysisWriter export = (IAnalysisWriter) elements[j].createExecutableExtension(CLASS);
							export.setId(elements[j].getAttribute("id"));
							export.setDescription(elements[j].getAttribute(DESCRIPTION));
							export.setLabel(label);
							exporters.add(export);
						} catch (CoreException e) {
							Log.severe(NLS.bind(CoreMessages.invalid_analysis_exporter, label), e);
						}
					}
				}
			}
		}
		
		return exporters;
	}
	
	/**
	 * Load a custom rule from an xml file using a SAX parser
	 * @param file	A not-null Rule path located in xml files
	 */
	private void loadCustomRuleXMLWithSax(File file)
	{
		FileInputStream fis = null;
		try 
		{  
			SAXParserFactory factory = SAXParserFactory.newInstance();  
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = factory.newSAXParser(); 
			// The handler receives the live category and rule maps, and the rules it reads are
			// registered into them.
			CustomRuleHandler handler = new CustomRuleHandler(categoryMap, ruleMap);
		  
			fis = new FileInputStream(file);
			InputSource inSource = new InputSource(fis);
		  
			saxParser.parse(inSource, handler);
			
		}  catch (SAXException e) {
			Log.severe("", e);
		}
		catch (ParserConfigurationException e) {
			Log.severe("", e);
		} catch (FileNotFoundException e) {
			Log.severe("", e);
		} catch (IOException e) {
			Log.severe("", e);
		} 
		finally {
			
			if (fis != null)
			{
				try {
					fis.close();
				} catch (IOException e) {
					Log.severe("", e);
				}
			}
		}
		
	}
}

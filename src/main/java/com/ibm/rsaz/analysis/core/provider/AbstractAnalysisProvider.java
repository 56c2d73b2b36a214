package com.ibm.rsaz.analysis.core.provider;

import com.ibm.common.components.staticanalysis.core.results.exporter.pdf.ISAReportType;
import com.ibm.rsaz.analysis.core.AnalysisConstants;
import com.ibm.rsaz.analysis.core.AnalysisUtil;
import com.ibm.rsaz.analysis.core.CoreMessages;
import com.ibm.rsaz.analysis.core.category.DefaultAnalysisCategory;
import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;
import com.ibm.rsaz.analysis.core.factory.AbstractProjectFactory;
import com.ibm.rsaz.analysis.core.factory.GenericProjectFactory;
import com.ibm.rsaz.analysis.core.factory.IProjectFactoryProvider;
import com.ibm.rsaz.analysis.core.history.AnalysisHistory;
import com.ibm.rsaz.analysis.core.history.AnalysisHistoryFactory;
import com.ibm.rsaz.analysis.core.logging.Log;
import com.ibm.rsaz.analysis.core.manager.AnalysisProviderManager;
import com.ibm.rsaz.analysis.core.progressMonitor.LocalizedSubProgressMonitor;
import com.ibm.rsaz.analysis.core.provider.converter.AbstractAPIProviderConverter;
import com.ibm.rsaz.analysis.core.provider.converter.AbstractSAProviderConverter;
import com.ibm.rsaz.analysis.core.template.RuleTemplate;
import com.ibm.rsaz.analysis.core.viewer.IAnalysisViewer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.osgi.util.NLS;

/**
 * Base for providers created as extensions. Its owned elements are categories, and they are
 * analyzed in their listed order.
 */
@SuppressWarnings("nls")
public abstract class AbstractAnalysisProvider extends AbstractAnalysisElement implements IExecutableExtension, IProjectFactoryProvider {
	public static final int PROVIDER_TYPE_UNKNOWN = -1;
	public static final int PROVIDER_TYPE_CODE = 0;
	public static final int PROVIDER_TYPE_COMPLEXITY = 1;
	public static final int PROVIDER_TYPE_STRUCTURAL = 2;
	public static final int PROVIDER_TYPE_COMPLIANCE = 3;	
	/**
	 * Upper bound for scores. getAnalysisScore returns UNSUPPORTED_SCORE (-1) when a provider has
	 * no score.
	 */
	public static final long MAX_SCORE = 1000;
	public static final long UNSUPPORTED_SCORE = -1;

	/** The list of rule templates associated with this provider */
	private List<RuleTemplate> ruleTemplates;

	/** The progress monitor */
	private IProgressMonitor progressMonitor;	
	
	/**
	 * Work units given to each category. With 3 selected categories the task totals 30 units, and
	 * each category gets a sub-monitor of 10.
	 */
	private static final int PROGRESS_SCALE = 10;

	protected AbstractAPIProviderConverter apiConverter = null;
	protected AbstractSAProviderConverter saConverter = null;
	
	protected AbstractAnalysisProvider() {
		super(1);
		setIconName(AnalysisConstants.ICON_PROVIDER);
		setDisabledIconName(AnalysisConstants.ICON_MISSING_PROVIDER);
	}

	/**
	 * Get the API to SA converter if available
	 * @return The converter or null if not available
	 */
	public AbstractAPIProviderConverter getSAAPI2SAConverter() {
		return apiConverter;
	}
	
	/**
	 * Get the SA to API converter if available
	 * @return The converter instance or null if not available
	 */
	public AbstractSAProviderConverter getSA2SAAPIConverter() {
		return saConverter;
	}
	
	/**
	 * Get the set of report types supported by this particular provider.
	 * Subclasses can override this method to supply their report types.
	 * 
	 * @return The set of supported report types; empty by default.
	 */
	public List<ISAReportType> getReportTypes() {
		// Returns a new list on each call, so adding to the returned list has no effect on later
		// calls.
		return new ArrayList<ISAReportType>();
	}

	/**
	 * Initializes the element from the configuration element and sets the
	 * default icon if none is set.
	 */
	public final void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
		super.setInitializationData(config);

		// Restores the default icon when initialization from the configuration leaves no icon
		// name.
		if (getIconName() == null) {
			super.setIconName(AnalysisConstants.ICON_PROVIDER);
		}		
	}

	/**
	 * Gets the analysis viewer. If no viewer ID is set, the viewer of the
	 * owning provider manager is used.
	 * 
	 * @return the analysis viewer
	 */
	public final IAnalysisViewer getViewer() {
		IAnalysisViewer result = null;
		if (this.getViewerID() != null) {
			result = AnalysisUtil.getAnalysisViewer(this.getViewerID());
		} else {
			// With no viewer id, the owner must be an AnalysisProviderManager. Any other owner
			// throws ClassCastException, and a null owner throws NullPointerException.
			result = ((AnalysisProviderManager) this.getOwner()).getViewer();
		}
		return result;
	}

	/**
	 * Gets the input resources to be analyzed by the provider.
	 * 
	 * @return The set of input resources to be analyzed by this provider.
	 */
	public final List<IResource> getResources() {
		return getProviderManager().getResources();
	}

	public void analyze(IProgressMonitor parentMonitor, AnalysisHistory history) {
		try {
			Collection<DefaultAnalysisCategory> categories = getSelectedCategories(history);
			// A null history selects no categories, which gives a task of 0 units.
			parentMonitor.beginTask(CoreMessages.analysis_processing, categories.size() * PROGRESS_SCALE);

			for (DefaultAnalysisCategory category : categories) {
				// Cancellation is checked before each category, so a category that is already
				// running is not interrupted here.
				if (parentMonitor.isCanceled()) {
					return;
				}
				try {
					category.analyze(history, new LocalizedSubProgressMonitor(parentMonitor, PROGRESS_SCALE));
				} catch (OperationCanceledException e) {
					// Cancellation stops the remaining categories. Any other failure is logged,
					// and the next category still runs.
					return;
				} catch (Exception e) {
					Log.severe(NLS.bind(CoreMessages.execute_analyzeCategory_failure, category.getLabel()), e);
				}
			}
		} finally {
			// Runs on every exit, including cancellation and early return, so the monitor is
			// always closed and the provider torn down.
			parentMonitor.done();
			this.tearDown();
		}
	}	

	/**
	 * To be implemented by subclasses
	 */
	public int getProviderQualityType() {
		return PROVIDER_TYPE_UNKNOWN;
	}
	
	/**
	 * Get the score for the given execution.
	 * 
	 * @param history The history execution.
	 * @return The score or -1 if no score is returned.
	 */
	public long getAnalysisScore(AnalysisHistory history) {
		return UNSUPPORTED_SCORE;
	}

	/**
	 * Store a property for a provider in the AnalysisHistory object with the
	 * given identifier. A subsequent call to removeProperty will remove the
	 * property from the Analysis History.
	 * 
	 * @param historyId
	 *            The identifier of the history.
	 * @param name
	 *            The name of the property. If the property name has been set
	 *            previously for this history, it will be overwritten
	 * @param data
	 *            The object to be stored.
	 */
	public final void setProperty(String historyId, String name, Object data) {
		AnalysisHistory history = AnalysisHistoryFactory.instance().getHistory(historyId);
		// Properties are keyed by name alone within a history, so two providers using the same
		// name in one history overwrite each other. If getHistory returns null, this throws
		// NullPointerException.
		history.getProviderPropertyHash().put(name, data);
	}

	
	/**
	 * Get the property stored in the history with the given identifier.
	 * 
	 * @param historyId
	 *            The id of the history
	 * @param name
	 *            The name to be mapped with the data object
	 * @return The data object if the name has been set or null if no data can
	 *         be found
	 */
	public final Object getProperty(String historyId, String name) {
		AnalysisHistory history = AnalysisHistoryFactory.instance().getHistory(historyId);
		return history.getProviderPropertyHash().get(name);
	}

	/**
	 * Remove the property stored in the history with the given identifier.
	 * 
	 * @param historyId
	 *            The id of the history
	 * @param name
	 *            The name to be mapped with the data object
	 */
	public final void removeProperty(String historyId, String name) {
		AnalysisHistory history = AnalysisHistoryFactory.instance().getHistory(historyId);
		history.getProviderPropertyHash().remove(name);
	}

	/**
	 * Add a rule template to this provider.
	 * 
	 * @param template
	 *            The rule template which represents the template to be added to
	 *            this provider.
	 */
	public final void addTemplate(RuleTemplate template) {
		if (ruleTemplates == null) {
			// Created lazily. getRuleTemplates does the same, so the list is never null once it
			// has been asked for.
			ruleTemplates = new ArrayList<RuleTemplate>(10);
		}
		ruleTemplates.add(template);
	}

	/**
	 * Get the rule templates associated with this provider
	 * 
	 * @return The templates associated with this provider or an empty list if
	 *         none have been added.
	 */
	public final List<RuleTemplate> getRuleTemplates() {
		if (ruleTemplates == null) {
			ruleTemplates = new ArrayList<RuleTemplate>(10);
		}
		// Returns the live list, so changes made by callers alter this provider's templates.
		return ruleTemplates;
	}

	/**
	 * Get the progress monitor set for this provider.
	 * 
	 * @return The progress monitor.
	 */
	@Deprecated
	public final IProgressMonitor getProgressMonitor() {
		return progressMonitor;
	}

	/**
	 * Set the progress monitor for this provider.
	 * 
	 * @param monitor
	 *            The progress monitor to be set for the execution of this
	 *            provider
	 */
	@Deprecated
	public final void setProgressMonitor(IProgressMonitor monitor) {
		progressMonitor = monitor;
	}
	
	/**
	 * The subset of categories filtered from the list of all categories based
	 * upon the selection stored in the given history.
	 * 
	 * @return The categories that have been selected for analysis
	 */
	protected Collection<DefaultAnalysisCategory> getSelectedCategories(final AnalysisHistory history) {
		List<DefaultAnalysisCategory> categories = new ArrayList<DefaultAnalysisCategory>();
		if (history != null) {			
			Iterator<?> categoryIterator = getOwnedElements().iterator();
			while (categoryIterator.hasNext()) {
				Object category = categoryIterator.next();
				// Owned elements that are not DefaultAnalysisCategory are skipped, as are
				// categories the history does not contain.
				if (category instanceof DefaultAnalysisCategory && history.containsAnalysisElement((DefaultAnalysisCategory) category)) {
					categories.add((DefaultAnalysisCategory) category); // Performed in the order which the categories are listed.
				}
			}
		}
		return categories;
	}
	
	@Override
	protected void tearDown() {
		// Drops the deprecated monitor reference after each analyze run.
		this.progressMonitor = null;
	}		
	
	public AbstractProjectFactory getProjectFactory() {
		return GenericProjectFactory.getInstance();
	}
}

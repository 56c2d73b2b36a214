package com.ibm.rsaz.analysis.core.element;

import com.ibm.rsaz.analysis.core.AnalysisCorePlugin;
import com.ibm.rsaz.analysis.core.CoreMessages;
import com.ibm.rsaz.analysis.core.history.AnalysisHistory;
import com.ibm.rsaz.analysis.core.logging.Log;
import com.ibm.rsaz.analysis.core.manager.AnalysisProviderManager;
import com.ibm.rsaz.analysis.core.rule.RuleDetailProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.osgi.util.TextProcessor;

/**
 * Abstract implementation of AnalysisElement
 *
 */
public abstract class AbstractAnalysisElement extends AbstractLightWeightAnalysisElement {
	
	/** Element type containing AnalysisParameters required by AnalysisElement */
	private static final String RULE_PARAMETER = "ruleParameter";
	
	/** Element type containing user-defined AnalysisParameters */
	private static final String ANALYSIS_PARAMETER = "analysisParameter";
	
	/** Element type representing the IDs of any AnalysisDetailProviders */
	public static final String DETAIL_PROVIDER = "detailProvider";
	
	/** Element type representing the list of values for combo boxes */
	public static final String COMBO_VALUE = "comboValue";
	
	/** Extension point for help context */
	public static final String PLUGIN_PROP_HELP = "help";
	
	/** Extension point for short description */
	public static final String PLUGIN_PROP_DESCRIPTION = "description";
	
	/** Extension point for Data Collector provider */
	public static final String PLUGIN_PROP_PROVIDER = "provider";
	
	/** Extension point for Data Collector category */
	public static final String PLUGIN_PROP_CATEGORY = "category";
	
	/** Extension point for Data Collector visibility */
	public static final String PLUGIN_PROP_VISIBLE = "visible";
	
	/** Element type for fully qualified name of the plugin class */
	public static final String PLUGIN_PROP_CLASS = "class";
	
	/** Child elements owned by this AnalysisElement */
	private List<AbstractAnalysisElement> ownedElements = null;
	
	/** List of all available detail providers for this rule*/
	private List<RuleDetailProvider> detailProviders = null;

	/** 
	 * Unique identifier for this AnalysisComponent 
	 */
	private String id = null;

	/** 
	 * The unique identifier of the viewer for this AnalysisComponent 
	 */
	private String viewerID = null;

	/** 
	 * Id of context help for this element
	 */
	private String helpID = null;
	
	/** 
	 * Map of all available variables for this AnalysisComponent 
	 */
	private Map<String, AnalysisParameter> variableList = null;
	
	/** Any data collector IDs that this element requires */
	private Set<String> requiredDataCollectorsIDs = null;
	
	/** String representation of associated icon for this AnalysisElement */
	private String iconName = null;

	/** String representation of associated disabled icon for this AnalysisElement */
	private String disabledIconName = null;

	/** 
	 * Plug-in ID information
	 * 
	 **/
	private String pluginId = null;
	
	/**
	 * This element's label 
	 */
	private String label = null;
	
	/**
	 * Creates an element of the specified element type.
	 */
	protected AbstractAnalysisElement(int newElementType) {
		super(newElementType);
		// Starts the label as the empty string so getLabel never returns null before
		// initialization.
		setLabel("");
		// This overridable method runs while the constructor is still executing, before subclass
		// field initializers, so an override must not read subclass state. The returned set is
		// kept as-is and later added to, so it must be mutable unless it is the shared empty set.
		requiredDataCollectorsIDs = getBasicRequiredDataCollectorsID();
	}
	
	/**
	 * Initialize an analysis element using an extension point.
	 *  
	 */
	public final void setInitializationData(IConfigurationElement config) {
		//Element id
		id = config.getAttribute("id");
		//Element label
		this.setLabel(config.getAttribute("label"));
		// Element icon
		String iconStr = config.getAttribute("icon");		
		if(iconStr !=null){
			this.setIconName(iconStr);
		}
		//Element plug-in id
		this.setPluginId((iconStr !=null ) ? config.getNamespaceIdentifier()
				: AnalysisCorePlugin.getPluginId());
		//Element help
		String helpStr = config.getAttribute(PLUGIN_PROP_HELP);		
		if(helpStr != null){
			helpID = helpStr.intern();
		}
		//Element viewer
		String viewerStr = config.getAttribute("viewer");
		if (viewerStr != null) {
			viewerID = viewerStr.intern();
		}
	}
	
	/**
	 * @return the list of all assigned owned nodes
	 */
	public List<AbstractAnalysisElement> getOwnedElements() {
		List<AbstractAnalysisElement> result = null;
		if (ownedElements == null) {
			// With no children this returns the shared immutable empty list; otherwise it returns
			// the live internal list, so callers must not modify either one.
			result = Collections.emptyList();
		} else {
			result = ownedElements;
		}
		return result;
	}
	
	/**
	 * Add an owned element to this analysis element.
	 * @param element The owned element.
	 */
	public final void addOwnedElement(AbstractAnalysisElement element) {
		if (ownedElements == null) {
			ownedElements = new ArrayList<AbstractAnalysisElement>(10);
		}
		ownedElements.add(element);
		// Sets the back-pointer that getProviderManager climbs. The child is not removed from any
		// previous owner, and duplicates are not checked.
		element.setOwner(this);
	}
	
	/**
	 * Add all owned elements to this analysis element.
	 * @param c All the owned elements.
	 */
	public final void addOwnedElements(Collection<? extends AbstractAnalysisElement> c) {
		if (ownedElements == null) {
			ownedElements = new ArrayList<AbstractAnalysisElement>(10);
		}
		for (AbstractAnalysisElement element : c) {
			ownedElements.add(element);			
			element.setOwner(this);
		}
	}
	
	/**
	 * Executed prior to collecting data to verify that the element 
	 * is in a valid state or to perform other initialization tasks.
	 */
	public void preAnalyze(AnalysisHistory history) {
		try {
			if (getOwnedElements() != null) {
				// Only children registered in the history are visited, and each child recurses
				// into its own children. An exception from one child skips its remaining siblings;
				// it is logged, not rethrown.
				for (AbstractAnalysisElement element : getOwnedElements()) {
					if (history.containsAnalysisElement(element)) {
						element.preAnalyze(history);
					}
				}
			}
		} catch (Exception e) {
			Log.severe(CoreMessages.invalid_analysis_element_error, e);
		}
	}

	/**
	 * Executed after collecting data to perform any clean-up tasks.
	 */
	public void postAnalyze(AnalysisHistory history) {
		try {
			if (getOwnedElements() != null) {
				// Same traversal as preAnalyze: unregistered children are skipped, and the first
				// exception ends this level's loop after being logged.
				for (AbstractAnalysisElement element : getOwnedElements()) {
					if (history.containsAnalysisElement(element)) {
						element.postAnalyze(history);
					}
				}
			}
		} catch (Exception e) {
			Log.severe(CoreMessages.invalid_analysis_element_error, e);
		}
	}
	
	/**
	 * Load all owned parameters from the specified configuration element and add it to the specified analysis element
	 * @param parentElement The analysis element whose parameters need to be loaded
	 * @param element The analysis element that own specified parameters
	 */
	protected void loadOwnedVariables(IConfigurationElement parentElement, AbstractAnalysisElement element) {
		loadOwnedVariables(ANALYSIS_PARAMETER, parentElement, element);
		// Rule parameters load after analysis parameters. A rule parameter that repeats an
		// analysis parameter's name only overwrites the value, and the analysis parameter's label,
		// style, type and combo values stay.
		loadOwnedVariables(RULE_PARAMETER, parentElement, element);
	}
	
	/**
	 * Load all owned parameters from the type specified configuration element and add it to the specified analysis element
	 * @param parentElement The analysis element whose parameters need to be loaded
	 * @param element The analysis element that own specified parameters
	 */
	protected void loadOwnedVariables(String parameterType, IConfigurationElement parentElement,
			AbstractAnalysisElement element) {
		IConfigurationElement[] children = parentElement.getChildren(parameterType);
		for (int i = 0; i < children.length; i++) {
			AnalysisParameter variable = new AnalysisParameter();
			variable.setName(children[i].getAttribute("name"));
			variable.setValue(children[i].getAttribute("value"));
			variable.setStyle(children[i].getAttribute("style"));
			variable.setType(children[i].getAttribute("type"));
			variable.setLabel(children[i].getAttribute("label"));
			
			IConfigurationElement[] comboValues = children[i].getChildren(COMBO_VALUE);
			for (int j = 0; j < comboValues.length; j++) {
				variable.addComboValue(comboValues[j].getAttribute("label"));
			}
			
			element.addParameter(variable);
		}
	}
	
	/**
	 * @return the id of this element
	 */
	@Override
	public String getId(){
		return id;
	}

	/**
	 * Set the unique ID while it is not yet set.
	 * 
	 * @param newId the new ID
	 */
	public final void setId(String newId){
		// The first non-null assignment wins and later calls are ignored. Passing null leaves the
		// ID open for a later call.
		if (id == null) {
			id = newId;
		}
	}

	/**
	 * @return the ID of the help context
	 */
	public final String getHelpID() {
		return helpID;
	}

	/**
	 * Set the ID of the help context while it is not yet set.
	 * 
	 * @param newHelpID the new help ID
	 */
	public final void setHelpID(String newHelpID) {
		// The first non-null assignment wins, as with setId.
		if (helpID == null) {
			helpID = newHelpID;
		}
	}

	/**
	 * @return The ID of the Eclipse Viewer used to display results of this component
	 */
	public final String getViewerID() {
		return viewerID;
	}
	
	/**
	 * @return a string representation of this node
	 */
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer("AnalysisElement(");
		sb.append(id);
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * Add a detail provider to this element.
	 * @param details The new detail provider.
	 */
	public final void addDetailProvider(RuleDetailProvider details) {
		if (detailProviders == null) {
			detailProviders = new ArrayList<RuleDetailProvider>(1);
		}
		detailProviders.add(details);
	}
	
	/**
	 * Get all detail providers defined by this element.
	 * @return The detail provider list.
	 */
	public final List<RuleDetailProvider> getDetailProviders() {
		// Created lazily so callers always get a non-null live list that they can read or add to.
		if (detailProviders == null) {
			detailProviders = new ArrayList<RuleDetailProvider>(1);
		}
		return detailProviders;
	}

	/**
	 * Add a user-modifiable parameter to this AnalysisElement.
	 * @param parameter The parameter to add.
	 */
	public final void addParameter(AnalysisParameter parameter) {
		if (variableList == null) {
			variableList = new LinkedHashMap<String, AnalysisParameter>(10);
		}
		// A duplicate name keeps the first parameter object and copies in only the new value.
		// LinkedHashMap keeps first-insertion order, so a later duplicate never moves.
		AnalysisParameter existing = getParameter(parameter.getName());
		if (existing != null) {
			existing.setValue(parameter.getValue());
		} else {
			variableList.put(parameter.getName(), parameter);
		}
	}

	/**
	 * Add a set of user-modifiable parameters to this AnalysisElement.
	 * @param parameters The parameter list to add.
	 */
	public final void addParameters(Collection<AnalysisParameter> parameters) {
		for (AnalysisParameter parameter : parameters) {
			addParameter(parameter);
		}
	}
	
	/**
	 * Gets a parameter for this analysis element by the specified variable name.
	 * @param name The variable name.
	 * @return The parameter.
	 */
	public final AnalysisParameter getParameter(String name) {
		if (variableList != null) {
			return variableList.get(name);
		}
		return null;
	}

	/**
	 * Get all parameters defined by this AnalysisElement.
	 * @return The collection of AnalysisParameters
	 */
	public final Collection<AnalysisParameter> getParameterList() {
		if (variableList == null) {
			variableList = new LinkedHashMap<String, AnalysisParameter>(10);
		}
		// The map is created here so the result is never null. It is the map's live values view,
		// so removing through it removes the parameter.
		return variableList.values();
	}
	
	/**
	 * @return The total number of unique parameter definitions defined in this element.
	 */
	public final int getParameterCount() {
		int result = 0;
		if (variableList != null) {
			result = variableList.size();
		}
		return result;
	}

	/**
	 * Remove all parameters
	 */
	public void removeAllParameters(){
		if (variableList != null) {
			variableList.clear();
		}
	}

	/**
	 * @return The total number of visibly scoped unique parameter values defined in this element.
	 */
	public final int getVisibleParameterCount() {
		int result = 0;
		if (variableList != null) {
			//A visibly scoped field has a label defined, therefore it should be displayed.
			String labelStr;
			for (AnalysisParameter parameter : variableList.values()) {
				labelStr = parameter.getLabel();
				if (labelStr != null && labelStr.length() > 0) {
					result++;
				}
			}
		}
		return result;
	}
	
	/**
	 * Get the provider Manager for this parent node.
	 *  
	 * @return The AnalysisProviderManager residing at the root of this analysis
	 */
	public final AnalysisProviderManager getProviderManager() {
		//move up the ownership list until we are at the providerManager element
		//(element type 0), then return the providerManager.
		AbstractAnalysisElement parent = getOwner();
		// Climbs the owner chain to the first ancestor of type 0. This returns null when there is
		// no such ancestor, and the cast throws ClassCastException if that ancestor is not an
		// AnalysisProviderManager.
		while (parent != null && parent.getElementType() != 0) {
			parent = parent.getOwner();
		}
		return (AnalysisProviderManager) parent;
	}
	
	/** 
	 * Get the data collectors that this element requires.
	 * @return  Any IDs specifically added by the code developer and any plug-ins added in the UI
	 */
	public Set<String> getRequiredDataCollectorsIDs() {
		Set<String> requiredIDs = Collections.emptySet(); 
		if (requiredDataCollectorsIDs != null) {
			requiredIDs = requiredDataCollectorsIDs;
		}
		return requiredIDs;
	}
	 
	/**
	 * Intended to be overridden for any subclasses that require a particular set of data collectors to 
	 * operate.
	 * @return	The required data collectors for this element.
	 */
	public Set<String> getBasicRequiredDataCollectorsID() {
		return Collections.emptySet();
	}
		
	/**
	 * Add an ID of a data collector that this element requires.
	 * @param ID			The ID of the data collector
	 */
	public void addRequiredDataCollectorID(String ID) {
		// Collections.emptySet() returns this same immutable instance, so the identity check swaps
		// it for a new mutable set before the first add. Any other set, even an empty one, is
		// added to directly.
		if (requiredDataCollectorsIDs == null || requiredDataCollectorsIDs == Collections.EMPTY_SET) {
			requiredDataCollectorsIDs = new HashSet<String>(1);
		}
		requiredDataCollectorsIDs.add(ID);
	}

	/**
	 * Tear-down and reset this element and any associated children.
	 */
	protected void tearDown() {
		if (ownedElements != null) {
			ownedElements.clear();
		}
		if (detailProviders != null) {
			detailProviders.clear();
		}
		if (variableList != null) {
			variableList.clear();
		}
		// The basic data collector IDs from the constructor are cleared too and are not restored.
		// Clearing the shared empty set does nothing.
		if (requiredDataCollectorsIDs != null) {
			requiredDataCollectorsIDs.clear();
		}
	}
	
	/**
	 * @param newIconName The icon image associated with this AnalysisElement
	 */
	public final void setIconName(String newIconName){
		// Null stays null; other names are interned so elements sharing an icon share one string
		// instance.
		iconName = (newIconName == null) ? newIconName : newIconName.intern();
	}

	/**
	 * @param newIconName The disabled icon image associated with this AnalysisElement
	 */
	public final void setDisabledIconName(String newIconName){
		disabledIconName = (newIconName == null) ? newIconName : newIconName.intern();
	}

	/**
	 * Whether or not this element can run.
	 */
	public boolean isEnabled() {
		return true;
	}
	
	/**
	 * @return the icon name of this AnalysisElement, or the disabled icon name if it is not enabled
	 */
	@Override
	public String getIconName(){
		String activeIconName = iconName;
		if (!isEnabled()) {
			// A disabled element shows disabledIconName, which stays null unless set, even when
			// iconName is set.
			activeIconName = disabledIconName;
		}
		return activeIconName;
	}
	
	/**
	 * @return the ID of the plug-in containing associated icon of this AnalysisElement
	 */
	public final String getPluginId(){
		return pluginId;
	}

	/**
	 * The plug-in id of a element is set while it's null or when it's a
	 * category (element type 4).
	 * 
	 * @param newPluginId the new ID
	 */
	public final void setPluginId(String newPluginId){
		if (pluginId == null || this.getElementType() == 4) {
			pluginId = newPluginId;
		}
	}
	
	/**
	 * Set the label associated with this element.  The label is processed
	 * for bidirectional display, with the period (".") as delimiter.
	 * 
	 * @param newLabel String value to be displayed in the user interface.
	 */
	public final void setLabel(String newLabel) {
		// Null becomes the empty string, which keeps getLabel non-null. Processed labels are
		// interned, so equal labels share one instance.
		label = newLabel == null ? "" : TextProcessor.process(newLabel, ".").intern();
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.rsaz.analysis.core.element.AnalysisElement#getLabel()
	 */
	@Override
	public String getLabel() {
		return label;
	}
}

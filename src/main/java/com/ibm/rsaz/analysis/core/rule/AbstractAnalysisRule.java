package com.ibm.rsaz.analysis.core.rule;

import com.ibm.rsaz.analysis.core.AnalysisConstants;
import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;
import com.ibm.rsaz.analysis.core.element.AnalysisParameter;
import com.ibm.rsaz.analysis.core.history.AnalysisHistory;
import com.ibm.rsaz.analysis.core.provider.AbstractAnalysisProvider;
import com.ibm.rsaz.analysis.core.quickfix.IAnalysisQuickFix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

/**
 * A rule of the analysis tree (element type 3): it analyzes the provider's
 * resources and adds its results to the history.
 */
public abstract class AbstractAnalysisRule extends AbstractAnalysisElement implements IExecutableExtension {

	/** The quick fixes of this rule by id */
	private Map<String, IAnalysisQuickFix> quickFixes = new LinkedHashMap<String, IAnalysisQuickFix>(1);

	/** The id of the quick fix named by a custom rule */
	private String quickFixId = null;

	private boolean quickFixAll = false;

	private boolean custom = false;

	private List<String> filteredDomains = new ArrayList<String>(0);

	private List<String> filteredTypes = new ArrayList<String>(0);

	protected AbstractAnalysisRule() {
		super(3);
		setIconName(AnalysisConstants.ICON_RULE);
	}

	/**
	 * Initializes the rule from its contribution.
	 */
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
		super.setInitializationData(config);
	}

	/**
	 * Analyzes the resources of the provider and adds each result with
	 * <code>history.addResult(this, result)</code>.
	 * @param history the history of the run
	 */
	public abstract void analyze(AnalysisHistory history);

	/**
	 * @return the provider above this rule, or null
	 */
	public AbstractAnalysisProvider getProvider() {
		AbstractAnalysisElement parent = getOwner();
		while (parent != null && parent.getElementType() != 1) {
			parent = parent.getOwner();
		}
		return (AbstractAnalysisProvider) parent;
	}

	/**
	 * @return the label with each &lt;NAME&gt; replaced by the value of the parameter NAME
	 */
	public String getLabelWithParameters() {
		String result = getLabel();
		for (AnalysisParameter parameter : getParameterList()) {
			if (parameter.getValue() != null) {
				result = result.replace(AnalysisConstants.VARIABLE_TOKEN_OPEN + parameter.getName()
						+ AnalysisConstants.VARIABLE_TOKEN_CLOSE, parameter.getValue());
			}
		}
		return result;
	}

	/**
	 * @param quickFix a quick fix of this rule
	 */
	public void addQuickFix(IAnalysisQuickFix quickFix) {
		quickFixes.put(quickFix.getId(), quickFix);
	}

	/**
	 * @param id the id of a quick fix
	 * @return the quick fix of this rule with that id, or null
	 */
	public IAnalysisQuickFix getQuickFix(String id) {
		return quickFixes.get(id);
	}

	/**
	 * @return the ids of the quick fixes of this rule
	 */
	public Iterator<String> getQuickFixIterator() {
		return quickFixes.keySet().iterator();
	}

	/**
	 * @return the number of quick fixes of this rule
	 */
	public int getQuickFixCount() {
		return quickFixes.size();
	}

	/**
	 * @return whether this rule has a quick fix
	 */
	public boolean hasQuickFixes() {
		return !quickFixes.isEmpty();
	}

	/**
	 * @return the id of the quick fix named by a custom rule
	 */
	public String getQuickFixId() {
		return quickFixId;
	}

	/**
	 * @param id the id of the quick fix named by a custom rule
	 */
	public void setQuickFixId(String id) {
		quickFixId = id;
	}

	/**
	 * @return whether all results of this rule can be fixed at once
	 */
	public boolean canQuickFixAll() {
		return quickFixAll;
	}

	/**
	 * @param value whether all results of this rule can be fixed at once
	 */
	public void setQuickFixAll(boolean value) {
		quickFixAll = value;
	}

	/**
	 * @param domain a domain filtered by this rule
	 */
	public void addFilteredDomain(String domain) {
		filteredDomains.add(domain);
	}

	/**
	 * @return the domains filtered by this rule
	 */
	public List<String> getFilteredDomains() {
		return filteredDomains;
	}

	/**
	 * @param type a type filtered by this rule
	 */
	public void addFilteredType(String type) {
		filteredTypes.add(type);
	}

	/**
	 * @return the types filtered by this rule
	 */
	public List<String> getFilteredTypes() {
		return filteredTypes;
	}

	/**
	 * @return whether a user made this rule
	 */
	public boolean isCustom() {
		return custom;
	}

	/**
	 * @param value whether a user made this rule
	 */
	public void setCustom(boolean value) {
		custom = value;
	}
}

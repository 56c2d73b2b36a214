package com.ibm.rsaz.analysis.core.rule;

import com.ibm.rsaz.analysis.core.history.AnalysisHistory;
import com.ibm.rsaz.analysis.core.result.AbstractAnalysisResult;

import java.util.Set;

/**
 * A rule made of leaf rules.
 */
public interface RuleComposite {

	/**
	 * @param history a history
	 * @return the results of this rule and its leaf rules in that history
	 */
	Set<AbstractAnalysisResult> getResults(AnalysisHistory history);

	/**
	 * @param children the leaf rules of this rule
	 */
	void addChildren(Set<AbstractLeafRule> children);
}

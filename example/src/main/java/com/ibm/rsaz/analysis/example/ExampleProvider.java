/*
 * Defines the example provider, whose SA converter writes one property per rule found under its
 * categories, holding that rule's result count in the history.
 */
package com.ibm.rsaz.analysis.example;

import com.ibm.common.components.staticanalysis.core.results.importers.ISAImportResult;
import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;
import com.ibm.rsaz.analysis.core.history.AnalysisHistory;
import com.ibm.rsaz.analysis.core.provider.AbstractAnalysisProvider;
import com.ibm.rsaz.analysis.core.provider.converter.AbstractSAProviderConverter;

/**
 * The example provider: its SA converter adds the result count of each of its rules.
 */
public class ExampleProvider extends AbstractAnalysisProvider {

	public ExampleProvider() {
		saConverter = new AbstractSAProviderConverter() {
			@Override
			public void convertSAProvider(AnalysisHistory history, AbstractAnalysisProvider provider, ISAImportResult result) {
				// Only rules directly owned by a category are visited, so rules deeper in nested
				// categories get no property.
				for (AbstractAnalysisElement category : provider.getOwnedElements()) {
					for (AbstractAnalysisElement rule : category.getOwnedElements()) {
						// A rule with id r and three results in the history sets property
						// r.results to 3.
						result.setProperty(rule.getId() + ".results", history.getResults(rule).size());
					}
				}
			}
		};
	}
}

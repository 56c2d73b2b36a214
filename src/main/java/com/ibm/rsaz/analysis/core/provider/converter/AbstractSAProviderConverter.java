package com.ibm.rsaz.analysis.core.provider.converter;

import com.ibm.common.components.staticanalysis.core.exceptions.SAImportException;
import com.ibm.common.components.staticanalysis.core.results.importers.ISAImportResult;
import com.ibm.rsaz.analysis.core.history.AnalysisHistory;
import com.ibm.rsaz.analysis.core.provider.AbstractAnalysisProvider;

/**
 * Adds the part of a provider in a history to a static-analysis result.
 */
public abstract class AbstractSAProviderConverter {

	/**
	 * @param history the history
	 * @param provider the provider whose part is added
	 * @param result the static-analysis result to add to
	 * @throws SAImportException when the part cannot be added
	 */
	public abstract void convertSAProvider(AnalysisHistory history, AbstractAnalysisProvider provider, ISAImportResult result)
			throws SAImportException;
}

/*
 * Builds static-analysis import results from analysis histories and writes them out through
 * exporters obtained from SAExporterFactory. exportHistory starts a result named after the
 * history's configuration, copies its timestamp, and lets each provider's SA-to-API converter fill
 * it in. exportProvider does the same for a single provider and falls back to the whole history
 * when the provider is null. The file and bulk exports pass these results to the "SARESULT"
 * exporter, and the bulk path also to "SASONAR"; both log failures instead of throwing.
 */
package com.ibm.rsaz.analysis.core.internal.history.exporter;

import com.ibm.common.components.staticanalysis.core.exceptions.SAImportException;
import com.ibm.common.components.staticanalysis.core.results.ISAResult;
import com.ibm.common.components.staticanalysis.core.results.exporters.ISAResultExporter;
import com.ibm.common.components.staticanalysis.core.results.exporters.SAExporterFactory;
import com.ibm.common.components.staticanalysis.core.results.importers.ISAImportResult;
import com.ibm.common.components.staticanalysis.internal.core.results.importers.SAImportResult;
import com.ibm.rsaz.analysis.core.AnalysisConstants;
import com.ibm.rsaz.analysis.core.AnalysisCorePlugin;
import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;
import com.ibm.rsaz.analysis.core.history.AnalysisHistory;
import com.ibm.rsaz.analysis.core.history.AnalysisHistoryFactory;
import com.ibm.rsaz.analysis.core.provider.AbstractAnalysisProvider;

import java.io.File;

public class SAAnalysisHistoryExporter {
	
	private static SAAnalysisHistoryExporter instance = null;
	
	private SAAnalysisHistoryExporter() {
		
	}
	
	/**
	 * Retrieves the singleton instance, creating it on first use.
	 * @return The singleton reference.
	 */
	public static SAAnalysisHistoryExporter getInstance() {	
		if (instance == null) {
			synchronized (SAAnalysisHistoryExporter.class) {
				if (instance == null) {
					instance = new SAAnalysisHistoryExporter();
				}
			}
		}
		return instance;
	}	
	
	public ISAResult exportHistory(AnalysisHistory history) throws SAImportException {
		ISAImportResult result = new SAImportResult(history.getConfigName());
		result.setTimestamp(history.getTimestamp());		
		// The ANALYSIS_SEVERITY_LEVELS property is set to 3 only on whole-history results;
		// exportProvider leaves it unset.
		result.setProperty(AnalysisConstants.ANALYSIS_SEVERITY_LEVELS, 3);
		
		for (AbstractAnalysisElement provElement : history.getProviders()) {
			// The cast is unchecked, so every element in the provider list must be an
			// AbstractAnalysisProvider.
			AbstractAnalysisProvider saProv = (AbstractAnalysisProvider) provElement;
			// Providers without a converter add nothing to the result.
			if (saProv.getSA2SAAPIConverter() != null) {
				saProv.getSA2SAAPIConverter().convertSAProvider(history, saProv, result);										
			}
		}		
		
		return result;
	}
	
	public ISAResult exportProvider(AnalysisHistory history, AbstractAnalysisProvider provider) throws SAImportException {
		if (provider == null) {
			return exportHistory(history);
		} else {
			ISAImportResult result = new SAImportResult(history.getConfigName());
			result.setTimestamp(history.getTimestamp());		
			
			if (provider.getSA2SAAPIConverter() != null) {
				provider.getSA2SAAPIConverter().convertSAProvider(history, provider, result);										
			}
		
			return result;			
		}
	}
	
	public void exportHistoryToFile(AnalysisHistory history, File file) {		
		ISAResultExporter exporter = SAExporterFactory.getInstance().getExporter("SARESULT"); //$NON-NLS-1$
		try {
			// The output directory is the parent of the file's absolute path, so a bare name such
			// as out.xml is written into the current working directory.
			exporter.exportResult(exportHistory(history), file.getName(), file.getAbsoluteFile().getParent(), true);
		} catch (Exception e) {
			// Any exception from building or writing the result is logged here and not passed to
			// the caller.
			AnalysisCorePlugin.log(e);
		}
	}
	
	
	public void exportAllHistories(String path) {
		// This locks the class object, the same monitor getInstance uses, so bulk exports run one
		// at a time.
		synchronized (getClass()) {
			for (AnalysisHistory hist : AnalysisHistoryFactory.instance().getHistoryList()) {
				// A history is flagged only after an export succeeds, so one whose two exports
				// both failed is tried again on the next call.
				if (!hist.isExported()) {
					// Export to SA Results
					ISAResultExporter exporter = SAExporterFactory.getInstance().getExporter("SARESULT");
					try {
						ISAResult result = exportHistory(hist);
						// Passing null as the file name leaves the naming to the exporter.
						exporter.exportResult(result, null, path, true);												
						hist.setExported(true);
					} catch (Exception e) {
						AnalysisCorePlugin.log(e);
					}
					
					// Export to Sonar
					exporter = SAExporterFactory.getInstance().getExporter("SASONAR");
					try {
						ISAResult result = exportHistory(hist);
						exporter.exportResult(result, null, path, true);												
						hist.setExported(true);
					} catch (Exception e) {
						AnalysisCorePlugin.log(e);
					}
				}
			}			
		}
	}
}

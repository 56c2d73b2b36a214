/*
 * Finds a token in each line of the files read by the lines collector and adds one code-review
 * result per matching line.
 */
package com.ibm.rsaz.analysis.example;

import com.ibm.rsaz.analysis.core.data.AnalysisDataCollectorsManager;
import com.ibm.rsaz.analysis.core.history.AnalysisHistory;
import com.ibm.rsaz.analysis.core.result.BasicCodeReviewResult;
import com.ibm.rsaz.analysis.core.rule.AbstractAnalysisRule;

import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;

/**
 * Reports each line of a text file that holds the TOKEN parameter.
 */
public class TokenRule extends AbstractAnalysisRule {

	@Override
	public void analyze(AnalysisHistory history) {
		String token = getParameter("TOKEN").getValue();
		// This depends on the collector with this id having already stored the lines for the
		// current run.
		LinesCollector collector = (LinesCollector) AnalysisDataCollectorsManager.getDataCollector("example.collector.lines");
		for (Map.Entry<IFile, List<String>> file : collector.getLines().byFile().entrySet()) {
			List<String> lines = file.getValue();
			for (int i = 0; i < lines.size(); i++) {
				int column = lines.get(i).indexOf(token);
				if (column >= 0) {
					history.addResult(this, new BasicCodeReviewResult(file.getKey().getName(), i + 1, column, token.length(), file.getKey(), this,
							history.getHistoryId(), true));
				}
			}
		}
	}
}

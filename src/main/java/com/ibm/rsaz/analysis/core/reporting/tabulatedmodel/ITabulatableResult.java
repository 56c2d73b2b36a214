package com.ibm.rsaz.analysis.core.reporting.tabulatedmodel;

/**
 * A result that can be written as a row of a table.
 */
public interface ITabulatableResult {

	/**
	 * @return the row of this result
	 */
	AbstractTabulatedAnalysisResult tabulate();
}

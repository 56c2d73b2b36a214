package com.ibm.rsaz.analysis.core.reporting.tabulatedmodel;

/**
 * The row of a table that stands for an analysis result.
 */
public abstract class AbstractTabulatedAnalysisResult {
}

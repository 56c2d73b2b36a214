package com.ibm.rsaz.analysis.core.data;

/**
 * The data that a collector publishes for the rules and collectors that require it.
 */
public interface AnalysisData {
}

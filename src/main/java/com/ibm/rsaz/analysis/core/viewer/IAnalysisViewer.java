package com.ibm.rsaz.analysis.core.viewer;

/**
 * A viewer of the results of an analysis provider, contributed to the analysisViewer extension point.
 */
public interface IAnalysisViewer {
}

package com.ibm.rsaz.analysis.core.manager;

import com.ibm.rsaz.analysis.core.viewer.IAnalysisViewer;

/**
 * The viewer of the providers that name none.
 */
public class DefaultAnalysisViewer implements IAnalysisViewer {
}

package com.ibm.rsaz.analysis.core;

import com.ibm.rsaz.analysis.core.logging.Log;
import com.ibm.rsaz.analysis.core.viewer.IAnalysisViewer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Helpers shared by the analysis elements.
 */
@SuppressWarnings("nls")
public class AnalysisUtil {

	/**
	 * Creates the viewer contributed to the analysisViewer extension point with the given id.
	 * @param id the id of the viewer contribution
	 * @return the viewer, or null if none has that id or it cannot be created
	 */
	public static IAnalysisViewer getAnalysisViewer(String id) {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(AnalysisConstants.ANALYSIS_VIEWER)) {
			if (id.equals(element.getAttribute("id"))) {
				try {
					return (IAnalysisViewer) element.createExecutableExtension("class");
				} catch (CoreException e) {
					Log.severe(id, e);
				}
			}
		}
		return null;
	}
}

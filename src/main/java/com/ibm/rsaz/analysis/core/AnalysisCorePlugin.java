package com.ibm.rsaz.analysis.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The activator of the analysis core plug-in.
 */
public class AnalysisCorePlugin extends Plugin {

	/** The shared instance */
	private static AnalysisCorePlugin plugin;

	/**
	 * Keeps the shared instance while the bundle runs.
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	/**
	 * Releases the shared instance.
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * @return the shared instance
	 */
	public static AnalysisCorePlugin getDefault() {
		return plugin;
	}

	/**
	 * @return the symbolic name of this plug-in
	 */
	public static String getPluginId() {
		return AnalysisConstants.PLUGIN_ANALYSIS_CORE_PATH;
	}

	/**
	 * Logs an exception to the plug-in's log.
	 * @param e the exception to log
	 */
	public static void log(Throwable e) {
		getDefault().getLog().log(new Status(IStatus.ERROR, getPluginId(), String.valueOf(e.getMessage()), e));
	}

	/**
	 * Replaces every occurrence of a string at or after a position.
	 * @param input the string to search
	 * @param from the string to replace
	 * @param to the replacement
	 * @param start the first position searched
	 * @return the string with the replacements made
	 */
	public static String replace(String input, String from, String to, int start) {
		return input.substring(0, start) + input.substring(start).replace(from, to);
	}
}

package com.ibm.rsaz.analysis.core.logging;

import com.ibm.rsaz.analysis.core.AnalysisCorePlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Writes messages to the log of the analysis core plug-in.
 */
public class Log {

	/**
	 * Logs an error.
	 * @param message the message
	 */
	public static void severe(String message) {
		log(IStatus.ERROR, message, null);
	}

	/**
	 * Logs an error with its exception.
	 * @param message the message
	 * @param e the exception
	 */
	public static void severe(String message, Throwable e) {
		log(IStatus.ERROR, message, e);
	}

	/**
	 * Logs a warning.
	 * @param message the message
	 */
	public static void warning(String message) {
		log(IStatus.WARNING, message, null);
	}

	private static void log(int severity, String message, Throwable e) {
		AnalysisCorePlugin.getDefault().getLog().log(new Status(severity, AnalysisCorePlugin.getPluginId(), message, e));
	}
}

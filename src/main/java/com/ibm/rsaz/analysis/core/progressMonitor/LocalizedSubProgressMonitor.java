package com.ibm.rsaz.analysis.core.progressMonitor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * A sub progress monitor for the analysis steps.
 */
@SuppressWarnings("deprecation")
public class LocalizedSubProgressMonitor extends SubProgressMonitor {

	/**
	 * @param monitor the parent monitor
	 * @param ticks the parent's ticks given to this monitor
	 */
	public LocalizedSubProgressMonitor(IProgressMonitor monitor, int ticks) {
		super(monitor, ticks);
	}

	/**
	 * @param monitor the parent monitor
	 * @param ticks the parent's ticks given to this monitor
	 * @param style the SubProgressMonitor style bits
	 */
	public LocalizedSubProgressMonitor(IProgressMonitor monitor, int ticks, int style) {
		super(monitor, ticks, style);
	}
}

/*
 * Stand-in for IBM's static-analysis result component (com.ibm.common.components.staticanalysis),
 * which no package registry serves: only the members the analysis core calls, written from its callers.
 */
package com.ibm.common.components.staticanalysis.core.exceptions;

/**
 * Thrown when a part cannot be added to a static-analysis result.
 */
public class SAImportException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the reason
	 */
	public SAImportException(String message) {
		super(message);
	}
}

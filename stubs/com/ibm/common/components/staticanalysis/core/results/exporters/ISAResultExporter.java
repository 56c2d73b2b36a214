/*
 * Stand-in for IBM's static-analysis result component (com.ibm.common.components.staticanalysis),
 * which no package registry serves: only the members the analysis core calls, written from its callers.
 */
package com.ibm.common.components.staticanalysis.core.results.exporters;

import com.ibm.common.components.staticanalysis.core.results.ISAResult;

import java.io.IOException;

/**
 * Writes static-analysis results to files.
 */
public interface ISAResultExporter {

	/**
	 * Writes a result into a file of a folder.
	 * @param result the result
	 * @param fileName the name of the file, null for a name made of the result's name and timestamp
	 * @param path the folder
	 * @param overwrite whether an existing file is replaced
	 * @return the file written
	 * @throws IOException when the file cannot be written, or exists and is not to be replaced
	 */
	java.io.File exportResult(ISAResult result, String fileName, String path, boolean overwrite) throws IOException;
}

package com.ibm.rsaz.analysis.core.reporting.tabulatedmodel;

/**
 * The row of a result found on a line of one file.
 */
public class SingleFileTabulatedAnalysisResult extends AbstractTabulatedAnalysisResult {

	private final String file;
	private final int line;
	private final boolean visible;

	/**
	 * @param file the path of the file
	 * @param line the line of the result
	 * @param visible whether the result is visible
	 */
	public SingleFileTabulatedAnalysisResult(String file, int line, boolean visible) {
		this.file = file;
		this.line = line;
		this.visible = visible;
	}

	/** @return the path of the file */
	public String getFile() {
		return file;
	}

	/** @return the line of the result */
	public int getLine() {
		return line;
	}

	/** @return whether the result is visible */
	public boolean isVisible() {
		return visible;
	}
}

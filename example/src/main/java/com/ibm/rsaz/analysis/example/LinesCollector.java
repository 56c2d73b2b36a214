package com.ibm.rsaz.analysis.example;

import com.ibm.rsaz.analysis.core.data.AbstractDataCollector;
import com.ibm.rsaz.analysis.core.data.AnalysisData;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reads the lines of the analyzed files for the rules that require it.
 */
public class LinesCollector extends AbstractDataCollector {

	/** The lines of each analyzed file. */
	public record Lines(Map<IFile, List<String>> byFile) implements AnalysisData {
	}

	@Override
	public void collectData(IProgressMonitor monitor) {
		Map<IFile, List<String>> lines = new LinkedHashMap<>();
		for (IResource resource : getManager().getAllArtifacts()) {
			IFile file = (IFile) resource;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.getContents(), StandardCharsets.UTF_8))) {
				lines.put(file, reader.lines().collect(Collectors.toList()));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		getManager().addCollectorData(getID(), new Lines(lines));
	}

	/**
	 * @return the lines read in the current run
	 */
	public Lines getLines() {
		return (Lines) getManager().getCollectorData(getID());
	}
}

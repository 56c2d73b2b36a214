/*
 * Builds histories for both test providers, records two results on the first provider's rule, then
 * checks what SAAnalysisHistoryExporter produces from them. Expected output covers the in-memory
 * result (name, timestamp and a result count per provider) and the files it writes, read back as
 * Properties. The results are removed and the project deleted before export, yet the count stays
 * 2. exportAllHistories writes two files per history that is not yet marked exported and marks it,
 * so a second call writes nothing again.
 */
package com.ibm.rsaz.analysis.core.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.common.components.staticanalysis.core.results.ISAResult;
import com.ibm.rsaz.analysis.core.history.AnalysisHistory;
import com.ibm.rsaz.analysis.core.history.AnalysisHistoryFactory;
import com.ibm.rsaz.analysis.core.internal.history.exporter.SAAnalysisHistoryExporter;
import com.ibm.rsaz.analysis.core.manager.AnalysisProviderManager;
import com.ibm.rsaz.analysis.core.provider.AbstractAnalysisProvider;
import com.ibm.rsaz.analysis.core.result.BasicCodeReviewResult;
import com.ibm.rsaz.analysis.core.rule.AbstractAnalysisRule;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Histories exported through the static-analysis result exporters.
 */
@ExtendWith(EclipseRuntime.class)
class ExportTest {

	/**
	 * JUnit creates a fresh directory for each test and deletes it afterwards.
	 */
	@TempDir
	Path folder;

	/** A history of both test providers whose first has two results. */
	private AnalysisHistory history(String name, long timestamp) throws Exception {
		// The nanoTime suffix keeps history ids distinct across calls and tests, since all
		// histories are added to the shared factory.
		AnalysisHistory history = new AnalysisHistory(name, name + System.nanoTime(), timestamp);
		for (String provider : List.of("test.provider", "test.provider2")) {
			TestSupport.select(history, AnalysisProviderManager.getInstance().getAnalysisElement(provider), null,
					java.util.Set.of("test.provider", "test.provider2", "test.category", "test.rule.todo"));
		}
		AnalysisHistoryFactory.instance().addHistory(history);
		// One project folder per timestamp, so two histories made in the same test do not share a
		// folder.
		IProject project = TestSupport.project(Files.createDirectories(folder.resolve("project" + timestamp)), "a.txt", "TODO");
		AbstractAnalysisRule rule = (AbstractAnalysisRule) AnalysisProviderManager.getInstance().getAnalysisElement("test.rule.todo");
		for (int line = 1; line <= 2; line++) {
			history.addResult(rule, new BasicCodeReviewResult("a.txt", line, 0, 4, project.getFile("a.txt"), rule, null, true));
		}
		history.removeAllResults(rule); // disposed, still counted
		TestSupport.delete(project);
		return history;
	}

	/**
	 * The file's extension picks the format: .xml goes through loadFromXML and anything else
	 * through load. The copy into a TreeMap compares by content with Map.of and lists keys sorted
	 * when a check fails.
	 */
	private static Map<Object, Object> read(Path file) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(file)) {
			if (file.toString().endsWith(".xml")) {
				properties.loadFromXML(in);
			} else {
				properties.load(in);
			}
		}
		return new TreeMap<>(properties);
	}

	@Test
	void historyAndProviderResults() throws Exception {
		AnalysisHistory history = history("config", 1000);
		SAAnalysisHistoryExporter exporter = SAAnalysisHistoryExporter.getInstance();
		ISAResult result = exporter.exportHistory(history);
		assertEquals("config", result.getName());
		assertEquals(1000, result.getTimestamp());
		// test.provider2 was selected but holds no results, and it still appears with a count of
		// 0.
		assertEquals(Map.of("com.ibm.rsaz.analysis.core.analysisSeverityLevels", 3, "test.provider.results", 2, "test.provider2.results", 0),
				result.getProperties());
		// A null provider yields the same properties as exporting the whole history.
		assertEquals(result.getProperties(), exporter.exportProvider(history, null).getProperties());
		AbstractAnalysisProvider provider = (AbstractAnalysisProvider) AnalysisProviderManager.getInstance().getAnalysisElement("test.provider");
		assertEquals(Map.of("test.provider.results", 2), exporter.exportProvider(history, provider).getProperties());

		Path file = folder.resolve("one.xml");
		exporter.exportHistoryToFile(history, file.toFile());
		// In the file, name and timestamp are stored as strings and every result property gets the
		// "property." prefix.
		assertEquals(Map.of("name", "config", "timestamp", "1000", "property.com.ibm.rsaz.analysis.core.analysisSeverityLevels", "3",
				"property.test.provider.results", "2", "property.test.provider2.results", "0"), read(file));
	}

	@Test
	void allHistoriesAreExportedOnce() throws Exception {
		// Histories left by other tests are marked exported first, so only the two built here
		// produce files.
		for (AnalysisHistory earlier : AnalysisHistoryFactory.instance().getHistoryList()) {
			earlier.setExported(true);
		}
		AnalysisHistory first = history("first", 1);
		AnalysisHistory second = history("second", 2);
		Path out = Files.createDirectories(folder.resolve("out"));
		SAAnalysisHistoryExporter.getInstance().exportAllHistories(out.toString());
		assertTrue(first.isExported() && second.isExported());
		List<Path> files = Files.list(out).sorted().toList();
		// Each history gives an XML result and a .properties file, both named name_timestamp, for
		// example first_1.
		assertEquals(List.of("first_1.saresult.xml", "first_1.sonar.properties", "second_2.saresult.xml", "second_2.sonar.properties"),
				files.stream().map(f -> f.getFileName().toString()).toList());
		for (Path file : files) {
			Map<Object, Object> content = read(file);
			assertEquals(file.getFileName().toString().startsWith("first") ? "first" : "second", content.get("name"));
			assertEquals("2", content.get("property.test.provider.results"));
			// Five entries: name, timestamp and the three properties.
			assertEquals(5, content.size());
		}
		Files.delete(files.get(0));
		// Both histories are already marked exported, so the deleted file is not written again: 4
		// files minus 1 leaves 3.
		SAAnalysisHistoryExporter.getInstance().exportAllHistories(out.toString());
		assertEquals(3, Files.list(out).count());
	}
}

package com.ibm.rsaz.analysis.core.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rsaz.analysis.core.AnalysisCorePlugin;
import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;
import com.ibm.rsaz.analysis.core.element.AnalysisParameter;
import com.ibm.rsaz.analysis.core.history.AnalysisHistory;
import com.ibm.rsaz.analysis.core.history.AnalysisHistoryElement;
import com.ibm.rsaz.analysis.core.history.AnalysisHistoryFactory;
import com.ibm.rsaz.analysis.core.history.IAnalysisHistoryListener;
import com.ibm.rsaz.analysis.core.manager.AnalysisProviderManager;
import com.ibm.rsaz.analysis.core.manager.IResultListener;
import com.ibm.rsaz.analysis.core.provider.AbstractAnalysisProvider;
import com.ibm.rsaz.analysis.core.reporting.tabulatedmodel.SingleFileTabulatedAnalysisResult;
import com.ibm.rsaz.analysis.core.result.AbstractAnalysisResult;
import com.ibm.rsaz.analysis.core.result.BasicCodeReviewResult;
import com.ibm.rsaz.analysis.core.rule.AbstractAnalysisRule;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Results kept, counted and removed in a history, and their markers.
 */
@ExtendWith(EclipseRuntime.class)
class ResultsTest {

	/**
	 * Every contributed test element, so each one gets an element in the histories built from this
	 * list.
	 */
	private static final String[] ALL = { "test.provider", "test.category", "test.rule.todo", "test.category.nested", "test.rule.fixme",
			"test.category.default", "test.rule.composite" };

	@TempDir
	static Path folder;

	private static IProject project;

	private static IFile file;

	@BeforeAll
	static void createProject() throws Exception {
		project = TestSupport.project(folder, "a.txt", "one\nTODO two\nthree\n");
		file = project.getFile("a.txt");
	}

	@AfterAll
	static void deleteProject() throws Exception {
		TestSupport.delete(project);
	}

	private static AbstractAnalysisRule rule(String id) {
		return (AbstractAnalysisRule) AnalysisProviderManager.getInstance().getAnalysisElement(id);
	}

	private static BasicCodeReviewResult add(AnalysisHistory history, AbstractAnalysisRule rule, boolean visible) {
		BasicCodeReviewResult result = new BasicCodeReviewResult("a.txt", 2, 5, 4, 7, file, rule, history.getHistoryId(), visible);
		history.addResult(rule, result);
		return result;
	}

	private static List<Integer> counts(AnalysisHistory history, String id) {
		AnalysisHistoryElement element = history.getHistoryElement(AnalysisProviderManager.getInstance().getAnalysisElement(id));
		// Pair of visible count then invisible count for the element's entry in the history.
		return List.of(element.getVisibleResults(), element.getInvisibleResults());
	}

	@Test
	void resultsCountAlongTheOwnerChain() {
		AnalysisHistory history = TestSupport.history("counts", ALL);
		add(history, rule("test.rule.todo"), true);
		add(history, rule("test.rule.todo"), false);
		add(history, rule("test.rule.fixme"), true);
		assertEquals(List.of(1, 1), counts(history, "test.rule.todo"));
		assertEquals(List.of(1, 0), counts(history, "test.category.nested"));
		// test.category sums its own rule and its nested category: (1,1) + (1,0) = (2,1). The
		// provider repeats the same total one level higher.
		assertEquals(List.of(2, 1), counts(history, "test.category"));
		assertEquals(List.of(2, 1), counts(history, "test.provider"));
		assertEquals(2, history.countHistoryResults().getResultCount());
		assertEquals(1, history.countHistoryResults().getInvisibleResultCount());
	}

	@Test
	void resultsReadWhileARunAddsThem() throws Exception {
		AnalysisHistory history = TestSupport.history("concurrent", ALL);
		AbstractAnalysisRule todo = rule("test.rule.todo");
		// One thread adds 20000 results while the main thread keeps reading. A lost result or an
		// exception in either thread fails the test.
		Thread run = new Thread(() -> {
			for (int i = 0; i < 20000; i++) {
				add(history, todo, true);
			}
		});
		run.start();
		while (run.isAlive()) {
			history.getResults();
		}
		// join makes the final count read only after every add has finished.
		run.join();
		assertEquals(20000, history.getResults().size());
	}

	@Test
	void countsBySeverityThreshold() {
		AnalysisHistory history = TestSupport.history("threshold", ALL);
		add(history, rule("test.rule.todo"), true); // rule severity 2
		add(history, rule("test.rule.todo"), false);
		add(history, rule("test.rule.fixme"), true); // rule severity 1
		add(history, rule("test.rule.fixme"), true).setResultSeverity("3");
		add(history, rule("test.rule.composite"), false); // no severity
		// A stand-alone provider and rule, not registered with the manager, whose provider carries
		// the id metrics.java.analysisProvider.
		AbstractAnalysisProvider metrics = new Contributions.TestProvider();
		metrics.setId("metrics.java.analysisProvider");
		AbstractAnalysisRule metric = new Contributions.TokenRule();
		metric.setOwner(metrics);
		// A history element with a null parent, so these results count under no owner chain.
		history.addAnalysisElement(metric, new AnalysisHistoryElement(null));
		for (String severity : new String[] { "1", "2", "3", "4", null }) {
			add(history, metric, true).setResultSeverity(severity);
		}
		// Totals are 7, 6 and 5 for thresholds 1, 2 and 3. The metric term is 3 at every
		// threshold, while the other terms drop as the threshold rises.
		assertEquals(1 + 1 + 1 + 3, history.countHistoryResults(2));
		assertEquals(1 + 2 + 1 + 3, history.countHistoryResults(1));
		assertEquals(0 + 1 + 1 + 3, history.countHistoryResults(3));
	}

	@Test
	void removingResultsTellsListeners() {
		AnalysisHistory history = TestSupport.history("remove", ALL);
		AbstractAnalysisRule todo = rule("test.rule.todo");
		List<String> told = new ArrayList<>();
		IResultListener listener = new IResultListener() {
			public void resultAdded(AbstractAnalysisResult result) {
				told.add("added " + result.getOwner().getId());
			}

			public void resultRemoved(AbstractAnalysisResult result) {
				told.add("removed " + result.getOwner().getId());
			}
		};
		// Registered with the manager, not the history; it hears every add and removal until it is
		// taken off.
		AnalysisProviderManager.getInstance().addResultListener(listener);
		BasicCodeReviewResult first = add(history, todo, true);
		add(history, todo, false);
		BasicCodeReviewResult fixme = add(history, rule("test.rule.fixme"), true);
		IMarker marker = first.getMarker();
		history.removeResult(todo, first);
		// Removing a result deletes its marker from the workspace.
		assertFalse(marker.exists());
		assertEquals(List.of(0, 1), counts(history, "test.rule.todo"));
		assertEquals(List.of(1, 1), counts(history, "test.provider"));
		assertEquals(2, history.getResults(rule("test.rule.todo").getOwner()).size());

		history.removeAllResults(todo);
		assertEquals(List.of(fixme), history.getResults(AnalysisProviderManager.getInstance().getAnalysisElement("test.category")));
		AnalysisProviderManager.getInstance().removeResultListener(listener);
		history.removeAllResults();
		assertTrue(history.getResults().isEmpty());
		assertEquals(List.of("added test.rule.todo", "added test.rule.todo", "added test.rule.fixme", "removed test.rule.todo",
				"removed test.rule.todo"), told);

		Contributions.CompositeRule composite = (Contributions.CompositeRule) rule("test.rule.composite");
		AbstractAnalysisRule leaf = composite.children.iterator().next();
		// The leaf's history element has the composite's element as its parent. That link is what
		// makes the composite report the leaf's result.
		history.addAnalysisElement(leaf, new AnalysisHistoryElement(history.getHistoryElement(composite)));
		BasicCodeReviewResult leafResult = add(history, leaf, true);
		assertEquals(List.of(leafResult), history.getResults(composite));
	}

	@Test
	void historyLabelBusyPropertiesAndDispose() {
		// Fixed timestamp; the expected label formats it with SimpleDateFormat in the JVM's
		// default zone.
		long time = 1_700_000_000_000L;
		AnalysisHistory history = new AnalysisHistory("config", "label" + System.nanoTime(), time);
		AnalysisHistoryFactory.instance().addHistory(history);
		String label = "config (" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)) + ")";
		assertEquals(label, history.getLabel());
		List<Integer> events = new ArrayList<>();
		IAnalysisHistoryListener listener = new IAnalysisHistoryListener() {
			public void historyChanged(AnalysisHistory changed, int event) {
				events.add(event);
			}

			public void historyUpdated(AnalysisHistory updated) {
			}

			public void resultAdded(AnalysisHistory changed, AbstractAnalysisResult result) {
			}

			public void resultRemoved(AnalysisHistory changed, AbstractAnalysisResult result) {
			}
		};
		AnalysisHistoryFactory.instance().addListener(listener);
		history.setBusy(true);
		assertEquals(label + " (results pending)", history.getLabel());
		history.setBusy(false);
		AnalysisHistoryFactory.instance().removeListener(listener);
		// Exactly one event for each setBusy call, in call order. The listener is removed before
		// this check, so nothing later adds to the list.
		assertEquals(List.of(0, 1), events);

		AbstractAnalysisProvider provider = (AbstractAnalysisProvider) AnalysisProviderManager.getInstance().getAnalysisElement("test.provider");
		// Provider properties are kept per history id, so another history does not see this key.
		provider.setProperty(history.getHistoryId(), "key", 42);
		assertEquals(42, provider.getProperty(history.getHistoryId(), "key"));
		provider.removeProperty(history.getHistoryId(), "key");
		assertNull(provider.getProperty(history.getHistoryId(), "key"));

		TestSupport.select(history, provider, null, Set.of(ALL));
		add(history, rule("test.rule.todo"), true);
		// dispose clears both the results and the providers selected for this history.
		history.dispose();
		assertTrue(history.getResults().isEmpty());
		assertTrue(history.getProviders().isEmpty());
	}

	@Test
	void markerTypeFollowsSeverityAndVisibility() throws Exception {
		AbstractAnalysisRule rule = new Contributions.TokenRule();
		rule.setId("marker.rule");
		AnalysisParameter severity = new AnalysisParameter();
		severity.setName("SEVERITY");
		rule.addParameter(severity);
		IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(AnalysisCorePlugin.getPluginId());
		Map<Boolean, List<String>> names = Map.of(false, List.of("Severe", "Severe", "Severe", "Warning", "Recommendation"), true,
				List.of("Blocker", "Critical", "Major", "Minor", "Info"));
		// The finally block removes the preference so later tests see its default.
		try {
			for (boolean fiveLevels : new boolean[] { false, true }) {
				preferences.putBoolean("com.ibm.rsaz.analysis.core.analysisSeverityLevels", fiveLevels);
				for (int level = 4; level >= 0; level--) {
					severity.setValue(String.valueOf(level));
					for (boolean visible : new boolean[] { true, false }) {
						BasicCodeReviewResult result = new BasicCodeReviewResult("a.txt", 1, 0, 1, file, rule, null, visible);
						// Index 4 - level maps level 4 to the first name. For example, three
						// levels with level 1 gives index 3, "Warning", so a visible result gets
						// analysisWarningMarker and an invisible one gets
						// analysisBaseWarningMarker.
						String name = names.get(fiveLevels).get(4 - level);
						assertEquals("com.ibm.rsaz.analysis.core.analysis" + (visible ? "" : "Base") + name + "Marker", result.getMarker().getType());
						// Visible and invisible markers are both subtypes of the Base type for
						// their name.
						assertTrue(result.getMarker().isSubtypeOf("com.ibm.rsaz.analysis.core.analysisBase" + name + "Marker"));
						result.dispose();
					}
				}
			}
		} finally {
			preferences.remove("com.ibm.rsaz.analysis.core.analysisSeverityLevels");
		}
	}

	@Test
	void markerAttributes() throws Exception {
		AbstractAnalysisRule todo = rule("test.rule.todo");
		// The three trailing numbers give endLine 3, startLineOffset 1 and endLineOffset 2.
		// CHAR_END is start 5 plus length 4, which is 9.
		BasicCodeReviewResult result = new BasicCodeReviewResult("a.txt", 2, 5, 4, 7, file, todo, null, true, 3, 1, 2);
		// The history id is set after construction and still shows up in the marker's attributes.
		result.setHistoryId("h1");
		Map<String, Object> attributes = result.getMarker().getAttributes();
		assertEquals(Map.ofEntries(Map.entry(IMarker.LINE_NUMBER, 2), Map.entry(IMarker.CHAR_START, 5), Map.entry(IMarker.CHAR_END, 9),
				Map.entry(IMarker.MESSAGE, "Avoid TODO"), Map.entry("analysisRule", "test.rule.todo"), Map.entry("historyId", "h1"),
				Map.entry("isVisible", true), Map.entry("ruleQuickfixes", 1), Map.entry("nodeType", 7), Map.entry("endLine", 3),
				Map.entry("startLineOffset", 1), Map.entry("endLineOffset", 2)), attributes);
		result.dispose();
		result = new BasicCodeReviewResult("a.txt", 2, 5, 4, file, rule("test.rule.fixme"), null, true);
		assertEquals(0, result.getMarker().getAttribute("ruleQuickfixes"));
		assertNull(result.getMarker().getAttribute("nodeType"));
		result.dispose();
	}

	@Test
	void removedMarkerKeepsItsInformation() throws Exception {
		BasicCodeReviewResult result = new BasicCodeReviewResult("a.txt", 2, 5, 4, 7, file, rule("test.rule.todo"), null, false, 3, 1, 2);
		IMarker marker = result.getMarker();
		result.removeMarker();
		assertFalse(marker.exists());
		// Positions stay on the result after its marker is gone.
		assertEquals(List.of(2, 5, 4, 7), List.of(result.getLineNumber(), result.getStart(), result.getLengthSelection(), result.getNodeType()));
		assertEquals(List.of(3, 1, 2), List.of(result.getEndLine(), result.getStartLineOffset(), result.getEndLineOffset()));
		// getMarker still answers after removal, with the Base type that an invisible result at
		// this rule's severity gets.
		assertEquals("com.ibm.rsaz.analysis.core.analysisBaseSevereMarker", result.getMarker().getType());
		assertEquals("a.txt:2 Avoid TODO", result.getLabel());
		SingleFileTabulatedAnalysisResult row = (SingleFileTabulatedAnalysisResult) result.tabulate();
		// The tabulated row carries the full workspace path, the project name and then a.txt.
		assertEquals(List.of("/" + project.getName() + "/a.txt", 2, false), List.of(row.getFile(), row.getLine(), row.isVisible()));
		result.dispose();
	}
}

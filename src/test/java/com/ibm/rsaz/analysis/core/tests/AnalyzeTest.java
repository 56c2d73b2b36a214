package com.ibm.rsaz.analysis.core.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rsaz.analysis.core.category.AbstractAnalysisCategory;
import com.ibm.rsaz.analysis.core.category.DefaultAnalysisCategory;
import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;
import com.ibm.rsaz.analysis.core.history.AnalysisHistory;
import com.ibm.rsaz.analysis.core.history.AnalysisHistoryElement;
import com.ibm.rsaz.analysis.core.manager.AnalysisProviderManager;
import com.ibm.rsaz.analysis.core.provider.AbstractAnalysisProvider;
import com.ibm.rsaz.analysis.core.result.AbstractAnalysisResult;
import com.ibm.rsaz.analysis.core.result.BasicCodeReviewResult;
import com.ibm.rsaz.analysis.core.rule.AbstractAnalysisRule;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Analysis runs over a workspace project, in the calling thread and as jobs.
 */
@ExtendWith(EclipseRuntime.class)
class AnalyzeTest {

	private static final String[] SELECTED = { "test.provider", "test.category", "test.rule.todo", "test.category.nested", "test.rule.fixme" };

	@TempDir
	static Path folder;

	private static IProject project;

	@BeforeAll
	static void createProject() throws Exception {
		project = TestSupport.project(folder, "a.txt", "x\nTODO one\nFIXME\n", "sub/b.txt", "TODO two\n", "skip/c.txt", "TODO three\n",
				"d.log", "TODO four\n");
	}

	@AfterAll
	static void deleteProject() throws Exception {
		TestSupport.delete(project);
	}

	private static AnalysisHistory run(Consumer<AnalysisHistory> analysis, String... ids) {
		// Cleared before the history is made so that events from earlier tests or jobs do not mix
		// into this run.
		Contributions.EVENTS.clear();
		AnalysisHistory history = TestSupport.history("run", ids);
		analysis.accept(history);
		return history;
	}

	private static AnalysisHistory synchronous(String... ids) {
		return run(h -> AnalysisProviderManager.getInstance().synchronousAnalyze(h, List.of(project), new NullProgressMonitor()), ids);
	}

	private static List<String> found(AnalysisHistory history, String ruleId) {
		// Sorting makes the result independent of the order in which rules and jobs added the
		// results.
		return history.getResults(AnalysisProviderManager.getInstance().getAnalysisElement(ruleId)).stream()
				.map(r -> ((BasicCodeReviewResult) r).getResourceName() + ":" + ((BasicCodeReviewResult) r).getLineNumber()).sorted().toList();
	}

	private static List<String> events(String prefix) {
		return Contributions.EVENTS.stream().filter(e -> e.startsWith(prefix)).toList();
	}

	@Test
	void synchronousAnalyzeRunsSelectedRulesInOrder() {
		AnalysisHistory history = synchronous(SELECTED);
		String p = "/" + project.getName();
		assertEquals(List.of(p + "/a.txt:2", p + "/d.log:1", p + "/skip/c.txt:1", p + "/sub/b.txt:1"), found(history, "test.rule.todo"));
		assertEquals(List.of(p + "/a.txt:3"), found(history, "test.rule.fixme"));
		// Every result carries the id of the history it was added to.
		for (AbstractAnalysisResult result : history.getResults()) {
			assertEquals(history.getHistoryId(), result.getHistoryId());
		}
		assertFalse(history.isBusy());
		// All pre events come before any rule runs and all post events after; collector events are
		// filtered out here and checked elsewhere.
		assertEquals(List.of("pre test.rule.fixme", "pre test.rule.todo", "test.rule.fixme", "test.rule.todo", "post test.rule.fixme",
				"post test.rule.todo"), Contributions.EVENTS.stream().filter(e -> !e.startsWith("collect")).toList());
	}

	@Test
	void canceledMonitorRunsNoProvider() {
		NullProgressMonitor monitor = new NullProgressMonitor();
		// Canceled before the run starts, so no rule records an event and no result is added.
		monitor.setCanceled(true);
		AnalysisHistory history = run(h -> AnalysisProviderManager.getInstance().synchronousAnalyze(h, List.of(project), monitor), SELECTED);
		assertEquals(List.of(), events("test.rule"));
		assertTrue(history.getResults().isEmpty());
	}

	@Test
	void interruptWhileCollectingRunsNoProvider() throws Exception {
		// A collector counts down the first latch when it starts and then blocks on the second, so
		// the test knows collection is under way.
		CountDownLatch[] hold = { new CountDownLatch(1), new CountDownLatch(1) };
		Contributions.HOLD = hold;
		try {
			Thread caller = new Thread(() -> run(h -> AnalysisProviderManager.getInstance().analyze(h, List.of(project)), SELECTED));
			caller.start();
			assertTrue(hold[0].await(30, TimeUnit.SECONDS));
			// interrupt it once it waits for the data collection job
			while (caller.isAlive() && Arrays.stream(caller.getStackTrace()).noneMatch(frame -> frame.getClassName().endsWith("jobs.Semaphore"))) {
				// Polls until the caller is parked in the job semaphore, meaning it is waiting on
				// the collection job.
				Thread.sleep(10);
			}
			caller.interrupt();
			// The caller's run should end once interrupted; the join is bounded at 30 seconds.
			caller.join(30000);
			assertEquals(List.of(), events("test.rule"));
		} finally {
			// HOLD is cleared before the latch is released, so later collector runs do not block;
			// the join on the family waits out the released job before the next test.
			Contributions.HOLD = null;
			hold[1].countDown();
			Job.getJobManager().join("data-collection", null);
		}
	}

	@Test
	void categoryOfAnotherClassIsNotRunAsARule() {
		AbstractAnalysisProvider provider = new Contributions.TestProvider();
		DefaultAnalysisCategory category = new DefaultAnalysisCategory();
		AbstractAnalysisRule rule = new Contributions.TokenRule();
		rule.setId("code.rule");
		// nanoTime makes the history id differ from every other history in the run.
		AnalysisHistory history = new AnalysisHistory("other", "other" + System.nanoTime());
		for (AbstractAnalysisElement owner : List.of(provider, category)) {
			// Anonymous category subclasses go under both the provider and the category, and
			// provider.analyze must not run them as rules.
			owner.addOwnedElement(new AbstractAnalysisCategory() {
			});
		}
		provider.addOwnedElement(category);
		category.addOwnedElement(rule);
		// get(0) picks each anonymous category because it was added before the other owned
		// element.
		for (AbstractAnalysisElement element : List.of(provider, provider.getOwnedElements().get(0), category, category.getOwnedElements().get(0), rule)) {
			history.addAnalysisElement(element, new AnalysisHistoryElement(null));
		}
		Contributions.EVENTS.clear();
		// Only code.rule records an event, so only the rule is run.
		provider.analyze(new NullProgressMonitor(), history);
		assertEquals(List.of("code.rule"), Contributions.EVENTS);
	}

	@Test
	void includedAndExcludedResources() {
		AnalysisProviderManager manager = AnalysisProviderManager.getInstance();
		String p = "/" + project.getName();
		try {
			manager.setExcludedResources(List.of("skip", "d.log"));
			assertEquals(List.of(p + "/a.txt:2", p + "/sub/b.txt:1"), found(synchronous(SELECTED), "test.rule.todo"));
			manager.setExcludedResources(null);
			manager.setIncludedResources(List.of(".log"));
			assertEquals(List.of(p + "/d.log:1"), found(synchronous(SELECTED), "test.rule.todo"));
		} finally {
			// Resetting includes in finally keeps later runs scanning all files.
			manager.setIncludedResources(null);
		}
	}

	@Test
	void analyzeRunsAsJobsUnlessBusy() {
		AnalysisProviderManager manager = AnalysisProviderManager.getInstance();
		AnalysisHistory history = run(h -> manager.analyze(h, List.of(project)), SELECTED);
		// These counts are read right after analyze returns, so they rely on the jobs having
		// finished by then.
		assertEquals(4, found(history, "test.rule.todo").size());
		assertEquals(1, found(history, "test.rule.fixme").size());
		assertFalse(history.isBusy());

		AnalysisHistory busy = run(h -> {
			// A history already marked busy is skipped: no results and no events, not even from
			// collectors.
			h.setBusy(true);
			manager.analyze(h, List.of(project));
		}, SELECTED);
		assertTrue(busy.getResults().isEmpty());
		assertEquals(List.of(), Contributions.EVENTS);
	}

	@Test
	void dataCollectorsRunFirstInDependencyOrder() {
		// Two rounds show that the collectors run again, in the same order, when the same manager
		// analyzes a second time.
		for (int round = 0; round < 2; round++) {
			synchronous(SELECTED);
			List<String> collected = events("collect");
			// Events 0 and 1 are the two pre events, 2 to 6 are the five collector runs, and event
			// 7 is the first rule.
			assertEquals(collected, Contributions.EVENTS.subList(2, 7));
			assertEquals("test.rule.fixme", Contributions.EVENTS.get(7));
			assertEquals(List.of("A read test.collector.B=Count[files=5]", "B", "C", "K child test.collector.L",
					"L read test.collector.K=Count[files=5]"), collected.stream().map(e -> e.substring(23)).sorted().toList());
			// A reads B's data, so B must run first; L reads K, which lists L as its child, so K
			// runs before L.
			assertTrue(collected.indexOf("collect test.collector.B") < collected.indexOf("collect test.collector.A read test.collector.B=Count[files=5]"));
			assertTrue(collected.indexOf("collect test.collector.K child test.collector.L") < collected.indexOf("collect test.collector.L read test.collector.K=Count[files=5]"));
		}
	}

	@Test
	void collectorsInACycleDoNotRun() {
		List<IStatus> log = TestSupport.log(() -> synchronous("test.provider", "test.category.default", "test.rule.cycle"));
		// Only the provider's collector C runs; the collectors in the cycle do not.
		assertEquals(List.of("collect test.collector.C"), events("collect"));
		IStatus warning = log.stream().filter(s -> s.getSeverity() == IStatus.WARNING).findFirst().orElseThrow();
		// The warning names both X and Y.
		assertTrue(warning.getMessage().contains("test.collector.X") && warning.getMessage().contains("test.collector.Y"), warning.getMessage());
	}
}

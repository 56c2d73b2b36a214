/*
 * Defines the classes the test bundle contributes: a provider, categories, rules, a quick fix, a
 * viewer, a writer, and data collectors. Each records what it does in the shared EVENTS list,
 * which the tests clear and read to check ordering. HOLD lets a test block a collector mid-run.
 * TokenRule produces the code review results. Collectors publish Count data through their manager,
 * which collectors that require them read when they record.
 */
package com.ibm.rsaz.analysis.core.tests;

import com.ibm.common.components.staticanalysis.core.results.importers.ISAImportResult;
import com.ibm.rsaz.analysis.core.category.DefaultAnalysisCategory;
import com.ibm.rsaz.analysis.core.data.AbstractDataCollector;
import com.ibm.rsaz.analysis.core.data.AbstractLeafDataCollector;
import com.ibm.rsaz.analysis.core.data.AnalysisData;
import com.ibm.rsaz.analysis.core.data.AnalysisDataCollectorsManager;
import com.ibm.rsaz.analysis.core.data.DataCollector;
import com.ibm.rsaz.analysis.core.element.AnalysisParameter;
import com.ibm.rsaz.analysis.core.history.AnalysisHistory;
import com.ibm.rsaz.analysis.core.provider.AbstractAnalysisProvider;
import com.ibm.rsaz.analysis.core.provider.converter.AbstractSAProviderConverter;
import com.ibm.rsaz.analysis.core.quickfix.AbstractAnalysisQuickFix;
import com.ibm.rsaz.analysis.core.reporting.IAnalysisWriter;
import com.ibm.rsaz.analysis.core.result.AbstractAnalysisResult;
import com.ibm.rsaz.analysis.core.result.BasicCodeReviewResult;
import com.ibm.rsaz.analysis.core.rule.AbstractAnalysisRule;
import com.ibm.rsaz.analysis.core.rule.AbstractLeafRule;
import com.ibm.rsaz.analysis.core.rule.RuleComposite;
import com.ibm.rsaz.analysis.core.viewer.IAnalysisViewer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * The classes that the test bundle contributes through the core's extension points.
 */
public class Contributions {

	/** What the contributions did, in order */
	public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

	/** A provider whose SA converter adds its visible result count. */
	public static class TestProvider extends AbstractAnalysisProvider {
		public TestProvider() {
			// The protected saConverter field is set here; the converter stores the result count
			// of the provider's history element under "<providerId>.results".
			saConverter = new AbstractSAProviderConverter() {
				@Override
				public void convertSAProvider(AnalysisHistory history, AbstractAnalysisProvider provider, ISAImportResult result) {
					result.setProperty(provider.getId() + ".results", history.countHistoryResults(history.getHistoryElement(provider)).getResultCount());
				}
			};
		}
	}

	public static class TestCategory extends DefaultAnalysisCategory {
	}

	/** Reports each line of the analyzed files that holds its TOKEN parameter. */
	public static class TokenRule extends AbstractAnalysisRule {
		@Override
		public void analyze(AnalysisHistory history) {
			// Recorded before any work, so the event appears even when the rule finds nothing.
			EVENTS.add(getId());
			AnalysisParameter token = getParameter("TOKEN");
			// With no TOKEN parameter the loop runs over an empty list, and getProvider is only
			// called when TOKEN is present.
			for (IResource resource : token == null ? List.<IResource>of() : getProvider().getResources()) {
				// Each resource is cast to IFile, so the provider's resources must all be files;
				// the stream is closed by try-with-resources.
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(((IFile) resource).getContents(), StandardCharsets.UTF_8))) {
					int n = 0;
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						n++;
						// contains matches anywhere in the line, so a line holding the token twice
						// still yields one result.
						if (line.contains(token.getValue())) {
							history.addResult(this, new BasicCodeReviewResult(resource.getName(), n, line.indexOf(token.getValue()),
									token.getValue().length(), resource, this, history.getHistoryId(), true));
						}
					}
				} catch (Exception e) {
					// Any read failure stops the rule by rethrowing it unchecked.
					throw new IllegalStateException(e);
				}
			}
		}

		@Override
		public void preAnalyze(AnalysisHistory history) {
			// The pre and post events let the tests check that every rule's pre step runs before
			// any analyze, and every post step after.
			EVENTS.add("pre " + getId());
		}

		@Override
		public void postAnalyze(AnalysisHistory history) {
			EVENTS.add("post " + getId());
		}
	}

	/** A composite rule: its results are its leaf rules' results. */
	public static class CompositeRule extends TokenRule implements RuleComposite {
		/**
		 * Public so that the tree test can check which leaf rules were attached.
		 */
		public final Set<AbstractLeafRule> children = new HashSet<>();

		@Override
		public Set<AbstractAnalysisResult> getResults(AnalysisHistory history) {
			Set<AbstractAnalysisResult> results = new HashSet<>();
			for (AbstractLeafRule leaf : children) {
				results.addAll(history.getResults(leaf));
			}
			return results;
		}

		@Override
		public void addChildren(Set<AbstractLeafRule> leafs) {
			// Successive calls accumulate; the set drops a leaf given twice.
			children.addAll(leafs);
		}
	}

	public static class LeafRule extends AbstractLeafRule {
		/**
		 * Finds nothing; it exists only to be attached to its composite.
		 */
		@Override
		public void analyze(AnalysisHistory history) {
		}
	}

	public static class TestQuickFix extends AbstractAnalysisQuickFix {
	}

	public static class TestViewer implements IAnalysisViewer {
	}

	public static class TestWriter implements IAnalysisWriter {
		/**
		 * Public so that the tree test can read the values the setters received from the
		 * contribution.
		 */
		public String id, label, description;

		public void setId(String value) {
			id = value;
		}

		public void setDescription(String value) {
			description = value;
		}

		public void setLabel(String value) {
			label = value;
		}
	}

	/** The number of files a collector saw. */
	public record Count(int files) implements AnalysisData {
	}

	/** While set, a collector counts down its first latch and waits for its second */
	public static volatile CountDownLatch[] HOLD;

	/** Records its run, its children and what its required collectors published; publishes its file count. */
	public static class RecordingCollector extends AbstractDataCollector {
		@Override
		public void collectData(IProgressMonitor monitor) {
			// HOLD is read once into a local so that a test clearing it mid-run cannot change this
			// run's latches.
			CountDownLatch[] hold = HOLD;
			if (hold != null) {
				hold[0].countDown();
				try {
					hold[1].await();
				} catch (InterruptedException e) {
					// Restores the interrupt flag that await cleared when it threw.
					Thread.currentThread().interrupt();
				}
			}
			if (monitor.isCanceled()) {
				// A canceled monitor stops the collector before it records or publishes anything.
				throw new OperationCanceledException();
			}
			record(this, getManager());
		}

		static void record(AbstractDataCollector collector, AnalysisDataCollectorsManager manager) {
			// Builds "collect <id>", then " read <id>=<data>" for each required collector in
			// sorted order, then " child <id>" for each child.
			StringBuilder event = new StringBuilder("collect " + collector.getID());
			// The TreeSet sorts the required ids so the event text does not depend on set order.
			for (String required : new java.util.TreeSet<>(collector.getRequiredCollectorsID())) {
				event.append(" read ").append(required).append('=').append(manager.getCollectorData(required));
			}
			for (DataCollector child : collector.getChildren()) {
				event.append(" child ").append(child.getID());
			}
			EVENTS.add(event.toString());
			// Data is published after recording, so a collector that requires this one sees it
			// only if it runs later.
			manager.addCollectorData(collector.getID(), new Count(manager.getAllArtifacts().size()));
		}
	}

	public static class LeafCollector extends AbstractLeafDataCollector {
		@Override
		public void collectData(IProgressMonitor monitor) {
			// Records directly, with no HOLD wait and no cancel check.
			RecordingCollector.record(this, getManager());
		}
	}
}

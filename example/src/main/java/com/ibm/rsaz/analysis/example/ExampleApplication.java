/*
 * Runs one headless analysis of the folder named by the first argument. The folder is made a
 * workspace project, and a history is built that holds copies of the example provider's element
 * tree. The manager analyzes the project, then each result is printed by label with its marker
 * type and line, followed by the visible and invisible counts. All histories are then exported
 * into the folder named by the second argument. Finally the project is removed while the folder's
 * files stay in place. The history must be registered and filled before analyze runs, and the
 * project must exist and be open first.
 */
package com.ibm.rsaz.analysis.example;

import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;
import com.ibm.rsaz.analysis.core.history.AnalysisHistory;
import com.ibm.rsaz.analysis.core.history.AnalysisHistoryElement;
import com.ibm.rsaz.analysis.core.history.AnalysisHistoryFactory;
import com.ibm.rsaz.analysis.core.internal.history.exporter.SAAnalysisHistoryExporter;
import com.ibm.rsaz.analysis.core.manager.AnalysisProviderManager;
import com.ibm.rsaz.analysis.core.result.AbstractAnalysisResult;
import com.ibm.rsaz.analysis.core.result.BasicCodeReviewResult;

import java.io.File;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * Analyzes a folder with the example provider, prints the results and exports them:
 * arguments FOLDER EXPORT_FOLDER.
 */
public class ExampleApplication implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		// Two arguments are expected; with fewer, args[0] or args[1] throws
		// ArrayIndexOutOfBoundsException.
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		File folder = new File(args[0]).getAbsoluteFile();
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// The project is named after the folder's last path segment, and its location is set to
		// the folder itself, so the existing files are analyzed where they are.
		IProjectDescription description = workspace.newProjectDescription(folder.getName());
		description.setLocation(new Path(folder.getPath()));
		IProject project = workspace.getRoot().getProject(folder.getName());
		project.create(description, null);
		project.open(null);

		AnalysisProviderManager manager = AnalysisProviderManager.getInstance();
		AnalysisHistory history = new AnalysisHistory("example");
		// A null owner makes the provider's copy the root of the chain that the result counts
		// climb.
		select(history, manager.getAnalysisElement("example.provider"), null);
		AnalysisHistoryFactory.instance().addHistory(history);
		manager.analyze(history, List.<IResource>of(project));

		// Sorting by label keeps the printed order stable whatever order the rules added their
		// results in.
		for (AbstractAnalysisResult result : history.getResults().stream().sorted(Comparator.comparing(AbstractAnalysisResult::getLabel)).toList()) {
			// The cast expects every result to be a BasicCodeReviewResult, which is what TokenRule
			// adds.
			BasicCodeReviewResult found = (BasicCodeReviewResult) result;
			System.out.println(found.getLabel() + " [" + found.getMarker().getType() + " line " + found.getMarker().getAttribute("lineNumber") + "]");
		}
		AnalysisHistory.AnalysisHistoryResultTracker counts = history.countHistoryResults();
		System.out.println("results: " + counts.getResultCount() + " visible, " + counts.getInvisibleResultCount() + " invisible");

		File exportFolder = new File(args[1]).getAbsoluteFile();
		exportFolder.mkdirs();
		SAAnalysisHistoryExporter.getInstance().exportAllHistories(exportFolder.getPath());
		for (File file : exportFolder.listFiles()) {
			System.out.println("exported: " + file);
		}
		// NEVER_DELETE_PROJECT_CONTENT removes only the workspace's project entry, so the analyzed
		// folder keeps its files.
		project.delete(IResource.NEVER_DELETE_PROJECT_CONTENT | IResource.FORCE, null);
		workspace.save(true, null);
		return IApplication.EXIT_OK;
	}

	/** Adds an element and everything below it to the history, each with its owner's copy. */
	private static void select(AnalysisHistory history, AbstractAnalysisElement element, AnalysisHistoryElement owner) {
		// Each copy points at its owner's copy, so a result counted on a rule is also counted on
		// its category and provider.
		AnalysisHistoryElement copy = new AnalysisHistoryElement(owner);
		history.addAnalysisElement(element, copy);
		for (AbstractAnalysisElement child : element.getOwnedElements()) {
			select(history, child, copy);
		}
	}

	@Override
	public void stop() {
	}
}

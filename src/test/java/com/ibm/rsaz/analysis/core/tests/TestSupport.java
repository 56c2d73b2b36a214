package com.ibm.rsaz.analysis.core.tests;

import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;
import com.ibm.rsaz.analysis.core.history.AnalysisHistory;
import com.ibm.rsaz.analysis.core.history.AnalysisHistoryElement;
import com.ibm.rsaz.analysis.core.history.AnalysisHistoryFactory;
import com.ibm.rsaz.analysis.core.manager.AnalysisProviderManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

/**
 * What the tests share: histories of selected elements, workspace projects, the log.
 */
final class TestSupport {

	private TestSupport() {
	}

	/** A registered history holding the elements of the tree with the given ids, each with its owner's copy. */
	static AnalysisHistory history(String name, String... ids) {
		// The nanoTime suffix keeps histories made under the same name apart.
		AnalysisHistory history = new AnalysisHistory(name, name + System.nanoTime());
		for (AbstractAnalysisElement provider : AnalysisProviderManager.getInstance().getOwnedElements()) {
			select(history, provider, null, Set.of(ids));
		}
		AnalysisHistoryFactory.instance().addHistory(history);
		return history;
	}

	/**
	 * Descends only below a selected element, so a listed id under an unlisted parent is skipped.
	 */
	static void select(AnalysisHistory history, AbstractAnalysisElement element, AnalysisHistoryElement owner, Set<String> ids) {
		if (ids.contains(element.getId())) {
			AnalysisHistoryElement copy = new AnalysisHistoryElement(owner);
			history.addAnalysisElement(element, copy);
			for (AbstractAnalysisElement child : element.getOwnedElements()) {
				select(history, child, copy, ids);
			}
		}
	}

	/** A workspace project on a folder holding the given files (name, content, name, content ...). */
	static IProject project(Path folder, String... files) throws Exception {
		// Files come in name/content pairs; an odd count throws on the last name after the rest
		// are written.
		for (int i = 0; i < files.length; i += 2) {
			Path file = folder.resolve(files[i]);
			Files.createDirectories(file.getParent());
			Files.writeString(file, files[i + 1]);
		}
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		String name = folder.getFileName().toString();
		IProjectDescription description = workspace.newProjectDescription(name);
		// Puts the project on the given folder rather than under the workspace root.
		description.setLocation(new org.eclipse.core.runtime.Path(folder.toString()));
		IProject project = workspace.getRoot().getProject(name);
		project.create(description, null);
		project.open(null);
		return project;
	}

	/** Deletes a project, not its folder. */
	static void delete(IProject project) throws Exception {
		// FORCE deletes even when the workspace is out of sync with the disk.
		project.delete(IResource.NEVER_DELETE_PROJECT_CONTENT | IResource.FORCE, null);
	}

	/** The messages that the core logged while the action ran. */
	static List<IStatus> log(Runnable action) {
		List<IStatus> entries = new ArrayList<>();
		// Catches every entry logged while registered, whatever the plugin.
		ILogListener listener = (status, plugin) -> entries.add(status);
		Platform.addLogListener(listener);
		try {
			action.run();
		} finally {
			// Removed even when the action throws, so later logging never reaches this list.
			Platform.removeLogListener(listener);
		}
		return entries;
	}
}

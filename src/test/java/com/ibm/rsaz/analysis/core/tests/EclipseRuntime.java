/*
 * Starts an Equinox framework inside the JUnit JVM and shuts it down once, when the whole run
 * ends. beforeAll keeps one instance in the root context's global store, so start runs once
 * however many test classes use the extension, and JUnit calls close when that root store closes.
 * start wipes the runtime folder and launches the framework with every bundle that bundles finds
 * on the class path. It then starts Declarative Services and, after it, every other bundle, with
 * each bundle's wired providers started before it.
 */
package com.ibm.rsaz.analysis.core.tests;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;

/**
 * JUnit extension: starts Equinox once in the test JVM, with every bundle of the test
 * class path (the core in target/classes, the test bundle in target/test-classes), and
 * shuts it down when the whole run ends.
 */
public class EclipseRuntime implements BeforeAllCallback, ExtensionContext.Store.CloseableResource {

	@Override
	public void beforeAll(ExtensionContext context) {
		// The key is the class name in the root store, so the lambda runs only for the first test
		// class. Its return value is closed as a CloseableResource at the end of the run.
		context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).getOrComputeIfAbsent(EclipseRuntime.class.getName(), k -> {
			try {
				start();
			} catch (Exception e) {
				// The compute lambda cannot throw checked exceptions, so a failed launch surfaces
				// as an unchecked one.
				throw new IllegalStateException(e);
			}
			return this;
		});
	}

	private static void start() throws Exception {
		// Resolved against the working directory, so every run uses the same folder under target.
		Path root = Path.of("target/eclipse-runtime").toAbsolutePath();
		if (Files.exists(root)) {
			try (var walk = Files.walk(root)) {
				// Reverse order deletes the entries inside a directory before the directory
				// itself. File.delete fails on a non-empty directory.
				walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		Map<String, String> p = new HashMap<>();
		p.put("osgi.install.area", root.resolve("install").toUri().toString());
		p.put("osgi.configuration.area", root.resolve("configuration").toUri().toString());
		p.put("osgi.instance.area", root.resolve("workspace").toUri().toString());
		p.put("osgi.user.area", root.resolve("user").toUri().toString());
		p.put("osgi.clean", "true");
		// With noShutdown the framework keeps running after startup returns, and with ignoreApp no
		// application is launched.
		p.put("osgi.noShutdown", "true");
		p.put("eclipse.ignoreApp", "true");
		p.put("eclipse.consoleLog", "true");
		p.put("osgi.parentClassloader", "app");
		// With boot delegation "*" and the application loader as parent, bundles load classes from
		// the test class path first, including JUnit and the test code.
		p.put("org.osgi.framework.bootdelegation", "*");
		// Each entry is a "reference:" URL, so Equinox installs the bundle from where it is and
		// does not copy it.
		p.put("osgi.bundles", String.join(",", bundles()));
		EclipseStarter.setInitialProperties(p);
		EclipseStarter.startup(new String[0], null);
		BundleContext context = EclipseStarter.getSystemBundleContext();
		// Shared by both loops so each bundle is visited once, and Declarative Services is not
		// started a second time.
		Set<Bundle> started = new HashSet<>();
		// Declarative Services first: the workspace needs its components
		for (Bundle b : context.getBundles()) {
			if ("org.apache.felix.scr".equals(b.getSymbolicName())) {
				startDeep(b, started);
			}
		}
		for (Bundle b : context.getBundles()) {
			startDeep(b, started);
		}
	}

	/** Starts a bundle after the bundles it is wired to: lazy activation never fires under boot delegation. */
	private static void startDeep(Bundle b, Set<Bundle> started) throws Exception {
		// A bundle already in the set ends the recursion, which also stops cycles among wires.
		// Bundle 0 is the system bundle, which is already active.
		if (!started.add(b) || b.getBundleId() == 0) {
			return;
		}
		BundleWiring wiring = b.adapt(BundleWiring.class);
		// adapt returns null for a bundle that is not resolved, and such a bundle cannot be
		// started.
		if (wiring == null) {
			throw new IllegalStateException("not resolved: " + b);
		}
		// Fragments cannot be started; they attach to their host.
		if ((wiring.getRevision().getTypes() & BundleRevision.TYPE_FRAGMENT) != 0) {
			return;
		}
		// A null namespace returns wires of every namespace, so package and bundle providers both
		// start first.
		for (BundleWire wire : wiring.getRequiredWires(null)) {
			startDeep(wire.getProvider().getBundle(), started);
		}
		// START_TRANSIENT without the activation-policy flag starts the bundle now, ignoring lazy
		// activation, and does not record it for the next launch.
		b.start(Bundle.START_TRANSIENT);
	}

	@Override
	public void close() throws Exception {
		// Saves the workspace before the framework stops so the resources plug-in writes out its
		// state.
		ResourcesPlugin.getWorkspace().save(true, null);
		EclipseStarter.shutdown();
	}

	/** Every entry of the test class path whose manifest names a bundle, but the framework and JUnit. */
	private static List<String> bundles() throws Exception {
		// Directories on the class path are read through META-INF/MANIFEST.MF, and jars through
		// JarFile. Entries that are neither, or that have no manifest, leave mf null and are
		// skipped.
		List<String> out = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File f = new File(entry);
			Manifest mf = null;
			if (new File(f, "META-INF/MANIFEST.MF").isFile()) {
				try (var in = Files.newInputStream(f.toPath().resolve("META-INF/MANIFEST.MF"))) {
					mf = new Manifest(in);
				}
			} else if (f.isFile()) {
				try (JarFile jar = new JarFile(f)) {
					mf = jar.getManifest();
				}
			}
			String name = mf == null ? null : mf.getMainAttributes().getValue("Bundle-SymbolicName");
			// Bundle-SymbolicName may carry directives after ';', so the framework's own entry is
			// matched with and without them.
			if (name != null && !name.startsWith("org.eclipse.osgi;") && !name.equals("org.eclipse.osgi")
					&& !name.startsWith("junit") && !name.startsWith("org.junit") && !name.startsWith("org.opentest4j")
					&& !name.startsWith("org.apiguardian")) {
				out.add("reference:" + f.toURI());
			}
		}
		return out;
	}
}

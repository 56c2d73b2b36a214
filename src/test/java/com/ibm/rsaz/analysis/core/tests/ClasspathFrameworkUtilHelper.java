package com.ibm.rsaz.analysis.core.tests;

import java.io.File;
import java.net.URI;
import java.security.CodeSource;
import java.util.Optional;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * With boot delegation every class comes from the application class loader: maps a class's
 * code source (a jar or a classes folder) to the bundle installed from it, so that
 * FrameworkUtil.getBundle(Class) answers.
 */
public class ClasspathFrameworkUtilHelper implements FrameworkUtilHelper {

	@Override
	public Optional<Bundle> getBundle(Class<?> c) {
		BundleContext context = EclipseStarter.getSystemBundleContext();
		CodeSource source = c.getProtectionDomain().getCodeSource();
		// Before the framework has started, or for classes with no code source (such as JDK
		// classes), no bundle can match.
		if (context == null || source == null || source.getLocation() == null) {
			return Optional.empty();
		}
		String path = canonical(source.getLocation().toString());
		for (Bundle bundle : context.getBundles()) {
			// EclipseRuntime installs bundles as "reference:file:..." and the framework may prefix
			// initial bundles with "initial@". Both prefixes are stripped so that only the file
			// URL is compared.
			String location = bundle.getLocation().replaceFirst("^initial@", "").replaceFirst("^reference:", "");
			if (location.startsWith("file:") && !new File(location.substring(5)).isAbsolute()) {
				// EclipseStarter keeps initial bundles relative to the install area
				location = new File(new File(URI.create(context.getProperty("osgi.install.area"))), location.substring(5)).toURI().toString();
			}
			// Both sides are canonicalized, so a folder URL with or without a trailing slash, or
			// reached through a link, still matches.
			if (location.startsWith("file:") && path.equals(canonical(location))) {
				return Optional.of(bundle);
			}
		}
		return Optional.empty();
	}

	private static String canonical(String fileUrl) {
		try {
			// URI.create rejects raw spaces, which can appear in location strings.
			return new File(URI.create(fileUrl.replace(" ", "%20"))).getCanonicalPath();
		} catch (Exception e) {
			// A location that is not a file URI is compared as plain text.
			return fileUrl;
		}
	}
}

package com.prirovio.precompile.less;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts Equinox from the class path with a new workspace, the Eclipse core bundles and the
 * plug-in. Every class has one copy, on the application class loader; the system bundle exports
 * what the plug-in imports from the other jars. As a FrameworkUtilHelper it maps a class to the
 * bundle installed from its jar.
 */
public class EclipseRuntime implements FrameworkUtilHelper {

	private static BundleContext context;

	public static synchronized void start() throws Exception {
		if (context != null) {
			return;
		}
		File plugin = new File("target/classes").getAbsoluteFile();
		Manifest manifest = new Manifest(new FileInputStream(new File(plugin, "META-INF/MANIFEST.MF")));
		Path tmp = Files.createTempDirectory("eclipse");
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				"org.osgi.framework.storage", tmp.resolve("osgi").toString(),
				"osgi.instance.area", tmp.resolve("workspace").toUri().toString(),
				"osgi.parentClassloader", "app",
				"org.osgi.framework.bootdelegation", "*",
				"org.osgi.framework.system.packages.extra", manifest.getMainAttributes().getValue("Import-Package")));
		framework.start();
		context = framework.getBundleContext();
		List<Bundle> bundles = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			try (JarFile jar = entry.endsWith(".jar") ? new JarFile(entry) : null) {
				String name = jar == null || jar.getManifest() == null ? null
						: jar.getManifest().getMainAttributes().getValue("Bundle-SymbolicName");
				if (String.valueOf(name).matches("(org\\.eclipse\\.(core|equinox)|org\\.osgi|org\\.apache\\.felix\\.scr)\\b.*")) {
					bundles.add(context.installBundle("reference:" + new File(entry).toURI()));
				}
			}
		}
		// The workspace needs the runtime and the preference service started first, the plug-in the workspace.
		bundles.sort(Comparator.comparing(bundle -> "org.eclipse.core.resources".equals(bundle.getSymbolicName())));
		bundles.add(context.installBundle("reference:" + plugin.toURI()));
		for (Bundle bundle : bundles) {
			bundle.start();
		}
	}

	@Override
	public Optional<Bundle> getBundle(Class<?> type) {
		CodeSource source = type.getProtectionDomain().getCodeSource();
		return Optional.ofNullable(context == null || source == null ? null : context.getBundle("reference:" + source.getLocation()));
	}
}

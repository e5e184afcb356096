package com.prirovio.precompile.less;

import com.prirovio.precompile.less.preferences.LessPreferencePage;

import java.io.*;
import java.nio.file.Files;
import java.security.CodeSource;
import java.util.*;
import java.util.jar.*;

import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.*;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.*;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.*;

/**
 * Does Eclipse's part: runs Equinox with the core bundles and the plug-in, every class on the class
 * path. The system bundle exports what the plug-in imports from other jars; as a
 * FrameworkUtilHelper this maps a class to the bundle of its jar.
 */
public class EclipseRuntime implements FrameworkUtilHelper {

	private static BundleContext context;

	/** Starts the runtime and opens a workspace project on the folder. */
	public static IProject open(File folder) throws Exception {
		String tmp = Files.createTempDirectory("eclipse").toString();
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				"org.osgi.framework.storage", tmp,
				"osgi.instance.area", tmp + "/workspace",
				"osgi.parentClassloader", "app",
				"org.osgi.framework.bootdelegation", "*",
				"org.osgi.framework.system.packages.extra",
				new Manifest(new FileInputStream("META-INF/MANIFEST.MF")).getMainAttributes().getValue("Import-Package")));
		framework.start();
		context = framework.getBundleContext();
		List<Bundle> bundles = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			try (JarFile jar = entry.endsWith(".jar") ? new JarFile(entry) : null) {
				if (jar != null && jar.getManifest() != null && String.valueOf(jar.getManifest().getMainAttributes()
						.getValue("Bundle-SymbolicName")).matches("(org\\.eclipse\\.(core|equinox)|org\\.osgi|org\\.apache\\.felix\\.scr)\\b.*")) {
					bundles.add(context.installBundle("reference:" + new File(entry).toURI()));
				}
			}
		}
		// The workspace needs the runtime and the preference service started first.
		bundles.sort(Comparator.comparing(bundle -> "org.eclipse.core.resources".equals(bundle.getSymbolicName())));
		bundles.add(context.installBundle("reference:" + new File("target/classes").toURI()));
		for (Bundle bundle : bundles) {
			bundle.start();
		}
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProjectDescription description = workspace.newProjectDescription("less");
		description.setLocation(new Path(folder.getAbsolutePath()));
		IProject project = workspace.getRoot().getProject("less");
		project.create(description, null);
		project.open(null);
		return project;
	}

	@Override
	public Optional<Bundle> getBundle(Class<?> type) {
		CodeSource source = type.getProtectionDomain().getCodeSource();
		return Optional.ofNullable(context == null || source == null ? null : context.getBundle("reference:" + source.getLocation()));
	}

	/** The example: works on the folder given, printing problems, until the preference page is closed. */
	public static void main(String[] args) throws Exception {
		IProject project = open(new File(args[0]));
		project.getWorkspace().addResourceChangeListener(event -> {
			for (IMarkerDelta marker : event.findMarkerDeltas(IMarker.PROBLEM, false)) {
				if (marker.getKind() == IResourceDelta.ADDED) {
					System.out.println(marker.getResource().getName() + ":" + marker.getAttribute(IMarker.LINE_NUMBER, 0)
							+ ": " + marker.getAttribute(IMarker.MESSAGE, ""));
				}
			}
		}, IResourceChangeEvent.POST_CHANGE);
		LessPreferencePage page = new LessPreferencePage();
		page.init(null);
		page.setTitle("Less");
		PreferenceManager manager = new PreferenceManager();
		manager.addToRoot(new PreferenceNode("less", page));
		PreferenceDialog dialog = new PreferenceDialog(null, manager);
		dialog.open();
		while (dialog.getShell() != null) {
			if (!Display.getCurrent().readAndDispatch()) {
				// As Eclipse does when an editor saves a file.
				project.refreshLocal(IProject.DEPTH_INFINITE, null);
				Display.getCurrent().timerExec(1000, () -> { });
				Display.getCurrent().sleep();
			}
		}
		System.exit(0);
	}
}

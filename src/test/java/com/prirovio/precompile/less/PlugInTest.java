/*
 * Boots an OSGi framework in-process with the Eclipse core bundles found on the class path plus
 * this plug-in's own classes, then creates a project over a folder. open must run first, since it
 * fills the static context and project that every helper and test uses. Tests save files through
 * the workspace, wait until the job manager is idle, and then check the generated CSS, the problem
 * markers and the stored preferences. main shows the preference page over a chosen folder instead.
 */
package com.prirovio.precompile.less;

import static com.prirovio.precompile.less.preferences.ILessPreferencesConstants.*;
import static org.junit.Assert.*;

import com.prirovio.precompile.less.preferences.LessPreferencePage;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.jar.*;

import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.*;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.*;
import org.osgi.framework.*;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.*;

/**
 * Runs the plug-in in Equinox with every class on the class path; the system bundle exports what
 * it imports from other jars.
 */
public class PlugInTest implements FrameworkUtilHelper {

	private static BundleContext context;
	private static IProject project;

	private static void open(File folder) throws Exception {
		String tmp = Files.createTempDirectory("eclipse").toString();
		// Storage and instance area share one fresh temp directory; the app parent loader and boot
		// delegation of every package let bundles load classes from the class path.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				"org.osgi.framework.storage", tmp,
				"osgi.instance.area", tmp,
				"osgi.parentClassloader", "app",
				"org.osgi.framework.bootdelegation", "*",
				"org.osgi.framework.system.packages.extra",
				new Manifest(new FileInputStream("target/classes/META-INF/MANIFEST.MF")).getMainAttributes().getValue("Import-Package")));
		framework.start();
		context = framework.getBundleContext();
		var bundles = new ArrayList<Bundle>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			// A null resource is allowed in try-with-resources and is simply not closed, so
			// directory entries fall through.
			try (JarFile jar = entry.endsWith(".jar") ? new JarFile(entry) : null) {
				// String.valueOf turns a missing symbolic name into "null", which fails the match
				// instead of throwing.
				if (jar != null && String.valueOf(jar.getManifest().getMainAttributes()
						.getValue("Bundle-SymbolicName")).matches("org\\.(eclipse\\.(core|equinox)|osgi|apache\\.felix\\.scr)\\b.*")) {
					bundles.add(context.installBundle("reference:" + new File(entry).toURI()));
				}
			}
		}
		// The workspace needs the runtime and preferences started first.
		bundles.sort(Comparator.comparing(bundle -> "org.eclipse.core.resources".equals(bundle.getSymbolicName())));
		// The plug-in is installed after sorting so it starts last, once the workspace is up.
		bundles.add(context.installBundle("reference:" + new File("target/classes").toURI()));
		for (Bundle bundle : bundles) {
			bundle.start();
		}
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("less");
		IProjectDescription description = project.getWorkspace().newProjectDescription("less");
		// The project lives directly over the given folder, so files written there appear in it.
		description.setLocationURI(folder.toURI());
		project.create(description, null);
		project.open(null);
	}

	/** Finds the bundle installed from a class's jar. */
	@Override
	public Optional<Bundle> getBundle(Class<?> type) {
		// Classes without a code source give empty; otherwise the lookup succeeds only when the
		// location string equals the one used at install.
		return Optional.ofNullable(type.getProtectionDomain().getCodeSource())
				.map(source -> context.getBundle("reference:" + source.getLocation()));
	}

	/** The example: Eclipse's part for the folder given, until the preference page is closed. */
	public static void main(String[] args) throws Exception {
		open(new File(args[0]));
		// Prints each newly added problem marker as name:line: message, with 0 and empty as
		// fallbacks.
		project.getWorkspace().addResourceChangeListener(event -> {
			for (IMarkerDelta marker : event.findMarkerDeltas(IMarker.PROBLEM, false)) {
				if (marker.getKind() == IResourceDelta.ADDED) {
					System.out.println(marker.getResource().getName() + ":" + marker.getAttribute(IMarker.LINE_NUMBER, 0)
							+ ": " + marker.getAttribute(IMarker.MESSAGE, ""));
				}
			}
		});
		LessPreferencePage page = new LessPreferencePage();
		page.init(null);
		page.setTitle("Less");
		PreferenceManager manager = new PreferenceManager();
		manager.addToRoot(new PreferenceNode("less", page));
		PreferenceDialog dialog = new PreferenceDialog(null, manager);
		dialog.setBlockOnOpen(false);
		dialog.open();
		// The shell becomes null once the dialog closes, which ends the loop.
		while (dialog.getShell() != null) {
			if (!Display.getCurrent().readAndDispatch()) {
				// As Eclipse does when an editor saves.
				project.refreshLocal(IProject.DEPTH_INFINITE, null);
				// The empty timer wakes the sleep below, so the refresh repeats about once a
				// second while idle.
				Display.getCurrent().timerExec(1000, () -> { });
				Display.getCurrent().sleep();
			}
		}
		System.exit(0);
	}

	@BeforeClass
	public static void start() throws Exception {
		open(Files.createTempDirectory("less").toFile());
	}

	private static IFile save(String name, String text) throws Exception {
		IFile file = project.getFile(name);
		ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes());
		if (file.exists()) {
			// Force true writes even if the workspace is out of sync with disk.
			file.setContents(in, true, false, null);
		} else {
			file.create(in, true, null);
		}
		// Blocks until the compile job this change scheduled has finished, so callers see its
		// results.
		idle();
		return file;
	}

	private static void idle() throws InterruptedException {
		// Polls every 10 ms; returns at once when no job is queued or running.
		while (!Job.getJobManager().isIdle()) {
			Thread.sleep(10);
		}
	}

	private static String read(String name) throws Exception {
		return new String(project.getFile(name).getContents().readAllBytes());
	}

	private static boolean exists(String name) {
		return project.getFile(name).exists();
	}

	@Test
	public void savingWritesTheCssAnErrorIsAProblemDeletingDeletesIt() throws Exception {
		IFile less = save("a.less", "@c: red;\na { b { color: @c; } }");
		// Nesting is flattened: "a { b {...} }" becomes the "a b" selector.
		assertTrue(read("a.css").startsWith("a b {\n  color: red;\n}"));
		assertEquals(0, less.findMarkers(IMarker.PROBLEM, false, 0).length);
		IMarker[] markers = save("a.less", "a {}\n\nb {").findMarkers(IMarker.PROBLEM, false, 0);
		assertEquals(3, markers[0].getAttribute(IMarker.LINE_NUMBER));
		assertEquals("no viable alternative at input '<EOF>' in ruleset (which started at 3:1)", markers[0].getAttribute(IMarker.MESSAGE));
		// A failed compile leaves the previous CSS in place.
		assertTrue(read("a.css").startsWith("a b {"));
		// Deleting the source fires a REMOVED delta, whose job deletes a.css.
		less.delete(true, null);
		idle();
		assertFalse(exists("a.css"));
	}

	@Test
	public void aHandWrittenCssIsKept() throws Exception {
		// b.css exists before any compile, so compiled output must go elsewhere.
		save("b.css", "hand");
		save("b.less", "b { color: red; }");
		IFile less = save("b.less", "b { color: blue; }");
		assertEquals("hand", read("b.css"));
		// Output goes to b(1).css, and the second save reuses it rather than making b(2).css.
		assertTrue(read("b(1).css").contains("blue"));
		assertFalse(exists("b(2).css"));
		less.delete(true, null);
		idle();
		// Only the generated b(1).css is removed with the source; the hand-written file stays.
		assertTrue(exists("b.css"));
		assertFalse(exists("b(1).css"));
	}

	@Test
	public void thePageStoresWhatLessCompilerReads() throws Exception {
		LessPreferencePage page = new LessPreferencePage();
		page.init(null);
		page.createControl(new Shell());
		// The page's first child holds the groups; group 0 starts with the auto checkbox and group
		// 1's second child is the suffix field.
		Control[] groups = ((Composite) ((Composite) page.getControl()).getChildren()[0]).getChildren();
		Button auto = (Button) ((Composite) groups[0]).getChildren()[0];
		Text suffix = (Text) ((Composite) groups[1]).getChildren()[1];
		assertTrue(auto.getSelection());
		assertEquals(".css", suffix.getText());
		suffix.setText("");
		// Validation runs on KeyUp, so the event is sent by hand after setText.
		suffix.notifyListeners(SWT.KeyUp, new Event());
		assertFalse(page.isValid());
		assertEquals("生成文件后缀不能为空", page.getErrorMessage());
		auto.setSelection(false);
		suffix.setText(".min.css");
		// Stores auto off and the ".min.css" suffix.
		page.performOk();
		save("n.less", "n { color: red; }");
		// With auto off, saving writes no output.
		assertFalse(exists("n.css"));
		page.getPreferenceStore().setValue(ENABLE_AUTO, true);
		save("x.less", "x { color: red; }");
		// The compiler read the stored suffix: x.less gives x.min.css.
		assertTrue(exists("x.min.css"));
		// Restores ".css" so later tests see the default suffix; auto is already back on.
		page.getPreferenceStore().setToDefault(FILE_EXTENSION);
	}
}

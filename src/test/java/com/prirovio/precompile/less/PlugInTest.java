package com.prirovio.precompile.less;

import static com.prirovio.precompile.less.preferences.ILessPreferencesConstants.*;
import static org.junit.Assert.*;

import com.prirovio.precompile.less.preferences.LessPreferencePage;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;

import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.*;

public class PlugInTest {

	private static IProject project;
	private static IPreferenceStore store;

	@BeforeClass
	public static void start() throws Exception {
		project = EclipseRuntime.open(Files.createTempDirectory("less").toFile());
		store = LessPreCompileActivator.getDefault().getPreferenceStore();
	}

	@After
	public void restoreDefaults() {
		store.setToDefault(ENABLE_AUTO);
		store.setToDefault(FILE_EXTENSION);
	}

	/** Saves as an editor does, then waits for the plug-in's jobs. */
	private static IFile save(String name, String text) throws Exception {
		IFile file = project.getFile(name);
		ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes());
		if (file.exists()) {
			file.setContents(in, true, false, null);
		} else {
			file.create(in, true, null);
		}
		idle();
		return file;
	}

	private static void idle() throws InterruptedException {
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
	public void savingWritesTheCss() throws Exception {
		IFile less = save("a.less", "@c: red;\na { b { color: @c; } }");
		assertTrue(read("a.css").startsWith("a b {\n  color: red;\n}"));
		assertEquals(0, less.findMarkers(IMarker.PROBLEM, false, 0).length);
	}

	@Test
	public void anErrorIsAProblemOnItsLineAndKeepsTheCss() throws Exception {
		save("e.less", "e { color: red; }");
		IMarker[] markers = save("e.less", "e { color: red; }\n\nb {").findMarkers(IMarker.PROBLEM, false, 0);
		assertEquals(1, markers.length);
		assertEquals(3, markers[0].getAttribute(IMarker.LINE_NUMBER));
		assertEquals("no viable alternative at input '<EOF>' in ruleset (which started at 3:1)", markers[0].getAttribute(IMarker.MESSAGE));
		assertTrue(read("e.css").contains("red"));
	}

	@Test
	public void aHandWrittenCssIsKept() throws Exception {
		save("b.css", "hand");
		save("b.less", "b { color: red; }");
		save("b.less", "b { color: blue; }");
		assertEquals("hand", read("b.css"));
		assertTrue(read("b(1).css").contains("blue"));
		assertFalse(exists("b(2).css"));
	}

	@Test
	public void deletingTheLessDeletesOnlyItsCss() throws Exception {
		save("d.css", "hand");
		IFile less = save("d.less", "d { color: red; }");
		assertTrue(exists("d(1).css"));
		less.delete(true, null);
		idle();
		assertTrue(exists("d.css"));
		assertFalse(exists("d(1).css"));
	}

	@Test
	public void thePreferencesDriveIt() throws Exception {
		store.setValue(ENABLE_AUTO, false);
		save("n.less", "n { color: red; }");
		assertFalse(exists("n.css"));
		store.setValue(ENABLE_AUTO, true);
		store.setValue(FILE_EXTENSION, ".min.css");
		save("x.less", "x { color: red; }");
		assertTrue(exists("x.min.css"));
	}

	@Test
	public void thePageShowsAndStoresWhatLessCompilerReads() throws Exception {
		LessPreferencePage page = new LessPreferencePage();
		page.init(null);
		page.createControl(new Shell());
		// The page's field editors, each in its group.
		Control[] groups = ((Composite) ((Composite) page.getControl()).getChildren()[0]).getChildren();
		Button auto = (Button) ((Composite) groups[0]).getChildren()[0];
		Text suffix = (Text) ((Composite) groups[1]).getChildren()[1];
		assertTrue(auto.getSelection());
		assertEquals(".css", suffix.getText());
		suffix.setText("");
		suffix.notifyListeners(SWT.KeyUp, new Event());
		assertFalse(page.isValid());
		assertEquals("生成文件后缀不能为空", page.getErrorMessage());
		auto.setSelection(false);
		suffix.setText(".min.css");
		assertTrue(page.performOk());
		assertFalse(store.getBoolean(ENABLE_AUTO));
		assertEquals(".min.css", store.getString(FILE_EXTENSION));
	}
}

package com.prirovio.precompile.less;

import static com.prirovio.precompile.less.preferences.ILessPreferencesConstants.ENABLE_AUTO;
import static com.prirovio.precompile.less.preferences.ILessPreferencesConstants.FILE_EXTENSION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prirovio.precompile.less.preferences.LessPreferencePage;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlugInTest {

	private static IProject project;

	@BeforeClass
	public static void openProject() throws Exception {
		EclipseRuntime.start();
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("less");
		project.create(null);
		project.open(null);
	}

	@After
	public void restoreDefaults() {
		LessPreCompileActivator.getDefault().getPreferenceStore().setToDefault(ENABLE_AUTO);
		LessPreCompileActivator.getDefault().getPreferenceStore().setToDefault(FILE_EXTENSION);
	}

	private static IFile save(String name, String text) throws Exception {
		IFile file = project.getFile(name);
		if (file.exists()) {
			file.setContents(new ByteArrayInputStream(text.getBytes()), true, false, null);
		} else {
			file.create(new ByteArrayInputStream(text.getBytes()), true, null);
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
		assertFalse(project.getFile("b(2).css").exists());
	}

	@Test
	public void deletingTheLessDeletesOnlyItsCss() throws Exception {
		save("d.css", "hand");
		IFile less = save("d.less", "d { color: red; }");
		assertTrue(project.getFile("d(1).css").exists());
		less.delete(true, null);
		idle();
		assertTrue(project.getFile("d.css").exists());
		assertFalse(project.getFile("d(1).css").exists());
	}

	@Test
	public void thePreferencesDriveIt() throws Exception {
		IPreferenceStore store = LessPreCompileActivator.getDefault().getPreferenceStore();
		store.setValue(ENABLE_AUTO, false);
		save("n.less", "n { color: red; }");
		assertFalse(project.getFile("n.css").exists());
		store.setValue(ENABLE_AUTO, true);
		store.setValue(FILE_EXTENSION, ".min.css");
		save("x.less", "x { color: red; }");
		assertTrue(project.getFile("x.min.css").exists());
	}

	@Test
	public void thePageShowsAndStoresWhatLessCompilerReads() throws Exception {
		LessPreferencePage page = new LessPreferencePage();
		page.init(null);
		page.createControl(new Shell());
		Button auto = find(page.getControl(), Button.class);
		Text suffix = find(page.getControl(), Text.class);
		assertTrue(auto.getSelection());
		assertEquals(".css", suffix.getText());
		type(suffix, "");
		assertFalse(page.isValid());
		assertEquals("生成文件后缀不能为空", page.getErrorMessage());
		auto.setSelection(false);
		type(suffix, ".min.css");
		assertTrue(page.performOk());
		IPreferenceStore store = LessPreCompileActivator.getDefault().getPreferenceStore();
		assertFalse(store.getBoolean(ENABLE_AUTO));
		assertEquals(".min.css", store.getString(FILE_EXTENSION));
	}

	private static void type(Text text, String value) {
		text.setText(value);
		text.notifyListeners(SWT.KeyUp, new Event());
	}

	private static <T> T find(Control control, Class<T> type) {
		if (type.isInstance(control)) {
			return type.cast(control);
		}
		for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
			T found = find(child, type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}

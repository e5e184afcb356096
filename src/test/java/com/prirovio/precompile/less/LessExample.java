package com.prirovio.precompile.less;

import com.prirovio.precompile.less.preferences.LessPreferencePage;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;

/**
 * Does Eclipse's part for a folder given on the command line: notices files saved there, prints
 * problems as they appear and shows the Less preference page. Closing the page ends it.
 */
public class LessExample {

	public static void main(String[] args) throws Exception {
		EclipseRuntime.start();
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject("example");
		IProjectDescription description = workspace.newProjectDescription("example");
		description.setLocation(Path.fromOSString(new java.io.File(args[0]).getAbsolutePath()));
		project.create(description, null);
		project.open(null);
		workspace.addResourceChangeListener(event -> {
			for (IMarkerDelta marker : event.findMarkerDeltas(IMarker.PROBLEM, false)) {
				if (marker.getKind() == IResourceDelta.ADDED) {
					System.out.println(marker.getResource().getName() + ":" + marker.getAttribute(IMarker.LINE_NUMBER, 0)
							+ ": " + marker.getAttribute(IMarker.MESSAGE, ""));
				}
			}
		}, IResourceChangeEvent.POST_CHANGE);
		new WorkspaceJob("refresh") {
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
				project.refreshLocal(IProject.DEPTH_INFINITE, monitor);
				schedule(1000);
				return Status.OK_STATUS;
			}
		}.schedule();
		LessPreferencePage page = new LessPreferencePage();
		page.init(null);
		page.setTitle("Less");
		PreferenceManager manager = new PreferenceManager();
		manager.addToRoot(new PreferenceNode("less", page));
		PreferenceDialog dialog = new PreferenceDialog(null, manager);
		dialog.setBlockOnOpen(true);
		dialog.open();
		System.exit(0);
	}
}

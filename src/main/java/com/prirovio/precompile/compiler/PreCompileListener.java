package com.prirovio.precompile.compiler;

import com.prirovio.precompile.PreCompileProblem;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Compiles each matching file that is added or saved and shows its problems as markers; deletes
 * the output of a removed one. A post-change listener may not change the workspace, so a workspace
 * job does the work.
 */
public class PreCompileListener implements IResourceChangeListener {

	private final AbstractCompiler compiler;

	public PreCompileListener(AbstractCompiler compiler) {
		this.compiler = compiler;
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		visit(event.getDelta());
	}

	private void visit(IResourceDelta delta) {
		for (IResourceDelta child : delta.getAffectedChildren()) {
			visit(child);
		}
		final boolean removed = delta.getKind() == IResourceDelta.REMOVED;
		if (delta.getResource() instanceof IFile && compiler.match((IFile) delta.getResource())
				&& (removed || delta.getKind() == IResourceDelta.ADDED || (delta.getFlags() & IResourceDelta.CONTENT) != 0)) {
			final IFile file = (IFile) delta.getResource();
			new WorkspaceJob("PreCompile " + file.getName()) {
				@Override
				public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
					if (removed) {
						compiler.delete(file);
						return Status.OK_STATUS;
					}
					Collection<PreCompileProblem> problems = compiler.compiler(file);
					file.deleteMarkers(IMarker.PROBLEM, false, 0);
					if (problems != null) {
						for (PreCompileProblem problem : problems) {
							file.createMarker(IMarker.PROBLEM).setAttributes(
									new String[] { IMarker.LINE_NUMBER, IMarker.MESSAGE, IMarker.SEVERITY },
									new Object[] { problem.line, problem.message, IMarker.SEVERITY_ERROR });
						}
					}
					return Status.OK_STATUS;
				}
			}.schedule();
		}
	}
}

/*
 * Walks each post-change resource delta depth first and, for every file the compiler matches,
 * schedules a job. A removed file has its output deleted. An added file, or a changed one whose
 * content changed, is compiled, and its problem markers are replaced by one error marker per
 * returned problem, at that problem's line.
 */
package com.prirovio.precompile.compiler;

import com.prirovio.precompile.PreCompileProblem;

import java.util.Collection;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Compiles matching files on save and deletes the output of removed ones, in a job: a post-change
 * listener may not change the workspace.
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
		// The kind is read here, during notification, and captured by the job, which runs later.
		boolean removed = delta.getKind() == IResourceDelta.REMOVED;
		// A CHANGED delta counts only with the CONTENT flag, so marker changes, including the
		// markers this listener adds, start no further compile.
		if (delta.getResource() instanceof IFile file && compiler.match(file)
				&& (delta.getKind() != IResourceDelta.CHANGED || (delta.getFlags() & IResourceDelta.CONTENT) != 0)) {
			Job.create("PreCompile " + file.getName(), monitor -> {
				if (removed) {
					compiler.delete(file);
					return;
				}
				Collection<PreCompileProblem> problems = compiler.compiler(file);
				// Old markers are cleared only after compiling; a null result leaves the file with
				// no markers.
				file.deleteMarkers(IMarker.PROBLEM, false, 0);
				if (problems != null) {
					for (PreCompileProblem problem : problems) {
						file.createMarker(IMarker.PROBLEM, Map.of(IMarker.LINE_NUMBER, problem.line, IMarker.MESSAGE,
								problem.message, IMarker.SEVERITY, IMarker.SEVERITY_ERROR));
					}
				}
			}).schedule();
		}
	}
}

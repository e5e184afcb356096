/*
 * Compiles a LESS workspace file to CSS with less4j and writes the result beside the source,
 * naming it with the output extension set in the preferences. match decides whether a file is
 * handled at all, using the auto-compile preference and the file extension. compiler and delete
 * both find the output file through getPreCompiledFile. compiler returns warnings or errors as
 * PreCompileProblem lists. delete removes the output in a background Job, so the removal happens
 * after the call returns.
 */
package com.prirovio.precompile.less;

import static com.prirovio.precompile.less.preferences.ILessPreferencesConstants.ENABLE_AUTO;
import static com.prirovio.precompile.less.preferences.ILessPreferencesConstants.FILE_EXTENSION;

import com.aptana.core.logging.IdeLog;
import com.aptana.core.util.CollectionsUtil;
import com.github.sommeri.less4j.Less4jException;
import com.github.sommeri.less4j.LessCompiler.CompilationResult;
import com.github.sommeri.less4j.LessCompiler.Configuration;
import com.github.sommeri.less4j.LessCompiler.Problem;
import com.github.sommeri.less4j.core.ThreadUnsafeLessCompiler;
import com.prirovio.precompile.PreCompileProblem;
import com.prirovio.precompile.compiler.AbstractCompiler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;

public class LessCompiler extends AbstractCompiler {

	private static final String PLUGIN_ID = "com.prirovio.precompile.less";

	@Override
	public boolean match(IFile file) {
		if (file == null)
			return false;
		// Returns true only when auto-compilation is enabled and the extension is "less" in any
		// letter case; a file with no extension gives null here, and equalsIgnoreCase(null) is
		// false.
		IPreferenceStore prefs = LessPreCompileActivator.getDefault().getPreferenceStore();
		if (prefs.getBoolean(ENABLE_AUTO)) {
			if ("less".equalsIgnoreCase(file.getFileExtension())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void delete(final IFile file) throws CoreException {
		Job job = new Job("delete PreCompile File") {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				// The output file is resolved when the job runs, not when delete is called, so it
				// reflects the workspace state at that moment.
				IFile newFile = getPreCompiledFile(file, 0, getPreCompiledFileExtension());
				if (newFile != null && newFile.exists()) {
					try {
						newFile.delete(true, new NullProgressMonitor());
					} catch (CoreException e) {
						// A failure becomes the job's ERROR status and is not thrown back to the
						// caller of delete, which has already returned.
						return new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e);
					}
				}
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	@Override
	public Collection<PreCompileProblem> compiler(IFile file) throws CoreException {
		// The output file is resolved before the source is checked, so a missing source still
		// returns null with nothing written.
		IFile newFile = getPreCompiledFile(file, 0, getPreCompiledFileExtension());
		if (file.exists()) {
			try {
				ThreadUnsafeLessCompiler compiler = new ThreadUnsafeLessCompiler();
				Configuration lessConfig = new Configuration();
				CompilationResult compilationResult;
				try {
					// Reads the source from its local filesystem location using a default less4j
					// Configuration.
					compilationResult = compiler.compile(file.getLocation().toFile(), lessConfig);
					// The CSS text is encoded with the source file's own charset, so the output
					// uses the same encoding.
					InputStream stream = new ByteArrayInputStream(compilationResult.getCss().getBytes(file.getCharset()));
					super.createPreCompiledFile(newFile, stream);

					// With no warnings the method returns null rather than an empty collection.
					if (CollectionsUtil.isEmpty(compilationResult.getWarnings())) {
						return null;
					}
					return format(compilationResult.getWarnings());

				} catch (Less4jException e) {
					// When less4j throws, nothing is written; its errors are returned as problems,
					// and only an exception with no error list becomes a CoreException.
					if (e.getErrors() != null && !e.getErrors().isEmpty()) {
						return format(e.getErrors());
					}
					throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
				} catch (Exception e) {
					throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
				}
			} catch (Exception e) {
				throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
			}
		}
		return null;
	}

	/**
	 * Maps each less4j problem to its line, character and message; a null or empty input gives
	 * null, not an empty list.
	 */
	private static List<PreCompileProblem> format(List<Problem> problems) {
		if (problems != null && !problems.isEmpty()) {
			List<PreCompileProblem> list = new ArrayList<>();
			for (Problem problem : problems) {
				list.add(new PreCompileProblem(problem.getLine(), problem.getCharacter(), problem.getMessage()));
			}
			return list;
		}
		return null;
	}

	/**
	 * 获得预编译产生的文件扩展名
	 */
	private String getPreCompiledFileExtension() {
		return LessPreCompileActivator.getDefault().getPreferenceStore().getString(FILE_EXTENSION);
	}

	/**
	 * 获得预编译的文件
	 */
	protected final IFile getPreCompiledFile(final IFile file, int num, String extension) {
		// Drops everything from the last dot when the file has an extension, e.g. "style.less"
		// becomes "style"; a name with no extension is kept whole.
		String newName = file.getName();
		if (file.getFileExtension() != null)
			newName = newName.substring(0, newName.lastIndexOf("."));

		if (num > 0) {
			newName += "(" + num + ")";
		}
		// The extension is appended directly, so it must include its own dot, e.g. "style" plus
		// ".css".
		IFile newFile = file.getParent().getFile(new Path(newName + extension));
		try {
			// An existing file without this compiler's persistent property is left alone, and the
			// next numbered name is tried: "style.css", then "style(1).css", then "style(2).css".
			if (newFile.exists() && newFile.getPersistentProperty(getPersistentPropertyName()) == null) {
				num++;
				return getPreCompiledFile(file, num, extension);
			}
		} catch (CoreException e) {
			// If the property cannot be read, the error is logged and the current candidate is
			// returned.
			IdeLog.logError(LessPreCompileActivator.getDefault(), e);
		}
		return newFile;
	}

}

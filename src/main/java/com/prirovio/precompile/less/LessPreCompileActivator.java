/*
 * Registers one listener, built on a LessCompiler, for post-change workspace events while the
 * bundle runs, and removes it when the bundle stops. The running instance is kept in a static
 * field for getDefault, which returns null before start and after stop.
 */
package com.prirovio.precompile.less;

import com.prirovio.precompile.compiler.PreCompileListener;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class LessPreCompileActivator extends AbstractUIPlugin implements IStartup {

	private static LessPreCompileActivator plugin;

	/**
	 * The same object must be passed to add and remove, so it is created once per activator.
	 */
	private final PreCompileListener listener = new PreCompileListener(new LessCompiler());

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		ResourcesPlugin.getWorkspace().addResourceChangeListener(listener, IResourceChangeEvent.POST_CHANGE);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Removed first, so no further events reach the listener while stop proceeds.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(listener);
		plugin = null;
		super.stop(context);
	}

	public static LessPreCompileActivator getDefault() {
		return plugin;
	}

	@Override
	public void earlyStartup() {
		// Starting the plug-in is all there is to do.
	}
}

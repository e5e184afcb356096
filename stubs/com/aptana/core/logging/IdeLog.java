package com.aptana.core.logging;

import org.eclipse.core.runtime.Plugin;

/** Stand-in for this Aptana Studio class, which the host IDE provides. */
public class IdeLog {

	public static void logError(Plugin plugin, Throwable e) {
		plugin.getLog().error(e.getMessage(), e);
	}
}

package com.aptana.core.util;

import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IScopeContext;

/** Stand-in for this Aptana Studio class, which the host IDE provides. */
public class EclipseUtil {

	public static IScopeContext defaultScope() {
		return DefaultScope.INSTANCE;
	}
}

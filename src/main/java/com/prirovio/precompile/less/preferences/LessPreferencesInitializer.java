/*
 * Sets default-scope values under the plugin's preference node: auto-compilation on and output
 * extension ".css". The page and the compiler read these values when the user has stored nothing.
 */
package com.prirovio.precompile.less.preferences;

import static com.prirovio.precompile.less.preferences.ILessPreferencesConstants.ENABLE_AUTO;
import static com.prirovio.precompile.less.preferences.ILessPreferencesConstants.FILE_EXTENSION;

import com.aptana.core.util.EclipseUtil;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class LessPreferencesInitializer extends AbstractPreferenceInitializer {

	@Override
	public void initializeDefaultPreferences() {
		IEclipsePreferences pref = EclipseUtil.defaultScope().getNode("com.prirovio.precompile.less");
		// 自动
		pref.putBoolean(ENABLE_AUTO, true);

		// 后缀
		pref.put(FILE_EXTENSION, ".css");
	}

}

/*
 * Preference keys shared by the compiler, preference page and defaults initializer.
 */
package com.prirovio.precompile.less.preferences;

public interface ILessPreferencesConstants {
	String ENABLE_AUTO = "com.prirovio.precompile.less.auto";
	String FILE_EXTENSION = "com.prirovio.precompile.less.file_extension";
}

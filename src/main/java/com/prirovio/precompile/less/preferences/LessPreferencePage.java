/*
 * Preference page that edits the two LESS settings in the activator's preference store: a checkbox
 * that turns on compile-on-save and a text field for the output file extension. init must attach
 * the store before the field editors load and save their values.
 */
package com.prirovio.precompile.less.preferences;

import static com.prirovio.precompile.less.preferences.ILessPreferencesConstants.ENABLE_AUTO;
import static com.prirovio.precompile.less.preferences.ILessPreferencesConstants.FILE_EXTENSION;

import com.aptana.ui.preferences.AptanaPreferencePage;
import com.prirovio.precompile.less.LessPreCompileActivator;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public final class LessPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public LessPreferencePage() {
		super(FieldEditorPreferencePage.GRID);
	}

	@Override
	public void init(IWorkbench workbench) {
		this.setPreferenceStore(LessPreCompileActivator.getDefault().getPreferenceStore());
	}

	@Override
	protected void createFieldEditors() {
		Composite parent = getFieldEditorParent();

		// The group labels mean "Auto" and "Output".
		Composite grp = AptanaPreferencePage.createGroup(parent, "自动");
		addField(new BooleanFieldEditor(ENABLE_AUTO, "启用保存触发", grp));

		grp = AptanaPreferencePage.createGroup(parent, "输出");
		StringFieldEditor field = new StringFieldEditor(FILE_EXTENSION, "生成文件后缀：", 10, grp);
		// An empty extension is rejected and the error message, meaning the extension cannot be
		// empty, is shown.
		field.setEmptyStringAllowed(false);
		field.setErrorMessage("生成文件后缀不能为空");
		addField(field);
	}
}

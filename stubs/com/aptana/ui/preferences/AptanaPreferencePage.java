package com.aptana.ui.preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/** Stand-in for Aptana Studio's class of this name, which the host IDE provides. */
public final class AptanaPreferencePage {

	public static Composite createGroup(Composite parent, String title) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		return group;
	}
}

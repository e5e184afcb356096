package com.aptana.ui.preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/** Stand-in for this Aptana Studio class, which the host IDE provides. */
public class AptanaPreferencePage {

	public static Composite createGroup(Composite parent, String title) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		return group;
	}
}

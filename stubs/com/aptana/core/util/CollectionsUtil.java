package com.aptana.core.util;

import java.util.Collection;

/** Stand-in for Aptana Studio's class of this name, which the host IDE provides. */
public final class CollectionsUtil {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}

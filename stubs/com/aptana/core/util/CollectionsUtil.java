package com.aptana.core.util;

import java.util.Collection;

/** Stand-in for this Aptana Studio class, which the host IDE provides. */
public class CollectionsUtil {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}

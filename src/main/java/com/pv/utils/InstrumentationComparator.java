/*
 * Orders objects lexicographically as Strings. A non-String argument makes compare throw
 * ClassCastException.
 */
package com.pv.utils;

import java.util.Comparator;

final class InstrumentationComparator implements Comparator {

	final Instrumentation instrumentation;

	InstrumentationComparator(Instrumentation instrumentation) {
		this.instrumentation = instrumentation;
	}

	public final int compare(Object lhs, Object rhs) {
		return ((String) lhs).compareTo((String) rhs);
	}
}

/*
 * The Enumeration methods and the Iterator methods both route into hasNext and next, which forward
 * to the wrapped enumeration. iterator() returns this same object, so a second for-each over it
 * resumes where the first stopped. After the enumeration is exhausted, a second pass sees nothing.
 */
package com.pv.utils;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

// Adapts an Enumeration to Iterable and Iterator.
public final class EnumerationIterator<E> implements Iterable<E>, Enumeration<E>, Iterator<E> {

	private final Enumeration<E> delegateEnumeration;
	private final Iterator<E> delegateIterator = null;
	private final boolean strictRemove;

	public EnumerationIterator(Enumeration<E> wrappedEnumeration) {
		delegateEnumeration = wrappedEnumeration;
		strictRemove = false;
	}

	@Override
	public final Iterator<E> iterator() {
		return this;
	}

	@Override
	public final boolean hasMoreElements() {
		return hasNext();
	}

	@Override
	public final E nextElement() {
		return next();
	}

	@Override
	public final boolean hasNext() {
		if (delegateIterator != null) {
			return delegateIterator.hasNext();
		} else if (delegateEnumeration != null) {
			return delegateEnumeration.hasMoreElements();
		}
		return false;
	}

	@Override
	public final E next() {
		if (delegateIterator != null) {
			return delegateIterator.next();
		} else if (delegateEnumeration != null) {
			return delegateEnumeration.nextElement();
		}
		// Reached when no delegate is set, for example when the constructor received null. hasNext
		// reports false in that case, and this exception keeps next consistent with it.
		throw new NoSuchElementException();
	}

	/**
	 * The only constructor leaves strictRemove false and sets no iterator delegate, so remove ends
	 * in UnsupportedOperationException.
	 */
	@Override
	public final void remove() {
		if (delegateIterator != null) {
			delegateIterator.remove();
			return;
		}
		if (strictRemove) {
			throw new IllegalStateException();
		} else {
			throw new UnsupportedOperationException();
		}
	}
}

/*
 * A single shared set that holds nothing. Every query reports absence, and every mutator returns
 * false or does nothing without throwing. Iteration ends at once.
 */
package com.pv.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class EmptySet<T> implements Set<T> {

	/**
	 * One raw instance serves every element type. getInstance returns it for any T because no
	 * element is ever stored in it.
	 */
	private static EmptySet instance = new EmptySet();

	public static <T> EmptySet<T> getInstance() {
		return instance;
	}

	private static final class EmptyIterator<T> implements Iterator<T> {

		@Override
		public final boolean hasNext() {
			return false;
		}

		@Override
		public final T next() {
			return null;
		}

		@Override
		public final void remove() {
			// Throws because the set has no element that next could have returned, so there is
			// nothing to remove.
			throw new IllegalStateException();
		}
	}

	/**
	 * The constructor is private and only the static instance is created, so this iterator and the
	 * empty array below are shared by all callers.
	 */
	private EmptyIterator<T> iterator = new EmptyIterator<T>();
	private Object[] emptyArray = new Object[] {};

	private EmptySet() {
	}

	@Override
	public final boolean add(T object) {
		return false;
	}

	@Override
	public final boolean addAll(Collection<? extends T> arg0) {
		return false;
	}

	@Override
	public final void clear() {
	}

	@Override
	public final boolean contains(Object object) {
		return false;
	}

	@Override
	public final boolean containsAll(Collection<?> arg0) {
		return false;
	}

	@Override
	public final boolean isEmpty() {
		return true;
	}

	@Override
	public final Iterator<T> iterator() {
		return iterator;
	}

	@Override
	public final boolean remove(Object object) {
		return false;
	}

	@Override
	public final boolean removeAll(Collection<?> arg0) {
		return false;
	}

	@Override
	public final boolean retainAll(Collection<?> arg0) {
		return false;
	}

	@Override
	public final int size() {
		return 0;
	}

	@Override
	public final Object[] toArray() {
		return emptyArray;
	}

	@Override
	public final <T2> T2[] toArray(T2[] array) {
		// The caller's array comes back unchanged, whatever its length, and nothing is written
		// into it.
		return array;
	}
}

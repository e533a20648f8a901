/*
 * Every keyed read or write converts the caller's key or value to backing form on the way in and
 * converts results back on the way out. The backing map stays the only store. keySet, values and
 * entrySet build fresh converted copies on each call, so they never write back. get, containsKey,
 * containsValue and remove report absence instead of failing when a cast or converter throws.
 */
package com.pv.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

// Implements the java.util.Map interface to live on top of another Map. To accomplish this, it's given two type converters to
// translate both keys and values between their "backing" and interface types.
public final class TranslatingMap<INTERFACE_KEY, INTERFACE_VALUE, BACKING_KEY, BACKING_VALUE> implements Map<INTERFACE_KEY, INTERFACE_VALUE> {
	
	private Map<BACKING_KEY, BACKING_VALUE> backingMap;
	private Converter<INTERFACE_KEY, BACKING_KEY> keyConverter;
	private Converter<INTERFACE_VALUE, BACKING_VALUE> valueConverter;
	
	/**
	 * These four helpers are the only callers of the converters, so all conversion rules live in
	 * the two Converter fields.
	 */
	private INTERFACE_KEY fromBackingKey(BACKING_KEY backingKey) { return keyConverter.toInterface(backingKey); }
	private BACKING_KEY toBackingKey(INTERFACE_KEY interfaceKey) { return keyConverter.toBacking(interfaceKey); }
	private INTERFACE_VALUE fromBackingValue(BACKING_VALUE backingValue) { return valueConverter.toInterface(backingValue); }
	private BACKING_VALUE toBackingValue(INTERFACE_VALUE interfaceValue) { return valueConverter.toBacking(interfaceValue); }
	
	/**
	 * get, containsKey and remove find an entry only if toBacking yields a key equal to the one
	 * stored by put.
	 */
	public static interface Converter<INTERACE_TYPE, BACKING_TYPE> {
		INTERACE_TYPE toInterface(BACKING_TYPE backingObject);
		BACKING_TYPE toBacking(INTERACE_TYPE interfaceObject);
	}
	
	public final static class IdentityConverter<TYPE> implements Converter<TYPE, TYPE> {
		@Override public final TYPE toInterface(TYPE backingObject) { return backingObject; }
		@Override public final TYPE toBacking(TYPE interfaceObject) { return interfaceObject; }
	}
	
	/**
	 * Stores enum constants as their toString text. toInterface scans the constants in declaration
	 * order and returns the first match, or null for text that matches none, including null.
	 */
	public final static class EnumConverter<ENUM_TYPE extends Enum<ENUM_TYPE>> implements Converter<ENUM_TYPE, String> {

		private Class<ENUM_TYPE> enumClass;

		@Override
		public final ENUM_TYPE toInterface(String backingObject) {
			for (ENUM_TYPE en : enumClass.getEnumConstants()) {
				if (en.toString().equals(backingObject)) {
					return en;
				}
			}
			return null;
		}

		@Override
		public final String toBacking(ENUM_TYPE interfaceObject) {
			return interfaceObject == null ? null : interfaceObject.toString();
		}
		
		public EnumConverter(Class<ENUM_TYPE> enumClass) {
			this.enumClass = enumClass;
			// getEnumConstants returns null for a non-enum class, so that mistake fails at
			// construction rather than on the first lookup.
			if (enumClass.getEnumConstants() == null) {
				throw new IllegalArgumentException(enumClass + " is not an enum");
			}
		}
	}
	
	public TranslatingMap(
			Map<BACKING_KEY, BACKING_VALUE> backingMap, Converter<INTERFACE_KEY, BACKING_KEY> keyConverter, Converter<INTERFACE_VALUE, BACKING_VALUE> valueConverter) {
		// A null collaborator fails here rather than on first use.
		if (backingMap == null || keyConverter == null || valueConverter == null) {
			throw new NullPointerException();
		}
		this.backingMap = backingMap;
		this.keyConverter = keyConverter;
		this.valueConverter = valueConverter;
	}

	@Override
	public final void clear() {
		backingMap.clear();
	}

	@Override
	public final boolean containsKey(Object key) {
		try {
			// The cast to a type variable is unchecked at runtime. A wrongly typed key may surface
			// as a ClassCastException inside the converter, which the catch turns into false.
			return backingMap.containsKey(toBackingKey((INTERFACE_KEY) key));
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public final boolean containsValue(Object value) {
		try {
			return backingMap.containsValue(toBackingValue((INTERFACE_VALUE) value));
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public final Set<Map.Entry<INTERFACE_KEY, INTERFACE_VALUE>> entrySet() {
		// Built anew on every call. If two backing keys convert to equal interface keys, the later
		// one in iteration overwrites the earlier, so this set can be smaller than size().
		HashMap<INTERFACE_KEY, INTERFACE_VALUE> tempMap = new HashMap<INTERFACE_KEY, INTERFACE_VALUE>();
		for (Map.Entry<BACKING_KEY, BACKING_VALUE> entry : backingMap.entrySet()) {
			tempMap.put(fromBackingKey(entry.getKey()), fromBackingValue(entry.getValue()));
		}
		return Collections.unmodifiableSet(tempMap.entrySet());
	}

	@Override
	public final INTERFACE_VALUE get(Object key) {
		try {
			// A missing key makes backingMap.get return null, and that null still passes through
			// fromBackingValue. EnumConverter, for example, maps it to null.
			return fromBackingValue(backingMap.get(toBackingKey((INTERFACE_KEY) key)));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public final boolean isEmpty() {
		return backingMap.isEmpty();
	}

	@Override
	public final Set<INTERFACE_KEY> keySet() {
		// As in entrySet, colliding converted keys collapse into one, and edits to the returned
		// set do not reach the map.
		HashSet<INTERFACE_KEY> interfaceSet = new HashSet<INTERFACE_KEY>();
		for (BACKING_KEY backingKey : backingMap.keySet()) {
			interfaceSet.add(fromBackingKey(backingKey));
		}
		return interfaceSet;
	}

	@Override
	public final INTERFACE_VALUE put(INTERFACE_KEY key, INTERFACE_VALUE value) {
		// The previous backing value, or null when there was none, is converted back before
		// returning. Conversion errors here are not caught.
		return fromBackingValue(backingMap.put(toBackingKey(key), toBackingValue(value)));
	}

	@Override
	public final void putAll(Map<? extends INTERFACE_KEY, ? extends INTERFACE_VALUE> src) {
		for (Map.Entry<? extends INTERFACE_KEY, ? extends INTERFACE_VALUE> entry : src.entrySet()) {
			// Conversion failures propagate to the caller, possibly after earlier entries of src
			// were already written.
			backingMap.put(toBackingKey(entry.getKey()), toBackingValue(entry.getValue()));
		}
	}

	@Override
	public final INTERFACE_VALUE remove(Object key) {
		try {
			// Same cast and catch as get. The removed backing value, or null for an absent key,
			// goes through fromBackingValue.
			return fromBackingValue(backingMap.remove(toBackingKey((INTERFACE_KEY) key)));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public final int size() {
		return backingMap.size();
	}

	@Override
	public final Collection<INTERFACE_VALUE> values() {
		// A list keeps one element per backing value, so duplicate values survive here, unlike
		// keys in keySet.
		LinkedList<INTERFACE_VALUE> interfaceList = new LinkedList<INTERFACE_VALUE>();
		for (BACKING_VALUE backingValue : backingMap.values()) {
			interfaceList.add(fromBackingValue(backingValue));
		}
		return interfaceList;
	}

}

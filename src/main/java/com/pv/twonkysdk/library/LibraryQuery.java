package com.pv.twonkysdk.library;

import com.pv.twonkysdk.Enums;

/**
 * A <code>LibraryQuery</code> object defines a logical expression combining constraints on
 * metadata properties of media items.
 */
public interface LibraryQuery {

	/**
	 * Comparison operators for a single metadata constraint. Each and()/or() overload that takes a
	 * property accepts any of these; EXISTS tests only for presence of the property, so the search
	 * string carries no comparison value for it. All other operators compare the property's value
	 * against the search text as described on each constant.
	 */
	public static enum Operator {
		/** The search text has to equal the property's value. */
		EQ,
		/** The search text has to not equal the property's value. */
		NE,
		/** The property's value has to be less than the search text. */
		LT,
		/** The property's value has to be less than or equal to the search text. */
		LE,
		/** The property's value has to be greater than the search text. */
		GT,
		/** The property's value has to be greater than or equal to the search text. */
		GE,
		/** The property's value has to contain the search text. (Substring search) */
		CONTAINS,
		/** The property's value has to not contain the search text. */
		DOES_NOT_CONTAIN,
		/** The property's value has to be derived from the search text. */
		DERIVED_FROM,
		/** The property has to exist. */
		EXISTS;
	}
	
	/**
	 * Adds an 'and' operator to the library query between the current library query and a new
	 * metadata constraint defined by the specified parameters.
	 * @param property The metadata property that should be tested for {@link Enums.MetadataKey}.
	 * @param operator The operator for the comparison. Must be one of:
	 * <ul>
	 * <li>{@link Operator#EQ EQ}
	 * <li>{@link Operator#NE NE}
	 * <li>{@link Operator#LT LT}
	 * <li>{@link Operator#LE LE}
	 * <li>{@link Operator#GT GT}
	 * <li>{@link Operator#GE GE}
	 * <li>{@link Operator#CONTAINS CONTAINS}
	 * <li>{@link Operator#DOES_NOT_CONTAIN DOES_NOT_CONTAIN}
	 * <li>{@link Operator#DERIVED_FROM DERIVED_FROM}
	 * <li>{@link Operator#EXISTS EXISTS}
	 * </ul>
	 * @param searchString The string which the given property must match.
	 */
	public abstract LibraryQuery and(Enums.MetadataKey property, LibraryQuery.Operator operator, String searchString);

	/**
	 * Adds an 'and' operator to the library query between this library query and the
	 * specified library query (<code>fancyQuery</code>).
	 * @param fancyQuery
	 */
	public abstract LibraryQuery and(LibraryQuery fancyQuery);

	/**
	 * Adds an 'or' operator to the library query between the current library query and the
	 * specified {@link Enums.MetadataKey}.
	 * @param property The metadata property that should be tested for.
	 * @param operator The operator for the comparison. See the <code>and()</code> method for details.
	 * @param searchString The string which the given property must match.
	 * @see #and(Enums.MetadataKey, LibraryQuery.Operator, String)
	 */
	public abstract LibraryQuery or(Enums.MetadataKey property, LibraryQuery.Operator operator, String searchString);

	/**
	 * Adds an 'or' operator to the library query between current library query and the
	 * specified library query (<code>fancyQuery</code>).
	 * @param fancyQuery
	 */
	public abstract LibraryQuery or(LibraryQuery fancyQuery);
	
}

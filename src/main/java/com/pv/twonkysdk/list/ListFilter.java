package com.pv.twonkysdk.list;

import com.pv.twonkysdk.Enums;

/**
 * Contains methods for defining a filter for list items.
 */
public interface ListFilter {
	
	/**
	 * A user filter that can be used to add a custom filter to a list.
	 * @see ListFilter#addFilter(UserFilter)
	 */
	public interface UserFilter {
		/**
		 * Tests if the given item is accepted by the filter implementation.
		 * @return <code>true</code>, if the item passes the filter and
		 * <code>false</code>, if the item didn't pass the filter and should be excluded.
		 */
		public boolean canAddItem(ListItem item);
	}
	
	/**
	 * Comparison operator used in filter expressions.
	 */
	public static enum Comparator {
		/** Matches only if the fields value equals the specified operand. */
		EQUALS,
		/** Matches only if the fields value contains the specified operand. */
		CONTAINS,
		/** Matches only if the fields value begins with the specified operand. */
		STARTS_WITH,
		/** Matches only if the fields value ends with the specified operand. */
		ENDS_WITH,
		/** The operand has to match the fields value using regular expression pattern syntax. */
		REGEX;
	}
	
	/**
	 * Defines the action taken for items matching a filter expression.
	 */
	public static enum Action {
		/**
		 * An item shall be included in the list if it matches the comparison.
		 */
		INCLUDE,
		/**
		 * An item shall be excluded if it matches the comparison.
		 */
		EXCLUDE;
	}

	/**
	 * Adds a filter to the list.
	 * @param property The {@link Enums.MetadataKey} under which the filter data is looked for.
	 * @param comparator The comparison operator.
	 * @param filterData The term that the property data of an item is compared with.
	 * @param action The action taken for matching items.
	 */
	public void addFilter(Enums.MetadataKey property, Comparator comparator, String filterData,
			Action action);

	/**
	 * Adds a filter to the list.
	 * @param property The {@link Enums.MetadataKey} under which the filter data is looked for.
	 * @param comparator The comparison operator.
	 * @param filterData The term that the property data of an item is compared with.
	 * @param includeAction
	 * @param excludeAction
	 */
	public void addFilter(Enums.MetadataKey property, Comparator comparator, String filterData,
			Action includeAction, Action excludeAction);

	/**
	 * Adds a user filter. Each item is passed to the filter's
	 * <code>canAddItem()</code> method.
	 * @param filter The user filter instance that will be used for filtering the list content.
	 */
	public void addFilter(UserFilter filter);
	
}

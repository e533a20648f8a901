/*
 * Collects item filters for the metadata cache. Each addFilter call either turns the SDK
 * comparator and include/exclude actions into a MetadataCache.MetadataPropertyFilter, or wraps a
 * caller's UserFilter in an adapter, and appends the result to one shared list. getFilters hands
 * out that same list rather than a copy, so filters added later are visible to whoever holds it,
 * in the order they were added.
 */
package com.pv.twonkysdk.list.impl;

import com.pv.metadata.cache.MetadataCache;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListFilter;

import java.util.ArrayList;
import java.util.Collection;

import pelmelix.bitmapcache.ImageCache2;

/**
 * Default implementation of a list filter.
 */
public final class ListFilterImpl implements ListFilter
{
    /**
     * Filters in insertion order; returned directly by getFilters, never copied.
     */
    private ArrayList<MetadataCache.ItemFilter> filters;
    
    public ListFilterImpl()
    {
        filters = new ArrayList<MetadataCache.ItemFilter>();
    }
    
    /**
     * Shorthand where the no-match action is the opposite of the match action: INCLUDE on match
     * gives EXCLUDE otherwise, and any other value, null included, gives INCLUDE otherwise.
     */
    public final void addFilter(
        Enums.MetadataKey property,
        Comparator matchType,
        String value,
        Action includeOnMatch)
    {
        Action ca = (includeOnMatch == Action.INCLUDE)
                        ? Action.EXCLUDE
                        : Action.INCLUDE;
        
        addFilter(property, matchType, value, includeOnMatch, ca);
    }

    public final void addFilter(
        Enums.MetadataKey property,
        Comparator matchType,
        String value,
        Action onMatch,
        Action onNoMatch)
    {
        MetadataCache.MetadataPropertyFilter.MatchType mt;
        
        // Maps each SDK comparator one-to-one onto the cache's match type. A comparator with no
        // case here throws IllegalArgumentException before anything is added, and a null matchType
        // makes the switch throw NullPointerException.
        switch (matchType)
        {
        case STARTS_WITH:
            mt = MetadataCache.MetadataPropertyFilter.MatchType.STARTS_WITH;
            break;
            
        case ENDS_WITH:
            mt = MetadataCache.MetadataPropertyFilter.MatchType.ENDS_WITH;
            break;
            
        case EQUALS:
            mt = MetadataCache.MetadataPropertyFilter.MatchType.EQUALS;
            break;
            
        case CONTAINS:
            mt = MetadataCache.MetadataPropertyFilter.MatchType.CONTAINS;
            break;
            
        case REGEX:
            mt = MetadataCache.MetadataPropertyFilter.MatchType.REGEX;
            break;
            
        default:
            throw new IllegalArgumentException("Invalid match type.");
        }
        
        // The cache filter takes booleans where true means keep the item; any action other than
        // INCLUDE, null included, becomes false.
        boolean m = (onMatch == Action.INCLUDE);
        boolean nm = (onNoMatch == Action.INCLUDE);
        
        // property.toString() is the key the cache compares against, and value is passed
        // unchanged, so how it is read depends on mt (for REGEX it is the pattern).
        filters.add(new MetadataCache.MetadataPropertyFilter(
            property.toString(), mt, value, m, nm));
    }
    
    public final void addFilter(final UserFilter filterItem)
    {
        // A null filterItem makes the adapter constructor throw, so nothing is added to the list.
        filters.add(new UserFilterAdapter(filterItem));
    }
    
    public final Collection<MetadataCache.ItemFilter> getFilters()
    {
        return filters;
    }
    
    /**
     * Bridges a caller's UserFilter to the cache's ItemFilter interface by wrapping each cached
     * item in a ListItemImpl before asking canAddItem.
     */
    private final class UserFilterAdapter implements MetadataCache.ItemFilter
    {
        UserFilter userFilter;
        
        UserFilterAdapter(final UserFilter filterItem)
        {
            if (filterItem == null)
            {
                throw new IllegalArgumentException("User filter can't be null.");
            }
            
            userFilter = filterItem;
        }
        
        public final boolean accept(ImageCache2 item)
        {
            // A new wrapper is built on every call, and it holds the cached item by reference, so
            // the user filter sees the live metadata.
            return userFilter.canAddItem(new ListItemImpl(item));
        }
    }
}

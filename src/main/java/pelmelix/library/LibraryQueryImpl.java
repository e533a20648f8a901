/*
 * Wraps one CacheFilter built from a metadata key's UPnP name, an operator string and a value.
 * Each and/or call adds to that same filter in place and returns this, so a chain builds a single
 * filter. Merging with another query only works when it is also a LibraryQueryImpl, because only
 * then can its CacheFilter be reached. The filter's operators come from toOperatorString.
 */
package pelmelix.library;

import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.library.LibraryQuery;

import pelmelix.upnp.CacheFilter;

/**
 * {@link LibraryQuery} implementation that wraps a {@link CacheFilter}.
 *
 *
 */
public final class LibraryQueryImpl implements LibraryQuery {

    /**
     * The wrapped query for this object.
     */
    private CacheFilter query;

    /**
     * Create a new LibraryQueryImpl.
     *
     * @param field
     *            The query field.,
     * @param operator
     *            The query operator.
     * @param value
     *            The query value.
     */
    public LibraryQueryImpl(final Enums.MetadataKey field, final Operator operator, final String value) {

        // The field is translated with getUpnpValue and the operator with toOperatorString. An
        // operator without a mapping throws IllegalArgumentException before any filter exists.
        this.query = new CacheFilter(
            field.getUpnpValue(), toOperatorString(operator), value);
    }

    @Override
    public LibraryQuery and(
        final Enums.MetadataKey field, final Operator operator, final String value) {

        // This adds to the existing filter rather than making a new one. For example, new
        // LibraryQueryImpl(k, EQ, "a").and(k2, GT, "1") leaves one filter holding both conditions.
        this.query.and(field.getUpnpValue(), toOperatorString(operator), value);

        return this;
    }

    @Override
    public LibraryQuery and(final LibraryQuery query) {
        // Any other LibraryQuery implementation is rejected, since it has no CacheFilter to merge.
        if (!(query instanceof LibraryQueryImpl)) {
            throw new IllegalArgumentException("Unknown LibraryQuery implementation.");
        }

        // The other query's CacheFilter object is passed to the wrapped filter's and.
        this.query.and(((LibraryQueryImpl) query).query);

        return this;
    }

    @Override
    public LibraryQuery or(
        final Enums.MetadataKey field, final Operator operator, final String value) {

        this.query.or(field.getUpnpValue(), toOperatorString(operator), value);

        return this;
    }

    @Override
    public LibraryQuery or(final LibraryQuery query) {
        // The same rule as in and applies: only a LibraryQueryImpl can be merged.
        if (!(query instanceof LibraryQueryImpl)) {
            throw new IllegalArgumentException("Unknown LibraryQuery implementation.");
        }

        this.query.or(((LibraryQueryImpl) query).query);

        return this;
    }

    public String toString() {
        return this.query.toString();
    }

    /**
     * This returns the live filter, which later and/or calls keep changing. LocalLibraryList
     * passes it on for filtered loads.
     */
    public CacheFilter getQuery() {
        return this.query;
    }

    private static String toOperatorString(final Operator operator) {
        String operatorString;

        // Each listed operator maps to a fixed token: for example, GE becomes ">=" and
        // DOES_NOT_CONTAIN becomes "doesNotContain". Any constant not listed reaches default and
        // throws.
        switch (operator) {
        case CONTAINS:
            operatorString = "contains";
            break;
        case DERIVED_FROM:
            operatorString = "derivedfrom";
            break;
        case DOES_NOT_CONTAIN:
            operatorString = "doesNotContain";
            break;
        case EQ:
            operatorString = "=";
            break;
        case EXISTS:
            operatorString = "exists";
            break;
        case GE:
            operatorString = ">=";
            break;
        case GT:
            operatorString = ">";
            break;
        case LE:
            operatorString = "<=";
            break;
        case LT:
            operatorString = "<";
            break;
        case NE:
            operatorString = "!=";
            break;
        default:
            throw new IllegalArgumentException("Unknown comparison.");
        }

        return operatorString;
    }
}

package pelmelix.browse2;

import android.database.CursorIndexOutOfBoundsException;

import com.pv.twonkysdk.browse.UserListCursor;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.impl.ListCursorWrapper;
import com.pv.twonkysdk.list.impl.ListItemConverter;

import pelmelix.cursor.MetadataCursor;

/**
 * This class allows applications to easily populate dynamically created lists
 * @see android.database.Cursor
 *
 */
public final class ListCursorImpl extends ListCursorWrapper implements UserListCursor
{
    /**
     * Initialize a <strong>UserListCursor</strong> instance.
     * 
     * @param columnNames An array of metadata keys used to define the cursor projection.
     * 
     * @throws Exception Thrown when an exception occurs.
     */
    public ListCursorImpl(String[] columnNames) throws Exception
    {
        // Calling super with cursor instance
        super(new MetadataCursor(columnNames));

        ((MetadataCursor) this.getCursor()).reload();
    }

    /**
     * Clears the cursor representation by removing all items
     */
    @Override
    public final void clear()
    {
        // Removes all items from the underlying cursor, not only those added through this wrapper.
        this.getCursor().flush();
    }

    /**
     * Adds a ListItem to the cursor.
     * @param item The item to be added.
     */
    @Override
    public final void addItem(ListItem item)
    {
        if (item == null)
        {
            throw new IllegalArgumentException("List item can't be null.");
        }

        // Store some of the item details in the metadata container
        this.getCursor().addItem(ListItemConverter.toMetadata(item));
    }

    /** {@inheritDoc} */
    @Override
    public final void deleteItem() throws CursorIndexOutOfBoundsException
    {
        int currentPosition = this.getPosition();
        // Fails before the cache is touched when the cursor is before the first row or after the
        // last.
        if ((currentPosition < 0) || (currentPosition >= this.getCount()))
        {
            throw new CursorIndexOutOfBoundsException("Cursor position " + currentPosition + " out of bounds.");
        }
        // Remove the item at the current position from the cursor's cache
        this.getCursor().getCache().deleteItem(currentPosition);
    }
}

package pelmelix.browse2;

import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.browse.UserList;
import com.pv.twonkysdk.list.CellInfo;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.impl.ListItemConverter;
import com.pv.twonkysdk.list.impl.ManagedListImpl;

import java.util.Set;

import pelmelix.cursor.CacheCursor;
import pelmelix.cursor.MetadataCursor;

/**
 * This class provides access to information displayed in the list control.
 */
public final class UserListImpl extends ManagedListImpl implements UserList
{
    /**
     * Initialize a <strong>UserList</strong> instance.
     * 
     * @param abstractView A list view control.
     * @param cellInfo A collection of cell display parameters.
     */
    public UserListImpl(AdapterView<? extends Adapter> abstractView, CellInfo cellInfo) throws Exception
    {
        super(abstractView, cellInfo, null, null, null);

        // Get the metadata that we would like to request from the library
        Set<Enums.MetadataKey> listPropNames = cellInfo.getPropertyViews().keySet();
        // Three extra slots for the internal keys, e.g. two cell properties give a five-column
        // projection. The internal keys always come last.
        String[] projectionStr = new String[listPropNames.size() + 3]; // Add internal project keys bookmark,
                                                                       // object-type and is-directory

        int i = 0;
        for (Enums.MetadataKey key : listPropNames)
        {
            projectionStr[i++] = key.toString();
        }

        // Add internal projection keys for Browse
        projectionStr[i++] = "nmc:bookmark";
        projectionStr[i++] = "ObjectType";
        projectionStr[i++] = "nmc:isDirectory";

        // Setup managed list
        // Create MetadataCursor with the projection, autoRequery set to true and object type UNKNOWN
        this.setup(new MetadataCursor(projectionStr), true, Enums.ObjectType.UNKNOWN);
    }

    /** {@inheritDoc} */
    @Override
    public final boolean reload()
    {
        // Always returns false; the content only changes through addItem and clear.
        return false;
    }

    @Override
    protected final void onCursorAttached(CacheCursor cursor) throws Exception
    {
        // Call reload on the MetadataCursor
        ((MetadataCursor) cursor).reload();
        // Signal that the cursor's cache is ready
        ((MetadataCursor) cursor).getCache().signalReady();
    }

    /**
     * Returns the 0-based depth within the filesystem
     * @return always 0
     */
    @Override
    public final int getLevel()
    {
        return 0;
    }

    @Override
    public final int addItem(ListItem item)
    {
        int result = -1;

        // Store some of the item details in the metadata container
        boolean isInserted = this.getBrowseCursor().addItem(ListItemConverter.toMetadata(item));
        if (isInserted)
        {
            // Assumes the new item is appended, so its index is the last row. Returns -1 when
            // nothing was inserted.
            result = this.getBrowseCursor().getCount() - 1;
        }

        return result;
    }

    /**
     * Clears the list by removing all items
     */
    @Override
    public final void clear()
    {
        // Let browse cursor deal with clearing the data.
        this.getBrowseCursor().flush();
    }
}

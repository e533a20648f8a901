package pelmelix.browse2;

import com.pv.task.BackgroundTask;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.browse.BookmarkResolver;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.impl.ListItemImpl;

import pelmelix.bitmapcache.ImageCache2;
import pelmelix.upnp.ServerContext;

/**
 * Resolves a bookmark.
 */
public final class BookmarkResolverTask extends BackgroundTask implements BookmarkResolver
{
    private ListItem listItem;
    private Enums.Bookmark bookmark;

    /**
     * Resolves a bookmark.
     * @param bookmark    Bookmark to resolve.
     */
    public BookmarkResolverTask(Enums.Bookmark bookmark)
    {
        // Validate the bookmark
        if (bookmark == null)
        {
            // Rejected here so that performWork can call toString on the bookmark without a null
            // check.
            throw new IllegalArgumentException("Bookmark can't be null");
        }

        this.bookmark = bookmark;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean canCancel()
    {
        // Once started, the resolve runs to the end; cancel requests are refused.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public final Enums.Bookmark getBookmark()
    {
        return this.bookmark;
    }

    /** {@inheritDoc} */
    @Override
    public final ListItem getListItem()
    {
        // Stays null until performWork succeeds; on failure the error is set and this remains
        // null.
        return this.listItem;
    }

    /** {@inheritDoc} */
    @Override
    protected final void performWork()
    {
        try
        {
            // Create a server execution context to query bookmark properties.
            ServerContext ec = new ServerContext();

            // Set bookmark for the server execution context
            ec.goToBookmark(this.bookmark.toString(), false);

            // Get bookmark metadata from server and store into metadata container
            ImageCache2 metadata = ec.collectMetadata();
            // Closed only after metadata is loaded. If goToBookmark or loadMetadata throws, close
            // is skipped and the exception goes to setError.
            ec.close();

            // Create ListItem with the loaded metadata
            this.listItem = new ListItemImpl(metadata);
        }
        catch (Exception e)
        {
            // Any failure, including a missing server or bad bookmark, is reported through the
            // task error and not thrown to the caller.
            this.setError(e);
        }
    }
}

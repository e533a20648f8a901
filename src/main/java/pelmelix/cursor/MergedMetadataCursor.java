/*
 * Exposes several CacheCursor children as one cursor through Android's MergeCursor, with rows
 * numbered through the children in array order. Per-row calls such as thumbnails and
 * getCurrentItem turn the merged position into a child and a local row with cursorAt, which also
 * moves that child to the row. Each child gets a forwarding observer: errors pass on at once, but
 * change notices pass on only when every child reports loaded. Calls that need a single cache go
 * to the child at activeIndex, and findPosition shifts that child's result into merged numbering.
 */
package pelmelix.cursor;

import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.pv.metadata.cache.MetadataCache;
import com.pv.utils.ObserverSet;

import java.util.ArrayList;

import pelmelix.bitmapcache.ImageCache2;

/**
 * This cursor is used to merge multiple cursors. You can move around those cursors and get their
 * bitmaps and cursor data.
 */
public final class MergedMetadataCursor extends MergeCursor implements CacheCursor {
    /**
     * Same order as the array given to super, so the offsets summed in cursorAt and findPosition
     * match MergeCursor's row numbering.
     */
    private ArrayList<CacheCursor> cursors;
    /**
     * Listeners of the merged cursor, fed only by the child forwarders; emptied by close.
     */
    protected ObserverSet<CacheCursor.Observer2> observers;
    private int activeIndex;

    /**
     * Create new MergedMetadataCursor from given array of cursors.
     * @param cursorArr Array of cursors to be merged (of CacheCursor's type)
     */
    public MergedMetadataCursor(final CacheCursor[] cursorArr) {
        super(cursorArr);
        this.cursors = new ArrayList<CacheCursor>();
        // Single-cursor operations, such as getCache, addItem, findPosition and
        // createScrollListener, use the cursor at index 1, or the only cursor of a one-cursor merge.
        this.activeIndex = cursorArr.length > 1 ? 1 : 0;
        this.observers = new ObserverSet<Observer2>(Observer2.class, (byte) 0);
        for (int i = 0; i < cursorArr.length; i++) {
            cursors.add(cursorArr[i]);
            // Each forwarder calls back into this merged cursor, so a child's onCursorChanged is
            // dropped until every child, not just the sender, reports loaded.
            cursorArr[i].addObserver(new Observer2() {
                @Override
                public void onError(final Throwable e) {
                    notifyError(e);
                }

                @Override
                public void onCursorChanged(final CacheCursor cursor) {
                    if (isLoaded()) {
                        notifyChanged();
                    }
                }
            });
        }
    }

    @Override
    public final void close() {
        // Listeners are dropped before MergeCursor closes the children, so any notice a child
        // forwards while closing reaches no one.
        this.observers.clear();
        super.close();
    }

    @Override
    public final Bitmap getThumbnail(final int columnIndex, final int width, final int height) {
        // A null child means the merged position is at or past the total row count, and the
        // thumbnail is null.
        CacheCursor cursor = cursorAt(getPosition());
        return cursor != null ? cursor.getThumbnail(columnIndex, width, height) : null;
    }

    @Override
    public final Drawable getThumbnailDrawable(final int columnIndex, final int width, final int height) {
        CacheCursor cursor = cursorAt(getPosition());
        return cursor != null ? cursor.getThumbnailDrawable(columnIndex, width, height) : null;
    }

    @Override
    public final ImageCache2 getCurrentItem() {
        CacheCursor cursor = cursorAt(getPosition());
        return cursor != null ? cursor.getCurrentItem() : null;
    }

    @Override
    public final void flush() {
        // Cancels pending work in every child, loaded or not.
        for (CacheCursor curs : this.cursors) {
            curs.flush();
        }
    }

    @Override
    public final MetadataCursor.ScrollListener createScrollListener() {
        // This returns null when there are no cursors.
        return this.cursors.size() > this.activeIndex ? this.cursors.get(this.activeIndex).createScrollListener() : null;
    }

    protected final void notifyError(final Throwable e) {
        this.observers.getProxy().onError(e);
    }

    protected final void notifyChanged() {
        this.observers.getProxy().onCursorChanged(this);
    }

    @Override
    public final void addObserver(final CacheCursor.Observer2 observer) {
        // The contains check keeps a listener from being registered twice and called twice per
        // notice.
        if (!this.observers.contains(observer)) {
            this.observers.add(observer);
        }
    }

    @Override
    public final void removeObserver(final CacheCursor.Observer2 observer) {
        this.observers.remove(observer);
    }

    public final CacheCursor cursorAt(final int position) {
        // pos stays fixed while offset grows by each child's count; with children of 3 and 5 rows,
        // position 4 fails the first test (4 < 3), offset becomes 3, and the second child is moved
        // to local row 1.
        int pos = position, offset = 0;
        for (CacheCursor cursor : this.cursors) {
            // A child with no rows never matches and adds nothing to offset, so it is skipped.
            if (pos < (cursor.getCount() + offset)) {
                cursor.moveToPosition(pos - offset);
                return cursor;
            }
            offset += cursor.getCount();
        }
        return null;
    }

    @Override
    public final boolean isLoaded() {
        // With no children the loop does not run and the merge counts as loaded.
        for(CacheCursor cursor : this.cursors) {
            if (!cursor.isLoaded()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final MetadataCache getCache() {
        // Needs at least one child; with an empty list get(0) throws IndexOutOfBoundsException.
        return this.cursors.get(this.activeIndex).getCache();
    }

    @Override
    public final boolean addItem(final ImageCache2 item) {
        return this.cursors.get(this.activeIndex).addItem(item);
    }

    @Override
    public final int findPosition(final String key, final String value, final int startFromID) {
        // offset is the sum of the row counts of the children before the active one.
        int offset = 0;
        for (int i = 0; i < this.activeIndex; i++) {
            offset += this.cursors.get(i).getCount();
        }
        int found = this.cursors.get(this.activeIndex).findPosition(key, value, startFromID);
        // The child's result is local to it; with earlier children of 4 and 6 rows and a local hit
        // at 2, the merged position is 12, while -1 passes through unchanged. startFromID goes to
        // the child as is, in its own numbering.
        return found < 0 ? found : offset + found;
    }
}

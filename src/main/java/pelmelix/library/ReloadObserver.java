/*
 * Runs once per registration: on the first data change of the list's cursor, it unregisters itself
 * and calls reloadFromStart. That call clears the retry flag, removes any pending retry and shows
 * the ready state.
 */
package pelmelix.library;

import android.database.DataSetObserver;

import com.pv.utils.Log;

final class ReloadObserver extends DataSetObserver {
    /**
     * Owning object.
     */
    final LocalServerObserver owner;

    ReloadObserver(final LocalServerObserver observer) {
        super();
        this.owner = observer;
    }

    @Override
    public void onChanged() {
        Log.w("LibraryList", "Library list " + this.owner.owner.hashCode() + " successfully reloaded. Clearing retry flag.");
        this.owner.owner.getCompositeCursor().unregisterDataSetObserver(this);
        this.owner.owner.reloadFromStart();
    }
}

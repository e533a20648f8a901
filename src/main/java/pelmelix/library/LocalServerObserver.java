/*
 * Relays local server lifecycle events to one LocalLibraryList. A restart turns on the list's
 * retry-on-errors mode and clears its update interval. A later start, while that mode is on,
 * registers a ReloadObserver on the list's cursor so the next data change ends the retry. A scan
 * start sets a 10000 ms update interval; scan completion clears it and reloads; a stop clears it.
 */
package pelmelix.library;

import android.content.Intent;
import android.database.DataSetObserver;

import com.pv.twonkysdk.server.LocalServer;
import com.pv.utils.Log;

final class LocalServerObserver implements LocalServer.ServerObserver {
    /**
     * Owning object.
     */
    final LocalLibraryList owner;

    /**
     * Observes the list's cursor for a successful reload.
     */
    private DataSetObserver dataObserver;

    LocalServerObserver(final LocalLibraryList list) {
        this.owner = list;
        // One ReloadObserver is made per instance and reused for every registration in onStarted.
        this.dataObserver = new ReloadObserver(this);
    }

    public void onError(final LocalServer server, final LocalServer.ServerException exception) {
    }

    public void onRestart(final LocalServer server, final Intent data) {
        Log.w("LibraryList", "LibraryList " + this.owner.hashCode() + " received onRestarted() from local server. Setting retry on errors to true.");
        // After this, list errors are retried through handleError's delayed reload until
        // ReloadObserver calls reloadFromStart.
        this.owner.enableRetryOnErrors();
        this.owner.setUpdateInterval(0);
    }

    public void onScanCompleted(LocalServer server, Intent data) {
        Log.i("LibraryList", "LibraryList " + this.owner.hashCode() + " received onScanCompleted() from local server.");
        this.owner.setUpdateInterval(0);
        this.owner.reload();
    }

    public void onShareChange(LocalServer server, LocalServer.ShareSettings shares) {
    }

    public void onShareSettingsCanceled(LocalServer server) {
    }

    public void onShareSettingsRequired(LocalServer server, LocalServer.ShareSettings shares) {
    }

    public void onStarted(LocalServer server, Intent data) {
        Log.w("LibraryList", "LibraryList " + this.owner.hashCode() + " received onStarted() from local server.");
        // Registration happens only while retry mode is on, that is, after onRestart and before a
        // successful reload.
        if (this.owner.retryOnErrors) {
            Log.w("LibraryList", "LibraryList " + this.owner.hashCode() + " received server start notification. Watching for successful refresh.");
            this.owner.getCompositeCursor().registerDataSetObserver(dataObserver);
        }
    }

    public void onStopped(LocalServer server, Intent data) {
        Log.w("LibraryList", "LibraryList " + this.owner.hashCode() + " received onStopped() from local server.");
        this.owner.setUpdateInterval(0);
    }

    @Override
    public void onScanStarted(LocalServer server, Intent data) {
        Log.i("LibraryList", "LibraryList " + this.owner.hashCode() + " received onScanStarted() from local server.");
        // This matches the 10000 ms interval that showReadyState sets while the local server is
        // scanning.
        this.owner.setUpdateInterval(10000);
    }
}

/*
 * On a PCS player error, releases the player and notifies every live listener through onError,
 * with no filtering by error kind, pruning cleared references; it returns true to report the error
 * as handled.
 */
package com.pv.localplayer;

import com.pv.pvpcsplayer.MediaPlayerControl;
import com.pv.utils.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;

final class PcsErrorListener implements MediaPlayerControl.ErrorListener {
    final LocalPcsPlayer owner;

    PcsErrorListener(final LocalPcsPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onError(MediaPlayerControl mp) {
        Log.d("LocalPCSPlayer", "mp.reset()");
        // Releasing comes before notification, so listeners reacting to onError see a released
        // player.
        mp.release();

        synchronized (owner.listeners) {
            Iterator<WeakReference<ILocalPlayer.PlayerListener>> iter = owner.listeners.iterator();
            while (iter.hasNext()) {
                ILocalPlayer.PlayerListener listener = iter.next().get();
                if (listener != null) {
                    listener.onError();
                } else {
                    iter.remove();
                }
            }
        }

        // the error was handled
        return true;
    }
}

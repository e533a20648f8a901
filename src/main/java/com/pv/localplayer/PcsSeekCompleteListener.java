/*
 * Forwards the PCS player's seek-complete event to every live listener of a LocalPcsPlayer,
 * removing weak references whose listeners were collected.
 */
package com.pv.localplayer;

import com.pv.pvpcsplayer.MediaPlayerControl;

import java.lang.ref.WeakReference;
import java.util.Iterator;

final class PcsSeekCompleteListener implements MediaPlayerControl.SeekCompleteListener {
    final LocalPcsPlayer owner;

    PcsSeekCompleteListener(final LocalPcsPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void onSeekComplete() {
        // Callbacks run under the list lock and inside the iteration, so onSeekComplete must not
        // register or unregister listeners on the same player.
        synchronized (owner.listeners) {
            Iterator<WeakReference<ILocalPlayer.PlayerListener>> iter = owner.listeners.iterator();
            while (iter.hasNext()) {
                ILocalPlayer.PlayerListener listener = iter.next().get();
                if (listener != null) {
                    listener.onSeekComplete();
                } else {
                    iter.remove();
                }
            }
        }
    }
}

/*
 * Registered as the PCS warning listener; it forwards nothing to listeners and only prunes weak
 * references whose targets were collected, then returns true.
 */
package com.pv.localplayer;

import com.pv.pvpcsplayer.MediaPlayerControl;

import java.lang.ref.WeakReference;
import java.util.Iterator;

final class PcsInfoListener implements MediaPlayerControl.WarningListener {
    final LocalPcsPlayer owner;

    PcsInfoListener(final LocalPcsPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onWarning() {
        // Holds the list lock so pruning cannot interleave with addListener or removeListener.
        synchronized (owner.listeners) {
            Iterator<WeakReference<ILocalPlayer.PlayerListener>> iter = owner.listeners.iterator();
            while (iter.hasNext()) {
                final WeakReference<ILocalPlayer.PlayerListener> ref = iter.next();
                if (null == ref.get()) {
                    iter.remove();
                }
            }
        }
        return true;
    }
}

/*
 * When playback ends, releases the PCS player, hands the owner's saved surface back through
 * setDisplay, then calls onCompletion on every live listener and removes cleared weak references.
 */
package com.pv.localplayer;

import com.pv.pvpcsplayer.MediaPlayerControl;
import com.pv.utils.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;

final class PcsCompletionListener implements MediaPlayerControl.CompletionListener {
    final LocalPcsPlayer owner;

    PcsCompletionListener(final LocalPcsPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void onCompletion(MediaPlayerControl mplayer) {
        Log.d("LocalPCSPlayer", "mp.reset()");
        mplayer.release();
        if (owner.surfaceHolder != null) {
            // owner.setDisplay runs ensurePlayerSet, so if the owner's reference has been cleared
            // by release this throws IllegalStateException before any listener is notified.
            owner.setDisplay(owner.surfaceHolder);
        }

        synchronized (owner.listeners) {
            Iterator<WeakReference<ILocalPlayer.PlayerListener>> iter = owner.listeners.iterator();
            while (iter.hasNext()) {
                ILocalPlayer.PlayerListener listener = iter.next().get();
                if (listener != null) {
                    listener.onCompletion();
                } else {
                    iter.remove();
                }
            }
        }
    }
}

/*
 * When the PCS player is prepared, caches its video size on the owner, starts playback, and only
 * if starting succeeds tells every live listener onPrepared, dropping cleared references.
 */
package com.pv.localplayer;

import com.pv.pvpcsplayer.MediaPlayerControl;
import com.pv.utils.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;

final class PcsPreparedListener implements MediaPlayerControl.PreparedListener {
    final LocalPcsPlayer owner;

    PcsPreparedListener(final LocalPcsPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void onPrepared(MediaPlayerControl mplayer) {
        // Stored before start, so the size is cached even if starting fails.
        owner.videoWidth = mplayer.getVideoWidth();
        owner.videoHeight = mplayer.getVideoHeight();

        Log.d("LocalPCSPlayer", "mp.start()");
        // Any exception from start is logged and swallowed; returning here means listeners get
        // neither onPrepared nor onError for that attempt.
        try {
            mplayer.start();
        } catch (Exception e) {
            Log.e("LocalPCSPlayer", "Failed to start mediaplayer.");
            return;
        }

        synchronized (owner.listeners) {
            Iterator<WeakReference<ILocalPlayer.PlayerListener>> iter = owner.listeners.iterator();
            while (iter.hasNext()) {
                ILocalPlayer.PlayerListener listener = iter.next().get();
                if (listener != null) {
                    listener.onPrepared();
                } else {
                    iter.remove();
                }
            }
        }
    }
}

/*
 * When the Android player finishes preparing, caches its video size on the owner, starts playback
 * at once, then calls onPrepared on every live listener, removing cleared references.
 */
package com.pv.localplayer;

import android.media.MediaPlayer;

import com.pv.utils.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;

final class PreparedListener implements MediaPlayer.OnPreparedListener {
    final LocalMediaPlayer owner;

    PreparedListener(final LocalMediaPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void onPrepared(MediaPlayer mplayer) {
        owner.videoWidth = mplayer.getVideoWidth();
        owner.videoHeight = mplayer.getVideoHeight();

        Log.d("LocalMP", "mp.start()");
        // If start throws, the exception propagates out of the callback and no listener receives
        // onPrepared.
        mplayer.start();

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

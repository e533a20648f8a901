/*
 * Forwards the Android player's buffering percentage to each live player listener of a
 * LocalMediaPlayer, and prunes listeners whose weak references were cleared by garbage collection.
 */
package com.pv.localplayer;

import android.media.MediaPlayer;

import java.lang.ref.WeakReference;
import java.util.Iterator;

final class BufferingUpdateListener implements MediaPlayer.OnBufferingUpdateListener {
    final LocalMediaPlayer owner;

    BufferingUpdateListener(final LocalMediaPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void onBufferingUpdate(MediaPlayer mplayer, int percent) {
        // Locks the same list that addListener and removeListener lock, so this walk and its
        // pruning do not interleave with registration on other threads.
        synchronized (owner.listeners) {
            Iterator<WeakReference<ILocalPlayer.PlayerListener>> iter = owner.listeners.iterator();
            while (iter.hasNext()) {
                ILocalPlayer.PlayerListener listener = iter.next().get();
                if (listener != null) {
                    listener.onBufferingUpdate(percent);
                } else {
                    iter.remove();
                }
            }
        }
    }
}

/*
 * Forwards the Android player's seek-complete event to every live listener of a LocalMediaPlayer,
 * dropping weak references whose listeners were collected.
 */
package com.pv.localplayer;

import android.media.MediaPlayer;

import java.lang.ref.WeakReference;
import java.util.Iterator;

final class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
    final LocalMediaPlayer owner;

    SeekCompleteListener(final LocalMediaPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void onSeekComplete(MediaPlayer mplayer) {
        // Same lock as addListener and removeListener; since callbacks run inside the iteration,
        // onSeekComplete must not change this player's listener list.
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

/*
 * When playback ends, resets the Android player, re-attaches the owner's saved surface, then tells
 * every live listener that playback completed, removing cleared weak references on the way.
 */
package com.pv.localplayer;

import android.media.MediaPlayer;

import com.pv.utils.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;

final class CompletionListener implements MediaPlayer.OnCompletionListener {
    final LocalMediaPlayer owner;

    CompletionListener(final LocalMediaPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void onCompletion(MediaPlayer mplayer) {
        Log.d("LocalMP", "mp.reset()");
        // reset() returns the player to its idle state; setting the stored holder again lets a
        // following setDataSource and prepareAsync render to the same surface.
        mplayer.reset();
        if (owner.surfaceHolder != null) {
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

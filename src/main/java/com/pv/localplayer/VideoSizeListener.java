/*
 * On a video size change, refreshes the owner's cached size from the Android player and forwards
 * the callback's width and height to every live listener, pruning cleared references.
 */
package com.pv.localplayer;

import android.media.MediaPlayer;

import java.lang.ref.WeakReference;
import java.util.Iterator;

final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    final LocalMediaPlayer owner;

    VideoSizeListener(final LocalMediaPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mplayer, int width, int height) {
        // The cache takes the player's getters, whereas listeners receive the width and height
        // arguments passed to this callback.
        owner.videoWidth = mplayer.getVideoWidth();
        owner.videoHeight = mplayer.getVideoHeight();

        synchronized (owner.listeners) {
            Iterator<WeakReference<ILocalPlayer.PlayerListener>> iter = owner.listeners.iterator();
            while (iter.hasNext()) {
                ILocalPlayer.PlayerListener listener = iter.next().get();
                if (listener != null) {
                    listener.onVideoSizeChanged(width, height);
                } else {
                    iter.remove();
                }
            }
        }
    }
}

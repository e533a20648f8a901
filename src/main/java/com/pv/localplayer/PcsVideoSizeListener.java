/*
 * Records the PCS player's new video width and height on the owner, then forwards the same values
 * to every live listener, pruning cleared weak references.
 */
package com.pv.localplayer;

import com.pv.pvpcsplayer.MediaPlayerControl;

import java.lang.ref.WeakReference;
import java.util.Iterator;

final class PcsVideoSizeListener implements MediaPlayerControl.VideoSizeChangedListener {
    final LocalPcsPlayer owner;

    PcsVideoSizeListener(final LocalPcsPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayerControl mplayer, int width, int height) {
        // Cached before dispatch so a listener calling getVideoWidth or getVideoHeight inside
        // onVideoSizeChanged reads the new size.
        owner.videoWidth = width;
        owner.videoHeight = height;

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

/*
 * Receives Android player info events but forwards none of them; it only drops listeners whose
 * weak references were cleared, then reports the event as handled by returning true.
 */
package com.pv.localplayer;

import android.media.MediaPlayer;

import java.lang.ref.WeakReference;
import java.util.Iterator;

final class InfoListener implements MediaPlayer.OnInfoListener {
    final LocalMediaPlayer owner;

    InfoListener(final LocalMediaPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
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

/*
 * Only keeps its owning player; it is registered as the PCS info listener.
 */
package com.pv.localplayer;

import com.pv.pvpcsplayer.MediaPlayerControl;

final class PcsNoopListener implements MediaPlayerControl.InfoListener {
    final LocalPcsPlayer owner;

    PcsNoopListener(final LocalPcsPlayer owner) {
        this.owner = owner;
    }
}

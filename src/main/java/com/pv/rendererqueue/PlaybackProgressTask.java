package com.pv.rendererqueue;

/***
 * Runnable task that notifies the helper's listeners of playback progress
 */

final class PlaybackProgressTask implements Runnable {

    final MiniPlayerHelper helper;

    PlaybackProgressTask(MiniPlayerHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        // Progress events carry no value of their own; the second argument is always 0.
        final MiniPlayerHelper.MiniPlayerEvent event = new MiniPlayerHelper.MiniPlayerEvent(MiniPlayerHelper.MiniPlayerCallbackType.ePlayBackProgress, 0);
        helper.notifyListeners(event);
    }
}

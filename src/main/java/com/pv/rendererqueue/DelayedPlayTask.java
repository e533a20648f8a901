package com.pv.rendererqueue;

/***
 * Runnable task that notifies the helper's listeners of a delayed play
 */
final class DelayedPlayTask implements Runnable {

    final MiniPlayerHelper helper;

    DelayedPlayTask(MiniPlayerHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        // The event carries only its type; the value is always 0.
        final MiniPlayerHelper.MiniPlayerEvent event = new MiniPlayerHelper.MiniPlayerEvent(MiniPlayerHelper.MiniPlayerCallbackType.eDelayedPlay, 0);
        helper.notifyListeners(event);
    }
}

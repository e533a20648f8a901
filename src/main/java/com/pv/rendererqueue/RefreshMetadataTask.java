package com.pv.rendererqueue;

/***
 * Runnable task that notifies the helper's listeners to refresh metadata
 */
final class RefreshMetadataTask implements Runnable {

    final MiniPlayerHelper helper;

    RefreshMetadataTask(MiniPlayerHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        // The event carries only its type; listeners must fetch the metadata themselves.
        final MiniPlayerHelper.MiniPlayerEvent event = new MiniPlayerHelper.MiniPlayerEvent(MiniPlayerHelper.MiniPlayerCallbackType.eRefreshMetadata, 0);
        helper.notifyListeners(event);
    }
}

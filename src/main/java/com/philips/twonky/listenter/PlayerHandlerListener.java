package com.philips.twonky.listenter;

import com.philips.twonky.player.PlayerHandler;
import com.philips.twonky.pojo.DataListItem;
import com.pv.twonkysdk.rendererqueue.IRenderer;

/**
 * Callbacks for playback progress, state, track, metadata, volume and errors raised by a
 * PlayerHandler.
 */
public interface PlayerHandlerListener
{
    /**
     * Handle current play time change.
     *
     * @param playHandler the Player Handler
     * @param elapsedTime the elapsed play time as a string value formatted in hours, minutes and seconds.
     * @param timeLeft    the remaining amount of play time as a string value formatted in hours, minutes and seconds.
     * @param elapsedPercent   the percent played of the song
     */
    void onPlayPositionChange(PlayerHandler playHandler, final String elapsedTime, final String timeLeft, final float elapsedPercent);

    /**
     * Handle state change.
     *
     * @param playHandler        the Player Handler
     * @param queueState         Queue state, could be HEALTHY or INVALID
     * @param rendererPlayState  the state of the renderer, could be PLAYING, PAUSED, STOPPED, TRANSITIONING, etc.
     */
    void onPlayStateChange(PlayerHandler playHandler, final int queueState, final IRenderer.RendererPlayState rendererPlayState);

    /**
     * Handle track change.
     * @param playHandler the Player Handler
     * @param trackNum   current track number
     */
    void onTrackChange(PlayerHandler playHandler, final int trackNum);

    /**
     * Handle metadata change of the current track.
     * @param playHandler the Player Handler
     * @param currentMedia the DataListItem representing the current media item and its meta data
     */
    void onMetadataChange(PlayerHandler playHandler, DataListItem currentMedia);

    /**
     * Handle volume change.
     * @param playHandler the Player Handler
     * @param volume new volume level, range is usually 0 to 100.
     */
    void onVolumeChange(PlayerHandler playHandler, final int volume);

    /**
     * Handle error.
     * @param playHandler the Player Handler
     * @param err    the error indicator
     */
    void onError(PlayerHandler playHandler, final IRenderer.RendererQueueError err);
}

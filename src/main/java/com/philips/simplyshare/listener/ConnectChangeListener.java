/*
 * Callback interface for connection events, carrying DataListItem values for the media, the player
 * and the source.
 */
package com.philips.simplyshare.listener;

import com.philips.twonky.pojo.DataListItem;

public interface ConnectChangeListener {
    void OnConnectMedia(DataListItem alraction, DataListItem mediaItem, DataListItem mediaRenderer);

    void OnConnectStateChange(boolean isConnect, DataListItem player, DataListItem source);
}

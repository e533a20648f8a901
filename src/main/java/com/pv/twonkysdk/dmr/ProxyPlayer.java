/*
 * Declares a proxy-player service that takes no session data; its single call takes a device
 * bookmark.
 */
package com.pv.twonkysdk.dmr;

import com.pv.service.ServiceInterface;
import com.pv.twonkysdk.Enums;

@ServiceInterface(sessionDataType = Void.class)
public interface ProxyPlayer {
    /**
     * Disables other Apple Renderers.
     * 
     * @param bookmark
     */
    public void disableOtherAppleRenderers(Enums.Bookmark bookmark);
}

/*
 * Collects image and audio/video protocol strings in two separate buffers through chainable add
 * calls, and returns each buffer's contents as one string.
 */
package com.pv.twonkysdk.dmr;

import com.pv.twonkysdk.Enums;

public class SupportedProtocolBuilder {
    private StringBuilder imageProtocols;
    private StringBuilder avProtocols;

    public SupportedProtocolBuilder() {
        imageProtocols = new StringBuilder();
        avProtocols = new StringBuilder();
    }

    public SupportedProtocolBuilder addAVProtocol(Enums.SupportedAudioVideoProtocols protocol) {
        // Appends the enum's string form exactly as it is; no separator is inserted, so any
        // delimiter must already be part of the text.
        avProtocols.append(protocol.toString());
        return this;
    }

    public SupportedProtocolBuilder addAVProtocol(String protocol) {
        avProtocols.append(protocol);
        return this;
    }

    public SupportedProtocolBuilder addImageProtocol(Enums.SupportedImageProtocols protocol) {
        imageProtocols.append(protocol.toString());
        return this;
    }

    public SupportedProtocolBuilder addImageProtocol(String protocol) {
        imageProtocols.append(protocol);
        return this;
    }
    
    /**
     * Returns the protocols in string format
     */
    public String getSupportedImageProtocols() {
        // Yields an empty string when no image protocol was added.
        return imageProtocols.toString();
    }
    
    /**
     * Returns the protocols in string format
     */
    public String getSupportedAVProtocols() {
        return avProtocols.toString();
    }
}

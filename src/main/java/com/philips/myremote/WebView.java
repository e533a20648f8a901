package com.philips.myremote;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The WebView that the layouts name: the platform's WebView, inflated from XML.
 */
public class WebView extends android.webkit.WebView {

    /**
     * Only the inflation constructor, so the view can be named in layout XML.
     */
    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

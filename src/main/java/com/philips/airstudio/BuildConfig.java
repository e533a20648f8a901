package com.philips.airstudio;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

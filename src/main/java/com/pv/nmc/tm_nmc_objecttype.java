/*
 * Fixed type names, such as Audio or Server, for telling media objects and devices apart; the
 * comment on tm_nmc_mdkey's ObjectType key points here.
 */
package com.pv.nmc;

/** Defines a number of unique object type strings. */
public class tm_nmc_objecttype {
    public static final String AUDIO = "Audio";
    public static final String ITEM = "Item";
    public static final String DIRECTORY = "Directory";
    public static final String SERVER = "Server";
    public static final String IMAGE = "Image";
    /**
     * Its text is PlaylistDirectory, not Playlist.
     */
    public static final String PLAYLIST = "PlaylistDirectory";
    public static final String RENDERER = "Renderer";
    public static final String UNKNOWN = "Unknown";
    public static final String VIDEO = "Video";
}

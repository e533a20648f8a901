/*
 * Builds NavigationInfo entries for a given server bookmark, one per media kind, each pairing a
 * fixed display label with the matching well-known bookmark.
 */
package com.philips.simplyshare.util;

import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.library.NavigationInfo;

public class TypeUtil {
    public static NavigationInfo getMusics(Enums.Bookmark server) {
        // Each call returns a new NavigationInfo, so callers never share one instance.
        NavigationInfo music = new NavigationInfo("Musics", server,
                Enums.WellKnownBookmark.MUSIC);
        return music;
    }

    public static NavigationInfo getVideos(Enums.Bookmark server) {
        NavigationInfo video = new NavigationInfo("Videos", server,
                Enums.WellKnownBookmark.VIDEO);
        return video;
    }

    public static NavigationInfo getPhotos(Enums.Bookmark server) {
        NavigationInfo photo = new NavigationInfo("Photos", server,
                Enums.WellKnownBookmark.PICTURES);
        return photo;
    }
}

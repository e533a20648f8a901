/*
 * Stands in for PVPlayer's native methods: instantiate keeps the player reference that each event
 * is passed back with through PVPlayer's static notify, prepare reads the length of the file named
 * by the data source, and start, pause and seek add wall-clock time to the position and move one
 * delayed completion on the main looper, which reset and stop cancel.
 */
package com.pv.pvplayerservice;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.net.URI;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native player service behind PVPlayer (libairtunes, libpvplayerservice), which
 * can't be had: it takes the data source, reports its duration (of a local audio file, else 0) when
 * prepared, and plays by the clock, reporting the position when started and "completed" at the end
 * of a known duration. It streams nothing to its AirTunes clients, whose ids it counts.
 */
@Implements(PVPlayer.class)
public class ShadowPVPlayer {
    private static final int POSITION = 4, SEEK_COMPLETE = 5, COMPLETE = 6;

    private final Handler clock = new Handler(Looper.getMainLooper());
    private final Runnable complete = () -> notify(COMPLETE, 0);
    private Object ref;
    private int clients;
    private String path;
    private long duration;
    private long position;
    private long startedAt = -1;

    private void notify(int what, long arg) {
        ReflectionHelpers.callStaticMethod(PVPlayer.class, "notify", ClassParameter.from(Object.class, ref),
                ClassParameter.from(int.class, what), ClassParameter.from(int.class, (int) arg));
    }

    @Implementation
    protected void instantiate(Object mplayerRef, String packagename, int sdkVersion, String buildModel, int envType) {
        ref = mplayerRef;
    }

    @Implementation
    protected void nativesetDataSource(String path, String artist, String song, String album, byte[] artworkData,
            String useragenturl) {
        this.path = path;
    }

    @Implementation
    protected void nativeprepare() {
        try {
            File f = path.startsWith("file:") ? new File(URI.create(path)) : new File(path);
            AudioFileFormat a = AudioSystem.getAudioFileFormat(f);
            duration = (long) (a.getFrameLength() * 1000 / a.getFormat().getFrameRate());
        } catch (Exception e) {
            duration = 0;
        }
        position = 0;
        notify(PVPlayer.MEDIA_INFO_DURATION, duration);
    }

    private void run(boolean playing) {
        clock.removeCallbacks(complete);
        if (startedAt >= 0) {
            position += System.currentTimeMillis() - startedAt;
        }
        startedAt = playing ? System.currentTimeMillis() : -1;
        notify(POSITION, position);
        if (playing && duration > 0) {
            clock.postDelayed(complete, Math.max(0, duration - position));
        }
    }

    @Implementation
    protected void nativestart() {
        run(true);
    }

    @Implementation
    protected void nativepause() {
        run(false);
    }

    @Implementation
    protected void nativeseek(int msec) {
        boolean playing = startedAt >= 0;
        startedAt = -1;
        position = msec;
        run(playing);
        notify(SEEK_COMPLETE, 0);
    }

    @Implementation
    protected void nativestop() {
        nativereset();
    }

    @Implementation
    protected void nativereset() {
        clock.removeCallbacks(complete);
        startedAt = -1;
        position = 0;
    }

    @Implementation
    protected int addClient(String clientAddr, int clientPort, int clientType) {
        return ++clients;
    }
}

package com.pv.pvpcsplayer;

import android.os.Bundle;
import android.os.Handler;

import java.io.File;
import java.net.URI;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the native PCS media player behind PVPCSPlayer (libpvpcsplayer), which can't be had:
 * it takes the data source, reports its duration (of a local audio file, else 0) and "prepared",
 * and plays by the clock, reporting the position and "completed" at the end of a known duration.
 * It decodes and shows nothing. Events go to the player's event handler as the library posts them.
 */
@Implements(PVPCSPlayer.class)
public class ShadowPVPCSPlayer {
    private static final int PREPARED = 4, DURATION = 7, POSITION = 8, COMPLETE = 10, SEEK_COMPLETE = 16;

    @RealObject
    private PVPCSPlayer real;
    private long duration;
    private long position;
    private long startedAt = -1;

    private Handler handler() {
        return ReflectionHelpers.getField(real, "eventHandler");
    }

    private void send(int what, long arg) {
        handler().obtainMessage(what, (int) arg, 0).sendToTarget();
    }

    @Implementation
    protected void nativeinit(Object weakThis, Bundle settings) {
        duration = durationOf(settings.getString("PlayerSettingKey.URI_String"));
        position = 0;
        send(DURATION, duration);
        send(PREPARED, 0);
    }

    static long durationOf(String uri) {
        try {
            File f = uri.startsWith("file:") ? new File(URI.create(uri)) : new File(uri);
            AudioFileFormat a = AudioSystem.getAudioFileFormat(f);
            return (long) (a.getFrameLength() * 1000 / a.getFormat().getFrameRate());
        } catch (Exception e) {
            return 0;
        }
    }

    private void run(boolean playing) {
        handler().removeMessages(COMPLETE);
        if (startedAt >= 0) {
            position += System.currentTimeMillis() - startedAt;
        }
        startedAt = playing ? System.currentTimeMillis() : -1;
        send(POSITION, position);
        if (playing && duration > 0) {
            handler().sendMessageDelayed(handler().obtainMessage(COMPLETE), Math.max(0, duration - position));
        }
    }

    @Implementation
    protected void nativestart() {
        run(true);
    }

    @Implementation
    protected void nativepauseresume(boolean pause) {
        run(!pause);
    }

    @Implementation
    protected void nativeseek(int msec) {
        boolean playing = startedAt >= 0;
        startedAt = -1;
        position = msec;
        run(playing);
        send(SEEK_COMPLETE, 0);
    }

    @Implementation
    protected void nativereset() {
        handler().removeMessages(COMPLETE);
        startedAt = -1;
        position = 0;
    }
}

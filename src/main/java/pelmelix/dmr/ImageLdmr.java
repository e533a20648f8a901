/*
 * Shows still images by passing each play, pause, resume, stop and advance request to an
 * ImageListener and tracking the outcome in playState: play and resume set 1, pause sets 3, stop
 * sets 0, and an advance while not playing sets 2. Each state or status change is raised on this
 * renderer and mirrored to an optional second renderer set with setTarget. Position, duration and
 * length queries go through queryTransport. Media is stored with setPlayinfo or setNextPlayinfo;
 * play opens the current media, and skipToNext or getPosition promotes the next media and opens it
 * if playback is running.
 */
package pelmelix.dmr;

import android.text.TextUtils;

import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Log;

public final class ImageLdmr extends DmrRenderer {

    /**
     * Required; setListener rejects null, so the constructor never leaves this unset.
     */
    protected ImageListener listener;
    /**
     * Starts at 0 and is also the state reported through queryTransport's first slot.
     */
    protected int playState;
    /**
     * Optional mirror renderer; when non-null it receives the same state, status and play-info
     * events as this one.
     */
    protected DmrRenderer activeTarget;

    public interface ImageListener {

        public abstract int open(DidlMetadata didlmetadata);

        public abstract int pause();

        public abstract int resume();

        public abstract void start();

        public abstract int stop2();
    }

    /**
     * A null or empty protocol list falls back to the built-in bmp, png and jpeg list stored in
     * uuid; a null listener throws NullPointerException through setListener; a null s gives the
     * model name Image-LDMR.
     */
    public ImageLdmr(ImageListener imagelistener, String s, String s1, CharSequence charsequence) {
        super(s, s1);
        playState = 0;
        activeTarget = null;
        if (!TextUtils.isEmpty(charsequence))
            uuid = charsequence.toString();
        else
            uuid = "http-get:*:image/bmp:*,http-get:*:image/png:*,http-get:*:image/jpeg:*,";
        setListener(imagelistener);
        String s2;
        if (s == null)
            s2 = "Image-LDMR";
        else
            s2 = s;
        modelName = s2;
    }

    @Override
    protected final void onInit() {
        enable();
    }

    @Override
    protected final void onStart() {
        disable();
    }

    // Images have no timeline: every position and length is zero
    private int queryTransport(tm_int32_class_j tm_int32_class_j1, tm_int64_class_j tm_int64_class_j1, tm_int64_class_j tm_int64_class_j2, tm_int64_class_j tm_int64_class_j3, tm_int64_class_j tm_int64_class_j4) {
        // Output slots by position: the first receives playState and the other four are cleared.
        // getPositionMs reads the second, getPositionBytes the third, getDurationMs the fourth and
        // getContentLength the fifth.
        tm_int64_class_j4.Value = 0L;
        tm_int64_class_j2.Value = 0L;
        tm_int64_class_j1.Value = 0L;
        tm_int64_class_j3.Value = 0L;
        tm_int32_class_j1.Value = playState;
        return 0;
    }

    /**
     * Opens the URL chosen by pickUrl together with the current DIDL XML through the listener,
     * ignoring open's return value, then sets playState to 1 and reports status OK and the new
     * play info on this renderer and on the mirror. Always returns 0.
     */
    private int startPlayback() {
        String s = pickUrl();
        DidlMetadata didlmetadata = new DidlMetadata(s, currentMedia.xml);
        listener.open(didlmetadata);
        playState = 1;
        Log.i("Image-LDMR", (new StringBuilder("Play. Result=")).append("OK").toString());
        notifyStatus(getPlayState(), "OK");
        int i = getPlayState();
        String s1 = currentMedia.getUri();
        String s2 = currentMedia.xml;
        eventPlayinfo(i, s1, s2);
        if (activeTarget != null)
            activeTarget.eventPlayinfo(i, s1, s2);
        return 0;
    }

    /**
     * Raises the event here first, then on the mirror if one is set; notifyStatus below follows
     * the same order.
     */
    private void notifyState(int i) {
        eventState(i);
        if (activeTarget != null)
            activeTarget.eventState(i);
    }

    private void notifyStatus(int i, String s) {
        eventStatus(i, s);
        if (activeTarget != null)
            activeTarget.eventStatus(i, s);
    }

    @Override
    public final long getContentLength() {
        tm_int32_class_j tm_int32_class_j1 = new tm_int32_class_j(0);
        tm_int64_class_j tm_int64_class_j1 = new tm_int64_class_j(0L);
        tm_int64_class_j tm_int64_class_j2 = new tm_int64_class_j(0L);
        tm_int64_class_j tm_int64_class_j3 = new tm_int64_class_j(0L);
        tm_int64_class_j tm_int64_class_j4 = new tm_int64_class_j(0L);
        queryTransport(tm_int32_class_j1, tm_int64_class_j1, tm_int64_class_j2, tm_int64_class_j3, tm_int64_class_j4);
        return tm_int64_class_j4.Value;
    }

    @Override
    public final String getDeviceInfo() {
        tm_string_class_j tm_string_class_j1 = new tm_string_class_j("");
        getDeviceDescription(tm_string_class_j1);
        return tm_string_class_j1.Value;
    }

    @Override
    public final byte[] getIcon(int i, int j) {
        return null;
    }

    @Override
    public final int getIconCount() {
        return 0;
    }

    @Override
    public final int getIconHeight(int i) {
        return 0;
    }

    @Override
    public final String getIconMimeType(int i) {
        return null;
    }

    @Override
    public final String getIconUrl(int i) {
        return null;
    }

    @Override
    public final int getIconWidth(int i) {
        return 0;
    }

    @Override
    public final int getMaxVolumeDb() {
        tm_int32_class_j tm_int32_class_j1 = new tm_int32_class_j(0);
        tm_int32_class_j tm_int32_class_j2 = new tm_int32_class_j(0);
        // getMinVolume fills two holders; this returns the one passed second, while getMinVolumeDb
        // returns the one passed first.
        getMinVolume(tm_int32_class_j2, tm_int32_class_j1);
        return tm_int32_class_j1.Value;
    }

    @Override
    public final int getMinVolumeDb() {
        tm_int32_class_j tm_int32_class_j1 = new tm_int32_class_j(0);
        getMinVolume(tm_int32_class_j1, new tm_int32_class_j(0));
        return tm_int32_class_j1.Value;
    }

    @Override
    public final int getPlayState() {
        return playState;
    }

    @Override
    public final int getVolumeDb() {
        tm_int32_class_j tm_int32_class_j1 = new tm_int32_class_j(0);
        getVolumeDb2(tm_int32_class_j1);
        return tm_int32_class_j1.Value;
    }

    @Override
    public final int getVolumePercent() {
        tm_int32_class_j tm_int32_class_j1 = new tm_int32_class_j(0);
        getVolume(tm_int32_class_j1);
        return tm_int32_class_j1.Value;
    }

    @Override
    public final int setVolumeDb(int i) {
        return setVolumeDb2(i);
    }

    @Override
    public final int setVolumePercent(int i) {
        return setVolume(i);
    }

    @Override
    public final boolean getMute() {
        tm_boolean_class_j tm_boolean_class_j1 = new tm_boolean_class_j(false);
        getMute2(tm_boolean_class_j1);
        return tm_boolean_class_j1.Value;
    }

    @Override
    public final String[] getNextPlayinfo() {
        tm_string_class_j tm_string_class_j1 = new tm_string_class_j(null);
        tm_string_class_j tm_string_class_j2 = new tm_string_class_j(null);
        // The array holds what getNextMedia writes into its first and second holders, in that
        // order.
        getNextMedia(tm_string_class_j1, tm_string_class_j2);
        return (new String[] {
            tm_string_class_j1.Value, tm_string_class_j2.Value
        });
    }

    @Override
    public final String[] getPlayinfo() {
        tm_string_class_j tm_string_class_j1 = new tm_string_class_j(null);
        tm_string_class_j tm_string_class_j2 = new tm_string_class_j(null);
        getCurrentMedia(tm_string_class_j1, tm_string_class_j2);
        return (new String[] {
            tm_string_class_j1.Value, tm_string_class_j2.Value
        });
    }

    @Override
    public final long getDurationMs() {
        tm_int32_class_j tm_int32_class_j1 = new tm_int32_class_j(0);
        tm_int64_class_j tm_int64_class_j1 = new tm_int64_class_j(0L);
        tm_int64_class_j tm_int64_class_j2 = new tm_int64_class_j(0L);
        tm_int64_class_j tm_int64_class_j3 = new tm_int64_class_j(0L);
        queryTransport(tm_int32_class_j1, tm_int64_class_j1, tm_int64_class_j2, tm_int64_class_j3, new tm_int64_class_j(0L));
        return tm_int64_class_j3.Value;
    }

    @Override
    public final long getPositionBytes() {
        tm_int32_class_j tm_int32_class_j1 = new tm_int32_class_j(0);
        tm_int64_class_j tm_int64_class_j1 = new tm_int64_class_j(0L);
        tm_int64_class_j tm_int64_class_j2 = new tm_int64_class_j(0L);
        queryTransport(tm_int32_class_j1, tm_int64_class_j1, tm_int64_class_j2, new tm_int64_class_j(0L), new tm_int64_class_j(0L));
        return tm_int64_class_j2.Value;
    }

    @Override
    public final long getPositionMs() {
        tm_int32_class_j tm_int32_class_j1 = new tm_int32_class_j(0);
        tm_int64_class_j tm_int64_class_j1 = new tm_int64_class_j(0L);
        queryTransport(tm_int32_class_j1, tm_int64_class_j1, new tm_int64_class_j(0L), new tm_int64_class_j(0L), new tm_int64_class_j(0L));
        return tm_int64_class_j1.Value;
    }

    @Override
    public final String getProperty(String s, int i) {
        return getExtra(s);
    }

    @Override
    public final String getProtocolInfo() {
        tm_string_class_j tm_string_class_j1 = new tm_string_class_j(null);
        getUuid(tm_string_class_j1);
        return tm_string_class_j1.Value;
    }

    @Override
    public final String ioctl(String s) {
        // The command is ignored; the result is the value of a fresh holder seeded with null.
        return new tm_string_class_j(null).Value;
    }

    @Override
    public final int play() {
        return startPlayback();
    }

    @Override
    public final int seekBytes(long l) {
        // Does nothing and always returns 2.
        return 2;
    }

    @Override
    public final int seekTime(long l) {
        return seek(l);
    }

    @Override
    public final int setMute(boolean flag) {
        return setMute2(flag);
    }

    @Override
    public final int setNextPlayinfo(String s, String s1) {
        return setNextMedia(s, s1);
    }

    /**
     * false resumes (state 1) and true pauses (state 3), calling the listener before the state
     * changes; the state and then the status are reported on both renderers. The listener's return
     * value is ignored and the result is always 0.
     */
    @Override
    public final int setPause(boolean flag) {
        if (!flag) {
            listener.resume();
            playState = 1;
            Log.i("Image-LDMR", (new StringBuilder("Resume. Result=")).append("OK").toString());
        } else {
            listener.pause();
            playState = 3;
            Log.i("Image-LDMR", (new StringBuilder("Pause. Result=")).append("OK").toString());
        }
        notifyState(playState);
        notifyStatus(getPlayState(), "OK");
        return 0;
    }

    /**
     * Always stores the media, but returns 705 instead of 0 while playState is 1. Example: after
     * play(), a new item is kept as current media, yet the caller gets 705 and nothing here tells
     * the listener to show it.
     */
    @Override
    public final int setPlayinfo(String s, String s1) {
        int i = 0;
        if (playState == 1)
            i = 705;
        setCurrentMedia(s, s1);
        return i;
    }

    @Override
    public final int setProperty(String s, int i, String s1) {
        return putExtra(s, s1);
    }

    public final void setListener(ImageListener imagelistener) {
        if (imagelistener == null) {
            Log.e("Image-LDMR", "Listener must not be null !");
            throw new NullPointerException();
        } else {
            listener = imagelistener;
            return;
        }
    }

    /**
     * Sets or clears the mirror renderer; passing null stops event mirroring.
     */
    public final void setTarget(DmrRenderer dmrrenderer) {
        activeTarget = dmrrenderer;
    }

    @Override
    public final int shutdown() {
        // The result of restart() is not checked; 0 is always returned.
        restart();
        return 0;
    }

    @Override
    public final int skipToNext() {
        // Advancing is done by getPosition, which promotes the next media.
        return getPosition();
    }

    @Override
    public final int skipToPrev() {
        return 2;
    }

    @Override
    public final void onRenderStarted() {
        // Passes the render-started callback on to the listener's start.
        listener.start();
    }

    /**
     * Promotes nextMedia to currentMedia on each call, then branches on playState. When not
     * playing, it reports state 2 and stops there. When playing, it stops the listener, reports 0
     * and then 2, and opens the new current media through startPlayback, which sets 1. Example:
     * with image A shown and B queued, a call closes A, emits 0 and 2, opens B and returns 0.
     */
    @Override
    public final int getPosition() {
        int i = 0;
        currentMedia = nextMedia;
        if (playState != 1) {
            playState = 2;
            notifyState(2);
            notifyStatus(getPlayState(), "OK");
        } else {
            listener.stop2();
            playState = 0;
            notifyState(0);
            playState = 2;
            notifyState(2);
            notifyStatus(getPlayState(), "OK");
            i = startPlayback();
        }
        return i;
    }

    /**
     * Stops the display through the listener, sets playState to 0 and reports status OK; stop()
     * delegates here. The listener's result is ignored and 0 is returned.
     */
    @Override
    public final int getState() {
        listener.stop2();
        playState = 0;
        notifyStatus(getPlayState(), "OK");
        return 0;
    }

    @Override
    public final int stop() {
        return getState();
    }
}

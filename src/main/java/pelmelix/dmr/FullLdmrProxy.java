/*
 * Presents one renderer to the UPnP stack while forwarding nearly every playback, volume and query
 * call to one of several registered DmrRenderer targets. addTarget registers a target with its
 * protocol list and makes it the active one, and setPlayinfo may then switch to the first
 * registered target whose list contains the media's protocol info. Each forwarding method runs
 * checkActive first, so a target must be added before any of them is called. Icon data and the
 * UPnP flag live in this proxy, and name or icon changes restart the UPnP announcement on a
 * background thread. The listener hears about next media on each setNextPlayinfo, and about
 * current media when setPlayinfo finds a matching target.
 */
package pelmelix.dmr;

import android.text.TextUtils;

import com.pv.nmc.LDMR2;
import com.pv.twonkysdk.dmr.LocalPlayer;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public final class FullLdmrProxy extends DmrRenderer {

    /**
     * Receives attribute maps for current and next media; the constructor rejects null.
     */
    protected PlayinfoListener listener;
    /**
     * Registration order matters: setPlayinfo scans from the front and takes the first match.
     */
    protected ArrayList<TargetEntry> targets = new ArrayList<TargetEntry>();
    /**
     * The target every forwarded call goes to; null until addTarget is first called.
     */
    private DmrRenderer activeTarget = null;
    /**
     * Written before the background thread starts in setUpnpEnabled, so resolveUrl and setIcon see
     * the new value at once even if the LDMR2 call has not run yet.
     */
    private boolean upnpEnabled = false;
    private String iconUrl = "";
    private String iconPath = "";
    private String iconMimeType = "";
    private int iconWidth = 0;
    private int iconHeight = 0;

    /**
     * Pairs a target renderer with the protocol string that setPlayinfo searches by substring.
     */
    private final class TargetEntry {

        public DmrRenderer target = null;
        public String protocols = "";

        public TargetEntry(DmrRenderer dmrrenderer, String s) {
            target = dmrrenderer;
            protocols = s;
        }
    }

    public interface PlayinfoListener {

        public abstract void onNextPlayinfo(HashMap<String, String> hashmap);

        public abstract void onPlayinfo(HashMap<String, String> hashmap);
    }

    /**
     * Checks run in order: a null or empty protocol list throws IllegalStateException before the
     * listener is checked, and a null listener is logged and throws NullPointerException. The
     * protocol list is kept in uuid. A null s gives the model name Full-LDMR.
     */
    public FullLdmrProxy(PlayinfoListener playinfolistener, String s, String s1, CharSequence charsequence) {
        super(s, s1);
        if (TextUtils.isEmpty(charsequence))
            throw new IllegalStateException("supportedProtocols list must not be null.");
        uuid = charsequence.toString();
        if (playinfolistener == null) {
            Log.e("FullLDMRProxy", "Listener must not be null !");
            throw new NullPointerException();
        }
        listener = playinfolistener;
        String s2;
        if (s == null)
            s2 = "Full-LDMR";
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

    /**
     * Runs at the start of each forwarding method and throws IllegalStateException when no target
     * has been added, so callers get a clear error instead of a NullPointerException on
     * activeTarget.
     */
    private void checkActive() {
        if (activeTarget == null) {
            Log.e("FullLDMRProxy", "LDMR is null");
            throw new IllegalStateException("No LDMR to proxy.");
        }
    }

    /**
     * Appends the pair and makes dmrrenderer active at once, so the most recently added target is
     * used until setPlayinfo finds a match. Duplicates are not checked; a renderer added twice
     * appears twice in the scan.
     */
    public final void addTarget(DmrRenderer dmrrenderer, String s) {
        targets.add(new TargetEntry(dmrrenderer, s));
        activeTarget = dmrrenderer;
    }

    /**
     * Stores the flag immediately and runs the LDMR2 enable or disable on a new thread, so this
     * returns before the change takes effect and overlapping calls may finish in any order.
     */
    public final void setUpnpEnabled(final boolean flag) {
        upnpEnabled = flag;
        (new Thread(new Runnable() {

            @Override
            public final void run() {
                if (flag)
                    LDMR2.enableLdmrAsUpnp();
                else
                    LDMR2.disableLdmrAsUpnp();
            }
        })).start();
    }

    /**
     * Stores s in friendlyName; the restart below runs only while UPnP is enabled, with both LDMR2
     * calls made in order on one background thread.
     */
    public final void resolveUrl(String s) {
        friendlyName = s;
        // Re-announce so the new name is published
        if (upnpEnabled)
            (new Thread(new Runnable() {

                @Override
                public final void run() {
                    LDMR2.disableLdmrAsUpnp();
                    LDMR2.enableLdmrAsUpnp();
                }
            })).start();
    }

    public final void setIcon(LocalPlayer.BroadcastIcon broadcasticon) {
        if (broadcasticon != null) {
            iconMimeType = broadcasticon.getMimeType();
            iconWidth = broadcasticon.getWidth();
            iconHeight = broadcasticon.getHeight();
            String s = broadcasticon.getUri();
            if (s != null && s.startsWith("http://"))
                iconUrl = s;
            else
                iconPath = s;
        }
        if (upnpEnabled)
            (new Thread(new Runnable() {

                @Override
                public final void run() {
                    LDMR2.disableLdmrAsUpnp();
                    LDMR2.enableLdmrAsUpnp();
                }
            })).start();
    }

    @Override
    public final int getPlayState() {
        checkActive();
        return activeTarget.getPlayState();
    }

    @Override
    public final void onRenderStarted() {
        checkActive();
        activeTarget.onRenderStarted();
    }

    @Override
    public final int getPosition() {
        checkActive();
        return activeTarget.getPosition();
    }

    @Override
    public final int getState() {
        checkActive();
        return activeTarget.getState();
    }

    @Override
    public final long getContentLength() {
        checkActive();
        return activeTarget.getContentLength();
    }

    /**
     * Fills a holder seeded with an empty string through getDeviceDescription; no target is
     * needed, so there is no checkActive call.
     */
    @Override
    public final String getDeviceInfo() {
        tm_string_class_j tm_string_class_j1 = new tm_string_class_j("");
        getDeviceDescription(tm_string_class_j1);
        return tm_string_class_j1.Value;
    }

    /**
     * Returns the whole icon file as bytes, read in 1024-byte chunks, for any index below
     * getIconCount(); the size arguments are not used. It returns null when iconPath is empty or
     * the file cannot be opened or read, logging the failure; the finally block closes the stream
     * on every path, including the early return.
     */
    @Override
    public final byte[] getIcon(int i, int j) {
        byte abyte0[] = null;
        if (i < getIconCount() && iconPath.length() > 0) {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            File file = new File(iconPath);
            FileInputStream fileinputstream = null;
            try {
                fileinputstream = new FileInputStream(file);
                byte abyte1[] = new byte[1024];
                do {
                    int k = fileinputstream.read(abyte1);
                    if (k != -1)
                        bytearrayoutputstream.write(abyte1, 0, k);
                    else
                        return bytearrayoutputstream.toByteArray();
                } while (true);
            } catch (FileNotFoundException filenotfoundexception) {
                Log.e("FullLDMRProxy", "LDMR icon path invalid.");
            } catch (IOException ioexception) {
                Log.e("FullLDMRProxy", "Unable to read LDMR icon file.");
            } finally {
                if (fileinputstream != null) {
                    try {
                        fileinputstream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return abyte0;
    }

    /**
     * Only one icon exists, so the index arguments of the icon getters below are ignored and each
     * returns the single stored icon's data.
     */
    @Override
    public final int getIconCount() {
        return 1;
    }

    @Override
    public final int getIconHeight(int i) {
        return iconHeight;
    }

    @Override
    public final String getIconMimeType(int i) {
        return iconMimeType;
    }

    @Override
    public final String getIconUrl(int i) {
        return iconUrl;
    }

    @Override
    public final int getIconWidth(int i) {
        return iconWidth;
    }

    @Override
    public final int getMaxVolumeDb() {
        checkActive();
        return activeTarget.getMaxVolumeDb();
    }

    @Override
    public final int getMinVolumeDb() {
        checkActive();
        return activeTarget.getMinVolumeDb();
    }

    @Override
    public final int getVolumeDb() {
        checkActive();
        return activeTarget.getVolumeDb();
    }

    @Override
    public final int getVolumePercent() {
        checkActive();
        return activeTarget.getVolumePercent();
    }

    /**
     * Maps to the target's setVolumeDb2; the percent and mute setters below map to setVolume and
     * setMute2 in the same way.
     */
    @Override
    public final int setVolumeDb(int i) {
        checkActive();
        return activeTarget.setVolumeDb2(i);
    }

    @Override
    public final int setVolumePercent(int i) {
        checkActive();
        return activeTarget.setVolume(i);
    }

    @Override
    public final boolean getMute() {
        checkActive();
        return activeTarget.getMute();
    }

    @Override
    public final String[] getNextPlayinfo() {
        checkActive();
        return activeTarget.getNextPlayinfo();
    }

    @Override
    public final String[] getPlayinfo() {
        checkActive();
        return activeTarget.getPlayinfo();
    }

    @Override
    public final long getDurationMs() {
        checkActive();
        return activeTarget.getDurationMs();
    }

    @Override
    public final long getPositionBytes() {
        checkActive();
        return activeTarget.getPositionBytes();
    }

    @Override
    public final long getPositionMs() {
        checkActive();
        return activeTarget.getPositionMs();
    }

    /**
     * The index argument is ignored; the key is looked up through the target's getExtra.
     */
    @Override
    public final String getProperty(String s, int i) {
        checkActive();
        return activeTarget.getExtra(s);
    }

    /**
     * Returns what getUuid writes into a holder seeded with null; no target check is made.
     */
    @Override
    public final String getProtocolInfo() {
        tm_string_class_j tm_string_class_j1 = new tm_string_class_j(null);
        getUuid(tm_string_class_j1);
        return tm_string_class_j1.Value;
    }

    @Override
    public final String ioctl(String s) {
        checkActive();
        return activeTarget.ioctl(s);
    }

    @Override
    public final int play() {
        checkActive();
        return activeTarget.play();
    }

    /**
     * Not forwarded: after the target check this returns 2 without contacting the target.
     */
    @Override
    public final int seekBytes(long l) {
        checkActive();
        return 2;
    }

    @Override
    public final int seekTime(long l) {
        checkActive();
        return activeTarget.seek(l);
    }

    @Override
    public final int setMute(boolean flag) {
        checkActive();
        return activeTarget.setMute2(flag);
    }

    /**
     * Stores the next media locally first so nextMedia is populated, adds its URI under
     * nmc:bookmark to the attribute map, tells the listener, then forwards to the active target.
     * Unlike setPlayinfo, this never switches targets.
     */
    @Override
    public final int setNextPlayinfo(String s, String s1) {
        checkActive();
        setNextMedia(s, s1);
        HashMap<String, String> hashmap = nextMedia.getAttributes();
        hashmap.put("nmc:bookmark", nextMedia.getUri());
        listener.onNextPlayinfo(hashmap);
        return activeTarget.setNextMedia(s, s1);
    }

    @Override
    public final int setPause(boolean flag) {
        checkActive();
        return activeTarget.setPause(flag);
    }

    /**
     * Records the media, then cuts its protocol info at the first :DLNA.ORG to get a match key.
     * Example: http-get:*:audio/mpeg:DLNA.ORG_PN=MP3 becomes http-get:*:audio/mpeg and matches a
     * target whose list contains that text. With null protocol info or no match, the current
     * target is kept and the listener is not told; the call then goes to whichever target is
     * active.
     */
    @Override
    public final int setPlayinfo(String s, String s1) {
        checkActive();
        setCurrentMedia(s, s1);
        String s2 = currentMedia.getProtocolInfo(currentMedia.getUri());
        if (s2 != null) {
            int i = s2.indexOf(":DLNA.ORG");
            if (i >= 0)
                s2 = s2.substring(0, i);
            // Switch to the first target whose protocol list covers the media
            int j = 0;
            while (j < targets.size())  {
                TargetEntry targetentry = targets.get(j);
                // Plain substring match, so the key can also match inside a longer entry.
                if (targetentry.protocols.contains(s2)) {
                    activeTarget = targetentry.target;
                    Log.v("FullLDMRProxy", (new StringBuilder("Setting LDMR to ")).append(activeTarget).toString());
                    HashMap<String, String> hashmap = currentMedia.getAttributes();
                    hashmap.put("nmc:bookmark", currentMedia.getUri());
                    listener.onPlayinfo(hashmap);
                    // Stops at the first match, so an earlier-registered target wins when several
                    // match.
                    break;
                }
                j++;
            }
        }
        return activeTarget.setPlayinfo(s, s1);
    }

    @Override
    public final int setProperty(String s, int i, String s1) {
        checkActive();
        // The index argument is ignored; the value is stored through the target's putExtra.
        return activeTarget.putExtra(s, s1);
    }

    @Override
    public final int shutdown() {
        checkActive();
        return activeTarget.shutdown();
    }

    /**
     * Forwards to the target's getPosition and returns that result.
     */
    @Override
    public final int skipToNext() {
        checkActive();
        return activeTarget.getPosition();
    }

    /**
     * Not forwarded; returns 2 after the target check.
     */
    @Override
    public final int skipToPrev() {
        checkActive();
        return 2;
    }

    /**
     * Forwards to the target's getState and returns its result.
     */
    @Override
    public final int stop() {
        checkActive();
        return activeTarget.getState();
    }
}

/*
 * Adapts an mDNS-found device to the DmrRenderer interface, with a port of 0 meaning the service
 * is absent. play chooses the path for each media: PVPlayer on raopPort for audio, otherwise HTTP
 * requests to airplayPort; later pause, seek, stop and position calls follow whichever path has a
 * player or port. Every change of playState goes through setPlayState, so the base class is told
 * through eventState. Most remaining overrides unwrap the base class's tm_*_class_j holder objects
 * into return values. Results are 0 on success, 2 on failure or no support, and 412 when no usable
 * service or player exists.
 */
package pelmelix.dmr;

import android.content.Context;

import com.pv.pvplayerservice.PVPlayer;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * An AirPlay or AirTunes (RAOP) device that MdnsManager found, offered as a renderer: audio goes to
 * its RAOP service through the AirTunes player (PVPlayer, with the photo placeholder as artwork),
 * photos and videos to its AirPlay service over HTTP. State codes: 0 stopped, 1 playing, 3 paused,
 * 6 no media.
 */
public final class AppleDevice extends DmrRenderer {
    /**
     * Sent as artwork with every audio setDataSource call.
     */
    private final byte[] placeholder;
    private String host;
    private int raopPort;
    private int airplayPort;
    /**
     * Created lazily for audio and released when non-audio is played or in onRenderStarted, so a
     * non-null player means audio mode; clientId is the handle from addClient that removeClient
     * needs.
     */
    private PVPlayer player;
    private int clientId;
    /**
     * Starts as 6, no media, until the first play.
     */
    private int playState = 6;

    /**
     * @param protocols the protocol info list of the mime types the device plays
     * @param placeholder the artwork sent with audio
     */
    public AppleDevice(Context context, String model, String friendlyName, String protocols, byte[] placeholder) {
        super(model, friendlyName);
        this.context = context;
        // The protocol list is kept in the inherited uuid field; getProtocolInfo reads it back
        // through getUuid.
        this.uuid = protocols;
        this.placeholder = placeholder;
    }

    /** The device's address and services; the AirTunes player asks for no password. */
    public final void addDevice(String host, int raopPort, int airplayPort, boolean password) {
        this.host = host;
        this.raopPort = raopPort;
        this.airplayPort = airplayPort;
    }

    public final void addAirplayService(int port) {
        airplayPort = port;
    }

    public final void addRaopService(int port, boolean password) {
        raopPort = port;
    }

    /**
     * Drops the service of the given mDNS type; returns 0 once the device has no service left.
     */
    @Override
    public final int setUri(String serviceType) {
        // Any type not starting with "_raop." clears the HTTP port. With both ports set, dropping
        // "_raop._tcp" leaves airplayPort and returns 1; dropping the other type next returns 0.
        if (serviceType.startsWith("_raop.")) {
            raopPort = 0;
        } else {
            airplayPort = 0;
        }
        return raopPort == 0 && airplayPort == 0 ? 0 : 1;
    }

    @Override
    protected final void onInit() {
        // onInit runs enable() and onStart runs disable(), each on a new thread.
        enableAsync(true);
    }

    @Override
    protected final void onStart() {
        enableAsync(false);
    }

    private void enableAsync(final boolean doEnable) {
        new Thread() {
            @Override
            public final void run() {
                // Runs the enable or disable step on this worker thread with the flag captured at
                // construction, so the starting thread does not wait for it.
                setEnabled(doEnable);
            }
        }.start();
    }

    private void setEnabled(boolean doEnable) {
        if (doEnable) {
            enable();
        } else {
            disable();
        }
    }

    /** Another renderer was chosen, or the device left: playback stops and the AirTunes player goes. */
    @Override
    public final void onRenderStarted() {
        // Stops any playback first, so the player is idle when released.
        getState();
        if (player != null) {
            player.removeClient(clientId);
            player.release();
            player = null;
        }
    }

    private boolean isAudio() {
        // Matches any class containing "audio", such as a UPnP "object.item.audioItem.musicTrack".
        String clazz = currentMedia.getAttributes().get("class");
        return clazz != null && clazz.contains("audio");
    }

    /** Sends an AirPlay request and returns the answer's body; a status other than 2xx throws. */
    private String airplay(String method, String path, byte[] body) throws IOException {
        // The URL is built fresh from host and airplayPort on each call.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":" + airplayPort + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("User-Agent", "MediaControl/1.0");
        if (body != null) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
        }
        InputStream in = c.getInputStream();
        try {
            // The whole response is read into memory and decoded as UTF-8.
            return new String(readAll(in), "UTF-8");
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies in 16 KiB chunks until end of stream; the result holds the whole body.
        byte[] buf = new byte[16 * 1024];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void setPlayState(int state) {
        playState = state;
        // The base class is told of every state change, so getPlayState and the reported events
        // agree.
        eventState(state);
    }

    /** Audio plays over RAOP where the device has it; a photo is sent as a picture, the rest by URL. */
    @Override
    public final int play() {
        String url = pickUrl();
        HashMap<String, String> md = currentMedia.getAttributes();
        try {
            // Leaving the RAOP path stops and releases the player; otherwise setPause, getState
            // and the position calls would keep driving it instead of the HTTP service.
            if (player != null && !(raopPort != 0 && isAudio())) {
                if (playState == 1 || playState == 3) {
                    player.stop();
                }
                player.removeClient(clientId);
                player.release();
                player = null;
            }
            if (raopPort != 0 && isAudio()) {
                if (player == null) {
                    player = PVPlayer.create(context, PVPlayer.RENDERER_TYPE_APPLE);
                    if (player == null) {
                        return 412;
                    }
                    // Registers this device's host and RAOP port with the new player.
                    clientId = player.addClient(host, raopPort, PVPlayer.RENDERER_TYPE_APPLE);
                    player.setOnPlaybackCompletionListener(new PVPlayer.OnPlaybackCompletionListener() {
                        @Override
                        public void onPlaybackCompleted(PVPlayer mp) {
                            // Playback that ends by itself reports state 0, stopped.
                            setPlayState(0);
                        }
                    });
                }
                // A track already playing or paused is stopped before the new source is set.
                if (playState == 1 || playState == 3) {
                    player.stop();
                }
                player.setDataSource(url, md.get("artist"), md.get("title"), md.get("album"), placeholder);
                player.prepare();
                player.start();
            } else if (airplayPort == 0) {
                // Reached for audio without a RAOP port or any media without an HTTP port.
                return 412;
            } else if (String.valueOf(md.get("class")).contains("image")) {
                InputStream in = new URL(url).openStream();
                try {
                    // The image is fetched from its URL and its bytes are uploaded, rather than
                    // sending the device the URL.
                    airplay("PUT", "/photo", readAll(in));
                } finally {
                    in.close();
                }
            } else {
                // The body lists the media URL and a start position of 0, so playback starts from
                // the beginning.
                airplay("POST", "/play", ("Content-Location: " + url + "\nStart-Position: 0\n").getBytes("UTF-8"));
            }
        } catch (IOException | IllegalStateException e) {
            Log.e("AppleDevice", "play failed: " + e);
            setPlayState(0);
            return 2;
        }
        // Reached for photos too, so a shown photo counts as playing.
        setPlayState(1);
        return 0;
    }

    @Override
    public final int setPause(boolean pause) {
        try {
            if (player != null) {
                if (pause) {
                    player.pause();
                } else {
                    player.start();
                }
            } else if (airplayPort != 0) {
                // With neither a player nor an HTTP port, nothing is sent, yet the state below
                // still changes and 0 is returned.
                airplay("POST", "/rate?value=" + (pause ? "0.000000" : "1.000000"), null);
            }
        } catch (IOException e) {
            Log.e("AppleDevice", "pause failed: " + e);
            return 2;
        }
        setPlayState(pause ? 3 : 1);
        return 0;
    }

    /** Stops playback (stop() delegates here). */
    @Override
    public final int getState() {
        // Only a playing or paused device is stopped; a failed stop request is logged and the
        // state still becomes 0.
        if (playState == 1 || playState == 3) {
            try {
                if (player != null) {
                    player.stop();
                } else if (airplayPort != 0) {
                    airplay("POST", "/stop", null);
                }
            } catch (IOException e) {
                Log.e("AppleDevice", "stop failed: " + e);
            }
            setPlayState(0);
        }
        return 0;
    }

    /** Moves on to the next media (skipToNext delegates here), and plays it if something played. */
    @Override
    public final int getPosition() {
        currentMedia = nextMedia;
        // Only a playing device plays the new media at once; when paused or stopped it waits for
        // the next play() and 0 is returned.
        return playState == 1 ? play() : 0;
    }

    /** Duration and position in milliseconds, as the AirPlay device reports them. */
    private long[] scrub() {
        long[] result = new long[2];
        try {
            // Lines read like "duration: 215.5", which gives 215500 ms; lines without a colon or
            // with other keys are skipped.
            for (String line : airplay("GET", "/scrub", null).split("\n")) {
                String[] kv = line.split(":", 2);
                int i = kv[0].trim().equals("duration") ? 0 : kv[0].trim().equals("position") ? 1 : -1;
                if (i >= 0 && kv.length == 2) {
                    result[i] = (long) (Double.parseDouble(kv[1].trim()) * 1000);
                }
            }
        } catch (Exception e) {
            // Any failure leaves the values not yet parsed at 0.
            Log.e("AppleDevice", "no position: " + e);
        }
        return result;
    }

    @Override
    public final long getDurationMs() {
        // The player takes priority, then the HTTP service; duration and position each make their
        // own scrub request.
        return player != null ? player.getDuration() : airplayPort != 0 ? scrub()[0] : 0;
    }

    @Override
    public final long getPositionMs() {
        return player != null ? player.getCurrentPosition() : airplayPort != 0 ? scrub()[1] : 0;
    }

    @Override
    public final int seekTime(long ms) {
        try {
            if (player != null) {
                player.seekTo((int) ms);
            } else if (airplayPort != 0) {
                // Milliseconds become decimal seconds: 90500 is sent as 90.5.
                airplay("POST", "/scrub?position=" + (ms / 1000.0), null);
            }
        } catch (IOException e) {
            Log.e("AppleDevice", "seek failed: " + e);
            return 2;
        }
        return 0;
    }

    @Override
    public final int seekBytes(long bytes) {
        // Seeking by bytes is not supported.
        return 2;
    }

    @Override
    public final long getPositionBytes() {
        return 0;
    }

    @Override
    public final long getContentLength() {
        return 0;
    }

    @Override
    public final int getPlayState() {
        return playState;
    }

    @Override
    public final int setPlayinfo(String uri, String xml) {
        return setCurrentMedia(uri, xml);
    }

    @Override
    public final int setNextPlayinfo(String uri, String xml) {
        return setNextMedia(uri, xml);
    }

    @Override
    public final String[] getPlayinfo() {
        tm_string_class_j uri = new tm_string_class_j(null);
        tm_string_class_j xml = new tm_string_class_j(null);
        getCurrentMedia(uri, xml);
        return new String[] { uri.Value, xml.Value };
    }

    @Override
    public final String[] getNextPlayinfo() {
        tm_string_class_j uri = new tm_string_class_j(null);
        tm_string_class_j xml = new tm_string_class_j(null);
        getNextMedia(uri, xml);
        return new String[] { uri.Value, xml.Value };
    }

    @Override
    public final int getVolumePercent() {
        tm_int32_class_j volume = new tm_int32_class_j(0);
        getVolume(volume);
        return volume.Value;
    }

    @Override
    public final int setVolumePercent(int percent) {
        return setVolume(percent);
    }

    @Override
    public final int getVolumeDb() {
        tm_int32_class_j volume = new tm_int32_class_j(0);
        getVolumeDb2(volume);
        return volume.Value;
    }

    @Override
    public final int setVolumeDb(int volumeDb) {
        return setVolumeDb2(volumeDb);
    }

    @Override
    public final int getMinVolumeDb() {
        tm_int32_class_j min = new tm_int32_class_j(0);
        // getMinVolume fills both the minimum and the maximum; each getter keeps one and drops the
        // other.
        getMinVolume(min, new tm_int32_class_j(0));
        return min.Value;
    }

    @Override
    public final int getMaxVolumeDb() {
        tm_int32_class_j max = new tm_int32_class_j(0);
        getMinVolume(new tm_int32_class_j(0), max);
        return max.Value;
    }

    @Override
    public final boolean getMute() {
        tm_boolean_class_j mute = new tm_boolean_class_j(false);
        getMute2(mute);
        return mute.Value;
    }

    @Override
    public final int setMute(boolean mute) {
        return setMute2(mute);
    }

    @Override
    public final String getProperty(String name, int index) {
        // The index is ignored, so every index reads the same named extra.
        return getExtra(name);
    }

    @Override
    public final int setProperty(String name, int index, String value) {
        return putExtra(name, value);
    }

    @Override
    public final int shutdown() {
        // Shutdown restarts through the base class and always reports success.
        restart();
        return 0;
    }

    @Override
    public final byte[] getIcon(int nmcInstance, int index) {
        // The device offers no icons; the icon methods all report none.
        return null;
    }

    @Override
    public final String getIconMimeType(int index) {
        return null;
    }

    @Override
    public final int getIconHeight(int index) {
        return 0;
    }

    @Override
    public final int getIconWidth(int index) {
        return 0;
    }

    @Override
    public final int getIconCount() {
        return 0;
    }

    @Override
    public final String getIconUrl(int index) {
        return null;
    }

    @Override
    public final String getProtocolInfo() {
        tm_string_class_j protocols = new tm_string_class_j(null);
        getUuid(protocols);
        return protocols.Value;
    }

    @Override
    public final String getDeviceInfo() {
        tm_string_class_j xml = new tm_string_class_j("");
        getDeviceDescription(xml);
        return xml.Value;
    }

    @Override
    public final int skipToNext() {
        return getPosition();
    }

    @Override
    public final int skipToPrev() {
        // Skipping back is not supported.
        return 2;
    }

    @Override
    public final int stop() {
        return getState();
    }

    @Override
    public final String ioctl(String xml) {
        // No ioctl commands are handled.
        return null;
    }
}

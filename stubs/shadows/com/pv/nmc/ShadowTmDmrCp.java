package com.pv.nmc;

import com.pv.nmc.NmcNetwork.Ctx;
import com.pv.nmc.NmcNetwork.Device;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the media renderer control point of the native media-network library nmc-jni: a
 * context selects one renderer of {@link NmcNetwork} and works on its play queue at a cursor of its
 * own. A renderer plays an entry by the clock for the entry's duration (or until a phone reports
 * its end), then the next one; a phone enabled as renderer (LDMR2) is also told to play, pause,
 * stop, seek and set its volume. Every change, an entry's end too, is posted as it happens to the
 * status and queue listeners of the contexts on that renderer.
 */
@Implements(tm_dmr_cp_j.class)
public class ShadowTmDmrCp {
    private static final int INVALID_PARAM = tm_nmc_common_j.CP_ERR_INVALID_PARAM;
    private static final int INVALID_INDEX = tm_nmc_common_j.CP_ERR_INVALID_INDEX;
    private static final int NOT_AVAILABLE = tm_nmc_common_j.CP_ERR_TRANSITION_NOT_AVAILABLE;

    private static Ctx ctx(int context) {
        return NmcNetwork.ctx(context, true);
    }

    /** The renderer the context is on, while it is on the network. */
    private static Device renderer(int context) {
        Ctx c = ctx(context);
        return c != null && NmcNetwork.renderers.contains(c.renderer) ? c.renderer : null;
    }

    private static Map<String, String> atCursor(int context) {
        Device r = renderer(context);
        int i = ctx(context) == null ? -1 : ctx(context).cursor;
        return r != null && i >= 0 && i < r.queue.size() ? r.queue.get(i) : null;
    }

    private static int select(Ctx c, Device r) {
        c.renderer = r;
        c.cursor = r.play;
        return NmcNetwork.NO_ERROR;
    }

    @Implementation
    protected static int tm_dmrcp_create_context_jni(tm_int32_class_j nContext) {
        synchronized (NmcNetwork.class) {
            return NmcNetwork.create(true, nContext);
        }
    }

    @Implementation
    protected static int tm_dmrcp_delete_context_jni(int nContext) {
        synchronized (NmcNetwork.class) {
            return NmcNetwork.delete(nContext, true);
        }
    }

    /** Registers (on) or unregisters a context for status (or queue) callbacks; status listeners hear of the renderers that come and go after that. */
    private static int listen(int nContext, boolean queue, boolean on) {
        synchronized (NmcNetwork.class) {
            Ctx c = ctx(nContext);
            if (c == null) {
                return INVALID_PARAM;
            }
            if (queue) {
                c.queueEvents = on;
            } else {
                c.events = on;
            }
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_dmrcp_register_callback_jni(int nContext) {
        return listen(nContext, false, true);
    }

    @Implementation
    protected static int tm_dmrcp_unregister_callback_jni(int nContext) {
        return listen(nContext, false, false);
    }

    @Implementation
    protected static int tm_queue_register_callback_jni(int nContext) {
        return listen(nContext, true, true);
    }

    @Implementation
    protected static int tm_queue_unregister_callback_jni(int nContext) {
        return listen(nContext, true, false);
    }

    // ---- the renderer list

    @Implementation
    protected static int tm_dmrcp_get_count_jni(int nContext, tm_int32_class_j nCount) {
        synchronized (NmcNetwork.class) {
            if (ctx(nContext) == null) {
                return INVALID_PARAM;
            }
            nCount.Value = NmcNetwork.renderers.size();
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_dmrcp_go_index_jni(int nContext, int nGoType) {
        synchronized (NmcNetwork.class) {
            Ctx c = ctx(nContext);
            if (c == null) {
                return INVALID_PARAM;
            }
            return nGoType < 0 || nGoType >= NmcNetwork.renderers.size() ? INVALID_INDEX
                    : select(c, NmcNetwork.renderers.get(nGoType));
        }
    }

    @Implementation
    protected static int tm_dmrcp_go_bookmark_jni(int nContext, String pstrBookmark) {
        synchronized (NmcNetwork.class) {
            Ctx c = ctx(nContext);
            Device r = NmcNetwork.find(NmcNetwork.renderers, pstrBookmark);
            if (c == null || r == null) {
                return c == null ? INVALID_PARAM : tm_nmc_common_j.CP_ERR_DEVICE_GONE;
            }
            return select(c, r);
        }
    }

    @Implementation
    protected static int tm_dmrcp_get_bookmark_jni(int nContext, tm_string_class_j pstrBookmark) {
        synchronized (NmcNetwork.class) {
            Device r = renderer(nContext);
            if (r == null) {
                return tm_nmc_common_j.CP_ERR_DEVICE_GONE;
            }
            pstrBookmark.Value = r.bookmark();
            return NmcNetwork.NO_ERROR;
        }
    }

    /** A property of the renderer, of the entry it plays, or of its device description. */
    @Implementation
    protected static int tm_dmrcp_extract_metadata_jni(int context, String url, int metadataFlags, int flags,
            tm_string_class_j result) {
        synchronized (NmcNetwork.class) {
            Device r = renderer(context);
            if (r == null) {
                return tm_nmc_common_j.CP_ERR_DEVICE_GONE;
            }
            Map<String, String> e = NmcNetwork.current(r);
            String value = metadataFlags != 0 ? null : r.props.containsKey(url) ? r.props.get(url)
                    : e != null && e.containsKey(url) ? e.get(url) : r.md.get(url);
            if (value == null) {
                return tm_nmc_common_j.CP_ERR_NOT_FOUND;
            }
            result.Value = value;
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_dmrcp_get_metadata_jni(int nContext, int nLevel, tm_string_class_j result) {
        synchronized (NmcNetwork.class) {
            Device r = renderer(nContext);
            if (r == null || NmcNetwork.current(r) == null) {
                return r == null ? tm_nmc_common_j.CP_ERR_DEVICE_GONE : tm_nmc_common_j.CP_ERR_NOT_FOUND;
            }
            result.Value = NmcNetwork.didl(NmcNetwork.current(r));
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_dmrcp_load_metadata_jni(int context, tm_nmc_metadataListenerInterface listener, int metadataFlags) {
        Map<String, String> md;
        synchronized (NmcNetwork.class) {
            Device r = renderer(context);
            if (r == null || listener == null) {
                return r == null ? tm_nmc_common_j.CP_ERR_DEVICE_GONE : INVALID_PARAM;
            }
            md = new LinkedHashMap<>(r.md);
        }
        NmcNetwork.deliver(listener, md, 0);
        return NmcNetwork.NO_ERROR;
    }

    @Implementation
    protected static int tm_dmrcp_ioctl_jni(int context, String uri, int subcode, tm_string_class_j pstrResultBuffer) {
        synchronized (NmcNetwork.class) {
            if (ctx(context) == null) {
                return INVALID_PARAM;
            }
            return NmcNetwork.ioctl(renderer(context), uri, pstrResultBuffer);
        }
    }

    // ---- transport

    /** Plays the entry at the context's cursor, or any entry when the play mode is random. */
    @Implementation
    protected static int tm_dmrcp_play_jni(int nContext, int nodeId) {
        synchronized (NmcNetwork.class) {
            Device r = renderer(nContext);
            if (r == null || r.queue.isEmpty()) {
                return r == null ? tm_nmc_common_j.CP_ERR_DEVICE_GONE : NOT_AVAILABLE;
            }
            int i = (r.mode & tm_dmr_cp_j.PLAY_RANDOM) != 0 ? NmcNetwork.next(r, 1) : Math.max(ctx(nContext).cursor, 0);
            String mime = NmcNetwork.mime(r.queue.get(i).get("Resource@ProtocolInfo"));
            if (!NmcNetwork.plays(r, mime)) {
                return tm_nmc_common_j.CP_ERR_ILLEGAL_MIME_TYPE;
            }
            NmcNetwork.start(r, i);
            return NmcNetwork.NO_ERROR;
        }
    }

    /** Pauses playback, or with bFast resumes it, as RendererQueue uses it. */
    @Implementation
    protected static int tm_dmrcp_pause_jni(int nContext, boolean bFast) {
        synchronized (NmcNetwork.class) {
            Device r = renderer(nContext);
            if (r == null || r.state != (bFast ? NmcNetwork.PAUSED : NmcNetwork.PLAYING)) {
                return r == null ? tm_nmc_common_j.CP_ERR_DEVICE_GONE : NOT_AVAILABLE;
            }
            if (bFast) {
                r.t0 = System.currentTimeMillis() - r.pos;
            } else {
                r.pos = NmcNetwork.position(r);
            }
            if (r.ldmr != null) {
                r.ldmr.setPause(!bFast);
            }
            NmcNetwork.state(r, bFast ? NmcNetwork.PLAYING : NmcNetwork.PAUSED);
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_dmrcp_stop_jni(int nContext) {
        synchronized (NmcNetwork.class) {
            Device r = renderer(nContext);
            if (r == null) {
                return tm_nmc_common_j.CP_ERR_DEVICE_GONE;
            }
            if (r.state == NmcNetwork.PLAYING || r.state == NmcNetwork.PAUSED) {
                r.pos = 0;
                if (r.ldmr != null) {
                    r.ldmr.stop();
                }
                NmcNetwork.state(r, NmcNetwork.STOPPED);
            }
            return NmcNetwork.NO_ERROR;
        }
    }

    /** State, position (pStrMetadata) and duration (result) of the playing entry, as RendererQueue reads them. */
    @Implementation
    protected static int tm_dmrcp_get_state_jni(int nContext, tm_int32_class_j nPlayState, int type, tm_string_class_j pStrMetadata,
            int nMetadataSize, tm_string_class_j result) {
        synchronized (NmcNetwork.class) {
            Device r = renderer(nContext);
            if (r == null) {
                return tm_nmc_common_j.CP_ERR_DEVICE_GONE;
            }
            NmcNetwork.tick(r);
            nPlayState.Value = r.state;
            pStrMetadata.Value = NmcNetwork.hms(NmcNetwork.position(r));
            result.Value = NmcNetwork.hms(NmcNetwork.length(r, NmcNetwork.current(r)));
            return NmcNetwork.NO_ERROR;
        }
    }

    /** Seeks to a position in milliseconds, as RendererQueue gives it. */
    @Implementation
    protected static int tm_dmrcp_seek_time_jni(int nContext, long nSeconds) {
        synchronized (NmcNetwork.class) {
            Device r = renderer(nContext);
            long length = r == null ? 0 : NmcNetwork.length(r, NmcNetwork.current(r));
            if (length <= 0 || nSeconds < 0 || nSeconds > length) {
                return r == null ? tm_nmc_common_j.CP_ERR_DEVICE_GONE : length <= 0
                        ? tm_nmc_common_j.CP_ERR_SEEK_MODE_NOT_SUPPORTED : tm_nmc_common_j.CP_ERR_ILLEGAL_SEEK_TARGET;
            }
            r.pos = nSeconds;
            r.t0 = System.currentTimeMillis() - nSeconds;
            if (r.ldmr != null) {
                r.ldmr.seekTime(nSeconds);
            }
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_dmrcp_seek_percent_jni(int nContext, int nPercent) {
        long length;
        synchronized (NmcNetwork.class) {
            Device r = renderer(nContext);
            length = r == null ? 0 : NmcNetwork.length(r, NmcNetwork.current(r));
        }
        return tm_dmrcp_seek_time_jni(nContext, length * nPercent / 100);
    }

    @Implementation
    protected static int tm_dmrcp_get_seek_capabilities_jni(int context, tm_int32_class_j seekCaps) {
        synchronized (NmcNetwork.class) {
            Device r = renderer(context);
            if (r == null) {
                return tm_nmc_common_j.CP_ERR_DEVICE_GONE;
            }
            seekCaps.Value = NmcNetwork.length(r, NmcNetwork.current(r)) > 0 ? tm_dmr_cp_j.SEEK_CAP_TIME : tm_dmr_cp_j.SEEK_CAP_NONE;
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_dmrcp_get_volume_percent_jni(int context, tm_int32_class_j volumeDb) {
        synchronized (NmcNetwork.class) {
            Device r = renderer(context);
            if (r == null) {
                return tm_nmc_common_j.CP_ERR_DEVICE_GONE;
            }
            volumeDb.Value = r.volume;
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_dmrcp_set_volume_percent_jni(int context, int volumeDb) {
        synchronized (NmcNetwork.class) {
            Device r = renderer(context);
            if (r == null || volumeDb < 0 || volumeDb > 100) {
                return r == null ? tm_nmc_common_j.CP_ERR_DEVICE_GONE : INVALID_PARAM;
            }
            r.volume = volumeDb;
            if (r.ldmr != null) {
                r.ldmr.setVolumePercent(volumeDb);
            }
            NmcNetwork.status(r, r.state, tm_dmr_cp_statusListenerInterface.CHANGED_VOLUME);
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_dmrcp_set_playmode_jni(int nContext, int playmode) {
        synchronized (NmcNetwork.class) {
            Device r = renderer(nContext);
            if (r == null) {
                return tm_nmc_common_j.CP_ERR_DEVICE_GONE;
            }
            r.mode = playmode;
            return NmcNetwork.NO_ERROR;
        }
    }

    // ---- the queue

    private static int add(int nContext, Map<String, String> entry) {
        Device r = renderer(nContext);
        if (r == null || entry == null) {
            return r == null ? tm_nmc_common_j.CP_ERR_DEVICE_GONE : tm_nmc_common_j.CP_ERR_NO_SUCH_OBJECT;
        }
        Ctx c = ctx(nContext);
        int at = Math.max(0, Math.min(c.cursor + 1, r.queue.size()));
        r.queue.add(at, entry);
        if (r.play >= at) {
            r.play++;
        }
        c.cursor = at;
        if (r.state == NmcNetwork.NO_MEDIA) {
            NmcNetwork.state(r, NmcNetwork.STOPPED);
        }
        NmcNetwork.queued(r, tm_dmr_cp_queueListenerInterface.QUEUE_ITEM_ADDED, at);
        return NmcNetwork.NO_ERROR;
    }

    /** Adds the server item a bookmark names after the cursor, and puts the cursor on it. */
    @Implementation
    protected static int tm_queue_add_bookmark_jni(int nContext, String pstrBookmark) {
        synchronized (NmcNetwork.class) {
            return add(nContext, NmcNetwork.resolve(pstrBookmark) == null ? null : NmcNetwork.entry(pstrBookmark));
        }
    }

    /** Adds a URI after the cursor, with the metadata made under the id pstrMode if there is some. */
    @Implementation
    protected static int tm_queue_add_metadata_jni(int nContext, String pstrMode, String pstrVal, String pstrMetadata) {
        synchronized (NmcNetwork.class) {
            Map<String, String> entry = NmcNetwork.entry(pstrVal);
            Map<String, String> made = pstrMode == null ? null : NmcNetwork.made.remove(pstrMode);
            if (entry != null && made != null) {
                entry.putAll(made);
            }
            return add(nContext, entry);
        }
    }

    /**
     * Makes metadata for an entry to add with tm_queue_add_metadata_jni: metadataOut receives its id,
     * resultOut its DIDL-Lite, as RendererQueue reads them.
     */
    @Implementation
    protected static int tm_dmrcp_create_metadata_jni(int context, String pstrTitle, String pstrCreator, int resType,
            String pstrArtist, String pstrAlbum, String pstrGenre, String pstrDescription, String pstrPWUrl, String pstrDate,
            String pstrId, tm_string_class_j metadataOut, tm_string_class_j resultOut) {
        synchronized (NmcNetwork.class) {
            if (renderer(context) == null) {
                return tm_nmc_common_j.CP_ERR_DEVICE_GONE;
            }
            Map<String, String> md = new LinkedHashMap<>();
            String[] values = {"Title", pstrTitle, "Creator", pstrCreator, "Artist", pstrArtist, "Album", pstrAlbum,
                "Genre", pstrGenre, "Date", pstrDate, "Object@id", pstrId};
            for (int i = 0; i < values.length; i += 2) {
                if (values[i + 1] != null) {
                    md.put(values[i], values[i + 1]);
                }
            }
            String id = "metadata:" + NmcNetwork.nextId++;
            NmcNetwork.made.put(id, md);
            metadataOut.Value = id;
            resultOut.Value = NmcNetwork.didl(md);
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_queue_clear_jni(int nContext) {
        synchronized (NmcNetwork.class) {
            Device r = renderer(nContext);
            if (r == null) {
                return tm_nmc_common_j.CP_ERR_DEVICE_GONE;
            }
            if (r.ldmr != null && r.state != NmcNetwork.NO_MEDIA) {
                r.ldmr.stop();
            }
            r.queue.clear();
            r.play = -1;
            r.pos = 0;
            ctx(nContext).cursor = -1;
            NmcNetwork.queued(r, tm_dmr_cp_queueListenerInterface.QUEUE_CLEARED, -1);
            NmcNetwork.state(r, NmcNetwork.NO_MEDIA);
            return NmcNetwork.NO_ERROR;
        }
    }

    /** Deletes the entry at the cursor; deleting the playing entry stops playback. */
    @Implementation
    protected static int tm_queue_delete_item_jni(int nContext) {
        synchronized (NmcNetwork.class) {
            Device r = renderer(nContext);
            Ctx c = ctx(nContext);
            if (atCursor(nContext) == null) {
                return r == null ? tm_nmc_common_j.CP_ERR_DEVICE_GONE : INVALID_INDEX;
            }
            int i = c.cursor;
            r.queue.remove(i);
            c.cursor = Math.min(i, r.queue.size() - 1);
            if (r.play == i) {
                if (r.ldmr != null && r.state != NmcNetwork.STOPPED) {
                    r.ldmr.stop();
                }
                r.play = -1;
                r.pos = 0;
                NmcNetwork.state(r, r.queue.isEmpty() ? NmcNetwork.NO_MEDIA : NmcNetwork.STOPPED);
            } else if (r.play > i) {
                r.play--;
            }
            NmcNetwork.queued(r, tm_dmr_cp_queueListenerInterface.QUEUE_ITEM_REMOVED, i);
            return NmcNetwork.NO_ERROR;
        }
    }

    /** Moves the entry at the cursor to the given index, and the cursor with it. */
    @Implementation
    protected static int tm_queue_move_to_jni(int nContext, int unit) {
        synchronized (NmcNetwork.class) {
            Device r = renderer(nContext);
            Ctx c = ctx(nContext);
            if (atCursor(nContext) == null || unit < 0 || unit >= r.queue.size()) {
                return r == null ? tm_nmc_common_j.CP_ERR_DEVICE_GONE : INVALID_INDEX;
            }
            int from = c.cursor;
            r.queue.add(unit, r.queue.remove(from));
            if (r.play == from) {
                r.play = unit;
            } else {
                r.play -= r.play > from ? 1 : 0;
                r.play += r.play >= unit && r.play >= 0 ? 1 : 0;
            }
            c.cursor = unit;
            NmcNetwork.queued(r, tm_dmr_cp_queueListenerInterface.QUEUE_ITEM_MOVED, unit);
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_queue_go_index_jni(int nContext, int nGoType) {
        synchronized (NmcNetwork.class) {
            Device r = renderer(nContext);
            if (r == null || nGoType < 0 || nGoType >= r.queue.size()) {
                return r == null ? tm_nmc_common_j.CP_ERR_DEVICE_GONE : INVALID_INDEX;
            }
            ctx(nContext).cursor = nGoType;
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_queue_go_bookmark_jni(int nContext, String pstrURI) {
        synchronized (NmcNetwork.class) {
            Device r = renderer(nContext);
            for (int i = 0; r != null && i < r.queue.size(); i++) {
                if (r.queue.get(i).get("nmc:bookmark").equals(pstrURI)) {
                    ctx(nContext).cursor = i;
                    return NmcNetwork.NO_ERROR;
                }
            }
            return r == null ? tm_nmc_common_j.CP_ERR_DEVICE_GONE : tm_nmc_common_j.CP_ERR_NO_SUCH_OBJECT;
        }
    }

    @Implementation
    protected static int tm_queue_get_count_jni(int nContext, tm_int32_class_j result) {
        synchronized (NmcNetwork.class) {
            Device r = renderer(nContext);
            if (r == null) {
                return tm_nmc_common_j.CP_ERR_DEVICE_GONE;
            }
            result.Value = r.queue.size();
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_queue_get_bookmark_jni(int nContext, int nAbsUnit, tm_string_class_j result) {
        synchronized (NmcNetwork.class) {
            Map<String, String> e = atCursor(nContext);
            if (e == null) {
                return INVALID_INDEX;
            }
            result.Value = e.get("nmc:bookmark");
            return NmcNetwork.NO_ERROR;
        }
    }

    /** Metadata of the entry at the cursor; "Supported" tells whether the renderer plays its mime type. */
    @Implementation
    protected static int tm_queue_extract_metadata_jni(int context, String url, int metadataFlags, tm_string_class_j result) {
        synchronized (NmcNetwork.class) {
            Map<String, String> e = atCursor(context);
            String value = e == null || metadataFlags != 0 ? null : url.equals("Supported")
                    ? String.valueOf(NmcNetwork.plays(renderer(context), NmcNetwork.mime(e.get("Resource@ProtocolInfo")))) : e.get(url);
            if (value == null) {
                return e == null ? INVALID_INDEX : tm_nmc_common_j.CP_ERR_NOT_FOUND;
            }
            result.Value = value;
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_queue_get_playindex_jni(int nContext, tm_int32_class_j pAbsUnit, tm_int32_class_j pRemaining) {
        synchronized (NmcNetwork.class) {
            Device r = renderer(nContext);
            if (r == null) {
                return tm_nmc_common_j.CP_ERR_DEVICE_GONE;
            }
            NmcNetwork.tick(r);
            pAbsUnit.Value = r.play;
            pRemaining.Value = NmcNetwork.remaining(r);
            return NmcNetwork.NO_ERROR;
        }
    }

    /** Moves the play index by units, or to the next or previous entry (SKIP_TO_NEXT, SKIP_TO_PREVIOUS). */
    @Implementation
    protected static int tm_queue_skip_jni(int nContext, int nRelUnits, tm_int32_class_j pAbsUnit, tm_int32_class_j pRemaining) {
        synchronized (NmcNetwork.class) {
            Device r = renderer(nContext);
            int step = nRelUnits == tm_dmr_cp_j.SKIP_TO_NEXT ? 1 : nRelUnits == tm_dmr_cp_j.SKIP_TO_PREVIOUS ? -1 : nRelUnits;
            int i = r == null ? -1 : NmcNetwork.next(r, step);
            if (i < 0) {
                return r == null ? tm_nmc_common_j.CP_ERR_DEVICE_GONE : INVALID_INDEX;
            }
            if (r.state == NmcNetwork.PLAYING || r.state == NmcNetwork.PAUSED) {
                NmcNetwork.start(r, i);
            } else {
                r.play = i;
                NmcNetwork.queued(r, r.state, i);
            }
            pAbsUnit.Value = i;
            pRemaining.Value = NmcNetwork.remaining(r);
            return NmcNetwork.NO_ERROR;
        }
    }

    /** Sends the queue as a WPL playlist of its bookmarks (format 0, FILE_FORMAT_WPL). */
    @Implementation
    protected static int tm_dmrcp_export_queue_j(int context, int format, tm_nmc_downloadListenerInterface listener) {
        String wpl;
        synchronized (NmcNetwork.class) {
            Device r = renderer(context);
            if (r == null || listener == null || format != tm_nmc_common_j.FILE_FORMAT_WPL) {
                return r == null ? tm_nmc_common_j.CP_ERR_DEVICE_GONE
                        : listener == null ? INVALID_PARAM : tm_nmc_common_j.CP_ERR_NOT_IMPLEMENTED;
            }
            wpl = NmcNetwork.wpl(r);
        }
        NmcNetwork.send(wpl, listener);
        return NmcNetwork.NO_ERROR;
    }
}

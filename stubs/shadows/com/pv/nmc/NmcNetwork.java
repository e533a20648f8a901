package com.pv.nmc;

import android.os.Handler;
import android.os.Looper;

import com.pv.types.tm_string_class_j;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Stand-in for the native media-network library nmc-jni (the UPnP/DLNA engine behind com.pv.nmc):
 * the network it sees and drives. It is read from two system properties: {@value #NETWORK} names a
 * folder whose subfolders are media servers, each serving its tree of folders and files, and
 * {@value #RENDERERS} names renderers as "name=mime,mime;name=mime" ("audio/*" plays all audio).
 * Phones enabled as renderers (LDMR2) join the renderer list. The shadows of tm_nmc_common_j,
 * tm_dms_cp_j, tm_dmr_cp_j, tm_device_icon_j and LDMR2 work on it while holding this class's lock;
 * callbacks are posted to the main looper, as the library would send them from its own thread. A
 * clock of its own ends the network renderers' entries that have run their length.
 */
final class NmcNetwork {
    static final String NETWORK = "nmc.network";
    static final String RENDERERS = "nmc.renderers";

    static final int NO_ERROR = tm_nmc_common_j.CP_ERR_NO_ERROR;
    static final int STOPPED = tm_dmr_cp_statusListenerInterface.STOPPED;
    static final int PLAYING = tm_dmr_cp_statusListenerInterface.PLAYING;
    static final int PAUSED = tm_dmr_cp_statusListenerInterface.PAUSED_PLAYBACK;
    static final int NO_MEDIA = tm_dmr_cp_statusListenerInterface.NO_MEDIA_PRESENT;

    /** Search and sort keys this stand-in evaluates, by their UPnP names. */
    static final String CAPABILITIES = "dc:title,upnp:class,upnp:artist,upnp:album,dc:date";
    private static final Map<String, String> KEYS = pairs("dc:title Title upnp:class ObjectClass "
            + "upnp:artist Artist upnp:album Album dc:date Date upnp:genre Genre");
    private static final Map<String, String> MIMES = pairs("mp3 audio/mpeg wav audio/x-wav m4a audio/mp4 "
            + "aac audio/aac flac audio/x-flac ogg audio/ogg wma audio/x-ms-wma jpg image/jpeg jpeg image/jpeg "
            + "png image/png gif image/gif bmp image/bmp mp4 video/mp4 m4v video/mp4 3gp video/3gpp "
            + "avi video/avi mov video/quicktime mpg video/mpeg mkv video/x-matroska wmv video/x-ms-wmv");
    private static final Map<String, String> CLASSES = pairs("Audio object.item.audioItem.musicTrack "
            + "Image object.item.imageItem.photo Video object.item.videoItem "
            + "Directory object.container.storageFolder PlaylistDirectory object.container.playlistContainer");
    private static final Map<String, String> TYPES = pairs("music Audio picture Image video Video playlists PlaylistDirectory");
    private static final Map<String, String> GROUPS = pairs("artists Artist albums Album genre Genre date Date");

    static final List<Device> servers = new ArrayList<>();
    static final List<Device> renderers = new ArrayList<>();
    static final Map<Integer, Ctx> contexts = new HashMap<>();
    /** Values of the ioctl Set/Get requests that address no renderer. */
    static final Map<String, String> settings = new HashMap<>();
    /** Metadata made by tm_dmrcp_create_metadata_jni, by the id it handed out. */
    static final Map<String, Map<String, String>> made = new HashMap<>();
    static boolean running;
    static int nextId = 1;
    static int nextInstance = 1;
    private static final Random random = new Random();

    private NmcNetwork() {
    }

    /** A media server (root folder) or a renderer (mime types, and the LDMR2 when it is the phone). */
    static final class Device {
        final String udn;
        final File root;
        final LDMR2 ldmr;
        final List<String> mimes = new ArrayList<>();
        final Map<String, String> md = new LinkedHashMap<>();
        final List<Map<String, String>> queue = new ArrayList<>();
        final Map<String, String> props = new HashMap<>();
        int play = -1;
        int state = NO_MEDIA;
        int volume = 50;
        int mode;
        long t0;
        long pos;

        Device(String kind, String name, File root, LDMR2 ldmr) {
            this.udn = "uuid:" + UUID.nameUUIDFromBytes((kind + "/" + name).getBytes(StandardCharsets.UTF_8));
            this.root = root;
            this.ldmr = ldmr;
            md.put("ObjectType", root != null ? "Server" : "Renderer");
            md.put("friendlyName", name);
            md.put("Title", name);
            md.put("UDN", udn);
            if (root != null) {
                md.put("baseURL", root.toURI().toString());
                md.put("isProxyServer", "false");
            }
            md.put("isLocalDevice", String.valueOf(ldmr != null));
            md.put("isRemoteDevice", "false");
        }

        String bookmark() {
            return udn + ",0";
        }
    }

    /** A control point context: a browse position (DMS) or a renderer and queue cursor (DMR). */
    static final class Ctx {
        final boolean dmr;
        boolean events;
        boolean queueEvents;
        Node dir;
        List<Node> list = new ArrayList<>();
        int index;
        String sort = "";
        Device renderer;
        int cursor = -1;

        Ctx(boolean dmr) {
            this.dmr = dmr;
        }
    }

    /**
     * An object of a server: "0" is the server itself, "/a/b.mp3" a folder or file under its root,
     * ".,music/artists/X" a view of its items (the bookmarks of tm_dms_cp_j), "?criteria" a search.
     */
    static final class Node {
        final Device dev;
        final String path;
        private Map<String, String> md;

        Node(Device dev, String path) {
            this.dev = dev;
            this.path = path;
        }

        String bookmark() {
            return dev.udn + "," + path;
        }

        /** The folder or file of this object; an entry of a playlist ("/a/list.m3u/2") is the file it lists. */
        File file() {
            if (!path.startsWith("/")) {
                return path.equals("0") ? dev.root : null;
            }
            File f = new File(dev.root, path.substring(1));
            Node listed = f.exists() ? null : entry(f.getParentFile(), f.getName());
            return listed != null ? listed.file() : f;
        }

        Node parent() {
            if (path.equals("0")) {
                return null;
            }
            int i = path.startsWith("/") ? path.lastIndexOf('/')
                    : path.startsWith(".,") ? path.indexOf('/', path.indexOf('/') + 1) : -1;
            return new Node(dev, i > 0 ? path.substring(0, i) : "0");
        }

        int depth() {
            return path.equals("0") ? 0 : parent().depth() + 1;
        }

        boolean container() {
            String type = md().get("ObjectType");
            return type.equals("Server") || type.endsWith("Directory");
        }

        /** The objects listed inside this one, or null if it lists none. */
        List<Node> children() {
            File f = file();
            List<Node> list = new ArrayList<>();
            if (f != null && f.isDirectory()) {
                File[] files = f.listFiles(x -> x.isDirectory() || typeOf(x.getName()) != null);
                Arrays.sort(files, Comparator.comparing((File x) -> !x.isDirectory())
                        .thenComparing(x -> x.getName().toLowerCase()));
                for (File x : files) {
                    list.add(new Node(dev, (path.equals("0") ? "" : path) + "/" + x.getName()));
                }
            } else if (f != null && "PlaylistDirectory".equals(typeOf(f.getName()))) {
                for (int i = 0; i < entries(f).size(); i++) {
                    Node n = entry(f, String.valueOf(i));
                    if (n != null && !n.container()) {
                        list.add(new Node(dev, path + "/" + i));
                    }
                }
            } else if (path.startsWith("?")) {
                for (Node n : items(dev, null)) {
                    if (matches(path.substring(1), n.md())) {
                        list.add(n);
                    }
                }
            } else if (path.startsWith(".,")) {
                String[] v = path.substring(2).split("/", 3);
                String sub = v.length > 1 ? v[1] : "all";
                String type = TYPES.get(sub.equals("playlists") ? sub : v[0]);
                String key = GROUPS.get(sub);
                if (type == null || !TYPES.containsKey(v[0])) {
                    return null;
                } else if (sub.equals("folders")) {
                    return new Node(dev, "0").children();
                } else if (sub.equals("all") || sub.equals("playlists")) {
                    list.addAll(items(dev, type));
                } else if (key == null) {
                    return null;
                } else if (v.length == 3) {
                    for (Node n : items(dev, type)) {
                        if (v[2].equals(n.md().get(key))) {
                            list.add(n);
                        }
                    }
                } else {
                    TreeSet<String> values = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                    for (Node n : items(dev, type)) {
                        if (n.md().get(key) != null) {
                            values.add(n.md().get(key));
                        }
                    }
                    for (String value : values) {
                        list.add(new Node(dev, path + "/" + value));
                    }
                }
            } else {
                return path.equals("0") ? list : null;
            }
            return list;
        }

        Map<String, String> md() {
            if (md == null) {
                md = path.equals("0") ? dev.md : path.startsWith("/") ? fileMetadata() : new LinkedHashMap<>();
                if (!path.startsWith("/") && !path.equals("0")) {
                    String[] v = path.split("/", 3);
                    String name = v[v.length - 1].replace(".,", "");
                    md.put("ObjectType", "Directory");
                    md.put("ObjectClass", "object.container");
                    md.put("Object@id", path);
                    md.put("Object@parentID", parent().path);
                    md.put("Title", path.startsWith("?") ? path.substring(1) : v.length == 3 || name.isEmpty() ? name
                            : name.substring(0, 1).toUpperCase() + name.substring(1));
                    List<Node> children = children();
                    md.put("Object@childCount", String.valueOf(children == null ? 0 : children.size()));
                }
            }
            return md;
        }

        private Map<String, String> fileMetadata() {
            Map<String, String> m = new LinkedHashMap<>();
            File f = file();
            String name = f.getName();
            String type = f.isDirectory() ? "Directory" : typeOf(name);
            int dot = name.lastIndexOf('.');
            m.put("ObjectType", type);
            m.put("ObjectClass", CLASSES.get(type));
            m.put("Object@id", path);
            m.put("Object@parentID", parent().path);
            m.put("Title", f.isDirectory() || dot <= 0 ? name : name.substring(0, dot));
            if (type.endsWith("Directory")) {
                m.put("Object@childCount", String.valueOf(children().size()));
                return m;
            }
            m.put("Date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(f.lastModified())));
            if (!f.getParentFile().equals(dev.root)) {
                m.put("Album", f.getParentFile().getName());
            }
            if (type.equals("Audio")) {
                id3(f, m);
            }
            String mime = MIMES.get(name.substring(dot + 1).toLowerCase());
            m.put("Resource.Count", "1");
            m.put("Resource@URI", f.toURI().toString());
            m.put("Resource@ProtocolInfo", "http-get:*:" + mime + ":*");
            m.put("Resource@MediaType", type);
            m.put("Resource@Size", String.valueOf(f.length()));
            try {
                if (type.equals("Audio")) {
                    AudioFileFormat a = AudioSystem.getAudioFileFormat(f);
                    if (a.getFrameLength() > 0) {
                        m.put("Resource@Duration", hms((long) (a.getFrameLength() * 1000 / a.getFormat().getFrameRate())));
                    }
                } else if (type.equals("Image")) {
                    java.awt.image.BufferedImage image = ImageIO.read(f);
                    if (image != null) {
                        m.put("Resource@Resolution", image.getWidth() + "x" + image.getHeight());
                    }
                }
            } catch (Exception e) {
                // a placeholder that holds no readable audio or image has no duration or resolution
            }
            return m;
        }
    }

    private static Map<String, String> pairs(String list) {
        String[] v = list.split(" ");
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < v.length; i += 2) {
            map.put(v[i], v[i + 1]);
        }
        return map;
    }

    /** Audio, Image, Video or PlaylistDirectory by the file extension, else null. */
    static String typeOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (ext.equals("wpl") || ext.equals("m3u")) {
            return "PlaylistDirectory";
        }
        String mime = MIMES.get(ext);
        return mime == null ? null : mime.startsWith("audio/") ? "Audio" : mime.startsWith("image/") ? "Image" : "Video";
    }

    /** Title, artist, album and year from an ID3v1 tag at the end of the file. */
    private static void id3(File f, Map<String, String> m) {
        byte[] t = new byte[128];
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            if (f.length() < t.length) {
                return;
            }
            r.seek(f.length() - t.length);
            r.readFully(t);
        } catch (IOException e) {
            return;
        }
        String[] keys = {"Title", "Artist", "Album", "Date"};
        for (int i = 0; t[0] == 'T' && t[1] == 'A' && t[2] == 'G' && i < keys.length; i++) {
            String value = new String(t, 3 + 30 * i, i < 3 ? 30 : 4, StandardCharsets.ISO_8859_1).trim();
            if (!value.isEmpty()) {
                m.put(keys[i], value);
            }
        }
    }

    static String hms(long ms) {
        long s = ms / 1000;
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    static long ms(String hms) {
        long ms = 0;
        try {
            for (String part : hms == null ? new String[0] : hms.trim().split("\\.")[0].split(":")) {
                ms = ms * 60 + Long.parseLong(part) * 1000;
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return ms;
    }

    /** The mime type named by a bookmark, a file name or URI, or a protocol info, or the text itself. */
    static String mime(String text) {
        Node n = resolve(text);
        if (n != null) {
            text = n.md().get("Resource@ProtocolInfo");
        }
        String[] p = text == null ? new String[0] : text.split(":");
        if (p.length == 4) {
            return p[2];
        }
        String byName = text == null ? null : MIMES.get(text.substring(text.lastIndexOf('.') + 1).toLowerCase());
        return byName != null ? byName : text;
    }

    static String extension(String mime) {
        for (Map.Entry<String, String> e : MIMES.entrySet()) {
            if (e.getValue().equals(mime)) {
                return "." + e.getKey();
            }
        }
        return "";
    }

    static boolean plays(Device r, String mime) {
        for (String m : r.mimes) {
            if (mime != null && (m.equals(mime) || m.endsWith("/*") && mime.startsWith(m.substring(0, m.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    // ---- the network: settings, scan, announcements

    static List<Device> readServers() {
        List<Device> list = new ArrayList<>();
        String dir = System.getProperty(NETWORK);
        File[] folders = dir == null ? null : new File(dir).toPath().toAbsolutePath().normalize().toFile().listFiles(File::isDirectory);
        if (folders != null) {
            Arrays.sort(folders);
            for (File f : folders) {
                list.add(new Device("server", f.getName(), f, null));
            }
        }
        return list;
    }

    static List<Device> readRenderers() {
        List<Device> list = new ArrayList<>();
        for (String spec : System.getProperty(RENDERERS, "").split(";")) {
            String[] p = spec.split("=", 2);
            if (!p[0].trim().isEmpty()) {
                Device r = new Device("renderer", p[0].trim(), null, null);
                if (p.length > 1) {
                    r.mimes.addAll(Arrays.asList(p[1].trim().split("\\s*,\\s*")));
                }
                list.add(r);
            }
        }
        return list;
    }

    /** Reads the settings again: devices that came are announced as detected, those gone as lost. */
    static void scan() {
        update(servers, readServers());
        update(renderers, readRenderers());
    }

    /** The network went: its devices are lost, and the next scan finds them anew. */
    static void gone() {
        update(servers, new ArrayList<>());
        update(renderers, new ArrayList<>());
    }

    private static void update(List<Device> known, List<Device> now) {
        for (Device d : new ArrayList<>(known)) {
            if (d.ldmr == null && find(now, d.bookmark()) == null) {
                known.remove(d);
                announce(d, false);
            }
        }
        for (Device d : now) {
            if (find(known, d.bookmark()) == null) {
                known.add(d);
                announce(d, true);
            }
        }
    }

    static Device find(List<Device> list, String bookmark) {
        for (Device d : list) {
            if (d.bookmark().equals(bookmark)) {
                return d;
            }
        }
        return null;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Tells every context that listens for devices of this kind that the device came or went. */
    static void announce(Device d, boolean detected) {
        for (Map.Entry<Integer, Ctx> e : contexts.entrySet()) {
            if (e.getValue().events && e.getValue().dmr == (d.root == null)) {
                announce(e.getKey(), d, detected);
            }
        }
    }

    static void announce(int id, Device d, boolean detected) {
        String bookmark = d.bookmark();
        if (d.root == null) {
            int event = detected ? tm_dmr_cp_statusListenerInterface.DETECTED : tm_dmr_cp_statusListenerInterface.CONTACT_LOST;
            post(() -> tm_dmr_cp_j.tm_dmrcp_callback_function_j(id, event, bookmark));
        } else {
            int event = detected ? tm_dms_cp_statusListenerInterface.DETECTED : tm_dms_cp_statusListenerInterface.CONTACT_LOST;
            post(() -> tm_dms_cp_j.tm_dmscp_callback_function_j(id, event, bookmark));
        }
    }

    /** Tells the server contexts that the content of a server changed. */
    static void updated(Device server) {
        String bookmark = server.bookmark();
        for (Map.Entry<Integer, Ctx> e : contexts.entrySet()) {
            int id = e.getKey();
            if (e.getValue().events && !e.getValue().dmr) {
                post(() -> tm_dms_cp_j.tm_dmscp_callback_function_j(id, tm_dms_cp_statusListenerInterface.UPDATED, bookmark));
            }
        }
    }

    static int create(boolean dmr, com.pv.types.tm_int32_class_j id) {
        if (!running || id == null) {
            return tm_nmc_common_j.CP_ERR_FAILED;
        }
        if (nextId == tm_dmr_cp_j.DMRCP_DEFAULT_CONTEXT) {
            nextId++;
        }
        contexts.put(nextId, new Ctx(dmr));
        id.Value = nextId++;
        return NO_ERROR;
    }

    static int delete(int id, boolean dmr) {
        if (ctx(id, dmr) == null || id == tm_dms_cp_j.DMSCP_DEFAULT_CONTEXT || id == tm_dmr_cp_j.DMRCP_DEFAULT_CONTEXT) {
            return tm_nmc_common_j.CP_ERR_INVALID_PARAM;
        }
        contexts.remove(id);
        return NO_ERROR;
    }

    static Ctx ctx(int id, boolean dmr) {
        Ctx c = contexts.get(id);
        return c != null && c.dmr == dmr ? c : null;
    }

    /**
     * The request's answer in result: NMCRescan, DMRCanPlay, StartNMC (the network runs from
     * nativeInit on), and "…Set… value" / "…Get…" pairs.
     */
    static int ioctl(Device renderer, String request, tm_string_class_j result) {
        String[] p = request == null ? new String[] {""} : request.trim().split("\\s+", 2);
        String command = p[0];
        String arg = p.length > 1 ? p[1] : "";
        Map<String, String> store = renderer != null ? renderer.props : settings;
        int set = command.indexOf("Set");
        int get = command.indexOf("Get");
        if (command.equals("NMCRescan")) {
            scan();
        } else if (command.equals("StartNMC")) {
            return running ? NO_ERROR : tm_nmc_common_j.CP_ERR_FAILED;
        } else if (command.equals("DMRCanPlay")) {
            return renderer == null ? tm_nmc_common_j.CP_ERR_INVALID_PARAM
                    : plays(renderer, mime(arg)) ? NO_ERROR : tm_nmc_common_j.CP_ERR_ILLEGAL_MIME_TYPE;
        } else if (command.equals("DMRClearPlayHistory")) {
            return renderer == null ? tm_nmc_common_j.CP_ERR_INVALID_PARAM : NO_ERROR;
        } else if (set >= 0) {
            store.put(command.substring(0, set) + command.substring(set + 3), arg);
        } else if (get >= 0) {
            String value = store.get(command.equals("GetNMCState") ? "NMCMode" : command.substring(0, get) + command.substring(get + 3));
            if (value == null) {
                return tm_nmc_common_j.CP_ERR_NOT_FOUND;
            }
            result.Value = value;
        } else {
            return tm_nmc_common_j.CP_ERR_NOT_IMPLEMENTED;
        }
        return NO_ERROR;
    }

    // ---- objects of the servers

    /** The server object a bookmark ("udn,path") or a file: URI names, or null. */
    static Node resolve(String bookmark) {
        if (bookmark == null) {
            return null;
        }
        if (bookmark.startsWith("file:")) {
            try {
                return nodeOf(new File(URI.create(bookmark)));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        int comma = bookmark.indexOf(',');
        Device d = comma < 0 ? null : find(servers, bookmark.substring(0, comma) + ",0");
        if (d == null) {
            return null;
        }
        Node n = new Node(d, bookmark.substring(comma + 1));
        File f = n.file();
        boolean exists = f != null ? f.exists() && (f.isDirectory() || typeOf(f.getName()) != null)
                : n.path.equals("0") || n.path.startsWith("?") || n.path.startsWith(".,") && n.children() != null;
        return exists ? n : null;
    }

    static Node nodeOf(File f) {
        for (Device d : servers) {
            String root = d.root.getPath() + File.separator;
            if (f.exists() && f.getAbsolutePath().startsWith(root)) {
                String rel = f.getAbsolutePath().substring(root.length()).replace(File.separatorChar, '/');
                return resolve(d.udn + ",/" + rel);
            }
        }
        return null;
    }

    /** All files of a server of the given object type (all types if null), in folder order. */
    static List<Node> items(Device d, String type) {
        List<Node> out = new ArrayList<>();
        walk(new Node(d, "0"), type, out);
        return out;
    }

    private static void walk(Node n, String type, List<Node> out) {
        for (Node c : n.children()) {
            if (c.file().isDirectory()) {
                walk(c, type, out);
            } else if (type == null || type.equals(c.md().get("ObjectType"))) {
                out.add(c);
            }
        }
    }

    /**
     * The object a playlist file lists at the index, or null. Within the playlist it is an object of
     * its own whose parent is the playlist, as a server lists its playlists' items.
     */
    static Node entry(File playlist, String index) {
        if (!playlist.isFile() || !"PlaylistDirectory".equals(typeOf(playlist.getName())) || !index.matches("\\d{1,9}")) {
            return null;
        }
        List<String> entries = entries(playlist);
        int i = Integer.parseInt(index);
        Node n = i < entries.size() ? resolve(entries.get(i)) : null;
        return n != null || i >= entries.size() ? n : nodeOf(new File(playlist.getParentFile(), entries.get(i)));
    }

    /** The media entries of a playlist file: the src of a .wpl, the lines of an .m3u. */
    static List<String> entries(File f) {
        List<String> out = new ArrayList<>();
        try {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            boolean wpl = f.getName().toLowerCase().endsWith(".wpl");
            Matcher m = Pattern.compile(wpl ? "src=\"([^\"]*)\"" : "(?m)^([^#\\s].*?)\\s*$").matcher(text);
            while (m.find()) {
                out.add(wpl ? m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : m.group(1));
            }
        } catch (IOException e) {
            // an unreadable playlist lists nothing
        }
        return out;
    }

    static String key(String name) {
        return KEYS.containsKey(name) ? KEYS.get(name) : name;
    }

    /** Sorts by a sort option such as "+Title,-Date" or "+dc:title". */
    static List<Node> sort(List<Node> list, String option) {
        List<Node> out = new ArrayList<>(list);
        Comparator<Node> order = (a, b) -> 0;
        for (String k : option == null ? new String[0] : option.split(",")) {
            int sign = k.trim().startsWith("-") ? -1 : 1;
            String key = key(k.trim().replaceFirst("^[+-]", ""));
            if (!key.isEmpty()) {
                order = order.thenComparing((a, b) -> sign * compare(a.md().get(key), b.md().get(key)));
            }
        }
        out.sort(order);
        return out;
    }

    private static int compare(String a, String b) {
        return a == null ? (b == null ? 0 : 1) : b == null ? -1 : a.compareToIgnoreCase(b);
    }

    /** Evaluates UPnP search criteria such as: dc:title contains "a" and (upnp:class derivedfrom "object.item"). */
    static boolean matches(String criteria, Map<String, String> md) {
        if (criteria.trim().equals("*")) {
            return true;
        }
        List<String> tokens = new ArrayList<>();
        Matcher m = Pattern.compile("\\(|\\)|\"[^\"]*\"|[^\\s()]+").matcher(criteria);
        while (m.find()) {
            tokens.add(m.group());
        }
        return or(tokens, new int[1], md);
    }

    private static boolean or(List<String> t, int[] p, Map<String, String> md) {
        boolean value = and(t, p, md);
        while (p[0] < t.size() && t.get(p[0]).equalsIgnoreCase("or")) {
            p[0]++;
            value |= and(t, p, md);
        }
        return value;
    }

    private static boolean and(List<String> t, int[] p, Map<String, String> md) {
        boolean value = condition(t, p, md);
        while (p[0] < t.size() && t.get(p[0]).equalsIgnoreCase("and")) {
            p[0]++;
            value &= condition(t, p, md);
        }
        return value;
    }

    private static boolean condition(List<String> t, int[] p, Map<String, String> md) {
        if (p[0] < t.size() && t.get(p[0]).equals("(")) {
            p[0]++;
            boolean value = or(t, p, md);
            p[0]++;
            return value;
        }
        String have = p[0] < t.size() ? md.get(key(t.get(p[0]))) : null;
        String op = p[0] + 1 < t.size() ? t.get(p[0] + 1) : "";
        String want = p[0] + 2 < t.size() ? t.get(p[0] + 2).replaceAll("^\"|\"$", "") : "";
        p[0] += 3;
        if (op.equals("exists")) {
            return (have != null) == Boolean.parseBoolean(want);
        } else if (have == null) {
            return op.equals("!=") || op.equals("doesNotContain");
        }
        int c = have.compareToIgnoreCase(want);
        switch (op) {
            case "contains": return have.toLowerCase().contains(want.toLowerCase());
            case "doesNotContain": return !have.toLowerCase().contains(want.toLowerCase());
            case "derivedfrom": return have.startsWith(want);
            case "=": return c == 0;
            case "!=": return c != 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            default: return false;
        }
    }

    /** DIDL-Lite of an object's metadata, as a server would send it. */
    static String didl(Map<String, String> m) {
        String tag = m.get("Resource.Count") == null && String.valueOf(m.get("ObjectType")).endsWith("Directory") ? "container" : "item";
        StringBuilder b = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        b.append('<').append(tag).append(" id=\"").append(esc(m.get("Object@id"))).append("\" parentID=\"")
                .append(esc(m.get("Object@parentID"))).append("\" restricted=\"1\">");
        String[] elements = {"dc:title", "Title", "upnp:class", "ObjectClass", "upnp:artist", "Artist",
            "upnp:album", "Album", "upnp:genre", "Genre", "dc:date", "Date", "upnp:albumArtURI", "AlbumArtURI"};
        for (int i = 0; i < elements.length; i += 2) {
            if (m.get(elements[i + 1]) != null) {
                b.append('<').append(elements[i]).append('>').append(esc(m.get(elements[i + 1])))
                        .append("</").append(elements[i]).append('>');
            }
        }
        if (m.get("Resource@URI") != null) {
            b.append("<res protocolInfo=\"").append(esc(m.get("Resource@ProtocolInfo"))).append('"');
            String[] attributes = {"size", "Resource@Size", "duration", "Resource@Duration", "resolution", "Resource@Resolution"};
            for (int i = 0; i < attributes.length; i += 2) {
                if (m.get(attributes[i + 1]) != null) {
                    b.append(' ').append(attributes[i]).append("=\"").append(esc(m.get(attributes[i + 1]))).append('"');
                }
            }
            b.append('>').append(esc(m.get("Resource@URI"))).append("</res>");
        }
        return b.append("</").append(tag).append("></DIDL-Lite>").toString();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Hands metadata key by key to a loader's listener: state 0 the index, 1 each value, 2 the end. */
    static void deliver(tm_nmc_metadataListenerInterface listener, Map<String, String> md, int index) {
        listener.metadataCallback(0, null, null, index);
        for (Map.Entry<String, String> e : md.entrySet()) {
            if (!listener.metadataCallback(1, e.getKey(), e.getValue(), 0)) {
                break;
            }
        }
        listener.metadataCallback(2, null, null, index);
    }

    // ---- transfers, each on its own thread as the library runs them

    /** Sends the bytes in chunks to the listener, then an empty chunk, unless the listener stops it. */
    static void send(InputStream in, int chunk, tm_nmc_downloadListenerInterface listener) {
        new Thread(() -> {
            boolean go = true;
            try (InputStream input = in) {
                byte[] b = new byte[chunk > 0 ? chunk : 8192];
                for (int n; go && (n = input.read(b)) > 0; ) {
                    go = listener.downloadCallback(Arrays.copyOf(b, n));
                }
            } catch (IOException e) {
                go = listener.downloadCallback(null);
            }
            if (go) {
                listener.downloadCallback(new byte[0]);
            }
        }, "nmc-download").start();
    }

    static void send(File f, int chunk, tm_nmc_downloadListenerInterface listener) throws IOException {
        send(new FileInputStream(f), chunk, listener);
    }

    static void send(String text, tm_nmc_downloadListenerInterface listener) {
        send(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), 8192, listener);
    }

    /** Writes what the listener supplies to the file, then tells the server's contexts it changed. */
    static void receive(File target, Device server, tm_nmc_uploadListenerInterface listener) {
        new Thread(() -> {
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] b = new byte[8192];
                for (int n; (n = listener.uploadCallback(b)) > 0; ) {
                    out.write(b, 0, Math.min(n, b.length));
                }
            } catch (IOException e) {
                target.delete();
            }
            synchronized (NmcNetwork.class) {
                updated(server);
            }
        }, "nmc-upload").start();
    }

    /** The folder an upload goes to: the selected folder, the folder of the selected file, else the root. */
    static File uploadFolder(Node n) {
        File f = n == null ? null : n.file() != null ? n.file() : n.dev.root;
        return f == null ? null : f.isDirectory() ? f : f.getParentFile();
    }

    // ---- renderers: queue and transport; playback runs by the clock

    static Map<String, String> current(Device r) {
        return r.play >= 0 && r.play < r.queue.size() ? r.queue.get(r.play) : null;
    }

    static long position(Device r) {
        return r.state == PLAYING ? System.currentTimeMillis() - r.t0 : r.pos;
    }

    /** Length of an entry: its duration, or for an image the slideshow delay the renderer was given. */
    static long length(Device r, Map<String, String> e) {
        long d = e == null ? 0 : ms(e.get("Resource@Duration"));
        String delay = r.props.get("DMRSlideshowDelay");
        return d == 0 && e != null && "Image".equals(e.get("ObjectType")) ? ms(delay) : d;
    }

    static int remaining(Device r) {
        return r.queue.size() - r.play - 1;
    }

    /** The entry to play after the current one, or -1 at the end of the queue. */
    static int next(Device r, int step) {
        int n = r.queue.size();
        if (n == 0) {
            return -1;
        } else if ((r.mode & (tm_dmr_cp_j.PLAY_SHUFFLE | tm_dmr_cp_j.PLAY_RANDOM)) != 0) {
            return random.nextInt(n);
        }
        int i = r.play + step;
        return i >= 0 && i < n ? i : (r.mode & tm_dmr_cp_j.PLAY_FLAG_REPEAT_QUEUE) != 0 ? (i % n + n) % n : -1;
    }

    /** Moves on when a network renderer's playing entry has run its length; a phone's entry ends when the phone reports its end. */
    static void tick(Device r) {
        long length = length(r, current(r));
        if (r.ldmr == null && r.state == PLAYING && length > 0 && position(r) >= length) {
            ended(r);
        }
    }

    /** Goes on from the entry that ended: the same again (repeat single), the next, or stopped at the queue's end. */
    static void ended(Device r) {
        int i = (r.mode & tm_dmr_cp_j.PLAY_FLAG_REPEAT_SINGLE) != 0 ? r.play : next(r, 1);
        if (i < 0) {
            r.pos = 0;
            state(r, STOPPED);
        } else {
            start(r, i);
        }
    }

    /** The library's clock, on a thread of its own: an entry that has run its length ends as it does, not when the SDK next asks. */
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "nmc-clock");
        t.setDaemon(true);
        return t;
    });

    static {
        CLOCK.scheduleWithFixedDelay(() -> {
            synchronized (NmcNetwork.class) {
                for (Device r : new ArrayList<>(renderers)) {
                    try {
                        tick(r);
                    } catch (RuntimeException e) {
                        // a scheduled task that throws runs no more
                    }
                }
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
    }

    static void start(Device r, int i) {
        Map<String, String> e = r.queue.get(i);
        r.play = i;
        r.pos = 0;
        r.t0 = System.currentTimeMillis();
        if (r.ldmr != null) {
            r.ldmr.setPlayinfo(e.get("Resource@URI"), didl(e));
            r.ldmr.play();
        }
        status(r, PLAYING, tm_dmr_cp_statusListenerInterface.CHANGED_METADATA);
        state(r, PLAYING);
    }

    static void state(Device r, int state) {
        r.state = state;
        status(r, state, tm_dmr_cp_statusListenerInterface.CHANGED_STATE);
        queued(r, state, r.play);
    }

    /** Tells the contexts on the renderer of a change (the CHANGED_* name) in its state. */
    static void status(Device r, int state, String change) {
        for (Map.Entry<Integer, Ctx> e : contexts.entrySet()) {
            int id = e.getKey();
            if (e.getValue().events && e.getValue().renderer == r) {
                post(() -> tm_dmr_cp_j.tm_dmrcp_callback_function_j(id, state, change));
            }
        }
    }

    /** Tells the queue listeners on the renderer of a play state or queue event at an index. */
    static void queued(Device r, int event, int index) {
        int remaining = remaining(r);
        for (Map.Entry<Integer, Ctx> e : contexts.entrySet()) {
            int id = e.getKey();
            if (e.getValue().queueEvents && e.getValue().renderer == r) {
                post(() -> tm_dmr_cp_j.tm_queue_callback_function_j(id, event, index, remaining));
            }
        }
    }

    /** A queue entry for a bookmark or URI: the server object's metadata, else what the URI tells. */
    static Map<String, String> entry(String uri) {
        Node n = resolve(uri);
        Map<String, String> e = new LinkedHashMap<>();
        if (n != null && !n.container()) {
            e.putAll(n.md());
        } else if (uri != null) {
            String mime = mime(uri);
            String type = typeOf(uri.replaceAll("[?#].*", ""));
            e.put("ObjectType", type == null ? "Unknown" : type);
            if (type != null) {
                e.put("ObjectClass", CLASSES.get(type));
            }
            e.put("Title", URLDecoder.decode(uri.substring(uri.lastIndexOf('/') + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
            e.put("Resource.Count", "1");
            e.put("Resource@URI", uri);
            e.put("Resource@ProtocolInfo", "http-get:*:" + mime + ":*");
            e.put("Resource@MediaType", e.get("ObjectType"));
        } else {
            return null;
        }
        e.put("nmc:bookmark", uri);
        return e;
    }

    /** A WPL playlist of the queue's bookmarks. */
    static String wpl(Device r) {
        StringBuilder b = new StringBuilder("<?wpl version=\"1.0\"?>\n<smil><head><title>")
                .append(esc(r.md.get("friendlyName"))).append("</title></head><body><seq>\n");
        for (Map<String, String> e : r.queue) {
            b.append("<media src=\"").append(esc(e.get("nmc:bookmark"))).append("\"/>\n");
        }
        return b.append("</seq></body></smil>\n").toString();
    }

    static List<String> mimesOf(String protocolInfo) {
        List<String> out = new ArrayList<>();
        for (String p : protocolInfo == null ? new String[0] : protocolInfo.split(",")) {
            String[] f = p.split(":");
            if (f.length == 4) {
                out.add(f[2]);
            }
        }
        return out;
    }
}

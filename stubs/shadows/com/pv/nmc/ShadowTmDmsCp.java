package com.pv.nmc;

import com.pv.nmc.NmcNetwork.Ctx;
import com.pv.nmc.NmcNetwork.Device;
import com.pv.nmc.NmcNetwork.Node;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the media server control point of the native media-network library nmc-jni: a
 * context browses the servers of {@link NmcNetwork}. Level 0 lists the servers; entering an object
 * lists its children one level deeper, with one of them selected; a bookmark "udn,path" selects an
 * object in the list of its parent, and a well-known bookmark ".,music/all" enters that view of the
 * current server. Downloads and uploads copy files of the server folders on threads of their own.
 */
@Implements(tm_dms_cp_j.class)
public class ShadowTmDmsCp {
    private static final int INVALID_PARAM = tm_nmc_common_j.CP_ERR_INVALID_PARAM;
    private static final int INVALID_INDEX = tm_nmc_common_j.CP_ERR_INVALID_INDEX;
    private static final int NO_SUCH_OBJECT = tm_nmc_common_j.CP_ERR_NO_SUCH_OBJECT;

    private static List<Node> list(Ctx c) {
        if (c.dir != null) {
            return c.list;
        }
        List<Node> servers = new ArrayList<>();
        for (Device d : NmcNetwork.servers) {
            servers.add(new Node(d, "0"));
        }
        return servers;
    }

    private static Node selected(Ctx c) {
        List<Node> list = list(c);
        return c.index >= 0 && c.index < list.size() ? list.get(c.index) : null;
    }

    private static Device server(Ctx c) {
        Node n = c.dir != null ? c.dir : selected(c);
        return n == null ? null : n.dev;
    }

    private static void enter(Ctx c, Node n) {
        c.dir = n;
        c.list = NmcNetwork.sort(n.children(), c.sort);
        c.index = 0;
    }

    private static void select(Ctx c, Node n) {
        c.dir = n.parent();
        if (c.dir != null) {
            c.list = NmcNetwork.sort(c.dir.children(), c.sort);
        }
        c.index = -1;
        List<Node> list = list(c);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).bookmark().equals(n.bookmark())) {
                c.index = i;
            }
        }
        if (c.index < 0) {
            c.list = new ArrayList<>(List.of(n));
            c.index = 0;
        }
    }

    private static Ctx ctx(int context) {
        return NmcNetwork.ctx(context, false);
    }

    @Implementation
    protected static int tm_dmscp_create_context_jni(tm_int32_class_j contextID) {
        synchronized (NmcNetwork.class) {
            return NmcNetwork.create(false, contextID);
        }
    }

    @Implementation
    protected static int tm_dmscp_delete_context_jni(int contextID) {
        synchronized (NmcNetwork.class) {
            return NmcNetwork.delete(contextID, false);
        }
    }

    @Implementation
    protected static int tm_dmscp_register_callback_jni(int contextID) {
        synchronized (NmcNetwork.class) {
            Ctx c = ctx(contextID);
            if (c == null) {
                return INVALID_PARAM;
            }
            c.events = true;
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_dmscp_unregister_callback_jni(int contextID) {
        synchronized (NmcNetwork.class) {
            Ctx c = ctx(contextID);
            if (c == null) {
                return INVALID_PARAM;
            }
            c.events = false;
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_dmscp_get_search_capabilities_jni(int contextID, int startIndex, tm_string_class_j searchCapabilities) {
        synchronized (NmcNetwork.class) {
            if (server(ctx(contextID)) == null) {
                return INVALID_PARAM;
            }
            searchCapabilities.Value = NmcNetwork.CAPABILITIES;
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_dmscp_get_sort_capabilities_jni(int contextID, int startIndex, tm_string_class_j sortCapabilities) {
        return tm_dmscp_get_search_capabilities_jni(contextID, startIndex, sortCapabilities);
    }

    @Implementation
    protected static int tm_dmscp_set_sort_option_jni(int contextID, String sortCriteria) {
        synchronized (NmcNetwork.class) {
            Ctx c = ctx(contextID);
            if (c == null) {
                return INVALID_PARAM;
            }
            c.sort = sortCriteria == null ? "" : sortCriteria;
            c.list = NmcNetwork.sort(c.list, c.sort);
            return NmcNetwork.NO_ERROR;
        }
    }

    /** Enters the list of the current server's items that meet the criteria. */
    @Implementation
    protected static int tm_dmscp_search_jni(int contextID, String searchCriteria) {
        synchronized (NmcNetwork.class) {
            Ctx c = ctx(contextID);
            Device d = c == null ? null : server(c);
            if (d == null || searchCriteria == null) {
                return INVALID_PARAM;
            }
            enter(c, new Node(d, "?" + searchCriteria));
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_dmscp_get_bookmark_jni(int contextID, int storageIndex, tm_string_class_j bookmark) {
        synchronized (NmcNetwork.class) {
            Ctx c = ctx(contextID);
            Node n = c == null ? null : selected(c);
            if (n == null) {
                return c == null ? INVALID_PARAM : INVALID_INDEX;
            }
            bookmark.Value = n.bookmark();
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_dmscp_go_bookmark_jni(int contextID, String bookmark) {
        synchronized (NmcNetwork.class) {
            Ctx c = ctx(contextID);
            if (c == null || bookmark == null) {
                return INVALID_PARAM;
            }
            if (bookmark.startsWith(".,")) {
                Device d = server(c);
                Node view = d == null ? null : new Node(d, bookmark);
                if (view == null || view.children() == null) {
                    return NO_SUCH_OBJECT;
                }
                enter(c, view);
                return NmcNetwork.NO_ERROR;
            }
            Node n = NmcNetwork.resolve(bookmark);
            if (n == null) {
                return NO_SUCH_OBJECT;
            }
            select(c, n);
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_dmscp_is_directory_jni(int contextID, tm_boolean_class_j isDirectory) {
        synchronized (NmcNetwork.class) {
            Ctx c = ctx(contextID);
            Node n = c == null ? null : selected(c);
            if (n == null) {
                return c == null ? INVALID_PARAM : INVALID_INDEX;
            }
            isDirectory.Value = n.container();
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_dmscp_get_count_jni(int contextID, tm_int32_class_j count) {
        synchronized (NmcNetwork.class) {
            Ctx c = ctx(contextID);
            if (c == null) {
                return INVALID_PARAM;
            }
            count.Value = list(c).size();
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_dmscp_get_level_jni(int contextID, tm_int32_class_j level) {
        synchronized (NmcNetwork.class) {
            Ctx c = ctx(contextID);
            if (c == null) {
                return INVALID_PARAM;
            }
            level.Value = c.dir == null ? 0 : c.dir.depth() + 1;
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_dmscp_get_levelname_jni(int contextID, int levelIndex, tm_string_class_j levelName) {
        synchronized (NmcNetwork.class) {
            Ctx c = ctx(contextID);
            if (c == null) {
                return INVALID_PARAM;
            }
            levelName.Value = c.dir == null ? "Digital Media Servers"
                    : c.dir.path.equals("0") ? c.dir.md().get("friendlyName") : c.dir.md().get("Title");
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_dmscp_go_index_jni(int contextID, int index) {
        synchronized (NmcNetwork.class) {
            Ctx c = ctx(contextID);
            if (c == null) {
                return INVALID_PARAM;
            }
            if (index < 0 || index >= list(c).size()) {
                return INVALID_INDEX;
            }
            c.index = index;
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_dmscp_go_parent_jni(int contextID) {
        synchronized (NmcNetwork.class) {
            Ctx c = ctx(contextID);
            if (c == null || c.dir == null) {
                return c == null ? INVALID_PARAM : NO_SUCH_OBJECT;
            }
            select(c, c.dir);
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_dmscp_go_directory_jni(int contextID) {
        synchronized (NmcNetwork.class) {
            Ctx c = ctx(contextID);
            Node n = c == null ? null : selected(c);
            if (n == null || !n.container()) {
                return c == null ? INVALID_PARAM : tm_nmc_common_j.CP_ERR_NO_SUCH_CONTAINER;
            }
            enter(c, n);
            return NmcNetwork.NO_ERROR;
        }
    }

    /** A metadata value of the selected object; keys it lacks are looked up on its server. */
    @Implementation
    protected static int tm_dmscp_extract_metadata_jni(int contextID, String mediaFilename, int mediaType, int metaToFile,
            tm_string_class_j mediaItemXml) {
        synchronized (NmcNetwork.class) {
            Ctx c = ctx(contextID);
            Node n = c == null ? null : selected(c);
            if (n == null) {
                return c == null ? INVALID_PARAM : INVALID_INDEX;
            }
            String value = mediaType != 0 ? null
                    : n.md().containsKey(mediaFilename) ? n.md().get(mediaFilename) : n.dev.md.get(mediaFilename);
            if (value == null) {
                return tm_nmc_common_j.CP_ERR_NOT_FOUND;
            }
            mediaItemXml.Value = value;
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_dmscp_get_metadata_jni(int contextID, int index, tm_string_class_j mediaItemXml) {
        synchronized (NmcNetwork.class) {
            Ctx c = ctx(contextID);
            Node n = c == null ? null : selected(c);
            if (n == null) {
                return c == null ? INVALID_PARAM : INVALID_INDEX;
            }
            mediaItemXml.Value = NmcNetwork.didl(n.md());
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int tm_dmscp_load_metadata_jni(int contextID, tm_nmc_metadataListenerInterface listener, int whichLoader) {
        Map<String, String> md;
        int index;
        synchronized (NmcNetwork.class) {
            Ctx c = ctx(contextID);
            Node n = c == null ? null : selected(c);
            if (n == null || listener == null) {
                return c == null || listener == null ? INVALID_PARAM : INVALID_INDEX;
            }
            md = new LinkedHashMap<>(n.md());
            index = c.index;
        }
        NmcNetwork.deliver(listener, md, index);
        return NmcNetwork.NO_ERROR;
    }

    @Implementation
    protected static int tm_dmscp_ioctl_jni(int contextID, String request, int length, tm_string_class_j result) {
        synchronized (NmcNetwork.class) {
            if (ctx(contextID) == null) {
                return INVALID_PARAM;
            }
            return NmcNetwork.ioctl(null, request, result);
        }
    }

    /** Sends the file that the selected item's metadata key (Resource@URI) names. */
    @Implementation
    protected static int tm_dmscp_download_jni(int contextID, tm_nmc_downloadListenerInterface listener, String bookmark,
            int targetType, int size) {
        File f;
        synchronized (NmcNetwork.class) {
            Ctx c = ctx(contextID);
            Node n = c == null ? null : selected(c);
            Node item = n == null ? null : NmcNetwork.resolve(n.md().get(bookmark));
            f = item == null ? null : item.file();
            if (f == null || !f.isFile() || listener == null) {
                return c == null || listener == null ? INVALID_PARAM : NO_SUCH_OBJECT;
            }
        }
        try {
            NmcNetwork.send(f, size, listener);
            return NmcNetwork.NO_ERROR;
        } catch (IOException e) {
            return tm_nmc_common_j.CP_ERR_FAILED;
        }
    }

    /**
     * Writes the bytes the listener supplies into the selected folder (or the folder of the selected
     * file) as a file named by the title given first, with the extension of the mime type in the
     * protocol info given second; remoteTarget receives its bookmark.
     */
    @Implementation
    protected static int tm_dmscp_upload_jni(int contextID, tm_nmc_uploadListenerInterface listener, String folder,
            String localFile, int milliseconds, int fileLength, tm_string_class_j remoteTarget, long progressIncrement) {
        synchronized (NmcNetwork.class) {
            Ctx c = ctx(contextID);
            File dir = c == null ? null : NmcNetwork.uploadFolder(selected(c));
            if (dir == null || listener == null || folder == null || folder.isEmpty()) {
                return INVALID_PARAM;
            }
            String ext = NmcNetwork.extension(NmcNetwork.mime(localFile));
            return upload(new File(dir, folder.endsWith(ext) ? folder : folder + ext), server(c), listener, remoteTarget);
        }
    }

    /** Writes the playlist the listener supplies into the selected folder as name.wpl. */
    @Implementation
    protected static int tm_dmscp_upload_playlist_jni(int contextID, tm_nmc_uploadListenerInterface listener, String name,
            int playlistFormat, int playlistType, int maxItems, int milliseconds, tm_string_class_j remoteTarget) {
        synchronized (NmcNetwork.class) {
            Ctx c = ctx(contextID);
            File dir = c == null ? null : NmcNetwork.uploadFolder(selected(c));
            if (dir == null || listener == null || name == null || name.isEmpty()) {
                return INVALID_PARAM;
            }
            return upload(new File(dir, name + ".wpl"), server(c), listener, remoteTarget);
        }
    }

    private static int upload(File target, Device server, tm_nmc_uploadListenerInterface listener, tm_string_class_j remoteTarget) {
        if (remoteTarget != null) {
            remoteTarget.Value = server.udn + "," + target.getAbsolutePath().substring(server.root.getPath().length())
                    .replace(File.separatorChar, '/');
        }
        NmcNetwork.receive(target, server, listener);
        return NmcNetwork.NO_ERROR;
    }
}

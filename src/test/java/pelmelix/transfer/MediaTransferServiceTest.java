/*
 * Tests transfers through the SDK's mediaTransfer between a copied sample network and a phone
 * folder made for each run. load copies stubs/network into a temporary folder and adds a
 * 20000-byte seeded song, a two-song playlist and a "Phone" server with two recordings. It then
 * points nmc.network at the copy, sets the phone's folder for each media type, loads the SDK and
 * registers a listener that appends each callback to events as text. The tests queue work, wait
 * for a given event, and compare event lists and file bytes. unload unregisters the listener,
 * unloads and destroys NMCSingleton, so the next test loads anew.
 */
package pelmelix.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.pv.nmcwrapper.NMCSingleton;
import com.pv.service.ServiceException;
import com.pv.service.ServiceLoader;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.impl.ListItemImpl;
import com.pv.twonkysdk.mediatransfer.MediaItem;
import com.pv.twonkysdk.mediatransfer.MediaTransfer;
import com.pv.twonkysdk.mediatransfer.MediaTransferListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import pelmelix.upnp.ListReader;

/**
 * Transfers through TwonkySDK.mediaTransfer between the stand-in network (a copy of stubs/network
 * with a server "Phone" for the phone's shared media) and a phone folder made for the run.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTransferServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File network, phone;
    /**
     * Filled from Random(1), so the same bytes come on every run and byte-for-byte comparisons
     * hold.
     */
    private final byte[] song = new byte[20000];
    /**
     * Appended by the listener and read by the test, both under this list's own lock.
     */
    private final List<String> events = new ArrayList<>();
    private ServiceLoader loader;

    private final MediaTransferListener listener = new MediaTransferListener() {
        public void onStart(MediaItem item) { add("start " + item.getTitle()); }
        public void onProgress(MediaItem item, int percent) { add("progress " + item.getTitle() + " " + percent); }
        public void onComplete(MediaItem item) { add("complete " + item.getTitle()); }
        public void onCancel(MediaItem item) { add("cancel " + item.getTitle()); }
        public void onError(MediaItem item, MediaTransfer.Result result) { add("error " + item.getTitle() + " " + result); }
        public void onQueueEmpty() { add("empty"); }
    };

    @Before
    public void load() throws Exception {
        network = tmp.newFolder("network");
        copy(new File("stubs/network"), network);
        new Random(1).nextBytes(song);
        Files.write(new File(network, "Home Media/Music/Long Song.mp3").toPath(), song);
        // The playlist names two songs of the same folder, so both are fetched along with it.
        Files.write(new File(network, "Home Media/Music/Trip.m3u").toPath(), "Night Drive.mp3\nMorning Walk.mp3\n".getBytes());
        File recordings = new File(network, "Phone/Recordings");
        recordings.mkdirs();
        new File(network, "Home Media/Uploads").mkdirs();
        Files.write(new File(recordings, "Voice Note.mp3").toPath(), song);
        // Memo.wav is the first 3000 bytes of the song, checked by its length after upload.
        Files.write(new File(recordings, "Memo.wav").toPath(), Arrays.copyOf(song, 3000));
        System.setProperty("nmc.network", network.getPath());
        phone = tmp.newFolder("phone");
        // the phone's storage has room (Robolectric reports no blocks for a volume it is not given)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // Each media type has its own phone folder, so an mp3 lands under phone/music/.
        TwonkySDK.startupData().put(TwonkySDK.ServiceID.MEDIATRANSFER,
                new MediaTransfer.StartupData(phone + "/music/", phone + "/pictures/", phone + "/videos/"));
        final Object[] outcome = new Object[1];
        loader = new ServiceLoader(RuntimeEnvironment.getApplication(), TwonkySDK.class);
        loader.load(new ServiceLoader.Listener() {
            public void onServicesLoaded(ServiceLoader l) { outcome[0] = l; }
            public void onServicesFailed(ServiceLoader l, ServiceException e) { outcome[0] = e; }
        }, false, true);
        // Runs the main looper once, so the loading posted there finishes before isLoaded is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(String.valueOf(outcome[0]), TwonkySDK.isLoaded());
        TwonkySDK.mediaTransfer.registerListener(listener);
    }

    @After
    public void unload() {
        TwonkySDK.mediaTransfer.unregisterListener(listener);
        loader.unload(false);
        ShadowLooper.idleMainLooper();
        // Destroys the native singleton so that the next test's load starts from a new one.
        NMCSingleton.destroy();
    }

    @Test
    public void downloadsAnItemIntoTheFolderOfItsType() throws Exception {
        TwonkySDK.mediaTransfer.queueDownload(item("Home Media/Music/Long Song.mp3"));
        await("complete Long Song");
        assertArrayEquals(song, Files.readAllBytes(new File(phone, "music/Long Song.mp3").toPath()));
        // The progress steps for the 20000-byte song are fixed, so the test pins the exact
        // percentages.
        assertEquals(Arrays.asList("progress Long Song 40", "progress Long Song 81", "progress Long Song 100"), only("progress"));
    }

    @Test
    public void uploadsAnItemIntoAServerFolder() throws Exception {
        TwonkySDK.mediaTransfer.queueUpload(item("Phone/Recordings/Voice Note.mp3"), at("Home Media/Music"));
        await("complete Voice Note");
        assertArrayEquals(song, Files.readAllBytes(new File(network, "Home Media/Music/Voice Note.mp3").toPath()));
    }

    @Test
    public void downloadsAPlaylistWithItsM3uFile() throws Exception {
        TwonkySDK.mediaTransfer.queueDownload(item("Home Media/Music/Trip.m3u"), true);
        await("complete Night Drive");
        await("complete Morning Walk");
        List<String> lines = Files.readAllLines(new File(phone, "music/Trip.m3u").toPath());
        lines.sort(null);
        // The phone copy of the playlist lists the absolute phone paths of the two songs; the
        // lines are sorted because their order is not checked.
        assertEquals(Arrays.asList(phone + "/music/Morning Walk.mp3", phone + "/music/Night Drive.mp3"), lines);
        assertArrayEquals(Files.readAllBytes(new File(network, "Home Media/Music/Night Drive.mp3").toPath()),
                Files.readAllBytes(new File(phone, "music/Night Drive.mp3").toPath()));
    }

    @Test
    public void uploadsAFolder() throws Exception {
        // Uploading the folder sends both recordings to Uploads.
        TwonkySDK.mediaTransfer.queueUpload(item("Phone/Recordings"), at("Home Media/Uploads"), true);
        await("complete Voice Note");
        await("complete Memo");
        assertArrayEquals(song, Files.readAllBytes(new File(network, "Home Media/Uploads/Voice Note.mp3").toPath()));
        assertEquals(3000, new File(network, "Home Media/Uploads/Memo.wav").length());
    }

    @Test
    public void queueRunsInOrderWithProgressAndCancels() throws Exception {
        queue("/Music/Long Song.mp3", 1);
        queue("/Music/Night Drive.mp3", 2);
        queue("/Music/Morning Walk.mp3", 3);
        // Queue index 1 is Night Drive, cancelled while Long Song, the first item, is still queued
        // or running.
        TwonkySDK.mediaTransfer.getTransferQueue().get(1).cancel();
        await("empty");
        // only("c") picks both cancel and complete events; the cancel comes first because it
        // happens before Long Song finishes.
        assertEquals(Arrays.asList("cancel Night Drive", "complete Long Song", "complete Morning Walk"), only("c"));
        assertEquals(Arrays.asList("progress Long Song 40", "progress Long Song 81", "progress Long Song 100",
                "progress Morning Walk 100"), only("progress"));
        assertFalse(new File(phone, "music/Night Drive.mp3").exists());

        events.clear();
        queue("/Music/Chime.wav", 1);
        queue("/Music/Night Drive.mp3", 2);
        // Cancelling everything empties the queue; the events show Night Drive cancelled before
        // Chime.
        TwonkySDK.mediaTransfer.cancelAllTransfers();
        await("empty");
        assertEquals(Arrays.asList("cancel Night Drive", "cancel Chime"), only("c"));
        assertEquals(0, TwonkySDK.mediaTransfer.getTransferQueue().size());
    }

    @Test
    public void theStartedItemThatCancelsItselfStartsTheNext() throws Exception {
        // A file already sits at the download's target path, so the download has to refuse to
        // overwrite it.
        File kept = new File(phone, "music/Night Drive.mp3");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), "kept".getBytes());
        queue("/Music/Night Drive.mp3", 1);
        queue("/Music/Morning Walk.mp3", 2);
        await("complete Morning Walk");
        // The item reports FILE_EXISTS, then cancels itself, and the next item still runs;
        // only("c", "e") picks error, cancel and complete lines.
        assertEquals(Arrays.asList("error Night Drive TRANSFER_ERROR_FILE_EXISTS", "cancel Night Drive", "complete Morning Walk"),
                only("c", "e"));
        // The existing file keeps its content.
        assertEquals("kept", new String(Files.readAllBytes(kept.toPath())));
    }

    @Test
    public void aTransferThatFailsToStartLeavesTheQueueMoving() throws Exception {
        queue("/Music/Night Drive.mp3", 1);
        // Deleting the source after Night Drive is queued makes its start fail, and the test
        // checks that the queue still moves on to Morning Walk.
        new File(network, "Home Media/Music/Night Drive.mp3").delete();
        queue("/Music/Morning Walk.mp3", 2);
        await("complete Morning Walk");
        assertTrue(events.contains("error Night Drive TRANSFER_ERROR_STARTING"));
        // The failed item is removed, so nothing is left in the queue.
        assertEquals(0, TwonkySDK.mediaTransfer.getTransferQueue().size());
    }

    // ---- helpers

    private void add(String event) {
        // The listener can call this while the test reads the list, so both sides take the list's
        // lock.
        synchronized (events) {
            events.add(event);
        }
    }

    /** The events that begin with one of the prefixes, in order. */
    private List<String> only(String... prefixes) {
        List<String> out = new ArrayList<>();
        synchronized (events) {
            for (String e : events) {
                for (String prefix : prefixes) {
                    // The break adds each event once, even when it matches more than one prefix.
                    if (e.startsWith(prefix)) {
                        out.add(e);
                        break;
                    }
                }
            }
        }
        return out;
    }

    /** Runs the main looper and the clock until the event has come. */
    private void await(String event) throws Exception {
        // Up to 300 rounds, each advancing the looper clock by 100 ms and sleeping 10 ms, before
        // the test fails with the events seen.
        for (int i = 0; i < 300; i++) {
            synchronized (events) {
                if (events.contains(event)) {
                    return;
                }
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        fail("no \"" + event + "\" in " + events);
    }

    /** Queues a download of a Home Media file and waits, with the clock still, until it is queued. */
    private void queue(String path, int size) throws Exception {
        TwonkySDK.mediaTransfer.queueDownload(item("Home Media" + path));
        waitForQueue(size);
    }

    private static void waitForQueue(int size) throws Exception {
        // Polls every 10 ms, up to 500 times (about five seconds of real time), and never idles
        // the looper, so the looper clock does not move.
        for (int i = 0; i < 500 && TwonkySDK.mediaTransfer.getTransferQueue().size() < size; i++) {
            Thread.sleep(10);
        }
        assertEquals(size, TwonkySDK.mediaTransfer.getTransferQueue().size());
    }

    /** A folder or file of the network, by the file: URI that the stand-in takes as its bookmark. */
    private Enums.Bookmark at(String path) {
        // The file: URI of a path in the copied network serves as its bookmark.
        return Enums.createBookmark(new File(network, path).toURI().toString());
    }

    /** The list item of a folder or file of the network, as TransferTask makes it. */
    private ListItem item(String path) throws Exception {
        // Goes to the item's bookmark and collects its metadata to build the list item.
        ListReader reader = new ListReader();
        reader.goToBookmark(at(path).toString(), false);
        return new ListItemImpl(reader.collectMetadata());
    }

    private static void copy(File from, File to) throws Exception {
        // Recursive copy: folders are created and walked into, and files are copied byte for byte.
        for (File f : from.listFiles()) {
            File t = new File(to, f.getName());
            if (f.isDirectory()) {
                t.mkdirs();
                copy(f, t);
            } else {
                Files.copy(f.toPath(), t.toPath());
            }
        }
    }
}

/*
 * Runs the SDK's core services end to end under Robolectric, reading them through the static
 * TwonkySDK fields. Each test loads the services with SampleNetwork.load and keeps the returned
 * ServiceLoader, which the @After hook unloads. Device tests change the network while lists are
 * open: the nmc.renderers system property for renderers, and folders in a temp directory for
 * servers. TwonkySDK.browse.rescanDevices then makes the SDK look again. Other tests cover library
 * browsing and search, bookmark resolution, the image cache, favorites, play counts, task queues
 * and Wi-Fi broadcasts. Asynchronous results are waited for with SampleNetwork.await, and rows are
 * read one property at a time with SampleNetwork.column.
 */
package com.pv.twonkysdk;

import static com.pv.twonkysdk.SampleNetwork.await;
import static com.pv.twonkysdk.SampleNetwork.bookmark;
import static com.pv.twonkysdk.SampleNetwork.column;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import com.pv.nmcwrapper.NMCException;
import com.pv.service.ServiceLoader;
import com.pv.task.BackgroundTask;
import com.pv.task.Task;
import com.pv.task.TaskQueue;
import com.pv.task.TaskQueueObserver;
import com.pv.twonkysdk.Enums.Metadata;
import com.pv.twonkysdk.browse.BookmarkResolver;
import com.pv.twonkysdk.browse.UserListCursor;
import com.pv.twonkysdk.devices.Devices;
import com.pv.twonkysdk.library.LibraryList;
import com.pv.twonkysdk.library.LibraryQuery;
import com.pv.twonkysdk.library.NavigationInfo;
import com.pv.twonkysdk.list.CellInfo;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.ListFilter;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ManagedList;
import com.pv.twonkysdk.task.TaskManager;
import com.pv.twonkysdk.wifi.Wifi;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import pelmelix.upnp.ServerContext;

/** The SDK's core services, loaded as the app loads them, on the stand-in's sample network. */
@RunWith(RobolectricTestRunner.class)
public class TwonkySDKTest {
	private ServiceLoader loader;

	@After
	public void unload() {
		// The field is null only after a test has already unloaded the services and cleared it, as
		// the first test does.
		if (loader != null)
			loader.unload(false);
	}

	/** A row that shows one property. */
	private static CellInfo cell(Enums.MetadataKey key) {
		// Both layouts are simple_list_item_1 and the one key is bound to text1, so every row view
		// is a TextView holding that property; shown() relies on this when it casts each row.
		return new CellInfo(android.R.layout.simple_list_item_1, android.R.layout.simple_list_item_1, new Enums.MetadataKey[] {key},
				new int[] {android.R.id.text1});
	}

	private ListItem resolve(String path) throws InterruptedException {
		// The path is relative, such as "Music/Night Drive.mp3", and becomes a bookmark before it
		// is resolved.
		return resolve(bookmark(path));
	}

	private ListItem resolve(Enums.Bookmark bookmark) throws InterruptedException {
		// The resolver does its work only when run as a task. It is queued on the DOWNLOAD queue,
		// and its item is read only after await sees the status FINISHED.
		final BookmarkResolver resolver = TwonkySDK.browse.getBookmarkResolver(bookmark);
		assertTrue(TwonkySDK.taskManager.addTask(resolver, TaskManager.TaskType.DOWNLOAD));
		await(() -> resolver.getTaskStatus() == Task.TaskStatus.FINISHED);
		return resolver.getListItem();
	}

	@Test
	public void theSdkStartsEveryServiceAndItsStopReleasesTheNativeLibrary() throws Exception {
		// The string names the renderers to put on the network as name=type pattern, the same form
		// written later to the nmc.renderers property.
		loader = SampleNetwork.load("Living Room=audio/*");
		assertTrue(TwonkySDK.isLoaded());
		// All ten service fields must be set once load has returned.
		for (Object service : new Object[] {TwonkySDK.startup, TwonkySDK.browse, TwonkySDK.servers, TwonkySDK.renderers,
				TwonkySDK.library, TwonkySDK.imageCache, TwonkySDK.favorites, TwonkySDK.usageStatistics, TwonkySDK.taskManager, TwonkySDK.wifi})
			assertNotNull(service);

		loader.unload(false);
		// Cleared so the @After hook does not unload again.
		loader = null;
		assertFalse(TwonkySDK.isLoaded());
		// A ServerContext can be built only while the native library runs, so the NMCException
		// shows it is gone; reaching fail means it was not released.
		try {
			new ServerContext();
			fail("the native library still runs");
		} catch (NMCException e) {
			// no context without the library
		}
	}

	@Test
	public void theRendererListShowsTheRenderersAndFollowsTheirComingAndGoing() throws Throwable {
		loader = SampleNetwork.load("Living Room=audio/*");
		final ListCursor cursor = TwonkySDK.renderers.getRendererCursor();
		// with the phone's renderers
		await(() -> cursor.getCount() == 3);
		// Three rows: the one renderer named in the load string, plus the two the comment above
		// refers to.
		assertEquals(asList("Living Room", "Local Photo", "My Phone"), column(cursor, Metadata.DEVICENAME));

		final List<String> events = new ArrayList<String>();
		// Found and lost events are recorded in order, and errors too, so an error would show up
		// in the event list asserted below; updates are ignored so they cannot change the count.
		TwonkySDK.renderers.getDeviceObservers().add(new Devices.DeviceObserver() {
			public void onDeviceFound(ListItem device) { events.add("found " + device.getProperty(Metadata.DEVICENAME)); }
			public void onDeviceLost(ListItem device) { events.add("lost " + device.getProperty(Metadata.DEVICENAME)); }
			public void onDeviceUpdated(ListItem device) { }
			public void onError(Throwable e) { events.add("error " + e); }
		});
		ListFilter kitchenOnly = TwonkySDK.renderers.createListFilter();
		// Only rows whose name equals Kitchen pass. The list therefore starts empty while Living
		// Room is the only named renderer, and holds one row after the switch.
		kitchenOnly.addFilter(Metadata.DEVICENAME, ListFilter.Comparator.EQUALS, "Kitchen", ListFilter.Action.INCLUDE);
		final ManagedList kitchen = TwonkySDK.renderers.getRendererList(new ListView(RuntimeEnvironment.getApplication()), 0,
				cell(Metadata.DEVICENAME), null, null, null, kitchenOnly);
		// init must run before getCount is read; the count is 0 at once because the filter
		// excludes every current renderer.
		kitchen.init();
		assertEquals(0, kitchen.getCount());
		// the list opens its context on a fetch thread, and hears of the devices that come after that
		Thread.sleep(200);

		// The property now names Kitchen alone, and rescanDevices makes the SDK read it again, so
		// Living Room is lost and Kitchen is found.
		System.setProperty("nmc.renderers", "Kitchen=audio/*");
		TwonkySDK.browse.rescanDevices();
		// Both conditions are awaited because the observer events and the filtered list are
		// updated separately.
		await(() -> events.size() == 2 && kitchen.getCount() == 1);
		assertEquals(asList("lost Living Room", "found Kitchen"), events);
		assertEquals(asList("Kitchen", "Local Photo", "My Phone"), column(cursor, Metadata.DEVICENAME));
		// Checks the bookmark of the row the cursor currently points at against the live network.
		assertTrue(TwonkySDK.renderers.isRendererAvailable(cursor.getItemData().getBookmark()));
	}

	@Test
	public void theServerListShowsTheServersAndFollowsTheirComingAndGoing() throws Throwable {
		// Each subdirectory of this temp directory appears as one server named after it; the
		// directory's path is passed to load as its first argument.
		File network = Files.createTempDirectory("network").toFile();
		new File(network, "Home Media").mkdir();
		loader = SampleNetwork.load(network.getPath(), "");
		final ListCursor cursor = TwonkySDK.servers.getServerCursor();
		await(() -> cursor.getCount() == 1);
		assertEquals(asList("Home Media"), column(cursor, Metadata.DEVICENAME));

		final List<String> events = new ArrayList<String>();
		TwonkySDK.servers.getDeviceObservers().add(new Devices.DeviceObserver() {
			public void onDeviceFound(ListItem device) { events.add("found " + device.getProperty(Metadata.DEVICENAME)); }
			public void onDeviceLost(ListItem device) { events.add("lost " + device.getProperty(Metadata.DEVICENAME)); }
			public void onDeviceUpdated(ListItem device) { }
			public void onError(Throwable e) { events.add("error " + e); }
		});
		ListFilter atticOnly = TwonkySDK.servers.createListFilter();
		atticOnly.addFilter(Metadata.DEVICENAME, ListFilter.Comparator.EQUALS, "Attic", ListFilter.Action.INCLUDE);
		final ManagedList attic = TwonkySDK.servers.getServerList(new ListView(RuntimeEnvironment.getApplication()), 0,
				cell(Metadata.DEVICENAME), null, null, null, atticOnly);
		attic.init();
		assertEquals(0, attic.getCount());
		// the list opens its context on a fetch thread, and hears of the devices that come after that
		Thread.sleep(200);

		// File.delete succeeds here only because Home Media is an empty directory; the rescan then
		// reports it lost and Attic found.
		new File(network, "Attic").mkdir();
		new File(network, "Home Media").delete();
		TwonkySDK.browse.rescanDevices();
		await(() -> events.size() == 2 && attic.getCount() == 1);
		assertEquals(asList("lost Home Media", "found Attic"), events);
		// The unfiltered server cursor also drops Home Media and keeps only Attic.
		assertEquals(asList("Attic"), column(cursor, Metadata.DEVICENAME));
		assertTrue(TwonkySDK.servers.isServerAvailable(cursor.getItemData().getBookmark()));
	}

	/** Reads every row, waiting for the rows still being fetched. */
	private static void awaitRows(final ListCursor cursor, int count) throws InterruptedException {
		// Rows are fetched after the count is known, and a row not yet fetched reads a null title.
		// A listing whose items truly lack a title would therefore keep this waiting.
		await(() -> cursor.getCount() == count && !column(cursor, Metadata.TITLE).contains(null));
	}

	/** The text of each row that a list view shows. */
	private static List<String> shown(ListView view) {
		List<String> rows = new ArrayList<String>();
		// Passing null as the convertView makes the adapter build a fresh row for each position.
		for (int i = 0; i < view.getAdapter().getCount(); i++)
			rows.add(((TextView) view.getAdapter().getView(i, null, view)).getText().toString());
		return rows;
	}

	@Test
	public void theLibraryBrowsesAServerItsMusicAndASearch() throws Throwable {
		loader = SampleNetwork.load("Living Room=audio/*");
		final ListCursor servers = TwonkySDK.servers.getServerCursor();
		await(() -> servers.getCount() == 1);
		// The cursor must be moved to a row before getItemData can be read.
		servers.moveToPosition(0);
		Enums.Bookmark server = servers.getItemData().getBookmark();

		// The server's top level holds the three folders asserted below.
		final ListCursor top = TwonkySDK.library.getLibraryCursor(new NavigationInfo("Home Media", server, 1));
		awaitRows(top, 3);
		assertEquals(asList("Music", "Photos", "Videos"), column(top, Metadata.TITLE));
		top.moveToPosition(0);
		assertTrue(top.getItemData().isDirectory());
		// Row 0 is Music, so its bookmark opens the music folder.
		final ListCursor music = TwonkySDK.library.getLibraryCursor(new NavigationInfo("Music", top.getItemData().getBookmark(), 2));
		awaitRows(music, 3);
		assertEquals(asList("Chime", "Morning Walk", "Night Drive"), column(music, Metadata.TITLE));
		// Chime has no artist, so its ARTIST cell reads null.
		assertEquals(asList(null, "The Placeholders", "The Placeholders"), column(music, Metadata.ARTIST));
		music.moveToPosition(2);
		// Position 2 is Night Drive, an AUDIO item.
		assertEquals(Enums.ObjectType.AUDIO, music.getItemData().getType());

		// The MUSIC_ALL well-known bookmark lists the same three songs without navigating through
		// the folders.
		final ListCursor all = TwonkySDK.library.getLibraryCursor(new NavigationInfo("Musics", server, Enums.WellKnownBookmark.MUSIC_ALL));
		awaitRows(all, 3);
		assertEquals(asList("Chime", "Morning Walk", "Night Drive"), column(all, Metadata.TITLE));

		// Matches items only, since folders are not derived from object.item, whose title contains
		// "a". Garden, Harbour, Lake and Morning Walk match; Chime and Night Drive have no "a".
		LibraryQuery query = TwonkySDK.library.getQuery(Metadata.OBJECTCLASS, LibraryQuery.Operator.DERIVED_FROM, "object.item")
				.and(Metadata.TITLE, LibraryQuery.Operator.CONTAINS, "a");
		ListView view = new ListView(RuntimeEnvironment.getApplication());
		final LibraryList hits = TwonkySDK.library.getLibraryList(view, new NavigationInfo("Search", server, 1, query),
				cell(Metadata.TITLE), null, null, null);
		hits.init();
		// A row shows an empty string until its data arrives, so the test also waits until no
		// shown row is empty.
		await(() -> hits.isReady() && hits.getCount() == 4 && !shown(view).contains(""));
		// the server finds them folder by folder; the list sorts them by title
		assertEquals(asList("Garden", "Harbour", "Lake", "Morning Walk"), shown(view));

		final LibraryList none = TwonkySDK.library.getLibraryList(new ListView(RuntimeEnvironment.getApplication()), new NavigationInfo("Search", server, 1,
				TwonkySDK.library.getQuery(Metadata.TITLE, LibraryQuery.Operator.CONTAINS, "zebra")), cell(Metadata.TITLE), null, null, null);
		none.init();
		// A query with no matches must still bring the list to the empty state instead of leaving
		// it loading.
		await(none::isEmpty);
	}

	@Test
	public void browseResolvesBookmarksKeepsUserListsAndDrawsDeviceIconsFromTheAssets() throws Throwable {
		loader = SampleNetwork.load("Living Room=audio/*");
		ListItem song = resolve("Music/Night Drive.mp3");
		assertEquals("Night Drive", song.getProperty(Metadata.TITLE));
		assertEquals(Enums.ObjectType.AUDIO, song.getType());
		// The MIME type comes from the resource URI, and the extension lookup below maps it back.
		assertEquals("audio/mpeg", TwonkySDK.browse.getMimeTypeFromUri(song.getProperty(Metadata.RESOURCE_URI)));
		assertEquals("mp3", TwonkySDK.browse.getExtensionFromMimeType("audio/mpeg"));

		UserListCursor mine = TwonkySDK.browse.createListCursor();
		mine.addItem(song);
		mine.addItem(TwonkySDK.browse.createListItem(Enums.createBookmark("mine,1"), Enums.ObjectType.DIRECTORY));
		// The directory item made only from a bookmark carries no title, so its TITLE reads null.
		assertEquals(asList("Night Drive", null), column(mine, Metadata.TITLE));
		// getItemData reads the directory, the second item added.
		assertTrue(mine.getItemData().isDirectory());

		final ListCursor renderers = TwonkySDK.renderers.getRendererCursor();
		await(() -> renderers.getCount() == 3);
		renderers.moveToPosition(0);
		// The device icon is drawn from the app's assets and checked by one pixel of its bitmap.
		Bitmap icon = ((BitmapDrawable) renderers.getItemData().getIconDrawable()).getBitmap();
		assertEquals(0xff2e8b3a, icon.getPixel(0, 0));
	}

	@Test
	public void fetchedThumbnailsAreKeptInTheImageCache() throws Throwable {
		loader = SampleNetwork.load("Living Room=audio/*");
		// The cache is handed to browse before resolving, so that the bitmap fetched below is
		// stored there.
		TwonkySDK.browse.setImageCache(TwonkySDK.imageCache);
		ListItem photo = resolve("Photos/Garden.png");
		String uri = photo.getProperty(Metadata.RESOURCE_URI);
		// Nothing is cached before the bitmap is first asked for.
		assertFalse(TwonkySDK.imageCache.isCached(uri));

		assertNotNull(photo.getBitmap(72, 72, true));
		assertTrue(TwonkySDK.imageCache.isCached(uri));
		// One fetch leaves exactly one record in the cache.
		assertEquals(1, TwonkySDK.imageCache.getRecordCount());
		assertNotNull(TwonkySDK.imageCache.getBitmap(uri));
	}

	@Test
	public void aFavouriteIsAddedListedAndRemoved() throws Throwable {
		loader = SampleNetwork.load("Living Room=audio/*");
		ListItem song = resolve("Music/Night Drive.mp3");
		// A positive return is taken as a successful add.
		assertTrue(TwonkySDK.favorites.addFavorite(song) > 0);
		assertTrue(TwonkySDK.favorites.isFavorite(song));

		// Favorites are listed per category and per device; the song appears under music and
		// nothing under photos.
		ListCursor music = TwonkySDK.favorites.getFavorites(Enums.WellKnownBookmark.MUSIC_FAVORITES, song.getParentDevice());
		ListCursor photos = TwonkySDK.favorites.getFavorites(Enums.WellKnownBookmark.PHOTO_FAVORITES, song.getParentDevice());
		assertEquals(asList("Night Drive"), column(music, Metadata.TITLE));
		music.moveToPosition(0);
		// Bookmarks are compared through their string form.
		assertEquals(song.getBookmark().toString(), music.getItemData().getBookmark().toString());
		assertEquals(0, photos.getCount());

		assertTrue(TwonkySDK.favorites.deleteFavorite(song));
		assertFalse(TwonkySDK.favorites.isFavorite(song));
		// The cursor opened before the delete already reflects the removal.
		assertEquals(0, music.getCount());
	}

	@Test
	public void aPlayIsRecordedAndListed() throws Throwable {
		loader = SampleNetwork.load("Living Room=audio/*");
		ListItem song = resolve("Music/Night Drive.mp3");
		ListItem other = resolve("Music/Morning Walk.mp3");
		// trackPlayed returns the item's running play count: song 1, other 1, then song 2.
		assertEquals(1, TwonkySDK.usageStatistics.trackPlayed(song));
		assertEquals(1, TwonkySDK.usageStatistics.trackPlayed(other));
		assertEquals(2, TwonkySDK.usageStatistics.trackPlayed(song));

		ListCursor top = TwonkySDK.usageStatistics.getTopPlayed(10, song.getParentDevice());
		// Ordered by plays: Night Drive with 2 comes before Morning Walk with 1.
		assertEquals(asList("Night Drive", "Morning Walk"), column(top, Metadata.TITLE));
		assertEquals(2, TwonkySDK.usageStatistics.getUsageStatTotalPlayCount(song.getHashCode(), song.getParentDevice()));
		// Only audio has been played, so the recently played list for images is empty.
		ListCursor images = TwonkySDK.usageStatistics.getRecentlyPlayed(Enums.ObjectType.IMAGE, 10, song.getParentDevice());
		assertEquals(0, images.getCount());
	}

	/** The same song on two servers keeps its plays and its favourite on each. */
	@Test
	public void theSameSongOnTwoServersKeepsItsPlaysAndFavouriteOnEach() throws Throwable {
		File network = Files.createTempDirectory("network").toFile();
		ListItem[] songs = new ListItem[2];
		String[] servers = {"Den", "Attic"};
		for (String server : servers) {
			// Each server folder gets its own copy of the same song file.
			new File(network, server).mkdirs();
			Files.copy(new File(SampleNetwork.SERVER, "Music/Night Drive.mp3").toPath(), new File(network, server + "/Night Drive.mp3").toPath());
		}
		loader = SampleNetwork.load(network.getPath(), "Living Room=audio/*");
		for (int i = 0; i < 2; i++)
			songs[i] = resolve(Enums.createBookmark(new File(network, servers[i] + "/Night Drive.mp3").toURI().toString()));
		// Both copies share a hash code, so the counts and favorites below are told apart only by
		// their parent device.
		assertEquals(songs[0].getHashCode().toString(), songs[1].getHashCode().toString());

		TwonkySDK.usageStatistics.trackPlayed(songs[0]);
		TwonkySDK.usageStatistics.trackPlayed(songs[0]);
		// The two plays on Den do not carry over: the first play on Attic returns 1.
		assertEquals(1, TwonkySDK.usageStatistics.trackPlayed(songs[1]));
		// The total for the song on Den stays 2.
		assertEquals(2, TwonkySDK.usageStatistics.getUsageStatTotalPlayCount(songs[0].getHashCode(), songs[0].getParentDevice()));
		assertTrue(TwonkySDK.favorites.addFavorite(songs[0]) > 0);
		// The favorite on Attic is added even though the same song is already a favorite on Den.
		assertTrue(TwonkySDK.favorites.addFavorite(songs[1]) > 0);
		assertTrue(TwonkySDK.favorites.isFavorite(songs[0]));
	}

	/** A task that records its start and waits until it is let go. */
	private static final class Step extends BackgroundTask {
		/**
		 * Holds the task inside performWork until the test counts it down, so the test decides
		 * when each task finishes.
		 */
		final CountDownLatch go = new CountDownLatch(1);
		final List<String> log;
		final String name;

		Step(List<String> log, String name) {
			this.log = log;
			this.name = name;
		}

		protected void performWork() {
			// The log is written from task threads, so each add is synchronized on it.
			synchronized (log) {
				log.add(name);
			}
			try {
				go.await();
			} catch (InterruptedException e) {
				// An interrupt while waiting is recorded as the task's error.
				setError(e);
			}
		}

		public boolean canCancel() {
			// Lets cancel() and queue.clear() cancel this task.
			return true;
		}
	}

	@Test
	public void theTaskManagerRunsEachQueueInOrderAndSkipsACanceledTaskAndAClearedOne() throws Throwable {
		loader = SampleNetwork.load("Living Room=audio/*");
		final List<String> log = new ArrayList<String>();
		Step first = new Step(log, "first"), second = new Step(log, "second"), third = new Step(log, "third");
		for (Step step : new Step[] {first, second, third})
			TwonkySDK.taskManager.addTask(step, TaskManager.TaskType.UPLOAD);
		assertSame(TwonkySDK.taskManager.getTaskQueue(TaskManager.TaskType.UPLOAD), TwonkySDK.taskManager.findTaskQueue(third));
		// A log size of 1 means first is running and holding the queue while the other two wait.
		await(() -> log.size() == 1);
		// second is canceled while still pending, so it never starts and never writes to the log.
		second.cancel();
		await(() -> second.getTaskCompletion() == Task.TaskCompletion.CANCELED);
		// third stays pending because first still holds the queue.
		assertEquals(Task.TaskStatus.PENDING, third.getTaskStatus());
		first.go.countDown();
		// third's latch is released before it starts, so it returns at once when it runs.
		third.go.countDown();
		await(() -> third.getTaskStatus() == Task.TaskStatus.FINISHED);
		// The log shows that the canceled task was skipped.
		assertEquals(asList("first", "third"), log);
		TaskQueue queue = TwonkySDK.taskManager.getTaskQueue(TaskManager.TaskType.UPLOAD);
		assertTrue(queue.isEmpty());

		// The proxy answers every observer call and adds "empty" only for onQueueEmpty; for the
		// void callbacks the handler's boolean result is ignored.
		queue.getObservers().add((TaskQueueObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {TaskQueueObserver.class}, (proxy, method, args) -> method.getName().equals("onQueueEmpty") && log.add("empty")));
		Step cleared = new Step(log, "cleared");
		queue.add(cleared);
		// A log size of 3 means the cleared task is now running.
		await(() -> log.size() == 3);
		// Clearing the queue while its task runs, then releasing it, still leaves that task
		// CANCELED.
		queue.clear();
		cleared.go.countDown();
		await(() -> cleared.getTaskCompletion() == Task.TaskCompletion.CANCELED);
		// The log holds no "empty", so onQueueEmpty had not been reported by the time the cleared
		// task counted as canceled.
		assertEquals(asList("first", "third", "cleared"), log);
	}

	/** Tells the app, as the system would, that Wi-Fi is connected to the given network. */
	private static void connect(String ssid, String bssid) {
		Context app = RuntimeEnvironment.getApplication();
		// The connection info is built and set through Robolectric shadows, so WifiManager reports
		// this SSID and BSSID.
		WifiInfo info = ShadowWifiInfo.newInstance();
		Shadows.shadowOf(info).setSSID(ssid);
		Shadows.shadowOf(info).setBSSID(bssid);
		Shadows.shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// Sends the connectivity broadcast with connected Wi-Fi network info, as the system sends
		// it.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED)));
		// Runs the receivers queued on the main looper, so their effects are visible once connect
		// returns.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void wifiObserversHearOfANetworkSwitch() throws Throwable {
		loader = SampleNetwork.load("Living Room=audio/*");
		final List<String> heard = new ArrayList<String>();
		TwonkySDK.wifi.getObservers().add(new Wifi.WifiObserver() {
			public void onNetworkChanged(String ssid, String bssid) { heard.add(ssid + " " + bssid); }
		});
		connect("Home", "00:11:22:33:44:55");
		connect("Office", "66:77:88:99:aa:bb");
		// Android quotes an SSID that is text
		assertEquals(asList("\"Office\" 66:77:88:99:aa:bb"), heard);
		assertEquals("\"Office\"", TwonkySDK.wifi.getNetworkSSID());
		assertTrue(TwonkySDK.wifi.isWifiConnected());
		// Wi-Fi goes and comes back: the emptied renderer list finds the network's renderer again
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED)));
		connect("Office", "66:77:88:99:aa:bb");
		// A new renderer cursor is fetched on each check until Living Room shows up again.
		await(() -> column(TwonkySDK.renderers.getRendererCursor(), Metadata.DEVICENAME).contains("Living Room"));
	}
}

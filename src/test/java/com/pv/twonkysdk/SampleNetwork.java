package com.pv.twonkysdk;

import static org.junit.Assert.assertTrue;

import com.pv.service.ServiceException;
import com.pv.service.ServiceLoader;
import com.pv.service.provider.ServiceConnection;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.ListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Loads TwonkySDK as the app does, on the native stand-in's sample network (stubs/network). */
public final class SampleNetwork {
	static final String SERVER = "stubs/network/Home Media";

	private SampleNetwork() {
	}

	/** Loads the SDK with the given renderers; fails unless every service loaded. */
	static ServiceLoader load(String renderers) throws InterruptedException {
		return load("stubs/network", renderers);
	}

	/** Loads the SDK on the given network folder with the given renderers. */
	static ServiceLoader load(String network, String renderers) throws InterruptedException {
		System.setProperty("nmc.network", network);
		System.setProperty("nmc.renderers", renderers);
		// as in a new process, the services work in this test's application
		ServiceConnection.setFactory(null);
		final Object[] outcome = new Object[1];
		ServiceLoader loader = new ServiceLoader(RuntimeEnvironment.getApplication(), TwonkySDK.class);
		loader.load(new ServiceLoader.Listener() {
			public void onServicesLoaded(ServiceLoader l) { outcome[0] = l; }
			public void onServicesFailed(ServiceLoader l, ServiceException e) { outcome[0] = e; }
		}, false, true);
		await(() -> outcome[0] != null);
		assertTrue(String.valueOf(outcome[0]), outcome[0] == loader);
		return loader;
	}

	/** Runs the main looper, the clock going on as it does, until the condition holds; fails after about five seconds. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The bookmark of a file of the sample server, as the stand-in takes it. */
	static Enums.Bookmark bookmark(String path) {
		return Enums.createBookmark(new File(SERVER, path).toURI().toString());
	}

	/** The values of one property on every row of a cursor (null for a row still loading). */
	static List<String> column(ListCursor cursor, Enums.MetadataKey key) {
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			ListItem item = cursor.getItemData();
			values.add(item == null ? null : item.getProperty(key));
		}
		return values;
	}
}

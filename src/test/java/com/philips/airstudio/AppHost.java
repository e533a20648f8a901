package com.philips.airstudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.philips.myremote.ScanDeviceManager;
import com.philips.simplyshare.MainActivity;
import com.philips.simplyshare.db.FileDB;
import com.philips.simplyshare.util.DeviceBlacklist;
import com.philips.twonky.player.PlayerHandler;
import com.philips.twonky.TwonkyManager;
import com.pv.service.ServiceLoader;
import com.pv.service.provider.ServiceConnection;
import com.pv.twonkysdk.TwonkySDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part for the app under Robolectric, which records the activities and services
 * that are started but runs none: launches the manifest's launcher activity in the manifest's
 * Application, builds each activity and service the app starts, runs the main looper, taps views
 * by their id names, and shows the screen (its texts, a PNG picture).
 *
 * Run as the program's start (README): {@code mvn test -Dtest=AppHost} with the stand-ins'
 * settings and {@code start.seconds}, {@code start.taps}, {@code start.png}. A test starts the app
 * with {@code new AppHost().launch()}, drives it with run and tap, and calls end after.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<String, Service> services = new HashMap<String, Service>();
	/** The intent that started an activity for a result, by the activity. */
	private final Map<Activity, Intent> requests = new HashMap<Activity, Intent>();
	/**
	 * Goes up by one with every service start, whichever service, as onStartCommand's startId
	 * does.
	 */
	private int startId = 0;
	/**
	 * Set once the app calls System.exit on its main thread. run stops at once from then on.
	 */
	private boolean ended = false;
	/** The looper clock's lead over the real one, as low as it has been: a jump above it is waited off, in this run or a later one. */
	private long lead = Long.MAX_VALUE;

	public AppHost() {
		// Child activities (LocalActivityManager) are launched through ActivityThread, which asks
		// the SDK sandbox about each one; the host has no SDK sandbox.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		// as in a new process, the SDK's services are found through this start's application, and
		// the app's singletons that an earlier start in this JVM left are gone
		ServiceConnection.setFactory(null);
		for (Class<?> type : new Class<?>[] { TwonkyManager.class, FileDB.class, DeviceBlacklist.class, ScanDeviceManager.class,
				MainActivity.class, PlayerHandler.class }) {
			// Each class listed must have a static field named "instance".
			ReflectionHelpers.setStaticField(type, "instance", null);
		}
		ReflectionHelpers.setStaticField(TwonkyManager.class, "mLoader", null);
		ReflectionHelpers.setStaticField(com.philips.airstudio.settings.SettingsProxy.class, "settingsProxy", null);
		ReflectionHelpers.setStaticField(TwonkyManager.class, "mContext", null);
		if (TwonkySDK.isLoaded()) {
			// an earlier start that ended through System.exit unloads its SDK on a thread of its own,
			// which may not be done yet (end() unloads it otherwise)
			ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getStaticField(TwonkySDK.class, "manager"), "doStop");
		}
		// nor do the AsyncTasks an earlier start left waiting, such as for its local server's scan, hold up this start's
		ReflectionHelpers.setStaticField(android.os.AsyncTask.class, "sDefaultExecutor",
				ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.os.AsyncTask$SerialExecutor")));
		((java.util.Set<?>) ReflectionHelpers.getStaticField(TwonkyManager.class, "mObservers")).clear();
		((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(PlayerHandler.class, "playerMap")).clear();
		// System.exit on the main thread ends a process of the app, not the JVM that hosts them all
		System.setSecurityManager(new SecurityManager() {
			// Everything else is allowed; only exit is checked.
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				// An exit from any other thread passes the check and ends the JVM.
				if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
					// As an Error it passes the app's catch (Exception) blocks on its way to run's
					// or startService's catch.
					throw new ProcessEnd();
				}
			}
		});
	}

	/** Stands in for the end of a process of the app (System.exit). */
	private static final class ProcessEnd extends Error {
		private static final long serialVersionUID = 1L;
	}

	/** The start: launches the app, runs it, taps the given views in turn, prints the screen and writes its picture. */
	@Test
	public void start() throws Exception {
		// May be fractional: 2.5 gives 2500 ms. The same time is run after launch and after each
		// tap.
		long millis = (long) (Double.parseDouble(System.getProperty("start.seconds", "15")) * 1000);
		launch();
		run(millis, () -> false);
		// Empty entries, from an unset property or doubled commas, are skipped.
		for (String id : System.getProperty("start.taps", "").split(",")) {
			if (id.trim().length() > 0) {
				System.out.println("tap " + id.trim() + ": " + tap(id.trim()));
				run(millis, () -> false);
			}
		}
		File png = new File(System.getProperty("start.png", "target/start.png"));
		System.out.println("screen " + showing().getClass().getName() + " " + texts());
		System.out.println("picture " + png.getAbsolutePath() + " " + picture(png));
		System.out.println("services " + services.keySet());
	}

	/** Starts the manifest's launcher activity, as the home screen does. */
	public Activity launch() {
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		return showing();
	}

	/**
	 * Runs the main looper, its clock going on with the real one, following what the app starts
	 * and finishes, for the given time or until the condition holds; returns the condition.
	 */
	public boolean run(long millis, BooleanSupplier until) throws InterruptedException {
		// Once ended is set, run returns at once.
		for (long end = System.currentTimeMillis() + millis; !ended && !until.getAsBoolean() && System.currentTimeMillis() < end;) {
			// lead is the smallest gap seen, taken before this step's 10 ms. The sleep below is at
			// least 10 ms, to match the step. When an animation pushed the clock ahead, it lasts
			// until real time catches up. For example, a lowest lead of 1000 and a gap of 1310
			// after the step gives a sleep of 310 ms, cut to the time left.
			lead = Math.min(lead, SystemClock.uptimeMillis() - System.currentTimeMillis());
			try {
				step();
				follow();
			} catch (ProcessEnd e) {
				ended = true;
			}
			// a view animation runs all its frames at once, taking the clock ahead: the real one catches up
			Thread.sleep(Math.max(10, Math.min(end - System.currentTimeMillis(), SystemClock.uptimeMillis() - System.currentTimeMillis() - lead)));
		}
		// Checked again, so the result is true after a timeout or an ended app only if the
		// condition holds.
		return until.getAsBoolean();
	}

	/** Taps the shown view with this id name, in a showing dialog or else on the showing activity; false if none is shown. */
	public boolean tap(String idName) {
		// An unknown name gives id 0.
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		// A dialog's views come first, so a match there wins over one behind it.
		for (View view : shown()) {
			if (view.getId() == id) {
				return view.performClick();
			}
		}
		return false;
	}

	/**
	 * Touches the showing screen as a finger does, at window coordinates (x, y pairs): down at the
	 * first point, held for holdMillis, moved through the next ones 10 ms apart, up at the last; the
	 * times are the app's clock's, which a busy machine steps more slowly than the real one.
	 */
	public void touch(long holdMillis, float... xy) throws InterruptedException {
		View screen = showing().getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		// With three pairs the events are DOWN at the first, MOVE at the second and UP at the
		// third.
		for (int i = 0, last = xy.length / 2 - 1; i <= last; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Every event carries the gesture's down time, as the platform's events do.
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xy[2 * i], xy[2 * i + 1], 0);
			screen.dispatchTouchEvent(event);
			event.recycle();
			long next = SystemClock.uptimeMillis() + (i == 0 ? holdMillis : 10);
			// The wait is on the app's clock. The 60 s bounds the real time spent.
			run(60000, () -> SystemClock.uptimeMillis() >= next);
		}
	}

	/** The activity showing: the top of the stack. */
	public Activity showing() {
		// Needs at least one activity on the stack.
		return activities.get(activities.size() - 1).get();
	}

	/** The texts of the shown views, a showing dialog's first. */
	public List<String> texts() {
		List<String> texts = new ArrayList<String>();
		for (View view : shown()) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				texts.add(((TextView) view).getText().toString());
			}
		}
		return texts;
	}

	/** Taps the shown view with this text, in a showing dialog or else on the showing activity; a list's row is tapped as the list's item. */
	public boolean tapText(String text) {
		for (View view : shown()) {
			if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
				// Climbs from the text's view until its parent is an AdapterView, so row is that
				// list's direct child, which getPositionForView expects.
				for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
					if (row.getParent() instanceof AdapterView) {
						AdapterView<?> list = (AdapterView<?>) row.getParent();
						int position = list.getPositionForView(row);
						return list.performItemClick(row, position, list.getItemIdAtPosition(position));
					}
				}
				// Not inside a list, so a plain click.
				return view.performClick();
			}
		}
		return false;
	}

	/** Presses and releases a key (a KeyEvent code, such as Back) on a showing dialog or else on the showing activity. */
	public void key(int keyCode) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (int action : new int[] { android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP }) {
			android.view.KeyEvent event = new android.view.KeyEvent(action, keyCode);
			if (dialog != null && dialog.isShowing()) {
				dialog.dispatchKeyEvent(event);
			} else {
				showing().dispatchKeyEvent(event);
			}
		}
	}

	/** Writes a picture of the showing activity, with a showing dialog over it; returns its size. */
	public String picture(File png) throws IOException {
		View screen = showing().getWindow().getDecorView();
		// At least 1x1, since createBitmap rejects a zero size, as seen before the first layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Drawn from the back: the activity first, then a dialog over it, each centred on the
		// activity's size.
		for (int i = screens().size() - 1; i >= 0; i--) {
			View window = screens().get(i);
			canvas.save();
			canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			canvas.restore();
		}
		// getAbsoluteFile gives a bare file name a parent folder to make.
		png.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless; the quality argument is ignored for it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	/**
	 * Only the latest dialog is looked at, and only while it shows.
	 */
	private List<View> screens() {
		List<View> screens = new ArrayList<View>();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			screens.add(dialog.getWindow().getDecorView());
		}
		screens.add(showing().getWindow().getDecorView());
		return screens;
	}

	/** The shown views, a showing dialog's first. */
	public List<View> shown() {
		List<View> views = new ArrayList<View>();
		for (View screen : screens()) {
			shown(screen, views);
		}
		return views;
	}

	private static void shown(View view, List<View> views) {
		// A view that is not shown is skipped together with its children.
		if (view.isShown()) {
			views.add(view);
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				shown(((ViewGroup) view).getChildAt(i), views);
			}
		}
	}

	/**
	 * Builds what the app started since the last look, and takes finished activities off the stack;
	 * one started for a result hands it to the activity below it, which started it.
	 */
	private void follow() {
		Intent intent;
		// Activities first, then services, each in the order the app asked for them.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			start(intent);
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startService(intent);
		}
		// From the top down, so removing at i leaves the indices below it unchanged.
		for (int i = activities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = activities.get(i);
			if (controller.get().isFinishing()) {
				activities.remove(i);
				Intent request = requests.remove(controller.get());
				// The result goes to the activity just below, taken as the one that started it.
				if (request != null && i > 0) {
					shadowOf(activities.get(i - 1).get()).receiveResult(request, shadowOf(controller.get()).getResultCode(),
							shadowOf(controller.get()).getResultIntent());
				}
				// After the removal, i equals the size only if it was the top. Only the top is
				// paused and stopped, and the one below comes back.
				if (i == activities.size()) {
					controller.pause().stop();
					if (i > 0) {
						activities.get(i - 1).restart().resume();
					}
				}
				controller.destroy();
			}
		}
	}

	/**
	 * Starts the activity the intent names: a new instance on top, or the top one when it is the same activity and SINGLE_TOP is asked.
	 * With CLEAR_TOP the activities above the named one in the stack finish, and it takes the intent (SINGLE_TOP) or finishes too.
	 */
	private void start(Intent intent) {
		ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
		if (target == null) {
			System.out.println("no activity for " + intent);
			return;
		}
		for (int i = activities.size() - 1; i >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0; i--) {
			if (activities.get(i).get().getClass().getName().equals(target.activityInfo.name)) {
				for (int above = i + 1; above < activities.size(); above++) {
					// finish only marks the activities; follow takes them off the stack later.
					activities.get(above).get().finish();
				}
				if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
					activities.get(i).newIntent(intent);
					return;
				}
				// Without SINGLE_TOP the named activity finishes too, and a new instance is built
				// on top.
				activities.get(i).get().finish();
				break;
			}
		}
		ActivityController<? extends Activity> top = activities.isEmpty() ? null : activities.get(activities.size() - 1);
		if (top != null && top.get().getClass().getName().equals(target.activityInfo.name)
				&& (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
			top.newIntent(intent);
			return;
		}
		if (top != null) {
			// The old top is paused before the new one is built and stopped after, in the
			// platform's order.
			top.pause();
		}
		Class<? extends Activity> type = ReflectionHelpers.loadClass(getClass().getClassLoader(), target.activityInfo.name).asSubclass(Activity.class);
		activities.add(Robolectric.buildActivity(type, intent).setup());
		if (top != null) {
			top.stop();
			// The request code the start carried. A start for a result (code 0 or more) is
			// remembered, so follow can hand the result back.
			Object request = ReflectionHelpers.callInstanceMethod(shadowOf(((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()),
					"getTargetAndRequestCodeForIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
			if ((Integer) ReflectionHelpers.getField(request, "requestCode") >= 0) {
				requests.put(showing(), intent);
			}
		}
	}

	/** Delivers the intent to the service the manifest names for it, building the service on its first start. */
	private void startService(Intent intent) {
		ResolveInfo target = app.getPackageManager().resolveService(intent, 0);
		if (target == null) {
			System.out.println("no service for " + intent);
			return;
		}
		Service service = services.get(target.serviceInfo.name);
		if (service == null) {
			Class<? extends Service> type = ReflectionHelpers.loadClass(getClass().getClassLoader(), target.serviceInfo.name).asSubclass(Service.class);
			// not create(), which idles the looper with the clock standing (a Gallery's fling posts itself for ever): step runs what onCreate posts
			service = Robolectric.buildService(type, intent).get();
			// onCreate is called directly; what it posts waits for step.
			service.onCreate();
			services.put(target.serviceInfo.name, service);
		}
		try {
			service.onStartCommand(intent, 0, ++startId);
		} catch (ProcessEnd e) {
			// a service of its own process ended that process alone; the next start builds it anew
			if (target.serviceInfo.processName.equals(app.getApplicationInfo().processName)) {
				throw e;
			}
			services.remove(target.serviceInfo.name);
		}
	}

	/** Whether the app's process has ended (System.exit on its main thread); the host runs it no more. */
	public boolean ended() {
		return ended;
	}

	/** Ends the app: a load of the SDK under way goes on to its end, its activities and services are destroyed, the SDK that it loaded is unloaded, and its pending starts are dropped. */
	public void end() {
		try {
			// Up to 40 s for a load under way to finish, so it is not unloaded half way.
			run(40000, () -> !loading());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (!activities.isEmpty()) {
			// Only the top activity is resumed; those below it are already stopped.
			activities.get(activities.size() - 1).pause().stop();
		}
		for (int i = activities.size() - 1; i >= 0; i--) {
			activities.remove(i).destroy();
		}
		for (Service service : services.values()) {
			service.onDestroy();
		}
		ServiceLoader loader = ReflectionHelpers.getStaticField(TwonkyManager.class, "mLoader");
		// Unloads only what is loaded.
		if (TwonkySDK.isLoaded()) {
			loader.unload(false);
		}
		// what the ended app still asked to start, and what its code left on the main looper, end with its process
		while (shadowOf(app).getNextStartedActivity() != null || shadowOf(app).getNextStartedService() != null) {
		}
		List<Runnable> drops = new ArrayList<Runnable>();
		// Walks the main queue's private message list. Removals wait until after the walk, since
		// each one unlinks messages from the list being walked.
		for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
			Handler target = m.getTarget();
			Runnable callback = m.getCallback();
			int what = m.what;
			// Only the app's own handlers and callbacks; the platform's and Robolectric's stay.
			if (ours(target) || ours(callback)) {
				// target, callback and what are read before any removal, since a removed Message
				// can be recycled and its fields cleared.
				drops.add(() -> { if (callback != null) target.removeCallbacks(callback); else target.removeMessages(what); });
			}
		}
		drops.forEach(Runnable::run);
	}

	/** Whether the SDK loads: TwonkyManager's loading thread runs, or the ServiceLoader it made still waits (on the looper too) for its services. */
	private static boolean loading() {
		Object manager = ReflectionHelpers.getStaticField(TwonkyManager.class, "instance"), loader = ReflectionHelpers.getStaticField(TwonkyManager.class, "mLoader");
		Thread thread = manager == null ? null : ReflectionHelpers.getField(manager, "thread1");
		// state is compared by name, so its enum type need not be reachable here.
		return thread != null && thread.isAlive() || loader != null && ReflectionHelpers.getField(loader, "state").toString().equals("LOADING");
	}

	private static boolean ours(Object o) {
		// By class name, so the app's subclasses, lambdas and anonymous classes count as ours,
		// while android.os.Handler does not.
		return o != null && !o.getClass().getName().matches("(android|com\\.android|java|org\\.robolectric)\\..*");
	}

	/**
	 * Ten milliseconds of the main looper: the clock goes on, then what is due runs, at most a
	 * thousand tasks, as a frame does: a runnable that posts itself again at once (a Gallery's
	 * fling) runs again at the next step, with the time gone on.
	 */
	private static void step() {
		// The clock goes on first, so tasks due within these 10 ms run in this step.
		org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(10));
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// The cap of 1000 keeps a task that reposts itself with no delay from holding the step for
		// ever.
		for (int i = 0; i < 1000 && !main.isIdle(); i++) {
			main.runOneTask();
		}
	}

}

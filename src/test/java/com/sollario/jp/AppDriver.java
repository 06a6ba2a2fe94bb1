package com.sollario.jp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import server.FeedServer;
import com.sollario.jp.tabbar.JP_TabHostActivity;

/**
 * Drives the app as a user would under Robolectric: launches the manifest's launcher, lets the main
 * looper and its clock run in step with real time (so network replies arrive), and launches each
 * activity the app starts (Robolectric only records startActivity). Shared by the tests and AppRunner.
 */
public final class AppDriver {
	/**
	 * Every activity launched, oldest first; find searches from the end.
	 */
	public final List<Activity> screens = new ArrayList<>();
	public Activity current;

	/** Starts the app from its launcher and follows it to the tab host (null if it never opens). */
	public JP_TabHostActivity startToTabs() {
		start();
		// Allows 20 s of real time for the splash and its feed requests.
		return waitFor(JP_TabHostActivity.class, 20000);
	}

	/** A copy of stubs/data in a new folder, for a feed server started on changed data (-Dfeedserver.data). */
	public static java.nio.file.Path dataCopy() throws java.io.IOException {
		// Tests edit the copy, so stubs/data stays unchanged.
		java.nio.file.Path from = java.nio.file.Paths.get("stubs/data"), data = java.nio.file.Files.createTempDirectory("feeddata");
		// Files.walk visits a folder before its contents, so each folder is copied, empty, before
		// its files.
		try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(from)) {
			for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator)
				if (!f.equals(from)) java.nio.file.Files.copy(f, data.resolve(from.relativize(f).toString()));
		}
		return data;
	}

	/** Saves a print subscriber's login, as the login form does, and registers it on the feed server. */
	public static void printSubscriber(FeedServer server) {
		server.registerPrintSubscriber("1001", "2002");
		// commit writes synchronously, so the login is saved before the app starts and reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("SavedPrefsFile", 0).edit()
				.putString("subscriberID", "1001").putString("orderID", "2002").commit();
	}

	/** The dialogs shown so far, of this class. */
	public static <T extends Dialog> List<T> shown(Class<T> cls) {
		List<T> out = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) if (cls.isInstance(d)) out.add(cls.cast(d));
		return out;
	}

	public Activity start() {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		return launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg));
	}

	public Activity launch(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup() takes the activity through create, start, resume and visible.
			current = Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		screens.add(current);
		return current;
	}

	/** Runs the looper until cond holds or ms of real time have passed; true if cond held. */
	public boolean runUntil(BooleanSupplier cond, long ms) {
		long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ms);
		while (true) {
			// Moves the looper clock 50 ms, while the sleep below lets 50 ms of real time pass for
			// network threads. This keeps the two clocks roughly in step.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			// Activities started in this step are launched before cond is tested, so waitFor can
			// see them.
			follow();
			if (cond.getAsBoolean()) return true;
			// cond is tested at least once, even when ms is 0.
			if (System.nanoTime() > end) return false;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as failed. Catching it clears the thread's interrupt
				// flag.
				return false;
			}
		}
	}

	public void run(long ms) {
		runUntil(() -> false, ms);
	}

	/** Waits for an activity of the class to be started, and returns it (or null). */
	public <T extends Activity> T waitFor(Class<T> cls, long ms) {
		runUntil(() -> find(cls) != null, ms);
		return find(cls);
	}

	public <T extends Activity> T find(Class<T> cls) {
		// Searches newest first, so an activity opened again returns its latest instance.
		for (int i = screens.size() - 1; i >= 0; i--)
			if (cls.isInstance(screens.get(i))) return cls.cast(screens.get(i));
		return null;
	}

	public void follow() {
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// Intents without an explicit component are consumed but not launched.
			if (next.getComponent() != null) launch(next);
		}
	}

	public static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	public static View byName(View root, String idName) {
		return root.findViewById(root.getResources().getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName()));
	}

	/** Checks an image gallery's "n of m" label, caption, and which of its two arrows show. */
	public static void assertGallery(Activity gallery, String number, String caption, boolean previous, boolean next) {
		View g = gallery.getWindow().getDecorView();
		assertEquals(number, ((TextView) byName(g, "gal_num")).getText().toString());
		assertEquals(caption, ((TextView) byName(g, "gal_txt")).getText().toString());
		assertEquals(number + " previous", previous, byName(g, "galRwdBtn").getVisibility() == View.VISIBLE);
		assertEquals(number + " next", next, byName(g, "galFwdBtn").getVisibility() == View.VISIBLE);
	}

	/** Taps the view with this id name in the current screen (or a shown dialog), then runs briefly. */
	public void click(String idName) {
		View v = byName(current.getWindow().getDecorView(), idName);
		// findViewById stops at a tab's own window, so look in the shown tab's activity too
		if (v == null && current instanceof android.app.ActivityGroup)
			v = byName(((android.app.ActivityGroup) current).getLocalActivityManager().getCurrentActivity().getWindow().getDecorView(), idName);
		if (v == null && dialog() != null && dialog().isShowing()) v = byName(dialog().getWindow().getDecorView(), idName);
		if (v == null) throw new IllegalArgumentException("no view #" + idName);
		v.performClick();
		// 300 ms lets work posted by the click run.
		run(300);
	}

	/** Use with @Config(shadows = AppDriver.AmazonBuild.class): the build switch R.string.ps_operating_system reads "amazon". */
	@Implements(Resources.class)
	public static class AmazonBuild extends ShadowResources {
		@RealObject Resources real;

		@Implementation
		protected String getString(int id) {
			// Only this one string is replaced. The @Direct call reaches the real Resources and
			// skips this shadow, so it does not recurse.
			return id == com.sollario.jpbase.R.string.ps_operating_system ? "amazon" : reflector(Plain.class, real).getString(id);
		}

		@ForType(Resources.class)
		interface Plain {
			@Direct
			String getString(int id);
		}
	}

	/** The device loses its network. */
	public static void offline() {
		// With no active network, ConnectivityManager reports the device as not connected.
		shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Waits until the feed server has recorded, under kind, a request whose query holds all these fields. */
	public boolean received(FeedServer server, String kind, java.util.Map<String, String> want, long ms) {
		return runUntil(() -> server.received(kind).stream().anyMatch(r -> {
			java.util.Map<String, String> fields = new java.util.HashMap<>();
			// Only the part after '?' is split; with no '?', indexOf gives -1 and the whole string
			// is used. Values are URL-decoded as UTF-8; keys are not.
			for (String pair : r.substring(r.indexOf('?') + 1).split("&")) {
				String[] kv = pair.split("=", 2);
				fields.put(kv[0], java.net.URLDecoder.decode(kv[1], java.nio.charset.StandardCharsets.UTF_8));
			}
			// A subset match: extra fields in the request are ignored, and a repeated key keeps
			// its last value.
			return fields.entrySet().containsAll(want.entrySet());
		}), ms);
	}
}

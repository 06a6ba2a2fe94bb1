package com.sollario.jp.push;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sollario.jp.AppDriver;
import com.sollario.jp.JP_Application;
import com.sollario.jp.splashscreen.JP_Splashscreen;
import com.urbanairship.push.PushManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import server.FeedServer;

/** With push turned on, the app's start registers Urban Airship push; a push arrives and its notification opens the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UrbanAirshipPushTest.PushOnApp.class)
public class UrbanAirshipPushTest {
	/** The app as started by a user who turned push on in an earlier run. */
	public static class PushOnApp extends JP_Application {
		@Override
		public void onCreate() {
			// Written and committed before super.onCreate, so the app's own start already sees
			// push enabled.
			getSharedPreferences(PREFS_NAME, 0).edit().putBoolean("enablePush", true).commit();
			super.onCreate();
		}
	}

	/**
	 * A fresh server per test instance, stopped after each test.
	 */
	private final FeedServer server = FeedServer.start(8089);

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void pushRegistersAtStartAndItsNotificationOpensTheApp() {
		assertNotNull(PushManager.shared().getPreferences().getPushId());
		// Delivering and then opening the push must both succeed. Opening should start the splash
		// screen and then reach the tabs within 20 s.
		assertTrue(PushManager.shared().deliverPush(RuntimeEnvironment.getApplication(), "Road closed on the A45"));
		assertTrue(PushManager.shared().openPush(RuntimeEnvironment.getApplication(), "Road closed on the A45"));
		AppDriver app = new AppDriver();
		app.follow();
		assertNotNull(app.find(JP_Splashscreen.class));
		assertNotNull(app.waitFor(com.sollario.jp.tabbar.JP_TabHostActivity.class, 20000));
	}
}

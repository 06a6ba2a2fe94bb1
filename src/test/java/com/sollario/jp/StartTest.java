/*
 * Starts the app from its launcher against a local feed server on port 8089 and checks the
 * start-up path. The splash hands over to a tab host with five tabs; when the server is down or
 * its data can't be read, a retry dialog shows and no tab host opens. Each test gets a fresh
 * server. Tests needing changed data stop it, point the feedserver.data property at an edited copy
 * of stubs/data, and restart it; the After method clears that property so later tests see the
 * stock data. Whether a print subscriber's login is saved decides between the subscription dialog
 * and the help dialog.
 */
package com.sollario.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TabHost;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.jp.homescreen.HomeScreen;
import com.sollario.jp.subscription.Subs_Activity;
import com.sollario.jp.subscription.SubsVerifyDialog;
import com.sollario.jp.tabbar.JP_TabHostActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.FeedServer;

/** The start: splash, feeds, tab host with five tabs, then the paywall or the help dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private FeedServer server;
	private final AppDriver app = new AppDriver();

	@Before
	public void start() {
		server = FeedServer.start(8089);
	}

	@After
	public void stop() {
		// server is null when a test has stopped it and left it down.
		if (server != null) server.stop();
		System.clearProperty("feedserver.data");
	}

	@Test
	public void newUserSeesFiveTabsThenTheSubscriptionDialog() {
		JP_TabHostActivity tabs = app.startToTabs();
		assertNotNull(tabs);
		TabHost host = tabs.getTabHost();
		assertEquals(5, host.getTabWidget().getTabCount());
		assertEquals(PS_TabHostActivity.HOME_TAB, host.getCurrentTabTag());
		// Once the tab host is open, the splash must be finishing.
		assertTrue(app.find(com.sollario.jp.splashscreen.JP_Splashscreen.class).isFinishing());
		assertNotNull(((android.widget.ImageView) AppDriver.byName(tabs.getWindow().getDecorView(), "main_banner")).getDrawable());
		android.view.View refresh = AppDriver.byName(tabs.getWindow().getDecorView(), "main_banner_refreshButton");
		// Pressing the refresh button must not put its container into the pressed state, which is
		// read from the container's background drawable.
		refresh.setPressed(true);
		assertFalse("back button unpressed", android.util.StateSet.stateSetMatches(new int[] { android.R.attr.state_pressed },
				AppDriver.byName(tabs.getWindow().getDecorView(), "main_banner_button_container").getBackground().getState()));
		refresh.setPressed(false);
		// Waits up to 20 s for the subscription dialog; by then the verify dialog has been shown
		// but is no longer showing, while the subscription dialog is.
		assertTrue(app.runUntil(() -> !AppDriver.shown(Subs_Activity.class).isEmpty(), 20000));
		assertFalse(AppDriver.shown(SubsVerifyDialog.class).isEmpty());
		assertFalse(AppDriver.shown(SubsVerifyDialog.class).get(0).isShowing());
		assertTrue(AppDriver.shown(Subs_Activity.class).get(0).isShowing());
	}

	@Test
	public void printSubscriberGetsTheHelpDialogAndTheNews() {
		AppDriver.printSubscriber(server);
		JP_TabHostActivity tabs = app.startToTabs();
		assertNotNull(tabs);
		// The help dialog is an AlertDialog; the extra 2 s gives a subscription dialog time to
		// appear, which it must not.
		assertTrue(app.runUntil(() -> !AppDriver.shown(AlertDialog.class).isEmpty(), 10000));
		app.run(2000);
		assertTrue(AppDriver.shown(Subs_Activity.class).isEmpty());
		assertTrue(tabs.getLocalActivityManager().getCurrentActivity() instanceof HomeScreen);
	}

	/** An empty main feed, one that is not JSON and one missing a key each get the retry dialog, and no tabs open. */
	@Test
	public void aFeedThatCannotBeReadOffersRetry() throws Exception {
		// The edit goes to a copy, so stubs/data stays unchanged for other tests.
		java.nio.file.Path feed = AppDriver.dataCopy().resolve("feed.json");
		String good = java.nio.file.Files.readString(feed);
		java.nio.file.Files.writeString(feed, "");
		server.stop();
		System.setProperty("feedserver.data", feed.getParent().toString());
		server = FeedServer.start(8089);
		app.start();
		// Three bad feeds in turn: empty (written above), HTML, then JSON with the SectionRootURL
		// key renamed; null ends the loop after the last dialog check. Each round writes the next
		// feed before pressing Retry, so the retry fetches it.
		for (String next : new String[] { "<html>busy</html>", good.replaceFirst("\"SectionRootURL\"", "\"Root\""), null }) {
			assertTrue(app.runUntil(() -> AppDriver.dialog() instanceof AlertDialog && AppDriver.dialog().isShowing(), 10000));
			assertNull(app.find(JP_TabHostActivity.class));
			if (next == null) break;
			java.nio.file.Files.writeString(feed, next);
			Dialog retry = AppDriver.dialog();
			((AlertDialog) retry).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Waits for a new dialog, so the next round does not check the old retry dialog.
			assertTrue(app.runUntil(() -> AppDriver.dialog() != retry, 10000));
		}
	}

	@Test
	public void settingsWithAnUnusableGradientColourStillStart() throws Exception {
		java.nio.file.Path settings = AppDriver.dataCopy().resolve("appsettings.xml");
		// Turns the gradient on and gives it a top colour that is not a colour value; start-up
		// must still reach the tabs.
		java.nio.file.Files.writeString(settings, java.nio.file.Files.readString(settings)
				.replace("<useGradientBackground>no<", "<useGradientBackground>yes<").replace("<gradientTopColour>#FFFFFF<", "<gradientTopColour>sky blue<"));
		server.stop();
		System.setProperty("feedserver.data", settings.getParent().toString());
		server = FeedServer.start(8089);
		assertNotNull(app.startToTabs());
	}

	@Test
	public void withTheFeedServerDownTheSplashOffersRetry() {
		server.stop();
		// Set to null so the After method does not stop it a second time.
		server = null;
		app.start();
		assertTrue(app.runUntil(() -> AppDriver.dialog() instanceof AlertDialog && AppDriver.dialog().isShowing(), 10000));
		// The retry dialog's positive button reads "Retry".
		assertEquals("Retry", ((AlertDialog) AppDriver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertNull(app.find(JP_TabHostActivity.class));
	}
}

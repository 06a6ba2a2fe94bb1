/*
 * Drives the app under Robolectric against a local feed server on port 8089 and checks that tags
 * for tab switches, an article open, a weather-icon tap and the sample tagging activity reach that
 * server with the expected fields. Each test gets a fresh server from start, which stop shuts down
 * afterwards. expectTag builds the expected field map and waits up to five seconds for the driver
 * to see a matching "coremetrics" request.
 */
package com.sollario.jp.coremetrics;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.jp.AppDriver;
import com.sollario.jp.JP_Application;
import com.sollario.jp.homescreen.HomeScreen;
import com.sollario.jp.tabbar.JP_TabHostActivity;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.FeedServer;

/** With Coremetrics on, tab changes, article views, the weather button and the sample activity reach the tag server. */
@RunWith(RobolectricTestRunner.class)
public class CoremetricsTest {
	/**
	 * Created anew for each test, so a test only sees the requests it caused.
	 */
	private FeedServer server;
	private final AppDriver app = new AppDriver();

	@Before
	public void start() {
		server = FeedServer.start(8089);
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Waits for a tag carrying all these fields (name, value, ...), with the client id and (unless given) the app's visitor id. */
	private void expectTag(String... fields) {
		Map<String, String> want = new HashMap<>();
		want.put("ci", "90391234");
		// The default visitor id comes from the running application, so it matches whatever id the
		// app itself holds; a "cjuid" pair in fields replaces it, because put overwrites the key.
		want.put("cjuid", ((JP_Application) RuntimeEnvironment.getApplication()).getCoreMetricsDeviceID());
		// Fields are read as name, value pairs: ("tid", "1", "pi", "X") adds tid=1 and pi=X to the
		// map.
		for (int i = 0; i < fields.length; i += 2) want.put(fields[i], fields[i + 1]);
		// The failure message lists everything the server has received under "coremetrics",
		// showing which tags did arrive.
		assertTrue("no tag " + String.join(",", fields) + " in " + server.received("coremetrics"), app.received(server, "coremetrics", want, 5000));
	}

	@Test
	public void tabsArticlesAndEventsAreTagged() {
		AppDriver.printSubscriber(server);
		JP_TabHostActivity tabs = app.startToTabs();
		// Archive is selected first so that the switch back to Home is a real change of tab, which
		// can then produce its own tag.
		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.ARCHIVE_TAB);
		expectTag("tid", "1", "pi", "NC|Archive section", "cg", "NC_ARCHIVE_GOOGLE");
		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.HOME_TAB);
		expectTag("tid", "1", "pi", "NC|Home Page", "cg", "NC_HOME_GOOGLE");
		HomeScreen home = (HomeScreen) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.HOME_TAB);
		((View) AppDriver.byName(home.getWindow().getDecorView(), "news_item_zero_articleHeadline").getParent()).performClick();
		expectTag("tid", "1", "pi", "NC|Top%20Stories|Christmas%20market%20returns%20to%20Market%20Square", "cg", "NC_TOP_GOOGLE");
		AppDriver.byName(home.getWindow().getDecorView(), "tab_digital_weatherIcon").performClick();
		// A tag of another type (tid 14) with category and element fields instead of a page id and
		// category group.
		expectTag("tid", "14", "cid", "NC|Weather button", "cat", "2", "ccid", "Weather", "cpt", "0");

		Intent sample = new Intent(tabs, CMAndroidTagging.class);
		// Checks the sample activity resolves from the manifest before launching it, so an
		// undeclared activity fails here.
		assertNotNull(tabs.getPackageManager().resolveActivity(sample, 0));
		app.launch(sample);
		// This activity sends its own fixed visitor id, so the app's id is overridden for this
		// tag.
		expectTag("tid", "1", "pi", "AND:PAGEID", "cg", "AND:CAT", "cjuid", "99999999999999999999999");
	}
}

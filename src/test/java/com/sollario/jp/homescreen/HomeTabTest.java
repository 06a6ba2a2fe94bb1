/*
 * Robolectric tests drive the home tab of the tab host activity against a local feed server and
 * check the section views it builds. A new server is started before each test and stopped after,
 * and the feedserver.data property, which one test sets before restarting the server on a modified
 * data copy, is cleared afterwards. Most tests call AppDriver.printSubscriber on the server and
 * start the app to its tabs, then poll view state through home() and sections(). These helpers
 * re-query the live activity on each call, so they see the new views a refresh puts in place. The
 * carousel test pauses the choreographer and steps the main looper by hand to time page turns.
 */
package com.sollario.jp.homescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.jp.AppDriver;
import com.sollario.jp.components.HorizontalListView;
import com.sollario.jp.homescreen.components.ClassifiedsSection;
import com.sollario.jp.homescreen.components.NewsCarouselSection;
import com.sollario.jp.homescreen.components.NewsSection;
import com.sollario.jp.settings.JP_WebDialog;
import com.sollario.jp.tabbar.JP_TabHostActivity;
import com.sollario.jp.weather.WeatherActivity;
import com.sollario.jpbase.R;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import server.FeedServer;

/** The Digital tab: sections, carousel, classifieds, weather and refresh, from the feed server's data. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
	/**
	 * Reassigned when a test restarts the server on another data folder, so stop() acts on the one
	 * running last.
	 */
	private FeedServer server;
	private final AppDriver app = new AppDriver();
	/**
	 * Set by startAsSubscriber, or directly in the last test; home() and sections() read through
	 * it and cannot be used before a test starts the app.
	 */
	private JP_TabHostActivity tabs;

	@Before
	public void start() {
		server = FeedServer.start(8089);
	}

	@After
	public void stop() {
		server.stop();
		System.clearProperty("feedserver.data");
	}

	/**
	 * Looks up the home screen each time as the activity the local activity manager holds under
	 * the home tab id, rather than keeping a reference.
	 */
	private HomeScreen home() {
		return (HomeScreen) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.HOME_TAB);
	}

	/**
	 * Re-queried on every call because a refresh replaces the section children, as the
	 * assertNotSame checks in the refresh test show.
	 */
	private LinearLayout sections() {
		return (LinearLayout) home().findViewById(R.id.sections_Linear);
	}

	/**
	 * Finds the pager inside a carousel section view; the tests treat a non-null adapter on it as
	 * the carousel having its pages.
	 */
	private static ViewPager pager(View carousel) {
		return (ViewPager) carousel.findViewById(R.id.news_sections_zero_viewPager);
	}

	/** True when the carousel has its pages and every plain section shows its cards. */
	private boolean loaded() {
		// Returns false at the first child that is not ready. Children that are neither a carousel
		// nor a plain news section, such as classifieds, are not checked, and an empty container
		// counts as loaded.
		for (int i = 0; i < sections().getChildCount(); i++) {
			View s = sections().getChildAt(i);
			if (s instanceof NewsCarouselSection && pager(s).getAdapter() == null) return false;
			// A plain section counts as shown once its horizontal list has at least one child
			// view.
			if (s instanceof NewsSection && ((ViewGroup) s.findViewById(R.id.news_section_horizontalListView)).getChildCount() == 0) return false;
		}
		return true;
	}

	/** Runs the clock in 100 ms steps until the carousel shows another page; returns the clock then. */
	private static long nextTurn(ViewPager carousel) {
		// Idles the looper 100 ms at a time while the page is unchanged, giving up after 200 steps
		// (20 s of clock). The returned uptime is only as exact as that step, which is why the
		// nine-second check allows a delta of 100. If no turn happens, it returns the clock after
		// 20 s and the caller's page assertion fails.
		int page = carousel.getCurrentItem();
		for (int ms = 0; carousel.getCurrentItem() == page && ms < 20000; ms += 100) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return SystemClock.uptimeMillis();
	}

	/**
	 * The last test skips this method so that its refresh runs without printSubscriber having been
	 * called.
	 */
	private void startAsSubscriber() {
		AppDriver.printSubscriber(server);
		tabs = app.startToTabs();
		assertNotNull(tabs);
	}

	@Test
	public void sectionsInOrderWithTheirColoursAndACarouselThatTurnsEveryNineSeconds() {
		// Paused before the app starts, so frame callbacks run only as the test advances the
		// looper and turns can be timed against the clock.
		ShadowChoreographer.setPaused(true);
		startAsSubscriber();
		// Child 0 is expected to be the carousel; the wait ends once its pager has an adapter.
		assertTrue(app.runUntil(() -> pager(sections().getChildAt(0)).getAdapter() != null, 10000));
		ViewPager carousel = pager(sections().getChildAt(0));
		// The first turn goes from page 0 to 1. The second, measured from the clock at the first,
		// must come 9000 ms later within one 100 ms step; for example, a first turn seen at 9100
		// must be followed by one at 18100.
		long first = nextTurn(carousel);
		assertEquals(1, carousel.getCurrentItem());
		assertEquals(9000, nextTurn(carousel) - first, 100);
		assertEquals(2, carousel.getCurrentItem());
		// Waits for the plain sections as well before their titles and colours are read.
		assertTrue(app.runUntil(this::loaded, 10000));

		// Each row holds a title and its strip colour, in the order the first three children must
		// appear; the fourth child is checked on its own as classifieds.
		String[][] expected = {{"Top Stories", "#8B1A1A"}, {"News", "#1F4E79"}, {"Sport", "#2E7D32"}};
		assertEquals(4, sections().getChildCount());
		for (int i = 0; i < 3; i++) {
			View s = sections().getChildAt(i);
			// Only child 0 may be the carousel. The carousel and plain sections use different
			// header and strip ids, picked by i == 0 below.
			assertTrue(s instanceof NewsCarouselSection == (i == 0));
			TextView title = (TextView) s.findViewById(i == 0 ? R.id.news_section_zero_headerText : R.id.news_section_headerText);
			View strip = s.findViewById(i == 0 ? R.id.news_section_zero_strip : R.id.news_section_strip);
			assertEquals(expected[i][0], title.getText().toString());
			// The strip background must be a ColorDrawable or the cast throws; its colour int is
			// compared with the parsed hex value.
			assertEquals(android.graphics.Color.parseColor(expected[i][1]), ((ColorDrawable) strip.getBackground()).getColor());
		}
		assertTrue(sections().getChildAt(3) instanceof ClassifiedsSection);
		// Child 1 is the News section; its list must hold more than one card, and the first card's
		// title is checked.
		HorizontalListView cards = (HorizontalListView) sections().getChildAt(1).findViewById(R.id.news_section_horizontalListView);
		assertTrue("several cards side by side", cards.getChildCount() > 1);
		assertEquals("Library opening hours extended",
				((TextView) cards.getChildAt(0).findViewById(R.id.news_item_articleTitle)).getText().toString());

		// Leaving for settings and idling 30 s, more than three nine-second turns, must leave the
		// carousel on the same page.
		int at = carousel.getCurrentItem();
		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.SETTINGS_TAB);
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertEquals("paused while the tab is left", at, carousel.getCurrentItem());
		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.HOME_TAB);
		// After coming back, three turns walk the three pages and wrap; for example, from page 2
		// the expected pages are 0, 1, then 2.
		for (int step = 1; step <= 3; step++) {
			nextTurn(carousel);
			assertEquals("three pages, then back to the first", (at + step) % 3, carousel.getCurrentItem());
		}
	}

	@Test
	public void classifiedsShowTheirLogosAndATapOpensThePage() {
		// The strip is read right after start with no wait on the sections, so its three items
		// must already be in place when the tabs start.
		startAsSubscriber();
		ViewGroup strip = (ViewGroup) home().findViewById(R.id.classified_horizontalScrollView_linear);
		assertEquals(3, strip.getChildCount());
		List<ImageView> logos = new ArrayList<>();
		for (int i = 0; i < 3; i++) logos.add((ImageView) strip.getChildAt(i).findViewById(R.id.classifieds_item_image));
		// Logos arrive later than the items, so the test waits until all three have a drawable.
		assertTrue(app.runUntil(() -> logos.stream().allMatch(l -> l.getDrawable() != null), 10000));
		// Each logo carries its title as a view tag under the R.id.title key; the first and third
		// titles are checked.
		assertEquals("Jobs", logos.get(0).getTag(R.id.title));
		assertEquals("Motors", logos.get(2).getTag(R.id.title));

		// The tap must open a web dialog whose title matches the logo's and whose web view holds
		// that classified's page; app.run(300) gives the click time to take effect.
		logos.get(0).performClick();
		app.run(300);
		// Takes the first shown JP_WebDialog, so the get(0) call throws if none was shown.
		JP_WebDialog page = AppDriver.shown(JP_WebDialog.class).get(0);
		assertTrue(page.isShowing());
		assertEquals("Jobs", ((TextView) page.findViewById(R.id.webview_title)).getText().toString());
		assertEquals("http://www.northamptonchronicle.example/jobs", ((WebView) page.findViewById(R.id.webview)).getUrl());
	}

	/** Taps the weather icon as soon as the home screen is made, before any reply can arrive. */
	private static class TapOnCreate implements Application.ActivityLifecycleCallbacks {
		/**
		 * Only HomeScreen instances are tapped; other activities pass through untouched.
		 */
		@Override public void onActivityPostCreated(Activity a, Bundle b) {
			if (a instanceof HomeScreen) a.findViewById(R.id.tab_digital_weatherIcon).performClick();
		}
		@Override public void onActivityCreated(Activity a, Bundle b) {}
		@Override public void onActivityStarted(Activity a) {}
		@Override public void onActivityResumed(Activity a) {}
		@Override public void onActivityPaused(Activity a) {}
		@Override public void onActivityStopped(Activity a) {}
		@Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
		@Override public void onActivityDestroyed(Activity a) {}
	}

	@Test
	public void weatherShowsInTheHeaderAndOpensFiveDays() {
		// Registered before the app starts so that the callback sees the home screen being
		// created.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new TapOnCreate());
		startAsSubscriber();
		// The early tap must only show a wait toast and must not open the weather screen.
		assertEquals("Please wait while the weather loads", ShadowToast.getTextOfLatestToast());
		assertNull(app.find(WeatherActivity.class));
		ImageView icon = (ImageView) home().findViewById(R.id.tab_digital_weatherIcon);
		TextView text = (TextView) home().findViewById(R.id.tab_digital_weatherText);
		// The header text stays empty until the weather reply is applied; it then reads the
		// summary followed by the low and high temperatures.
		assertTrue(app.runUntil(() -> text.length() > 0, 10000));
		assertEquals("Sunny intervals, 4\u00b0C - 11\u00b0C", text.getText().toString());
		assertNotNull(icon.getDrawable());
		assertTrue(icon.getDrawable().getIntrinsicWidth() > 0);

		icon.performClick();
		WeatherActivity weather = app.waitFor(WeatherActivity.class, 5000);
		assertNotNull(weather);
		List<String> days = new ArrayList<>();
		// Walks three boxes with a left and a right slot each, six slots in all, and collects
		// non-empty texts in order. Five days are expected, so one slot must be missing or empty.
		for (int box : new int[] {R.id.weather_box1, R.id.weather_box2, R.id.weather_box3})
			for (int id : new int[] {R.id.weather_forecast_left, R.id.weather_forecast_right}) {
				TextView t = (TextView) weather.findViewById(box).findViewById(id);
				if (t != null && t.length() > 0) days.add(t.getText().toString());
			}
		assertEquals(List.of("Sunny intervals", "Light rain", "Cloudy", "Sunny", "Heavy rain"), days);
	}

	@Test
	public void refreshReloadsEverySectionWithTheProgressBarAndAgainAfterAnHourAway() {
		// Clicking refresh must show the tab host's progress bar at once and replace the section
		// views during the click, so child 1 differs right after while the count stays four.
		startAsSubscriber();
		assertTrue(app.runUntil(this::loaded, 15000));
		View news = sections().getChildAt(1);
		tabs.getRefreshButton().performClick();
		assertEquals(View.VISIBLE, tabs.getProgressBar().getVisibility());
		assertNotSame(news, sections().getChildAt(1));
		assertEquals(4, sections().getChildCount());
		assertTrue(app.runUntil(() -> loaded() && tabs.getProgressBar().getVisibility() != View.VISIBLE, 10000));

		news = sections().getChildAt(1);
		// Fifty minutes away must not reload anything. Another eleven, 61 minutes in all, must
		// show the refresh dialog and replace the sections.
		away(50);
		app.run(300);
		assertSame("not reloaded within the hour", news, sections().getChildAt(1));
		away(11);
		assertTrue(home().getRefreshDialog().isShowing());
		assertNotSame(news, sections().getChildAt(1));
		assertTrue(app.runUntil(() -> loaded() && !home().getRefreshDialog().isShowing(), 10000));
	}

	/** Leaves the tab and comes back after this many minutes of the wall clock HomeScreen reads (moved back in its saved load time). */
	private void away(int minutes) {
		// Switches away, edits the saved load time, then switches back, so the home screen reads
		// the shifted time on its return. For example, 50 minutes moves the stored value back by
		// 3000000 ms; a missing value is read as 0 and becomes negative.
		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.SETTINGS_TAB);
		SharedPreferences prefs = home().getSharedPreferences(HomeScreen.PREFS_NAME, 0);
		prefs.edit().putLong("homeScreenLastModifiedTime", prefs.getLong("homeScreenLastModifiedTime", 0) - minutes * 60000L).commit();
		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.HOME_TAB);
	}

	/** The carousel's and a section's feeds that are not JSON end their spinners; weather XML without its days is passed over. */
	@Test
	public void feedsThatCannotBeReadEndTheirSpinners() throws Exception {
		// Copies the server data, overwrites the top and sport section feeds with HTML and the
		// weather with an empty element, then restarts the server on that copy through the
		// feedserver.data property, which stop() clears.
		java.nio.file.Path data = AppDriver.dataCopy();
		for (String broken : new String[] { "sections/top.json", "sections/sport.json" })
			java.nio.file.Files.writeString(data.resolve(broken), "<html>busy</html>");
		java.nio.file.Files.writeString(data.resolve("weather.xml"), "<weather/>");
		server.stop();
		System.setProperty("feedserver.data", data.toString());
		server = FeedServer.start(8089);
		startAsSubscriber();
		// Child 0 is the carousel and child 2 the sport section, the two feeds made unreadable;
		// both progress bars must reach GONE.
		View carousel = sections().getChildAt(0), sport = sections().getChildAt(2);
		assertTrue(app.runUntil(() -> carousel.findViewById(R.id.news_sections_zero_progressbar).getVisibility() == View.GONE
				&& sport.findViewById(R.id.news_section_progressbar).getVisibility() == View.GONE, 10000));
		// Weather XML without days must leave the header text empty.
		assertEquals("", ((TextView) home().findViewById(R.id.tab_digital_weatherText)).getText().toString());
	}

	@Test
	public void refreshWithoutAccessReloadsNothing() {
		// Starts without printSubscriber, so after three seconds of running, the refresh must
		// neither replace the News section nor leave the progress bar visible.
		tabs = app.startToTabs();
		assertTrue(app.runUntil(this::loaded, 15000));
		View news = sections().getChildAt(1);
		tabs.getRefreshButton().performClick();
		app.run(3000);
		assertSame(news, sections().getChildAt(1));
		assertFalse(tabs.getProgressBar().getVisibility() == View.VISIBLE);
	}
}

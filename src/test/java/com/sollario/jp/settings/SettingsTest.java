/*
 * Exercises the Settings tab for a print subscriber. Before each test the feed server starts,
 * AppDriver.printSubscriber registers the user, the app launches to the tab host, start-up's
 * AlertDialog is awaited, and Settings is selected. tap, answer and feedback click Settings views
 * on the current tab activity, then run the looper or read back the resulting dialog or intent.
 * The text-size tests open JP_ArticleSize and drive its SeekBar with synthetic touches. They
 * compare three forms of one value: the label percentage, the sample's size in scaled pixels and
 * the savedTextSize preference.
 */
package com.sollario.jp.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.jp.AppDriver;
import com.sollario.jp.JP_Application;
import com.sollario.jp.tabbar.JP_TabHostActivity;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import server.FeedServer;

/** The Settings tab, opened by a print subscriber: clear data, web pages, feedback, article text size. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private FeedServer server;
	private final AppDriver app = new AppDriver();
	private JP_TabHostActivity tabs;
	/**
	 * The Robolectric application is the app's own JP_Application, so its cache dir, preferences
	 * and feed values are read directly.
	 */
	private final JP_Application application = (JP_Application) RuntimeEnvironment.getApplication();

	@Before
	public void start() {
		server = FeedServer.start(8089);
		AppDriver.printSubscriber(server);
		tabs = app.startToTabs();
		// Settings is selected only after an AlertDialog has shown, within 10 s, so start-up has
		// finished first.
		assertTrue(app.runUntil(() -> !AppDriver.shown(AlertDialog.class).isEmpty(), 10000));
		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.SETTINGS_TAB);
		app.run(300);
	}

	/** Taps a view of the Settings tab. */
	private void tap(String id) {
		AppDriver.byName(tabs.getCurrentActivity().getWindow().getDecorView(), id).performClick();
		// 300 ms of run time lets work posted by the click, such as a dialog or a started
		// activity, take effect before the caller checks.
		app.run(300);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void clearDataAsksAndYesDeletesTheCachedEditionAndFeeds() {
		// Reader is opened so that the latest edition downloads to the cache dir as its
		// editionguid plus .pdf; the wait allows up to 20 s.
		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.READER_TAB);
		File cache = application.getCacheDir();
		File edition = new File(cache, application.getLatestEdition().editionguid + ".pdf");
		assertTrue(app.runUntil(edition::exists, 20000));
		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.SETTINGS_TAB);
		// No comes before Yes: the edition must survive the negative answer before the positive
		// one removes it.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(edition.exists());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(edition.exists());
		// Yes empties the whole cache directory, the feeds included, not just the edition file.
		assertEquals(0, cache.list().length);
	}

	/** Taps Clear cached data and answers the question with this button. */
	private void answer(int button) {
		tap("storage_button");
		AlertDialog ask = (AlertDialog) AppDriver.dialog();
		assertEquals("Are you sure you want to delete all application cached data?", shadowOf(ask).getMessage().toString());
		ask.getButton(button).performClick();
		app.run(300);
		assertFalse(ask.isShowing());
	}

	@Test
	public void printSubscribersSeeNoSubscriptionSection() {
		assertEquals(View.GONE, AppDriver.byName(tabs.getCurrentActivity().getWindow().getDecorView(), "subscribe_container").getVisibility());
	}

	@Test
	public void termsAndCookiesOpenTheFeedPagesInTheWebDialog() {
		tap("terms_button");
		assertWebDialog("T&C's", "http://www.northamptonchronicle.example/privacy");
		AppDriver.dialog().dismiss();
		tap("cookies_button");
		assertWebDialog("Cookie Policy", "http://www.northamptonchronicle.example/cookies");
		AppDriver.dialog().dismiss();
		// Offline, the same button shows a toast instead of a dialog, so the dialog
		// AppDriver.dialog() then returns is not showing.
		AppDriver.offline();
		tap("terms_button");
		assertEquals("Links are not available in offline mode", ShadowToast.getTextOfLatestToast());
		assertFalse(AppDriver.dialog().isShowing());
	}

	private void assertWebDialog(String title, String url) {
		JP_WebDialog web = (JP_WebDialog) AppDriver.dialog();
		assertTrue(web.isShowing());
		assertEquals(title, ((TextView) AppDriver.byName(web.getWindow().getDecorView(), "webview_title")).getText().toString());
		// The URL is read from the WebView shadow's last load request, so no page has to load for
		// the check.
		assertEquals(url, shadowOf((WebView) AppDriver.byName(web.getWindow().getDecorView(), "webview")).getLastLoadedUrl());
	}

	@Test
	public void feedbackWritesToTheFeedAddressOrTheDefault() {
		Intent mail = feedback();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "letters@northamptonchronicle.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[] { "digital@northamptonchronicle.example" }, mail.getStringArrayExtra(Intent.EXTRA_CC));
		assertEquals("Northampton Chronicle app feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(application.getFeedbackEmailBody(), mail.getStringExtra(Intent.EXTRA_TEXT));
		// A feedbackEmail of the literal text "null" is handled like an empty one: both fall back
		// to the default address.
		application.getJsonVals().feedbackEmail = "null";
		assertArrayEquals(new String[] { "feedback@northamptonchronicle.example" }, feedback().getStringArrayExtra(Intent.EXTRA_EMAIL));
		application.getJsonVals().feedbackEmail = "";
		assertArrayEquals(new String[] { "feedback@northamptonchronicle.example" }, feedback().getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	private Intent feedback() {
		AppDriver.byName(tabs.getCurrentActivity().getWindow().getDecorView(), "feedback_button").performClick();
		// The click starts a send intent rather than a dialog, so it is taken from the
		// application's started-activity queue without running the looper.
		return shadowOf(application).getNextStartedActivity();
	}

	@Test
	public void articleTextSizeIsShownSavedUsedByArticlesAndReset() {
		JP_ArticleSize screen = openTextSize();
		// The sample starts at 16 sp, the same value that reset later stores as savedTextSize.
		assertEquals(16f, sample(screen), 0.01);
		// The first touch drags from step 5 to 0 and the second from 0 to 14. The labels fit 75%
		// plus 5% a step: step 0 gives 75%, step 5 gives 100% and step 14 gives 145%.
		touch(screen, 5, 0);
		assertEquals("Size: 75%", view(screen, "article_textsize_size").getText().toString());
		touch(screen, 0, 14);
		assertEquals("Size: 145%", view(screen, "article_textsize_size").getText().toString());
		assertEquals(25f, sample(screen), 0.01);
		view(screen, "article_textsize_close").performClick();
		assertTrue(screen.isFinishing());
		// Closing finishes the screen and stores the size in sp, 25, under savedTextSize in
		// SavedPrefsFile.
		assertEquals(25, saved());

		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.HOME_TAB);
		View home = tabs.getCurrentActivity().getWindow().getDecorView();
		ViewPager carousel = (ViewPager) AppDriver.byName(home, "news_sections_zero_viewPager");
		assertTrue(app.runUntil(() -> carousel.getChildCount() > 0, 10000));
		// The carousel child whose left edge equals the pager's scroll position is the page on
		// screen, and clicking it opens an article in the Home tab.
		for (int i = 0; i < carousel.getChildCount(); i++) if (carousel.getChildAt(i).getLeft() == carousel.getScrollX()) carousel.getChildAt(i).performClick();
		assertTrue(app.runUntil(() -> AppDriver.byName(home, "flowTextView") != null, 5000));
		// flowTextView keeps its paint in a field named paint, read by reflection. Dividing by
		// scaledDensity turns its pixel size back into sp.
		TextPaint body = ReflectionHelpers.getField(AppDriver.byName(home, "flowTextView"), "paint");
		assertEquals(25f, body.getTextSize() / home.getResources().getDisplayMetrics().scaledDensity, 0.01);

		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.SETTINGS_TAB);
		screen = openTextSize();
		assertEquals(25f, sample(screen), 0.01);
		// Reopening restores the slider to step 14 from the saved progress. Reset then returns to
		// 100% and stores 16.
		assertEquals(14, ((SeekBar) AppDriver.byName(screen.getWindow().getDecorView(), "settings_seekbar")).getProgress());
		view(screen, "article_textsize_reset").performClick();
		assertEquals("Size: 100%", view(screen, "article_textsize_size").getText().toString());
		assertEquals(16, saved());
	}

	@Test
	public void aTouchThatDoesNotMoveTheSliderKeepsTheSize() {
		JP_ArticleSize screen = openTextSize();
		// Down and up at step 5, the default position, changes nothing. The size stays 16 while
		// progressBar records 5.
		touch(screen, 5, 5);
		assertEquals(16, saved());
		assertEquals(5, application.getSharedPreferences("SavedPrefsFile", 0).getInt("progressBar", -1));
	}

	private JP_ArticleSize openTextSize() {
		int before = app.screens.size();
		tap("article_options_button");
		// app.current may still be the earlier, finished JP_ArticleSize, so a new entry in screens
		// is also required to prove a fresh one opened.
		assertTrue(app.runUntil(() -> app.current instanceof JP_ArticleSize && app.screens.size() > before, 5000));
		return (JP_ArticleSize) app.current;
	}

	private static TextView view(JP_ArticleSize screen, String id) {
		return (TextView) AppDriver.byName(screen.getWindow().getDecorView(), id);
	}

	private static float sample(JP_ArticleSize screen) {
		TextView sample = view(screen, "article_textsize_body");
		return sample.getTextSize() / sample.getResources().getDisplayMetrics().scaledDensity;
	}

	private int saved() {
		return application.getSharedPreferences("SavedPrefsFile", 0).getInt("savedTextSize", -1);
	}

	/** A finger put on the slider at step from, moved to step to, and lifted. */
	private void touch(JP_ArticleSize screen, int from, int to) {
		SeekBar slider = (SeekBar) AppDriver.byName(screen.getWindow().getDecorView(), "settings_seekbar");
		int[] at = new int[2];
		slider.getLocationInWindow(at);
		// w is the track width between the paddings. Step k sits at the slider's window x plus
		// paddingLeft plus w*k/max, and y is the slider's vertical centre.
		float w = slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight(), y = at[1] + slider.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 3; i++) {
			float x = at[0] + slider.getPaddingLeft() + w * (i == 0 ? from : to) / slider.getMax();
			// The three events share one down time and are 50 ms apart. Each is recycled after
			// dispatch because obtain takes it from a pool.
			MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], x, y, 0);
			screen.dispatchTouchEvent(e);
			e.recycle();
		}
	}
}

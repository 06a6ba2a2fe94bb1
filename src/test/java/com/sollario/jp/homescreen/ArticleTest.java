/*
 * Opens articles from the home tab of the app, running against the local feed server, and checks
 * what the article carousel shows and does: body text, images, text size, swiping between
 * articles, links, sharing, the photo gallery, the video player and the interstitial advert. Each
 * test starts from a fresh tab host with the recorded Facebook shares and Twitter posts cleared.
 * Most tests begin with openFromCarousel and then showArticle. The helpers find the visible
 * article page by its position in the pager and read views by resource name. Reflection reads the
 * text view's private text, height and paint.
 */
package com.sollario.jp.homescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import com.facebook.FacebookWrapper;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.flowtext.FlowTextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.sollario.jp.AppDriver;
import com.sollario.jp.components.HorizontalListView;
import com.sollario.jp.homescreen.media.ImageGalleryMod;
import com.sollario.jp.homescreen.media.VideoPlayer;
import com.sollario.jp.settings.JP_ArticleSize;
import com.sollario.jp.settings.JP_WebDialog;
import com.sollario.jp.tabbar.JP_TabHostActivity;
import com.twitter.android.TwitterWrapper;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import server.FeedServer;

/** Articles opened from the home tab: reading, links, sharing, photo gallery, video and the interstitial advert. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
	/**
	 * Headlines of articles 1 and 2 of Top Stories; swiping forward from the first reaches the
	 * second.
	 */
	private static final String BYPASS = "Town centre bypass gets the go-ahead", MARKET = "Christmas market returns to Market Square";
	private static final String SITE = "http://www.northamptonchronicle.example/";
	private FeedServer server;
	private final AppDriver app = new AppDriver();
	private JP_TabHostActivity tabs;
	private HomeScreen home;

	@Before
	public void start() {
		server = FeedServer.start(8089);
		FacebookWrapper.SHARED.clear();
		TwitterWrapper.POSTS.clear();
		AppDriver.printSubscriber(server);
		tabs = app.startToTabs();
		home = (HomeScreen) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.HOME_TAB);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void readsAnArticleSwipesRoundItsSectionAndChangesTheTextSize() {
		// Stored before the article opens, so the body starts at 18 instead of the default 16 seen
		// in the next test.
		home.getSharedPreferences("SavedPrefsFile", 0).edit().putInt("savedTextSize", 18).commit(); // as Settings saves it
		openFromCarousel();
		assertEquals(1, home.getViewFlipper().getDisplayedChild());
		assertEquals("Top Stories", text(home.articleCarousel, "article_carousel_titleText"));
		showArticle(BYPASS);
		assertEquals("Article 1 of 3", xOfY());
		// The body text is read from the text view's private "text" field by reflection.
		String body = ReflectionHelpers.getField(body(), "text").toString();
		assertTrue(body, body.startsWith("Councillors have approved") && body.contains("Work is due to start in the spring."));
		assertTrue(text(page(), "flow_date").contains("27 November 2014"));
		assertEquals("Town centre bypass gets the go-ahead (picture)", text(page(), "flow_image_caption"));
		assertEquals("Sarah Collins", text(page(), "flow_author"));
		View second = AppDriver.byName(page(), "flow_second_image");
		// Both images count as loaded once their ImageViews hold a drawable.
		assertTrue(app.runUntil(() -> drawn(page(), "flow_image") && ((ImageView) second).getDrawable() != null, 5000));
		assertTrue(((View) second.getParent()).isShown());
		int textBottom = ReflectionHelpers.getField(body(), "textHeight");
		assertTrue(textBottom > page().getHeight() && body().getHeight() >= textBottom); // runs on below the first screen, scrolled to

		assertEquals(18, size(body()), 0);
		tap(page(), "flow_share_plus");
		// Each plus or minus tap moves the size by one: 18, then 19, then back to 18 and 17.
		assertEquals(19, size(body()), 0);
		tap(page(), "flow_share_minus");
		tap(page(), "flow_share_minus");
		assertEquals(17, size(body()), 0);
		swipe(true); // builds the article after the next one too
		assertEquals(MARKET, headline());
		swipe(false);
		// The neighbouring article keeps the 17 set before the swipe.
		assertEquals(17, size(body()), 0);
		tap(page(), "flow_share_plus");
		assertEquals("one step from this page's own size", 18, size(body()), 0);

		// Swiping back from article 1 wraps round to article 3, and forward from 3 wraps to 1.
		swipe(false);
		assertEquals("Article 3 of 3", xOfY());
		assertEquals("Hospital opens new children's ward", headline());
		swipe(true);
		assertEquals("Article 1 of 3", xOfY());
		assertEquals(BYPASS, headline());

		home.backContainer.performClick();
		app.run(300);
		// Back returns the flipper to child 0, the home lists.
		assertEquals(0, home.getViewFlipper().getDisplayedChild());

		// From a plain section that shows no images and no sharing.
		HorizontalListView sport = sectionList("Sport");
		sport.performItemClick(sport.getChildAt(0), 0, 0);
		assertTrue(app.runUntil(() -> page() != null && "Cobblers win derby in stoppage time".equals(headline()), 5000));
		assertEquals("Sport", text(home.articleCarousel, "article_carousel_titleText"));
		assertEquals("Article 1 of 3", xOfY());
		assertNull(AppDriver.byName(page(), "flow_second_image"));
		// The Facebook button is kept in the layout but INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, AppDriver.byName(page(), "flow_share_fb").getVisibility());
	}

	@Test
	public void aSizeChangedInSettingsAppliesToTheOpenArticle() {
		openFromCarousel();
		// Without a saved preference the body starts at 16.
		assertEquals(16, size(body()), 0);
		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.SETTINGS_TAB);
		app.run(500);
		tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.SETTINGS_TAB).findViewById(com.sollario.jpbase.R.id.article_options_button).performClick();
		JP_ArticleSize sizes = app.waitFor(JP_ArticleSize.class, 2000);
		SeekBar bar = (SeekBar) sizes.findViewById(com.sollario.jpbase.R.id.settings_seekbar);
		bar.setProgress(bar.getMax());
		// setProgress does not call onStopTrackingTouch, so it is called here by hand, as a finger
		// release would.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		app.click("article_textsize_close");
		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.HOME_TAB);
		// The seek bar at its maximum gives a text size of 25 once the home tab is shown again.
		assertTrue(app.runUntil(() -> page() != null && size(body()) == 25, 5000));
	}

	@Test
	public void bodyRelatedAndAuthorLinksOpenTheWebDialogMailOrAudio() {
		openFromCarousel();
		showArticle(BYPASS);
		List<Intent> started = new ArrayList<>();
		// Collects every intent that the link taps in the body start.
		tapEveryLink(body(), started);
		assertTrue(webDialogs().contains(SITE + "bypass"));
		assertTrue(started.stream().anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction()) && "mailto:newsdesk@northamptonchronicle.example?subject=Bypass".equals(i.getDataString())));
		assertTrue(started.stream().anyMatch(i -> (SITE + "audio/bypass-debate.mp3").equals(i.getDataString()) && "audio/*".equals(i.getType())));

		ViewGroup related = (ViewGroup) AppDriver.byName(page(), "flow_text_related_container");
		assertEquals(2, related.getChildCount());
		tap(related.getChildAt(0), "text_item_tv");
		assertTrue(webDialogs().contains(SITE + "top/11"));
		// The expected title is its first 30 characters followed by three dots.
		assertEquals("Bypass: what the route means f...", text(AppDriver.dialog().getWindow().getDecorView(), "webview_title"));

		AppDriver.byName(page(), "flow_author").performClick();
		// Tapping the author starts a send-mail intent, taken from the application's queue of
		// started activities.
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("sarah.collins@northamptonchronicle.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		AppDriver.offline();
		int shown = webDialogs().size();
		tap(related.getChildAt(1), "text_item_tv");
		// Offline, the second related link opens no new web dialog and shows a toast instead.
		assertEquals(shown, webDialogs().size());
		assertEquals("Links are not available in offline mode", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesByMailTwitterAndFacebookButNotOffline() throws Exception {
		openFromCarousel();
		showArticle(BYPASS);
		AppDriver.byName(page(), "flow_share_mail").performClick();
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(BYPASS, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// The mail text carries the opening of the body and the article's web address.
		assertTrue(text, text.contains("Councillors have approved the long-awaited bypass") && text.contains(SITE + "top/1"));

		AppDriver.byName(page(), "flow_share_twitter").performClick();
		assertTrue(app.runUntil(() -> !TwitterWrapper.POSTS.isEmpty(), 5000));
		String post = TwitterWrapper.POSTS.get(0), prefix = "From the Northampton Chronicle Android app: ";
		assertTrue(post, post.startsWith(prefix + "http://bit.ly/"));
		HttpURLConnection shortLink = (HttpURLConnection) new URL(post.substring(prefix.length())).openConnection();
		// With redirects off, the response to the short link keeps its Location header for
		// comparison with the article address; this is a real HTTP request from the test.
		shortLink.setInstanceFollowRedirects(false);
		assertEquals(SITE + "top/1", shortLink.getHeaderField("Location"));

		AppDriver.byName(page(), "flow_share_fb").performClick();
		Bundle fb = FacebookWrapper.SHARED.get(0);
		assertEquals(SITE + "top/1", fb.getString("link"));
		// The shared picture is the thumbnail from the local server at 120 by 90.
		assertEquals("http://127.0.0.1:8089/img/top/1_thumb.png?w=120&h=90", fb.getString("picture"));
		assertEquals(BYPASS, fb.getString("name"));
		assertEquals("<p>Councillors have approved the long-awaited bypass around the town centre.</p>", fb.getString("caption"));

		AppDriver.offline();
		tap(page(), "flow_share_fb");
		assertEquals("Sharing not available in offline mode", ShadowToast.getTextOfLatestToast());
		// Reset so the next assertion can only see the toast from the Twitter tap.
		ShadowToast.reset();
		tap(page(), "flow_share_twitter");
		// The Twitter path is given a second of app time before its toast is checked.
		app.run(1000);
		assertEquals("Sharing not available in offline mode", ShadowToast.getTextOfLatestToast());
		// Both counts stay at the single online share each.
		assertEquals(1, FacebookWrapper.SHARED.size());
		assertEquals(1, TwitterWrapper.POSTS.size());
	}

	@Test
	public void galleryShowsEveryImageWithItsCaption() {
		openFromCarousel();
		showArticle(BYPASS);
		AppDriver.byName(page(), "flow_gallery").performClick();
		ImageGalleryMod gallery = app.waitFor(ImageGalleryMod.class, 5000);
		List<String> images = Arrays.asList("top/1_gallery1.png?w=800&h=600", "top/1_gallery2.png?w=800&h=600", "top/1_gallery3.png?w=800&h=600");
		// Each image name gets the local server's image base.
		images.replaceAll(s -> "http://127.0.0.1:8089/img/" + s);
		assertEquals(images, gallery.getIntent().getStringArrayListExtra("PicLinks"));
		ViewGroup pager = (ViewGroup) gallery.findViewById(com.sollario.jpbase.R.id.imageGallery_viewPager);
		// Waits until every image has a pager page whose progress bar is gone.
		assertTrue(app.runUntil(() -> loaded(pager, images), 5000));
		AppDriver.assertGallery(gallery, "1 of 3", "The planned route from the north", false, true);
		app.click("galFwdBtn");
		AppDriver.assertGallery(gallery, "2 of 3", "", true, true); // this image has no alt text
		app.click("galFwdBtn");
		AppDriver.assertGallery(gallery, "3 of 3", "Traffic on Bridge Street", true, false);
		app.click("galRwdBtn");
		AppDriver.assertGallery(gallery, "2 of 3", "", true, true); // this image has no alt text
	}

	@Test
	public void twoImageGalleryShowsTheOtherArrowAtEachEnd() {
		openFromCarousel();
		showArticle(MARKET);
		AppDriver.byName(page(), "flow_gallery").performClick();
		ImageGalleryMod gallery = app.waitFor(ImageGalleryMod.class, 5000);
		AppDriver.assertGallery(gallery, "1 of 2", "Stalls going up on Thursday", false, true);
		app.click("galFwdBtn");
		AppDriver.assertGallery(gallery, "2 of 2", "The lantern parade last year", true, false);
		app.click("galRwdBtn");
		AppDriver.assertGallery(gallery, "1 of 2", "Stalls going up on Thursday", false, true);
	}

	@Test
	public void playIconPlaysTheVideoTheFeedServerNamesAndClosesAtTheEnd() {
		openFromCarousel();
		showArticle(BYPASS);
		AppDriver.byName(page(), "flow_playImage").performClick();
		VideoPlayer player = app.waitFor(VideoPlayer.class, 5000);
		VideoView video = (VideoView) player.findViewById(com.sollario.jpbase.R.id.player);
		assertTrue(app.runUntil(() -> shadowOf(video).getVideoURIString() != null, 5000));
		assertEquals("http://127.0.0.1:8089/media/nc-vid-1001.mp4", shadowOf(video).getVideoURIString());
		ViewGroup controls = (ViewGroup) player.findViewById(com.sollario.jpbase.R.id.player_controls_container);
		assertNotNull(AppDriver.byName(controls, "pause"));
		assertNotNull(AppDriver.byName(controls, "mediacontroller_progress"));
		AppDriver.byName(controls, "pause").performClick();
		assertFalse(video.isPlaying());
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(player);
		// The paused video stays paused across the activity's pause and resume.
		assertFalse("paused by the user, it stays paused in the background", video.isPlaying());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(player);
		assertFalse(video.isPlaying());
		// Calling the completion listener stands in for the video reaching its end, which makes
		// the player finish.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
	}

	@Test
	public void advertOpensAfterCountPagesAndTheCountStartsAgainOnClose() {
		openFromCarousel();
		home.articleCarousel.resetCount(); // the count is static: start as a fresh app would
		tap(home.articleCarousel, "article_carousel_nextPageButton");
		tap(home.articleCarousel, "article_carousel_nextPageButton");
		// Two next-page taps open no advert; the third does.
		assertNull(app.find(Interstitial.class));
		tap(home.articleCarousel, "article_carousel_nextPageButton");
		Interstitial ad = app.waitFor(Interstitial.class, 2000);
		assertNotNull(ad);
		WebView web = (WebView) ad.findViewById(com.sollario.jpbase.R.id.inter_webview);
		assertTrue(app.runUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 2000));
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("interstitial_port.png"));
		app.click("inter_exit");
		assertTrue(ad.isFinishing());
		// Passes the advert's result to the home screen, after which the count starts again from
		// zero.
		shadowOf(home).receiveResult(ad.getIntent(), shadowOf(ad).getResultCode(), null);

		tap(home.articleCarousel, "article_carousel_nextPageButton");
		tap(home.articleCarousel, "article_carousel_nextPageButton");
		// Two taps after the restart still find only the old, finished advert; the third starts a
		// new one.
		assertEquals(ad, app.find(Interstitial.class));
		tap(home.articleCarousel, "article_carousel_nextPageButton");
		assertTrue(app.find(Interstitial.class) != ad);
	}

	// ---- helpers

	private void openFromCarousel() {
		ViewPager picks = (ViewPager) AppDriver.byName(home.getWindow().getDecorView(), "news_sections_zero_viewPager");
		// Waits for the pager to have an adapter and a laid-out current page.
		assertTrue(app.runUntil(() -> picks.getAdapter() != null && current(picks) != null, 10000));
		View pick = current(picks);
		String headline = text(pick, "news_item_zero_articleHeadline");
		pick.performClick();
		// The article is open once the carousel exists and its page shows the headline that was
		// tapped.
		assertTrue(app.runUntil(() -> home.articleCarousel != null && page() != null && headline.equals(headline()), 5000));
	}

	private void showArticle(String headline) {
		// At most three next-page taps; with three articles wrapping round, that reaches any of
		// them, and the assertion fails otherwise.
		for (int i = 0; i < 3 && !headline.equals(headline()); i++) tap(home.articleCarousel, "article_carousel_nextPageButton");
		assertEquals(headline, headline());
	}

	private HorizontalListView sectionList(String title) {
		for (View v : all(home.getWindow().getDecorView(), "news_section_horizontalListView")) {
			// The section view holding the header text is the list's grandparent; no match returns
			// null.
			View section = (View) v.getParent().getParent();
			if (title.equals(text(section, "news_section_headerText"))) return (HorizontalListView) v;
		}
		return null;
	}

	/** The page the pager shows. */
	private static View current(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View c = pager.getChildAt(i);
			// The current page is the child whose left edge is item times width: item 2 of a
			// 480-pixel pager has left 960. A width of 0 before layout gives null.
			if (pager.getWidth() > 0 && c.getLeft() == pager.getCurrentItem() * pager.getWidth()) return c;
		}
		return null;
	}

	private View page() {
		// Null until the carousel exists, which the waiting conditions depend on.
		return home.articleCarousel == null ? null : current((ViewPager) AppDriver.byName(home.articleCarousel, "article_carousel_viewPager"));
	}

	private FlowTextView body() {
		return (FlowTextView) AppDriver.byName(page(), "flowTextView");
	}

	private String headline() {
		return page() == null ? null : text(page(), "flow_headline");
	}

	private String xOfY() {
		return text(home.articleCarousel, "article_carousel_xOfYText");
	}

	private static float size(FlowTextView body) {
		// The size is read from the text view's private paint.
		return ((TextPaint) ReflectionHelpers.getField(body, "paint")).getTextSize();
	}

	private static String text(View root, String id) {
		return ((TextView) AppDriver.byName(root, id)).getText().toString();
	}

	private static boolean drawn(View root, String id) {
		return ((ImageView) AppDriver.byName(root, id)).getDrawable() != null;
	}

	private void tap(View root, String id) {
		AppDriver.byName(root, id).performClick();
		// Each tap is followed by 300 ms of app time so the screen can update.
		app.run(300);
	}

	/** A finger drag across the article pager, to the next article or back. */
	private void swipe(boolean toNext) {
		ViewPager pager = (ViewPager) AppDriver.byName(home.articleCarousel, "article_carousel_viewPager");
		long t = SystemClock.uptimeMillis();
		// A forward swipe runs at mid height from 90% to 10% of the width, and a backward swipe
		// the other way.
		float y = pager.getHeight() / 2f, from = pager.getWidth() * (toNext ? 0.9f : 0.1f), to = pager.getWidth() * (toNext ? 0.1f : 0.9f);
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		// Ten moves 10 ms apart, each a tenth of the way: on a 480-pixel pager, x goes from 432
		// through 393.6 to 48, then lifts at 110 ms.
		for (int i = 1; i <= 10; i++) pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, y, 0));
		app.run(500);
	}

	/** Taps the start of every link run in the body text, keeping the intents each tap starts. */
	private static void tapEveryLink(FlowTextView body, List<Intent> started) {
		// Probes the body on a 4-pixel grid, treating a point as part of a link when the
		// ACTION_DOWN there is consumed.
		int step = 4;
		boolean[] above = new boolean[body.getWidth() / step + 1];
		for (int y = 0; y < body.getHeight(); y += step) {
			boolean[] row = new boolean[above.length];
			for (int x = 0; x < body.getWidth(); x += step) {
				row[x / step] = touch(body, MotionEvent.ACTION_DOWN, x, y);
				// Only the first point of each run is tapped, with no linked point to its left or
				// above; a link spanning x 40 to 120 on rows 200 to 216 is tapped once, at (40,
				// 200).
				if (row[x / step] && !above[x / step] && (x == 0 || !row[x / step - 1])) {
					touch(body, MotionEvent.ACTION_UP, x, y);
					// Drains every intent the tap started, so later taps' intents are not mixed up
					// with this one's.
					for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) started.add(i);
				} else {
					// Other points are cancelled so that their down never completes as a click.
					touch(body, MotionEvent.ACTION_CANCEL, x, y);
				}
			}
			above = row;
		}
	}

	private static boolean touch(View v, int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		return v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** The pages the web dialogs shown so far opened. */
	private static List<String> webDialogs() {
		List<String> urls = new ArrayList<>();
		// Each web dialog contributes the address its WebView last loaded.
		for (JP_WebDialog d : AppDriver.shown(JP_WebDialog.class)) urls.add(shadowOf((WebView) d.findViewById(com.sollario.jpbase.R.id.webview)).getLastLoadedUrl());
		return urls;
	}

	private static boolean loaded(ViewGroup pager, List<String> images) {
		int done = 0;
		for (int i = 0; i < pager.getChildCount(); i++) {
			View p = pager.getChildAt(i);
			// A page counts when its tag is one of the image addresses and its progress bar is
			// GONE.
			if (images.contains(p.getTag()) && AppDriver.byName(p, "imageGalleryProgressBar").getVisibility() == View.GONE) done++;
		}
		return done == images.size();
	}

	private static List<View> all(View root, String id) {
		List<View> out = new ArrayList<>();
		// Resolves the id name in the app's package and collects every matching view, the root
		// before its children, depth first.
		if (root.getId() == root.getResources().getIdentifier(id, "id", root.getContext().getPackageName())) out.add(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), id));
		return out;
	}
}

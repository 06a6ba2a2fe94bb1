/*
 * Launches gallery activities with two images served by the feed server and their captions, passed
 * in the PicLinks and PicCaps extras. opens() checks the manifest theme and the action bar, then
 * waits for the first page to load. It then uses AppDriver.click and assertGallery to step forward
 * to the last image and back. loaded() tells the flipper gallery from the pager gallery by the
 * type of page. A separate test launches the plain and the ABS gallery without image lists.
 */
package com.sollario.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.actionbarsherlock.app.SherlockActivity;
import com.sollario.jp.AppDriver;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.FeedServer;

/** Both ActionBarSherlock galleries open under the Sherlock theme with their images and captions, and step to the last image and back, with the other arrow shown at each end. */
@RunWith(RobolectricTestRunner.class)
public class ImageGalleryABSTest {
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

	private void opens(Class<? extends SherlockActivity> gallery, String imageHolderId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), gallery)
				.putStringArrayListExtra("PicLinks", new ArrayList<>(Arrays.asList("http://127.0.0.1:8089/img/market.png", "http://127.0.0.1:8089/img/parade.png")))
				.putStringArrayListExtra("PicCaps", new ArrayList<>(Arrays.asList("Stalls on the square", "The lantern parade")));
		// The theme is read from the activity's manifest entry, resolved through the package
		// manager before launch.
		assertEquals(R.style.Theme_Sherlock, RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).theme);
		SherlockActivity screen = (SherlockActivity) app.launch(intent);
		assertNotNull(screen.getSupportActionBar());
		ViewGroup holder = (ViewGroup) AppDriver.byName(screen.getWindow().getDecorView(), imageHolderId);
		// The gallery's class name is the failure message, so a timeout names which of the two
		// galleries did not load.
		assertTrue(gallery.getSimpleName(), app.runUntil(() -> loaded(holder.getChildAt(0)), 10000));
		// The arguments are the counter, the caption, and whether the back and forward arrows
		// show. At the first image only forward shows; at the last only back.
		AppDriver.assertGallery(screen, "1 of 2", "Stalls on the square", false, true);
		app.click("galFwdBtn");
		AppDriver.assertGallery(screen, "2 of 2", "The lantern parade", true, false);
		app.click("galRwdBtn");
		AppDriver.assertGallery(screen, "1 of 2", "Stalls on the square", false, true);
	}

	/** The first page shows its image: the flipper's view has switched from its spinner, the pager's spinner is gone. */
	private static boolean loaded(View page) {
		// A CustomGalleryView shows its spinner first, so child 1 means the image is in. A page
		// whose first child is one is checked through it, and any other page is a pager page
		// judged by its progress bar.
		if (page instanceof CustomGalleryView) return ((CustomGalleryView) page).getDisplayedChild() == 1;
		if (page instanceof ViewGroup && ((ViewGroup) page).getChildAt(0) instanceof CustomGalleryView) return loaded(((ViewGroup) page).getChildAt(0));
		return AppDriver.byName(page, "imageGalleryProgressBar").getVisibility() == View.GONE;
	}

	/** Without extras a gallery stays open and takes a touch; with extras but no image list it closes. */
	@Test
	public void aGalleryWithoutImagesTakesTouchesOrCloses() {
		for (Class<? extends Activity> gallery : Arrays.asList(ImageGallery.class, ImageGalleryABS.class)) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), gallery);
			Activity bare = app.launch(intent);
			// Without extras the activity stays open and returns false for the down event. An
			// empty PicCaps list without PicLinks makes it finish at launch.
			assertFalse(gallery.getSimpleName(), bare.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
			assertTrue(gallery.getSimpleName(), app.launch(intent.putExtra("PicCaps", new ArrayList<String>())).isFinishing());
		}
	}

	@Test
	public void galleriesShowImagesAndCaptions() throws Exception {
		opens(ImageGalleryABS.class, "imageGallery_viewFlipper");
		opens(ImageGalleryViewPagerABS.class, "imageGallery_viewPager");
	}
}

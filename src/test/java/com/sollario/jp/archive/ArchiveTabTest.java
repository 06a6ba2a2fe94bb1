/*
 * Opens the Archive tab as a print subscriber against the local feed server. The tests check the
 * tab's two views of the edition list, refresh, opening an edition in the Paper tab, the offline
 * case and the supplements picker. Every test calls openArchive first: it starts the app to the
 * tab host, switches to the archive tab and waits for a title. After that, view() and title() find
 * views in that tab's window. assertOpened judges an opening by waiting for the reader tab to be
 * current, for its PDF view to hold a document and for the edition's PDF to be cached. Tests that
 * change data edit a copy of stubs/data and restart the server on it.
 */
package com.sollario.jp.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.jp.AppDriver;
import com.sollario.jp.JP_Application;
import com.sollario.jp.tabbar.JP_TabHostActivity;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import pdftron.PDF.PDFViewCtrl;
import server.FeedServer;

/** The Archive tab: the feed server's editions as covers and as a dated list, opening one in the Paper tab, supplements. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTabTest {
	/**
	 * Edition GUIDs from editions.xml, newest first; SUPPLEMENT is a supplement of LATEST.
	 */
	private static final String LATEST = "0c141127-1e2d-4a5b-9c00-000000000001", SUPPLEMENT = "0c141127-1e2d-4a5b-9c00-000000000101",
			SECOND = "0c141120-1e2d-4a5b-9c00-000000000002", OLDEST = "0c141113-1e2d-4a5b-9c00-000000000003";
	private FeedServer server;
	private final AppDriver app = new AppDriver();
	private JP_TabHostActivity tabs;
	private JP_ArchiveTab archive;

	@Before
	public void start() {
		server = FeedServer.start(8089);
	}

	@After
	public void stop() {
		if (server != null) server.stop();
		System.clearProperty("feedserver.data");
	}

	@Test
	public void editionsShowAsCoversAndAsADatedListAndRefreshLoadsANewOne() throws Exception {
		Path data = AppDriver.dataCopy();
		Path feed = data.resolve("feed.json");
		// With BannerKindle set to null in the feed, the archive shows no advert container, which
		// is checked further down.
		Files.writeString(feed, Files.readString(feed).replaceFirst("\"BannerKindle\": \"[^\"]*\"", "\"BannerKindle\": null")); // no archive advert
		server.stop();
		System.setProperty("feedserver.data", data.toString());
		server = FeedServer.start(8089);
		openArchive();
		AdapterView<?> covers = (AdapterView<?>) view("archive_coverflow");
		// Three covers, newest first, with supplements grouped; the title shows the selected
		// edition's date.
		assertEquals(3, covers.getCount());
		assertEquals("Thursday, 27 November 2014", title());
		// The first cover's image must load within 5 s, at an intrinsic size of 210x300.
		assertTrue(app.runUntil(() -> {
			Drawable cover = ((ImageView) covers.getChildAt(0)).getDrawable();
			return cover != null && cover.getIntrinsicWidth() == 210 && cover.getIntrinsicHeight() == 300;
		}, 5000));
		covers.setSelection(1);
		// Selecting the second cover changes the title to that edition's date.
		assertTrue(app.runUntil(() -> title().equals("Thursday, 20 November 2014"), 2000));
		// In list mode the flipper shows child 1: a list of all three dates, the oldest last.
		view("rbList").performClick();
		app.run(300);
		ListView list = (ListView) view("archive_list");
		assertEquals(1, ((ViewFlipper) view("archive_viewflipper")).getDisplayedChild());
		assertEquals(3, list.getCount());
		assertEquals("Thursday, 13 November 2014", list.getAdapter().getItem(2));
		// Back in cover mode the flipper shows child 0, and the earlier selection is kept.
		view("rbCoverFlow").performClick();
		app.run(300);
		assertEquals(0, ((ViewFlipper) view("archive_viewflipper")).getDisplayedChild());
		assertEquals("no advert container without an advert", View.GONE, view("archive_advert_container").getVisibility());
		assertEquals("Thursday, 20 November 2014", title());

		// Adds a newer fourth edition to the copy: its text file, and an entry at the head of
		// editions.xml.
		Files.writeString(data.resolve("editions/0c141204-1e2d-4a5b-9c00-000000000004.txt"), "One\nTwo\n");
		Path xml = data.resolve("editions.xml");
		Files.writeString(xml, Files.readString(xml).replace("<editions>", "<editions><edition><editionguid>0c141204-1e2d-4a5b-9c00-000000000004</editionguid>"
				+ "<pubguid>7a3e5c10-2b4f-4d8e-9c61-0f5a8b2d4e93</pubguid><name>Northampton Chronicle 04/12/14</name><date>04/12/14</date><pages>2</pages></edition>"));
		// The header button fetches again; the new edition becomes the first cover, the title and
		// the list's first row.
		view("archive_header_button").performClick();
		assertTrue(app.runUntil(() -> ((AdapterView<?>) view("archive_coverflow")).getCount() == 4, 5000));
		assertTrue(app.runUntil(() -> title().equals("Thursday, 4 December 2014"), 2000));
		assertEquals("Thursday, 4 December 2014", ((ListView) view("archive_list")).getAdapter().getItem(0));
	}

	@Test
	public void aTapOpensTheEditionInThePaperTabAndOfflineOnlyACachedOne() {
		openArchive();
		tapCover(1);
		assertOpened(SECOND);
		// The tapped edition's PDF is cached as GUID.pdf in the archive activity's cache folder.
		assertTrue(new File(archive.getCacheDir(), SECOND + ".pdf").exists());

		// With no network, an uncached edition gives a toast and the tab stays on Archive, while
		// the cached SECOND still opens.
		AppDriver.offline();
		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.ARCHIVE_TAB);
		app.run(500);
		tapCover(2);
		assertEquals("This edition is not available offline.", ShadowToast.getTextOfLatestToast());
		assertEquals(PS_TabHostActivity.ARCHIVE_TAB, tabs.getTabHost().getCurrentTabTag());
		tapCover(1);
		assertOpened(SECOND);
	}

	@Test
	public void anEditionWithSupplementsOffersThemAndThePickOpens() {
		openArchive();
		tapCover(0);
		// LATEST has supplements, so tapping it opens JP_Supplements with two rows, the edition
		// itself and its supplement.
		JP_Supplements overlay = app.waitFor(JP_Supplements.class, 3000);
		ListView rows = (ListView) AppDriver.byName(overlay.getWindow().getDecorView(), "supplements_list");
		assertEquals(2, rows.getCount());
		// Lets the list lay out before the second row's name is read.
		app.run(300);
		assertEquals("Christmas Gift Guide", ((TextView) rows.getChildAt(1).findViewById(com.sollario.jpbase.R.id.supplements_item_name)).getText());
		pick(overlay, rows, 1);
		assertOpened(SUPPLEMENT);

		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.ARCHIVE_TAB);
		app.run(500);
		tapCover(0);
		JP_Supplements again = app.waitFor(JP_Supplements.class, 3000);
		// A second tap must open a new overlay, not the finished one.
		assertTrue(again != overlay);
		pick(again, (ListView) AppDriver.byName(again.getWindow().getDecorView(), "supplements_list"), 0);
		assertOpened(LATEST);
	}

	private void openArchive() {
		AppDriver.printSubscriber(server);
		tabs = app.startToTabs();
		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.ARCHIVE_TAB);
		archive = (JP_ArchiveTab) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.ARCHIVE_TAB);
		assertTrue(app.runUntil(() -> !title().isEmpty(), 4000));
	}

	private View view(String id) {
		return AppDriver.byName(archive.getWindow().getDecorView(), id);
	}

	private String title() {
		return ((TextView) view("archive_title")).getText().toString();
	}

	private void tapCover(int position) {
		AdapterView<?> covers = (AdapterView<?>) view("archive_coverflow");
		// getChildAt counts only visible children, so the adapter position is offset by the first
		// visible position.
		covers.performItemClick(covers.getChildAt(position - covers.getFirstVisiblePosition()), position, position);
		app.run(500);
	}

	private void pick(Activity overlay, ListView rows, int position) {
		rows.performItemClick(rows.getChildAt(position), position, position);
		assertTrue(overlay.isFinishing());
		// Under Robolectric a finished activity's result is not passed back, so the overlay's
		// result code and intent are handed to the archive activity here.
		shadowOf(archive).receiveResult(overlay.getIntent(), shadowOf(overlay).getResultCode(), shadowOf(overlay).getResultIntent());
	}

	/** The Paper tab shows the edition, its document loaded. */
	private void assertOpened(String eid) {
		JP_Application application = (JP_Application) archive.getApplication();
		// Waits up to 10 s for all three signs; then the application's selected edition must be
		// eid, and the archive activity must still be alive.
		assertTrue(app.runUntil(() -> PS_TabHostActivity.READER_TAB.equals(tabs.getTabHost().getCurrentTabTag()) && pdf() != null && pdf().getDoc() != null
				&& new File(archive.getCacheDir(), eid + ".pdf").exists(), 10000));
		assertEquals(eid, application.getSelectedEdition().editionguid);
		assertFalse(archive.isFinishing());
	}

	private PDFViewCtrl pdf() {
		Activity reader = tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.READER_TAB);
		ViewGroup box = reader == null ? null : (ViewGroup) AppDriver.byName(reader.getWindow().getDecorView(), "pdfcontainer");
		// The PDF view, if there is one, is the first child of the reader tab's pdfcontainer.
		return box == null || box.getChildCount() == 0 ? null : (PDFViewCtrl) box.getChildAt(0);
	}
}

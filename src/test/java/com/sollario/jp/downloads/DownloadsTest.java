/*
 * Exercises the Downloads tab end to end against the local feed server. Editions and single pages
 * are saved through the reader's menu, and their list rows are then checked while downloading,
 * paused, resumed and finished, opened in the reader and deleted. start launches the app to its
 * tab host before every test. openPaper must run before menu, label or pdf, because it stores the
 * reader activity those helpers use. The lookup helpers search the Downloads tab's window by
 * resource name and read only the first row of its list.
 */
package com.sollario.jp.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.jp.AppDriver;
import com.sollario.jp.reader.JP_ReaderTab;
import com.sollario.jp.reader.dialogs.JP_MenuDialog;
import com.sollario.jp.tabbar.JP_TabHostActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;
import server.FeedServer;

/** The Downloads tab: editions and pages saved from the reader, their progress, pause, resume, delete, and opening them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	/**
	 * Id of the edition the reader opens first; used to build the paths of the saved edition file
	 * and its page files.
	 */
	private static final String LATEST = "0c141127-1e2d-4a5b-9c00-000000000001";
	private FeedServer server;
	private final AppDriver app = new AppDriver();
	private JP_TabHostActivity tabs;
	private JP_ReaderTab reader;
	private PS_Application application;

	@Before
	public void start() {
		server = FeedServer.start(8089);
		AppDriver.printSubscriber(server);
		tabs = app.startToTabs();
		application = (PS_Application) tabs.getApplication();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void aDownloadShowsItsProgressPausesResumesCompletesAndIsDeletedWithASavedPage() throws Exception {
		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.DOWNLOADS_TAB);
		assertTrue(app.runUntil(() -> empty().equals("You have no saved editions."), 3000));
		view("rbPages").performClick();
		assertTrue(app.runUntil(() -> empty().equals("You have no saved pages."), 3000));

		openPaper();
		// Slows the server's responses (trickle(0) lifts this later) so that the download is still
		// running while its progress and pause are checked.
		server.trickle(600);
		// Menu item 1 saves the whole edition and switches to the Downloads tab; item 0, used
		// later, saves the current page.
		menu(1);
		assertEquals(PS_TabHostActivity.DOWNLOADS_TAB, tabs.getTabHost().getCurrentTabTag());
		// The info text is the edition date, two spaces, then the state; the group captures the
		// percentage.
		Pattern running = Pattern.compile("27/11/14  Downloading (\\d+)%");
		assertTrue(app.runUntil(() -> {
			Matcher m = running.matcher(row("saved_item_info"));
			// The shown percentage must be above zero and equal the progress bar: "Downloading
			// 35%" needs getProgress() == 35.
			return m.matches() && Integer.parseInt(m.group(1)) > 0 && ((ProgressBar) rowView("saved_item_progress")).getProgress() == Integer.parseInt(m.group(1));
		}, 10000));
		assertEquals("Northampton Chronicle 27/11/14", row("saved_item_name"));
		assertEquals("Pause", row("saved_item_pause"));
		rowView("saved_item_pause").performClick();
		assertTrue(app.runUntil(() -> row("saved_item_info").startsWith("27/11/14  Paused at ") && row("saved_item_pause").equals("Resume"), 5000));
		String paused = row("saved_item_info");
		app.run(1000);
		// A second of app time after pausing leaves the info text unchanged, showing that no more
		// data was taken.
		assertEquals(paused, row("saved_item_info"));
		server.trickle(0);
		rowView("saved_item_pause").performClick();
		assertTrue(app.runUntil(() -> row("saved_item_info").equals("27/11/14  Downloaded"), 15000));
		assertEquals(View.GONE, rowView("saved_item_progress").getVisibility());
		assertEquals(View.GONE, rowView("saved_item_pause").getVisibility());
		File edition = new File(application.getFullEditionPath(LATEST));
		// The finished file opens as a PDF with the four pages the reader showed as "1 / 4".
		assertEquals(4, new PDFDoc(edition.getPath()).getPageCount());

		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.READER_TAB);
		menu(0);
		// A page row swaps the fields of an edition row: the name is "Page 1" and the info holds
		// the paper name and date.
		assertTrue(app.runUntil(() -> ((ListView) view("downloads_list")).getCount() == 1 && row("saved_item_name").equals("Page 1"), 3000));
		assertEquals("Northampton Chronicle 27/11/14", row("saved_item_info"));
		File page = new File(PS_Application.getPagePath(application, LATEST, 1));
		assertTrue(page.exists());
		rowView("saved_item_delete").performClick();
		// The flipper's child 0 goes with the empty message and child 1 with the list, as the
		// edition check that follows shows.
		assertTrue(app.runUntil(() -> empty().equals("You have no saved pages.") && displayed() == 0, 3000));
		assertFalse(page.exists());
		view("rbEditions").performClick();
		assertTrue(app.runUntil(() -> displayed() == 1 && row("saved_item_info").equals("27/11/14  Downloaded"), 3000));
		rowView("saved_item_delete").performClick();
		assertTrue(app.runUntil(() -> empty().equals("You have no saved editions.") && displayed() == 0, 3000));
		assertFalse(edition.exists());
	}

	@Test
	public void aSavedEditionAndASavedPageOpenInTheReaderAlsoWithNoNetwork() {
		openPaper();
		menu(1);
		assertTrue(app.runUntil(() -> row("saved_item_info").equals("27/11/14  Downloaded"), 10000));
		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.READER_TAB);
		tapText(reader, "Next");
		assertTrue(app.runUntil(() -> label().equals("2 / 4"), 3000));
		menu(0);
		assertTrue(app.runUntil(() -> row("saved_item_name").equals("Page 2"), 3000));
		openRow(() -> label().equals("2 / 4"));

		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.ARCHIVE_TAB);
		app.run(500);
		AdapterView<?> covers = (AdapterView<?>) AppDriver.byName(tabs.getCurrentActivity().getWindow().getDecorView(), "archive_coverflow");
		// The child index is offset by the first visible position so that adapter position 1, the
		// second cover, is clicked; it is the 20/11/14 edition.
		covers.performItemClick(covers.getChildAt(1 - covers.getFirstVisiblePosition()), 1, 1);
		assertTrue(app.runUntil(() -> reader == tabs.getCurrentActivity() && application.getSelectedEdition().date.equals("20/11/14") && label().equals("1 / 4"), 10000));

		// Going offline and clearing the app's data leaves only the saved files for the opens that
		// follow.
		AppDriver.offline();
		application.clearData(application);
		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.DOWNLOADS_TAB);
		view("rbEditions").performClick();
		assertTrue(app.runUntil(() -> row("saved_item_info").equals("27/11/14  Downloaded"), 3000));
		openRow(() -> label().equals("1 / 4") && pdf().getDoc().getPageCount() == 4 && application.getSelectedEdition().date.equals("27/11/14"));
		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.DOWNLOADS_TAB);
		view("rbPages").performClick();
		assertTrue(app.runUntil(() -> row("saved_item_name").equals("Page 2"), 3000));
		// A saved page opens on its own as a one-page document.
		openRow(() -> label().equals("1 / 1") && pdf().getDoc().getPageCount() == 1);
	}

	@Test
	public void anEditionDeletedWhileDownloadingStaysGone() {
		openPaper();
		server.trickle(600);
		menu(1);
		assertTrue(app.runUntil(() -> row("saved_item_info").startsWith("27/11/14  Downloading"), 5000));
		rowView("saved_item_delete").performClick();
		assertTrue(app.runUntil(() -> empty().equals("You have no saved editions.") && displayed() == 0, 3000));
		// Three more seconds of app time show that the running download does not bring the deleted
		// row back.
		app.run(3000);
		assertEquals(0, displayed());
		assertTrue(application.getDownloadManager().getEditionDataSource().getEditions().size() == 0);
		// Neither an edition record nor a partly written ".part" file remains.
		assertFalse(new File(application.getFullEditionPath(LATEST) + ".part").exists());
	}

	/** Taps the first row of the Downloads list: the reader comes up and shows what the condition expects. */
	private void openRow(BooleanSupplier shown) {
		((ListView) view("downloads_list")).getChildAt(0).performClick();
		// Waits for the reader to become the current tab and hold a document before testing the
		// caller's condition.
		assertTrue(app.runUntil(() -> reader == tabs.getCurrentActivity() && pdf().getDoc() != null && shown.getAsBoolean(), 10000));
	}

	private void tapText(Activity screen, String text) {
		ArrayList<View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches the text as a case-insensitive substring; the first match
		// is tapped, and an empty result throws.
		screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	private void openPaper() {
		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.READER_TAB);
		reader = (JP_ReaderTab) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.READER_TAB);
		// The "1 / 4" label confirms the latest edition's first page is shown.
		assertTrue(app.runUntil(() -> pdf() != null && pdf().getDoc() != null && label().equals("1 / 4"), 10000));
	}

	/** Picks the item of the reader's menu, whose result goes back to the reader. */
	private void menu(int position) {
		AppDriver.byName(reader.getWindow().getDecorView(), "ps_reader_menu_btn").performClick();
		JP_MenuDialog dialog = app.waitFor(JP_MenuDialog.class, 3000);
		// Lets the dialog lay out its list, since getChildAt only returns rows that have been laid
		// out.
		app.run(300);
		AdapterView<?> items = (AdapterView<?>) AppDriver.byName(dialog.getWindow().getDecorView(), "menu_dialog_list");
		items.performItemClick(items.getChildAt(position), position, position);
		assertTrue(dialog.isFinishing());
		// Hands the dialog's result code and intent to the reader's result handling; the run that
		// follows lets the reader act on it.
		shadowOf(reader).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		app.run(500);
	}

	private PDFViewCtrl pdf() {
		ViewGroup box = (ViewGroup) AppDriver.byName(reader.getWindow().getDecorView(), "pdfcontainer");
		// Null until the reader has added its PDF view, which lets the waiting conditions poll
		// safely.
		return box.getChildCount() == 0 ? null : (PDFViewCtrl) box.getChildAt(0);
	}

	private String label() {
		return ((TextView) AppDriver.byName(reader.getWindow().getDecorView(), "reader_pagenumber")).getText().toString();
	}

	private View view(String id) {
		// Searches the Downloads tab's activity whichever tab is currently shown.
		return AppDriver.byName(tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.DOWNLOADS_TAB).getWindow().getDecorView(), id);
	}

	private String empty() {
		return ((TextView) view("ps_downloads_empty_text")).getText().toString();
	}

	private int displayed() {
		return ((ViewFlipper) view("downloads_flipper")).getDisplayedChild();
	}

	private View rowView(String id) {
		ListView list = (ListView) view("downloads_list");
		// Null while the list has no rows, so polling conditions can run before any row exists.
		return list.getChildCount() == 0 ? null : AppDriver.byName(list.getChildAt(0), id);
	}

	private String row(String id) {
		View v = rowView(id);
		// An empty string stands for a missing row, so comparisons in the waiting conditions fail
		// instead of throwing.
		return v == null ? "" : ((TextView) v).getText().toString();
	}
}

/*
 * Robolectric tests drive the reader tab of the tab host against a local feed server whose latest
 * edition has four pages. Before each test, the server is started, printSubscriber is called on it
 * and the app is started to its tabs. openPaper then switches to the reader tab and waits for the
 * 1 / 4 label and a loaded document. Helpers find views by resource name in a screen's decor view
 * and tap visible buttons by their text. Because each dialog is its own activity, deliver passes a
 * dialog's result back to the reader by hand. Most checks read the page label and the PDF view's
 * current page together.
 */
package com.sollario.jp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.activities.tabs.reader.dialogs.pagenumber.PS_PageNumberDialog;
import com.sollario.android.reader.framework.download.PS_DownloadManager;
import com.sollario.android.reader.framework.sql.models.PS_EditionModel;
import com.sollario.jp.AppDriver;
import com.sollario.jp.JP_Application;
import com.sollario.jp.reader.dialogs.JP_MenuDialog;
import com.sollario.jp.reader.dialogs.JP_PagesDialog;
import com.sollario.jp.reader.dialogs.search.JP_SearchDialog;
import com.sollario.jp.tabbar.JP_TabHostActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.Annots.RubberStamp;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Page;
import server.FeedServer;

/** The Paper tab: the e-edition streamed from the feed server, its pages, links, menu, dialogs, search and refresh. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTabTest {
	/**
	 * Edition ids of the newest and oldest editions; cached PDFs are named after them.
	 */
	private static final String LATEST = "0c141127-1e2d-4a5b-9c00-000000000001", OLDEST = "0c141113-1e2d-4a5b-9c00-000000000003";
	/**
	 * Set to null by tests that stop the server early, so stop() does not stop it twice.
	 */
	private FeedServer server;
	private final AppDriver app = new AppDriver();
	private JP_TabHostActivity tabs;
	/**
	 * Set by openPaper or the first test; view, label and pdf read through it and fail before it
	 * is set.
	 */
	private JP_ReaderTab reader;

	@Before
	public void start() {
		server = FeedServer.start(8089);
		AppDriver.printSubscriber(server);
		tabs = app.startToTabs();
	}

	@After
	public void stop() {
		if (server != null) server.stop();
	}

	@Test
	public void paperStreamsTheLatestEditionAndReopensItOfflineFromTheCache() {
		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.READER_TAB);
		reader = (JP_ReaderTab) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.READER_TAB);
		// The spinner must first become visible, then go away once the first page label shows.
		View spinner = view("reader_progress");
		assertTrue(app.runUntil(() -> spinner.getVisibility() == View.VISIBLE, 5000));
		assertTrue(app.runUntil(() -> label().equals("1 / 4") && spinner.getVisibility() == View.GONE, 15000));
		// Streaming leaves the whole edition in the cache dir, named by its id.
		assertTrue(new File(reader.getCacheDir(), LATEST + ".pdf").exists());

		// With the server stopped and the driver offline, launching the latest edition again must
		// first show the placeholder label, then reopen all four pages from the cache.
		server.stop();
		server = null;
		AppDriver.offline();
		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.ARCHIVE_TAB);
		JP_Application application = (JP_Application) reader.getApplication();
		application.launchEdition(tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.ARCHIVE_TAB), application.getLatestEdition());
		assertEquals(".../...", label());
		assertTrue(app.runUntil(() -> label().equals("1 / 4") && pdf().getDoc() != null, 10000));
		assertEquals(4, pdf().getDoc().getPageCount());
	}

	@Test
	public void pageButtonsMoveTheReaderAndTheLastPageIsRemembered() {
		openPaper();
		// Starting on page 1: Next gives 2, Last 4, Previous 3, First 1, and two more Nexts give
		// 3.
		tap("Next");
		assertPage(2);
		tap("Last");
		assertPage(4);
		tap("Previous");
		assertPage(3);
		tap("First");
		assertPage(1);
		tap("Next");
		tap("Next");
		assertPage(3);

		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.ARCHIVE_TAB);
		JP_Application application = (JP_Application) reader.getApplication();
		// Relaunching, here from the tab host, must reopen the edition at the remembered page 3.
		application.launchEdition(tabs, application.getLatestEdition());
		assertTrue(app.runUntil(() -> label().equals("3 / 4") && pdf().getCurrentPage() == 3, 10000));
	}

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeTheLabelShowsTheFacingPages() {
		// In landscape, Next from page 1 shows pages 2 and 3 together, so the label is a range;
		// the last page stands alone.
		openPaper();
		tap("Next");
		assertEquals("2-3 / 4", label());
		tap("Last");
		assertEquals("4 / 4", label());
	}

	@Test
	public void linksAndVideoLinksAreAddedToTheirPages() throws Exception {
		openPaper();
		// Waits for page 4 to have two links and page 3 one before each page's URIs are compared.
		assertTrue(app.runUntil(() -> links(4).size() == 2 && links(3).size() == 1, 10000));
		assertEquals(Arrays.asList("http://www.northamptonchronicle.example/bypass"), links(1));
		assertEquals(Arrays.asList("http://www.northamptonchronicle.example/christmas-market"), links(2));
		assertEquals(Arrays.asList("http://www.youtube.com/watch?v=ncWard2014"), links(3));
		assertTrue(links(4).containsAll(Arrays.asList("mailto:sport@northamptonchronicle.example", "http://vimeo.com/11235813")));
		// Pages 3 and 4, which hold the video links, must each carry a rubber stamp annotation;
		// page 1 must not.
		assertTrue(hasStamp(pdf().getDoc().getPage(3)) && hasStamp(pdf().getDoc().getPage(4)));
		assertFalse(hasStamp(pdf().getDoc().getPage(1)));
	}

	@Test
	public void menuDownloadsThePageAndTheEditionAndOpensDownloads() {
		openPaper();
		tap("Next");
		JP_MenuDialog menu = openMenu();
		// In portrait on a phone the menu has three entries: 0 downloads the current page, 1 the
		// edition and 2 opens the page thumbnails. The mid-tablet test expects a fourth entry,
		// search.
		assertEquals(3, list(menu, "menu_dialog_list").getCount());
		pick(list(menu, "menu_dialog_list"), 0);
		deliver(menu);
		PS_DownloadManager downloads = ((JP_Application) reader.getApplication()).getDownloadManager();
		// The page download is keyed by the edition id, an underscore and the page number (here
		// page 2), both in the data source and under files/pages.
		assertNotNull(downloads.getEditionDataSource().getPage(LATEST + "_2"));
		assertTrue(new File(reader.getFilesDir(), "pages/" + LATEST + "_2.pdf").exists());
		assertEquals(PS_TabHostActivity.DOWNLOADS_TAB, tabs.getTabHost().getCurrentTabTag());
		// After a page download, the downloads tab opens on the pages radio button; after an
		// edition download it opens on the editions one.
		assertTrue(((RadioButton) AppDriver.byName(tabs.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView(), "rbPages")).isChecked());

		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.READER_TAB);
		menu = openMenu();
		pick(list(menu, "menu_dialog_list"), 1);
		deliver(menu);
		assertEquals(PS_TabHostActivity.DOWNLOADS_TAB, tabs.getTabHost().getCurrentTabTag());
		assertTrue(((RadioButton) AppDriver.byName(tabs.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView(), "rbEditions")).isChecked());
		// The edition download goes on after the tab switch, so the test polls until its
		// download_state is COMPLETE.
		assertTrue(app.runUntil(() -> {
			PS_EditionModel e = downloads.getEditionDataSource().getEdition(LATEST);
			return e != null && e.download_state == PS_DownloadManager.COMPLETE;
		}, 10000));
		assertTrue(new File(((JP_Application) reader.getApplication()).getFullEditionPath(LATEST)).exists());
	}

	@Test
	public void menuPagesOpensTheThumbnailsWhosePickGoesToThatPage() {
		openPaper();
		JP_MenuDialog menu = openMenu();
		pick(list(menu, "menu_dialog_list"), 2);
		deliver(menu);
		JP_PagesDialog pages = app.waitFor(JP_PagesDialog.class, 3000);
		assertNotNull(pages);
		// The grid has one thumbnail per page, so position 2 is page 3.
		assertEquals(4, list(pages, "ps_pages_grid").getCount());
		pick(list(pages, "ps_pages_grid"), 2);
		deliver(pages);
		assertPage(3);
	}

	@Test
	@Config(qualifiers = "large-port")
	public void onAMidTabletInPortraitTheMenuOffersSearch() {
		openPaper();
		JP_MenuDialog menu = openMenu();
		assertEquals(4, list(menu, "menu_dialog_list").getCount());
		pick(list(menu, "menu_dialog_list"), 3);
		deliver(menu);
		assertNotNull(app.waitFor(JP_SearchDialog.class, 3000));
	}

	@Test
	public void pageNumberDialogGoesToATypedPageOnly() {
		openPaper();
		view("reader_pagenumber").performClick();
		PS_PageNumberDialog dialog = app.waitFor(PS_PageNumberDialog.class, 3000);
		EditText number = (EditText) AppDriver.byName(dialog.getWindow().getDecorView(), "ps_page_number_text");
		// Empty, zero and 5, one past the last page, must each leave the dialog open; 3 must
		// finish it and move the reader to page 3.
		for (String wrong : new String[] {"", "0", "5"}) {
			number.setText(wrong);
			tapIn(dialog, "Go");
			assertFalse(dialog.isFinishing());
		}
		number.setText("3");
		tapIn(dialog, "Go");
		assertTrue(dialog.isFinishing());
		deliver(dialog);
		assertPage(3);
	}

	@Test
	public void searchFromTheReaderBoxListsThisEditionsHitsAndATapGoesToThePage() {
		openPaper();
		EditText box = (EditText) view("ps_reader_search_box");
		box.setText("bypass");
		// Submitting the reader's box with the search action must open the search dialog; its
		// second hit leads to page 3.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		JP_SearchDialog search = app.waitFor(JP_SearchDialog.class, 3000);
		assertNotNull(search);
		AdapterView<?> hits = list(search, "ps_search_results_lv");
		assertTrue(app.runUntil(() -> hits.getAdapter() != null, 5000));
		assertEquals(2, hits.getCount());
		pick(hits, 1);
		deliver(search);
		assertPage(3);
	}

	@Test
	public void searchOfAllEditionsTakesAHitToItsOwnEdition() {
		openPaper();
		// The dialog first lists this edition's two hits. The archive radio adds a third hit, in
		// the oldest edition, which opens at page 2 and is cached under its own id.
		JP_SearchDialog search = searchDialogWith("bypass");
		tapIn(search, "Search");
		AdapterView<?> hits = list(search, "ps_search_results_lv");
		assertTrue(app.runUntil(() -> hits.getAdapter() != null && hits.getCount() == 2, 5000));
		AppDriver.byName(search.getWindow().getDecorView(), "rbArchive").performClick();
		assertTrue(app.runUntil(() -> hits.getCount() == 3, 5000));
		pick(hits, 2);
		deliver(search);
		assertTrue(app.runUntil(() -> label().equals("2 / 4") && pdf().getCurrentPage() == 2, 10000));
		assertTrue(new File(reader.getCacheDir(), OLDEST + ".pdf").exists());
	}

	@Test
	public void searchOfflineSaysSo() {
		openPaper();
		AppDriver.offline();
		JP_SearchDialog search = searchDialogWith("bypass");
		tapIn(search, "Search");
		// Offline, the Search button must show an alert whose message starts with the no-network
		// text.
		assertTrue(AppDriver.dialog() instanceof AlertDialog && AppDriver.dialog().isShowing());
		assertTrue(((TextView) AppDriver.dialog().findViewById(android.R.id.message)).getText().toString().startsWith("No network connection"));
	}

	@Test
	public void searchWithTheServerDownClosesItsProgress() {
		openPaper();
		JP_SearchDialog search = searchDialogWith("bypass");
		// With the server stopped before the tap, exactly one new progress dialog must appear, at
		// index before in the list, and it must close within 20 s.
		server.stop();
		server = null;
		int before = AppDriver.shown(ProgressDialog.class).size();
		tapIn(search, "Search");
		List<ProgressDialog> progress = AppDriver.shown(ProgressDialog.class);
		assertEquals(before + 1, progress.size());
		assertTrue(app.runUntil(() -> !progress.get(before).isShowing(), 20000));
	}

	@Test
	public void refreshSwitchesToANewerEdition() throws Exception {
		openPaper();
		// Adds a three-page edition to the server; refresh must switch to it, show 1 / 3 and cache
		// it under its id.
		server.addEdition("0c141204-1e2d-4a5b-9c00-000000000004", "Northampton Chronicle 04/12/14", "04/12/14",
				Arrays.asList("Advent lights switched on.", "Letters.", "Sport."));
		tap("Refresh");
		assertTrue(app.runUntil(() -> label().equals("1 / 3") && pdf().getDoc() != null, 10000));
		assertTrue(new File(reader.getCacheDir(), "0c141204-1e2d-4a5b-9c00-000000000004.pdf").exists());
	}

	@Test
	public void refreshSaysUpToDateOrOffline() {
		openPaper();
		tap("Refresh");
		// When nothing newer exists, refresh toasts the up-to-date string and stays on page 1;
		// offline, it toasts the offline string right away, with no wait.
		assertTrue(app.runUntil(() -> reader.getString(com.sollario.jpbase.R.string.ed_uptodate).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals("1 / 4", label());
		AppDriver.offline();
		tap("Refresh");
		assertEquals(reader.getString(com.sollario.jpbase.R.string.ed_refresh_offline), ShadowToast.getTextOfLatestToast());
	}

	// ---- helpers

	private void openPaper() {
		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.READER_TAB);
		reader = (JP_ReaderTab) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.READER_TAB);
		assertTrue(app.runUntil(() -> label().equals("1 / 4") && pdf().getDoc() != null, 15000));
	}

	private View view(String id) {
		return AppDriver.byName(reader.getWindow().getDecorView(), id);
	}

	private String label() {
		return ((TextView) view("reader_pagenumber")).getText().toString();
	}

	private PDFViewCtrl pdf() {
		// The PDF view is taken as the first child of the pdfcontainer layout.
		return (PDFViewCtrl) ((ViewGroup) view("pdfcontainer")).getChildAt(0);
	}

	private void assertPage(int page) {
		// The label is checked against a fixed four pages, so this helper fits only the four-page
		// edition.
		assertEquals(page + " / 4", label());
		assertEquals(page, pdf().getCurrentPage());
	}

	private static View withText(View v, String text) {
		// Depth-first search for a Button with exactly this text that is on screen;
		// getGlobalVisibleRect skips hidden buttons with the same label. It returns null when
		// nothing matches, so tapIn then throws a NullPointerException.
		if (v instanceof Button && ((Button) v).getText().toString().equals(text) && v.getGlobalVisibleRect(new Rect())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** Opens the search dialog from the reader's menu and types the term, not yet searching. */
	private JP_SearchDialog searchDialogWith(String term) {
		// If the dialog does not appear within 3 s, the null from waitFor makes the next line
		// throw.
		tap("Search");
		JP_SearchDialog search = app.waitFor(JP_SearchDialog.class, 3000);
		((EditText) AppDriver.byName(search.getWindow().getDecorView(), "ps_search_text")).setText(term);
		return search;
	}

	private void tapIn(Activity screen, String text) {
		withText(screen.getWindow().getDecorView(), text).performClick();
		app.run(300);
	}

	private void tap(String text) {
		tapIn(reader, text);
	}

	private JP_MenuDialog openMenu() {
		// Waits until a new screen has been recorded and the current one is a menu dialog, so an
		// older menu still in the list cannot be taken for it.
		int before = app.screens.size();
		tap("Menu");
		assertTrue(app.runUntil(() -> app.screens.size() > before && app.current instanceof JP_MenuDialog, 3000));
		return (JP_MenuDialog) app.current;
	}

	private static AdapterView<?> list(Activity screen, String id) {
		return (AdapterView<?>) AppDriver.byName(screen.getWindow().getDecorView(), id);
	}

	private void pick(AdapterView<?> list, int position) {
		// List children are indexed from the first visible position; for example, position 2 with
		// first visible 0 is child 2.
		View item = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(item, position, list.getItemIdAtPosition(position));
		app.run(300);
	}

	/** The dialog has finished with a result: it goes back to the reader that started it for result. */
	private void deliver(Activity dialog) {
		// The dialog must already be finishing. Its result code and intent are fed to the reader
		// as if the dialog had been started from it, with the dialog's own intent as the request.
		assertTrue(dialog.isFinishing());
		shadowOf(reader).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		app.run(300);
	}

	private List<String> links(int page) {
		List<String> uris = new ArrayList<>();
		// Collects only Link annotation URIs, in annotation order; any PDF error becomes an
		// assertion failure.
		try {
			Page p = pdf().getDoc().getPage(page);
			for (int i = 0; i < p.getNumAnnots(); i++)
				if (p.getAnnot(i) instanceof Link) uris.add(((Link) p.getAnnot(i)).getAction().getURI());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return uris;
	}

	private static boolean hasStamp(Page page) {
		// True as soon as any annotation on the page is a RubberStamp; a page without annotations
		// gives false.
		for (int i = 0; i < page.getNumAnnots(); i++)
			if (page.getAnnot(i) instanceof RubberStamp) return true;
		return false;
	}
}

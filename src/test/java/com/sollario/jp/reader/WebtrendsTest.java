/*
 * Robolectric test that runs a search from the reader tab, then opens a framework reader module,
 * and checks that the feed server records analytics events with the expected fields. expectEvent
 * builds the expected field map and asks the driver to wait up to ten seconds for a matching event
 * under the webtrends key. The search event is checked before the module is launched, and each
 * page view is checked before the next page is requested.
 */
package com.sollario.jp.reader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.activities.tabs.reader.PS_ReaderModule;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.jp.AppDriver;
import com.sollario.jp.reader.dialogs.search.JP_SearchDialog;
import com.sollario.jp.tabbar.JP_TabHostActivity;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.FeedServer;

/** Page views and searches in the reader reach the Webtrends collector (the feed server) with their fields. */
@RunWith(RobolectricTestRunner.class)
public class WebtrendsTest {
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

	/** Waits for an event carrying all these fields (name, value, ...), sent for the app's site to its Paper channel. */
	private void expectEvent(String... fields) {
		Map<String, String> want = new HashMap<>();
		// These three fields are expected on every event; the caller's pairs are added afterwards
		// and can override them.
		want.put("dcsuri", "/NorthamptonChronicle/Paper");
		want.put("sitecode", "dcsnc0001");
		want.put("device", "Android");
		// Fields come as name and value pairs, so an odd count makes fields[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 2) want.put(fields[i], fields[i + 1]);
		// On failure, the message lists everything the server has received under webtrends.
		assertTrue("no event " + want + " in " + server.received("webtrends"), app.received(server, "webtrends", want, 10000));
	}

	@Test
	public void pageViewsAndSearchesAreSent() {
		AppDriver.printSubscriber(server);
		JP_TabHostActivity tabs = app.startToTabs();
		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.READER_TAB);
		JP_ReaderTab reader = (JP_ReaderTab) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.READER_TAB);
		EditText box = (EditText) AppDriver.byName(reader.getWindow().getDecorView(), "ps_reader_search_box");
		box.setText("bypass");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertNotNull(app.waitFor(JP_SearchDialog.class, 5000));
		expectEvent("WT.ti", "Search_Entered", "Search_Term", "bypass");

		// The JP reader tab tracks its pages with Coremetrics; the framework's own reader sends them to Webtrends.
		PS_Edition edition = ((PS_Application) tabs.getApplication()).getSelectedEdition();
		// Launches the framework reader for the selected edition by its publication and edition
		// ids; it must send a page 1 view carrying the edition name, and goNext must send a page 2
		// view.
		PS_ReaderModule module = (PS_ReaderModule) app.launch(new Intent(tabs, PS_ReaderModule.class)
				.putExtra("pubGUID", edition.pubguid).putExtra("editionGUID", edition.editionguid));
		expectEvent("WT.ti", "Page_Viewed", "Page_Number", "1", "Edition_Name_Name", edition.name);
		module.goNext(null);
		expectEvent("WT.ti", "Page_Viewed", "Page_Number", "2", "Edition_Name_Name", edition.name);
	}
}

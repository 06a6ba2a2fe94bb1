/*
 * Robolectric tests that launch the reader activity on its own, after the app has started to its
 * tabs against the local feed server. A reader is taken as open once its page label reads "1 / 4"
 * and its PDF document is loaded. The tests cover an intent with an edition GUID, an intent with
 * the publication alone, an app that is not initialised, and a feed whose edition list is empty.
 */
package com.sollario.android.reader.framework.activities.tabs.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.jp.AppDriver;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.FeedServer;

/** The reader started on its own by an intent naming the publication and, optionally, the edition. */
@RunWith(RobolectricTestRunner.class)
public class PS_ReaderModuleTest {
	/**
	 * Publication GUID that the feed server's data serves.
	 */
	private static final String PUB = "7a3e5c10-2b4f-4d8e-9c61-0f5a8b2d4e93";
	private FeedServer server;
	private final AppDriver app = new AppDriver();

	@Before
	public void start() {
		// Each test gets a fresh server on port 8089 and an app already at its tabs, so a reader
		// launched later finds the app set up.
		server = FeedServer.start(8089);
		AppDriver.printSubscriber(server);
		app.startToTabs();
	}

	@After
	public void stop() {
		server.stop();
		// One test points the server at a copied data directory; clearing the property lets the
		// next test's server use its default data.
		System.clearProperty("feedserver.data");
	}

	private PS_ReaderModule open(Intent intent) {
		PS_ReaderModule reader = (PS_ReaderModule) app.launch(intent);
		TextView label = (TextView) AppDriver.byName(reader.getWindow().getDecorView(), "reader_pagenumber");
		// Waits up to 15000 ms; "1 / 4" shows the first of the four pages that the served edition
		// has.
		assertTrue(app.runUntil(() -> label.getText().toString().equals("1 / 4") && reader.mPDFView.getDoc() != null, 15000));
		return reader;
	}

	@Test
	public void anIntentWithPublicationAndEditionOpensThatEdition() {
		String eid = "0c141120-1e2d-4a5b-9c00-000000000002";
		PS_ReaderModule reader = open(new Intent(RuntimeEnvironment.getApplication(), PS_ReaderModule.class)
				.putExtra("pubGUID", PUB).putExtra("editionGUID", eid));
		// The requested edition is opened and its PDF is cached under the cache dir as the edition
		// GUID plus ".pdf".
		assertEquals(eid, reader.edition.editionguid);
		assertTrue(new File(reader.getCacheDir(), eid + ".pdf").exists());
	}

	@Test
	public void aReaderStartedBeforeTheAppIsReadyCloses() {
		((PS_Application) RuntimeEnvironment.getApplication()).isInitialized = false;
		// With isInitialized false the reader finishes at launch instead of loading anything.
		assertTrue(app.launch(new Intent(RuntimeEnvironment.getApplication(), PS_ReaderModule.class).putExtra("pubGUID", PUB)).isFinishing());
	}

	@Test
	public void anEmptyEditionListClosesTheReaderAndItsProgress() throws Exception {
		// The data is copied so the empty edition list changes only this test's feed, and the
		// server is restarted to read it from the property.
		java.nio.file.Path data = AppDriver.dataCopy();
		java.nio.file.Files.writeString(data.resolve("editions.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><publication><guid>" + PUB + "</guid><editions></editions></publication>");
		server.stop();
		System.setProperty("feedserver.data", data.toString());
		server = FeedServer.start(8089);
		PS_ReaderModule reader = (PS_ReaderModule) app.launch(new Intent(RuntimeEnvironment.getApplication(), PS_ReaderModule.class).putExtra("pubGUID", PUB));
		assertTrue(app.runUntil(reader::isFinishing, 10000));
		// Half a second more lets the closing finish, so the progress dialog must be gone by then
		// and not just about to close.
		app.run(500);
		assertFalse(reader.progressDialog.isShowing());
	}

	@Test
	public void anIntentWithThePublicationAloneOpensItsLatestEdition() {
		String eid = "0c141127-1e2d-4a5b-9c00-000000000001";
		// Without an edition GUID the reader picks the edition the feed lists first as latest,
		// here the one ending in 1.
		PS_ReaderModule reader = open(new Intent(RuntimeEnvironment.getApplication(), PS_ReaderModule.class).putExtra("pubGUID", PUB));
		assertEquals(eid, reader.edition.editionguid);
		assertTrue(new File(reader.getCacheDir(), eid + ".pdf").exists());
	}
}

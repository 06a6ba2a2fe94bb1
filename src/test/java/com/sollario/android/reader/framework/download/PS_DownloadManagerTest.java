/*
 * Robolectric tests of the download manager against the local feed server. A full edition is
 * downloaded, paused, resumed and deleted, and its store state and PDF file are checked at each
 * step; a fresh data source is opened to check that the state persists. A single page taken from a
 * fetched PDF is saved as a one-page file, listed, and deleted. A database listener counts how
 * many change notices the manager sends.
 */
package com.sollario.android.reader.framework.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_Sollario;
import com.sollario.android.reader.framework.sql.PS_EditionDataSource;
import com.sollario.android.reader.framework.sql.models.PS_EditionModel;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.jp.AppDriver;
import java.io.File;
import java.net.URL;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import pdftron.PDF.PDFDoc;
import server.FeedServer;

/** Editions download from the feed server into the store, pause, resume and delete; single pages save and delete. */
@RunWith(RobolectricTestRunner.class)
public class PS_DownloadManagerTest {

	private static final String PUB = "7a3e5c10-2b4f-4d8e-9c61-0f5a8b2d4e93";
	private static final String EID = "0c141127-1e2d-4a5b-9c00-000000000001";
	/**
	 * A second edition of the same publication, used for the pause and resume steps.
	 */
	private static final String EID2 = "0c141120-1e2d-4a5b-9c00-000000000002";
	private FeedServer server;
	private final Context app = RuntimeEnvironment.getApplication();
	private final AppDriver driver = new AppDriver();
	private PS_DownloadManager manager;
	/**
	 * Counts change notices from the database listener registered in start.
	 */
	private int changes;

	@Before
	public void start() {
		server = FeedServer.start(8089);
		manager = new PS_DownloadManager(app);
		manager.addDbListener("test", new PS_Sollario.GenericListener() {
			public void finished() {
				changes++;
			}

			public void cancelled() {
			}
		});
	}

	@After
	public void stop() {
		server.stop();
	}

	private PS_Edition edition(String eid) {
		PS_Edition edition = new PS_Edition();
		edition.editionguid = eid;
		edition.pubguid = PUB;
		edition.name = "Northampton Chronicle";
		// Four pages, the same number as the served PDF has.
		edition.pages = "4";
		return edition;
	}

	/**
	 * -1 stands for an edition that has no row in the store.
	 */
	private int state(String eid) {
		PS_EditionModel model = manager.getEditionDataSource().getEdition(eid);
		return model == null ? -1 : model.download_state;
	}

	@Test
	public void editionDownloadsPausesResumesDeletesAndIsKept() throws Exception {
		PS_Application application = (PS_Application) app;
		manager.downloadEdition(edition(EID), app);
		// Polls for up to 10 seconds until the stored state reaches 4, the value every finished
		// edition in this test waits for.
		assertTrue(driver.runUntil(() -> state(EID) == 4, 10000));
		File file = new File(application.getFullEditionPath(EID));
		assertEquals(4, new PDFDoc(file.getPath()).getPageCount());
		// getByIndex(0) is the first edition inserted, which is EID.
		assertEquals(100, manager.getEditionDataSource().getEditions().getByIndex(0).progress);
		assertTrue(changes > 0);

		manager.downloadEdition(edition(EID2), app);
		// A pause right after the start must stop the download before the PDF file is written.
		manager.pauseEdition(EID2);
		assertTrue(driver.runUntil(() -> state(EID2) == PS_DownloadManager.PAUSED, 10000));
		assertFalse(new File(application.getFullEditionPath(EID2)).exists());
		manager.resumeDownload(EID2);
		assertTrue(driver.runUntil(() -> state(EID2) == 4, 10000));

		// A new data source reads the same database, so the finished state is saved and not just
		// kept in memory.
		assertEquals(4, new PS_EditionDataSource(app).getEditions().get(EID).download_state);

		manager.deleteEdition(EID);
		assertNull(manager.getEditionDataSource().getEdition(EID));
		assertFalse(file.exists());
		// After EID is deleted, only EID2 remains in the store.
		assertEquals(1, new PS_EditionDataSource(app).getEditions().size());
	}

	@Test
	public void savedPageIsListedAndDeletes() throws Exception {
		// The page comes from the edition PDF fetched straight from the feed server on port 8089.
		PDFDoc doc = new PDFDoc(new URL("http://127.0.0.1:8089/pdf.aspx?eid=" + EID).openStream());
		// The page is saved under the id made of the edition GUID, "_2", and page number 2.
		manager.savePage(doc.getPage(2), EID + "_2", EID, PUB, 2, "Northampton Chronicle");
		assertEquals(2, manager.getEditionDataSource().getAllPages().get(0).page);
		File file = new File(PS_Application.getPagePath(app, EID, 2));
		assertEquals(1, new PDFDoc(file.getPath()).getPageCount());

		manager.deletePage(manager.getEditionDataSource().getPage(EID + "_2").pageguid);
		assertTrue(manager.getEditionDataSource().getAllPages().isEmpty());
		assertFalse(file.exists());
	}
}

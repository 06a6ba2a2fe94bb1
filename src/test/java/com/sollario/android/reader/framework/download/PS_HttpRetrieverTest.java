/*
 * Robolectric test of PS_HttpRetriever: a search URL answered by the local feed server returns XML
 * that parses into two results. Once the app is offline, the same URL gives back the body it last
 * returned, and a URL never fetched before ends in cancelled. fetch turns the asynchronous
 * callbacks into a return value by polling until one of them has fired.
 */
package com.sollario.android.reader.framework.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.sollario.android.reader.framework.xml.PS_XmlParser;
import com.sollario.android.reader.framework.xml.searchresults.PS_SearchResults;
import com.sollario.jp.AppDriver;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.FeedServer;

/** Search results come back from the feed server and parse; offline, the last body of a URL is handed back. */
@RunWith(RobolectricTestRunner.class)
public class PS_HttpRetrieverTest {

	private static final String EID = "0c141127-1e2d-4a5b-9c00-000000000001";
	private FeedServer server;
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void start() {
		server = FeedServer.start(8089);
	}

	@After
	public void stop() {
		server.stop();
	}

	private String fetch(String url) {
		// A one-element array lets the anonymous listener store its answer where fetch can read
		// it.
		String[] result = new String[1];
		new PS_HttpRetriever(context, url, new PS_HttpRetriever.HttpRetrieverListener() {
			public void finished(String body) {
				result[0] = body;
			}

			public void cancelled() {
				// The marker "cancelled" makes a cancelled fetch show up in the result.
				result[0] = "cancelled";
			}
		}).execute();
		// Waits up to 10 seconds for either callback to fire.
		assertTrue(new AppDriver().runUntil(() -> result[0] != null, 10000));
		return result[0];
	}

	@Test
	public void searchResultsAndOfflineCopy() {
		// The search host in this URL is answered by the feed server the test started.
		String url = "http://search.reader-service.example/android.aspx?q=bypass&eid=" + EID + "&t=e&p=0&rp=0&f=360&s=pa";
		String body = fetch(url);
		PS_SearchResults results = new PS_XmlParser().parseSearchResultsResponse(body);
		assertEquals(2, results.results.size());
		assertEquals(EID, results.results.get(0).eid);
		assertEquals(1, results.results.get(0).pnum);
		assertTrue(results.results.get(0).summary.contains("<b>bypass</b>"));
		assertTrue(results.results.get(0).thumb.contains("pnum=1"));

		AppDriver.offline();
		// Offline, the body stored from the first fetch of the URL is handed back.
		assertEquals(body, fetch(url));
		// A URL that was never fetched has no stored body, so the request is cancelled.
		assertEquals("cancelled", fetch(url + "&other"));
	}
}

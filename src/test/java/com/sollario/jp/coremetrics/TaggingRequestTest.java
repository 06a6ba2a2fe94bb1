package com.sollario.jp.coremetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.FeedServer;

/** A conversion tag reaches the Coremetrics host (the feed server) with the client, visitor and event fields. */
@RunWith(RobolectricTestRunner.class)
public class TaggingRequestTest {

	@Test
	public void conversionTagReachesTheServerWithItsFields() throws Exception {
		FeedServer server = FeedServer.start(8089);
		try {
			TaggingHttpClient.init(RuntimeEnvironment.getApplication(), "127.0.0.1:8089/coremetrics", "90010101", "Chronicle", "NC1");
			TaggingHttpClient.getInstance().createRequest().fireConversionEvent("NC1|Share via email", "2", "Social", "0", "4821730");
			List<String> tags = server.received("coremetrics");
			for (int i = 0; i < 100 && tags.isEmpty(); i++) {
				Thread.sleep(100);
				tags = server.received("coremetrics");
			}
			assertEquals(1, tags.size());
			assertTrue(tags.get(0), tags.get(0).startsWith("/coremetrics?"));
			Map<String, String> fields = new HashMap<>();
			for (String pair : tags.get(0).substring(tags.get(0).indexOf('?') + 1).split("&")) {
				String[] kv = pair.split("=", 2);
				fields.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
			}
			assertEquals("14", fields.get("tid"));
			assertEquals("90010101", fields.get("ci"));
			assertEquals("4821730", fields.get("cjuid"));
			assertEquals("NC1|Share via email", fields.get("cid"));
			assertEquals("2", fields.get("cat"));
			assertEquals("Social", fields.get("ccid"));
			assertEquals("0", fields.get("cpt"));
		} finally {
			server.stop();
		}
	}
}

/*
 * Reads fixture files from stubs/data and runs them through one shared PS_XmlParser, checking the
 * app-settings, edition-list and link parsers against what those fixtures hold. The tests share
 * only the parser and the LATEST edition GUID, which ties the settings' latest-edition pointer to
 * the head of the edition list and to the link fixture file names. Near-empty input is checked
 * too: settings elements that are absent come back as empty strings, and an empty link document
 * gives an empty map.
 */
package com.sollario.android.reader.framework.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.android.reader.framework.xml.editions.PS_Publication;
import com.sollario.android.reader.framework.xml.links.PS_Link;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import org.junit.Test;

/** The feed server's data files parse into the models the screens read. */
public class PS_XmlParserTest {

	/**
	 * This GUID is the first publication's latest edition in appsettings.xml, heads the
	 * newest-first edition list, and names the link fixtures under links/.
	 */
	private static final String LATEST = "0c141127-1e2d-4a5b-9c00-000000000001";
	private final PS_XmlParser parser = new PS_XmlParser();

	/**
	 * The path is relative, so the tests must run with the project root as the working directory;
	 * bytes are decoded as UTF-8.
	 */
	private static String data(String name) throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/data", name)), "UTF-8");
	}

	@Test
	public void appSettings() throws Exception {
		PS_AppSettings s = parser.parseAppSettingsResponse(data("appsettings.xml"));
		assertFalse(s.isDynamic);
		assertEquals("Paper", s.namereader);
		assertEquals("no", s.reverseReader);
		assertEquals(LATEST, s.publications.get(0).latesteditionguid);
		// A bare root element: string fields missing from the XML come back as "" rather than
		// null.
		PS_AppSettings empty = parser.parseAppSettingsResponse("<appsettings/>");
		assertEquals("", empty.useRedLinks);
		assertEquals("", empty.facebookApiKey);
	}

	@Test
	public void editionListNewestFirstWithSupplementsGroupedOrListed() throws Exception {
		// With true, supplements are nested under their parent edition, so the four entries in
		// editions.xml become three editions.
		PS_Publication grouped = parser.parsePublicationListResponse(data("editions.xml"), "pub", true);
		assertEquals(3, grouped.editions.size());
		assertEquals(LATEST, grouped.editions.get(0).editionguid);
		assertEquals("27/11/14", grouped.editions.get(0).date);
		assertEquals(4, Integer.parseInt(grouped.editions.get(0).pages));
		assertEquals("Christmas Gift Guide", grouped.editions.get(0).supplements.get(0).name);

		// With false, each supplement is its own edition: four entries, the supplement second,
		// right after its parent, and none nested.
		PS_Publication flat = parser.parsePublicationListResponse(data("editions.xml"), "pub", false);
		assertEquals(4, flat.editions.size());
		assertEquals("Christmas Gift Guide", flat.editions.get(1).name);
		assertTrue(flat.editions.get(0).supplements.isEmpty());
	}

	@Test
	public void linksAreKeyedByPage() throws Exception {
		// The map is keyed by page number; this fixture has links on pages 1, 2 and 4.
		HashMap<Integer, ArrayList<PS_Link>> links = parser.parseLinksResponse(data("links/" + LATEST + "-link.xml"), 1);
		PS_Link first = links.get(1).get(0);
		// A delta of 0 means the parsed values must equal the fixture's numbers exactly.
		assertEquals(10, first.x, 0);
		assertEquals(20, first.y, 0);
		assertEquals(0.3, first.tran, 0);
		assertTrue(first.isRect);
		assertFalse(first.isVideo);
		assertEquals("none", links.get(2).get(0).color);
		assertEquals(1, links.get(4).size());
		for (ArrayList<PS_Link> videos : parser.parseLinksResponse(data("links/" + LATEST + "-video.xml"), 2).values())
			assertTrue(videos.get(0).isVideo);
		// Empty input gives an empty map rather than an exception.
		assertTrue(parser.parseLinksResponse("", 1).isEmpty());
	}
}

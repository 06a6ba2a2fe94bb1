package com.sollario.android.reader.framework.xml;

import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.android.reader.framework.xml.appsettings.PS_PublicationSettings;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.android.reader.framework.xml.editions.PS_Publication;
import com.sollario.android.reader.framework.xml.links.PS_Link;
import com.sollario.android.reader.framework.xml.searchresults.PS_SearchResult;
import com.sollario.android.reader.framework.xml.searchresults.PS_SearchResults;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Parses the feed server's XML. Each object is one element whose children are named exactly as
 * the model's fields and hold the values as text. Missing children leave the model's defaults,
 * and a body that does not parse gives an empty result, never null.
 */
public class PS_XmlParser {

	/**
	 * Only TYPE_VIDEO changes parsing: it marks every link as a video.
	 */
	public static final int TYPE_LINK = 1;
	public static final int TYPE_VIDEO = 2;

	public PS_AppSettings parseAppSettingsResponse(String xml) {
		PS_AppSettings settings = new PS_AppSettings();
		Element root = parse(xml);
		if (root != null) {
			fill(settings, root);
			for (Element publications : children(root, "publications")) {
				for (Element publication : children(publications, "publication")) {
					settings.publications.add(fill(new PS_PublicationSettings(), publication));
				}
			}
		}
		return settings;
	}

	/**
	 * With detectSupplements each edition keeps its supplements in its own list; without it the
	 * supplements follow their edition in the flat list, as editions of their own.
	 */
	public PS_Publication parsePublicationListResponse(String xml, String pubGuid, boolean detectSupplements) {
		PS_Publication publication = new PS_Publication();
		publication.guid = pubGuid;
		Element root = parse(xml);
		if (root != null) {
			for (Element editions : children(root, "editions")) {
				for (Element element : children(editions, "edition")) {
					PS_Edition edition = parseEdition(element);
					publication.editions.add(edition);
					if (!detectSupplements) {
						// Supplements follow their edition in the flat list and the nested list is
						// emptied, so none appears twice. Only one level is flattened: a
						// supplement's own supplements stay in its list.
						publication.editions.addAll(edition.supplements);
						edition.supplements.clear();
					}
				}
			}
		}
		return publication;
	}

	private PS_Edition parseEdition(Element element) {
		PS_Edition edition = fill(new PS_Edition(), element);
		for (Element supplements : children(element, "supplements")) {
			for (Element supplement : children(supplements, "edition")) {
				// Recursive, since a supplement may carry supplements of its own.
				edition.supplements.add(parseEdition(supplement));
			}
		}
		return edition;
	}

	/**
	 * Links keyed by their 1-based page number. Every entry of a video list is a video.
	 */
	public HashMap<Integer, ArrayList<PS_Link>> parseLinksResponse(String xml, int type) {
		HashMap<Integer, ArrayList<PS_Link>> links = new HashMap<Integer, ArrayList<PS_Link>>();
		Element root = parse(xml);
		if (root != null) {
			for (Element element : children(root, "link")) {
				PS_Link link = fill(new PS_Link(), element);
				if (type == TYPE_VIDEO) {
					link.isVideo = true;
				}
				// A link without a page child keeps page 0 and is filed under key 0.
				if (!links.containsKey(link.page)) {
					links.put(link.page, new ArrayList<PS_Link>());
				}
				links.get(link.page).add(link);
			}
		}
		return links;
	}

	public PS_SearchResults parseSearchResultsResponse(String xml) {
		PS_SearchResults results = new PS_SearchResults();
		Element root = parse(xml);
		if (root != null) {
			for (Element element : children(root, "result")) {
				results.results.add(fill(new PS_SearchResult(), element));
			}
		}
		return results;
	}

	private Element parse(String xml) {
		try {
			// Any failure, including a null xml, gives null, which callers turn into an empty
			// result.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private ArrayList<Element> children(Element parent, String name) {
		ArrayList<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Direct children only, skipping text and comment nodes; a null name takes every
			// element.
			if (n instanceof Element && (name == null || name.equals(n.getNodeName()))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/**
	 * Sets each String, int, double or boolean field named like a child element from its text.
	 */
	private <T> T fill(T model, Element element) {
		for (Element child : children(element, null)) {
			try {
				// getField finds public fields only, inherited ones included. A child that matches
				// no field is skipped.
				Field field = model.getClass().getField(child.getNodeName());
				// Trimmed, so whitespace around numbers still parses.
				String value = child.getTextContent().trim();
				// Fields of any other type, such as the lists, are never set from text.
				Class<?> type = field.getType();
				if (type == String.class) {
					field.set(model, value);
				} else if (type == int.class) {
					// A bad number is logged and leaves the field at its default; the remaining
					// children are still read.
					field.setInt(model, Integer.parseInt(value));
				} else if (type == double.class) {
					field.setDouble(model, Double.parseDouble(value));
				} else if (type == boolean.class) {
					// parseBoolean gives true only for "true" in any letter case; "yes" or "1"
					// gives false.
					field.setBoolean(model, Boolean.parseBoolean(value));
				}
			} catch (NoSuchFieldException e) {
				// not a field of this model
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return model;
	}
}

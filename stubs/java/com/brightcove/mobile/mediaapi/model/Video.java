// Stand-in for the Brightcove Media API's Video: the fields of a looked-up video, read from its JSON object.
package com.brightcove.mobile.mediaapi.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Video {

	private final Long id, accountId;
	private final String flvUrl;
	private final Rendition videoFullLength;
	private final List<Rendition> renditions;

	public Video(JSONObject o) {
		id = o.has("id") ? o.optLong("id") : null;
		accountId = o.has("accountId") ? o.optLong("accountId") : null;
		flvUrl = o.optString("FLVURL", null);
		JSONObject full = o.optJSONObject("videoFullLength");
		videoFullLength = full == null ? null : new Rendition(full);
		JSONArray list = o.optJSONArray("renditions");
		renditions = list == null ? null : new ArrayList<Rendition>();
		for (int i = 0; list != null && i < list.length(); i++) renditions.add(new Rendition(list.optJSONObject(i)));
	}

	public Long getId() { return id; }
	public Long getAccountId() { return accountId; }
	public String getFlvUrl() { return flvUrl; }
	public Rendition getVideoFullLength() { return videoFullLength; }
	public List<Rendition> getRenditions() { return renditions; }
}

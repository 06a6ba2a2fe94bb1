// Stand-in for the Brightcove Media API's Rendition: one encoding of a video, read from its JSON object.
package com.brightcove.mobile.mediaapi.model;

import org.json.JSONObject;

public class Rendition {

	private final String url;
	private final Integer encodingRate, frameWidth, frameHeight;

	Rendition(JSONObject o) {
		url = o.optString("url", null);
		encodingRate = o.optInt("encodingRate");
		frameWidth = o.optInt("frameWidth");
		frameHeight = o.optInt("frameHeight");
	}

	public String getUrl() { return url; }
	public Integer getEncodingRate() { return encodingRate; }
	public Integer getFrameWidth() { return frameWidth; }
	public Integer getFrameHeight() { return frameHeight; }
}

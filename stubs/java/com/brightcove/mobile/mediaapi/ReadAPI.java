// Stand-in for the Brightcove Media API read client: looks a video up by reference id on the video service (the feed server, through the proxy).
// Request:  GET http://goku.brightcove.com/services/library?command=find_video_by_reference_id&reference_id=<ID>&video_fields=<names, comma-separated>&media_delivery=<default|http>&token=<T>
//           (values URL-encoded; video_fields from id,name,renditions,videoStillURL,videoFullLength)
// Response: the JSON text null when there is no such video, else an object; every key optional:
//           {"id":1,"accountId":1,"FLVURL":"http://127.0.0.1:8089/media/ID.mp4",
//            "videoFullLength":{"url":"http://127.0.0.1:8089/media/ID.mp4","encodingRate":400000,"frameWidth":640,"frameHeight":360},
//            "renditions":[{"url":..,"encodingRate":..,"frameWidth":..,"frameHeight":..}]}
package com.brightcove.mobile.mediaapi;

import com.brightcove.mobile.mediaapi.model.Video;
import com.brightcove.mobile.mediaapi.model.enums.MediaDeliveryTypeEnum;
import com.brightcove.mobile.mediaapi.model.enums.VideoFieldEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.EnumSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ReadAPI {

	private static final String LIBRARY_URL = "http://goku.brightcove.com/services/library";
	private final String readToken;
	private MediaDeliveryTypeEnum mediaDelivery = MediaDeliveryTypeEnum.DEFAULT;

	public ReadAPI(String readToken) {
		this.readToken = readToken;
	}

	public void setMediaDeliveryType(MediaDeliveryTypeEnum mediaDelivery) {
		this.mediaDelivery = mediaDelivery;
	}

	/** The video, or null when the service knows no video with this reference id. */
	public Video findVideoByReferenceId(String referenceId, EnumSet<VideoFieldEnum> videoFields, Set<String> customFields) throws IOException {
		StringBuilder fields = new StringBuilder();
		for (VideoFieldEnum f : videoFields) fields.append(fields.length() == 0 ? "" : ",").append(f.getJsonName());
		String url = LIBRARY_URL + "?command=find_video_by_reference_id&reference_id=" + URLEncoder.encode(referenceId, "UTF-8")
				+ "&video_fields=" + URLEncoder.encode(fields.toString(), "UTF-8")
				+ "&media_delivery=" + mediaDelivery.name().toLowerCase() + "&token=" + URLEncoder.encode(readToken, "UTF-8");
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		if (con.getResponseCode() != 200) throw new IOException("HTTP " + con.getResponseCode());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = con.getInputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) body.write(buf, 0, n);
		in.close();
		try {
			Object json = new JSONTokener(body.toString("UTF-8")).nextValue();
			return json instanceof JSONObject ? new Video((JSONObject) json) : null;
		} catch (JSONException e) {
			throw new IOException(e.toString());
		}
	}
}

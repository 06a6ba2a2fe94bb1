/*
 * Builds a tracking-pixel URL for a video event and sends a GET request to it, choosing the host
 * from a region held in static state. trackStreamStart passes STREAM_START to trackEvent, which
 * builds the URL with createTrackingUrl, runs the request and discards the outcome. setRegion
 * writes the shared region that createTrackingUrl reads, so it must be called before tracking for
 * the JP host to be chosen.
 */
package com.brightcove.mobile.android.util;

import com.brightcove.mobile.mediaapi.model.Video;
import com.brightcove.mobile.mediaapi.model.enums.RegionEnum;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Reporter {

	private static final String US_GOKU_URL = "http://goku.brightcove.com/1pix.gif";
	private static final String JP_GOKU_URL = "http://goku.brightcove.co.jp/1pix.gif";
	
	/**
	 * Stays null until setRegion is called; null, like any region other than JP, selects the US
	 * host.
	 */
	private static RegionEnum sRegion;

	protected static void trackEvent(ReportingType type, Video video)
	{
		String trackingUrl = createTrackingUrl(type, video); 
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(trackingUrl);
		try
		{
			// The response is ignored and every failure is swallowed, so tracking never reaches
			// the caller; the client is shut down, releasing its connection, either way.
			httpclient.execute(httpGet);
		}
		catch (Exception e1)
		{
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	public static void setRegion(RegionEnum region)
	{
		sRegion = region;
	}
	
	protected static String createTrackingUrl(ReportingType type, Video video) 
	{
		String event = type.eventString();

		// A missing account or video id is sent as -1. For example, account 123 and no id give
		// "...publisherId=123&affiliateId=&playerTag=Android&videoId=-1&dcsuri=" followed by the
		// event string.
		Long pubId = (video.getAccountId() == null) ? -1L : video.getAccountId().longValue();
		Long videoId = (video.getId() != null) ? video.getId().longValue() : -1L;

		String gokuURL;
		if (sRegion == RegionEnum.JP)
		{
			gokuURL = JP_GOKU_URL;
		}
		else
		{
			gokuURL = US_GOKU_URL;
		}

		String trackingUrl = gokuURL + "?dcsref=notavailable&playerId=&publisherId=" + pubId.toString() + "&affiliateId=&playerTag=Android&videoId=" + videoId.toString() + "&dcsuri=" + event;

		return trackingUrl;
	}


	public static void trackStreamStart(Video video) {
		trackEvent(ReportingType.STREAM_START, video);
	}

}

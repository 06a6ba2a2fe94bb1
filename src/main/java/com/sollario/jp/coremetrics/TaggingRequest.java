/*
 * Builds a query of URL-encoded name=value pairs in a fixed order: tag type, client id, visitor
 * id, the tag's own fields, then app name and site id. The shared values come from static fields
 * of TaggingHttpClient, which must be set before any tag fires. URLEncoder.encode rejects null, so
 * every value, shared or passed in, must be non-null. Each call starts a new thread for its GET
 * and returns at once, with no result for the caller.
 */
package com.sollario.jp.coremetrics;

import android.util.Log;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * One Coremetrics tag: each fire sends a GET to the host TaggingHttpClient was set up with, on its
 * own thread, and forgets it.
 */
public class TaggingRequest 
{
	/**
	 * Sent as the tid parameter to tell the three tag kinds apart.
	 */
	private static final String PAGEVIEW = "1", CONVERSION = "14", ELEMENT = "15";
	private HttpClient httpClient;

	public TaggingRequest(HttpClient httpClient)
	{
		this.httpClient = httpClient;
	}

	public void firePageview(String pageId, String categoryId, String visitorId)
	{
		fire(PAGEVIEW, visitorId, "pi", pageId, "cg", categoryId);
	}

	public void fireConversionEvent(String eventId, String actionType, String categoryId, String points, String visitorId)
	{
		fire(CONVERSION, visitorId, "cid", eventId, "cat", actionType, "ccid", categoryId, "cpt", points);
	}

	public void fireElement(String elementId, String elementCategory, String visitorId)
	{
		fire(ELEMENT, visitorId, "eid", elementId, "ecat", elementCategory);
	}

	private void fire(String tagType, String visitorId, String... fields)
	{
		StringBuilder query = new StringBuilder();
		add(query, "tid", tagType);
		add(query, "ci", TaggingHttpClient.clientID);
		add(query, "cjuid", visitorId);
		// fields holds name, value pairs, so its length must be even, as it is in all three
		// callers.
		for (int i = 0; i < fields.length; i += 2)
		{
			add(query, fields[i], fields[i + 1]);
		}
		add(query, "appName", TaggingHttpClient.appName);
		add(query, "siteID", TaggingHttpClient.siteID);
		final String url = "http://" + TaggingHttpClient.host + "?" + query;
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					httpClient.execute(new HttpGet(url), new BasicResponseHandler());
				}
				catch (Exception e)
				{
					// Any failure is only logged, including a status of 300 or more, which
					// BasicResponseHandler turns into an exception.
					Log.w("TaggingRequest", "Tag not sent: " + url, e);
				}
			}
		}).start();
	}

	private static void add(StringBuilder query, String name, String value)
	{
		if (query.length() > 0)
		{
			query.append('&');
		}
		try
		{
			query.append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			// Java requires every platform to support UTF-8, so this branch is not expected to
			// run.
			throw new RuntimeException(e);
		}
	}
}

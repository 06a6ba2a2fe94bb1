package com.sollario.jp.coremetrics;

import android.content.Context;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class TaggingHttpClient 
{
	private HttpClient httpClient;
	public static Context context;
	private static TaggingHttpClient instance;
	public static String host,appName,clientID,siteID;
	public static boolean ready = false;
	/*
	 * Do not initialize this client if either context is null or any of the host information is blank
	 */
	public static void init(Context mContext, String appHost, String appClient, String clientAppName, String coremetricsSiteID)
	{
		// Any one null string argument throws here, since only mContext is null-checked; an empty
		// string leaves ready false and keeps earlier settings.
		if( mContext!=null && ( !appHost.equals("") && !appClient.equals("") && !clientAppName.equals("") && !coremetricsSiteID.equals("") ))
		{
			context = mContext;
			host = appHost;
			clientID = appClient;
			appName = clientAppName;
			siteID = coremetricsSiteID;
			ready = true;
		}
	}
	
	public static boolean isReady()
	{
		return ready;
	}

	public static TaggingHttpClient getInstance() 
	{
		// No client is built before init succeeds; callers must check for a null result.
		if(ready)
		{
			// Lazy creation is unsynchronised, so two threads calling this at once can each build
			// a client.
			if (instance == null)
			{
				instance = new TaggingHttpClient();
			}
			return instance;
		}
		else
		{
			return null;
		}
	}

	private TaggingHttpClient() 
	{
		// Create and initialize HTTP parameters
		HttpParams params = new BasicHttpParams();
		// Caps pooled connections across all requests sharing this one client.
		ConnManagerParams.setMaxTotalConnections(params, 100);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	 
		// Create and initialize scheme registry 
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(
		        new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(
		        new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		    
		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		httpClient = new DefaultHttpClient(cm, params);
	}
	
	/**
	 * Each call returns a new request, but all of them share the single HttpClient.
	 */
	public TaggingRequest createRequest() 
	{
		return new TaggingRequest(httpClient);
	}
}

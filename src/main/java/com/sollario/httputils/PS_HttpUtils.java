/*
 * Helpers for the HTTP tasks: a connectivity check, and a blocking request that opens an
 * HttpURLConnection, may write a UTF-8 body, and reads the whole response through read. read
 * decodes the response as UTF-8 and closes the stream. request blocks, so it must run off the UI
 * thread, and callers treat its IOException as a failed request.
 */
package com.sollario.httputils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PS_HttpUtils
{
	public static boolean isNetworkAvailable(Context context)
	{
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// GET when body is null, else POST of the body as JSON; an HTTP error status throws
	static String request(String url, String body, int timeout) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			connection.setConnectTimeout(timeout);
			// The caller sets only the connect timeout; any single read that waits longer than 30
			// seconds fails with an IOException.
			connection.setReadTimeout(30000);
			if(body != null)
			{
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			return read(connection.getInputStream());
		}
		finally
		{
			// This runs on success and on failure, so the connection is released even when
			// getInputStream throws for an error status.
			connection.disconnect();
		}
	}

	static String read(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for(int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			// The bytes are decoded only after the stream ends, so a multi-byte character split
			// across two buffers is still decoded correctly.
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}
}

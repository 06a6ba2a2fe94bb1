package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * GETs a URL in the background. With the disk cache on, each body downloaded is kept in a file
 * under the cache dir (folder, name from the URL) and becomes the cached copy once the caller
 * reports it parsed (fileParsedCorrectly). Offline, the cached copy is delivered with fromCache
 * true, followed by failed(NO_NETWORK_WITHCACHE).
 */
public class PS_HttpRetrieverV25 extends AsyncTask<Void, Void, String>
{
	public interface HttpRetrieverListenerV25
	{
		public void finished(String result, boolean fromCache);

		public void failed(DownloaderException ex);

		public void cancelled();
	}

	private Context context;
	private String url;
	private String folder;
	private boolean diskCache;
	private int timeout = 15000;
	private HttpRetrieverListenerV25 listener;
	private String cached;
	private DownloaderException error;

	public PS_HttpRetrieverV25(Context context, String url, HttpRetrieverListenerV25 listener)
	{
		// Defaults to the "feeds" folder with the disk cache on.
		this(context, url, "feeds", true, listener);
	}

	public PS_HttpRetrieverV25(Context context, String url, String folder, boolean diskCache, HttpRetrieverListenerV25 listener)
	{
		this.context = context;
		this.url = url;
		this.folder = folder;
		this.diskCache = diskCache;
		this.listener = listener;
	}

	/**
	 * Sets the connect timeout only; the read timeout stays at 30 s.
	 */
	public void setConnectionTimeout(int ms)
	{
		timeout = ms;
	}

	private static File cacheFile(Context context, String url, String folder, boolean unparsed)
	{
		// The name is the URL's hashCode in hex, e.g. hashCode 255 gives "ff"; ".new" marks a body
		// whose parse is not yet confirmed.
		return new File(new File(context.getCacheDir(), folder), Integer.toHexString(url.hashCode()) + (unparsed ? ".new" : ""));
	}

	/** Makes the body just downloaded for url the cached copy; a body read from the cache already is one. */
	public void fileParsedCorrectly(Context context, String url, String folder, boolean fromCache)
	{
		// Moves the .new file to the cached name; a body served from the cache has no .new file to
		// move.
		if(!fromCache)
			cacheFile(context, url, folder, true).renameTo(cacheFile(context, url, folder, false));
	}

	/** The cached copy for url, or null when there is none. */
	public String getFromDiskUsingUrl(Context context, String url, String folder)
	{
		try
		{
			// A missing file throws FileNotFoundException, an IOException, so no cached copy also
			// yields null.
			return PS_HttpUtils.read(new FileInputStream(cacheFile(context, url, folder, false)));
		}
		catch(IOException e)
		{
			return null;
		}
	}

	@Override
	protected String doInBackground(Void... params)
	{
		if(!PS_HttpUtils.isNetworkAvailable(context))
		{
			if(diskCache)
				cached = getFromDiskUsingUrl(context, url, folder);
			// The cache is looked up only when offline; a failed download with a network up gives
			// DOWNLOAD_FAILED and no cached copy.
			error = new DownloaderException(cached != null ? DownloaderException.ERROR.NO_NETWORK_WITHCACHE : DownloaderException.ERROR.NO_NETWORK);
			return null;
		}
		try
		{
			String result = PS_HttpUtils.request(url, null, timeout);
			if(diskCache)
			{
				// Written as .new so that a body which later fails to parse never replaces the
				// last good cached copy.
				File file = cacheFile(context, url, folder, true);
				// Creates the folder under the cache dir on first use.
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				out.write(result.getBytes("UTF-8"));
				out.close();
			}
			return result;
		}
		catch(IOException e)
		{
			// Also reached when writing the .new file fails, so a body that downloaded fine is
			// dropped then.
			error = new DownloaderException(DownloaderException.ERROR.DOWNLOAD_FAILED);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result)
	{
		if(result != null)
			listener.finished(result, false);
		else
		{
			// Offline with a cache, finished(cached, true) comes first and failed still follows.
			if(cached != null)
				listener.finished(cached, true);
			listener.failed(error);
		}
	}

	@Override
	protected void onCancelled()
	{
		listener.cancelled();
	}
}

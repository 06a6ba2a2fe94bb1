package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * GETs a URL in the background; the body (never null) goes to finished on the UI thread, any
 * failure to cancelled.
 */
public class PS_HttpRetriever extends AsyncTask<Void, Void, String>
{
	public interface HttpRetrieverListener
	{
		public void finished(String result);

		public void cancelled();
	}

	private String url;
	private HttpRetrieverListener listener;

	/**
	 * The context is not kept.
	 */
	public PS_HttpRetriever(Context context, String url, HttpRetrieverListener listener)
	{
		this.url = url;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Void... params)
	{
		try
		{
			return PS_HttpUtils.request(url, null, 15000);
		}
		catch(IOException e)
		{
			// null, not "", marks failure, so an empty body still reaches finished.
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result)
	{
		if(result != null)
			listener.finished(result);
		else
			listener.cancelled();
	}

	@Override
	protected void onCancelled()
	{
		listener.cancelled();
	}
}

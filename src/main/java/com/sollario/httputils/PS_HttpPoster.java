package com.sollario.httputils;

import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONObject;

/**
 * POSTs a JSON body in the background; a non-empty answer goes to finished on the UI thread, an
 * empty answer or a failure to cancelled.
 */
public class PS_HttpPoster extends AsyncTask<Void, Void, String>
{
	public interface HttpPosterListener
	{
		public void finished(String result);

		public void cancelled();
	}

	private String url;
	private JSONObject body;
	private HttpPosterListener listener;

	public PS_HttpPoster(String url, JSONObject body, HttpPosterListener listener)
	{
		this.url = url;
		this.body = body;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Void... params)
	{
		try
		{
			// 15000 is the connect timeout in ms; PS_HttpUtils.request adds a fixed 30 s read
			// timeout.
			return PS_HttpUtils.request(url, body.toString(), 15000);
		}
		catch(IOException e)
		{
			// An empty string stands for failure, so onPostExecute sends it to cancelled just like
			// a genuinely empty answer.
			return "";
		}
	}

	@Override
	protected void onPostExecute(String result)
	{
		if(result.length() > 0)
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

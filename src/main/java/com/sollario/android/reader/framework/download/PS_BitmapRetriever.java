package com.sollario.android.reader.framework.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.net.URL;

/**
 * Downloads an image and reports on the UI thread: finished() with the bitmap, or cancelled()
 * when it could not be fetched or decoded.
 */
public class PS_BitmapRetriever extends AsyncTask<Void, Void, Bitmap> {

	private String url;
	private BitmapRetrieverListener listener;

	public PS_BitmapRetriever(String url, BitmapRetrieverListener listener) {
		this.url = url;
		this.listener = listener;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		try {
			// The whole response is read into memory before decoding.
			byte[] data = PS_HttpRetriever.read(new URL(url).openConnection().getInputStream());
			// Data that cannot be decoded gives null, which leads to cancelled.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// This runs on the UI thread. Network and decode failures both end here as null.
		if (bitmap == null) {
			listener.cancelled();
		} else {
			listener.finished(bitmap);
		}
	}

	public interface BitmapRetrieverListener {
		void finished(Bitmap bitmap);

		void cancelled();
	}
}

package com.sollario.android.reader.framework.misc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at the given URL and hands it over on the UI thread; null when it failed.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

	private BitmapDownloadedListener listener;

	public DownloadImageTask(BitmapDownloadedListener listener) {
		this.listener = listener;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try {
			InputStream in = new URL(urls[0]).openConnection().getInputStream();
			// decodeStream returns null for data it cannot decode, so null can reach the listener
			// without any exception.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// Runs on the UI thread; bitmap may be null.
		listener.finished(bitmap);
	}

	public interface BitmapDownloadedListener {
		void finished(Bitmap bitmap);
	}
}

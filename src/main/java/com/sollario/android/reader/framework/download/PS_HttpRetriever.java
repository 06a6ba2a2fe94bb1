package com.sollario.android.reader.framework.download;

import android.content.Context;
import android.os.AsyncTask;

import com.sollario.httputils.PS_HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Fetches a URL as text and reports on the UI thread. Every body fetched is kept in the cache
 * directory; without a network the last kept body of the URL is handed back instead. A failed
 * fetch, or no network and nothing kept, ends in cancelled(); finished() never gets null.
 */
public class PS_HttpRetriever extends AsyncTask<Void, Void, String> {

	private Context context;
	private String url;
	private HttpRetrieverListener listener;

	public PS_HttpRetriever(Context context, String url, HttpRetrieverListener listener) {
		this.context = context;
		this.url = url;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			File cache = getCacheFile();
			if (!PS_HttpUtils.isNetworkAvailable(context)) {
				// Offline with nothing kept returns null, which onPostExecute turns into
				// cancelled().
				return cache.exists() ? new String(read(new FileInputStream(cache)), "UTF-8") : null;
			}
			// The body is read in full before the cache is written, so a fetch that breaks off
			// leaves the previously kept body in place.
			byte[] body = read(new URL(url).openConnection().getInputStream());
			cache.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(cache);
			out.write(body);
			out.close();
			return new String(body, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			listener.cancelled();
		} else {
			listener.finished(result);
		}
	}

	private File getCacheFile() throws Exception {
		// The MD5 of the URL gives one fixed file name per URL. BigInteger drops leading zeros, so
		// a name can be shorter than 32 hex digits.
		byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
		return new File(context.getCacheDir(), "http/" + new BigInteger(1, digest).toString(16));
	}

	/**
	 * Reads to the end, closes the stream and holds the whole body in memory.
	 */
	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	public interface HttpRetrieverListener {
		void finished(String result);

		void cancelled();
	}
}

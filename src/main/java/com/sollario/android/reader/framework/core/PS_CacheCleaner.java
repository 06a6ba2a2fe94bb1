package com.sollario.android.reader.framework.core;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the cache directory that have not been written for a week. The edition PDFs
 * kept as <cacheDir>/<editionguid>.pdf stay, since an offline start opens editions from them;
 * the shared streaming file cache.pdf is not one of them.
 */
public class PS_CacheCleaner extends AsyncTask<Void, Void, Void> {

	/**
	 * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, one week.
	 */
	private static final long MAX_AGE = 7L * 24 * 60 * 60 * 1000;
	private File cacheDir;

	public PS_CacheCleaner(Context context) {
		cacheDir = context.getCacheDir();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Files last written before now minus a week are deleted.
		clean(cacheDir, System.currentTimeMillis() - MAX_AGE);
		return null;
	}

	private void clean(File dir, long before) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// The edition exemption holds only at the top level. PDFs in subfolders, and
			// cache.pdf, age like any other file.
			boolean edition = dir.equals(cacheDir) && file.getName().endsWith(".pdf") && !file.getName().equals("cache.pdf");
			if (file.isDirectory()) {
				// Subfolders lose their old files but are never deleted themselves.
				clean(file, before);
			} else if (!edition && file.lastModified() < before) {
				file.delete();
			}
		}
	}
}

/*
 * Keeps full editions and single saved pages on disk and records both in the edition database,
 * telling every db listener after each change. start() registers a Download thread in the
 * downloads map under its edition guid and marks the row DOWNLOADING. The thread streams into a
 * ".part" file and sends progress and its final state through report(). report() posts to the main
 * looper, where the row is updated and the map entry dropped once the state is final. The map is
 * what keeps two threads from writing the same edition, and pauseEdition stops a thread only
 * through its volatile flag.
 */
package com.sollario.android.reader.framework.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_Sollario;
import com.sollario.android.reader.framework.sql.PS_EditionDataSource;
import com.sollario.android.reader.framework.sql.models.PS_EditionModel;
import com.sollario.android.reader.framework.sql.models.PS_PageModel;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import pdftron.PDF.PDFDoc;
import pdftron.PDF.Page;

/**
 * Downloads whole editions to getFullEditionPath and saves single pages to getPagePath, keeping
 * both lists in the edition database. A paused or failed download keeps its partial file and
 * continues from it when resumed. Every change is reported to the db listeners on the UI thread.
 */
public class PS_DownloadManager {

	/**
	 * Values of the download_state column. The constructor turns DOWNLOADING rows into PAUSED, and
	 * start skips COMPLETE editions.
	 */
	public static final int DOWNLOADING = 1;
	public static final int PAUSED = 2;
	public static final int FAILED = 3;
	public static final int COMPLETE = 4;

	private Context context;
	private PS_EditionDataSource editionDataSource;
	/**
	 * Keyed by tag, so a second listener added under the same tag replaces the first.
	 */
	private HashMap<String, PS_Sollario.GenericListener> dbListeners = new HashMap<String, PS_Sollario.GenericListener>();
	/**
	 * Running downloads by edition guid. An entry lives from start until report sees a final state
	 * or deleteEdition removes it; while it exists, start will not begin another thread for that
	 * edition.
	 */
	private HashMap<String, Download> downloads = new HashMap<String, Download>();
	/**
	 * Bound to the main looper: report and changed post here, so row updates from download threads
	 * and listener calls run on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public PS_DownloadManager(Context context) {
		this.context = context.getApplicationContext();
		editionDataSource = new PS_EditionDataSource(this.context);
		// Downloads cut off by the end of the last run show as paused, ready to resume.
		for (PS_EditionModel edition : editionDataSource.getEditions().values()) {
			if (edition.download_state == DOWNLOADING) {
				edition.download_state = PAUSED;
				editionDataSource.saveEdition(edition);
			}
		}
	}

	public PS_EditionDataSource getEditionDataSource() {
		return editionDataSource;
	}

	public void addDbListener(String tag, PS_Sollario.GenericListener listener) {
		dbListeners.put(tag, listener);
	}

	public void removeDbListener(String tag) {
		dbListeners.remove(tag);
	}

	/**
	 * Adds the edition to the store and starts its download; an edition already stored or
	 * downloading is left as it is, a paused or failed one is resumed.
	 */
	public void downloadEdition(PS_Edition edition, Context context) {
		// A stored edition keeps its stored fields and state. Only a new one is built from the
		// feed edition, with progress and state left at their default of 0.
		PS_EditionModel model = editionDataSource.getEdition(edition.editionguid);
		if (model == null) {
			model = new PS_EditionModel();
			model.editionguid = edition.editionguid;
			model.pubguid = edition.pubguid;
			model.name = edition.name;
			model.date = edition.date;
			model.pages = edition.pages;
		}
		start(model);
	}

	public void resumeDownload(String editionGuid) {
		PS_EditionModel model = editionDataSource.getEdition(editionGuid);
		if (model != null) {
			start(model);
		}
	}

	/**
	 * Stores the edition as downloading and starts its download, unless it is complete or running.
	 */
	private void start(PS_EditionModel model) {
		String editionGuid = model.editionguid;
		// Skipping running downloads keeps a second thread from appending to the same .part file.
		if (model.download_state != COMPLETE && !downloads.containsKey(editionGuid)) {
			PS_Application application = (PS_Application) context.getApplicationContext();
			Download download = new Download(editionGuid, application.getFullPDFLocation(model.pubguid, editionGuid), new File(application.getFullEditionPath(editionGuid)));
			// Put in the map before the thread starts, so the thread's first report finds its own
			// entry.
			downloads.put(editionGuid, download);
			model.download_state = DOWNLOADING;
			editionDataSource.saveEdition(model);
			download.start();
			changed();
		}
	}

	/**
	 * Stops the download after the block being read; the thread then records the pause.
	 */
	public void pauseEdition(String editionGuid) {
		Download download = downloads.get(editionGuid);
		if (download != null) {
			// Only the flag is set. The map entry stays until the thread's final report arrives,
			// so start cannot begin a second download in the meantime.
			download.paused = true;
		}
	}

	public void deleteEdition(String editionGuid) {
		pauseEdition(editionGuid);
		// Once the entry is gone, the thread's later reports fail the identity check in report,
		// find no row, and remove any file written since this delete.
		downloads.remove(editionGuid);
		editionDataSource.deleteEdition(editionGuid);
		deleteFiles(editionGuid);
		changed();
	}

	public void savePage(Page page, String pageGuid, String editionGuid, String pubGuid, int pageNum, String editionName) {
		try {
			File file = new File(PS_Application.getPagePath(context, editionGuid, pageNum));
			// Creates the page directory before the document is saved into it.
			file.getParentFile().mkdirs();
			PDFDoc doc = new PDFDoc();
			doc.pagePushBack(page);
			doc.save(file.getPath(), 0, null);
			PS_PageModel model = new PS_PageModel();
			model.pageguid = pageGuid;
			model.editionguid = editionGuid;
			model.pubguid = pubGuid;
			model.page = pageNum;
			model.name = editionName;
			editionDataSource.savePage(model);
			changed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deletePage(String pageGuid) {
		PS_PageModel model = editionDataSource.getPage(pageGuid);
		if (model != null) {
			// The file goes before the row, because its path is rebuilt from the row's editionguid
			// and page.
			new File(PS_Application.getPagePath(context, model.editionguid, model.page)).delete();
			editionDataSource.deletePage(pageGuid);
			changed();
		}
	}

	private void deleteFiles(String editionGuid) {
		String path = ((PS_Application) context.getApplicationContext()).getFullEditionPath(editionGuid);
		new File(path).delete();
		// Also removes a partial download left by a pause or failure.
		new File(path + ".part").delete();
	}

	private void changed() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Iterates over a copy, so a listener may add or remove listeners inside
				// finished().
				for (PS_Sollario.GenericListener listener : new ArrayList<PS_Sollario.GenericListener>(dbListeners.values())) {
					listener.finished();
				}
			}
		});
	}

	/**
	 * Records progress or the end of a download on the UI thread. A download whose edition was
	 * deleted meanwhile only has its files removed.
	 */
	private void report(final Download download, final int progress, final int state) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				PS_EditionModel model = editionDataSource.getEdition(download.editionGuid);
				// The report must come from the exact Download now in the map. Reports from a
				// thread that was deleted, or deleted and started again, stop here, and files are
				// removed only when no row exists, so a restarted download keeps its files.
				if (downloads.get(download.editionGuid) != download) {
					if (model == null) {
						deleteFiles(download.editionGuid);
					}
					return;
				}
				if (state != DOWNLOADING) {
					// Dropping the entry on PAUSED, FAILED or COMPLETE lets a later resume call
					// start again.
					downloads.remove(download.editionGuid);
				}
				model.progress = progress;
				model.download_state = state;
				editionDataSource.saveEdition(model);
				changed();
			}
		});
	}

	private class Download extends Thread {

		String editionGuid;
		String url;
		File file;
		volatile boolean paused;

		Download(String editionGuid, String url, File file) {
			this.editionGuid = editionGuid;
			this.url = url;
			this.file = file;
		}

		@Override
		public void run() {
			File part = new File(file.getPath() + ".part");
			// The resume point is the length of the partial file, which is 0 when no part file
			// exists.
			long done = part.length();
			int percent = 0;
			// The state stays FAILED unless the code reaches a pause or a completed rename. An
			// IOException goes straight to the final report with it.
			int state = FAILED;
			try {
				file.getParentFile().mkdirs();
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				if (done > 0) {
					// For example, 5000 bytes on disk sends "bytes=5000-", which asks only for the
					// rest.
					connection.setRequestProperty("Range", "bytes=" + done + "-");
				}
				int code = connection.getResponseCode();
				// 416 (range not satisfiable) means the part already holds the whole file, so done
				// is kept and reading is skipped. Any other code but 206 restarts from 0, and the
				// part is overwritten because append is then false.
				boolean ended = code == 416;
				if (code != 206) {
					done = ended ? done : 0;
				}
				long length = connection.getContentLength();
				// For 206 the content length is the remaining bytes. For example, 5000 done plus
				// 15000 remaining gives 20000, so 10000 read reports 50. An unknown length (-1)
				// gives 0, which turns off progress reports.
				long total = length < 0 ? 0 : done + length;
				if (!ended) {
					InputStream in = connection.getInputStream();
					FileOutputStream out = new FileOutputStream(part, code == 206);
					byte[] buffer = new byte[8192];
					int n = 0;
					// The flag is checked before each read, so a pause takes effect once the
					// current block is written.
					while (!paused && (n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						done += n;
						// A report is sent only when the whole percent changes, so there are at
						// most about a hundred posts per run.
						if (total > 0 && done * 100 / total != percent) {
							percent = (int) (done * 100 / total);
							report(this, percent, DOWNLOADING);
						}
					}
					out.close();
					in.close();
					// True only when the stream hit its end. A pause leaves n at its last count,
					// which is 0 if no read happened.
					ended = n == -1;
				}
				// A pause wins even when the stream ended in the same step, so the file stays a
				// .part.
				if (paused) {
					state = PAUSED;
				} else if (ended && part.renameTo(file)) {
					percent = 100;
					state = COMPLETE;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			report(this, percent, state);
		}
	}
}

/*
 * Extracts a zip archive on a background AsyncTask and reports entry counts, per-entry byte
 * progress and errors to a listener. unzip builds the archive path and starts the task.
 * doInBackground walks the entries in order and hands each to unzipEntry, which first runs
 * checkEntryInside and then either creates a directory or copies the file. Any failure sets the
 * shared _errored flag, which stops the entry loop and makes onPostExecute skip
 * finishedSuccessfully. Progress callbacks run on the worker thread, while onPostExecute runs on
 * the main thread.
 */
package com.sollario.httputils.filemanager;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PS_UnZipper
{
	private static final String	TAG	= "PS_UnZipper";

	public interface PS_UnZipListener
	{
		public void finishedSuccessfully();

		public void setTotal(int total);

		public void setCurrent(int current);

		public void progressBarMax(int size);

		public void progressBarUpdate(int px);
		
		public void unZipError(Exception e);
	}

	private PS_UnZipListener	_listener;

	private String				mFileName;
	private String				mFilePath;
	private String				mDestinationPath;
	/**
	 * Set to true by a failed archive open, entry copy or directory creation; nothing in this
	 * class resets it.
	 */
	protected boolean			_errored;

	public PS_UnZipper(String fileName, String filePath, String destinationPath, PS_UnZipListener listener)
	{
		mFileName = fileName;
		mFilePath = filePath;
		mDestinationPath = destinationPath;
		_listener = listener;
	}

	public void unzip()
	{
		// For filePath "/sdcard/jp" and fileName "issue1" the task opens "/sdcard/jp/issue1.zip",
		// so the name is given without its extension.
		String fullPath = mFilePath + "/" + mFileName + ".zip";
		new UnZipTask().execute(fullPath, mDestinationPath);
	}

	private class UnZipTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params)
		{
			Thread.currentThread().setName(getClass().getSimpleName() + mFileName);

			String filePath = params[0];
			String destinationPath = params[1];

			File archive = new File(filePath);
			ZipFile zipfile = null;

			try
			{
				zipfile = new ZipFile(archive);
				if (_listener != null)
				{
					_listener.setTotal(zipfile.size());
				}

				int current = 0;
				for (Enumeration e = zipfile.entries(); e.hasMoreElements();)
				{
					ZipEntry entry = (ZipEntry) e.nextElement();
					// unzipEntry catches its own failures and only sets _errored, so the count is
					// still reported for a failed entry before the loop stops.
					unzipEntry(zipfile, entry, destinationPath);

					current++;
					if (_listener != null)
					{
						_listener.setCurrent(current);
					}
					if (_errored)
					{
						break;
					}
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error while extracting file " + archive, e);
				_listener.unZipError(e);
				_errored = true;
				return false;
			}
			finally
			{
				// The archive is closed whether the extraction ends well or not.
				if (zipfile != null)
				{
					try
					{
						zipfile.close();
					}
					catch (IOException e)
					{
						Log.e(TAG, "Error while closing " + archive, e);
					}
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if (!_errored)
			{
				_listener.finishedSuccessfully();
			}
		}

		private void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) throws IOException
		{
			try
			{
				checkEntryInside(outputDir, entry);
				if (entry.isDirectory())
				{
					createDir(new File(outputDir, entry.getName()));
				}
				else
				{
					File outputFile = new File(outputDir, entry.getName());
					if (!outputFile.getParentFile().exists())
					{
						createDir(outputFile.getParentFile());
					}

					BufferedInputStream zin = new BufferedInputStream(zipfile.getInputStream(entry));
					FileOutputStream fout = null;

					try
					{
						fout = new FileOutputStream(outputFile);
						int x = 0;
						// reading and writing

						byte[] buffer = new byte[4096];
						int c;

						// Progress is per entry: the maximum is the entry's uncompressed size and
						// each update is the running total written, so a 10000-byte entry read in
						// full 4096-byte chunks reports 4096, 8192 and 10000.
						_listener.progressBarMax((int) entry.getSize());
						while ((c = zin.read(buffer)) != -1)
						{
							fout.write(buffer, 0, c);
							x += c;
							_listener.progressBarUpdate(x);
						}
					}
					catch (Exception e)
					{
						_listener.unZipError(e);
						_errored = true;
					}
					finally
					{
						if (fout != null)
						{
							fout.close();
						}
						zin.close();

					}
				}
			}
			catch (Exception ex)
			{
				_listener.unZipError(ex);
				_errored = true;
			}
		}

		/**
		 * Compares canonical paths, so ".." parts are resolved. With outputDir "/sd/out", entry
		 * "../a.txt" resolves to "/sd/a.txt", which lacks the prefix "/sd/out/" and is rejected.
		 * The trailing separator also rejects "/sd/out2/a.txt", while an entry resolving to the
		 * directory itself is allowed.
		 */
		private void checkEntryInside(String outputDir, ZipEntry entry) throws IOException
		{
			File base = new File(outputDir).getCanonicalFile();
			String basePath = base.getPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			String targetPath = new File(base, entry.getName()).getCanonicalPath();
			if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix))
			{
				throw new IOException("Entry is outside of the target dir: " + entry.getName());
			}
		}

		/**
		 * Does nothing for a path that already exists; a failed mkdirs marks the run as failed and
		 * throws.
		 */
		private void createDir(File dir)
		{
			if (dir.exists())
			{
				return;
			}
			if (!dir.mkdirs())
			{
				// The failure is thrown to the catch in unzipEntry, which reports it to the
				// listener once.
				RuntimeException runTime =  new RuntimeException("Could not create directory: " + dir);
				_errored = true;
				throw runTime;
			}
		}
	}

	public String getFileName()
	{
		return mFileName;
	}

	public String getFilePath()
	{
		return mFilePath;
	}

	public String getDestinationPath()
	{
		return mDestinationPath;
	}
}

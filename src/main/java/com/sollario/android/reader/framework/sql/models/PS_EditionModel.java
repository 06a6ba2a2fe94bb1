package com.sollario.android.reader.framework.sql.models;

/**
 * A stored (or storing) full edition. progress is in percent; download_state is one of the
 * PS_DownloadManager states, 4 meaning the whole edition is on disk.
 */
public class PS_EditionModel {

	public String editionguid;
	public String pubguid;
	public String name;
	public String date;
	public String pages;
	public int progress;
	/**
	 * A new model holds 0 until PS_DownloadManager.start stores it as DOWNLOADING.
	 */
	public int download_state;
}

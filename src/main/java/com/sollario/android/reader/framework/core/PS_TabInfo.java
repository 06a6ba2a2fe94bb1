package com.sollario.android.reader.framework.core;

/**
 * Describes one tab of the tab host: its tag, label, icon, activity and whether the header shows.
 */
public class PS_TabInfo {

	public String TAG;
	public String label;
	public int icon;
	public Class c;
	public boolean showHeader;
}

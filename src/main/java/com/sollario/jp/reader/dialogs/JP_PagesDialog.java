/*
 * Pages dialog whose list adapter is a JP_PagesDialogAdapter built from the edition id and page
 * count it receives.
 */
package com.sollario.jp.reader.dialogs;

import android.widget.BaseAdapter;

import com.sollario.android.reader.framework.activities.tabs.reader.dialogs.pages.PS_PagesDialog;

public class JP_PagesDialog extends PS_PagesDialog{

	protected BaseAdapter getAdapter(String eid, int pageCount) {
		return new JP_PagesDialogAdapter (this, application, eid, pageCount);
	}
	
}

/*
 * Opened with the extras "eid" and "pageCount", it fills a grid through getAdapter. On a tap, it
 * turns the 0-based grid position into a 1-based page number for the caller and finishes.
 */
package com.sollario.android.reader.framework.activities.tabs.reader.dialogs.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;

/**
 * Thumbnails of every page of edition "eid" ("pageCount" pages); a tap returns its number as
 * "pnum".
 */
public class PS_PagesDialog extends Activity {

	public static final int PAGES_RESULT_CODE = 1987;

	protected PS_Application application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ps_pages_dialog);
		application = (PS_Application) getApplication();
		// The extras bundle is used without a null check, so the caller must always pass extras. A
		// missing pageCount reads as 0 and leaves the grid empty.
		Bundle extras = getIntent().getExtras();
		GridView grid = (GridView) findViewById(R.id.ps_pages_grid);
		grid.setAdapter(getAdapter(extras.getString("eid"), extras.getInt("pageCount")));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// Position 0 is page 1, so a tap on the fifth cell returns pnum 5.
				intent.putExtra("pnum", position + 1);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	/**
	 * A subclass may return another adapter. The click handler still assumes that position n is
	 * page n + 1.
	 */
	protected BaseAdapter getAdapter(String eid, int pageCount) {
		return new PS_PagesDialogAdapter(this, application, eid, pageCount);
	}

	public void close(View v) {
		// Finishing without setResult returns RESULT_CANCELED.
		finish();
	}
}

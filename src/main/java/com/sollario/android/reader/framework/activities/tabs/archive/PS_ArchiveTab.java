package com.sollario.android.reader.framework.activities.tabs.archive;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_Sollario;
import com.sollario.android.reader.framework.coverflow.CoverAdapter;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;

import java.util.ArrayList;

/**
 * Archive tab: the editions of the selected publication as a cover flow, titled with the date of
 * the cover in front. A tap opens that edition in the reader.
 */
public class PS_ArchiveTab extends Activity {

	protected static final int SUPPLEMENTS_INT = 1990;

	protected PS_Application application;
	protected ArrayList<PS_Edition> editions;
	protected TextView title;
	protected Gallery coverFlow;
	protected CoverAdapter adapter;
	protected int editionPosition = 0;
	protected boolean clickable = true;
	protected Handler handler;

	/**
	 * The archive and the supplements overlay read the same list, so an edition index means the
	 * same edition in both.
	 */
	static ArrayList<PS_Edition> getEditions(PS_Application application) {
		return application.getSelectedPublication().editions;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ps_archive);
		initialise();
	}

	/**
	 * Also run again by refresh, so every view is set up from the current edition list.
	 */
	protected void initialise() {
		application = (PS_Application) getApplication();
		handler = new Handler();
		editions = getEditions(application);
		// Back to the first cover, since after a refresh the old position may lie past the end of
		// the new list.
		editionPosition = 0;
		title = (TextView) findViewById(R.id.archive_title);
		setUpButtons();
		setUpRefreshButton();
		coverFlow = (Gallery) findViewById(R.id.archive_coverflow);
		coverFlow.setAdapter(getAdapter());
		coverFlow.setOnItemClickListener(getOnItemClickListener());
		coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Kept for doConfiguration, which puts the same cover in front after the adapter
				// is replaced.
				editionPosition = position;
				// position indexes editions because the adapter is built from the same list.
				setTitleText(editions.get(position).date);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	protected void setUpButtons() {
	}

	protected void setUpRefreshButton() {
		findViewById(R.id.archive_header_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh(v);
			}
		});
	}

	/**
	 * Downloads the edition lists again and rebuilds the tab from them.
	 */
	public void refresh(View v) {
		// finished is not assumed to run on the UI thread, so the rebuild is posted to it. A
		// cancelled refresh leaves the tab as it was.
		application.refreshPublicationXml(new PS_Sollario.GenericListener() {

			@Override
			public void finished() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						initialise();
					}
				});
			}

			@Override
			public void cancelled() {
			}
		});
	}

	protected void setTitleText(String text) {
		title.setText(text);
	}

	protected AdapterView.OnItemClickListener getOnItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the same list the adapter was built from.
				application.launchEdition(PS_ArchiveTab.this, editions.get(position));
			}
		};
	}

	protected CoverAdapter getAdapter() {
		// The replaced adapter is destroyed before a new one is made, so only one is live at a
		// time.
		if (adapter != null) {
			adapter.destroy();
		}
		adapter = new PS_ArchiveCoverAdapter(this, application, editions, application.getSubscriptionManager());
		return adapter;
	}

	@Override
	protected void onResume() {
		super.onResume();
		doResume();
	}

	/**
	 * Redraws the covers, whose state may have changed while another tab was showing.
	 */
	protected void doResume() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		doConfiguration();
	}

	/**
	 * Cover sizes follow the orientation, so a new adapter is made for the new one.
	 */
	protected void doConfiguration() {
		coverFlow.setAdapter(getAdapter());
		// Puts back the cover that was in front before the change.
		coverFlow.setSelection(editionPosition);
	}

	@Override
	protected void onDestroy() {
		// Nulled after destroy, so a later getAdapter does not destroy it a second time.
		if (adapter != null) {
			adapter.destroy();
			adapter = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back goes to the tab host instead of finishing this tab's activity on its own.
		getParent().onBackPressed();
	}
}

/*
 * Opened with an "editionPos" extra, it looks up that index in the edition list the archive tab
 * also reads. It titles itself with that edition's name and fills the list from the edition and
 * its supplements. A tap passes the choice back through setResult and closes the overlay.
 */
package com.sollario.android.reader.framework.activities.tabs.archive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;

/**
 * Lists an archive edition and its supplements. Row 0 is the edition itself, row n its supplement
 * n - 1; the pick is returned as "position" (the edition index), "supplement" and "supplementPos".
 */
public class PS_SupplementsOverlay extends Activity {

	protected PS_Application application;
	protected PS_Edition edition;
	protected int editionPos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ps_supplements);
		application = (PS_Application) getApplication();
		// The caller must pass an index into the archive's current edition list. The -1 default is
		// not an index that get accepts.
		editionPos = getIntent().getIntExtra("editionPos", -1);
		edition = PS_ArchiveTab.getEditions(application).get(editionPos);
		((TextView) findViewById(R.id.ps_custom_title)).setText(edition.name);

		ListView list = (ListView) findViewById(R.id.supplements_list);
		list.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				// The extra row is the edition itself, placed ahead of its supplements. With no
				// supplements, the list shows only the edition.
				return edition.supplements.size() + 1;
			}

			@Override
			public PS_Edition getItem(int position) {
				// For example, position 0 gives the edition and position 3 gives
				// supplements.get(2).
				return position == 0 ? edition : edition.supplements.get(position - 1);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are inflated only when none is recycled. Each call then resets the name and
				// the image, so a reused row never shows an earlier item.
				if (convertView == null) {
					convertView = LayoutInflater.from(PS_SupplementsOverlay.this).inflate(R.layout.ps_supplements_item, parent, false);
				}
				PS_Edition item = getItem(position);
				((TextView) convertView.findViewById(R.id.supplements_item_name)).setText(item.name);
				loadImage((ImageView) convertView.findViewById(R.id.supplements_item_image),
						application.getThumbnailURL(item.editionguid), position == 0);
				return convertView;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("position", editionPos);
				// Row 0 sends supplement false and supplementPos -1. Row 2 sends true and 1, which
				// is the index into edition.supplements.
				data.putExtra("supplement", position > 0);
				data.putExtra("supplementPos", position - 1);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	protected void loadImage(ImageView img, String url, boolean baseEdition) {
		application.getImageManager().loadImage(img, url, true);
	}

	/**
	 * Finishing without setResult returns RESULT_CANCELED to the caller.
	 */
	public void close(View v) {
		finish();
	}
}

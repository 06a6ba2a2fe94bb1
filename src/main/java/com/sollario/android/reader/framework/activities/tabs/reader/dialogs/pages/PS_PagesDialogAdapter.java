/*
 * Builds one grid cell per page for the pages dialog and numbers the cells from 1. Each thumbnail
 * points at the edition's thumbnail URL with the page number appended. Views are recycled, so
 * every call resets both the label and the image.
 */
package com.sollario.android.reader.framework.activities.tabs.reader.dialogs.pages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;

/**
 * One cell a page: its thumbnail and its number. Item n is page n + 1.
 */
public class PS_PagesDialogAdapter extends BaseAdapter {

	protected Context context;
	protected PS_Application application;
	protected String eid;
	protected int pageCount;

	public PS_PagesDialogAdapter(Context context, PS_Application application, String eid, int pageCount) {
		this.context = context;
		this.application = application;
		this.eid = eid;
		this.pageCount = pageCount;
	}

	@Override
	public int getCount() {
		// One cell per page. A pageCount of 0 gives an empty grid.
		return pageCount;
	}

	@Override
	public Integer getItem(int position) {
		// Gives the 1-based page number, so position 0 is page 1.
		return position + 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new cell is inflated only when no recycled one is passed in.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.ps_pages_dialog_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.ps_pages_item_number)).setText(String.valueOf(position + 1));
		// For example, position 2 loads the edition's thumbnail URL followed by &pnum=3.
		loadImage((ImageView) convertView.findViewById(R.id.ps_pages_item_image),
				application.getThumbnailURL(eid) + "&pnum=" + (position + 1));
		return convertView;
	}

	/**
	 * Kept separate so subclasses can change how thumbnails load without changing getView.
	 */
	protected void loadImage(ImageView iv, String thumbUrl) {
		application.getImageManager().loadImage(iv, thumbUrl, true);
	}
}

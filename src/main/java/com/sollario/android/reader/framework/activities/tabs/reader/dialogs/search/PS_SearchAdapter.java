/*
 * Feeds search results to a list. setResults swaps the whole list, and the owner must then call
 * notifyDataSetChanged for the rows to follow. Each row shows the hit's page number, its summary
 * rendered from HTML and a thumbnail from the result's own URL.
 */
package com.sollario.android.reader.framework.activities.tabs.reader.dialogs.search;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.searchresults.PS_SearchResult;

import java.util.ArrayList;

/**
 * One row a search hit: the page thumbnail, the page number and the summary.
 */
public class PS_SearchAdapter extends BaseAdapter {

	protected ArrayList<PS_SearchResult> results;
	protected Context context;
	protected PS_Application application;

	public PS_SearchAdapter(ArrayList<PS_SearchResult> results, Context context, PS_Application application) {
		this.results = results;
		this.context = context;
		this.application = application;
	}

	/**
	 * Replaces the list without notifying the view. getCount reads the new list straight away, so
	 * the owner should notify before the list lays out again.
	 */
	public void setResults(ArrayList<PS_SearchResult> results) {
		this.results = results;
	}

	@Override
	public int getCount() {
		// The list must not be null; an empty list gives no rows.
		return results.size();
	}

	@Override
	public PS_SearchResult getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated only when none is recycled, and every field is set again below.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.ps_search_result_item, parent, false);
		}
		PS_SearchResult result = getItem(position);
		((TextView) convertView.findViewById(R.id.ps_search_result_page)).setText(context.getString(R.string.str_search_page, result.pnum));
		setSummaryText((TextView) convertView.findViewById(R.id.ps_search_result_summary), result.summary);
		// Unlike the page adapters, the thumbnail URL comes whole from the result and is not built
		// from an edition guid.
		loadImage((ImageView) convertView.findViewById(R.id.ps_search_result_thumb), result.thumb);
		return convertView;
	}

	protected void loadImage(ImageView iv, String thumb) {
		application.getImageManager().loadImage(iv, thumb, true);
	}

	protected void setSummaryText(TextView tv, String summary) {
		// Summaries carry HTML markup, which fromHtml turns into styled text so the tags are not
		// shown.
		tv.setText(Html.fromHtml(summary));
	}
}

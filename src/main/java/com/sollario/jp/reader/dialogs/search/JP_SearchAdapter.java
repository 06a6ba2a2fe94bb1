/*
 * Search-result adapter that loads thumbnails straight from their URLs with no placeholder, and
 * shows each summary as plain lowercase text after an ellipsis.
 */
package com.sollario.jp.reader.dialogs.search;

import android.content.Context;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.sollario.android.reader.framework.activities.tabs.reader.dialogs.search.PS_SearchAdapter;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.searchresults.PS_SearchResult;

import java.util.ArrayList;

public class JP_SearchAdapter extends PS_SearchAdapter
{
	public JP_SearchAdapter(ArrayList<PS_SearchResult> results, Context context, PS_Application application)
    {
		super(results, context, application);
    }
	
	@Override
	protected void loadImage( ImageView iv, String thumb )
	{
		UrlImageViewHelper.setUrlDrawable(iv, thumb);
	}
	
	@Override
	protected void setSummaryText( TextView tv, String summary )
	{
		// Html.fromHtml decodes entities, so escaped tags come out as literal text and are removed
		// afterwards: "&lt;b&gt;Rain&lt;/b&gt; Today" becomes "... rain today".
		tv.setText("... " + Html.fromHtml(summary).toString().toLowerCase().replace("<b>", "").replace("</b>", ""));
	}
}

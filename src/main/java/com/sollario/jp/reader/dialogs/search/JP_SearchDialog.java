/*
 * Search box that wraps its results in a JP_SearchAdapter, passing the result list, this activity
 * as context and the application.
 */
package com.sollario.jp.reader.dialogs.search;

import android.widget.BaseAdapter;

import com.sollario.android.reader.framework.activities.tabs.reader.dialogs.search.PS_SearchBox;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.searchresults.PS_SearchResults;

public class JP_SearchDialog extends PS_SearchBox{
	
	@Override
	protected BaseAdapter retrieveAdapter( PS_SearchResults results   )
	{
		return new JP_SearchAdapter(results.results, this, (PS_Application) getApplication());
	}

}

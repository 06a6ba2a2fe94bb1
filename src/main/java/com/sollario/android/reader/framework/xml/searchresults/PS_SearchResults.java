/*
 * Search hits, in the order their result elements appear.
 */
package com.sollario.android.reader.framework.xml.searchresults;

import java.util.ArrayList;

public class PS_SearchResults {

	public ArrayList<PS_SearchResult> results = new ArrayList<PS_SearchResult>();
}

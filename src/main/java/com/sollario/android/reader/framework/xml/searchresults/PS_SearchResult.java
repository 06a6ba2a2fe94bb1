package com.sollario.android.reader.framework.xml.searchresults;

/**
 * One search hit: the edition, the page, a thumbnail URL and an HTML summary with the term in
 * bold.
 */
public class PS_SearchResult {

	public String eid;
	/**
	 * A pnum that is not numeric leaves 0.
	 */
	public int pnum;
	public String thumb;
	public String summary;
}

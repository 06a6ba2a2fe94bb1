package com.sollario.android.reader.framework.sql.models;

/**
 * A single saved page. pageguid is "<editionguid>_<page>" and name the edition's name.
 */
public class PS_PageModel {

	public String pageguid;
	public String editionguid;
	public String pubguid;
	/**
	 * Page number as passed to savePage; together with editionguid it names the page file.
	 */
	public int page;
	public String name;
}

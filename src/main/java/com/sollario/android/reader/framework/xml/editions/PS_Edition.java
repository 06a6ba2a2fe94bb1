package com.sollario.android.reader.framework.xml.editions;

import java.util.ArrayList;

/**
 * One edition of the edition list. date is dd/MM/yy and pages the page count as text.
 */
public class PS_Edition {

	/**
	 * Field names are the XML element names; renaming one stops it from being filled.
	 */
	public String editionguid;
	public String pubguid;
	public String pubName;
	public String name;
	public String date;
	public String pages;
	public String lastmodified;
	public String url;
	public String pagesList;
	/**
	 * Filled from the supplements element, not by field name.
	 */
	public ArrayList<PS_Edition> supplements = new ArrayList<PS_Edition>();
}

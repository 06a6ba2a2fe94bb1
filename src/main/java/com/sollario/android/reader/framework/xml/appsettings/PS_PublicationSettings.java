package com.sollario.android.reader.framework.xml.appsettings;

import java.io.Serializable;

/**
 * One publication of the app settings, with the latest edition filled in from its edition list.
 */
public class PS_PublicationSettings implements Serializable {

	/**
	 * Field names must match the XML element names exactly, case included, since the parser maps
	 * them by reflection.
	 */
	public String GUID;
	public String name;
	public String latesteditionguid;
	public String latestname;
}

package com.sollario.android.reader.framework.xml.editions;

import java.util.ArrayList;

/**
 * A publication and its editions, newest first.
 */
public class PS_Publication {

	public String guid;
	/**
	 * Kept in the order the edition elements appear; when flattened, supplements follow their
	 * edition.
	 */
	public ArrayList<PS_Edition> editions = new ArrayList<PS_Edition>();
}

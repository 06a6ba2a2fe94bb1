package com.sollario.android.reader.framework.core;

import android.graphics.Color;

/**
 * Shared listener types and small helpers of the reader framework.
 */
public class PS_Sollario {

	private static final String SHARE_URL = "http://reader.example/share.aspx?eid=";

	/**
	 * Turns a settings colour, "RRGGBB" with or without a leading '#', into a colour int.
	 */
	public static int getColourCode(String colour) {
		// All '#' characters are removed and one is put back. Both "1A2B3C" and "#1A2B3C" give
		// "#1A2B3C". An unknown format makes parseColor throw IllegalArgumentException.
		return Color.parseColor("#" + colour.replace("#", ""));
	}

	public static String generateShareUrl(String editionGuid, int page) {
		// Example: guid "abc" and page 4 give SHARE_URL followed by "abc&pnum=4".
		return SHARE_URL + editionGuid + "&pnum=" + page;
	}

	public interface GenericListener {
		void finished();

		void cancelled();
	}

	public interface ScaleChangeToolListener {
		void scaleChanged(float x, float y);

		void scaleEnd(float x, float y);

		void scaleBegin(float x, float y);
	}
}

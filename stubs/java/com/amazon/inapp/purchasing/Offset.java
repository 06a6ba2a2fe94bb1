// Stand-in for Amazon In-App Purchasing's Offset: the position of a purchase-updates query (always the beginning here).
package com.amazon.inapp.purchasing;

public final class Offset {

	public static final Offset BEGINNING = new Offset();

	private Offset() {
	}
}

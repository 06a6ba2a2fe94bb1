// Stand-in for Urban Airship's AirshipConfigOptions: the (empty) set-up options given to takeOff.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

	/**
	 * Reads nothing here; Urban Airship loads these options from airshipconfig.properties in the
	 * app's assets.
	 */
	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		return new AirshipConfigOptions();
	}
}

// Stand-in for Urban Airship's UAirship: takeOff starts nothing (push is handled by the PushManager stand-in).
package com.urbanairship;

import android.app.Application;

public class UAirship {

	/**
	 * Does nothing here; Urban Airship's takeOff starts the library with these options.
	 */
	public static void takeOff(Application application, AirshipConfigOptions options) {
	}
}

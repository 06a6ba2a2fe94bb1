// Stand-in for the Webtrends SDK's WebtrendsConfigurator: sets up the data collector, which sends nothing before.
package com.webtrends.mobile.analytics;

import android.content.Context;

public class WebtrendsConfigurator {

	public static void ConfigureDC(Context context) {
		WebtrendsDataCollector.getInstance().configured = true;
	}
}

package com.sollario.jp.push;

import com.sollario.jp.splashscreen.JP_Splashscreen;
import com.sollario.pushsdk.gcm.GCMBroadcastReceiver;

/**
 * The app's GCM receiver: a tap on a push notification opens the splash screen.
 */
public class JP_GCMReceiver extends GCMBroadcastReceiver {

	/**
	 * Every notification opens this activity, whatever it carries.
	 */
	@Override
	protected Class getActivity(){
		return JP_Splashscreen.class;
	}
}

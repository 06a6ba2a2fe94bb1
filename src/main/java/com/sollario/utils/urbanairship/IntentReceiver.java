package com.sollario.utils.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sollario.jp.JP_Application;
import com.urbanairship.push.PushManager;

/**
 * Receives Urban Airship's push broadcasts: logs pushes and registration, and opens the app at its
 * splash screen when the user taps a notification.
 */
public class IntentReceiver extends BroadcastReceiver {

	private static final String TAG = "IntentReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (PushManager.ACTION_PUSH_RECEIVED.equals(action)) {
			Log.i(TAG, "Push received: " + intent.getStringExtra(PushManager.EXTRA_ALERT));
		} else if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action)) {
			// The application object must be a JP_Application, or this cast throws
			// ClassCastException.
			Intent launch = new Intent(context, ((JP_Application) context.getApplicationContext()).getSplashClass());
			// A receiver's context is not an activity, so starting an activity from it needs
			// NEW_TASK.
			launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launch);
		} else if (PushManager.ACTION_REGISTRATION_FINISHED.equals(action)) {
			Log.i(TAG, "Push registration finished");
		}
	}
}

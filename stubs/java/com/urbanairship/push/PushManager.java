// Stand-in for Urban Airship's PushManager: records enablePush and the intent receiver; a test delivers a push with deliverPush/openPush.
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {

	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
	public static final String ACTION_REGISTRATION_FINISHED = "com.urbanairship.push.REGISTRATION_FINISHED";
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

	private static final PushManager shared = new PushManager();
	private final PushPreferences preferences = new PushPreferences();
	private Class<? extends BroadcastReceiver> intentReceiver;

	public static PushManager shared() {
		return shared;
	}

	/**
	 * Sets a random UUID as push id at once, with no registration broadcast; Urban Airship
	 * registers with its service.
	 */
	public static void enablePush() {
		if (shared.preferences.pushId == null) shared.preferences.pushId = UUID.randomUUID().toString();
	}

	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		intentReceiver = receiver;
	}

	public PushPreferences getPreferences() {
		return preferences;
	}

	/** Test entry: a push with this alert arrives; false when push is not enabled or no receiver is set. */
	public boolean deliverPush(Context context, String alert) {
		return send(context, ACTION_PUSH_RECEIVED, alert);
	}

	/** Test entry: the user opens the notification of a push with this alert. */
	public boolean openPush(Context context, String alert) {
		return send(context, ACTION_NOTIFICATION_OPENED, alert);
	}

	private boolean send(Context context, String action, String alert) {
		if (preferences.pushId == null || intentReceiver == null) return false;
		Intent intent = new Intent(action).setClass(context, intentReceiver);
		intent.putExtra(EXTRA_ALERT, alert);
		try {
			intentReceiver.newInstance().onReceive(context, intent);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}
}

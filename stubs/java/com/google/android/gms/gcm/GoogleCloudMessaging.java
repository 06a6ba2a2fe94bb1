// Stand-in for Google Play services GoogleCloudMessaging: tells the type of a received GCM intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private GoogleCloudMessaging() {
	}

	/**
	 * Each call makes a new object here, while Play services' getInstance returns one shared
	 * instance.
	 */
	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	/** The intent's "message_type" extra; a message without one is a plain data message ("gcm"). */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}

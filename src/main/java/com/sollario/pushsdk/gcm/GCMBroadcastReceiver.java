/*
 * Receives GCM broadcasts, logs send-error and deleted events, and turns data messages into
 * status-bar notifications. onReceive sorts the intent by message type, reads the message text and
 * id extras using keys taken from string resources, and passes them to sendNotification. That
 * method builds a notification whose tap opens the activity returned by createIntent and
 * getActivity.
 */
package com.sollario.pushsdk.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sollario.pushsdk.R;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	public static final int NOTIFICATION_ID = 1;

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		String messageType = gcm.getMessageType(intent);
		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			Log.d("Joss", "Message errored");
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
				.equals(messageType)) {
			Log.d("Joss", "Message delted");
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
				.equals(messageType)) {
			
			//Get data from intent and send here
			sendNotification(context,intent.getStringExtra(context.getString(R.string.json_message_gcm)),intent.getStringExtra(context.getString(R.string.json_id_gcm)));
		}
		// Set for every message type, including ones matched by none of the branches.
		setResultCode(Activity.RESULT_OK);
	}

	protected void sendNotification(Context ctx,String msg,String id) {
		
		// A message without an id extra produces no notification.
		if (id != null) {
			String icon = ctx.getString(R.string.pushIcon);

			// The icon is looked up by name at runtime, and 0 comes back if no resource matches.
			int resID = ctx.getResources().getIdentifier(icon, null,
					ctx.getPackageName());

			NotificationCompat.Builder mBuilder = 
			        new NotificationCompat.Builder(ctx);
			mBuilder.setContentTitle(ctx.getString(R.string.app_name));
			mBuilder.setContentText(msg);
			mBuilder.setAutoCancel(true);
			mBuilder.setSmallIcon(resID);
			mBuilder.setContentIntent(createIntent(ctx));
			mBuilder.setTicker(msg);
			NotificationManager mNotificationManager =
			    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			// The id extra doubles as the notification id, so a repeated id replaces the earlier
			// notification, and a non-numeric id throws NumberFormatException.
			mNotificationManager.notify(Integer.parseInt(id), mBuilder.getNotification());
		}
	}
	
	protected PendingIntent createIntent(Context app) {
		Intent resultIntent = new Intent(app, getActivity());
		// CLEAR_TOP together with SINGLE_TOP reuses an instance of the activity already in the
		// task instead of stacking a new one.
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		return PendingIntent.getActivity(app, 0, resultIntent, 20);
	}
	
	// Activity opened from the notification; subclasses supply it.
	protected Class getActivity(){
		return null;
	}

}

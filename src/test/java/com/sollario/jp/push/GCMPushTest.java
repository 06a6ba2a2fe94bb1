/*
 * Robolectric test of how the app receives push messages. It builds a GCM receive intent,
 * broadcasts it through the application and idles the main looper so the receivers run, then reads
 * the posted notification from the shadow notification manager.
 */
package com.sollario.jp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.sollario.jp.splashscreen.JP_Splashscreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A GCM data message, broadcast to the receivers the manifest registers, posts the app's notification. */
@RunWith(RobolectricTestRunner.class)
public class GCMPushTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void receive(String message, String id) {
		// The category is set to the app's package name and the text goes in the message extra; an
		// id extra is added only when one is given.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("message", message);
		if (id != null) gcm.putExtra("id", id);
		app.sendBroadcast(gcm);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aMessageWithAnIdPostsANotificationThatOpensTheApp() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Without an id, nothing is posted. With id 42, the notification is posted under that same
		// id, and its content intent is an activity intent for the splash screen.
		receive("Council votes on the new bridge", null);
		assertEquals(0, shadowOf(nm).size());
		receive("Council votes on the new bridge", "42");
		Notification n = shadowOf(nm).getNotification(42);
		assertEquals("Northampton Chronicle", shadowOf(n).getContentTitle().toString());
		assertEquals("Council votes on the new bridge", shadowOf(n).getContentText().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(JP_Splashscreen.class.getName(), open.getComponent().getClassName());
		assertTrue(shadowOf(n.contentIntent).isActivityIntent());
	}
}

/*
 * Drives a Front_Activity through its lifecycle with a Robolectric controller and logs each call
 * its resume listener receives. The listener is attached after create and start, so the log begins
 * at the first resume and must list one entry per resume or pause, in call order.
 */
package com.sollario.jp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Front_Activity tells its listener each time it resumes and pauses. */
@RunWith(RobolectricTestRunner.class)
public class Front_ActivityTest {

	@Test
	public void listenerHearsResumeAndPause() {
		final StringBuilder heard = new StringBuilder();
		ActivityController<Front_Activity> screen = Robolectric.buildActivity(Front_Activity.class).create().start();
		screen.get().setOnResumeListener(new Front_Activity.onResumeListener() {
			public void onResume() { heard.append("resume;"); }
			public void onPause() { heard.append("pause;"); }
		});
		screen.resume().pause().resume();
		assertEquals("resume;pause;resume;", heard.toString());
	}
}

/*
 * Builds a FlowTextView in a Robolectric activity with one 100x100 child and text made of a link
 * followed by sixty words. It then checks that taps reach the link listener only over the link
 * text, and that doubling the text size lays the text out taller. The view sits in a ScrollView at
 * 400 px wide with wrap-content height, so its measured height follows the text.
 */
package com.sollario.flowtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Text flows beside a 100x100 child: its link, drawn right of the child, is clickable; bigger text makes the view taller. */
@RunWith(RobolectricTestRunner.class)
public class FlowTextViewTest {

	private static final String URL = "http://links.example/story";

	@Test
	public void linkBesideAChildIsClickedAndBiggerTextIsTaller() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FlowTextView flow = new FlowTextView(activity, null);
		// The child takes the top-left 100x100, so the first line of text starts to its right.
		flow.addView(new View(activity), new RelativeLayout.LayoutParams(100, 100));
		flow.setText(Html.fromHtml("<a href=\"" + URL + "\">Story</a> " + String.join(" ", Collections.nCopies(60, "words"))));
		flow.setTextSize(activity, 12, true);
		List<String> urls = new ArrayList<>();
		flow.setOnLinkClickListener(urls::add);
		ScrollView root = new ScrollView(activity);
		root.addView(flow, new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
		activity.setContentView(root);
		idle();

		// Inside the child there is no link, so this tap records nothing.
		tap(flow, 50, 50);
		// Just right of the child's 100 px edge on the first line, where "Story" is drawn; its URL
		// must be the only one recorded.
		tap(flow, 110, 8);
		assertEquals(Collections.singletonList(URL), urls);

		int height = flow.getHeight();
		flow.setTextSize(activity, 24, true);
		idle();
		// Going from 12 to 24 must add over 100 px; on failure the message shows the new and old
		// heights.
		assertTrue(flow.getHeight() + " after " + height, flow.getHeight() > height + 100);
	}

	private void tap(View view, float x, float y) {
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Down and up at the same point and time, so the view sees a tap rather than a drag.
			MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	private void idle() {
		// Idles the main looper three times for 100 ms each, so work posted during one pass, such
		// as a new layout, runs in a later one.
		for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}

/*
 * Fills a HorizontalListView 300 px wide with ten TextViews 100 px wide and feeds it touch
 * sequences made by hand. It records each position the detect listener reports and each item that
 * gets clicked. Events carry a steadily rising time, so the view sees slow drags and taps, and the
 * looper idles 100 ms after each gesture so the scroll settles. The content is 1000 px wide, so it
 * can scroll up to 700 px, and the expected positions follow that offset.
 */
package com.sollario.jp.components;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Ten 100 px items in a 300 px list: dragging reports start, middle and end; a tap clicks the item under it. */
@RunWith(RobolectricTestRunner.class)
public class HorizontalListViewTest {

	private final List<String> positions = new ArrayList<>();
	private final List<Integer> clicks = new ArrayList<>();
	private HorizontalListView list;
	/**
	 * Event clock shared by all gestures; each touch moves it forward.
	 */
	private long time;

	@Test
	public void reportsEdgesAndClicksTheItemUnderTheFinger() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new HorizontalListView(activity, null);
		list.setDetectListener(positions::add);
		list.setAdapter(new BaseAdapter() {
			public int getCount() { return 10; }
			public Object getItem(int position) { return null; }
			public long getItemId(int position) { return position; }
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView item = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
				item.setText("Item " + position);
				item.setLayoutParams(new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
				return item;
			}
		});
		list.setOnItemClickListener((parent, view, position, id) -> clicks.add(position));
		FrameLayout root = new FrameLayout(activity);
		root.addView(list, new FrameLayout.LayoutParams(300, 100));
		activity.setContentView(root);
		idle();

		// With no scroll, x 150 lies over item 1 (100 to 199).
		tap(150);
		// A 200 px drag left leaves the start; two 290 px drags would total 780 but stop at 700,
		// the end, which is reported once.
		drag(250, 50);
		drag(290, 0);
		drag(290, 0);
		// At offset 700, x 250 is content x 950, inside item 9 (900 to 999).
		tap(250);
		// Three 290 px drags back take the offset from 700 to 410, then 120, then 0, passing the
		// middle to the start.
		for (int i = 0; i < 3; i++) drag(0, 290);

		assertEquals(Arrays.asList("start", "middle", "end", "middle", "start"), positions);
		assertEquals(Arrays.asList(1, 9), clicks);
	}

	private void tap(float x) {
		touch(MotionEvent.ACTION_DOWN, x, 10);
		touch(MotionEvent.ACTION_UP, x, 10);
		idle();
	}

	private void drag(float fromX, float toX) {
		touch(MotionEvent.ACTION_DOWN, fromX, 10);
		// Ten equal steps, each 1000 ms after the last; drag(250, 50), for example, moves 20 px
		// per step.
		for (int i = 1; i <= 10; i++) touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 1000);
		touch(MotionEvent.ACTION_UP, toX, 1000);
		idle();
	}

	private void touch(int action, float x, long later) {
		time += later; // slow moves: a drag, never a fling
		MotionEvent event = MotionEvent.obtain(time, time, action, x, 50, 0);
		list.dispatchTouchEvent(event);
		event.recycle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}

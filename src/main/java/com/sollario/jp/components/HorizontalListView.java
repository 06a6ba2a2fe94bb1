/*
 * The scroll offset is kept twice: currentX is the offset already laid out and nextX the one
 * requested. Gestures and the Scroller change only nextX and request a layout. onLayout clamps
 * nextX to 0..maxX, shifts firstLeft by the difference, drops children that went off screen and
 * adds adapter views on either side. maxX stays unknown (MAX_VALUE) until the last item has been
 * added. A new adapter or a data change resets everything to the left end, and while a fling runs,
 * onLayout posts another layout each frame.
 */
package com.sollario.jp.components;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A list laid out left to right that scrolls sideways by drag and fling. Only the items on
 * screen are attached; items scrolled off are handed back to the adapter as convert views.
 */
public class HorizontalListView extends AdapterView<ListAdapter>
{
	/**
	 * Told "start" when the list is at its left end, "end" at its right end and "middle" in between,
	 * each time that changes.
	 */
	public interface DetectStartEndListener
	{
		void detectPosition(String position);
	}

	private ListAdapter adapter;
	private DetectStartEndListener detectListener;
	/**
	 * The last value reported, so the listener hears only changes; it is null before the first
	 * layout, so the first layout always reports.
	 */
	private String lastPosition;
	/**
	 * firstPosition is the adapter index of child 0 and firstLeft that child's left edge, 0 or
	 * negative once scrolled.
	 */
	private int firstPosition, firstLeft, currentX, nextX, maxX = Integer.MAX_VALUE;
	private boolean dataChanged;
	/**
	 * Views removed off screen, passed back to getView as convertView; it is cleared on a new
	 * adapter so old views never go to the new adapter.
	 */
	private final LinkedList<View> recycled = new LinkedList<View>();
	private final Scroller scroller;
	private final GestureDetector gestureDetector;

	private final DataSetObserver observer = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			// Only flags the change; the next onLayout rebuilds the list from position 0.
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated()
		{
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// A touch stops any running fling, so the finger takes over at the current spot.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				// distanceX is positive when the finger moves left, which raises nextX and brings
				// later items into view.
				nextX += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				// The velocity is negated because a leftward fling has negative velocity yet must
				// raise nextX; the fling is bounded by 0..maxX.
				scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				Rect hit = new Rect();
				for (int i = 0; i < getChildCount(); i++)
				{
					View child = getChildAt(i);
					child.getHitRect(hit);
					if (hit.contains((int) e.getX(), (int) e.getY()))
					{
						// Children are laid out in adapter order from child 0, so the tapped
						// item's position is firstPosition plus i.
						performItemClick(child, firstPosition + i, adapter.getItemId(firstPosition + i));
						break;
					}
				}
				return true;
			}
		});
		gestureDetector.setIsLongpressEnabled(false);
	}

	public void setDetectListener(DetectStartEndListener detectListener)
	{
		this.detectListener = detectListener;
	}

	@Override
	public ListAdapter getAdapter()
	{
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		if (this.adapter != null)
		{
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		adapter.registerDataSetObserver(observer);
		recycled.clear();
		dataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView()
	{
		return null;
	}

	@Override
	public void setSelection(int position)
	{
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		boolean handled = super.dispatchTouchEvent(ev);
		// The detector sees every event, even one a child handled, so a drag that starts on an
		// item still scrolls the list.
		return gestureDetector.onTouchEvent(ev) || handled;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null)
		{
			return;
		}
		if (dataChanged)
		{
			// Children are dropped without being recycled, so views built for the old data are not
			// reused.
			removeAllViewsInLayout();
			firstPosition = firstLeft = currentX = nextX = 0;
			maxX = Integer.MAX_VALUE;
			scroller.forceFinished(true);
			dataChanged = false;
		}
		if (scroller.computeScrollOffset())
		{
			nextX = scroller.getCurrX();
		}
		if (nextX <= 0)
		{
			nextX = 0;
			scroller.forceFinished(true);
		}
		if (nextX >= maxX)
		{
			nextX = maxX;
			scroller.forceFinished(true);
		}
		// Moves the content by the scroll delta; scrolling from 0 to 30 moves firstLeft from 0 to
		// -30.
		firstLeft += currentX - nextX;
		currentX = nextX;
		// Removal runs before filling, so fillItems measures only the children still visible.
		removeHiddenItems();
		fillItems();
		// fillItems may have just found a maxX smaller than the offset already applied; the excess
		// is undone and the gap filled again. With currentX 500 and maxX 420, firstLeft grows by
		// 80 and currentX becomes 420.
		if (currentX > maxX)
		{
			firstLeft += currentX - maxX;
			currentX = nextX = maxX;
			scroller.forceFinished(true);
			fillItems();
		}
		int x = firstLeft;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		reportPosition();
		// Each posted layout moves the fling one step further; this repeats until the Scroller
		// finishes or is stopped at an end.
		if (!scroller.isFinished())
		{
			post(new Runnable()
			{
				public void run()
				{
					requestLayout();
				}
			});
		}
	}

	private void removeHiddenItems()
	{
		// Drops children whose right edge is at or left of 0, moving firstLeft on to the next
		// child and firstPosition with it.
		while (getChildCount() > 0 && firstLeft + getChildAt(0).getMeasuredWidth() <= 0)
		{
			firstLeft += getChildAt(0).getMeasuredWidth();
			recycle(0);
			firstPosition++;
		}
		int right = firstLeft;
		for (int i = 0; i < getChildCount(); i++)
		{
			if (right >= getWidth())
			{
				// i-- revisits this index, because the next child slides into it after the
				// removal.
				recycle(i--);
			}
			else
			{
				right += getChildAt(i).getMeasuredWidth();
			}
		}
	}

	private void fillItems()
	{
		int right = firstLeft;
		for (int i = 0; i < getChildCount(); i++)
		{
			right += getChildAt(i).getMeasuredWidth();
		}
		// Appends at the end (index -1) until the right edge passes the width or the adapter runs
		// out of items.
		while (right < getWidth() && firstPosition + getChildCount() < adapter.getCount())
		{
			int position = firstPosition + getChildCount();
			right += addItem(position, -1);
			if (position == adapter.getCount() - 1)
			{
				// Once the last item is placed, maxX is the offset at which its right edge meets
				// the view's right side, or 0 when everything fits; currentX 100, right 900 and
				// width 480 give 520.
				maxX = Math.max(0, currentX + right - getWidth());
			}
		}
		// Prepends earlier items at index 0 while a gap is left on the left, for example after
		// scrolling back.
		while (firstLeft > 0 && firstPosition > 0)
		{
			firstPosition--;
			firstLeft -= addItem(firstPosition, 0);
		}
	}

	private int addItem(int position, int index)
	{
		View child = adapter.getView(position, recycled.poll(), this);
		LayoutParams params = child.getLayoutParams();
		if (params == null)
		{
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, index, params, true);
		// getChildMeasureSpec applies the item's layout params, measuring its width against the
		// list width as an upper bound and its height against the list's exact height.
		child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), 0, params.width),
				getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY), 0, params.height));
		return child.getMeasuredWidth();
	}

	private void recycle(int index)
	{
		recycled.offer(getChildAt(index));
		removeViewInLayout(getChildAt(index));
	}

	private void reportPosition()
	{
		// With maxX 0, because everything fits, currentX 0 reports start.
		String position = currentX <= 0 ? "start" : currentX >= maxX ? "end" : "middle";
		if (detectListener != null && !position.equals(lastPosition))
		{
			detectListener.detectPosition(position);
		}
		lastPosition = position;
	}
}

/*
 * Passes every scroll change of this horizontal scroll view to one optional listener, after the
 * base class has handled it. The listener gets the view itself and the new and old offsets.
 */
package com.sollario.jp.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports each scroll change to a listener.
 */
public class JossScrollView extends HorizontalScrollView
{
	public interface ScrollViewListener
	{
		void onScrollChanged(JossScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	/**
	 * Holds at most one listener: setting a new one replaces the old one, and null stops the
	 * reports.
	 */
	private ScrollViewListener scrollViewListener;

	public JossScrollView(Context context)
	{
		super(context);
	}

	public JossScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener)
	{
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy)
	{
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null)
		{
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}

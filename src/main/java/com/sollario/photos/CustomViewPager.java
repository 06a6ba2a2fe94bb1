package com.sollario.photos;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for the photo gallery. PhotoView pages can hand it a multi-touch event whose pointer
 * index is already gone; the pager's intercept then throws IllegalArgumentException, which is
 * dropped here so a pinch does not crash the gallery.
 */
public class CustomViewPager extends ViewPager
{
	public CustomViewPager(Context context)
	{
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		try
		{
			return super.onInterceptTouchEvent(ev);
		}
		catch (IllegalArgumentException e)
		{
			// When nothing is intercepted, the event stays with the page and the pager starts no
			// swipe from it.
			return false;
		}
	}
}

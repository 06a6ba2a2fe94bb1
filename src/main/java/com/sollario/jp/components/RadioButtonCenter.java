package com.sollario.jp.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * RadioButton whose button drawable (android:button) is drawn in the centre of the view instead
 * of at its left edge.
 */
public class RadioButtonCenter extends RadioButton
{
	private Drawable buttonDrawable;

	public RadioButtonCenter(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Reads android:button from the layout attributes, including any style it uses.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.button });
		buttonDrawable = a.getDrawable(0);
		a.recycle();
		// Cleared so the base class draws no button of its own; only the stored drawable is drawn,
		// in onDraw.
		setButtonDrawable(null);
		if (buttonDrawable != null)
		{
			// The callback lets a state or animated drawable ask this view to redraw;
			// verifyDrawable must accept it for that to work.
			buttonDrawable.setCallback(this);
		}
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		if (buttonDrawable != null)
		{
			// Copies the view's state to the drawable, so checked and pressed looks still change.
			buttonDrawable.setState(getDrawableState());
			invalidate();
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who)
	{
		return who == buttonDrawable || super.verifyDrawable(who);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (buttonDrawable != null)
		{
			int w = buttonDrawable.getIntrinsicWidth();
			int h = buttonDrawable.getIntrinsicHeight();
			// Integer centring: with a width of 101 and a drawable 40 wide, left is 30.
			int left = (getWidth() - w) / 2;
			int top = (getHeight() - h) / 2;
			buttonDrawable.setBounds(left, top, left + w, top + h);
			buttonDrawable.draw(canvas);
		}
	}
}

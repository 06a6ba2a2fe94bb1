/*
 * onDraw measures the full text with a StaticLayout at the content width. When the text needs more
 * than maxLines lines, it cuts at the end of the last allowed line and then drops whole words
 * until the text plus the ellipsis fits. It then sets that shorter text. The ellipsizing flag lets
 * onTextChanged tell this internal setText apart from a caller's setText, so fullText always keeps
 * the caller's text.
 */
package com.sollario.jp.components;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that cuts its text at the last word that fits in maxLines and ends it with an
 * ellipsis, since a plain TextView only clips a multi-line text.
 */
public class EllipsizingTextView extends TextView
{
	private static final String ELLIPSIS = "\u2026";
	private String fullText;
	private int maxLines;
	private boolean ellipsizing;

	public EllipsizingTextView(Context context)
	{
		super(context);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setMaxLines(int maxLines)
	{
		super.setMaxLines(maxLines);
		// Stored for onDraw; while it stays 0, because it was never set, no ellipsizing happens.
		this.maxLines = maxLines;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
	{
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (!ellipsizing)
		{
			fullText = text.toString();
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		if (maxLines > 0 && fullText != null && width > 0)
		{
			String shown = fullText;
			Layout layout = layout(shown, width);
			if (layout.getLineCount() > maxLines)
			{
				shown = shown.substring(0, layout.getLineEnd(maxLines - 1)).trim();
				while (shown.length() > 0 && layout(shown + ELLIPSIS, width).getLineCount() > maxLines)
				{
					int cut = shown.lastIndexOf(' ');
					// Cuts at the last space, so "one two three" becomes "one two". When no space
					// lies past index 0, one character is dropped instead, so the loop always
					// shrinks the text and stops once it is empty.
					shown = shown.substring(0, cut > 0 ? cut : shown.length() - 1).trim();
				}
				shown += ELLIPSIS;
			}
			if (!shown.equals(getText().toString()))
			{
				// onTextChanged runs inside setText, so the flag must be up around that call to
				// keep fullText unchanged.
				ellipsizing = true;
				setText(shown);
				ellipsizing = false;
				// setText causes another draw, which finds the text already matching and draws it;
				// returning here skips drawing the stale text once.
				return;
			}
		}
		super.onDraw(canvas);
	}

	private Layout layout(String text, int width)
	{
		return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
	}
}

/*
 * A RelativeLayout that flows styled text around its children. After the RelativeLayout places the
 * children, onLayout breaks the text into one-line StaticLayouts, each at its own position, and
 * keeps them in lines. onDraw paints those lines and onTouchEvent hit-tests them for URLSpans. The
 * text's height feeds back into onMeasure through textHeight, using a second layout pass posted
 * from onLayout. The hideable child's visibility is settled in the same posted step.
 */
package com.sollario.flowtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * RelativeLayout whose styled text runs line by line down the view, each line placed in the
 * widest gap the child views leave at its height. The child tagged "hideable" is shown only when
 * the text runs past the first page (setPageHeight), so it never stands below a short article.
 */
public class FlowTextView extends RelativeLayout
{
	public interface OnLinkClickListener
	{
		void onLinkClick(String url);
	}

	/**
	 * Only this many characters ahead are laid out to find where a line breaks, so each step costs
	 * the same however long the text is.
	 */
	private static final int LINE_LOOKAHEAD = 1000;
	private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final ArrayList<Line> lines = new ArrayList<Line>();
	private Spanned text;
	/**
	 * textHeight is the bottom of the text plus bottom padding from the last layout. onMeasure
	 * reads it on the next pass.
	 */
	private int pageHeight, textHeight;
	private OnLinkClickListener linkClickListener;
	/**
	 * The link under ACTION_DOWN. A click fires only when ACTION_UP lands on the same span.
	 */
	private URLSpan pressedLink;

	public FlowTextView(Context context)
	{
		super(context);
		init();
	}

	public FlowTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		// ViewGroups skip onDraw by default; without this the text is never drawn.
		setWillNotDraw(false);
		// URLSpan colours its text with the paint's linkColor.
		paint.linkColor = Color.BLUE;
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
	}

	public void setText(Spanned text)
	{
		this.text = text;
		requestLayout();
		invalidate();
	}

	/**
	 * @param scaled true when size is in sp, false when it is in pixels
	 */
	public void setTextSize(Context context, int size, boolean scaled)
	{
		paint.setTextSize(scaled ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, context.getResources().getDisplayMetrics()) : size);
		requestLayout();
		invalidate();
	}

	public void setTypeface(Typeface typeface)
	{
		paint.setTypeface(typeface);
		requestLayout();
		invalidate();
	}

	public void setColor(int color)
	{
		paint.setColor(color);
		// A colour change does not move line breaks, so a redraw is enough.
		invalidate();
	}

	public void setPageHeight(int pageHeight)
	{
		this.pageHeight = pageHeight;
		requestLayout();
	}

	public void setOnLinkClickListener(OnLinkClickListener linkClickListener)
	{
		this.linkClickListener = linkClickListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
		{
			// When the height is not EXACTLY, the view grows to the text height of the previous
			// layout. The first pass may use 0 and is corrected by the relayout that onLayout
			// posts.
			setMeasuredDimension(getMeasuredWidth(), resolveSize(Math.max(getMeasuredHeight(), textHeight), heightMeasureSpec));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		final int height = flow(r - l) + getPaddingBottom();
		final View hideable = findViewWithTag("hideable");
		// For example, with paddingTop 10 and pageHeight 800, text ending at 900 shows the
		// hideable child and text ending at 700 hides it.
		final int visibility = height > getPaddingTop() + pageHeight ? VISIBLE : GONE;
		// A relayout is posted only when the height or visibility changed, so the second pass
		// finds both equal and the loop stops.
		if (height != textHeight || (hideable != null && hideable.getVisibility() != visibility))
		{
			textHeight = height;
			// Runs after this layout pass. A child set to GONE is then left out of widestGap on
			// the next flow.
			post(new Runnable()
			{
				public void run()
				{
					if (hideable != null)
					{
						hideable.setVisibility(visibility);
					}
					requestLayout();
				}
			});
		}
	}

	/**
	 * Lays the text out around the children and returns the bottom of its last line.
	 */
	private int flow(int width)
	{
		lines.clear();
		int y = getPaddingTop();
		int left = getPaddingLeft(), right = width - getPaddingRight();
		// With no text or no width there are no lines, and the height is just the top padding.
		if (text == null || right <= left)
		{
			return y;
		}
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		// This is only the band used to probe for children. y then advances by the real layout
		// height.
		int lineHeight = metrics.descent - metrics.ascent;
		// For example, a 16 px text size needs a gap of at least 48 px.
		int minWidth = (int) (paint.getTextSize() * 3);
		int start = 0;
		while (start < text.length())
		{
			int[] gap = widestGap(left, right, y, y + lineHeight);
			// gap[2] > y holds only when some child is in the way. Then the line moves down to the
			// first child bottom and retries. With nothing in the way, even a narrow gap is used,
			// so the loop cannot stall here.
			if (gap[1] - gap[0] < minWidth && gap[2] > y)
			{
				y = gap[2];
				continue;
			}
			int lineWidth = gap[1] - gap[0];
			// Laying out a window of the text gives where its first line breaks. That break is the
			// end of this line and the start of the next.
			int end = new StaticLayout(text, start, Math.min(text.length(), start + LINE_LOOKAHEAD), paint, lineWidth,
					Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false).getLineEnd(0);
			Line line = new Line(new StaticLayout(text, start, end, paint, lineWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false), gap[0], y);
			lines.add(line);
			y += line.layout.getHeight();
			start = end;
		}
		return y;
	}

	/**
	 * Returns {left, right} of the widest stretch between left and right that no visible child
	 * covers between top and bottom, and the first bottom of the children in the way (top if none).
	 */
	private int[] widestGap(int left, int right, int top, int bottom)
	{
		ArrayList<View> inWay = new ArrayList<View>();
		int clearAt = Integer.MAX_VALUE;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() != GONE && child.getTop() < bottom && child.getBottom() > top && child.getRight() > left && child.getLeft() < right)
			{
				inWay.add(child);
				clearAt = Math.min(clearAt, child.getBottom());
			}
		}
		int[] gap = { left, left, inWay.isEmpty() ? top : clearAt };
		// Candidate starts are the left edge and each blocking child's right edge. Each gap runs
		// to the nearest child left edge at or past its start.
		ArrayList<Integer> starts = new ArrayList<Integer>();
		starts.add(left);
		for (View child : inWay)
		{
			starts.add(child.getRight());
		}
		for (int start : starts)
		{
			int end = right;
			boolean covered = false;
			for (View child : inWay)
			{
				// A start inside a child is dropped. For example, with left 0, right 400 and a
				// child at 100 to 200, the starts are 0 and 200, giving widths 100 and 200, so the
				// gap is {200, 400}.
				covered |= child.getLeft() <= start && start < child.getRight();
				if (child.getLeft() >= start)
				{
					end = Math.min(end, child.getLeft());
				}
			}
			if (!covered && end - start > gap[1] - gap[0])
			{
				gap[0] = start;
				gap[1] = end;
			}
		}
		return gap;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		for (Line line : lines)
		{
			canvas.save();
			// Line positions are in view coordinates, so each line is drawn at its own offset.
			canvas.translate(line.x, line.y);
			line.layout.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (linkClickListener != null)
		{
			URLSpan link = linkAt(event.getX(), event.getY());
			switch (event.getActionMasked())
			{
			case MotionEvent.ACTION_DOWN:
				pressedLink = link;
				// Returning false when no link is under the finger gives up the rest of the
				// gesture.
				return link != null;
			case MotionEvent.ACTION_MOVE:
				return pressedLink != null;
			case MotionEvent.ACTION_UP:
				boolean clicked = link != null && link == pressedLink;
				pressedLink = null;
				if (clicked)
				{
					linkClickListener.onLinkClick(link.getURL());
					return true;
				}
				break;
			default:
				// Cancel and other actions clear the pressed link.
				pressedLink = null;
			}
		}
		return super.onTouchEvent(event);
	}

	private URLSpan linkAt(float x, float y)
	{
		for (Line line : lines)
		{
			// The hit test ends at the line's right end, so taps past the end of a short line
			// miss.
			if (y >= line.y && y < line.y + line.layout.getHeight() && x >= line.x && x <= line.x + line.layout.getLineRight(0))
			{
				// These layouts count offsets from the start of the whole text, the same way flow
				// uses getLineEnd(0) as the next start, so getSpans on text works directly.
				int offset = line.layout.getOffsetForHorizontal(0, x - line.x);
				URLSpan[] links = text.getSpans(offset, offset, URLSpan.class);
				return links.length > 0 ? links[0] : null;
			}
		}
		return null;
	}

	/**
	 * One laid-out line of text and its top-left corner in view coordinates.
	 */
	private static class Line
	{
		final StaticLayout layout;
		final int x, y;

		Line(StaticLayout layout, int x, int y)
		{
			this.layout = layout;
			this.x = x;
			this.y = y;
		}
	}
}

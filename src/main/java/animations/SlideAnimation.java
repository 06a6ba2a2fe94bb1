/*
 * Makes paired horizontal slides for swapping one view for another: each public factory only
 * chooses start and end offsets, and slide builds the animation with a 300 ms duration and an
 * accelerating curve.
 */
package animations;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Horizontal slides by the width of the parent, for flipping between gallery images.
 */
public class SlideAnimation
{
	private static final long DURATION = 300;

	public static Animation inFromRightAnimation()
	{
		return slide(1f, 0f);
	}

	public static Animation outToLeftAnimation()
	{
		return slide(0f, -1f);
	}

	public static Animation inFromLeftAnimation()
	{
		return slide(-1f, 0f);
	}

	public static Animation outToRightAnimation()
	{
		return slide(0f, 1f);
	}

	private static Animation slide(float fromX, float toX)
	{
		// Offsets are fractions of the parent's width, and the vertical ones stay at zero. For
		// example, 1 starts a full parent width to the right, -1 ends a full width to the left,
		// and 0 is the view's own place.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
		animation.setDuration(DURATION);
		animation.setInterpolator(new AccelerateInterpolator());
		return animation;
	}
}

/*
 * Customises the ImageGalleryViewPager activity with vertical slide transitions, a position
 * counter and caption, button routing and fading menus. The transition calls sit around the base
 * class's layout and finish steps, so the slide applies both on entry and on exit.
 */
package com.sollario.jp.homescreen.media;

import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollario.jpbase.R;
import com.sollario.photos.ImageGalleryViewPager;

public class ImageGalleryMod extends ImageGalleryViewPager
{

	@Override
	protected void setContentLayout()
	{
		overridePendingTransition(R.anim.animation_enterup, R.anim.animation_leaveup);
		super.setContentLayout();
	}

	@Override
	protected void finishActivity()
	{
		super.finishActivity();
		overridePendingTransition(R.anim.animation_leaveup_back, R.anim.animation_enterup_back);
	}

	protected void updateCaptionText(int selection)
	{
		try
		{			
			TextView txt = (TextView) findViewById(R.id.gal_num);
			// selection is zero-based, so selection 2 with a pl size of 10 reads "3 of 10".
			txt.setText(Integer.toString((selection + 1)) + " of " + Integer.toString(pl.size()));

			if (caps != null)
			{
				txt = (TextView) findViewById(R.id.gal_txt);
				// The replace strips the literal two-character sequence backslash n, not a real
				// line break; scrollTo moves the caption back to its top for each new picture.
				txt.setText(caps.get(selection).toString().replace("\\n", ""));
				txt.setMovementMethod(ScrollingMovementMethod.getInstance());
				txt.scrollTo(0, 0);
			}			
		}
		catch (Exception e)
		{
			// Failures, such as a missing view or caps shorter than the selection, are logged and
			// the gallery keeps running.
			Log.e(this.getClass().getSimpleName(), "Error updating selection - " + e);
		}
	}

	public void onClick(View v)
	{
		// Clicks on views with any other id are ignored.
		if (v.getId() == R.id.galFwdBtn)
		{
			moveRight();
		}
		else if (v.getId() == R.id.galRwdBtn)
		{
			moveLeft();
		}
		else if (v.getId() == R.id.galBckBtn)
		{
			finishActivity();
		}
	}

	protected void showMenus()
	{
		// One Animation object is started on all three views, so they fade in together.
		Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);

		TextView txt = (TextView) findViewById(R.id.gal_txt);
		txt.setVisibility(View.VISIBLE);
		txt.startAnimation(fadeIn);

		RelativeLayout rlV = (RelativeLayout) findViewById(R.id.relativeLayout2);
		rlV.setVisibility(View.VISIBLE);
		rlV.startAnimation(fadeIn);

		RelativeLayout rlV1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
		rlV1.setVisibility(View.VISIBLE);
		rlV1.startAnimation(fadeIn);
	}

	protected void hideMenus()
	{
		Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		TextView txt = (TextView) findViewById(R.id.gal_txt);
		txt.setVisibility(View.GONE);
		txt.startAnimation(fadeOut);

		RelativeLayout rlV = (RelativeLayout) findViewById(R.id.relativeLayout2);
		rlV.setVisibility(View.GONE);
		rlV.startAnimation(fadeOut);

		RelativeLayout rlV1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
		rlV1.setVisibility(View.GONE);
		rlV1.startAnimation(fadeOut);
	}

}

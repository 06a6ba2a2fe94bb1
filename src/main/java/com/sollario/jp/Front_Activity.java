/*
 * Forwards each resume and pause of this activity to one settable listener after the superclass
 * has handled the event; with no listener set, only the superclass work runs.
 */
package com.sollario.jp;

import android.app.Activity;

public class Front_Activity extends Activity
{
	public interface onResumeListener
	{
		void onResume();
		void onPause();
	}
	public onResumeListener onResumeListener;

	@Override
	protected void onResume()
	{
		super.onResume();
		if(onResumeListener != null)
		{
			onResumeListener.onResume();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if(onResumeListener != null)
		{
			onResumeListener.onPause();
		}
	}

	public void setOnResumeListener(onResumeListener onResumeListener)
	{
		this.onResumeListener = onResumeListener;
	}
}

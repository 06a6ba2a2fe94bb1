/*
 * Shows a web page full screen for a set time and then closes itself; a local broadcast can close
 * it sooner. onCreate loads the page, registers the receiver and posts the delayed close.
 * onDestroy undoes both, so neither can call finish after the activity is gone.
 */
package com.sollario.android.reader.framework.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Full-page advert: shows the "urlTarget" page for "timeDelay" seconds, then closes. It also
 * closes when the splash broadcasts SPLASH_KILL_INTENT.
 */
public class PS_FullPageAd extends Activity
{
	/**
	 * Registered through LocalBroadcastManager, so only broadcasts sent inside this app's process
	 * reach killReceiver.
	 */
	public static final String SPLASH_KILL_INTENT = "com.sollario.android.reader.framework.SPLASH_KILL_INTENT";

	private Handler handler = new Handler();

	private Runnable closer = new Runnable()
	{
		@Override
		public void run()
		{
			finish();
		}
	};

	private BroadcastReceiver killReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("urlTarget"));

		LocalBroadcastManager.getInstance(this).registerReceiver(killReceiver, new IntentFilter(SPLASH_KILL_INTENT));
		// The extra is in seconds, so 5 becomes 5000 ms, and the long multiply keeps large values
		// from overflowing int. A missing extra reads as 0, so the close is posted to run at once.
		handler.postDelayed(closer, getIntent().getIntExtra("timeDelay", 0) * 1000L);
	}

	@Override
	protected void onDestroy()
	{
		handler.removeCallbacks(closer);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(killReceiver);
		super.onDestroy();
	}
}

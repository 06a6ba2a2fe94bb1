/*
 * Shows a full-screen HTML advert in a WebView. It waits for the first layout pass to learn the
 * WebView's pixel size, then loads the orientation's ad markup with a script that sizes the first
 * image to match. A configuration change repeats this, and both the exit button and back set
 * RESULT_OK and finish with a reverse slide animation.
 */
package com.sollario.jp.homescreen;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.sollario.jp.JP_Application;
import com.sollario.jp.json.JSONValues;
import com.sollario.jpbase.R;

public class Interstitial extends Activity {
	private JP_Application application;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.animation_enterup, R.anim.animation_leaveup);
		setContentView(R.layout.interstitial);
		application = (JP_Application) getApplication();
		Button backButton = (Button) findViewById(R.id.inter_exit);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishActivity();
			}
		});
		loadWebView();
	}

	private void loadWebView() {
		final WebView advert = (WebView) findViewById(R.id.inter_webview);
		getAdvertDimensions(advert);
	}
	
	/**
	 * The WebView's size is known only after layout. The listener removes itself after its first
	 * call, so each registration loads the ad once.
	 */
	private void getAdvertDimensions(final WebView advert){
		ViewTreeObserver vto = advert.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Log.d("Quill", "height " + advert.getHeight());
				Log.d("Quill", "width " + advert.getWidth());
				resumeLoading(advert, advert.getHeight(), advert.getWidth());
				advert.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}

	/**
	 * Portrait or landscape ad markup is chosen from the current orientation and wrapped in a
	 * zero-margin centred body.
	 */
	protected void resumeLoading(WebView advert, final int height, final int width) {
		JSONValues values = application.getJsonVals();
		String ad = "";
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			ad = "<body style='margin:0px;'><center>" + values.adportraitInterstitialAndroid + rescaleImage(height, width) + "</center></body>";
		} else {
			ad = "<body style='margin:0px;'><center>" + values.adlandscapeInterstitialAndroid + rescaleImage(height, width) + "</center></body>";
		}
		
		advert.getSettings().setJavaScriptEnabled(true);
		advert.getSettings().setPluginState(WebSettings.PluginState.ON);
		// JavaScript must be enabled for the appended sizing script to run, and scale 100 keeps
		// the page unscaled.
		advert.setInitialScale(100);
		advert.setVerticalScrollBarEnabled(false);
		advert.setHorizontalScrollBarEnabled(false);	
		advert.loadDataWithBaseURL(null, ad, "text/html", "UTF-8", null);
	}
	
	/**
	 * Appended after the ad markup, so document.images[0] is the first image in the ad.
	 */
	private String rescaleImage(int height, int width){
		return "<script type=\"text/javascript\">document.images[0].width = " + width + ";document.images[0].height = " + height + ";</script>";
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Registers a new layout listener, so the ad reloads with the new orientation's markup and
		// size.
		loadWebView();
	}
	
	private void finishActivity(){
		// When this activity is embedded in a parent, the result is set on the parent instead.
		if (getParent() == null) {
			setResult(Activity.RESULT_OK);
		} else {
			getParent().setResult(Activity.RESULT_OK);
		}
		finish();
		// Called after finish to replace the default exit transition with the reverse slide.
		overridePendingTransition(R.anim.animation_leaveup_back, R.anim.animation_enterup_back);
	}
	
	@Override
	public void onBackPressed() {
		finishActivity();
	}
	
}

/*
 * Downloads screen module that styles the editions/pages toggle from the app's JSON colour
 * settings, shows an optional HTML advert banner, and reports opened downloads as conversion
 * events. The constructor runs the superclass setup first. It then obtains a tagging request when
 * the jp_use_coremetrics flag is on, and finally colours the buttons and loads the advert. The
 * JSON values supply the colours, the banner markup and the site ID used in event names. The
 * trackPage and trackEdition overrides both funnel into trackOpenDownloaded, and a configuration
 * change reloads the advert.
 */
package com.sollario.jp.downloads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Picture;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.sollario.android.reader.framework.activities.tabs.downloads.module.PS_DownloadsModule;
import com.sollario.android.reader.framework.activities.tabs.downloads.module.PS_SavedAdapter;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.jp.JP_Application;
import com.sollario.jp.components.ConstantData;
import com.sollario.jp.coremetrics.TaggingHttpClient;
import com.sollario.jp.coremetrics.TaggingRequest;
import com.sollario.jp.json.JSONValues;
import com.sollario.jpbase.R;

public class JP_DownloadsModule extends PS_DownloadsModule
{
	/**
	 * Initialized after the superclass constructor returns and before the constructor body runs,
	 * so both calls in the constructor see it; trackOpenDownloaded and onConfigurationChanged read
	 * it again later.
	 */
	private JSONValues values = ((JP_Application)getContext().getApplicationContext()).getJsonVals();	
	
	private TaggingRequest request;
		
	public JP_DownloadsModule(Context context, PS_Application replicApplication)
	{
		super(context, replicApplication);
		
		// When the flag is off, request stays null and every tracking call is skipped. When it is
		// on, TaggingHttpClient.init must already have succeeded, since getInstance returns null
		// until then.
		if(getResources().getBoolean(R.bool.jp_use_coremetrics))
			request = TaggingHttpClient.getInstance().createRequest();
			
		//set button background gradients
    	setButtonBackgrounds(values);
    	
    	loadAdvert(values);
	}
	
	@SuppressLint("NewApi")
	protected void setButtonBackgrounds(JSONValues values)
	{
		// The strip behind the two buttons gets a single darkened shade of the configured colour,
		// while the buttons themselves get the gradients built below.
		radioGroup.setBackgroundColor(ConstantData.darkenColor(context, values.hexColour, 0.8, false));
		RadioButton editions = (RadioButton)findViewById(R.id.rbEditions);
		RadioButton pages = (RadioButton)findViewById(R.id.rbPages);
		
    	int[] colorsNormal = new int[] { ConstantData.darkenColor(context, values.hexColour, 0.9, true), ConstantData.darkenColor(context, values.hexColour, 0.7, true)};
		int[] colorsChecked = new int[] { ConstantData.darkenColor(context, values.hexColour, 0.8, true), ConstantData.darkenColor(context, values.hexColour, 0.4, true)};
		
		// The eight radii are x/y pairs for top-left, top-right, bottom-right and bottom-left. The
		// left button therefore rounds only its outer left corners by 4 and the right button only
		// its right corners, so the pair looks like one segmented control.
		float[] radiusLeft = new float[] { 4, 4, 0, 0, 0, 0, 4, 4 };
		float[] radiusRight = new float[] { 0, 0, 4, 4, 4, 4, 0, 0 };
		
			
		GradientDrawable backGroundNormalLeft = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colorsNormal);
		backGroundNormalLeft.setCornerRadii(radiusLeft);
		backGroundNormalLeft.setStroke(1, getResources().getColor(R.color.black));
		GradientDrawable backGroundCheckedLeft = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colorsChecked);
		backGroundCheckedLeft.setCornerRadii(radiusLeft);
		backGroundCheckedLeft.setStroke(1, getResources().getColor(R.color.black));
		
		StateListDrawable sldLeft = new StateListDrawable();
		// The checked state is added first because a StateListDrawable uses the first entry that
		// matches. The entry after it covers the unchecked case, with the empty-state constant
		// chosen by API level.
		sldLeft.addState(new int[] { android.R.attr.state_checked}, backGroundCheckedLeft);
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB)
			sldLeft.addState(StateSet.NOTHING, backGroundNormalLeft);
		else
			sldLeft.addState(StateSet.WILD_CARD, backGroundNormalLeft);
		
		//Right
		GradientDrawable backGroundNormalRight = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colorsNormal);
		backGroundNormalRight.setCornerRadii(radiusRight);
		backGroundNormalRight.setStroke(1, getResources().getColor(R.color.black));
		GradientDrawable backGroundCheckedRight = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colorsChecked);
		backGroundCheckedRight.setCornerRadii(radiusRight);
		backGroundCheckedRight.setStroke(1, getResources().getColor(R.color.black));
		
		StateListDrawable sldRight = new StateListDrawable();
		sldRight.addState(new int[] { android.R.attr.state_checked}, backGroundCheckedRight);
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB)
			sldRight.addState(StateSet.NOTHING, backGroundNormalRight);
		else
			sldRight.addState(StateSet.WILD_CARD, backGroundNormalRight);
		
		// setBackgroundDrawable works on every API level, unlike setBackground, which was added in
		// API 16.
		editions.setBackgroundDrawable(sldLeft);
		pages.setBackgroundDrawable(sldRight);
	}
	
	@SuppressLint("NewApi")
	private void loadAdvert(JSONValues values)
	{
		final RelativeLayout container = (RelativeLayout) findViewById(R.id.downloads_advert_container);
		
		String advert = values.adBannerAndroid;
		
    	// A null, empty or literal "null" banner means no advert: the container is hidden and the
    	// WebView is left untouched.
    	if (advert == null || advert.equals("") ||  advert.equals("null"))
    	{
    		Log.d("JP_DownloadsModule", "No ad");
        	container.setVisibility(View.GONE);
        	return;
        } else 
        {
		   	// Zero body margin and centering keep the ad flush with the container edges and
		   	// horizontally centred.
		   	String ad = "<body style='margin:0px;'><center>"+advert+"</center></body>";
		   
		   // On mid-size tablets the ad's scripts are prefixed with a zoom statement; see
		   // resizeAd.
		   if(application.isMidTab)
		   {
			   ad = resizeAd(ad);
		   }
		   
		   WebView advert_window = (WebView) findViewById(R.id.downloads_advert);
		   
		   // Layer type 1 is LAYER_TYPE_SOFTWARE; setLayerType exists only from Honeycomb on,
		   // hence the version check.
		   if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				advert_window.setLayerType(1, null);
		   
		   advert_window.getSettings().setJavaScriptEnabled(true);
		   advert_window.getSettings().setPluginState(WebSettings.PluginState.ON);
		   advert_window.setVerticalScrollBarEnabled(false);
	       // A null base URL and an about:blank history URL load the markup as a standalone
	       // document.
	       advert_window.loadDataWithBaseURL(null, ad, "text/html", "UTF-8", "about:blank");
	       
	       // The container is shown and faded in each time the WebView draws a new picture, so a
	       // banner that redraws repeatedly restarts the fade each time.
	       advert_window.setPictureListener(new WebView.PictureListener() 
	       {
				@Override
				public void onNewPicture(WebView arg0, Picture arg1) 
				{
		      	   container.setVisibility(View.VISIBLE);
		      	   container.startAnimation(AnimationUtils.loadAnimation(JP_DownloadsModule.this.getContext(), R.anim.fadein));
				}
	       });
       }
	}
	
	/**
	 * Inserts a zoom statement at the start of every script tag written exactly as <script
	 * type="text/javascript">, because String.replace changes all matches; markup without such a
	 * tag comes back unchanged. High-density screens get zoom 0.65 and others 0.75, so a
	 * 320px-wide ad renders about 208px or 240px wide.
	 */
	private String resizeAd(String ad)
	{
		String newAd = "";
		if(application.isHighDensity)
		{
			 newAd = ad.replace("<script type=\"text/javascript\">", "<script type=\"text/javascript\">javascript:document.body.style.zoom = '0.65';");
		}else
		{
			newAd = ad.replace("<script type=\"text/javascript\">", "<script type=\"text/javascript\">javascript:document.body.style.zoom = '0.75';");
		}
		
		return newAd;
	}
	
	@Override
	protected PS_SavedAdapter getAdapter()
	{
		// The adapter shares the superclass's savedEditions and savedPages collections and holds
		// this module.
		return new JP_SavedAdapter(context,savedEditions, savedPages,application, this);
	}
	
	@Override
	protected void trackPage(String name, String pageNumber)
	{
		trackOpenDownloaded(name, pageNumber, true);
	}

	@Override
	protected void trackEdition(String name)
	{
		trackOpenDownloaded(name, "", false);
	}
	
	/**
	 * Pages fire "<siteID>|Read Page" and editions "<siteID>|Read Edition", so a site ID of S1
	 * gives "S1|Read Page". The other arguments are fixed, and the device ID comes from
	 * JP_Application. Nothing is sent when request is null.
	 */
	protected void trackOpenDownloaded(String name, String number,boolean isPage)
	{
		//callToTrackingService
		if(isPage)
		{
			if(request!=null)
				request.fireConversionEvent(values.coremetricsSiteID+"|Read Page", "2", "Digital Edition", "0", ((JP_Application)getContext().getApplicationContext()).getCoreMetricsDeviceID());
		}
		else
		{

			if(request!=null)
				request.fireConversionEvent(values.coremetricsSiteID+"|Read Edition", "2", "Digital Edition", "0", ((JP_Application)getContext().getApplicationContext()).getCoreMetricsDeviceID());

		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// Reloads the advert after rotation or another configuration change, so the banner is
		// rebuilt for the new layout.
		if(values!=null)
			loadAdvert(values);
	}
}

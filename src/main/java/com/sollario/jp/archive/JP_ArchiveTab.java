/*
 * Builds the archive screen: a radio pair flips a ViewFlipper between the cover view (child 0) and
 * a date list (child 1), and a WebView advert fades out with the list and back in with the covers.
 * Edition dates are reformatted for both the title and the list. Taps in either view reach
 * itemClick, which launches an edition or opens JP_Supplements for a choice that returns in
 * onActivityResult. Every launch is followed by trackEditionOpen, which fires conversion events
 * only when coremetrics is enabled. Colours, text sizes and advert markup all come from the
 * JSONValues read at start.
 */
package com.sollario.jp.archive;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.sollario.android.reader.framework.activities.tabs.archive.PS_ArchiveTab;
import com.sollario.android.reader.framework.coverflow.CoverAdapter;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.jp.JP_Application;
import com.sollario.jp.archive.adapters.JP_ArchiveList_Adapter;
import com.sollario.jp.components.ConstantData;
import com.sollario.jp.components.RadioButtonCenter;
import com.sollario.jp.coremetrics.TaggingHttpClient;
import com.sollario.jp.coremetrics.TaggingRequest;
import com.sollario.jp.json.JSONValues;
import com.sollario.jpbase.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class JP_ArchiveTab extends PS_ArchiveTab {	
	
	/**
	 * Read from JP_Application in initialise; every colour, text size and advert code used here
	 * comes from it.
	 */
	protected JSONValues values;
	protected RadioButtonCenter coverButton, listButton;
	protected ViewFlipper vFlipper;
	protected RelativeLayout advertContainer;
	/**
	 * Stays null when the jp_use_coremetrics flag is off, which turns every trackEditionOpen event
	 * into a no-op.
	 */
	private TaggingRequest request;

	@Override
	protected void initialise() {
		// values and request are set before super.initialise(), so the overridden setup methods,
		// which read values, find them ready if the superclass calls them there.
		values = ((JP_Application) getApplication()).getJsonVals();
		if (getResources().getBoolean(R.bool.jp_use_coremetrics)){
			request = TaggingHttpClient.getInstance().createRequest();
		}		
		super.initialise();
		// Mid-sized tablets get a title four units smaller, so a dateWeatherSize of 20 becomes 16.
		if (!application.isMidTab){
			title.setTextSize(values.dateWeatherSize);
		} else {
			title.setTextSize(values.dateWeatherSize - 4);
		}
		title.setTextColor(Color.parseColor(values.dateWeatherColour));
		loadList();
		loadAdvert(values);
	}

	
	@SuppressLint("NewApi")
	@Override
	protected void setUpButtons() {				
		RelativeLayout strip = (RelativeLayout) findViewById(R.id.archive_header_strip);
		strip.setBackgroundColor(ConstantData.darkenColor(this, values.hexColour, 0.8, false));
		RadioGroup rGroup = (RadioGroup) findViewById(R.id.rg_archive);
		rGroup.setOnCheckedChangeListener(radioCheckChange);		
		listButton = (RadioButtonCenter) findViewById(R.id.rbList);
		coverButton = (RadioButtonCenter) findViewById(R.id.rbCoverFlow);
		// The normal and checked gradients are each two shades of values.hexColour from
		// ConstantData.darkenColor, with different factors for each state.
		int[] colorsNormal = {ConstantData.darkenColor(this, values.hexColour, 0.9, true), ConstantData.darkenColor(this, values.hexColour, 0.7, true)};
		int[] colorsChecked = {ConstantData.darkenColor(this, values.hexColour, 0.8, true), ConstantData.darkenColor(this, values.hexColour, 0.4, true)};
		
		// Corner radii go in pairs for top-left, top-right, bottom-right and bottom-left, so the
		// left button is rounded only on its left corners and the right button only on its right
		// ones.
		float[] radiusLeft = {4,4,0,0,0,0,4,4};
		float[] radiusRight = {0,0,4,4,4,4,0,0};		
		
		GradientDrawable backGroundNormalLeft = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsNormal);	
		backGroundNormalLeft.setCornerRadii(radiusLeft);
		backGroundNormalLeft.setStroke(1, getResources().getColor(R.color.black));
		GradientDrawable backGroundCheckedLeft = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsChecked);
		backGroundCheckedLeft.setCornerRadii(radiusLeft);		
		backGroundCheckedLeft.setStroke(1, getResources().getColor(R.color.black));
		StateListDrawable sldLeft = new StateListDrawable();
		// The checked entry is added first because a StateListDrawable uses the first entry whose
		// states match; the second entry is the default for every other state, using
		// StateSet.NOTHING from API 11 and StateSet.WILD_CARD below it.
		sldLeft.addState(new int[]{android.R.attr.state_checked}, backGroundCheckedLeft);
		if (Build.VERSION.SDK_INT >= 11){
			sldLeft.addState(StateSet.NOTHING, backGroundNormalLeft);
		} else {
			sldLeft.addState(StateSet.WILD_CARD, backGroundNormalLeft);
		}

		GradientDrawable backGroundNormalRight = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsNormal);	
		backGroundNormalRight.setCornerRadii(radiusRight);
		backGroundNormalRight.setStroke(1, getResources().getColor(R.color.black));
		GradientDrawable backGroundCheckedRight = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsChecked);
		backGroundCheckedRight.setCornerRadii(radiusRight);		
		backGroundCheckedRight.setStroke(1, getResources().getColor(R.color.black));
		StateListDrawable sldRight = new StateListDrawable();
		sldRight.addState(new int[]{android.R.attr.state_checked}, backGroundCheckedRight);
		if (Build.VERSION.SDK_INT >= 11){
			sldRight.addState(StateSet.NOTHING, backGroundNormalRight);
		} else {
			sldRight.addState(StateSet.WILD_CARD, backGroundNormalRight);
		}
		
		// listButton takes the left-rounded background and coverButton the right-rounded one.
		listButton.setBackgroundDrawable(sldLeft);
		coverButton.setBackgroundDrawable(sldRight);		
		// radioCheckChange depends on vFlipper being set here.
		vFlipper = (ViewFlipper) findViewById(R.id.archive_viewflipper);
	}
	
	/**
	 * Switches views on each check change, loading fresh fade animations every time.
	 */
	protected RadioGroup.OnCheckedChangeListener radioCheckChange = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			vFlipper.setInAnimation(AnimationUtils.loadAnimation(JP_ArchiveTab.this, R.anim.fadein));
			vFlipper.setOutAnimation(AnimationUtils.loadAnimation(JP_ArchiveTab.this, R.anim.fadeout));
			int checked = group.getCheckedRadioButtonId();
			if (checked == R.id.rbList){
				// advertContainer has already been looked up by loadAdvert.
				if (!noAdvert(values.adBannerAndroid)){
					if (advertContainer.isShown()){
				        advertContainer.setVisibility(View.GONE);
				        advertContainer.startAnimation(AnimationUtils.loadAnimation(JP_ArchiveTab.this, R.anim.fadeout));
					}
				}
				// Child 1 is the list; the empty string passed on is ignored, since setTitleText
				// shows a fixed heading whenever listButton is checked.
				vFlipper.setDisplayedChild(1);
				setTitleText("");
			} else if (checked == R.id.rbCoverFlow){
				if (!noAdvert(values.adBannerAndroid)){
					if (!advertContainer.isShown()){
						advertContainer.setVisibility(View.VISIBLE);
						advertContainer.startAnimation(AnimationUtils.loadAnimation(JP_ArchiveTab.this, R.anim.fadein));
					}
				}
				vFlipper.setDisplayedChild(0);
				// Child 0 is the cover view; the title returns to the formatted date of the
				// edition at editionPosition.
				setTitleText(editions.get(editionPosition).date);
			}			
		}
	};
	
	/**
	 * Parses a dd/MM/yy date and rebuilds it as weekday, day of month, month name and four-digit
	 * year in the default locale, e.g. "05/03/14" becomes "Wednesday, 5 March 2014", or
	 * "Wednesday, 5 Mar 2014" on a mid-sized tablet. Any exception leaves the input returned
	 * unchanged.
	 */
	protected String formatDate(String date){
		try {
			Date today = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
			// Non-lenient parsing rejects out-of-range fields such as "32/13/14" instead of
			// rolling them into a later date.
			sdf.setLenient(false);
			Date oDate = sdf.parse(date);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(oDate);
			String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
			int dayOfMonth = calendar.get(Calendar.DATE);
			String month;
			if (application.isMidTab){
				month = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()).substring(0, 3);
			} else {
				month = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
			}
			int year = calendar.get(Calendar.YEAR);
			date = day  + ", " + dayOfMonth + " " + month + " " + year;
		} catch (Exception e){
			e.printStackTrace();
		}
		return date;
	}


	/**
	 * Overrides the superclass hook with an empty body, so nothing runs there for this screen.
	 */
	@Override
	protected void doResume() {

	}
	
	@Override
	protected void setTitleText(String text){
		// listButton is null until setUpButtons has run, so earlier calls fall back to the
		// formatted date.
		if (listButton != null){
			if (listButton.isChecked()){
				title.setText("List of Editions");
			} else {
				super.setTitleText(formatDate(text));
			}
		} else {
			super.setTitleText(formatDate(text));
		}
		
	}

	/**
	 * Treats null, empty and the literal text "null" alike as no advert code.
	 */
	private static boolean noAdvert(String code){
		return code == null || code.equals("") || code.equals("null");
	}

	@SuppressLint("NewApi")
	protected void loadAdvert(JSONValues jsonVals){
		// The container is looked up even when there is no advert so it can be hidden, and
		// radioCheckChange reuses this reference.
		advertContainer = (RelativeLayout) findViewById(R.id.archive_advert_container);
		String code = jsonVals.adBannerAndroid;
		if (noAdvert(code)){
			Log.d("Quill", "No ad");
			advertContainer.setVisibility(View.GONE);
			return;
		}
		// The advert code is wrapped in a zero-margin body and centred before it is loaded as
		// HTML.
		String ad =  "<body style='margin:0px;'><center>" + code + "</center></body>";
		if (application.isMidTab){
			ad = resizeAd(ad);
		}
		WebView advert = (WebView) findViewById(R.id.archive_advert);
		if (Build.VERSION.SDK_INT >= 11){
			// From API 11 the WebView draws with a software layer.
			advert.setLayerType(View.LAYER_TYPE_SOFTWARE, null);			
		}
		advert.getSettings().setJavaScriptEnabled(true);
		advert.getSettings().setPluginState(WebSettings.PluginState.ON);
		advert.setVerticalScrollBarEnabled(false);
		advert.loadDataWithBaseURL(null, ad, "text/html", "UTF-8", "about:blank");
		// Makes the container visible with a fade-in whenever the WebView reports a new picture,
		// which may happen more than once.
		advert.setPictureListener(new WebView.PictureListener() {			
			@Override
			public void onNewPicture(WebView view, Picture picture) {
				advertContainer.setVisibility(View.VISIBLE);
				advertContainer.startAnimation(AnimationUtils.loadAnimation(JP_ArchiveTab.this, R.anim.fadein));
			}
		});		
	}
	
	/**
	 * Inserts a zoom statement at the start of every exact <script type="text/javascript"> tag:
	 * 0.65 on high-density screens, 0.75 otherwise. Code with no such tag passes through
	 * unchanged.
	 */
	private String resizeAd(String ad) {
		String newAd;
		if (application.isHighDensity){
			newAd = ad.replace("<script type=\"text/javascript\">", "<script type=\"text/javascript\">javascript:document.body.style.zoom = '0.65';");
		} else {
			newAd = ad.replace("<script type=\"text/javascript\">", "<script type=\"text/javascript\">javascript:document.body.style.zoom = '0.75';");
		}		
		return newAd;
	}

	@SuppressLint("NewApi")
	@Override
	protected void setUpRefreshButton() {
		// The button uses values.hexColour when idle and a darkenColor shade with factor 0.6 while
		// pressed, both with 4-unit corners.
		RelativeLayout archiveRefresh = (RelativeLayout) findViewById(R.id.archive_header_button);

		GradientDrawable gDrawableNormal = new GradientDrawable();
		gDrawableNormal.setColor(Color.parseColor(values.hexColour));
		gDrawableNormal.setCornerRadius(4);
		
		GradientDrawable gDrawablePressed = new GradientDrawable();
		gDrawablePressed.setColor(ConstantData.darkenColor(this, values.hexColour, 0.6, true));
		gDrawablePressed.setCornerRadius(4);
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[]{android.R.attr.state_pressed}, gDrawablePressed);
		if (Build.VERSION.SDK_INT >= 11){
			sld.addState(StateSet.NOTHING, gDrawableNormal);
		} else {
			sld.addState(StateSet.WILD_CARD, gDrawableNormal);
		}		
	
		archiveRefresh.setBackgroundDrawable(sld);
		archiveRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calls PS_ArchiveTab.refresh directly, not through any override of refresh in a
				// subclass.
				JP_ArchiveTab.super.refresh(v);
			}
		});			
	}

	/**
	 * Empty override: the superclass configuration hook does nothing for this screen.
	 */
	@Override
	protected void doConfiguration() {
		
	}
	
	/**
	 * Builds one formatted date per edition in the same order, so a list position is also an index
	 * into editions.
	 */
	protected void loadList(){
		String[] strings = new String[editions.size()];
		for (int i = 0; i < editions.size(); i++){
			strings[i] = formatDate(editions.get(i).date);
		}
		ListView listView = (ListView) findViewById(R.id.archive_list);
		JP_ArchiveList_Adapter adapter = new JP_ArchiveList_Adapter(this, strings);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// List taps pass fromList as true and, unlike cover taps, are not debounced.
				itemClick(pos, true);				
			}
		});
	}
	
	
	@Override
	protected AdapterView.OnItemClickListener getOnItemClickListener() {
		return new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent,
				View view, int position, long arg3) {
			// Debounces cover taps: clickable drops to false and the handler restores it 300 ms
			// later, so a second tap in that window is ignored.
			if (clickable){
				clickable = false;
				itemClick(position, false);		
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						clickable = true;
					}
				}, 300);				
			}
						
		}};
	}
	
	/**
	 * Sends nothing when request is null. Without supplements it sends one Archive Edition event
	 * with "2". With supplements it first sends an Archive Edition event with "1", then a
	 * Supplement event with "2" when isSupplement is true, or another Archive Edition event with
	 * "2" otherwise. Each event carries values.coremetricsSiteID and the device id from
	 * JP_Application.
	 */
	protected void trackEditionOpen(boolean fromList, PS_Edition edition, boolean supplementsExist, boolean isSupplement){
		if (!supplementsExist){
			if (request != null){
				request.fireConversionEvent(values.coremetricsSiteID + "|Archive Edition", "2", "Digital Edition", "0", ((JP_Application)getApplicationContext()).getCoreMetricsDeviceID());
			}
		} else {	
			if (request != null){
				request.fireConversionEvent(values.coremetricsSiteID + "|Archive Edition", "1", "Digital Edition", "0", ((JP_Application)getApplicationContext()).getCoreMetricsDeviceID());
			}			
			if (isSupplement){
				if (request != null){
					request.fireConversionEvent(values.coremetricsSiteID + "|Supplement", "2", "Digital Edition", "0", ((JP_Application)getApplicationContext()).getCoreMetricsDeviceID());			
				}
			} else {
				if (request != null){
					request.fireConversionEvent(values.coremetricsSiteID + "|Archive Edition", "2", "Digital Edition", "0", ((JP_Application)getApplicationContext()).getCoreMetricsDeviceID());
				}
			}
		}			
	}
	
	/**
	 * position must be a valid index into editions. With supplement detection on and supplements
	 * present, JP_Supplements opens with editionPos and the launch waits for onActivityResult;
	 * otherwise the edition launches at once.
	 */
	protected void itemClick(int position, boolean fromList){
		PS_Edition edition = editions.get(position);
		if (edition != null) {
			if (application.isDetectSupplements()){
				if (edition.supplements.size() > 0){
					Intent newIntent = new Intent(JP_ArchiveTab.this, JP_Supplements.class);
					newIntent.putExtra("editionPos", position);
					startActivityForResult(newIntent, SUPPLEMENTS_INT);
				} else{
					application.launchEdition(JP_ArchiveTab.this, edition);						
					// Tracked as having supplements whenever detection is on, even though this
					// edition has none, so two events are sent.
					trackEditionOpen(fromList, edition, true, false);
				}
			} else {
				application.launchEdition(JP_ArchiveTab.this, edition);					
				trackEditionOpen(fromList, edition, false, false);
			}
		}		
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SUPPLEMENTS_INT) {
			// When the chooser reports a supplement without an index, the first supplement is
			// launched.
			if (resultCode == RESULT_OK){
				// A missing position reads as -1, and then nothing is launched.
				int pos = data.getIntExtra("position", -1);
				int supPos = data.getIntExtra("supplementPos", -1);
				boolean isSupplement = data.getBooleanExtra("supplement", false);
				if (pos > -1){
					if (isSupplement){
						if(supPos > -1){
							application.launchEdition(JP_ArchiveTab.this, editions.get(pos).supplements.get(supPos));							
							// checkListShowing reads listButton, which setUpButtons must already
							// have set.
							trackEditionOpen(checkListShowing(), editions.get(pos).supplements.get(supPos), true, true);
						} else {			
							application.launchEdition(JP_ArchiveTab.this, editions.get(pos).supplements.get(0));
							trackEditionOpen(checkListShowing(), editions.get(pos).supplements.get(0), true, true);
						}						
					} else {
						application.launchEdition(JP_ArchiveTab.this, editions.get(pos));
						trackEditionOpen(checkListShowing(), editions.get(pos), true, false);
					}
				}
			}
		}
	}

	private boolean checkListShowing() {
		return listButton.isChecked();
	}
	
	@Override
	protected CoverAdapter getAdapter(){
		// The previous adapter is destroyed before being replaced, so only the newest one this
		// method created stays live.
		if (adapter != null){
			adapter.destroy();
		}
		adapter = new JP_ArchiveCoverAdapter(this, application, editions, application.getSubscriptionManager());
		return adapter;
	}
	
	
}

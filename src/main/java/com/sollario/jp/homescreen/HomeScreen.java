/*
 * Runs a news home page inside a tab-host parent activity. The header shows the date and the
 * weather, and a DigitalNewsAdapter inside a scroll view lists the sections. A ViewFlipper holds
 * the home list as child 0, and goForward pushes an article carousel as child 1, which goBack pops
 * again. onCreate builds the headers, sections and carousel animations before it takes the back
 * and refresh controls from the parent. Feed and subscription timestamps kept in SharedPreferences
 * decide whether onResume refreshes a stale feed. Subclasses change behaviour through showRefresh,
 * showBackText and the adapter and carousel factory methods.
 */
package com.sollario.jp.homescreen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.FacebookWrapper;
import com.sollario.android.reader.framework.download.PS_HttpRetriever;
import com.sollario.jp.JP_Application;
import com.sollario.jp.components.ConstantData;
import com.sollario.jp.coremetrics.TaggingHttpClient;
import com.sollario.jp.coremetrics.TaggingRequest;
import com.sollario.jp.homescreen.adapters.DigitalNewsAdapter;
import com.sollario.jp.homescreen.components.ArticleClickInterface;
import com.sollario.jp.json.JSONValues;
import com.sollario.jp.tabbar.JP_TabHostActivity;
import com.sollario.jp.weather.WeatherActivity;
import com.sollario.jpbase.R;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.utils.TypeFaces;

import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HomeScreen extends Activity {

	/**
	 * Preferences file read and written by checkSubTime, checkLoadTime and saveFeedLastModified.
	 */
	public static final String PREFS_NAME = "SavedPrefsFile";
	private JP_TabHostActivity parent;
	
	protected JP_Application application;
	protected DigitalNewsAdapter digitalNewsAdapter;

	protected Dialog refreshDialog;
	protected Animation backInAnimation, backOutAnimation, forwardInAnimation,
			forwardOutAnimation;
	protected ViewFlipper viewFlipper;
	protected ArticleCarousel articleCarousel;
	protected FacebookWrapper facebookWrapper;

	protected ScrollView mScrollView;
	protected JSONArray sections;
	private TextView dateHeaderText;	
	/**
	 * Request code checked in onActivityResult; any other request code is handed to the Facebook
	 * wrapper.
	 */
	private int RESET_COUNT = 1112;

	protected TextView backText;
	/**
	 * Set when the weather request's finished callback runs; until then a tap on the weather icon
	 * shows a toast instead of opening WeatherActivity.
	 */
	private boolean weatherLoaded;
	/**
	 * Minutes; 60 becomes 60 * 60 * 1000 = 3,600,000 ms in checkLoadTime and checkSubTime.
	 */
	private int refreshTimeOut = 60, subscriptionTimeOut = 60;
	protected ImageButton refreshButton;
	/**
	 * Cleared when a refresh starts and set again by a 5-second delayed task, so taps in between
	 * do not start another refresh.
	 */
	private boolean refreshClickable = true;
	private SharedPreferences preferences;
	private int currentOrientation;
	protected ImageView backButton, weatherIcon;
	protected LinearLayout backContainer;
	private RelativeLayout headerStrip;
	private TextView weatherText;
	private TaggingRequest request;
	private String siteID;
	private Handler handler;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_digital);
		
		// The tagging request exists only when coremetrics is enabled in resources, so every
		// conversion event below checks it for null first.
		if(getResources().getBoolean(R.bool.jp_use_coremetrics)){
			request = TaggingHttpClient.getInstance().createRequest();
		}
		application = (JP_Application) getApplication();
		preferences = getSharedPreferences(PREFS_NAME, 0);
		handler = new Handler();
		
		mScrollView = (ScrollView) findViewById(R.id.tab_digital_pullToRefreshList);

		siteID = application.getJsonVals().coremetricsSiteID;
		
		// setupHeaders starts the weather request, setupSections needs mScrollView found above,
		// and setupCarousel loads the flipper and animations that goForward and goBack use.
		setupHeaders();
		setupSections();
		setupCarousel();

		// Assumes this activity is hosted by JP_TabHostActivity; the back and refresh controls
		// used below belong to that parent.
		parent = (JP_TabHostActivity) getParent();
		
		refreshDialog = new Dialog(this);
		refreshDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		refreshDialog.setContentView(R.layout.refresh_dialog);
		
		backText = parent.getBackText();
		backButton = parent.getBackButton();
		backContainer = parent.getBackContainer();
		backContainer.setOnClickListener(backButtonClick);
		
		refreshButton = parent.getRefreshButton();
		if(showRefresh()){
			refreshButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(refreshClickable){
						refreshContent();
						refreshClickable = false;
					}
					// The re-enable task is posted on every click, whether or not this click
					// started a refresh.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							refreshClickable = true;
						}
					}, 5000);
				}
			});
		}else{
			refreshButton.setVisibility(View.GONE);
		}
		
		// The Facebook session is restored only when the activity is recreated from saved state;
		// otherwise doFacebookShare creates the wrapper when first needed.
		if(savedInstanceState != null){
			facebookWrapper = new FacebookWrapper(application.getJsonVals().fbKey);
			facebookWrapper.restoreSession(this, savedInstanceState);
		}
	}

	/**
	 * Subclass hook; true here, so the parent's refresh button is wired up and shown on the home
	 * list.
	 */
	protected boolean showRefresh(){
		return true;
	}
	
	/**
	 * Subclass hook; false here, so this class never shows the back text.
	 */
	protected boolean showBackText(){
		return false;
	}
	
	/**
	 * Refreshes only after the application grants download permission for the publication GUID. On
	 * grant, the adapter reloads, the feed timestamp is reset and the parent's progress bar fades
	 * in; a denial does nothing.
	 */
	protected void refreshContent() {
		
		String pguid = application.getJsonVals().pubGUID;
		application.requestDownloadPermission(this, pguid, "",
				false, new PS_Misc.GetAccessListener() {

					@Override
					public void onAccessGranted() {
						digitalNewsAdapter.refresh();
						saveFeedLastModified(true);
						parent.getProgressBar().setVisibility(View.VISIBLE);
						parent.getProgressBar().startAnimation(AnimationUtils.loadAnimation(HomeScreen.this, R.anim.fadein));
					}

					@Override
					public void onAccessDenied() {
					}
				});

	}
	
	/**
	 * Gives the weather text the same colour, font and size as the date header, then starts the
	 * asynchronous weather request for values.weatherId.
	 */
	protected void setupWeather(JSONValues values, String hexValue, String fontFamily, float fontSize) {
		weatherText = (TextView) findViewById(R.id.tab_digital_weatherText);
		weatherText.setTextColor(Color.parseColor(hexValue));
		weatherText.setTextSize(fontSize);
		weatherText.setTypeface(TypeFaces.get(this, "fonts/" + fontFamily));
		
		weatherIcon = (ImageView) findViewById(R.id.tab_digital_weatherIcon);
		weatherIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(weatherLoaded){
					if(request != null){
						request.fireConversionEvent(
								siteID + "|Weather button", 
								"2",
								"Weather", 
								"0", 
								application.getCoreMetricsDeviceID());
					}
					Intent weather = new Intent(HomeScreen.this, WeatherActivity.class);
					startActivity(weather);
				}else{
					Toast.makeText(HomeScreen.this, "Please wait while the weather loads", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		setpWeatherDetails(values.weatherId);
	}

	protected void setupHeaders(){
		headerStrip = (RelativeLayout) findViewById(R.id.tab_digital_headerStrip);
		
		String hexValue, fontFamily;
		float fontSize;
		
		JSONValues values = application.getJsonVals();
		hexValue = values.hexColour;		
		// Header strip background is the publication colour darkened by ConstantData with factor
		// 0.8.
		headerStrip.setBackgroundColor(ConstantData.darkenColor(this, hexValue, 0.8, false));
		
		dateHeaderText = (TextView) findViewById(R.id.tab_digital_dateText);
		hexValue = values.dateWeatherColour;		
		fontSize = values.dateWeatherSize;
		fontFamily = values.dateWeatherType;
		dateHeaderText.setTextColor(Color.parseColor(hexValue));
		dateHeaderText.setTextSize(fontSize);
		dateHeaderText.setTypeface(TypeFaces.get(this, "fonts/" + fontFamily));
		
		// Passes along the date colour, font and size just read, so the weather text matches the
		// date text.
		setupWeather(values, hexValue, fontFamily, fontSize);
	}
	
	/**
	 * Factory that subclasses override to supply their own adapter.
	 */
	protected DigitalNewsAdapter getDigitalNewsAdapter(){
		return new DigitalNewsAdapter(this);
	}
	
	protected void setupSections() {
		try {
			// Made first, so the timers that onResume and onPause call exist even when the
			// sections below cannot be read.
			digitalNewsAdapter = getDigitalNewsAdapter();
			sections = application.getJsonVals().sectionsArray;
			JSONArray fixedArray = new JSONArray();
			// Rebuilds the array by the 1-based OrderID: a section with OrderID 3 goes to index 2.
			// Sections without OrderID are left out of the new array.
			for (int i = 0; i < sections.length(); i++) {
				JSONObject object = sections.getJSONObject(i);
				if(object.has("OrderID")){
					fixedArray.put(object.getInt("OrderID") - 1, object);
				}
			}
			
			sections = fixedArray;
			
			// Article taps in the adapter are routed to loadArticleArray, which opens the
			// carousel.
			digitalNewsAdapter.setArticleClickInterface(new ArticleClickInterface() {

				@Override
				public void selectedArticle(String sectionTitle,
						int selectedArticle, JSONArray articleArray,
						String coremetricsCatID) {
					loadArticleArray(sectionTitle, selectedArticle,
							articleArray, coremetricsCatID);
				}
			});
			digitalNewsAdapter.setNewsSections(sections);
			digitalNewsAdapter.init();
			// Stamping the feed time now means the first onResume finds the feed fresh and does
			// not refresh it at once.
			saveFeedLastModified(true);
			mScrollView.addView(digitalNewsAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void setupCarousel() {
		viewFlipper = (ViewFlipper) findViewById(R.id.tab_digital_viewFlipper);
		forwardInAnimation = AnimationUtils.loadAnimation(this,
				R.anim.in_from_right);
		forwardOutAnimation = AnimationUtils
				.loadAnimation(this, R.anim.out_to_left);
		backInAnimation = AnimationUtils.loadAnimation(this, R.anim.in_from_left);
		backOutAnimation = AnimationUtils.loadAnimation(this, R.anim.out_to_right);
		currentOrientation = this.getResources().getConfiguration().orientation;
	}
	
	/**
	 * Factory for subclasses; articleArray is cast to JSONArray, so any other type throws
	 * ClassCastException.
	 */
	protected ArticleCarousel getArticleCarousel(String sectionTitle,
			String hexColour, int selectedArticle, Object articleArray,
			boolean showImages, boolean share, String coremetricsCatID) {
		return new ArticleCarousel(this, sectionTitle, hexColour,
				selectedArticle, (JSONArray) articleArray,
				showImages, share, coremetricsCatID);
	}

	protected void loadArticleArray(String sectionTitle, int selectedArticle,
			JSONArray articleArray, String coremetricsCatID) {

		try {
			JSONObject object = null;
			// Looks for the section whose Title matches sectionTitle, ignoring case.
			for (int i = 0; i < sections.length(); i++) {
				object = sections.getJSONObject(i);
				if (object.optString("Title").equalsIgnoreCase(sectionTitle)) {
					break;
				}
			}

			if (object != null) {
				// getString and getBoolean throw when the section lacks HexColour, ShowImages or
				// Share; the catch below then prints the error and no carousel opens.
				String hexColour = object.getString("HexColour");

				boolean showImages = object.getBoolean("ShowImages");
				boolean share = object.getBoolean("Share");
				articleCarousel = getArticleCarousel(sectionTitle, hexColour,
						selectedArticle, articleArray, showImages, share, coremetricsCatID);
				goForward(articleCarousel);
				
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches weather XML asynchronously from the weatherURL resource with the id appended.
	 */
	private void setpWeatherDetails(String weatherId) {
		String url = getString(R.string.weatherURL) + weatherId;
		PS_HttpRetriever allWeather = new PS_HttpRetriever(this, url,
				new PS_HttpRetriever.HttpRetrieverListener() {

					@Override
					public void finished(String result) {
						// Set before parsing, so the weather screen can open even when the parse
						// below fails.
						weatherLoaded = true;
						DocumentBuilderFactory dbf = DocumentBuilderFactory
								.newInstance();

						try {

							DocumentBuilder db = dbf.newDocumentBuilder();
							InputSource is = new InputSource();
							is.setCharacterStream(new StringReader(result));
							Document doc = db.parse(is);
							if (doc != null) {
								// The whole parsed document is handed to the application before
								// the first Day1 element is read.
								application.setAllWeatherDoc(doc);
								Element element = (Element) doc
										.getElementsByTagName("Day1").item(0);
								// Icon name is the image URL text with ".gif" removed;
								// setWeatherIcon looks it up as a drawable name.
								String icon = element
												.getElementsByTagName("imageurl")
												.item(0).getTextContent()
												.replace(".gif", "");
								setWeatherIcon(icon);
								
								String description = element
										.getElementsByTagName("description").item(0).getTextContent();
								
								// " C" is turned into the HTML degree entity, so Html.fromHtml
								// shows "12 C" as "12°C".
								String minTemp = element
										.getElementsByTagName("mintemperature").item(0).getTextContent().replace(" C", "&deg;C");
								
								String maxTemp = element
										.getElementsByTagName("maxtemperature").item(0).getTextContent().replace(" C", "&deg;C");
								
								
								// Shows text such as "Sunny, 12°C - 20°C".
								weatherText.setText(Html.fromHtml(description + ", " + minTemp + " - " + maxTemp));
							}
						} catch (ParserConfigurationException e) {
							e.printStackTrace();
						} catch (SAXException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							// XML without the Day1 element or one of its children.
							e.printStackTrace();
						}

					}

					@Override
					public void cancelled() {
					}
				});
		allWeather.execute();
	}

	/**
	 * Resolves the icon string to a drawable id through ConstantData.getResId, decodes that
	 * drawable and shows it.
	 */
	protected void setWeatherIcon(String icon) {
		
		Bitmap wi = BitmapFactory.decodeResource(getResources(),
				ConstantData.getResId(icon, this,
						com.sollario.jpbase.R.drawable.class));
		weatherIcon.setImageBitmap(wi);
	}

	public Dialog getRefreshDialog() {
		return refreshDialog;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The open carousel's count is reset only for RESET_COUNT with RESULT_OK; other results
		// for that code are ignored.
		if (requestCode == RESET_COUNT) {
			if (resultCode == RESULT_OK) {
				if(articleCarousel != null){
					Log.d("Quill", "Reset");
					articleCarousel.resetCount();
				}
			}
		} else {
			if(facebookWrapper != null){
				facebookWrapper.onComplete(this, requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The time is passed as a string because formatDate parses it back to a long.
		Long timeNow = System.currentTimeMillis();
		String now = timeNow.toString();
		if(dateHeaderText != null){
			dateHeaderText.setText(formatDate(now));
		}
		// Child 0 means the home list is showing, so its timer resumes and the feed is checked for
		// staleness. Otherwise a carousel is showing; it is rotated or resumed only when the
		// application flags a size change, and the flag is cleared so this runs once per change.
		if (getViewFlipper().getDisplayedChild() == 0) {
			digitalNewsAdapter.resumeTimer();
			checkLoadTime();
			if(showRefresh()){
				refreshButton.setVisibility(View.VISIBLE);
			}
		} else {
			if(!showRefresh()){
				refreshButton.setVisibility(View.INVISIBLE);
			}
			
			if(articleCarousel != null && application.isSizeChanged()){
				articleCarousel.rotateOrResumeCarousel();
				application.setSizeChanged(false);
			}
		}
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paused on every pause; onResume resumes it only when the home list is showing.
		digitalNewsAdapter.pauseTimer();
	}

	/**
	 * With the carousel showing, fades in the back container if it is hidden; on the home list,
	 * fades in the refresh button if it is hidden and refresh is enabled.
	 */
	public void checkButtonVisibility() {
		if (getViewFlipper().getDisplayedChild() == 1) {
			if (!backContainer.isShown()) {
				backContainer.setVisibility(View.VISIBLE);
				backContainer.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.fadein));
				if(showBackText()){
					backText.setVisibility(View.VISIBLE);
					backText.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.fadein));
				}
			}

		} else {
			if (!refreshButton.isShown() && showRefresh()) {
				refreshButton.setVisibility(View.VISIBLE);
				refreshButton.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.fadein));
			}
		}
	}

	/**
	 * Forward animations are set before showNext, so the carousel slides in from the right. The
	 * home timer is paused while the carousel covers the list.
	 */
	public void goForward(View carousel) {
		getViewFlipper().setInAnimation(forwardInAnimation);
		getViewFlipper().setOutAnimation(forwardOutAnimation);
		backContainer.setVisibility(View.VISIBLE);
		if(showBackText()){
			backText.setVisibility(View.VISIBLE);
			backText.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.fadein));
		}
		getViewFlipper().addView(carousel);
		getViewFlipper().showNext();
		digitalNewsAdapter.pauseTimer();
		if(showRefresh()){
			refreshButton.setVisibility(View.INVISIBLE);
			refreshButton.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.fadeout));
		}
	}

	protected View.OnClickListener backButtonClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			goBack();
		}
	};
	
	/**
	 * With a carousel showing, fires a conversion event, flips back to the home list, removes the
	 * carousel, resumes the timer and checks the feed's age. On the home list itself, the default
	 * Activity back behaviour runs.
	 */
	protected void goBack(){
		getViewFlipper().setInAnimation(backInAnimation);
		getViewFlipper().setOutAnimation(backOutAnimation);
		// Hidden before the check, so the back container is also hidden when the default back
		// behaviour runs.
		backContainer.setVisibility(View.GONE);
		if(showBackText()){
			backText.setVisibility(View.INVISIBLE);
			backText.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.fadeout));
		}
		if(getViewFlipper().getDisplayedChild() != 0){
			if(request != null){
				request.fireConversionEvent(
						siteID + "|Return to Home page", 
						"2",
						"Return to home page", 
						"0", 
						application.getCoreMetricsDeviceID());
			}
			getViewFlipper().showPrevious();
			// Removing index 1 after showPrevious leaves only the home list, so the next goForward
			// puts its carousel at index 1 again.
			getViewFlipper().removeViewAt(1);
			digitalNewsAdapter.resumeTimer();
			refreshButton.setVisibility(View.VISIBLE);
			refreshButton.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.fadein));
			checkLoadTime();
		}else{
			super.onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
	}
	
	/**
	 * Builds the header date from the full day name, day of month, full month name and year, in
	 * the default time zone and locale. On mid-size tablets the names are cut to three letters and
	 * the day takes a suffix from ConstantData.suffixes, indexed by day of month. Any exception
	 * gives "Loading...".
	 */
	private CharSequence formatDate(String timeStamp) {
		String s = "";
		try {
			Long dateStamp = Long.parseLong(timeStamp);
			Date newday = new Date(dateStamp);
			Calendar newCal = Calendar.getInstance();
			newCal.setTime(newday);
			newCal.setTimeZone(TimeZone.getDefault());
			String day = newCal
					.getDisplayName(Calendar.DAY_OF_WEEK,
							Calendar.LONG, Locale.getDefault());
			int date = newCal.get(Calendar.DAY_OF_MONTH);
			String month = newCal
					.getDisplayName(Calendar.MONTH, Calendar.LONG,
							Locale.getDefault());
			int year = newCal.get(Calendar.YEAR);
			if(application.isMidTab){
				s += day.substring(0, 3) + ", " + date + ConstantData.suffixes[date] + " " + month.substring(0, 3) + " " + year;
			}else{
				s += day + ", " + date + " " + month + " " + year;
			}
		} catch (Exception e) {
			e.printStackTrace();
			s = "Loading...";
		}
		return s;
	}

	/**
	 * Returns false only when a stored check time is more than subscriptionTimeOut minutes old;
	 * with no stored time it returns true.
	 */
	protected boolean checkSubTime() {
		if (preferences.contains("checkSubscriptionTime")) {
			long lastModified = preferences.getLong("checkSubscriptionTime", 0);
			if (lastModified + ((subscriptionTimeOut * 60) * 1000) < System
					.currentTimeMillis())
				return false;
		}
		return true;
	}

	/**
	 * A feed more than refreshTimeOut minutes old shows the refresh dialog, reloads the adapter
	 * and restamps the time. With no stored time, it only stamps the current time.
	 */
	protected void checkLoadTime() {
		if (preferences.contains("homeScreenLastModifiedTime")) {
			long lastModified = preferences.getLong(
					"homeScreenLastModifiedTime", 0);
			if (lastModified + ((refreshTimeOut * 60) * 1000) < System
					.currentTimeMillis()) {
				refreshDialog.show();
				digitalNewsAdapter.refresh();
				saveFeedLastModified(true);
			}
		} else {
			saveFeedLastModified(true);
		}
	}

	/**
	 * true stamps the feed load time and false stamps the subscription check time; commit writes
	 * the change synchronously.
	 */
	protected void saveFeedLastModified(boolean checkFeed) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = preferences.edit();
		if (checkFeed) {
			editor.putLong("homeScreenLastModifiedTime",
					System.currentTimeMillis());
		} else {
			editor.putLong("checkSubscriptionTime", System.currentTimeMillis());
		}
		editor.commit();
	}

	public ViewFlipper getViewFlipper() {
		return viewFlipper;
	}
	
	/**
	 * The wrapper is created with the configured Facebook key on first use and reused afterwards;
	 * onSaveInstanceState saves its session.
	 */
	public void doFacebookShare(String fixedLink, String thumbnail, String title,
			String caption, String description, boolean wvr) {
		if (facebookWrapper == null) {
			facebookWrapper = new FacebookWrapper(
					application.getJsonVals().fbKey);
		}
		
		facebookWrapper.share(this,
				fixedLink, thumbnail, title, caption,
				description, wvr);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		if(facebookWrapper != null){
			facebookWrapper.saveInstanceState(outState);
		}
	}
	
}

/*
 * Runs the main tabbed screen of the reader app and gates it behind a subscription check. Creation
 * marks the app as running and loads saved preferences, then starts payments or, for a logged-in
 * print subscriber, goes straight to the help dialog. When onSubscriptionsVerified is invoked, it
 * leads through checkSubscription and doIAPSubcheck to accessGranted or accessDenied, and both
 * close the shared mProgressDialog. Creation also sets up the header: gradient button backgrounds
 * and a masthead advert WebView. Each tab change hides the header views and, when a tracking
 * request exists, sends a CoreMetrics page view.
 */
package com.sollario.jp.tabbar;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.util.Log;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.jp.JP_Application;
import com.sollario.jp.components.ConstantData;
import com.sollario.jp.coremetrics.TaggingHttpClient;
import com.sollario.jp.coremetrics.TaggingRequest;
import com.sollario.jp.homescreen.HomeScreen;
import com.sollario.jp.splashscreen.JP_Splashscreen;
import com.sollario.jp.subscription.SubsVerifyDialog;
import com.sollario.jp.subscription.Subs_Activity;
import com.sollario.jpbase.R;
import com.sollario.subscriptionsdk.PS_Misc;

public class JP_TabHostActivity extends PS_TabHostActivity {
	
	// Final
	public static final String PREFS_NAME = "SavedPrefsFile";
	
	// Misc
	protected boolean mSubscriptionsVerified = false;
	
	// Dialogs
	protected Dialog mProgressDialog;

	// Header views
	private TextView backText;
	/**
	 * Header views are looked up once in doMoreCreating and stay null until then, while
	 * setButtonBG, setAdvert and changeTabs use them without null checks.
	 */
	private ImageButton buttonContainer;
	private LinearLayout backContainer;
	private ProgressBar refreshBar;
	private ImageButton refreshButton;
	private WebView advert;
	
	//shared prefs
	protected SharedPreferences savedPrefs;
	
	/**
	 * Stays null unless the jp_use_coremetrics resource is true, and every tracking path checks
	 * for null before firing.
	 */
	private TaggingRequest request;

	/**
	 * Set first in doMoreCreating; doDestroying guards against null in case destruction happens
	 * before creation ran.
	 */
	private JP_Application application;

	@Override
	protected void doMoreCreating() {
		// The order matters: application must be set before the login check, savedPrefs before
		// showHelpScreen reads it, and the views must be found before setButtonBG and setAdvert
		// use them.
		application = (JP_Application)this.getApplication();
		application.setAppRunning(true);

		// Mode 0 is Context.MODE_PRIVATE.
		savedPrefs = getSharedPreferences(PREFS_NAME, 0);
		
		// Users who are not print subscribers go through initializePayments; logged-in print
		// subscribers skip it and are marked verified directly, so checkSubscription can later run
		// the in-app check for them.
		if(!application.isPrintSubscriberLoggedIn())
			initializePayments();
		else{
			this.showHelpScreen();
			mSubscriptionsVerified = true;
			Log.d("Joss", "LOGGED IN OK");
		}
		
		if(this.getResources().getBoolean(R.bool.jp_use_coremetrics))
			request = TaggingHttpClient.getInstance().createRequest();
		
		//header container views
		backText = (TextView)findViewById(R.id.main_banner_back_text);
		backContainer = (LinearLayout)findViewById(R.id.main_back_button_link);
		buttonContainer = (ImageButton)findViewById(R.id.main_banner_button_container);
		advert = (WebView)findViewById(R.id.main_banner_button_advert);
		refreshButton = (ImageButton)findViewById(R.id.main_banner_refreshButton);
		refreshBar = (ProgressBar)findViewById(R.id.header_progressbar);
		// The colour string goes to Color.parseColor when the shader is built, so a value it
		// cannot parse throws IllegalArgumentException at draw time.
		setButtonBG(application.getJsonVals().hexColour);
		setAdvert();
	}
	
	@Override
	protected void setHeaderImg() {
		String fileUri;
		// Landscape uses the landscape masthead file and any other orientation uses the portrait
		// one, both read from the app's files directory under resources.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			fileUri = this.getFilesDir() + "/resources/" + JP_Splashscreen.mastheadLand;
		else
			fileUri = this.getFilesDir() + "/resources/" + JP_Splashscreen.masthead;

		Log.d("Joss",""+fileUri);
		
		// BitmapFactory.decodeFile returns null for a missing or unreadable file, so the banner is
		// then simply left without an image.
		Bitmap image = BitmapFactory.decodeFile(fileUri);
		ImageView cgv = (ImageView)findViewById(R.id.main_banner);
		
		// Extra-large tablets stretch the masthead to fill the view; other devices keep its aspect
		// ratio and crop the overflow.
		if (application.isXLargeTab) {
			cgv.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			cgv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		cgv.setImageBitmap(image);
	}
	
	/**
	 * When online, the in-app check runs only once mSubscriptionsVerified is set. When offline,
	 * the user is let in without a check if any of three conditions holds, otherwise the check
	 * still runs. For example, offline with previouslyLoggedIn false, no unverified subscription
	 * and is_free_app "false" leads to doIAPSubcheck.
	 */
	private void checkSubscription() {
		Log.i("verify", "checkSubscription JP_TabHostActivity 108");
		if(application.isNetworkAvailable()){
			if(mSubscriptionsVerified){
				Log.d("Joss", "subs verified JP_TabHostActivity 125");
				doIAPSubcheck();
			}
		} else {
			if (savedPrefs.getBoolean("previouslyLoggedIn", false)
					|| application.getSubscriptionManager()
							.hasUnverifiedSubscription()
					|| Boolean.parseBoolean(getString(R.string.is_free_app))) {
				Log.d("Joss", "NO NETWORK, LET ME IN");
			} else {
				doIAPSubcheck();
			}
		}
	}
	
	private void showSubsDialog(){
		mProgressDialog = new SubsVerifyDialog(this);
		// Dismissing the verify dialog in any other way, such as the user cancelling, triggers
		// onBackPressed. The access callbacks clear this listener first so that their own dismiss
		// does not navigate back.
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				onBackPressed();
			}
		});
		mProgressDialog.show();
	}
	
	protected void doIAPSubcheck() {
		Log.d("Joss", "doIAPSubcheck JP_TabHostActivity 180");
		// The answer comes back through the listener: onAccessGranted leads to accessGranted and
		// onAccessDenied to accessDenied.
		application.requestDownloadPermission(new PS_Misc.GetAccessListener() {
			@Override
			public void onAccessGranted() {
				accessGranted();
			}
			@Override
			public void onAccessDenied() {
				accessDenied();
			}			
		});
	}
	
	protected void accessGranted() {
		if (mProgressDialog != null) {
			// The listener is removed before dismissing so the onBackPressed set in showSubsDialog
			// does not fire.
			mProgressDialog.setOnDismissListener(null);
			mProgressDialog.dismiss();
		}
		this.showHelpScreen();
	}

	private void showHelpScreen() {
		// showHelp defaults to true, and only the negative button writes false, so pressing OK
		// lets the dialog appear again next time.
		if(savedPrefs.getBoolean("showHelp", true)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.help_title)
			    .setMessage(getHelpText())
			    .setPositiveButton(R.string.help_ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // User clicked OK button
		           }
		       })
		       .setNegativeButton(R.string.help_dontshow, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // commit writes the change synchronously before returning.
		        	   savedPrefs.edit().putBoolean("showHelp",false).commit();
		           }
		       });
			AlertDialog alert = builder.create();
		    alert.show();
		}
	}

	/**
	 * String.replace swaps every occurrence of each placeholder, so "{APPNAME}" appearing twice in
	 * help_text is replaced in both places by help_appname.
	 */
	protected String getHelpText() {
		return getString(R.string.help_text)
					.replace("{APPNAME}", getString(R.string.help_appname))
					.replace("{WEBSITE}",getString(R.string.help_website));
	}

	protected void accessDenied(){
		if (mProgressDialog != null) {
			mProgressDialog.setOnDismissListener(null);
			mProgressDialog.dismiss();
		}
		Log.d("Joss", "onAccessDenied JP_TabHostActivity 216");
		// Subs_Activity is used as a dialog here, and once it closes the help dialog follows,
		// still subject to the showHelp preference.
		Subs_Activity subsDialog = new Subs_Activity(JP_TabHostActivity.this);
		subsDialog.show();
		
		subsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				showHelpScreen();
			}
		});
	}
	
	@Override
	protected void onSubscriptionsVerified(){
		Log.d("Joss", "onSubscriptionsVerified JP_TabHostActivity 231");
		// The flag must be set before checkSubscription, because its online branch does nothing
		// while the flag is false.
		mSubscriptionsVerified = true;
		checkSubscription();
	}

	@Override
	protected void showVerifySpinner() {
		// The base spinner is replaced by the subscription verify dialog, which also fills
		// mProgressDialog for the access callbacks to dismiss.
		showSubsDialog();
	}
	
	public LinearLayout getBackContainer() {
		return backContainer;
	}
	
	/**
	 * Returns the button inside the header (buttonContainer), not the LinearLayout returned by
	 * getBackContainer.
	 */
	public ImageButton getBackButton() {
		return buttonContainer;
	}
	
	public TextView getBackText() {
		return backText;
	}

	public ImageButton getRefreshButton() {
		return refreshButton;
	}
	
	public ProgressBar getProgressBar() {
		return refreshBar;
	}

	public WebView getAdvert() {
		return advert;
	}

	@TargetApi(11)
	protected void setButtonBG(final String hexColour) {
		// set up gradient for backbutton bg colour.
		ShapeDrawable circle = new ShapeDrawable(new OvalShape());
		// resize receives the drawable's current bounds, so the gradient always spans the button's
		// real height.
		circle.setShaderFactory(new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				LinearGradient lg = new LinearGradient(0, 0, 0, height,
						ConstantData
								.darkenColor(JP_TabHostActivity.this,
										hexColour, 0.8, true),
						Color.parseColor(hexColour), Shader.TileMode.REPEAT);
				return lg;
			}
		});
		
		// set up solid backbutton bg colour when pressed.
		ShapeDrawable circlePressed = new ShapeDrawable(new OvalShape());
		circlePressed.getPaint().setColor(
				ConstantData.darkenColor(this, hexColour, 0.6, true));

		// set up states for drawables.
		StateListDrawable sld = new StateListDrawable();
		// StateListDrawable uses the first state that matches, so the pressed entry must be added
		// before the catch-all entry below.
		sld.addState(new int[] { android.R.attr.state_pressed }, circlePressed);

		// Make sure using correct constant to set wildcard state for backward
		// compatibility
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			sld.addState(StateSet.NOTHING, circle);
		} else {
			sld.addState(StateSet.WILD_CARD, circle);
		}

		// set backgrounds
		buttonContainer.setBackgroundDrawable(sld);
		// Each button gets its own copy of the StateListDrawable, so the pressed state and
		// bounds of one do not change how the other draws.
		refreshButton.setBackgroundDrawable(sld.getConstantState().newDrawable());
	}
	
	// True once setAdvert has loaded the masthead advert into the WebView.
	private boolean advertLoaded;

	//sets the advert code in the webview.
	@TargetApi(11)
	public void setAdvert() {
		// The advert loads only when the network is available and the masthead snippet is
		// non-empty and not the text "null"; in every other case the WebView is removed from the
		// layout with GONE.
		if (application.isNetworkAvailable()) {
			//create advert html
			String mastHead = application.getJsonVals().adMastheadAndroid;
			// The "null" text check also covers a missing JSON value that arrives as a string.
			if (mastHead != null && !mastHead.equals("")
					&& !mastHead.equals("null")) {
				// A zero body margin lets the snippet sit flush inside the header.
				String ad = "<body style='margin:0px;'>"
						+ application.getJsonVals().adMastheadAndroid
						+ "</body>";
				// setLayerType exists only from API 11 (HONEYCOMB), so older devices keep their
				// default rendering.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					//software rendering only.
					advert.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
				advert.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						//track tap on advert in master header.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							if (request != null)
								request.fireConversionEvent(application
										.getJsonVals().coremetricsSiteID
										+ "|Master advert", "2", "Sponsorship",
										"0",
										application.getCoreMetricsDeviceID());
						}
						// Returning false leaves the event unconsumed, so the WebView still
						// handles the touch itself.
						return false;
					}
				});
				advert.getSettings().setJavaScriptEnabled(true);
				advert.getSettings().setPluginState(WebSettings.PluginState.ON);
				advert.setVerticalScrollBarEnabled(false);
				advert.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				// A null base URL loads the snippet without an origin, and "about:blank" is the
				// history URL.
				advert.loadDataWithBaseURL(null, ad, "text/html", "UTF-8",
						"about:blank");
				// advertLoaded is set only here, so an advert skipped when offline at creation
				// stays hidden on every later tab change.
				advertLoaded = true;
			} else {
				advert.setVisibility(WebView.GONE);
			}
		} else {
			advert.setVisibility(WebView.GONE);
		}
	}
	
	@Override
    public void changeTheTab(String theTabID) {
		// The base class switches the tab first, so getCurrentTabTag in changeTabs already reports
		// the new tab.
		super.changeTheTab(theTabID);
		changeTabs(theTabID);
	}
	
	// set state of header views onload of tab and track navigation event to
	// CoreMetrics.
	protected void changeTabs(String theTabID) {
		// isShown is false if the view or any ancestor is not visible, so views that are already
		// hidden are not faded again.
		if (getBackText().isShown()) {
			getBackText().setVisibility(View.INVISIBLE);
			getBackText().startAnimation(
					AnimationUtils.loadAnimation(this, R.anim.fadeout));
		}
		if (getBackContainer().isShown()) {
			getBackContainer().setVisibility(View.INVISIBLE);
			getBackContainer().startAnimation(
					AnimationUtils.loadAnimation(this, R.anim.fadeout));
		}
		if (getRefreshButton().isShown()) {
			getRefreshButton().setVisibility(View.INVISIBLE);
			getRefreshButton().startAnimation(
					AnimationUtils.loadAnimation(this, R.anim.fadeout));
		}
		if (getProgressBar().isShown()) {
			getProgressBar().setVisibility(View.INVISIBLE);
			getProgressBar().startAnimation(
					AnimationUtils.loadAnimation(this, R.anim.fadeout));
		}
		if (getAdvert().isShown()) {
			getAdvert().setVisibility(View.INVISIBLE);
			getAdvert().startAnimation(
					AnimationUtils.loadAnimation(this, R.anim.fadeout));
		}
		// Only the home tab brings the advert back, under the same masthead rule used in
		// setAdvert and only when setAdvert loaded it; on other tabs it stays hidden from the
		// fade-out above.
		if (getTabHost().getCurrentTabTag().equals(HOME_TAB)) {
			((HomeScreen) this.getLocalActivityManager().getActivity(HOME_TAB))
					.checkButtonVisibility();
			String mastHead = application.getJsonVals().adMastheadAndroid;
			// For example, with advertLoaded false the advert is set GONE even if a masthead value
			// exists now.
			if (advertLoaded && mastHead != null && !mastHead.equals("")
					&& !mastHead.equals("null")) {
				getAdvert().setVisibility(WebView.VISIBLE);
				getAdvert().startAnimation(
						AnimationUtils.loadAnimation(this, R.anim.fadein));
			} else {
				getAdvert().setVisibility(WebView.GONE);
			}
		}

		// Tracking runs on every tab change, after the header views have been updated.
		trackTabChange(theTabID);
	}
	
	// track navigation event to CoreMetrics.
	protected void trackTabChange(String theTabID) {
		// no tracking request when CoreMetrics is disabled
		if (request == null)
			return;
		// Tab IDs that getSimpleName does not map give "", which matches no branch below, so no
		// page view is sent for them.
		String sectionName = getSimpleName(theTabID);
		if (sectionName.equalsIgnoreCase("home")) {
			// Google categories are the default, and Amazon builds switch to the Kindle category;
			// the same pattern is repeated for each section. For example, "reader_tab" maps to
			// "Paper", which sends page "siteID|Paper section" with the paper category.
			String platCat = application.getJsonVals().coremetricsHomeCategoryGoogle;
			if (application.isAmazon())
				platCat = application.getJsonVals().coremetricsHomeCategoryKindle;
			request.firePageview(application.getJsonVals().coremetricsSiteID
					+ "|Home Page", platCat,
					application.getCoreMetricsDeviceID());
		} else if (sectionName.equalsIgnoreCase("paper")) {
			String platCat = application.getJsonVals().coremetricsPaperCategoryGoogle;
			if (application.isAmazon())
				platCat = application.getJsonVals().coremetricsPaperCategoryKindle;
			request.firePageview(application.getJsonVals().coremetricsSiteID
					+ "|Paper section", platCat,
					application.getCoreMetricsDeviceID());
		} else if (sectionName.equalsIgnoreCase("downloads")) {
			String platCat = application.getJsonVals().coremetricsDownloadCategoryGoogle;
			if (application.isAmazon())
				platCat = application.getJsonVals().coremetricsDownloadCategoryKindle;
			request.firePageview(application.getJsonVals().coremetricsSiteID
					+ "|Download section", platCat,
					application.getCoreMetricsDeviceID());
		} else if (sectionName.equalsIgnoreCase("archive")) {
			String platCat =application.getJsonVals().coremetricsArchiveCategoryGoogle;
			if (application.isAmazon())
				platCat = application.getJsonVals().coremetricsArchiveCategoryKindle;
			request.firePageview(application.getJsonVals().coremetricsSiteID
					+ "|Archive section", platCat,
					application.getCoreMetricsDeviceID());
		} else if (sectionName.equalsIgnoreCase("settings")) {
			String platCat = application.getJsonVals().coremetricsSettingsCategoryGoogle;
			if (application.isAmazon())
				platCat = application.getJsonVals().coremetricsSettingsCategoryKindle;
			request.firePageview(application.getJsonVals().coremetricsSiteID
					+ "|Settings section", platCat,
					application.getCoreMetricsDeviceID());
		}
	}

	// get simple name of the tab ID.
	private String getSimpleName(String theTabID) {
		// Matching is exact and case-sensitive, unlike the equalsIgnoreCase comparisons in
		// trackTabChange.
		final String HomeTab = "home_tab";
		final String PaperTab = "reader_tab";
		final String DownloadTab = "downloads_tab";
		final String ArchiveTab = "archive_tab";
		final String SettingsTab = "settings_tab";

		if (theTabID.equals(HomeTab)) {
			return "Home";
		} else if (theTabID.equals(PaperTab)) {
			return "Paper";
		} else if (theTabID.equals(DownloadTab)) {
			return "Downloads";
		} else if (theTabID.equals(ArchiveTab)) {
			return "Archive";
		} else if (theTabID.equals(SettingsTab)) {
			return "Settings";
		} else {
			return "";
		}
	}

	//checks tab order setup in resources and adds tabs to tabhost in specified order if present in json data.
	@Override
	protected void addTabs() {
		// When jp_show_reader_first is true the order is Reader, Archive, Downloads, Home,
		// Settings; otherwise it is Home, Reader, Downloads, Archive, Settings. In both orders
		// Reader and Home are added only when the application enables them.
		if (this.getResources().getBoolean(R.bool.jp_show_reader_first)) {
			if (application.showReaderTab()) {
				addTab(application.getReaderTabInfo());
			}
			addTab(application.getArchiveTabInfo());
			addTab(application.getDownloadsTabInfo());
			if (application.showHomeTab()) {
				// hasHomeTab is set only when the home tab is actually added.
				hasHomeTab = true;
				addTab(application.getHomeTabInfo());
			}
			addTab(application.getSettingsTabInfo());
		} else {
			if (application.showHomeTab()) {
				hasHomeTab = true;
				addTab(application.getHomeTabInfo());
			}
			if (application.showReaderTab()) {
				addTab(application.getReaderTabInfo());
			}
			addTab(application.getDownloadsTabInfo());
			addTab(application.getArchiveTabInfo());
			addTab(application.getSettingsTabInfo());
		}
		// After the tabs are added, the header is shown or hidden for whichever tab is current.
		showHideHeader(tabHost.getCurrentTabTag());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void doDestroying() {
		// Clears the running flag that doMoreCreating set.
		if(application != null)
			application.setAppRunning(false);
	}
	
	//pass activity results to billing Manager
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("Joss", "onActivityResult("+requestCode+","+resultCode+","+data);
		// When a Google purchase helper exists and reports the result as handled, the base class
		// never sees it; in every other case the result is passed to super.
		if(application.getSubscriptionManager().getBillingManager().getGooglePurchaseHelper() != null){
			if(!application.getSubscriptionManager().getBillingManager().getGooglePurchaseHelper().handleActivityResult(requestCode, resultCode, data)){
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d("Joss", "onActivityResult handled by IABUtil.");
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}

/*
 * Settings panel that inflates the ps_settings layout into itself and wires each of its buttons.
 * init must run first: it opens the shared preferences and adds root, then reads the application's
 * feed values to colour the header strip, style the title and hide the subscription block. The
 * buttons clear cached data after a yes/no prompt, open the subscription page or an instructions
 * dialog, show the terms or cookie policy in a JP_WebDialog when online, compose a feedback email,
 * and open the text-size screen.
 */
package com.sollario.jp.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.android.reader.framework.activities.tabs.settings.module.PS_SettingsModule;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.jp.JP_Application;
import com.sollario.jp.components.ConstantData;
import com.sollario.jp.json.JSONValues;
import com.sollario.jpbase.R;
import com.sollario.utils.TypeFaces;

public class JP_SettingsModule extends PS_SettingsModule
{
	/**
	 * Opened in init on "SavedPrefsFile", the same file name JP_ArticleSize uses for its text-size
	 * settings.
	 */
	protected SharedPreferences savedPrefs;
	protected SharedPreferences.Editor editor;
	public static final String PREFS_NAME = "SavedPrefsFile";
	/**
	 * The inflated ps_settings layout; hideSubsContainer searches it, so that call must follow
	 * inflation.
	 */
	protected ViewGroup root;
	
	public JP_SettingsModule( Context context, PS_Application replicApplication )
	{
		super(context, replicApplication);
	}
	
	/**
	 * Amazon builds get the JP_ManageSubscription instructions; any other ps_operating_system
	 * value opens the store listing instead.
	 */
	protected void setUpSubsButton(){
		final View view = findViewById(R.id.manage_sub_button);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//check the operating system
				if(getResources().getString(R.string.ps_operating_system).equals("amazon")){
					JP_ManageSubscription dialog = new JP_ManageSubscription(getContext());
					dialog.show();
				}
				else{
					String appPackageName = context.getApplicationContext().getPackageName();
			    	Intent intent = new Intent(Intent.ACTION_VIEW);
			    	intent.setData(Uri.parse("market://details?id=" + appPackageName));
			    	context.startActivity(intent);
				}
		   	}
		});
	}
	
	protected void setupSettingsBar(JSONValues jsVals){
		LinearLayout settingsBar = (LinearLayout) this.findViewById(R.id.settings_header_strip);
		// The background is whatever ConstantData.darkenColor returns for the feed's hexColour
		// with the arguments 0.8 and false.
		settingsBar.setBackgroundColor( ConstantData.darkenColor(context, jsVals.hexColour, 0.8, false) );
	}

	protected void setupTitle(JSONValues jsVals){
		TextView settingsTitle = (TextView) this.findViewById(R.id.settings_header_title);
		settingsTitle.setTextSize(jsVals.dateWeatherSize );
		settingsTitle.setTextColor(Color.parseColor(jsVals.dateWeatherColour));
		// The font name gets a "fonts/" prefix, so a dateWeatherType of "Serif.ttf" is requested
		// as "fonts/Serif.ttf".
		settingsTitle.setTypeface(TypeFaces.get(getContext(), "fonts/" + jsVals.dateWeatherType));
	}
	
	@Override
	public void init()
	{
		// get access to shared preferences
		savedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    editor = savedPrefs.edit();
		// Inflated against this view for layout params but not attached (false), then added on the
		// next line; the findViewById calls below find these views only after addView.
		root = (ViewGroup) LayoutInflater.from(context).inflate( R.layout.ps_settings, JP_SettingsModule.this, false);
		addView(root);
		// The context must be an Activity whose application is a JP_Application, or these casts
		// throw ClassCastException; both locals are final so the anonymous listeners can use them.
		final JP_Application application = (JP_Application) ((Activity) context).getApplication();
		final JSONValues jsVals = application.getJsonVals();
		setupSettingsBar(jsVals);
		setupTitle(jsVals);
		hideSubsContainer(application);
		
		//delete storage
		//yes/no delete cache data dialog box
		final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        // Yes clears cached data through the application; No does nothing.
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            //delete cached data
		        	application.clearData(context);
		            break; 
		        case DialogInterface.BUTTON_NEGATIVE:
		            break; 
		        }
		    }
		};
		
		//manage subscription button
		setUpSubsButton();
			
		View view = findViewById( R.id.storage_button );
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    builder.setMessage("Are you sure you want to delete all application cached data?").setPositiveButton("Yes", dialogClickListener)
			        .setNegativeButton("No", dialogClickListener).show();   				
		   	}
		});
		
		
		
		view = findViewById( R.id.terms_button );
		final TextView titleTerms = (TextView) findViewById( R.id.terms_button_text );
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Links open only when the application reports a network; otherwise a short toast
				// says they are unavailable offline.
				if(application.isNetworkAvailable()){
					String title = titleTerms.getText().toString();
					String strTitle = "T&C's";
					// The title is fixed to "T&C's" rather than read from the button, and the URL
					// is the feed's privacyPolicy value.
					JP_WebDialog dialogBox = new JP_WebDialog( getContext(), Uri.parse(jsVals.privacyPolicy).toString(), strTitle, -1, -1);
					dialogBox.show();
				}
				else{
					 showToastError("Links are not available in offline mode");
				}
		   	}
		});
		
		view = findViewById( R.id.cookies_button );
		final TextView titleCookies = (TextView) findViewById( R.id.cookies_button_text );
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(application.isNetworkAvailable()){
					JP_WebDialog dialogBox = new JP_WebDialog( getContext(), Uri.parse(jsVals.cookiesPolicy).toString(), titleCookies.getText().toString() , -1, -1);
					dialogBox.show();
				}
				else{
					 showToastError("Links are not available in offline mode");
				}
		   	}
		});
		
		view = findViewById( R.id.feedback_button );
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try
				{
					String feedbackEmail;
					// A blank or literal "null" feedback address falls back to the feedbackEmail
					// string resource.
					if(jsVals.feedbackEmail.equals("") || jsVals.feedbackEmail.equals("null")) {
						feedbackEmail = getResources().getString(R.string.feedbackEmail);
					}else {
						feedbackEmail = jsVals.feedbackEmail;
					}
					// EXTRA_EMAIL and EXTRA_CC take String arrays, hence the one-element arrays.
					String[] aEmailList = {feedbackEmail};
					String[] ccList = {getResources().getString(R.string.JP_cc_address)};
					
					String subject = application.getFeedbackEmailSubject();
					String body = application.getFeedbackEmailBody();
					
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			        intent.setType("application/octet-stream");
			        intent.putExtra(Intent.EXTRA_SUBJECT, subject); 
					intent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
					intent.putExtra(Intent.EXTRA_CC, ccList);
					intent.putExtra(Intent.EXTRA_TEXT, body); 
					// If no app can handle the send, startActivity throws
					// ActivityNotFoundException, which the catch below turns into a toast.
					context.startActivity(intent);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Toast.makeText(context, "No email client found for this feature", Toast.LENGTH_SHORT).show();
				}
		   	}
		});
		
		view = findViewById(R.id.article_options_button);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent articleOptions = new Intent(context, JP_ArticleSize.class);
				context.startActivity(articleOptions);
			}
		});
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any letter case, so an is_free_app of "yes"
	 * still shows the block; a logged-in print subscriber also hides it.
	 */
	protected void hideSubsContainer( JP_Application application )
	{
		//hide subscription button and label if the app is free or if a print subscriber is logged in
		LinearLayout subsContainer = (LinearLayout) root.findViewById(R.id.subscribe_container);
		if(Boolean.parseBoolean(context.getString(R.string.is_free_app)) 
				|| application.isPrintSubscriberLoggedIn()){
			subsContainer.setVisibility(View.GONE);
		}
	}

	
	/**
	 * Overridden with an empty body, so this panel takes no action on login state.
	 */
	@Override
	protected void checkLoginState(View view) {
		//do nothing
	}
	
	protected void showToastError(String ex){
    	Toast.makeText(context, ex, Toast.LENGTH_SHORT).show();
    }
}

/*
 * A splash activity that shows branding from the app settings, can refresh those settings from a
 * URL, saves image resources under the files directory, preloads publication feeds and then starts
 * the tab host activity. onCreate calls tryBoot, and the path splits there. With cached settings,
 * boot draws them at once; dynamic settings are then fetched again by loadNewSettings before
 * preLoadFeeds runs. With no cached settings, initialize fetches them and calls tryBoot again.
 * Every failure ends in initializeError, which offers Retry (initialize) or Cancel (finish).
 * Callbacks share appSettings, the custom-splash fields and loaded, which turns off background and
 * logo changes once launch has run.
 */
package com.sollario.android.reader.framework.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_Counter;
import com.sollario.android.reader.framework.core.PS_Sollario;
import com.sollario.android.reader.framework.core.PS_Resource;
import com.sollario.android.reader.framework.download.PS_BitmapRetriever;
import com.sollario.android.reader.framework.download.PS_HttpRetriever;
import com.sollario.android.reader.framework.xml.PS_XmlParser;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PS_Splashscreen extends PS_Activity
{
	/**
	 * Read from the "firstCommand" extra, left at 0 when the intent has no extras, and passed on
	 * unchanged to the tab host in launch.
	 */
	private int INITIAL_COMMAND;
	protected boolean loaded = false;
	private PS_AppSettings appSettings;
	boolean usesCustomSplash = false;
	/**
	 * Filled by doesUseCustomSplash; landURL falls back to portURL when no landscape image is
	 * configured.
	 */
	private String portURL = null, landURL = null;
	protected PS_Application application;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// An instance that is only being brought to the front finishes straight away and skips all
		// setup, so application stays null in it.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
	    {
	        finish();
	    }
	    else
	    {
	    	
			application = (PS_Application) getApplication();
			application.setActivity(this);
			
			setOrientation();
			
			// check to see if fullscreen mode required
			if (Boolean.parseBoolean(getString(R.string.ps_fullscreen_mode))
					&& application.isMidTab) 
			{
				setFullScreen();
			}

			setContentView(R.layout.ps_splashscreen);

			if (getIntent().getExtras() != null)
				INITIAL_COMMAND = getIntent().getExtras().getInt("firstCommand");

			tryBoot();
	    }
	}

	protected void setFullScreen() 
	{
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	protected void setOrientation() {
		
		// Phones are held in portrait; tablets keep the default orientation.
		if (!application.isTab)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		application = null;
	}
	
	/**
	 * boot runs before any fetch so the cached look shows while dynamic settings download. On the
	 * second pass reached from initialize the settings are already stored, so this branch is
	 * taken; if they are dynamic, they are fetched once more here.
	 */
	protected void tryBoot()
	{
		if (!isFinishing())
		{
			appSettings = application.getAppSettingsManager().getAppSettings();
			
			if (appSettings != null)
			{
				boot();

				if(appSettings.isDynamic)
				{
					loadNewSettings(new PS_Sollario.GenericListener()
					{
						@Override
						public void finished()
						{
							preLoadFeeds();
							appSettingsLoaded();
						}

						@Override
						public void cancelled()
						{
							initializeError();
						}
					});
				}
				else
				{
					preLoadFeeds();
				}
			}
			else
			{
				initialize();
			}
		}
	}
	
	protected void preLoadFeeds()
	{
		if (!isFinishing())
		{
			// Launch happens only after the publications download succeeds; a failure shows the
			// retry dialog.
			application.downloadPublicationsXml(new PS_Counter.CounterListener()
				{
					@Override
					public void finished(boolean success)
					{
						if (success)
						{
							tryLaunch();
						}
						else
						{
							initializeError();
						}
					}
				});
		}
	}

	/**
	 * Continue on to the next Activity.
	 */
	protected void tryLaunch()
	{
		launch();
	}

	public void launch()
	{
		if (!isFinishing())
		{
			// appReady is called before the tab host starts. loaded is set so that later callbacks
			// leave the background and logo alone, and finish closes the splash.
			application.appReady();

			Intent i = new Intent(this, application.getTabHostActivity());
			i.putExtra("firstCommand", INITIAL_COMMAND);
			startActivity(i);
			loaded = true;

			finish();
		}
	}
	
	@Override
    public void finish() {
        super.finish();
        
        // Also reached through Cancel and the back button; the broadcast is sent only when a
        // custom splash was configured.
        if (usesCustomSplash) {
        	LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        	bm.sendBroadcast(new Intent(PS_FullPageAd.SPLASH_KILL_INTENT));       
        }
    }

	/**
	 * Applies the background, logo and custom splash from the current settings.
	 */
	protected void boot()
	{
		// Both fields must be present. "yes" in any letter case selects the gradient, and any
		// other value uses the solid colour.
		if (appSettings.bgColour != null && appSettings.useGradientBackground != null)
		{
			if (appSettings.useGradientBackground.equalsIgnoreCase("yes"))
			{
				setBgGradient();
			}
			else
			{
				setBgColour(appSettings.bgColour);
			}
		}
		
		// load logo
		if (appSettings.showlogo != null && !appSettings.showlogo.equalsIgnoreCase("no"))
		{
			loadLogoImg();
		}
		
		// load a custom splash if required.
		doesUseCustomSplash();
		if (usesCustomSplash) 
		{
			loadCustomSplash();
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Loads the image again so that the file matching the new orientation is shown.
        loadCustomSplash();
    }

	protected void doesUseCustomSplash() {
		
		// Cleared first because this runs again after settings reload, so a splash dropped from
		// the new settings is turned off and its URLs are not downloaded.
		usesCustomSplash = false;
		portURL = landURL = null;
		if (application.isTab) {
			// Length must exceed 1, so a one-character value such as "x" counts as no splash.
			if (appSettings.openingscreenurlIPad != null && appSettings.openingscreenurlIPad.length() > 1) {
				usesCustomSplash = true;
				portURL = appSettings.openingscreenurlIPad;
				landURL = portURL;
				
				if (appSettings.openingscreenurlIPadLand != null && appSettings.openingscreenurlIPadLand.length() > 1)
	        	{
	        		landURL = appSettings.openingscreenurlIPadLand;
	        	}
			}
		} else {
			if (appSettings.openingscreenurlIPhone != null && appSettings.openingscreenurlIPhone.length() > 1) {
				usesCustomSplash = true;
				portURL = appSettings.openingscreenurlIPhone;
				landURL = portURL;
				
				if (appSettings.openingscreenurlIPhoneLand != null && appSettings.openingscreenurlIPhoneLand.length() > 1)
	        	{
	        		landURL = appSettings.openingscreenurlIPhoneLand;
	        	}
			}
		}
	}
	
	protected void loadCustomSplash() 
	{
		if (usesCustomSplash) 
		{
			String fileUri;
			// Portrait reads splash_port.png and every other orientation reads land_port.png;
			// these are the names loadNewSettings gives portURL and landURL.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				fileUri = "" + getFilesDir() + "/resources/" + "splash_port.png";
			}
			else
			{
				fileUri = "" + getFilesDir() + "/resources/" + "land_port.png";
			}
			
			// Null until the download has written the file, for example on a first run, and in
			// that case the current layout stays.
			final Bitmap bm = getBitmap(fileUri);
			
			if (bm != null)
			{
				// Goes through runOnUiThread because this also runs from download callbacks;
				// setContentView swaps in the custom splash layout.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						setContentView(R.layout.ps_custom_splash);
						ImageView iv = (ImageView) findViewById(R.id.iv_custom_splash);
						iv.setImageBitmap(bm);
					}
				});
			}
		}
	}

	/**
	 * Loads settings from the URL and updates the UI if necessary.
	 */
	protected void loadNewSettings(final PS_Sollario.GenericListener listener)
	{
		// Fetches the settings XML, parses it and stores it in the manager for later starts. It
		// then recomputes the custom splash, applies the background again and downloads any
		// changed resources. The caller's listener is called after the resource counter reports,
		// whether it succeeded or not.
		String url = application.getAppSettingsURL();
        Log.d("SplashDebug", "" + url);
		PS_HttpRetriever httpRetriever = new PS_HttpRetriever(this, url, new PS_HttpRetriever.HttpRetrieverListener()
		{
			@Override
			public void finished(String xml)
			{
				// If the activity is finishing, the result is dropped and the listener is never
				// called.
				if (!isFinishing())
				{
					PS_XmlParser parser = new PS_XmlParser();
					PS_Splashscreen.this.appSettings = parser.parseAppSettingsResponse(xml);
					application.getAppSettingsManager().setAppSettings(PS_Splashscreen.this.appSettings);
					
					doesUseCustomSplash();
					
					if (PS_Splashscreen.this.appSettings.bgColour != null && PS_Splashscreen.this.appSettings.useGradientBackground != null)
					{
						if (PS_Splashscreen.this.appSettings.useGradientBackground.equalsIgnoreCase("yes"))
						{
							setBgGradient();
						}
						else
						{
							setBgColour(PS_Splashscreen.this.appSettings.bgColour);
						}
					}
					
					ArrayList<PS_Resource> resources = new ArrayList<PS_Resource>();
					// initialize last modified to never.
					String lastMod = getPreferences(0).getString("lastModified", "never");
					// only download resources if the settings changed since the last successful download
					if(!lastMod.equals(PS_Splashscreen.this.appSettings.lastModified))
					{
						
						// Header images are added only when showHeader is "yes"; phones prefer the
						// Ret variants whenever they are not null.
						if (PS_Splashscreen.this.appSettings.showHeader != null && PS_Splashscreen.this.appSettings.showHeader.equalsIgnoreCase("yes"))
						{
							
							if (application.isTab)
							{
								resources.add(new PS_Resource(PS_Splashscreen.this.appSettings.LogoPortTablet, "header_port.jpg"));
								resources.add(new PS_Resource(PS_Splashscreen.this.appSettings.LogoLandTablet, "header_land.jpg"));
							}
							else
							{
								if (PS_Splashscreen.this.appSettings.LogoPortPhoneRet != null)
								{
									resources.add(new PS_Resource(PS_Splashscreen.this.appSettings.LogoPortPhoneRet, "header_port.jpg"));
								}
								else
								{
									resources.add(new PS_Resource(PS_Splashscreen.this.appSettings.LogoPortPhone, "header_port.jpg"));
								}
								
								if (PS_Splashscreen.this.appSettings.LogoLandPhoneRet != null)
								{
									resources.add(new PS_Resource(PS_Splashscreen.this.appSettings.LogoLandPhoneRet, "header_land.jpg"));
								}
								else
								{
									resources.add(new PS_Resource(PS_Splashscreen.this.appSettings.LogoLandPhone, "header_land.jpg"));
								}
							}
						}
						
					    // When a retina logo is set but showlogo is not "yes", nothing is added,
					    // and the plain brandlogo is not used as a fallback.
					    if (appSettings.brandlogoretina != null && !appSettings.brandlogoretina.isEmpty()) {
				            if (appSettings.showlogo != null && appSettings.showlogo.equalsIgnoreCase("yes")) {
				                resources.add(new PS_Resource(PS_Splashscreen.this.appSettings.brandlogoretina, "logo.jpg"));
				            }
				        } else if (appSettings.brandlogo != null && !appSettings.brandlogo.isEmpty() && appSettings.showlogo != null && appSettings.showlogo.equalsIgnoreCase("yes")) {
				            resources.add(new PS_Resource(PS_Splashscreen.this.appSettings.brandlogo, "logo.jpg"));
				        }
					    
					    // The placeholder does not depend on showlogo and prefers the retina
					    // image.
					    if (appSettings.placeholderimageretina != null && !appSettings.placeholderimageretina.isEmpty()) {
				            resources.add(new PS_Resource(PS_Splashscreen.this.appSettings.placeholderimageretina, "placeholder.png"));
				        } else if (appSettings.placeholderimage != null && !appSettings.placeholderimage.isEmpty()) {
				            resources.add(new PS_Resource(PS_Splashscreen.this.appSettings.placeholderimage, "placeholder.png"));
				        }
						
						// Already recomputed from the new settings by doesUseCustomSplash above.
						if (portURL != null) {
							resources.add(new PS_Resource(portURL, "splash_port.png"));
						}
						if (landURL != null) {
							resources.add(new PS_Resource(landURL, "land_port.png"));
						}
						
						if (appSettings.backgroundTileImage != null && !appSettings.backgroundTileImage.isEmpty())
						{
							resources.add(new PS_Resource(appSettings.backgroundTileImage, "background_tile.png"));
						}
						
					}
					
					// Sized to the number of resources, and each retrieveResource call reports one
					// result to it. lastModified is saved only on success, so one failed download
					// makes the next run fetch the whole set again.
					PS_Counter counter = new PS_Counter(resources.size(), new PS_Counter.CounterListener()
					{
						@Override
						public void finished(boolean success)
						{
							if(success) 
							{
						        SharedPreferences.Editor editor = getPreferences(0).edit();
						        editor.putString("lastModified", PS_Splashscreen.this.appSettings.lastModified);
						        editor.commit();
						    }
							
							loadLogoImg();
							loadCustomSplash();
							
							listener.finished();
						}
					});
					
					for (PS_Resource resource : resources)
					{
						retrieveResource(resource, counter);
					}
				}
			}

			@Override
			public void cancelled()
			{
				initializeError();
			}
		});
		httpRetriever.execute();
	}
	
	protected void retrieveResource(final PS_Resource resource, final PS_Counter counter)
	{
		// Each download is re-encoded as PNG (the quality argument has no effect on PNG) and
		// written under resources/ with the given name. Names ending in .jpg therefore also hold
		// PNG data.
		final String folderPath = "" + getFilesDir() + "/resources";
		File folder = new File(folderPath);
	    folder.mkdirs();
		
		PS_BitmapRetriever bitmapRetriever = new PS_BitmapRetriever(resource.url, new PS_BitmapRetriever.BitmapRetrieverListener()
		{	
			@Override
			public void finished(Bitmap bitmap)
			{
				if (!isFinishing())
				{	
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 40, bytes);
					try {
						File file = new File(folderPath + "/" + resource.filePath);
						// createNewFile returns false when the file exists; the stream below
						// overwrites it either way.
						file.createNewFile();
						FileOutputStream fo = new FileOutputStream(file);
						try {
							fo.write(bytes.toByteArray());
						} finally {
							fo.close();
						}
						// Returns right after the success report so that the failure report below
						// runs only when an exception was caught.
						counter.dec(true);
						return;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// A write error reports failure. When the activity is finishing, nothing is
					// reported and the counter does not reach completion.
					counter.dec(false);
				}
			}

			@Override
			public void cancelled() {
				counter.dec(false);
			}
		});
		bitmapRetriever.execute();
	}

	/**
	 * Loads everything from scratch.
	 */
	protected void initialize()
	{
		// Used when no settings are cached and by the Retry button. tryBoot runs once the new
		// settings are stored, so boot then sees them.
		loadNewSettings(new PS_Sollario.GenericListener()
		{
			@Override
			public void finished()
			{
				tryBoot();
				appSettingsLoaded();
			}

			@Override
			public void cancelled()
			{
				initializeError();
			}
		});
	}
	
	/**
	 * Empty hook called after a settings refresh; subclasses can override it.
	 */
	protected void appSettingsLoaded()
	{
		
	}

	/**
	 * In case we have a problem initializing all data.
	 */
	protected void initializeError()
	{
		// not launched yet, and still active?
		if (!loaded && !isFinishing())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("A problem occurred. Check your network connection.").setCancelable(false).setPositiveButton("Retry", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
					// go ahead and try to initialize again.
					initialize();

				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
					finish();
				}
			});

			// OK, now the tricky part, the UI has to start on the UI thread.
			if (Looper.getMainLooper().equals(Looper.myLooper()))
			{
				AlertDialog alert = builder.create();
				alert.show();
			}
			else
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}

		}
	}
	
	@SuppressWarnings("deprecation")
    private void setBgGradient() {
		// Skipped after launch. The work is posted to the view so it runs on the UI thread
		// whatever thread called it.
		if (!loaded)
		{
			final View view = findViewById(R.id.splash_background);
			if (view != null)
			{
				view.post(new Runnable()
				{
					@Override
					public void run()
					{
			        	// parseColor throws on a null or malformed colour; only bgColour and
			        	// useGradientBackground are null-checked first, so such a gradient is
			        	// left out and the background stays as it was.
			        	try {
			        		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor(appSettings.gradientTopColour), Color.parseColor(appSettings.gradientBottomColour)});
			        		view.setBackgroundDrawable(gradient);
			        	} catch (IllegalArgumentException | NullPointerException e) {
			        		Log.e("PS_Splashscreen", "gradient colours unusable", e);
			        	}
					}
				});
			}
		}
	}
	
	protected void setBgColour(final String bgColour)
	{
		if (!loaded)
		{
			final View view = findViewById(R.id.splash_background);
			if (view != null)
			{
				view.post(new Runnable()
				{
					@Override
					public void run()
					{
						// The colour string is converted by PS_Sollario.getColourCode on the UI
						// thread.
						view.setBackgroundColor(PS_Sollario.getColourCode(bgColour));
					}
				});
			}
		}
	}

	/**
	 * Returns null when the file is missing, reading fails, memory runs out or the data cannot be
	 * decoded; callers treat null as nothing to show.
	 */
	protected Bitmap getBitmap(String fileUri)
	{
		Bitmap bitmap = null;
		try
		{
			File file = new File(fileUri);
			FileInputStream fis = new FileInputStream(file);
			
			//options prefered for memory handling
			BitmapFactory.Options bfOptions=new BitmapFactory.Options();
			bfOptions.inDither=false; //Disable Dithering mode
			bfOptions.inPurgeable=true; //Tell to gc that whether it needs free memory, the Bitmap can be cleared
			bfOptions.inInputShareable=true; //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
			if(fis!=null)
			{
				try
				{
					bitmap = BitmapFactory.decodeStream(fis, null, bfOptions);
				}
				finally
				{
					fis.close();
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return bitmap;
	}

	protected void loadLogoImg()
	{
		final ImageView view = (ImageView) findViewById(R.id.splash_logo);
		if (view != null)
		{
			view.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Dynamic settings use the downloaded logo.jpg, and only before launch. Static
					// settings use the bundled drawable. A missing file leaves the view unchanged.
					if(appSettings.isDynamic)
					{
						if (!loaded)
						{
							Bitmap bm = getBitmap(getFilesDir() + "/resources/logo.jpg");	
							
							if (bm != null) {
								view.setImageBitmap(bm);
							}
						}
					}
					else
					{
						view.setImageResource(R.drawable.ps_splash_logo);
					}	
				}
			});
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Finishing here also sends the custom-splash broadcast through finish.
		finish();
	}
}

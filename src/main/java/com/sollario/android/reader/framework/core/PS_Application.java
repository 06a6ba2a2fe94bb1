package com.sollario.android.reader.framework.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.activities.tabs.reader.PS_Reader;
import com.sollario.android.reader.framework.dialogs.PS_WebDialog;
import com.sollario.android.reader.framework.download.PS_DownloadManager;
import com.sollario.android.reader.framework.download.PS_HttpRetriever;
import com.sollario.android.reader.framework.xml.PS_XmlParser;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.android.reader.framework.xml.appsettings.PS_PublicationSettings;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.android.reader.framework.xml.editions.PS_Publication;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.httputils.PS_HttpUtils;

import java.io.File;
import java.util.HashMap;

/**
 * Application of a reader app: device class, settings, publications and their editions, the
 * selection the reader opens, downloads, images, subscriptions, and the hooks an app overrides
 * for tabs, sharing texts and tracking.
 */
public abstract class PS_Application extends Application
{
	private static final String TAG = "PS_Application";

	public boolean isTab;
	public boolean isMidTab;
	public boolean isXLargeTab;
	public boolean isHighDensity;
	public boolean isInitialized = false;

	public int selectedPage = 1;
	public int selectedPublication = 0;
	public String savedSearchTerm = "";
	public boolean savedSearchArchiveMode = false;

	protected boolean usesPayments;
	protected boolean detectSupplements;
	protected PS_AppSettingsManager appSettingsManager;
	protected PS_ImageManager imageManager;
	protected PS_DownloadManager downloadManager;
	protected PS_SubscriptionManager subscriptionManager;

	private HashMap<String, PS_Publication> publications = new HashMap<String, PS_Publication>();
	private PS_Edition selectedEdition;
	private String selectedPageGuid;
	private boolean fromDownloads = false;
	private PS_Reader readerTab;
	private PS_TabHostActivity tabActivity;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// The masked size class decides the device class. XLARGE gives an xlarge tab, LARGE a mid
		// tab, and small or normal gives no tab.
		int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		isXLargeTab = size == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		isMidTab = size == Configuration.SCREENLAYOUT_SIZE_LARGE;
		isTab = isXLargeTab || isMidTab;
		// DENSITY_HIGH is 240 dpi. That density and anything denser counts as high.
		isHighDensity = getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_HIGH;

		appSettingsManager = new PS_AppSettingsManager(this);
		imageManager = new PS_ImageManager(this);

		// Subclasses can override these setters. setTabActivity reads usesPayments when it builds
		// the subscription manager, so a change must come before the tab host starts.
		setUsesPayments(true);
		setDetectSupplements();
		loadUrbanAirship();
		loadWebtrends();
	}

	/**
	 * Called by the splash once everything is loaded; the reader refuses to run before it.
	 */
	public void appReady()
	{
		isInitialized = true;
	}

	/**
	 * Hook for starting push at the app's start.
	 */
	public void loadUrbanAirship()
	{
	}

	/**
	 * Hook for starting analytics at the app's start.
	 */
	public void loadWebtrends()
	{
	}

	// ================== DEVICE AND STORE

	public boolean isXLargeTablet()
	{
		return isXLargeTab;
	}

	public boolean isAmazon()
	{
		// Compared case-insensitively with the ps_operating_system string resource.
		return getString(R.string.ps_operating_system).equalsIgnoreCase("amazon");
	}

	public boolean isKindle()
	{
		// Kindle and Amazon are treated alike.
		return isAmazon();
	}

	public boolean isGoogle()
	{
		return getString(R.string.ps_operating_system).equalsIgnoreCase("google");
	}

	public boolean isNetworkAvailable()
	{
		return PS_HttpUtils.isNetworkAvailable(this);
	}

	// ================== SETTINGS AND PUBLICATIONS

	public PS_AppSettingsManager getAppSettingsManager()
	{
		return appSettingsManager;
	}

	public PS_ImageManager getImageManager()
	{
		return imageManager;
	}

	public String getAppSettingsURL()
	{
		return getString(R.string.ps_app_settings_url);
	}

	public String getEditionListURL(String pubGuid)
	{
		// The guid is appended as given, with no encoding.
		return getString(R.string.ps_edition_list_url) + pubGuid;
	}

	public String getFullPDFLocation(String pubGuid, String editionGuid)
	{
		return getString(R.string.ps_pdf_url) + editionGuid;
	}

	public String getFullEditionPath(String editionGuid)
	{
		// Example: guid "abc" gives <filesDir>/editions/abc.pdf.
		return getFilesDir() + "/editions/" + editionGuid + ".pdf";
	}

	public static String getPagePath(Context context, String editionGuid, int page)
	{
		// Example: guid "abc" with page 3 gives <filesDir>/pages/abc_3.pdf.
		return context.getFilesDir() + "/pages/" + editionGuid + "_" + page + ".pdf";
	}

	/**
	 * Fetches the edition list of every publication in the settings and fills in each one's latest
	 * edition; the listener hears once all have reported, with success only if all succeeded.
	 */
	public void downloadPublicationsXml(PS_Counter.CounterListener listener)
	{
		// Settings must have been stored already. With none, getAppSettings returns null and this
		// throws.
		PS_AppSettings appSettings = appSettingsManager.getAppSettings();
		// One count per publication. With no publications the listener fires here, with success,
		// before any download.
		PS_Counter counter = new PS_Counter(appSettings.publications.size(), listener);
		for (PS_PublicationSettings publicationSettings : appSettings.publications)
		{
			downloadPublication(publicationSettings, counter);
		}
	}

	private void downloadPublication(final PS_PublicationSettings publicationSettings, final PS_Counter counter)
	{
		new PS_HttpRetriever(this, getEditionListURL(publicationSettings.GUID), new PS_HttpRetriever.HttpRetrieverListener()
		{
			@Override
			public void finished(String xml)
			{
				PS_Publication publication = new PS_XmlParser().parsePublicationListResponse(xml, publicationSettings.GUID, isDetectSupplements());
				// A finished download replaces any earlier list stored for the same guid.
				publications.put(publicationSettings.GUID, publication);
				if (!publication.editions.isEmpty())
				{
					// The first edition is taken as the newest. This changes only the settings
					// object in memory, and nothing here writes it back to the file.
					publicationSettings.latesteditionguid = publication.editions.get(0).editionguid;
					publicationSettings.latestname = publication.editions.get(0).name;
				}
				// Downloads can finish in any order. The counter fires once the last one reports.
				counter.dec(true);
			}

			@Override
			public void cancelled()
			{
				// A cancelled download keeps any earlier list for that publication. It turns the
				// whole result into a failure.
				counter.dec(false);
			}
		}).execute();
	}

	public void refreshPublicationXml(final PS_Sollario.GenericListener listener)
	{
		downloadPublicationsXml(new PS_Counter.CounterListener()
		{
			@Override
			public void finished(boolean success)
			{
				if (success)
				{
					listener.finished();
				}
				else
				{
					listener.cancelled();
				}
			}
		});
	}

	public PS_Publication getPublication(String pubGuid)
	{
		return publications.get(pubGuid);
	}

	public PS_Publication getSelectedPublication()
	{
		// selectedPublication indexes the settings' publication list, and a value out of range
		// throws. The result is null until that publication's list has downloaded.
		return getPublication(appSettingsManager.getAppSettings().publications.get(selectedPublication).GUID);
	}

	/**
	 * The newest edition of the selected publication, or null while its list is unknown or empty.
	 */
	public PS_Edition getLatestEdition()
	{
		PS_Publication publication = getSelectedPublication();
		if (publication == null || publication.editions.isEmpty())
		{
			return null;
		}
		return publication.editions.get(0);
	}

	/**
	 * Looks the edition up among the publication's editions and their supplements; null if absent.
	 */
	public PS_Edition getEdition(String pubGuid, String editionGuid)
	{
		PS_Publication publication = getPublication(pubGuid);
		if (publication != null)
		{
			for (PS_Edition edition : publication.editions)
			{
				// Each edition is checked before its supplements, and the first match wins.
				// Matching is case-sensitive.
				if (edition.editionguid.equals(editionGuid))
				{
					return edition;
				}
				for (PS_Edition supplement : edition.supplements)
				{
					if (supplement.editionguid.equals(editionGuid))
					{
						return supplement;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The publication's name from the settings, or null when the settings do not list it.
	 */
	public String getPubName(PS_Publication publication)
	{
		if (publication != null)
		{
			for (PS_PublicationSettings publicationSettings : appSettingsManager.getAppSettings().publications)
			{
				// Guids are compared case-insensitively here, unlike getEdition.
				if (publicationSettings.GUID.equalsIgnoreCase(publication.guid))
				{
					return publicationSettings.name;
				}
			}
		}
		return null;
	}

	public boolean isDetectSupplements()
	{
		return detectSupplements;
	}

	public void setDetectSupplements(boolean detectSupplements)
	{
		this.detectSupplements = detectSupplements;
	}

	/**
	 * Sets the default at the app's start: supplements are detected.
	 */
	public void setDetectSupplements()
	{
		setDetectSupplements(true);
	}

	// ================== SELECTION

	public PS_Edition getSelectedEdition()
	{
		return selectedEdition;
	}

	public void setSelectedEdition(PS_Edition selectedEdition)
	{
		this.selectedEdition = selectedEdition;
	}

	public String getSelectedPageGuid()
	{
		return selectedPageGuid;
	}

	public void setSelectedPageGuid(String selectedPageGuid)
	{
		this.selectedPageGuid = selectedPageGuid;
	}

	public boolean isFromDownloads()
	{
		return fromDownloads;
	}

	public void setFromDownloads(boolean fromDownloads)
	{
		this.fromDownloads = fromDownloads;
	}

	/**
	 * Opens the edition in the reader tab. Offline, only an edition in the cache opens; otherwise
	 * editionNotLaunchedOnline is called.
	 */
	public void launchEdition(Activity activity, PS_Edition edition)
	{
		// Online the launch always goes ahead. The cache is consulted only when offline.
		if (!isNetworkAvailable() && !checkCache(edition))
		{
			editionNotLaunchedOnline();
			return;
		}
		// A launch always starts at page 1.
		openInReader(edition, 1);
	}

	/**
	 * The reader drops the edition it has, and loads the selected one from the given (or last
	 * read) page when its tab comes up.
	 */
	public void openInReader(PS_Edition edition, int page)
	{
		setSelectedEdition(edition);
		selectedPage = page;
		if (readerTab != null)
		{
			// The reader drops its current edition before the tab switch. When shown, it then
			// loads the new selection.
			readerTab.unloadCurrentEdition();
		}
		// The tab host must be running. tabActivity is null before setTabActivity and after it is
		// cleared.
		tabActivity.getTabHost().setCurrentTabByTag(PS_TabHostActivity.READER_TAB);
	}

	protected abstract boolean checkCache(PS_Edition edition);

	protected void editionNotLaunchedOnline()
	{
	}

	public void registerReaderTab(PS_Reader readerTab)
	{
		this.readerTab = readerTab;
	}

	public void setActivity(Activity activity)
	{
	}

	public PS_TabHostActivity getTabActivity()
	{
		return tabActivity;
	}

	/**
	 * Called by the tab host when it starts (null when it ends). The subscription manager runs on
	 * the tab host and reports billing to it, so it lives exactly as long as the tab host.
	 */
	public void setTabActivity(PS_TabHostActivity tabActivity)
	{
		this.tabActivity = tabActivity;
		// The old manager is destroyed first, so at most one exists at a time.
		if (subscriptionManager != null)
		{
			subscriptionManager.destroy();
			subscriptionManager = null;
		}
		if (tabActivity != null)
		{
			// The store follows isAmazon. The value passed is the negation of usesPayments.
			subscriptionManager = new PS_SubscriptionManager(tabActivity, isAmazon() ? PS_SubscriptionManager.AMAZON : PS_SubscriptionManager.GOOGLE,
					getPackageName(), false, !usesPayments, null, tabActivity, getPublicKey());
		}
	}

	// ================== DOWNLOADS AND DATA

	public PS_DownloadManager getDownloadManager()
	{
		// Created on first request, not in onCreate.
		if (downloadManager == null)
		{
			downloadManager = new PS_DownloadManager(this);
		}
		return downloadManager;
	}

	/**
	 * The cover of an edition as the image server sends it; "&pnum=" and a page number give a page.
	 */
	public String getThumbnailURL(String editionGuid)
	{
		// The guid is appended as given. Example: adding "&pnum=2" asks for page 2.
		return "http://covers.example/get_image.aspx?h=200&eid=" + editionGuid;
	}

	/**
	 * Deletes everything in the cache directory: cached feeds and cached edition PDFs.
	 */
	public void clearData(Context context)
	{
		// Only the cache directory is emptied. Files under getFilesDir, such as settings, editions
		// and pages, stay.
		deleteContents(context.getCacheDir());
	}

	private void deleteContents(File folder)
	{
		// listFiles gives null for a plain file or an unreadable folder. That ends the recursion.
		File[] files = folder.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				// Contents go first because File.delete fails on a directory that is not empty.
				deleteContents(file);
				file.delete();
			}
		}
	}

	// ================== SUBSCRIPTIONS

	public PS_SubscriptionManager getSubscriptionManager()
	{
		return subscriptionManager;
	}

	public void setUsesPayments(Boolean usesPayments)
	{
		this.usesPayments = usesPayments;
	}

	protected abstract String getPublicKey();

	/**
	 * Grants access when allowAccess is set; otherwise the subscription manager decides.
	 */
	public void requestDownloadPermission(Context context, String pid, String eid, boolean allowAccess, PS_Misc.GetAccessListener listener)
	{
		if (allowAccess)
		{
			// Granted at once, without asking the subscription manager.
			listener.onAccessGranted();
		}
		else
		{
			// The subscription manager exists only while the tab host runs. Without the tab host
			// this throws.
			getSubscriptionManager().requestPermission(pid, eid, listener);
		}
	}

	/**
	 * Hook called when the reader was refused an edition.
	 */
	public void accessDenied(Context context, String pguid, String eguid, String date)
	{
	}

	// ================== TABS AND SCREENS

	public abstract Class getSplashClass();

	public abstract Class getTabHostActivity();

	public boolean showHomeTab()
	{
		// By default the home tab is hidden and the reader tab shown.
		return false;
	}

	public boolean showReaderTab()
	{
		return true;
	}

	public abstract PS_TabInfo getHomeTabInfo();

	public abstract PS_TabInfo getReaderTabInfo();

	public abstract PS_TabInfo getArchiveTabInfo();

	public abstract PS_TabInfo getDownloadsTabInfo();

	public abstract PS_TabInfo getSettingsTabInfo();

	public void showWebDialog(Context context, String url, String title)
	{
		new PS_WebDialog(context, url).show();
	}

	// ================== SHARING TEXTS

	public String getShareText(String editionName)
	{
		return getString(R.string.app_name) + ": " + editionName;
	}

	public String getGetEmailBody(String appName, String editionName, String link)
	{
		// The body is HTML. The link is both the href and the visible text.
		return "Read the " + editionName + " edition of " + appName + ": <a href=\"" + link + "\">" + link + "</a>";
	}

	public String getTwitterShareText(String url, String editionName)
	{
		return "Reading " + editionName + " of " + getString(R.string.app_name) + " " + url;
	}

	public String getTwitterAPIKey()
	{
		// Like the other key getters, this throws when no settings are stored.
		return appSettingsManager.getAppSettings().SHKTwitterConsumerKey;
	}

	public String getTwitterAPISecret()
	{
		return appSettingsManager.getAppSettings().SHKTwitterSecret;
	}

	public String getFacebookAPIKey()
	{
		return appSettingsManager.getAppSettings().facebookApiKey;
	}

	public String getFeedbackEmailSubject()
	{
		return getString(R.string.app_name);
	}

	public String getFeedbackEmailBody()
	{
		// Two leading newlines leave room above the device details.
		return "\n\n" + getString(R.string.app_name) + ", Android " + Build.VERSION.RELEASE + ", " + Build.MANUFACTURER + " " + Build.MODEL;
	}

	// ================== TRACKING HOOKS

	public void trackPage(String editionName, String pageLabel, boolean isDownloaded, String date)
	{
		Log.d(TAG, "page " + editionName + " " + pageLabel);
	}

	public void trackEdition(String pubGuid, String editionGuid)
	{
		Log.d(TAG, "edition " + pubGuid + " " + editionGuid);
	}

	public void trackSearch(String term)
	{
		Log.d(TAG, "search " + term);
	}

	public void trackFacebookShare(String pubGuid, String editionGuid, int page)
	{
		Log.d(TAG, "facebook share " + editionGuid + " " + page);
	}

	public void trackEmailShare(String pubGuid, String editionGuid, int page)
	{
		Log.d(TAG, "email share " + editionGuid + " " + page);
	}

	public void trackTwitterShare(String pubGuid, String editionGuid, int page)
	{
		Log.d(TAG, "twitter share " + editionGuid + " " + page);
	}
}

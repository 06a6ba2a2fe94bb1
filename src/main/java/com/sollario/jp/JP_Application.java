/*
 * Configures a shared reader framework for this app and holds app-wide state: the print-subscriber
 * flag, JSON settings, a weather document and a generated device ID. Framework hooks supply the
 * splash and tab host classes, five tab descriptions, the feedback subject, web dialogs, the cache
 * check and a fixed key. Download access goes from requestDownloadPermission to the subscription
 * manager. After a denial with a network it goes on to subscriptionRecheck, which verifies stored
 * subscriber and order IDs remotely and lets showToast grant access or open the subscription
 * screen. appReady loads placeholder images; push and analytics start only when their load methods
 * are called.
 */
package com.sollario.jp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_TabInfo;
import com.sollario.android.reader.framework.download.PS_HttpRetriever;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.jp.archive.JP_ArchiveTab;
import com.sollario.jp.components.ConstantData;
import com.sollario.jp.downloads.JP_Downloads;
import com.sollario.jp.homescreen.HomeScreen;
import com.sollario.jp.json.JSONValues;
import com.sollario.jp.reader.JP_ReaderTab;
import com.sollario.jp.settings.JP_Settings;
import com.sollario.jp.settings.JP_WebDialog;
import com.sollario.jp.splashscreen.JP_Splashscreen;
import com.sollario.jp.subscription.SubsVerifyDialog;
import com.sollario.jp.subscription.Subs_Activity;
import com.sollario.jp.tabbar.JP_TabHostActivity;
import com.sollario.jpbase.R;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.utils.urbanairship.IntentReceiver;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.w3c.dom.Document;

public class JP_Application extends PS_Application
{
    /**
     * Set true only by showToast after a successful remote check; while it is true and a network
     * is available, download requests are granted without asking the subscription manager.
     */
    private boolean printSubscriberLoggedIn;
    private boolean sizeChanged;
    private boolean appRunning = false;
    private Document allWeatherDoc;
    private JSONValues jsonVals;
    /**
     * Preferences file holding the stored subscriberID, orderID and enablePush values read below.
     */
    public static final String PREFS_NAME = "SavedPrefsFile";
    /**
     * Bounds for the random parts of the device ID, so each part falls between 1 and 99999999999.
     */
    private final long topRange = 99999999999L;
    private final long bottomRange = 1L;
    private String deviceId = "";

    public boolean isSizeChanged()
    {
        return sizeChanged;
    }

    public void setSizeChanged(boolean sizeChanged)
    {
        this.sizeChanged = sizeChanged;
    }

    public String getCoreMetricsDeviceID()
    {
        return deviceId;
    }

    /**
     * Generates the ID only while it is still empty, so repeat calls keep the first one. Two
     * random numbers and a final digit are joined as text: parts 42, 7 and 3 give "4273", and
     * lengths run from 3 to 23 digits. Nothing here stores the ID, so a new process makes a new
     * one.
     */
    public void setCoreMetricsDeviceID()
    {
        if (deviceId.equals(""))
        {
            long number = (long) Math.floor(Math.random() * topRange) + bottomRange;
            deviceId = "" + number;
            number = (long) Math.floor(Math.random() * topRange) + bottomRange;
            deviceId += number;
            // Math.random() stays below 1, so the floor of it times 9 gives a digit from 0 to 8.
            int endNumber = (int) Math.floor(Math.random() * (9 - 0) + 0);
            deviceId += endNumber;
        }
    }

    public boolean isAppRunning()
    {
        return appRunning;
    }

    public void setAppRunning(boolean appRunning)
    {
        this.appRunning = appRunning;
    }

    public boolean isPrintSubscriberLoggedIn()
    {
        return printSubscriberLoggedIn;
    }

    public void setPrintSubscriberLoggedIn(boolean printSubscriberLoggedIn)
    {
        this.printSubscriberLoggedIn = printSubscriberLoggedIn;
    }

    @Override
    public void setUsesPayments(Boolean usesPayments)
    {
        // The argument is ignored and payments are always marked as unused.
        this.usesPayments = false;
    }

    @Override
    public void accessDenied(Context context, String pguid, String eguid, String date)
    {

    }

    /**
     * Asks the subscription manager about the publication as a whole, passing an empty edition ID,
     * and relays its answer unchanged. jsonVals must already be set, because its pubGUID is read.
     */
    public void requestDownloadPermission(final PS_Misc.GetAccessListener listener)
    {
        String pguid = getJsonVals().pubGUID;
        getSubscriptionManager().requestPermission(pguid, "", new PS_Misc.GetAccessListener()
        {
            @Override
            public void onAccessGranted()
            {
                listener.onAccessGranted();
            }

            @Override
            public void onAccessDenied()
            {
                listener.onAccessDenied();
            }
        });
    }

    @Override
    public void requestDownloadPermission(final Context context, String pid, String eid, final boolean allowAccess, final PS_Misc.GetAccessListener listener)
    {
        Log.i("verify", "requestDownloadPermission JP_Application 107");
        // Grouped as (logged in AND network) OR allowAccess, so allowAccess grants even offline,
        // while a logged-in print subscriber is granted only with a network.
        if ((printSubscriberLoggedIn) && (isNetworkAvailable()) || (allowAccess))
        {
            listener.onAccessGranted();
        }
        else
        {
            getSubscriptionManager().requestPermission(pid, eid, new PS_Misc.GetAccessListener()
            {
                @Override
                public void onAccessGranted()
                {
                    // A grant from the subscription manager still becomes a denial when no network
                    // is available.
                    if (isNetworkAvailable())
                    {
                        listener.onAccessGranted();
                    }
                    else
                    {
                        listener.onAccessDenied();
                    }
                }

                @Override
                public void onAccessDenied()
                {
                    Log.i("verify", "onAccessDenied JP_Application 123");
                    // With a network, the denial is reported first and then a recheck of the
                    // stored subscription IDs starts, which can later grant access through
                    // showToast; offline, only the denial is reported.
                    if (isNetworkAvailable())
                    {
                        listener.onAccessDenied();
                        subscriptionRecheck(context, listener);
                    }
                    else
                    {
                        listener.onAccessDenied();
                    }
                }
            });
        }
    }

    @Override
    protected boolean checkCache(PS_Edition edition)
    {
        // An edition counts as cached when a file named after its editionguid plus ".pdf" exists
        // in the app cache directory, so "abc" maps to cacheDir/abc.pdf; only existence is
        // checked, not content.
        String cacheName = getCacheDir() + "/" + edition.editionguid + ".pdf";
        File f = new File(cacheName);
        return f.exists();
    }

    @Override
    protected void editionNotLaunchedOnline()
    {
        Toast.makeText(this, getString(R.string.ed_unavailable_offline), Toast.LENGTH_SHORT).show();
    }

    /**
     * Verifies stored subscription details against a remote service while a progress dialog is
     * shown; the reply goes through ConstantData.checkResult and then showToast.
     */
    private void subscriptionRecheck(final Context context, final PS_Misc.GetAccessListener listener)
    {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
        String subsID = preferences.getString("subscriberID", "");
        final String orderID = preferences.getString("orderID", "");

        // Denies at once only when both IDs are missing; one stored ID is enough to go on, with
        // the other sent empty.
        if (subsID.equals("") && orderID.equals(""))
        {
            listener.onAccessDenied();
        }
        else
        {
            // Without a context no dialog or request is made, and the listener hears nothing.
            if (context != null)
            {
                final SubsVerifyDialog dialog = new SubsVerifyDialog(context);
                dialog.show();
                String subCode = getJsonVals().subscriptionCode;
                String callType = "V";
                // The subscriber ID is appended directly to the string resource, followed by the
                // order ID, the subscription code and a fixed CallType "V".
                String url = getString(R.string.subsPrintSub) + subsID +
                        "&Subscription=" + orderID + "&UserVariable=" + subCode +
                        "&CallType=" + callType;
                Log.d("Marlo", "" + url);

                final PS_HttpRetriever retriever = new PS_HttpRetriever(this, url, new PS_HttpRetriever.HttpRetrieverListener()
                {
                    public void finished(String result)
                    {
                        // The dialog is dismissed before the result is checked, so it closes on
                        // every finished response; a cancellation closes it too.
                        dialog.dismiss();
                        Log.d("Marlo", "result = " + result);
                        if (context != null)
                        {
                            showToast(ConstantData.checkResult(context, result), context, listener);
                        }
                    }

                    public void cancelled()
                    {
                        dialog.dismiss();
                    }
                });
                retriever.execute();
            }
        }
    }

    /**
     * Treats a message equal to "success", ignoring case, as a grant and sets the print-subscriber
     * flag. Any other message is shown and the subscription screen opens without calling the
     * listener; with no context, nothing happens.
     */
    protected void showToast(String message, Context context, PS_Misc.GetAccessListener listener)
    {
        if (message.equalsIgnoreCase("success"))
        {
            setPrintSubscriberLoggedIn(true);
            listener.onAccessGranted();
        }
        else if (context != null)
        {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            Subs_Activity subsActivity = new Subs_Activity(context);
            subsActivity.show();
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void setDetectSupplements()
    {

    }

    public void loadWebtrends()
    {
        WebtrendsConfigurator.ConfigureDC(this);
    }

    /**
     * Starts the push library with default options read from the app, then enables push only if
     * the stored enablePush value is true. That value defaults to false, so push stays off until
     * the preference is saved. Any exception is printed and startup continues.
     */
    public void loadUrbanAirship()
    {
        try
        {
            AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
            UAirship.takeOff(this, options);
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            boolean enablePush = prefs.getBoolean("enablePush", false);
            if (enablePush)
            {
                PushManager.enablePush();
                PushManager.shared().setIntentReceiver(IntentReceiver.class);
                PushPreferences preferences = PushManager.shared().getPreferences();
                Log.d("Marlo", "APID " + preferences.getPushId());
            }
            else
            {
                Log.d("Marlo", "DISABLE PUSH");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * After the base setup, decodes the large and small placeholder images from "resources" under
     * the files directory, using names from JP_Splashscreen, and gives them to the image manager.
     * Each load has its own try, so a missing large image does not stop the small one.
     */
    @Override
    public void appReady()
    {
        super.appReady();
        try
        {
            File file = new File(getFilesDir() + "/resources/" + JP_Splashscreen.placeholder);
            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.Options bfOptions = new BitmapFactory.Options();
            bfOptions.inDither = false; //Disable Dithering mode
            bfOptions.inPurgeable = true; //Tell to gc that whether it needs free memory, the Bitmap can be cleared
            bfOptions.inInputShareable = true; //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
            if (fis != null)
            {
                Bitmap bm = BitmapFactory.decodeStream(fis, null, bfOptions);
                fis.close();
                imageManager.setDefaultPlaceholder(bm);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        try
        {
            File file = new File(getFilesDir() + "/resources/" + JP_Splashscreen.placeholderSmall);
            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.Options bfOptions = new BitmapFactory.Options();
            bfOptions.inDither = false; //Disable Dithering mode
            bfOptions.inPurgeable = true; //Tell to gc that whether it needs free memory, the Bitmap can be cleared
            bfOptions.inInputShareable = true; //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
            if (fis != null)
            {
                Bitmap bm = BitmapFactory.decodeStream(fis, null, bfOptions);
                fis.close();
                imageManager.setDefaultSmallPlaceholder(bm);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public Document getAllWeatherDoc()
    {
        return allWeatherDoc;
    }

    public void setAllWeatherDoc(Document allWeatherDoc)
    {
        this.allWeatherDoc = allWeatherDoc;
    }

    public JSONValues getJsonVals()
    {
        return jsonVals;
    }

    public void setJsonVals(JSONValues jsonVals)
    {
        this.jsonVals = jsonVals;
    }

    @Override
    public boolean showHomeTab()
    {
        return true;
    }

    @Override
    public Class getSplashClass()
    {
        return JP_Splashscreen.class;
    }

    @Override
    public String getFeedbackEmailSubject()
    {
        // Falls back to the app name plus a default subject when the JSON value is empty or the
        // text "null"; jsonVals must be set before this runs.
        if (getJsonVals().feedbackSubject.equals("")
                || getJsonVals().feedbackSubject.equals("null"))
        {
            return getString(R.string.app_name) + " " + getString(R.string.feedbackSubject);
        }
        else
        {
            return getJsonVals().feedbackSubject;
        }
    }

    @Override
    public void showWebDialog(Context context, String url, String titleText)
    {
        JP_WebDialog dialogBox = new JP_WebDialog(context, url, titleText);
        dialogBox.show();
    }

    @Override
    public Class getTabHostActivity()
    {
        return JP_TabHostActivity.class;
    }

    /**
     * Home and Downloads use fixed labels, while Archive, Reader and Settings take theirs from the
     * app settings, so those need appSettingsManager to have settings loaded.
     */
    @Override
    public PS_TabInfo getHomeTabInfo()
    {
        PS_TabInfo tabInfo = new PS_TabInfo();
        tabInfo.TAG = PS_TabHostActivity.HOME_TAB;
        tabInfo.label = "Digital";
        tabInfo.icon = R.drawable.home_icon_selector;
        tabInfo.c = HomeScreen.class;
        tabInfo.showHeader = true;
        return tabInfo;
    }

    @Override
    public PS_TabInfo getArchiveTabInfo()
    {
        PS_AppSettings appSettings = appSettingsManager.getAppSettings();
        PS_TabInfo tabInfo = new PS_TabInfo();
        tabInfo.TAG = PS_TabHostActivity.ARCHIVE_TAB;
        tabInfo.label = appSettings.namearchive;
        tabInfo.icon = R.drawable.archive_tab_icon_selector;
        tabInfo.c = JP_ArchiveTab.class;
        tabInfo.showHeader = true;
        return tabInfo;
    }

    @Override
    public PS_TabInfo getReaderTabInfo()
    {
        PS_AppSettings appSettings = appSettingsManager.getAppSettings();
        PS_TabInfo tabInfo = new PS_TabInfo();
        tabInfo.TAG = PS_TabHostActivity.READER_TAB;
        tabInfo.label = appSettings.namereader;
        tabInfo.icon = R.drawable.reader_tab_icon_selector;
        tabInfo.c = JP_ReaderTab.class;
        // The reader tab is the only one built without the header.
        tabInfo.showHeader = false;
        return tabInfo;
    }

    @Override
    public PS_TabInfo getDownloadsTabInfo()
    {
        PS_TabInfo tabInfo = new PS_TabInfo();
        tabInfo.TAG = PS_TabHostActivity.DOWNLOADS_TAB;
        tabInfo.label = "Downloads";
        tabInfo.icon = R.drawable.downloads_icon_selector;
        tabInfo.c = JP_Downloads.class;
        tabInfo.showHeader = true;
        return tabInfo;
    }

    @Override
    public PS_TabInfo getSettingsTabInfo()
    {
        PS_AppSettings appSettings = appSettingsManager.getAppSettings();
        PS_TabInfo tabInfo = new PS_TabInfo();
        tabInfo.TAG = PS_TabHostActivity.SETTINGS_TAB;
        tabInfo.label = appSettings.namesettings;
        tabInfo.icon = R.drawable.settings_icon_selector;
        tabInfo.c = JP_Settings.class;
        tabInfo.showHeader = true;
        return tabInfo;
    }

    /**
     * Returns a fixed encoded key string to the base class; it is a constant, not read from
     * storage.
     */
    @Override
    protected String getPublicKey()
    {
        return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkfYph5FojHz2Ycf/vrQQ0rT8ibWxZifr2SDaISm/+J/tpcOfv/AoKbf3S8kLuw/5toMAcJz+G4zjCpM5l9/k7UCjHSg0aFS7mOE+7SADZ3UvAUfgg/SP3aLELIF3Cf4qdA0vVfZ5g6IO1YHCYvcBBkfTO5iwX/TSL+kpnJRG3f/forJwQZOX7rXqFNaqDOlBMesVKej8m9QXPkgNHKXRLhpASsitnMACVQ5KiUBk0/wljBvKpZylKkX6IdBjghCRwB3+8m2biNlZD++in+ClG58Vu/lO6wAqYHJNzAQO8+TfGvzc5xNOp11zP9ZT7OO/WVhY3Oiyy8e31fYeplwhZQIDAQAB";
    }
}

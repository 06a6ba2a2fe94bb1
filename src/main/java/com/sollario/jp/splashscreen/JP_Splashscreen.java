/*
 * Shows the splash screen while the app's JSON feed is fetched and turned into app-wide settings,
 * a single publication entry, optional CoreMetrics tagging and an HTML advert, then downloads six
 * splash, placeholder and masthead images into the app's files. The flow runs preLoadFeeds,
 * tryBackground, launch, the feed callback, then either checkResources or downloadImages, then
 * doLaunch, a free-app path or a subscription check, and finally launchFromSubCheck, which starts
 * the superclass's own preLoadFeeds on the UI thread. The flags alreadySetUp and reloadingImages
 * are shared by the feed callback, the download counter callback and setUpBackground, and decide
 * who calls doLaunch and whether the visible splash is replaced.
 */
package com.sollario.jp.splashscreen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sollario.android.reader.framework.activities.PS_Splashscreen;
import com.sollario.android.reader.framework.core.PS_AppSettingsManager;
import com.sollario.android.reader.framework.core.PS_Counter;
import com.sollario.android.reader.framework.core.PS_Sollario;
import com.sollario.android.reader.framework.core.PS_Resource;
import com.sollario.android.reader.framework.download.PS_HttpRetriever;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.android.reader.framework.xml.appsettings.PS_PublicationSettings;
import com.sollario.jp.JP_Application;
import com.sollario.jp.components.ConstantData;
import com.sollario.jp.coremetrics.TaggingHttpClient;
import com.sollario.jp.json.JSONParser;
import com.sollario.jpbase.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class JP_Splashscreen extends PS_Splashscreen {

    /**
     * Private preferences file holding the six saved image URLs compared by checkResources and the
     * subscriber and order IDs read by checkSubscription.
     */
    public static final String PREFS_NAME = "SavedPrefsFile";

    /**
     * Names the downloaded images are stored under, in the same way as splash_port.png, which
     * tryBackground later finds in the files directory's resources folder.
     */
    public static String placeholder = "placeholder.png";
    public static String placeholderSmall = "placeholder_small.png";
    public static String masthead = "masthead.png";
    public static String mastheadLand = "masthead_land.png";

    /**
     * Both are opened in preLoadFeeds, so every method that reads or writes preferences depends on
     * preLoadFeeds having run first.
     */
    protected SharedPreferences savedPrefs;
    protected SharedPreferences.Editor editor;

    protected JP_Application application;
    /**
     * True when a splash image for the current orientation was already on disk at start; it
     * decides whether the feed callback or the image counter calls doLaunch.
     */
    private boolean alreadySetUp;

    private String offlineMessage = "No internet connection detected. You will be able to view cached content and saved editions.";
    private WebView advert;
    /**
     * While true, setUpBackground leaves the image view untouched even when a new bitmap is
     * decoded.
     */
    private boolean reloadingImages;

    /**
     * Sets up the application reference and preferences before anything reads them, shows any
     * cached splash, then starts the feed download; the superclass's version runs only later, from
     * launchFromSubCheck.
     */
    @Override
    protected void preLoadFeeds() {
        application = (JP_Application) getApplication();
        savedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        editor = savedPrefs.edit();

        tryBackground();
        launch();
    }

    @Override
    protected void tryLaunch() {
        // Calls the superclass's launch rather than this class's override, which would fetch the
        // feed again, and then selects the newest edition.
        super.launch();
        application.setSelectedEdition(application.getLatestEdition());
    }

    /**
     * Each call returns a new parser, so a subclass can override this to supply its own.
     */
    public JSONParser getJsonParser(){
        return new JSONParser();
    }

    /**
     * The feed URL is two string resources joined together; everything after the download happens
     * in the listener, and Retry calls this method again to start a fresh download.
     */
    @Override
    public void launch() {
        String mainURL = getString(R.string.JP_mainfeed) + getString(R.string.JP_AppID);
        PS_HttpRetriever retriever = new PS_HttpRetriever(
                this,
                mainURL,
                new PS_HttpRetriever.HttpRetrieverListener() {
                    @Override
                    public void finished(String result) {
                        Log.d("Ravel", "DOWNLOADED");
                        try {
                            // An empty response, like one that is not the feed's JSON, gets the
                            // same retry dialog as a failed download.
                            if (!result.equals("")) {
                                // A reply that is not valid JSON throws here and, like any parser
                                // JSONException, ends in the catch below and the retry dialog.
                                JSONObject obj = new JSONObject(result);
                                JSONParser parser = getJsonParser();
                                parser.setUp(JP_Splashscreen.this);
                                parser.parseResult(obj);
                                // The steps from here on read application.getJsonVals(), so they
                                // run only after the parser has been given this activity and the
                                // feed object.
                                setPubGuid(obj);
                                setGACode();

                                if(getResources().getBoolean(R.bool.jp_use_coremetrics))
                                {
                                    TaggingHttpClient.init(JP_Splashscreen.this.getApplication(), getString(R.string.coremetrics_host),
                                                    application.getJsonVals().coremetricsClientID,
                                                    application.getJsonVals().coremetricsAppName,
                                                    application.getJsonVals().coremetricsSiteID);
                                    application.setCoreMetricsDeviceID();
                                    Log.d("Quill", "Core Metrics Visitor ID: "+application.getCoreMetricsDeviceID());
                                }

                                // Detection is the inverse of the feed flag: a feed that shows
                                // supplements in the cover flow turns detection off.
                                if(application.getJsonVals().showSupplementsInCoverFlow)
                                    application.setDetectSupplements(false);
                                else
                                    application.setDetectSupplements(true);

                                loadAdvert();
                                // A cached splash is already on screen; when the saved image URLs
                                // still equal the feed's, launch happens at once with no download.
                                if (alreadySetUp) {
                                    if (checkResources())
                                        doLaunch();
                                    else {
                                        // Clearing alreadySetUp makes the counter callback in
                                        // downloadImages call doLaunch. reloadingImages stops
                                        // setUpBackground from swapping the splash already on
                                        // screen for the new download. A rotation resets it, as
                                        // the new layout has no image yet.
                                        alreadySetUp = false;
                                        reloadingImages = true;
                                        downloadImages();
                                    }
                                } else {
                                    downloadImages();
                                }

                            } else
                                cancelled();
                        } catch (JSONException e) {
                            // A malformed feed is handled like a failed download, so the user
                            // still gets the retry dialog.
                            e.printStackTrace();
                            cancelled();
                        }
                    }

                    // The dialog cannot be dismissed by back or an outside tap, so the user must
                    // choose: Retry starts a new feed download, Cancel closes the activity. If
                    // showing the dialog throws, the error is only logged and the splash stays as
                    // it is.
                    @Override
                    public void cancelled() {
                        try {
                            new AlertDialog.Builder(JP_Splashscreen.this)
                                    .setMessage("A problem occurred whilst downloading the content.")
                                    .setCancelable(false)
                                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            launch();
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            finish();
                                        }
                                    }).show();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        retriever.execute();
    }

    /**
     * Empty hook, called right after setPubGuid, for subclasses to fill in.
     */
    protected void setGACode() {
        //custom method
    }

    /**
     * Replaces the whole publications list with one entry built from the feed's publication GUID
     * and the app name.
     */
    protected void setPubGuid(JSONObject obj) {
        PS_AppSettingsManager as = application.getAppSettingsManager();

        PS_AppSettings settings = as.getAppSettings();
        settings.publications.clear();

        PS_PublicationSettings thisPublication = new PS_PublicationSettings();
        thisPublication.GUID = application.getJsonVals().pubGUID;
        thisPublication.name = getString(R.string.app_name);
        settings.publications.add(thisPublication);
    }

    private void tryBackground() {
        // The landscape file is named land_port.png, the same name downloadImages uses for the
        // landscape splash URL.
        String fileUri;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            fileUri = getFilesDir() + "/resources/splash_port.png";
        else
            fileUri = getFilesDir() + "/resources/land_port.png";

        File file = new File(fileUri);

        // With no cached file the splash stays blank and alreadySetUp stays false, so the counter
        // callback in downloadImages will launch.
        if (file.exists()) {
            alreadySetUp = true;
            setUpBackground();
        }
    }

    protected void downloadImages() {
        // Each resource pairs a feed URL with a local file name; the six entries match, one for
        // one, the keys written by logResources.
        final ArrayList<PS_Resource> resources = new ArrayList<PS_Resource>();
        resources.add(new PS_Resource(application.getJsonVals().splashStandardPort, "splash_port.png"));
        resources.add(new PS_Resource(application.getJsonVals().splashStandardLand, "land_port.png"));
        resources.add(new PS_Resource(application.getJsonVals().coverflowStandard, placeholder));
        resources.add(new PS_Resource(application.getJsonVals().loadingURLStandard, placeholderSmall));
        resources.add(new PS_Resource(application.getJsonVals().mastheadStandardPort, masthead));
        resources.add(new PS_Resource(application.getJsonVals().mastheadStandardLand, mastheadLand));
        // The counter is created with the list's size, six, and its listener receives a single
        // success flag for the whole batch.
        PS_Counter counter = new PS_Counter(
                resources.size(),
                new PS_Counter.CounterListener() {
                    @Override
                    public void finished(boolean success) {
                        // Runs whether or not every image arrived, showing whatever splash file
                        // now exists for the current orientation.
                        setUpBackground();
                        // The URLs are saved only when every image arrived, so a failed one is
                        // downloaded again at the next start.
                        if (success)
                            logResources();
                        // Only a first-time or refreshed download launches from here. When
                        // alreadySetUp is still true, the launch comes from the feed callback
                        // instead.
                        if (!alreadySetUp)
                            doLaunch();
                    }
                });

        // Each retrieval reports to the shared counter.
        for (PS_Resource resource : resources) {
            retrieveResource(resource, counter);
        }
    }

    /**
     * Writes the feed's six URLs under the keys checkResources compares; commit writes
     * synchronously, so they are stored before the method returns.
     */
    private void logResources() {
        editor.putString("splashPort", application.getJsonVals().splashStandardPort);
        editor.putString("splashLand", application.getJsonVals().splashStandardLand);
        editor.putString("placeholder", application.getJsonVals().coverflowStandard);
        editor.putString("placeholderSmall", application.getJsonVals().loadingURLStandard);
        editor.putString("masthead", application.getJsonVals().mastheadStandardPort);
        editor.putString("mastheadLand", application.getJsonVals().mastheadStandardLand);
        editor.commit();
    }

    /**
     * Compares the feed URLs with the saved ones in a fixed order and stops at the first mismatch.
     * Example: if only the portrait masthead URL has changed, the four checks before it pass, the
     * masthead check logs and the method returns false, so all six images are downloaded again.
     * Any exception, such as a null feed URL on which equals is called, counts as a match, so
     * launch goes ahead with no download.
     */
    protected boolean checkResources() {
        boolean resourcesMatch = false;
        try {
            if (!application.getJsonVals().splashStandardPort.equals(savedPrefs.getString("splashPort", "")))
                Log.d("Ravel", "Splash port not logged");
            else if (!application.getJsonVals().splashStandardLand.equals(savedPrefs.getString("splashLand", "")))
                Log.d("Ravel", "Splash land not logged");
            else if (!application.getJsonVals().coverflowStandard.equals(savedPrefs.getString("placeholder", "")))
                Log.d("Ravel", "Placeholder not logged");
            else if (!application.getJsonVals().loadingURLStandard.equals(savedPrefs.getString("placeholderSmall", "")))
                Log.d("Ravel", "Small placeholder not logged");
            else if (!application.getJsonVals().mastheadStandardPort.equals(savedPrefs.getString("masthead", "")))
                Log.d("Ravel", "Masthead not logged");
            else if (!application.getJsonVals().mastheadStandardLand.equals(savedPrefs.getString("mastheadLand", "")))
                Log.d("Ravel", "Masthead Land not logged");
            else
                resourcesMatch = true;
        } catch (Exception e) {
            e.printStackTrace();
            resourcesMatch = true;
        }
        return resourcesMatch;
    }

    /**
     * Called after parsing and again after rotation, since setContentView replaces the advert
     * views; any failure is only logged and the splash carries on.
     */
    @SuppressLint("NewApi")
    protected void loadAdvert() {
        try {
            if (application != null && application.getJsonVals() != null) {
                final RelativeLayout container = (RelativeLayout) findViewById(R.id.splash_advert_container);

                String apSplash = application.getJsonVals().adSplashAndroid;
                // The literal text "null" is treated like a missing advert, so the container is
                // hidden rather than showing that word.
                if (apSplash == null || apSplash.equals("") || apSplash.equals("null"))
                    container.setVisibility(View.GONE);
                else {
                    // The advert HTML is wrapped in a body with no margin, so it fills the
                    // container edge to edge.
                    String ad = "<body style='margin:0px;'>" + application.getJsonVals().adSplashAndroid + "</body>";
                    advert = (WebView) findViewById(R.id.splash_advert);
                    // setLayerType exists only from API 11, so older devices skip it.
                    if (Build.VERSION.SDK_INT >= 11)
                        advert.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                    advert.getSettings().setJavaScriptEnabled(true);
                    advert.getSettings().setPluginState(WebSettings.PluginState.ON);
                    advert.setVerticalScrollBarEnabled(false);
                    // The container becomes visible only once the WebView has drawn content; each
                    // new picture restarts the fade-in.
                    advert.setPictureListener(new WebView.PictureListener() {
                        @Override
                        public void onNewPicture(WebView view, Picture picture) {
                            container.setVisibility(View.VISIBLE);
                            container.startAnimation(AnimationUtils.loadAnimation(JP_Splashscreen.this, R.anim.fadein));
                        }
                    });
                    // With a null base URL the advert has no page origin of its own, and
                    // about:blank is recorded as its history URL.
                    advert.loadDataWithBaseURL(null, ad, "text/html", "UTF-8", "about:blank");
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the splash file for the current orientation and decodes it; a missing or undecodable
     * file leaves the view unchanged. View changes are posted with runOnUiThread, so this can be
     * called from the download callbacks.
     */
    protected void setUpBackground() {
        final ImageView background = (ImageView) findViewById(R.id.splash_image);
        String fileUri;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            fileUri = getFilesDir() + "/resources/splash_port.png";
        else
            fileUri = getFilesDir() + "/resources/land_port.png";

        final Bitmap bm = getBitmap(fileUri);
        if (bm != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked when the posted task runs, not when it is posted, so the flag's
                    // value at that moment decides whether the image is swapped.
                    if (!reloadingImages) {
                        background.setImageBitmap(bm);
                        // The fade-in plays only the first time the view is shown; replacing an
                        // already visible image does not animate again.
                        if (!background.isShown()) {
                            background.setVisibility(View.VISIBLE);
                            background.startAnimation(AnimationUtils.loadAnimation(JP_Splashscreen.this, R.anim.fadein));
                        }
                    }
                }
            });
        }
    }

    @Override
    protected Bitmap getBitmap(String fileUri) {
        try {
            File file = new File(fileUri);
            BitmapFactory.Options bfOptions = new BitmapFactory.Options();
            bfOptions.inDither = false;
            bfOptions.inPurgeable = true;
            bfOptions.inInputShareable = true;

            if (file.exists()) {
                return BitmapFactory.decodeFile(file.getAbsolutePath(), bfOptions);
            }
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }

    private void doLaunch() {
        // The string resource is parsed with Boolean.parseBoolean, so only "true", in any letter
        // case, selects the free-app path.
        if(Boolean.parseBoolean(getString(R.string.is_free_app)))
            doLaunchFreeApp();
        else {
            // A paid app checks the subscription only when online; offline it warns, marks the
            // user logged out and continues the launch.
            if (application.isNetworkAvailable())
                checkSubscription();
            else {
                Toast.makeText(JP_Splashscreen.this, offlineMessage, Toast.LENGTH_LONG).show();
                application.setPrintSubscriberLoggedIn(false);
                launchFromSubCheck();
            }
        }
    }

    /**
     * A free app treats the user as a print subscriber whether online or not; offline it only
     * shows the warning.
     */
    private void doLaunchFreeApp(){
        if(!application.isNetworkAvailable())
            Toast.makeText(JP_Splashscreen.this, offlineMessage, Toast.LENGTH_LONG).show();
        launchFromSubCheck();
        application.setPrintSubscriberLoggedIn(true);
    }

    /**
     * With no saved login the launch goes on, logged out. Having either ID is enough to query the
     * server: for subscriber "123", order "456" and code "X" the URL is the subsPrintSub prefix
     * followed by 123&Subscription=456&UserVariable=X&CallType=V.
     */
    protected void checkSubscription() {
        String subsID = savedPrefs.getString("subscriberID", "");
        String orderID = savedPrefs.getString("orderID", "");
        if (subsID.equals("") && orderID.equals("")) {
            Log.d("Ravel", "NO SAVEDD LOGIN INFO");
            application.setPrintSubscriberLoggedIn(false);
            launchFromSubCheck();
        } else {
            String subCode = application.getJsonVals().subscriptionCode;
            String callType = "V";
            String url = getString(R.string.subsPrintSub) + subsID + "&Subscription=" + orderID + "&UserVariable=" + subCode + "&CallType=" + callType;
            Log.d("Ravel", "Checking print subscription");
            PS_HttpRetriever retriever = new PS_HttpRetriever(
                    this,
                    url,
                    new PS_HttpRetriever.HttpRetrieverListener() {
                        @Override
                        public void finished(String result) {
                            Log.d("Ravel", "result = " + result);
                            // The server reply is turned into a message by
                            // ConstantData.checkResult, and showToast decides the login state from
                            // it.
                            showToast(ConstantData.checkResult(JP_Splashscreen.this, result));
                        }

                        @Override
                        public void cancelled() {
                            // As when offline: the launch goes on, not logged in.
                            application.setPrintSubscriberLoggedIn(false);
                            launchFromSubCheck();
                        }
                    });
            retriever.execute();
        }
    }

    /**
     * A message equal to "success", ignoring letter case, logs the user in silently; any other
     * message is shown and logs the user out. Both paths continue the launch.
     */
    protected void showToast(String message) {
        if (message.equalsIgnoreCase("success")) {
            application.setPrintSubscriberLoggedIn(true);
        } else {
            Toast.makeText(JP_Splashscreen.this, message, Toast.LENGTH_LONG).show();
            application.setPrintSubscriberLoggedIn(false);
        }
        launchFromSubCheck();
    }

    /**
     * Within this class, the only place the superclass's preLoadFeeds is started, and always on
     * the UI thread.
     */
    protected void launchFromSubCheck() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JP_Splashscreen.super.preLoadFeeds();
            }
        });
    }

    @Override
    protected void initialize() {
        // On success tryBoot runs before appSettingsLoaded; a failure goes only to
        // initializeError.
        loadNewSettings(new PS_Sollario.GenericListener() {
            @Override
            public void finished() {
                tryBoot();
                appSettingsLoaded();
            }

            @Override
            public void cancelled() {
                initializeError();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Inflating the layout again gives new, empty image and advert views, so the flag is
        // cleared to let setUpBackground fill the new image view, and the advert is loaded again.
        setContentView(R.layout.ps_splashscreen);
        reloadingImages = false;
        setUpBackground();
        loadAdvert();
    }


    /**
     * These three overrides do nothing, replacing the superclass's full-screen, custom splash and
     * background colour handling.
     */
    @Override
    protected void setFullScreen() {}

    @Override
    protected void loadCustomSplash() {}

    @Override
    protected void setBgColour(String bgColour) {}
}

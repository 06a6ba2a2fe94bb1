/*
 * Shows one edition as a PDF inside a tab host. It picks a start page, checks access, then either
 * opens a complete local PDF or streams it from a URL page by page. Control runs from onCreate
 * through initialSetup and doCreating, then after a delay into setupPDFView, getGUIDS and start,
 * and on to checkReaderPermission or doStart, which ends in a local load or in loadDynamic. Each
 * page event from the viewer goes to pageChange, which saves the last page per edition, refreshes
 * the banner ad, updates the atex loader, the spread slots and the page label. The shared fields
 * are pageCount, startingPage, portraitMode, the pageChange flag and the two loaders, which
 * closeDoc destroys. editionFlag makes onResume reload the selected edition, and dialog results
 * come back through onActivityResult as page jumps or an edition switch.
 */
package com.sollario.android.reader.framework.activities.tabs.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookWrapper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.PS_FullPageAd;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.activities.tabs.reader.atex.PS_AtexLoader;
import com.sollario.android.reader.framework.activities.tabs.reader.dialogs.pagenumber.PS_PageNumberDialog;
import com.sollario.android.reader.framework.activities.tabs.reader.dialogs.pages.PS_PagesDialog;
import com.sollario.android.reader.framework.activities.tabs.reader.dialogs.search.PS_SearchBox;
import com.sollario.android.reader.framework.activities.tabs.reader.tools.PS_ToolsManager;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_CacheCleaner;
import com.sollario.android.reader.framework.core.PS_Sollario;
import com.sollario.android.reader.framework.download.PS_DownloadManager;
import com.sollario.utils.WebTrendsTracker;
import com.sollario.android.reader.framework.sql.models.PS_EditionModel;
import com.sollario.android.reader.framework.sql.models.PS_PageModel;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.android.reader.framework.xml.editions.PS_Publication;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.utils.BitLy;
import com.twitter.android.TwitterWrapper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFNet;
import pdftron.PDF.PDFViewCtrl;

/**
 * Protected no-op hooks (cancelPDF, docLoaded, getEdition, getPublication, postRenderingComplete,
 * setAdditionalSearchActions) and getContentView let a subclass change behaviour without touching
 * the load sequence.
 */
public class PS_Reader extends Activity {

	static final int SHARE_VIA_FACEBOOK = 1;
	static final int SHARE_VIA_TWITTER = 2;
	static final int SHARE_VIA_EMAIL = 3;
	static final int DOWNLOAD_EDITION = 4;
	static final int DOWNLOAD_PAGE = 5;

	protected PS_Application application;
	protected FacebookWrapper facebookWrapper;
	protected PS_AppSettings appSettings;

	protected Handler handler;
	protected ProgressDialog progressDialog;
	protected PDFViewCtrl mPDFView;
	protected View centerSpinner;
	protected View leftSpinner;
	protected View rightSpinner;

	protected PublisherAdView adBanner;

	/**
	 * firstScale holds the zoom baseline until the next page change or orientation change resets
	 * it; the scale listener uses that baseline to decide whether the banner is shown.
	 */
	protected boolean firstScale;
	protected double initialZoom;


	protected RelativeLayout bannerPanel;
	protected PS_TabHostActivity tabHost;
	/**
	 * When true, the next onResume clears it and reloads whatever edition is selected. It is set
	 * by unloadCurrentEdition, by access denial and by cancelling the no-network dialog.
	 */
	public boolean editionFlag = false;
	/**
	 * True only after a complete local edition has been opened; it is passed to page tracking.
	 */
	protected boolean isDownloaded = false;

	/**
	 * When set, the first/back/next/last buttons call the opposite viewer navigation.
	 */
	protected boolean readerReversed = false;
	protected PS_Edition edition;
	protected PS_Publication publication;
	protected String editionGuid = "";
	protected String publicationGuid = "";
	/**
	 * pageCount is parsed from edition.pages in doStart, or forced to 1 for a single saved page.
	 * startingPage is the 1-based page that opening jumps to.
	 */
	protected int pageCount = 0;
	protected int startingPage = 1;
	/**
	 * Holds the last label written, so page tracking runs only when the label text actually
	 * changes.
	 */
	protected String oldPageText = "";
	/**
	 * Starts at -1, so the first configuration change always counts as an orientation change.
	 */
	protected int currentOrientation = -1;

	protected Context context;

	protected Button menuButton;

	protected String publicationName = "";
	protected String publicationDate = "";


	/**
	 * Written by setPages. A value of 0 means that slot shows no page; for example, page 1 of a
	 * spread leaves leftPage at 0.
	 */
	private int leftPage  = 1;
	private int rightPage = 1;
	private int centerPage = 1;

	/**
	 * True while a single saved page is shown instead of an edition; onCreateContextMenu then
	 * removes the save item.
	 */
	protected boolean savedPageMode = false;

	private ArrayList<Integer> displayedPages = new ArrayList<Integer>();
	
	/**
	 * Keyed by page number: loadDynamic puts false for each page and sets true as each page
	 * arrives, while a local full edition sets every page true at once. pages and pageQueue are
	 * cleared by closeDoc.
	 */
	protected HashMap<Integer, Boolean> downloadFlags = new HashMap<Integer, Boolean>();
	protected HashMap<Integer, PAGE_STATE> pages = new HashMap<Integer, PAGE_STATE>();
	protected ArrayList<Integer> pageQueue = new ArrayList<Integer>();
	
	
	private enum PAGE_STATE {
		
		NOT_LOADED,
		LOADING,
		DOWNLOADED,
		INSERTED
	}
	
	/**
	 * Maps a viewer page to the page used for the label and the atex loader. Values below 1 give
	 * 1, and values at or above pageCount give pageCount. In a landscape two-page spread without
	 * the carousel, an even page moves to the next odd one: with pageCount 12, page 4 gives 5,
	 * page 5 stays 5 and page 12 gives 12. In portrait, page 4 stays 4.
	 */
	private int getCurrentPage(int pnum){
		
		int currentPage = 1;
		
		if(pnum >= 1){
			
			if(pnum >= pageCount){
				currentPage = pageCount;
			}else{
				
				boolean isOdd = false;
				
				if (pnum % 2 == 1){
					isOdd = true;
				}
				
				if(portraitMode || isOdd || context.getResources().getBoolean(R.bool.carouselLandscape)){
					currentPage = pnum;	
				}else{
					currentPage = pnum + 1;
				}
			}
		}
		
		return currentPage;
	}


	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);

		 if(application == null){
			 // The cast requires the app's Application class to be PS_Application.
			 this.application = ((PS_Application)getApplication());
		 }

		 // Android requires requestWindowFeature before setContentView, which runs later in
		 // initialSetup. Fullscreen needs both the string resource to parse as true and
		 // application.isAmazon() to return true.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 if(Boolean.parseBoolean(getString(R.string.ps_fullscreen_mode))){
			 if(application.isAmazon()){
				 this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			 }
		 }

		 initialSetup();

		 // initialSetup finishes the activity, with no content view, while the application is
		 // not initialised; then nothing is created.
		 if(!isFinishing())
			 doCreating();

		 // The Facebook session is restored only when the activity is recreated;
		 // onSaveInstanceState writes it.
		 if(savedInstanceState != null){
			 facebookWrapper = new FacebookWrapper(application.getFacebookAPIKey());
			 facebookWrapper.restoreSession(this, savedInstanceState);
		 }
	 }


	 /**
	  * Builds the cancellable progress dialog, reads the app settings, then, only when the
	  * application is initialised, starts PDFNet, creates the viewer and sets the content view.
	  * PDFNet.initialize has to run before the PDFViewCtrl is built. A PDFNetException is only
	  * printed, which can leave mPDFView null; later code checks for that.
	  */
	 private void initialSetup() {
		 try {
			 progressDialog = new ProgressDialog(this);
			 progressDialog.setIndeterminate(true);
			 progressDialog.setMessage(getResources().getString(R.string.str_loading));
			 progressDialog.setCancelable(true);
			 progressDialog.setCanceledOnTouchOutside(true);
			 progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				 @Override
				 public void onCancel(DialogInterface dialog) {
					 // Cancelling by back or an outside touch calls the cancelPDF hook, which does
					 // nothing here.
					 cancelPDF();
				 }

			 });

			 appSettings = application.getAppSettingsManager().getAppSettings();

			 if(!application.isInitialized) {
				 finish();
			 } else {
				 context = this;
				 PDFNet.initialize(this, R.raw.pdfnet, "YOUR_PDFNET_LICENSE_KEY");
				 mPDFView = new PDFViewCtrl(this, null);
				 // The setting is matched case-insensitively against "yes"; it makes the viewer
				 // lay pages out right to left.
				 if (appSettings.reverseReader != null && appSettings.reverseReader.equalsIgnoreCase("yes")){
					 readerReversed = true;
					 mPDFView.setRightToLeftLanguage(true);	
				 }

				 setContentView(getContentView());

			 }
		 }
		 catch(PDFNetException e) {
			 e.printStackTrace();
		 }

	 }

	 protected int getContentView() {
		 return R.layout.ps_reader;
	 }

	 /**
	  * initialize looks up views, so the content view must already be set. The parent is cast to
	  * the tab host, so this activity must be hosted in a PS_TabHostActivity. The handler created
	  * here is used by every later delayed step, so none of them can run before this method.
	  * Viewer setup is posted 1000 ms later.
	  */
	 protected void doCreating(){

		 initialize();
		 this.tabHost = (PS_TabHostActivity) getParent();
		 handler = new Handler();

		 handler.postDelayed(new Runnable() {

			 @Override
			 public void run() {
				 setupPDFView();
			 }

		 }, 1000);

	 }

	 protected void cancelPDF() { }

	 /**
	  * Configures the viewer, installs the tool manager whose scale callbacks drive the banner,
	  * adds the viewer to pdfcontainer, then reads the edition and starts loading. setOrientation
	  * runs first so portraitMode and the presentation mode are set before any page event arrives.
	  * Any exception is only printed.
	  */
	 protected void setupPDFView() {

		 try {

			 setOrientation(getResources().getConfiguration().orientation);

			 if (mPDFView != null){
				 mPDFView.setupThumbnails(true, false, false, 0, 52428800L, 0.1);
				 mPDFView.setPageSpacing(0, 3, 0, 0);
				 mPDFView.setZoomLimits(2, 1.0, 6.0);
				 mPDFView.setBuiltInPageSlidingSpeed(5000, 200);
				 mPDFView.setAntiAliasing(true);
				 mPDFView.setImageSmoothing(true);
				 mPDFView.setCaching(true);

				 PS_ToolsManager tm = new PS_ToolsManager(mPDFView);


				 tm.setScaleChangeListener(new PS_Sollario.ScaleChangeToolListener() {

					 @Override
					 public void scaleChanged(float x, float y) {
						 // Compares the current zoom with the baseline. For example, with a
						 // baseline of 1.0, a zoom of 1.6 differs by 0.6, which is at least 0.5,
						 // so the banner hides; a zoom of 1.3 differs by 0.3, so the banner shows.
						 if(Math.abs(mPDFView.getZoom() - initialZoom) >= 0.5) {
							 showHideDFP(true, getResources().getConfiguration().orientation);
						 } else {
							 showHideDFP(false, getResources().getConfiguration().orientation);
						 }
					 }

					 @Override
					 public void scaleEnd(float x, float y) {}

					 @Override
					 public void scaleBegin(float x, float y) {
						 // Only the first pinch after a reset records the baseline, so zooming in
						 // steps is still measured from the zoom the page started at.
						 if(!firstScale) {
							 initialZoom = mPDFView.getZoom();
							 Log.d("ReaderAds", "Zoom: " + initialZoom);
							 firstScale = true;
						 }
					 }
				 });

				 mPDFView.setToolManager(tm);

				 mPDFView.setDocumentLoadListener(new PDFViewCtrl.DocumentLoadListener() {

					 @Override
					 public void onDocumentLoaded() {
						 docLoaded();
					 }
				 });

				 // The layout must contain pdfcontainer, or this throws and the whole setup is
				 // skipped by the catch.
				 ViewGroup container=(ViewGroup)findViewById(R.id.pdfcontainer);
				 container.addView(mPDFView);

				 getGUIDS();

				 start();

				 // The reader registers itself with the application only after loading has been
				 // started.
				 application.registerReaderTab(this);
				 mPDFView.setClientBackgroundColor(255, 255, 255, false);

				 Log.d("ReaderPdf", "PDF Version: " + PDFNet.getVersion());

			 }
		 } catch (PDFNetException e) {
			 e.printStackTrace();
		 } catch(Exception e) {
			 e.printStackTrace();
		 }

	 }

	 protected void docLoaded() { }

	 /**
	  * Closes the current document and marks the reader so the next onResume loads the selected
	  * edition again.
	  */
	 public void unloadCurrentEdition(){
		 closeDoc();
		 editionFlag = true;
	 }

	 // ================== INIT FUNCTIONS

	 protected void initialize() {
		 // Binds the search box first, then finds the menu button and registers it for a context
		 // menu; openMenu and onPrepareOptionsMenu rely on that registration.
		 this.setTextListener();
		 menuButton = ((Button)findViewById(R.id.ps_reader_menu_btn));
		 this.registerButton();

	 }

	 protected void registerButton(){
		 registerForContextMenu(menuButton);
	 }

	 /**
	  * Each spinner and the dialog is null-checked, so a layout that lacks them still works.
	  */
	 protected void showSpinners() {
		 if(centerSpinner != null) {
			 centerSpinner.setVisibility(View.VISIBLE);
		 }

		 if(progressDialog != null){
			 progressDialog.show();
		 }
	 }


	 // ================== START!

	 protected void getGUIDS(){
		 // Page 0 means no explicit page, so getGUIDS falls back to the remembered or selected
		 // page.
		 getGUIDS(0);
	 }

	 /**
	  * Reads the selected edition, which must not be null, and chooses startingPage. An explicit
	  * pnum above 0 wins. Otherwise, with the remember flag on and not coming from downloads, a
	  * page saved less than an hour ago is used. For example, page 7 saved 20 minutes ago gives 7,
	  * while the same page saved two hours ago gives application.selectedPage.
	  */
	 protected void getGUIDS(int pnum){
		 edition = application.getSelectedEdition();
		 editionGuid = edition.editionguid;
		 publicationGuid = edition.pubguid;
		 publicationName = edition.pubName;
		 publicationDate = edition.date;

		 publication = application.getPublication(publicationGuid);

		 // A separate preferences file per edition, named "reader_ed_" plus its GUID; pageChange
		 // writes both keys.
		 SharedPreferences savedPrefs = getSharedPreferences("reader_ed_" + edition.editionguid, MODE_PRIVATE);
		 Long editionTime = savedPrefs.getLong("edition_timestamp",0);

		 if (pnum <= 0 && getResources().getBoolean(R.bool.ps_remember_last_page))
		 {
		
			// if not back from downloads
			if (!application.isFromDownloads()) {
				
				// if edition time is within the last hour - use local app settings
				if (System.currentTimeMillis() - editionTime < 3600000)
				{
					// selectedPage is also the fallback when no page has been saved yet.
					startingPage = savedPrefs.getInt("edition_page", application.selectedPage);
				}
				else
				{
					// old or first time opening, go to paper / selected page
					startingPage = application.selectedPage;
				}
			}
			else
			{
				// from downloads, go to paper / selected page
				
				startingPage = application.selectedPage;
				// The downloads marker is cleared so that only this one opening skips the
				// remembered page.
				application.setFromDownloads(false);
			}

		}
		else if(pnum > 0)
		{
			startingPage = pnum;
		}
		else
		{
			startingPage =  application.selectedPage;
		}
	 }

	 protected void getEdition() {
	 }

	 protected void getPublication() {
	 }

	 /**
	  * The selected page GUID is read and then set to null, so it is used for one opening only. A
	  * single saved page is opened only when offline and the page is found; otherwise the edition
	  * path runs. savedPageMode is reset first, so an edition opening clears any earlier
	  * single-page state.
	  */
	 protected void start(){
		 try {

			 showSpinners();

			 // Save Page Mode.
			 savedPageMode = false;

			 if(application.getSelectedPageGuid() != null){

				 String pageGuid = application.getSelectedPageGuid();

				 application.setSelectedPageGuid(null);

				 if(!application.isNetworkAvailable()){
					 PS_PageModel thisPage = application.getDownloadManager().getEditionDataSource().getPage(pageGuid);
					 if(thisPage != null){
						 loadSinglePage(thisPage);
						 return;
					 }
				 }

			 }

			 PS_EditionModel thisEdition = application.getDownloadManager().getEditionDataSource().getEdition(editionGuid);
			 // download_state 4: the full edition is stored locally
			 if(thisEdition == null || thisEdition.download_state != 4){
				 checkReaderPermission();
			 }else{
				 doStart();
			 }

		 } catch(Exception e) {
			 e.printStackTrace();
		 }
	 }

	 /**
	  * Asks the application whether this edition may be opened. When access is granted, doStart
	  * runs. When it is denied, editionFlag is set, the application handles the denial, and 100 ms
	  * later the dialog is dismissed and the tab host is told to go back with its accessDeniedFlag
	  * set.
	  */
	 protected void checkReaderPermission(){
		 application.requestDownloadPermission(this, publicationGuid, editionGuid, false, new PS_Misc.GetAccessListener() {

			 @Override
			 public void onAccessGranted() {
				 doStart();
			 }

			 @Override
			 public void onAccessDenied() {
				 editionFlag = true;
				 application.accessDenied(PS_Reader.this, publicationGuid, editionGuid, publicationDate);
				 
				 handler.postDelayed(new Runnable() {
					 
					 @Override
					 public void run() {
						 
						 try {
							 
							 if(progressDialog != null){
								 progressDialog.dismiss();
							 }
							
							 editionFlag = true;
							 
							 if(tabHost != null){
								 tabHost.accessDeniedFlag = true;
								 tabHost.goBack();
							 }
							 
						 } catch (Exception e) {
							 e.printStackTrace();
						 }
					}
				 }, 100);
			}
		 });
	 }

	 /**
	  * Opens one locally saved page as a one-page document. The link and atex loaders are
	  * destroyed and left null, so neither works on the single page. The input stream is closed in
	  * finally once PDFDoc has read it. waitForRendering then polls until the page is drawn, and
	  * the spinners are hidden after that.
	  */
	 private void 	loadSinglePage(PS_PageModel page){
		 try {

			 if(linkLoader != null){
				 linkLoader.destroy();
			 }

			 if(atexLoader != null){
				 atexLoader.destroy();
			 }

			 linkLoader = null;
			 atexLoader = null;

			 ((TextView)findViewById(R.id.reader_pagenumber)).setText("1/1");
			 pageCount = 1;

			 savedPageMode = true;

			 FileInputStream in = new FileInputStream(PS_Application.getPagePath(this, editionGuid, page.page));
			 PDFDoc doc;
			 try {
				 doc = new PDFDoc(in);
			 } finally {
				 in.close();
			 }
			 mPDFView.setDoc(doc);

			 waitForRendering();

		 } catch (FileNotFoundException e) {
			 e.printStackTrace();
		 } catch (PDFNetException e) {
			 e.printStackTrace();
		 } catch (IOException e) {
			 e.printStackTrace();
		 }


	 }

	 /**
	  * The edition is loaded after 500 ms on the handler, while the splash advert below starts at
	  * once. Either a local full edition is opened and all pages are marked downloaded, or
	  * loadDynamic streams it. Integer.parseInt of edition.pages and of the splash times throws
	  * on text that is not a number; the first is caught by the outer catch, and the splash ones
	  * are not caught.
	  */
	 protected void doStart(){

		 showSpinners();

		 handler.postDelayed(new Runnable() {

			 @Override
			 public void run() {

				 // Forces the first page event after loading to run the full label and ad update
				 // even if its state is not 1.
				 pageChange = true;


				 try {
					 getEdition();
					 getPublication();

					 // Ads are requested only when the resource flag is on and a network is
					 // available.
					 if(getResources().getBoolean(R.bool.dfp_showads) && application.isNetworkAvailable()) {
						 loadAds();
					 }


					 if (edition != null)
					 {
						 application.trackEdition(publicationGuid, editionGuid);
						 pageCount= Integer.parseInt(edition.pages);
						 mPDFView.setPageChangeListener(new PDFViewCtrl.PageChangeListener() {

							 @Override
							 public void onPageChange(int oldPage, int newPage, int state) {
								 pageChange(oldPage, newPage, state);
							 }
						 });

						 try {

							 PS_EditionModel thisEdition = application.getDownloadManager().getEditionDataSource().getEdition(editionGuid);

							 // Full Edition Downloaded.
							 if(thisEdition != null){
								 if(thisEdition.download_state == PS_DownloadManager.COMPLETE){

									 // Every page of a local full edition is available at once, so
									 // each flag is set true before the document opens.
									 for(int i = 1; i <= pageCount; i++){
										 downloadFlags.put(i, true);
									 }

									 isDownloaded = true;
									 FileInputStream in = new FileInputStream(application.getFullEditionPath(editionGuid));
									 PDFDoc doc;
									 try {
										 doc = new PDFDoc(in);
									 } finally {
										 in.close();
									 }
									 mPDFView.setDoc(doc);
									 // Jumps to the chosen start page straight after setDoc. The
									 // loaders are then built with the now known pageCount.
									 mPDFView.setCurrentPage(startingPage);
									 createLinkLoader();

									 Log.e("ReaderState", "Test1");

									 createAtexLoader();

									 // atexLoader stays null unless ps_use_atex is true, and then
									 // every page is reported as downloaded in one pass.
									 if(atexLoader != null){

										 for(int i = 1; i <= pageCount; i++){
											 atexLoader.pageDownloaded(i);
										 }
									 }

									 waitForRendering();

								 }else{
									 loadDynamic();
								 }

							 }else{
								 loadDynamic();
							 }

						 } catch (FileNotFoundException e) {
							 e.printStackTrace();
						 } catch (PDFNetException e) {
							 e.printStackTrace();
						 } catch (IOException e) {
							 e.printStackTrace();
						 }
					 }
				 } catch(Exception e2) {
					 e2.printStackTrace();
				 }
			 }
		 }, 500);

		 // The splash advert needs a network and both its URL and its time to be non-empty.
		 // Tablets read the IPad settings and other devices read the phone settings.
		 if(application.isNetworkAvailable()) {
			 if(application.isTab) {
				 if(appSettings.IPadCustomAdvertSplash != null && appSettings.IPadSplashTime != null &&
						 !appSettings.IPadCustomAdvertSplash.equalsIgnoreCase("") && !appSettings.IPadSplashTime.equalsIgnoreCase("")){
					 //Start new intent with extras here
					 Intent fullPageAd = new Intent(this, PS_FullPageAd.class);
					 fullPageAd.putExtra("urlTarget",appSettings.IPadCustomAdvertSplash);
					 fullPageAd.putExtra("timeDelay", Integer.parseInt(appSettings.IPadSplashTime));
					 startActivity(fullPageAd);
				 }
			 } else {
				 if(appSettings.CustomAdvertSplash != null && appSettings.splashtime != null &&
						 !appSettings.CustomAdvertSplash.equalsIgnoreCase("") &&!appSettings.splashtime.equalsIgnoreCase("")){
					 Intent fullPageAd2 = new Intent(this, PS_FullPageAd.class);
					 fullPageAd2.putExtra("urlTarget", appSettings.CustomAdvertSplash);
					 fullPageAd2.putExtra("timeDelay", Integer.parseInt(appSettings.splashtime));
					 startActivity(fullPageAd2);
				 }
			 }
		 }
	 }
	 
	 /**
	  * Chooses the ad unit: an extra-large tablet gets the tablet tag and LEADERBOARD size, a
	  * mid-size tablet gets the seven tag, and everything else gets the mobile tag; sizes other
	  * than the extra-large tablet use BANNER. The banner is centred in banner_container and shown
	  * through showHideDFP once an ad has loaded.
	  */
	 protected void loadAds() {
		 bannerPanel = (RelativeLayout)findViewById(R.id.banner_container);

		 String adUnitId = getString(R.string.dfp_mobiletag);

		 if(application.isXLargeTablet()) {
			 adUnitId = getString(R.string.dfp_tablettag);
		 } else if(application.isMidTab) {
			 adUnitId = getString(R.string.dfp_seventag);
		 }
		 Log.d("ReaderAds", "" + adUnitId);
		 adBanner = new PublisherAdView(this);
		 adBanner.setAdUnitId(adUnitId);

		 if(application.isXLargeTablet()) {
			 adBanner.setAdSizes(AdSize.LEADERBOARD);
		 } else {
			 adBanner.setAdSizes(AdSize.BANNER);
		 }

		 adBanner.setAdListener(new AdListener() {
			 
			 @Override
			 public void onAdLoaded() {
				 
				 super.onAdLoaded();
				 showHideDFP(false, getResources().getConfiguration().orientation);
			 }
			 
			 @Override
			 public void onAdFailedToLoad(int errorCode) {
				 super.onAdFailedToLoad(errorCode);
				 Log.d("ReaderAds", "Ad Failed: " + errorCode);
			 }
		 });

		 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				 RelativeLayout.LayoutParams.WRAP_CONTENT,
				 RelativeLayout.LayoutParams.WRAP_CONTENT
				 );

		 params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		 adBanner.setLayoutParams(params);
		 bannerPanel.addView(adBanner);

		 loadAdUnit(getResources().getConfiguration().orientation);
	 }
	 
	 /**
	  * Requests an ad only in portrait or on devices flagged isXLargeTab; otherwise the banner
	  * panel is hidden and no request is made.
	  */
	 private void loadAdUnit(int orientation) {
		 
		 if(adBanner != null) {
			 
			 if(orientation == Configuration.ORIENTATION_PORTRAIT || application.isXLargeTab) {
				 
				 PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
				 adBanner.loadAd(adRequest);
			 } else {
				 showHideDFP(true, getResources().getConfiguration().orientation);
			 }
		 }
	 }
	 
	 /**
	  * In landscape on devices not flagged isXLargeTab, the panel is always hidden whatever hideAd
	  * says. Otherwise hideAd chooses between hiding and showing. Only VISIBLE and GONE are
	  * switched, so a panel set to INVISIBLE elsewhere is left as it is.
	  */
	 protected void showHideDFP(boolean hideAd, int orientation) {
		 
		 if(bannerPanel != null) {
			 
			 if(orientation == Configuration.ORIENTATION_LANDSCAPE && !application.isXLargeTab) {
				 if(bannerPanel.getVisibility() == View.VISIBLE) {
					 bannerPanel.setVisibility(View.GONE);
				 }
			 } else {
				 
				 if(hideAd) {
					 if(bannerPanel.getVisibility() == View.VISIBLE) {
						 bannerPanel.setVisibility(View.GONE);
					 }
				 } else {
					 if(bannerPanel.getVisibility() == View.GONE) {
						 bannerPanel.setVisibility(View.VISIBLE);
					 }
				 }
			 }
		 }
	 }

	 protected void setTextListener()
	 {
		 EditText et = (EditText)findViewById(R.id.ps_reader_search_box);

		 if (et != null)
		 {
			 // Restores the last search term kept on the application.
			 et.setText(application.savedSearchTerm);
			 et.setOnEditorActionListener(new TextView.OnEditorActionListener(){

				 @Override
				 public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					 boolean handled = false;
					 // Only the IME search action is handled; other actions return false so the
					 // default handling still runs.
					 if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						 openSearchStr(v.getText().toString());
						 handled = true;
					 }
					 return handled;
				 }
			 });

			 setAdditionalSearchActions(et);
		 }
	 }

	 protected void setAdditionalSearchActions(EditText et){

	 }

	 public void openArchive(View v)
	 {
		 PS_TabHostActivity parent = (PS_TabHostActivity) getParent();
		 parent.openArchiveTab();
	 }

	 /**
	  * Runs for every viewer page event. It first saves the page and a timestamp so getGUIDS can
	  * reopen here within an hour; commit writes synchronously. State -1 hides the spinners. State
	  * 0 with a new page, or the forced flag, shows and reloads the banner and resets the zoom
	  * baseline. State 1, or the forced flag, updates atex, the spread slots and the label.
	  * Example, landscape spread, pageCount 12, page 4, state 1: currentPage is 5, atex is told 5
	  * and 4, and the label becomes "4-5 / 12". edition must already be set.
	  */
	 protected void pageChange(int old, int newPage, int state) {
		 SharedPreferences savedPrefs = getSharedPreferences("reader_ed_" + edition.editionguid, MODE_PRIVATE);
		 SharedPreferences.Editor editSetting = savedPrefs.edit();
		 editSetting.putInt("edition_page", newPage);
		 editSetting.putLong("edition_timestamp", System.currentTimeMillis());
		 editSetting.commit();


		 if (state == -1){
			 hideSpinners();
		 }

		 if((state == 0 && newPage != old) || pageChange) {

			 showHideDFP(false, getResources().getConfiguration().orientation);

			 if(adBanner != null) {
				 loadAdUnit(getResources().getConfiguration().orientation);
			 }

			 firstScale = false;
		 }

		 if(state == 1 || pageChange) {

			 int currentPage = getCurrentPage(newPage);

			 if(atexLoader != null){

				 atexLoader.pageChange(currentPage);

				 // Outside single-page mode two pages can be on screen, so the page before
				 // currentPage is also reported to atex.
				 if(singlePageMode == false){
					 atexLoader.pageChange(currentPage - 1);
				 }

			 }


			 setPages(currentPage);

			 // The forced flag is cleared here, so only one event after a navigation call is
			 // treated as forced.
			 pageChange = false;

			 setCurrentPageTv(currentPage);

			 if(portraitMode == false && singlePageMode && mPDFView != null){
				 mPDFView.setPageViewMode(1) ;
			 }  
		 }
	 }

	 /**
	  * Closes the current document and runs the whole start sequence again, including the access
	  * check.
	  */
	 protected void reload() {
		 closeDoc();
		 this.start();
	 }

	 /**
	  * Polls the viewer every 200 ms by posting to the handler rather than looping, so the UI
	  * thread is not blocked. Polling stops once the activity is finishing.
	  */
	 private void waitForRendering() {
		 if(!isFinishing()) {
			 handler.postDelayed(new Runnable() {

				 @Override
				 public void run() {

					 if(!isFinishing()) {
						 if(mPDFView.isFinishedRendering(true)) {
							 renderingFinished();
						 } else {
							 waitForRendering();
						 }
					 }

				 }
			 }, 200);
		 }
	 }
	 
	 /**
	  * Reached only through waitForRendering, after a local document, where every page is present.
	  * The link loader is therefore told that each page from 1 to pageCount is ready.
	  */
	 private void renderingFinished() {
		 
		 if(linkLoader != null){
			 for(int i = 1; i <= pageCount; i++){
				 linkLoader.pageReady(i);
			 }
		 }

		 hideSpinners();
	 }


	 protected void postRenderingComplete() {
	 }

	 /**
	  * Uses the viewer's own current page, without the getCurrentPage mapping.
	  */
	 protected void setCurrentPageTv() {
		 setCurrentPageTv(mPDFView.getCurrentPage());
	 }

	 /**
	  * Works out leftPage, rightPage and centerPage for the page shown. lastPageAlone is true when
	  * pageCount is even. Example with pageCount 12: page 1 gives left 0 and right 1.
	  * Page 4 becomes 5, giving left 4 and right 5. Page 12 sets only left to 12, and rightPage
	  * keeps its earlier value.
	  */
	 private void setPages(int newPage){

		 if(portraitMode) {
			 leftPage = 0;
			 rightPage = 0;
			 centerPage = newPage;
		 }
		 else {
			 centerPage = 0;
		 }

		 boolean lastPageAlone = false;

		 if (pageCount % 2 == 0){
			 lastPageAlone = true;
		 }

		 if (newPage == 1){
			 rightPage = newPage;
			 leftPage = 0;
		 }
		 else if (newPage >= pageCount && lastPageAlone)
		 {
			 leftPage = newPage;
		 }
		 else
		 {
			 if (isEven(newPage))
				 newPage++;

			 leftPage = newPage-1;
			 rightPage =  newPage;
		 }
	 }

	 /**
	  * Builds the page label and tracks a page view when the label text changes; values of 0 or
	  * below are ignored. In a landscape spread without the carousel, with pageCount 12: page 1
	  * gives "1 / 12", page 6 gives "6-7 / 12" and page 12 gives "12 / 12". With pageCount 13,
	  * page 13 is not alone and gives "12-13 / 13". Portrait or carousel shows just the page, as
	  * in "6 / 12".
	  */
	 private void setCurrentPageTv(int newPage){

		 if(newPage > 0){
			 String newValue = "";

			 TextView tvPageNum = (TextView)findViewById(R.id.reader_pagenumber);

			 if(portraitMode == false && !context.getResources().getBoolean(R.bool.carouselLandscape)){

				 boolean lastPageAlone = false;

				 if (pageCount % 2 == 0){
					 lastPageAlone = true;
				 }

				 if (newPage == 1)
				 {
					 newValue = ""+newPage;
				 }
				 else if (newPage >= pageCount && lastPageAlone)
				 {
					 newValue = ""+newPage;
				 }
				 else
				 {
					 if (isEven(newPage))
						 newPage++;

					 newValue =  (newPage-1) +"-"+newPage;
				 }	
			 }else{
				 newValue = ""+newPage;
			 }

			 String newPageText = (newValue + " / "+ pageCount);

			 if (tvPageNum != null){

				 if(oldPageText.equalsIgnoreCase(newPageText) == false){

					 if(application != null && edition != null){
						trackPageChange(newValue);
						 
						 application.trackPage(edition.name, newValue, isDownloaded, edition.date);
					 }

					 tvPageNum.setText(newValue + " / "+ pageCount);
					 oldPageText = newPageText;
				 }else{
					 // When the label text is unchanged it is written again without tracking, so
					 // redrawing the same spread does not count twice.
					 tvPageNum.setText(oldPageText);
				 }

			 }
		 }
	 }

	/**
	 * Overridable so a subclass can change how page views are reported; it is called only when the
	 * label text changes.
	 */
	protected void trackPageChange(String newValue) {
		
		WebTrendsTracker.trackWebTrendsPageNumber(this, "Edition_Name", edition.name, "Paper", "Page_Viewed", newValue);
	}
	 
	 /**
	  * Hides the spinners at once but dismisses the dialog only after 750 ms, through the handler.
	  */
	 private void hideSpinners() {
		 if(centerSpinner != null) {
			 centerSpinner.setVisibility(View.GONE);
		 }

		 if(leftSpinner != null) {
			 leftSpinner.setVisibility(View.GONE);
		 }

		 if(rightSpinner != null) {
			 rightSpinner.setVisibility(View.GONE);
		 }

		 if(progressDialog != null){

			 handler.postDelayed(new Runnable() {

				 @Override
				 public void run() {
					 progressDialog.dismiss();
				 }
			 }	, 750);
		 }

	 }

	 /**
	  * Built lazily once pageCount is known, and destroyed and set to null by closeDoc and
	  * loadSinglePage.
	  */
	 private PS_LinkLoader linkLoader;
	 private PS_AtexLoader atexLoader;

	 /**
	  * Streams the edition from the server. Every page flag starts false, and the viewer reports
	  * each page as it arrives. A failure with a non-zero pnum closes the document and shows a
	  * dialog whose dismissal opens the archive tab; failures with pnum 0 are not acted on. The
	  * URL uses the publication GUID, or the edition's pubguid when no publication was found.
	  */
	 private void loadDynamic() {
		 
		 for(int i = 1; i <= pageCount; i++){
			 downloadFlags.put(i, false);
		 }

		 mPDFView.setDocumentDownloadListener(new PDFViewCtrl.DocumentDownloadListener() {

			 @Override
			 public void onDownloadEvent(int type, int pnum, int pages_downloaded, int page_count, String message) {

				 if(type == PDFViewCtrl.DOWNLOAD_FAILED){

					 if(pnum!=0) {
						 closeDoc();
						 progressDialog.dismiss();
						
						
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setMessage(getResources().getString(R.string.str_the_edition_failed_to_load))
									.setCancelable(false)
									.setNeutralButton(getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
							AlertDialog alert = builder.create();
							alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
								
								@Override
								public void onDismiss(DialogInterface dialog) {
									if(tabHost != null) {
										tabHost.openArchiveTab();
									}
								}
							});
							alert.show();
						
					 }

				 }

				 // a page is ready
				 if(type == PDFViewCtrl.DOWNLOAD_PAGE){

					 // The loaders are created on the first page that arrives, and pageCount is
					 // set by then.
					 if(linkLoader == null){
						 createLinkLoader();
					 }
					 
					 if (atexLoader == null){
						 createAtexLoader();
					 }
					  

					 if (pnum == startingPage){
						 setCurrentPageTv(pnum);
					 }

					 if(progressDialog != null) {
						 // Arrival of the start page ends the wait: after 750 ms the dialog is
						 // dismissed and the postRenderingComplete hook runs, and the viewer jumps
						 // to that page.
						 if (pnum == startingPage){
							 handler.postDelayed(new Runnable() {
								 
								 @Override
								 public void run() {
									 progressDialog.dismiss();
									 postRenderingComplete();
								 }
							 }, 750);
						 }

					 }

					 if(pnum == startingPage){
						 mPDFView.setCurrentPage(startingPage);
					 }

					 // Each arriving page is flagged and passed to both loaders, including pages
					 // that come in after the start page.
					 downloadFlags.put(pnum, true);

					 if(linkLoader != null){
						 linkLoader.pageReady(pnum);
					 }
					 
					 
					 if(atexLoader != null){
						 atexLoader.pageDownloaded(pnum);
					 }

				 }

			 }
		 });

		 String pubGuid = (publication == null? edition.pubguid : publication.guid);
		 String url = application.getFullPDFLocation(pubGuid, edition.editionguid);
		 Log.d("ReaderPdf", "PDF url: " + url);
		 openURL(url);


	 }

	 /**
	  * Opens the URL in the viewer with a cache file. That file is a shared cache.pdf unless
	  * ps_use_cache is "true", in which case it is named after the edition GUID, for example
	  * cacheDir/g.pdf for GUID g. An exception from openURL shows its message in a centred toast.
	  * Offline, Retry calls openURL again, and Cancel sets editionFlag, so the next resume
	  * reloads, then goes back.
	  */
	 protected void openURL(final String url) {
		 if(application.isNetworkAvailable()) {
			 try {

				 String use_cache = getResources().getString(R.string.ps_use_cache);

				 String cacheFileName = context.getCacheDir() + "/cache.pdf";

				 if (use_cache.equalsIgnoreCase("true"))
					 cacheFileName = context.getCacheDir() + "/" + edition.editionguid + ".pdf";

				 mPDFView.openURL(url, cacheFileName, "", null);
			 }
			 catch (Exception e) {
				 Toast t = Toast.makeText(mPDFView.getContext(), e.getMessage(), Toast.LENGTH_LONG);
				 t.setGravity(Gravity.CENTER, 0, 0);
				 t.show();
			 }


		 } else {
			 AlertDialog.Builder builder = new AlertDialog.Builder(context);
			 builder.setMessage(getResources().getString(R.string.str_no_network_available))
			 .setCancelable(false)
			 .setPositiveButton(getResources().getString(R.string.str_retry), new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int id) {
					 dialog.cancel();
					 openURL(url);
				 }
			 })
			 .setNegativeButton(getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int id) {
					 progressDialog.dismiss();
					 editionFlag = true;
					 dialog.cancel();
					 goBackToActivity();
				 }
			 });
			 AlertDialog alert = builder.create();
			 alert.show();
		 }
	 }
	 
	 /**
	  * Requires a tab host parent; goBack is called on it.
	  */
	 protected void goBackToActivity() {
		 
		 PS_TabHostActivity tabHostActivity = (PS_TabHostActivity) getParent();
		 tabHostActivity.goBack();
	 }

	 /**
	  * Idempotent: a loader that already exists is kept.
	  */
	 protected void createLinkLoader(){

		 if(linkLoader == null){
			 linkLoader = new PS_LinkLoader(context, editionGuid, mPDFView, pageCount);
		 }

	 }
	 
	 /**
	  * Creates the loader only when ps_use_atex is true; otherwise atexLoader stays null and every
	  * atex call is skipped.
	  */
	 protected void createAtexLoader(){
		 
		 if(getResources().getBoolean(R.bool.ps_use_atex)){

			 if(atexLoader == null){
				 atexLoader = new PS_AtexLoader(context, edition, mPDFView, pageCount);
			 }

		 }
	 }

	 /**
	  * Dismisses the dialog, shows a toast and opens the archive tab when a tab host is present.
	  */
	 protected void errorLoading() {
		 progressDialog.dismiss();
		 Toast.makeText(context, "Error loading PDF", Toast.LENGTH_LONG).show();
		 if(tabHost != null){
			 tabHost.openArchiveTab();
		 }

	 }

	 /**
	  * For positive numbers, returns true exactly when x is even; 1 gives false and 4 gives true.
	  */
	 private static boolean isEven(int x) {
		 return (x%2 != 1);
	 }

	 // ================= RELAUNCH
	 protected void reboot(int startingPage) {
		 finish();
	 }

	 // =============== UI METHODS
	 public void backClick(View v)
	 {
		 if(getParent() != null)
			 getParent().onBackPressed();
		 else
			 onBackPressed();
	 }

	 @Override
	 protected void onPause() {
		 super.onPause();
		 // The viewer and the ad are paused together and resumed together in onResume.
		 if(mPDFView != null)
			 mPDFView.pause();
		 if (adBanner != null)
			 adBanner.pause();
	 }



	 @Override
	 protected void onResume() {
		 super.onResume();

		 // After process loss the application can be uninitialised, so the activity finishes
		 // instead of using missing data.
		 if(application != null && !application.isInitialized) {
			 finish();
		 } else {

			 Log.e("ReaderState", "onResume: "+mPDFView+" & editionFlag: "+editionFlag);
			 getWindow().setSoftInputMode(
					 WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			 // The viewer is resumed before any reload so that closeDoc and start work on a
			 // running view.
			 if(mPDFView != null){
				 System.gc();
				 mPDFView.resume();
			 }
			 // Order matters: the label is reset, the GUIDs are read from the newly selected
			 // edition, the old document and loaders are closed, and then start runs the access
			 // check and load.
			 if (editionFlag){
				 editionFlag = false;
				 resetText();
				 getGUIDS();
				 closeDoc();
				 start();
			 }
			 if (adBanner != null)
				 adBanner.resume();
		 }
	 }

	 /**
	  * Shows a placeholder label until the next page event writes the real one.
	  */
	 protected void resetText() {
		 ((TextView)findViewById(R.id.reader_pagenumber)).setText(".../...");
	 }

	 
	 /**
	  * The loaders are destroyed before the viewer closes its document, since both were built on
	  * that view. downloadFlags is not cleared here; loadDynamic or doStart writes it again for
	  * pages 1 to pageCount.
	  */
	 protected void closeDoc() {
		 
		 
		 if(linkLoader != null){
			 linkLoader.destroy();
			 linkLoader = null;
		 }
		 
		if(atexLoader != null){
			atexLoader.destroy();
			atexLoader = null;
		}
		 
		 if(mPDFView != null)
			 mPDFView.closeDoc();
		 
			pages.clear();
			pageQueue.clear();
	 }

	 @Override
	 public void onLowMemory() {
		 super.onLowMemory();

		 // Asks the viewer to free what it can when the system reports low memory.
		 if(mPDFView != null) {
			 mPDFView.purgeMemory();
		 }

	 }

	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
		 super.onConfigurationChanged(newConfig);

		 // Acts only on a real orientation change with a viewer present. It then resets the zoom
		 // baseline and reshows and reloads the banner for the new orientation.
		 if (currentOrientation != newConfig.orientation && mPDFView != null){
			 setOrientation(newConfig.orientation);
			 currentOrientation = newConfig.orientation;

			 firstScale = false;
			 showHideDFP(false, newConfig.orientation);
			 loadAdUnit(newConfig.orientation);
		 }

	 }

	 /**
	  * Landscape clears portraitMode and picks the presentation mode from carouselLandscape.
	  * Portrait sets portraitMode, clears singlePageMode and reapplies the sliding speed. Other
	  * orientation values change neither mode. The label is refreshed afterwards, and a current
	  * page of 0 or below leaves it untouched.
	  */
	 private void setOrientation(int orientation) {
		 if (mPDFView != null){
			 if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

				 portraitMode = false;

				 if(context.getResources().getBoolean(R.bool.carouselLandscape)){
					 mPDFView.setPagePresentationMode(1);
				 }else{
					 mPDFView.setPagePresentationMode(5);
				 }

				 mPDFView.setPageViewMode(0) ;
			 }
			 else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				 portraitMode = true;
				 singlePageMode = false;
				 mPDFView.setPagePresentationMode(1);
				 mPDFView.setPageViewMode(0) ;
				 mPDFView.setBuiltInPageSlidingSpeed(5000, 200);

			 }

			 setCurrentPageTv(mPDFView.getCurrentPage());
		 } 
	 }

	 public void quit(View v){
		 finish();
	 }

	 /**
	  * Each navigation button sets the forced flag, so the page event that follows updates the
	  * label and the ad even if its state is not 1. readerReversed swaps each direction.
	  */
	 public   void goFirst(View v)
	 {
		 pageChange = true;

		 if(readerReversed){
			 mPDFView.gotoLastPage();
		 }else{
			 mPDFView.gotoFirstPage();
		 }

	 }

	 public void goBack(View v)
	 {
		 pageChange = true;

		 if(readerReversed){
			 mPDFView.gotoNextPage();
		 }else{
			 mPDFView.gotoPreviousPage();
		 }
	 }

	 public void goNext(View v)
	 {
		 pageChange = true;

		 if(readerReversed){
			 mPDFView.gotoPreviousPage();
		 }else{
			 mPDFView.gotoNextPage();
		 }
	 }

	 public   void goLast(View v)
	 {
		 pageChange = true;

		 if(readerReversed){
			 mPDFView.gotoFirstPage();
		 }else{
			 mPDFView.gotoLastPage();
		 }
	 }

	 /**
	  * Long-clicking the button opens the context menu registered in registerButton.
	  */
	 public void openMenu(View v) {
		 v.performLongClick();
	 }


	 /**
	  * portraitMode is set by setOrientation and read by getCurrentPage, setPages and the label.
	  * singlePageMode controls whether atex is told about the previous page.
	  */
	 boolean portraitMode = false;
	 boolean singlePageMode = false;

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 return super.onOptionsItemSelected(item);
	 }


	 /**
	  * When true, the next pageChange call runs both the ad update and the page update regardless
	  * of state, then clears it.
	  */
	 protected boolean pageChange = false;

	 /**
	  * The chosen page comes back in onActivityResult as the pnum extra and is passed to goToPage.
	  */
	 public void openPagesDialog(View v){
		 Intent pagesDialogIntent =  new Intent(context, PS_PagesDialog.class);
		 pagesDialogIntent.putExtra("eid", editionGuid);
		 pagesDialogIntent.putExtra("pageCount", pageCount);
		 startActivityForResult(pagesDialogIntent, PS_PagesDialog.PAGES_RESULT_CODE);
	 }

	 public void openPageNumberDialog(View v){
		 Intent pageNumDialogIntent =  new Intent(context, PS_PageNumberDialog.class);
		 pageNumDialogIntent.putExtra("pageCount", pageCount);
		 startActivityForResult(pageNumDialogIntent, PS_PageNumberDialog.RESULT_CODE);	
	 }

	 /**
	  * Saves the page on screen under the key edition GUID, underscore and page number; for
	  * example page 3 of edition abc is saved as abc_3. A PDFNetException is only printed.
	  */
	 protected void savePage(){
		 int pageNum = mPDFView.getCurrentPage();
		 try {
			 application.getDownloadManager().savePage(mPDFView.getDoc().getPage(pageNum), edition.editionguid + "_" + pageNum, edition.editionguid, edition.pubguid, pageNum, edition.name);
		 } catch (PDFNetException e) {
			 e.printStackTrace();
		 }
	 }

	 /**
	  * The share data is built before the item is checked, so edition and the viewer must exist
	  * even for items that do not share. Save edition, save page and pages work offline, and the
	  * share item itself does nothing. Every other item needs a network, and offline it shows a
	  * toast whose text depends on whether search was chosen. The method always returns true.
	  */
	 @Override
	 public boolean onMenuItemSelected(int featureId, MenuItem item) {

		 String appName =  application.getPubName(publication);
		 
		 if(appName == null){
			 appName = edition.pubName;
		 }
		 
		 String description = application.getShareText(edition.name);
		 String link =  PS_Sollario.generateShareUrl(editionGuid, mPDFView.getCurrentPage());
		 String emailBody = "<p>"+application.getGetEmailBody(appName, edition.name, link) + "</p>";
		 String thumb =  "http://images.example/get_image.aspx?h=200&eid=" + editionGuid;

		 int itemId = item.getItemId();
		 if (itemId == R.id.ps_menu_item_save_edition) {
			 application.getDownloadManager().downloadEdition(edition, context);
		 }
		 else if (itemId == R.id.ps_menu_item_save_page)  {
			 savePage();
		 }
		 else if (itemId == R.id.ps_menu_item_pages)  {
			 openPagesDialog(null);
		 }
		 else if (itemId == R.id.ps_menu_item_share) {
		 }
		 else if (application.isNetworkAvailable())
		 {
			 if (itemId == R.id.ps_menu_item_share_facebook) {

				 application.trackFacebookShare(publicationGuid, editionGuid, mPDFView.getCurrentPage());

				 // The Facebook wrapper is created on first use unless onCreate already built one
				 // while restoring state.
				 if (facebookWrapper == null){
					 facebookWrapper = new FacebookWrapper(application.getFacebookAPIKey());
				 }

				 String caption = getString(R.string.app_name) + " Android App";

				 // Kindle devices get the Amazon caption
				 if (application.isKindle()) {
					 caption = getString(R.string.app_name) + " Amazon App";
				 }

				 facebookWrapper.share(context, link, thumb, description, caption);
			 }
			 else if (itemId == R.id.ps_menu_item_share_email){

				 application.trackEmailShare(publicationGuid, editionGuid, mPDFView.getCurrentPage());
				 try {
					 // The HTML body is sent with a sign-off paragraph, and the message/rfc822
					 // type limits the chooser to mail apps. When no app handles the intent,
					 // startActivity throws and the catch shows the no-email-client toast.
					 final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					 emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, description);
					 if (application.isKindle()){
					   emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailBody + Html.fromHtml("<p>" + context.getString(R.string.SentByAppAmazon) + "</p>")));
					 }
					 else {
						 emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailBody + Html.fromHtml("<p>" + context.getString(R.string.SentByApp) + "</p>")));
					 }
			         emailIntent.setType("message/rfc822");
					 context.startActivity(emailIntent);
				 } catch(Exception e) {
					 e.printStackTrace();
					 Toast.makeText(context, getResources().getString(R.string.str_no_email_client_found), Toast.LENGTH_SHORT).show();
				 }
			 }
			 else if (itemId == R.id.ps_menu_item_share_twitter) {
				 // The link is shortened asynchronously, and tracking and posting happen in the
				 // callback with the shortened URL. override_twitter_size set to "true" passes
				 // false as the wrapper's flag; otherwise the flag is true only on non-tablet
				 // devices.
				 new BitLy().execute(new ArrayList<Object>(java.util.Arrays.asList(new com.sollario.jp.homescreen.components.BitlyListener() {

					 @Override
					 public void finished(String url) {
			              
							 application.trackTwitterShare(publicationGuid, editionGuid, mPDFView.getCurrentPage());

							 String post = application.getTwitterShareText(url, edition.name);
							 TwitterWrapper twitter;
							 
							 String twitterOverride = getString(R.string.override_twitter_size);
							 
							 if (twitterOverride.equalsIgnoreCase("true")){
								 twitter = new TwitterWrapper(context, false, application.getTwitterAPIKey(),application.getTwitterAPISecret());
							 }
							 else{
								 twitter = new TwitterWrapper(context, !application.isTab ? true : false, application.getTwitterAPIKey(),application.getTwitterAPISecret());
							 }
							 twitter.post(context, post);      
						 
					 }
				 }, context, link)));
			 }
			 else if (itemId == R.id.ps_menu_item_search) {
				 openSearch(null);
			 }

		 }
		 else
		 {
			 Toast.makeText(this, item.getItemId() == R.id.ps_menu_item_search ? "Connection error: An internet connection is required to search this page." : 
				 "No Internet: You can only read saved articles and downloads offline." , Toast.LENGTH_LONG).show();
		 }

		 return true;
	 }	 

	 /**
	  * Builds the menu from ps_menu each time. The Facebook item is hidden when its key is empty,
	  * the Twitter item when either Twitter value is empty, and the save item is removed for a
	  * single saved page.
	  */
	 @Override
	 public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		 super.onCreateContextMenu(menu, v, menuInfo);
		 MenuInflater inflater = getMenuInflater();
		 inflater.inflate(R.menu.ps_menu, menu);

		 if(appSettings.facebookApiKey.equals("")){
			 menu.findItem(R.id.ps_menu_item_share_facebook).setVisible(false);
		 }

		 if(appSettings.SHKTwitterConsumerKey.equals("") || appSettings.SHKTwitterSecret.equals("")){
			 menu.findItem(R.id.ps_menu_item_share_twitter).setVisible(false);
		 }

		 if(savedPageMode) {
			 menu.removeItem(R.id.ps_menu_item_save);
		 }

	 }

	 @Override
	 public boolean onPrepareOptionsMenu(Menu menu) {

		 // The options-menu key is redirected to the context menu by long-clicking the menu
		 // button.
		 if(menuButton != null){
			 menuButton.performLongClick();
		 }
		 return super.onPrepareOptionsMenu(menu);
	 }



	 /**
	  * Opens search with the typed term already filled in; openSearch below opens it without a
	  * term. Both return a result under SEARCH_RESULT_CODE.
	  */
	 protected void openSearchStr(String term) {
		 Intent searchIntent =  new Intent(context, PS_SearchBox.class);
		 searchIntent.putExtra("eid", editionGuid);
		 searchIntent.putExtra("term", term);
		 searchIntent.putExtra("editionName", edition.name);
		 startActivityForResult(searchIntent, PS_SearchBox.SEARCH_RESULT_CODE);
	 }

	 public void openSearch(View v) {
		 Intent searchIntent =  new Intent(context, PS_SearchBox.class);
		 searchIntent.putExtra("eid", editionGuid);
		 searchIntent.putExtra("editionName", edition.name);
		 startActivityForResult(searchIntent, PS_SearchBox.SEARCH_RESULT_CODE);
	 }

	 @Override
	 public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);


		 // A hit in the same edition jumps to its page. A hit in another edition makes that
		 // edition the selected one, passes pnum to getGUIDS so it becomes startingPage, and
		 // reloads. getInt gives 0 when pnum is missing.
		 if (requestCode == PS_SearchBox.SEARCH_RESULT_CODE){

			 if(data != null){
				 Bundle extras = data.getExtras();
				 if (extras != null){
					 String eguid = extras.getString("eid");
					 int pnum = extras.getInt("pnum");
					 if (editionGuid.equals(eguid)){
						 goToPage(pnum);
					 }
					 else {

						 PS_Edition newEdition = application.getEdition(publicationGuid, eguid);
						 if(newEdition != null){
							 application.setSelectedEdition(newEdition);
							 resetText();
							 getGUIDS(pnum);
							 reload();
						 }else{
							 Toast.makeText(context, "Could not load edition", Toast.LENGTH_SHORT).show();
						 }


					 }
				 }
			 }

		 }
		 else if (requestCode == PS_PagesDialog.PAGES_RESULT_CODE){

			 if(data != null){
				 Bundle extras = data.getExtras();
				 if (extras != null){
					 int pnum = extras.getInt("pnum");
					 goToPage(pnum);
				 }
			 }
		 }

		 else if (requestCode == PS_PageNumberDialog.RESULT_CODE) {

			 if(data != null){
				 Bundle extras = data.getExtras();
				 if (extras != null){
					 int pnum = extras.getInt("pnum");
					 goToPage(pnum);
				 }
			 }

		 }
		 else {
			 // Any other request code is handed to the Facebook wrapper, when one exists, to
			 // finish its login or share flow.
			 if (facebookWrapper != null)  
			      facebookWrapper.onComplete(this, requestCode, resultCode, data);  
		 }
	 }

	 /**
	  * Sets the forced flag before jumping, so the resulting page event updates the label and the
	  * ad.
	  */
	 protected void goToPage(int pnum) {

		 pageChange = true;

		 mPDFView.setCurrentPage(pnum);
	 }

	 @Override
	 public boolean onSearchRequested() {
		 openSearch(null);
		 return super.onSearchRequested();
	 }


	 @Override
	 protected void onDestroy() {

		 // The banner is detached and destroyed before super.onDestroy. The viewer is destroyed
		 // after it, and PDFNet.terminate runs last, once no view uses the library.
		 if (bannerPanel != null &&
				 adBanner != null) {
			 bannerPanel.removeView(adBanner);
			 adBanner.removeAllViews();
			 adBanner.destroy();
		}

		 super.onDestroy();

		 if (mPDFView != null) {
			 mPDFView.destroy();
			 mPDFView = null;
			 System.gc();
		 }


		 // Starts the cache cleaner with the application context, since this activity is going
		 // away.
		 new PS_CacheCleaner(this.getApplicationContext()).execute();

		 context = null;
		 application = null;

		 PDFNet.terminate();

	 }


	 public interface RenderFinishedListener
	 {
		 public void finished();
	 }

	 @Override
	 public void onBackPressed() {
		 // Back is passed to the tab host parent when there is one, so it can handle tab
		 // navigation.
		 if(this.getParent() != null) {
			 this.getParent().onBackPressed();
		 } else {
			 super.onBackPressed();
		 }
	 }
	 
	 @Override
	 public void onSaveInstanceState(Bundle outState) {
		 super.onSaveInstanceState(outState);
		 // Saves the Facebook session so onCreate can restore it after recreation.
		 if(facebookWrapper != null)
			 facebookWrapper.saveInstanceState(outState);
	 }
}

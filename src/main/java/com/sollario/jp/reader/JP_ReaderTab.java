/*
 * Customises the framework's PDF reader tab for this app. initialize fetches the application and
 * its JSON settings, creates an analytics tagging request when a boolean resource enables it,
 * tints the toolbar and finds the layout's progress bar; the later methods read these fields, so
 * initialize must run first. openURL downloads an edition into a cache file or, when offline,
 * reopens a cached copy. The menu, search and pages screens are started with
 * startActivityForResult, and onActivityResult sends their results on by request code. Page views
 * and downloads are reported to the tagging service only when the request exists.
 */
package com.sollario.jp.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.android.reader.framework.activities.tabs.reader.PS_Reader;
import com.sollario.android.reader.framework.activities.tabs.reader.dialogs.pagenumber.PS_PageNumberDialog;
import com.sollario.android.reader.framework.activities.tabs.reader.dialogs.pages.PS_PagesDialog;
import com.sollario.android.reader.framework.activities.tabs.reader.dialogs.search.PS_SearchBox;
import com.sollario.android.reader.framework.core.PS_Sollario;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.jp.JP_Application;
import com.sollario.jp.components.ConstantData;
import com.sollario.jp.coremetrics.TaggingHttpClient;
import com.sollario.jp.coremetrics.TaggingRequest;
import com.sollario.jp.json.JSONValues;
import com.sollario.jp.reader.dialogs.JP_MenuDialog;
import com.sollario.jp.reader.dialogs.JP_PagesDialog;
import com.sollario.jp.reader.dialogs.search.JP_SearchDialog;
import com.sollario.jpbase.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;

public class JP_ReaderTab extends PS_Reader {
	
	/**
	 * Progress bar from the layout, separate from the inherited progressDialog that openURL and
	 * refreshPaper show and dismiss.
	 */
	private ProgressBar mProgressDialog;
	protected JP_Application application;
	protected JSONValues values;
	/**
	 * Stays null when the tagging resource flag is false, and every tracking method checks for
	 * null, so tracking then does nothing.
	 */
	private TaggingRequest request;
	/**
	 * Request code 89 marks menu results in onActivityResult and must differ from the framework
	 * codes tested there.
	 */
	private int MENU_DIALOG = 89;
    @Override
	protected void initialize(){
		
		super.initialize();
		// application and values must be set before adjustHeaderColours, which reads
		// values.hexColour.
		application = (JP_Application)getApplication();
		values = application.getJsonVals();
		//Coremetrics Calls 
        if (getResources().getBoolean(R.bool.jp_use_coremetrics)) {
            request = TaggingHttpClient.getInstance().createRequest();
        }
        adjustHeaderColours();
        mProgressDialog = (ProgressBar)findViewById(R.id.reader_progress);

	}

    @Override
    protected void checkReaderPermission(){
        // Starts the reader at once through doStart, with no permission step of its own.
        doStart();

    }

	@Override
	protected void docLoaded(){
		
		hideSpinners();
		setCurrentPageTv();

	}

    @Override
    protected void showSpinners() {
        // Visibility changes only when needed; isShown is also false while an ancestor view is
        // hidden.
        if (mProgressDialog != null && !mProgressDialog.isShown()) {
            mProgressDialog.setVisibility(View.VISIBLE);
        }
    }

    private void hideSpinners(){
        if (mProgressDialog != null && mProgressDialog.isShown()){
            mProgressDialog.setVisibility(View.GONE);
        }
    }

    @Override
	protected void openURL(final String url){
		
		// The resource is compared to "true" ignoring case; any other value keeps every edition in
		// the one cache.pdf. For example, with "True" and editionguid "abc" the file is the cache
		// directory plus "/abc.pdf".
		String use_cache = getResources().getString(R.string.ps_use_cache);
		String cacheFileName = context.getCacheDir() + "/cache.pdf";
		if (use_cache.equalsIgnoreCase("true")){
			cacheFileName = context.getCacheDir()+ "/" + edition.editionguid+".pdf";
		}
		
		if(application.isNetworkAvailable()){				

			try {
				// Any failure while opening is shown to the user as a long, centred toast with the
				// exception message.
				mPDFView.openURL(url,cacheFileName, "", null);
			} catch (Exception e) {	
				
				Toast t = Toast.makeText(mPDFView.getContext(), e.getMessage(), Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
		}else{		

			// No download will start offline, so the inherited progress dialog is dismissed before
			// the cache check or the prompt.
			if (progressDialog != null){
				progressDialog.dismiss();
			}
			// Without a network only a previously cached file of this edition can be shown; the
			// shared cache.pdf may hold another edition, so without ps_use_cache, or when the
			// file is missing, the user gets the retry prompt instead.
			File f = new File(cacheFileName);
			if (f.exists() && use_cache.equalsIgnoreCase("true")){
		
				try {
					mPDFView.setDoc(new PDFDoc(cacheFileName));
				} catch (PDFNetException e) {
					Toast t = Toast.makeText(mPDFView.getContext(), e.getMessage(), Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				
		    	builder.setMessage(getResources().getString(R.string.str_no_network_available))
		    	       .setCancelable(false)
		    	       .setPositiveButton(getResources().getString(R.string.str_retry), new DialogInterface.OnClickListener() {
		    	           // Retry shows the progress dialog again and calls openURL with the same
		    	           // url, so the network check runs afresh.
		    	           public void onClick(final DialogInterface dialog, final int id) {
		    	        	   dialog.cancel();
		    	        	   progressDialog.show();
		    	        	   openURL(url);
		    	           }})
		    	        .setNegativeButton(getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
		    	            // OK closes both dialogs and leaves no document loaded.
		    	            public void onClick(final DialogInterface dialog, final int id) {
		    	                progressDialog.dismiss();
		    	                dialog.cancel();
		    	            }
		    	        });
		    		    	AlertDialog alert = builder.create();
		    		    	alert.show();
			}
		}
	}
	
	protected void adjustHeaderColours(){
		 LinearLayout header = (LinearLayout) findViewById(R.id.reader_toolbar);
		 // Builds a top-to-bottom gradient from the configured colour to a darker shade made by
		 // ConstantData.darkenColor with factor 0.8; Color.parseColor throws
		 // IllegalArgumentException if hexColour is not a valid colour string.
		 int[] colorsNormal = {Color.parseColor(values.hexColour), ConstantData.darkenColor(context,values.hexColour, 0.8,false)};
		 final GradientDrawable headerBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsNormal);
		 header.setBackgroundDrawable(headerBG);
	}
    /**
     * Overridden with an empty body, so this tab registers nothing when the base calls it.
     */
    @Override
	protected void registerButton(){
    	
    }
    @Override
	protected void trackPageChange(String newValue){
		//Call to Coremetrics for tracking
    	String title=edition.name;
    	// The category is the Kindle value when isAmazon is true and the Google value otherwise.
    	String platCat = application.getJsonVals().coremetricsPaperCategoryGoogle;
    	if (application.isAmazon()){
    		platCat = application.getJsonVals().coremetricsPaperCategoryKindle;
    	}
    	if (request != null) {
    		// The page view ID joins site ID, "PDF", the encoded title and the new value with "|";
    		// for site "S", title "Daily News" and value "3" it is "S|PDF|Daily%20News|3".
    		request.firePageview(application.getJsonVals().coremetricsSiteID + "|PDF|" + encodeCoremetrics(title) + "|" +  newValue, platCat, application.getCoreMetricsDeviceID());	
        }
    }
    private String encodeCoremetrics(String string) {
    	try {
        	// URLEncoder turns spaces into "+", which are then replaced by "%20"; if encoding
        	// throws, the string is returned unchanged.
        	string = URLEncoder.encode(string, "utf-8").replace("+","%20");
		} catch (UnsupportedEncodingException exception) {
			exception.printStackTrace();
		}
    	return string;
    }
    
    
    @Override
    public void openMenu(final View v){
        // The menu is its own activity; its choice returns through onActivityResult under
        // MENU_DIALOG.
        Intent newIntent = new Intent(this,JP_MenuDialog.class);		
        startActivityForResult(newIntent, MENU_DIALOG);
    }
	
    @Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data){

        // A search hit is handled by PS_Reader, which opens a hit of another edition in that
        // edition; pages and page-number results jump to the returned "pnum"; a missing intent or
        // missing extras leaves the page unchanged, and an absent "pnum" reads as 0.
        if (requestCode == PS_SearchBox.SEARCH_RESULT_CODE){
            super.onActivityResult(requestCode, resultCode, data);
        }else if (requestCode == PS_PagesDialog.PAGES_RESULT_CODE){
            if(data != null){
                Bundle extras = data.getExtras();
                if (extras != null){
                    int pnum = extras.getInt("pnum");
                    goToPage(pnum);
                }
            }
        }else if (requestCode == PS_PageNumberDialog.RESULT_CODE){
            if(data != null){
                Bundle extras = data.getExtras();
                if (extras != null){
                    int pnum = extras.getInt("pnum");
                    goToPage(pnum);
                }
            }
        }else if (requestCode==MENU_DIALOG && resultCode==RESULT_OK){

            // A missing "position" extra reads as -1 and is only logged; 0 saves the page, opens
            // the downloads tab at pages and tracks a page download, 1 downloads the whole edition
            // and tracks it, 2 opens the pages dialog, 3 opens search, and any higher value is
            // ignored.
            int pos = data.getIntExtra("position",-1);
            if (pos >-1){
                Log.d("Wren", "Pos "+pos);
                if (pos==0){
                    mPDFView.getCurrentPage();
                    // The page is saved before switching tabs.
                    savePage();

                    application.getTabActivity().openDownloadsTabToPages();

                    trackDownload(true);
                }else if (pos==1){
                    application.getDownloadManager().downloadEdition(edition, context);
                    application.getTabActivity().openDownloadsTab();
                    trackDownload(false);
                }else if (pos==2){
                    // A null view is passed, since openPagesDialog and openSearch in this class do
                    // not read their view argument.
                    openPagesDialog(null);
                }else if (pos==3){
                    openSearch(null);
                }
            }else{
                Log.d("Wren", "Not set");
            }


        }
	}
	@Override
	protected void setTextListener(){
		EditText et = (EditText)findViewById(R.id.ps_reader_search_box);
        if (et!=null) {
            et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                    // true is returned only when a search is launched, marking the action
                    // consumed; empty text just hides the keyboard and returns false so the event
                    // goes on.
                    boolean r = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                        if (v.getText().toString().equals("")) {
                            Log.d("Wren", "Nothign typed");
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                        } else {
                            openSearchStr(v.getText().toString());
                            r = true;
                        }
                    }
                    return r;
                }
            });
            // Adds the clear button and its text watcher to the same box.
            setAdditionalSearchActions(et);
        }
	}

    @Override
    protected void setAdditionalSearchActions(final EditText et){

        ImageButton deleteSearch = (ImageButton)findViewById(R.id.ps_reader_search_delbutton);
        // The clear button starts hidden; the text watcher shows it once text is typed.
        deleteSearch.setVisibility(View.INVISIBLE);
        deleteSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                et.setText("");

            }
        });

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Emptying the box, by the clear button or by deleting, also hides the keyboard
                // and the clear button; any other length makes the button visible.
                if (s.length() == 0){
                    //remove clear button
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

                    if (deleteSearch.isShown() ){
                        deleteSearch.setVisibility(View.INVISIBLE);
                    }
                }else{
                    if (!deleteSearch.isShown()) {
                        deleteSearch.setVisibility(View.VISIBLE);
                    }
                }
            }
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });
    }

    @Override
    public void openSearch(final View v) {
        Intent searchIntent = new Intent(context, JP_SearchDialog.class);
        // The edition GUID goes as "eid"; the result comes back under SEARCH_RESULT_CODE and is
        // handled by the base class.
        searchIntent.putExtra("eid", editionGuid);

        startActivityForResult(searchIntent, PS_SearchBox.SEARCH_RESULT_CODE);

    }
    @Override
    protected void openSearchStr(final String term) {
        Intent searchIntent = new Intent(context, JP_SearchDialog.class);
        searchIntent.putExtra("eid", editionGuid);
        // Same as openSearch, plus the typed term, so the dialog opens with the text from the
        // reader's search box.
        searchIntent.putExtra("term", term);

        startActivityForResult(searchIntent, PS_SearchBox.SEARCH_RESULT_CODE);

    }
    @Override
    public void openPagesDialog (final View v){

        Intent pagesDialogIntent = new Intent(context, JP_PagesDialog.class);
        pagesDialogIntent.putExtra("eid", editionGuid);
        // The page count lets the dialog list the pages; a chosen page comes back as "pnum" under
        // PAGES_RESULT_CODE.
        pagesDialogIntent.putExtra("pageCount", pageCount);

        startActivityForResult(pagesDialogIntent, PS_PagesDialog.PAGES_RESULT_CODE);


    }
    @Override
    public void openArchive(final View v){

        //Archive not used
    }

    public void refreshPaper(final View v){

        // The selected publication is reset to the first before refreshing, and this holds even
        // when offline.
        application.selectedPublication = 0;

        if (application.isNetworkAvailable()) {
            
            progressDialog.show();

            // The listener is called when the refresh ends: finished compares the latest edition's
            // GUID with the one shown, cancelled reports a failure, and both dismiss the progress
            // dialog.
            application.refreshPublicationXml(new PS_Sollario.GenericListener() {
                @Override
                public void finished() {

                    progressDialog.dismiss();
                    PS_Edition ed = application.getLatestEdition();
                    // With no latest edition the reader stays as it is, with no message.
                    if (ed == null) {
                        return;
                    }
                    Log.d("Wren","GUID "+ed.editionguid);
                    if (!ed.editionguid.equals(editionGuid)) {
                        if (ed != null) {

                            // A newer edition becomes the selected one, then the page text is
                            // reset and the GUIDs and document are reloaded in that order.
                            application.setSelectedEdition(ed);
                            resetText();
                            getGUIDS(0);
                            reload();
                        }
                    } else {
                        // A matching GUID means the reader already shows the latest edition.
                        Toast.makeText(context, getString(R.string.ed_uptodate), Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void cancelled() {
                    progressDialog.dismiss();
                    Toast.makeText(context, getString(R.string.ed_refresh_failed), Toast.LENGTH_SHORT).show();
                }

            });


        }else{
            Toast.makeText(context, getString(R.string.ed_refresh_offline), Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Both cases send the same conversion event with fixed "2", "Digital Edition" and "0"
	 * arguments; only the label after the site ID differs.
	 */
	protected void trackDownload(boolean isPageDownload){
		if (isPageDownload){
			if (request != null) {
	    		request.fireConversionEvent(values.coremetricsSiteID + "|Download Page", "2", "Digital Edition", "0", application.getCoreMetricsDeviceID());
	    	}
		}else{
			if (request != null) {
				request.fireConversionEvent(values.coremetricsSiteID + "|Download Edition", "2", "Digital Edition", "0", application.getCoreMetricsDeviceID());
			}
		}
		
	}

    @Override
    protected void getGUIDS(){

        super.getGUIDS();
        // Runs the base method first, then logs the current edition's name.
        Log.d("Wren"," "+edition.name);
    }

    @Override
    protected void resetText(){
        TextView eName = (TextView)findViewById(R.id.reader_pagenumber);
        // Placeholder text in the page-number view while a new edition loads.
        eName.setText(".../...");
    }

}

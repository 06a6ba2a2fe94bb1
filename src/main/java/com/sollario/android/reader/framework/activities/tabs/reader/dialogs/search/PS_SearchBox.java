/*
 * Runs a search screen that sends a term to a remote search service, scoped to one edition or to
 * the whole publication, and hands the chosen hit back to the calling activity. onCreate takes the
 * edition from intent extras, or from the first configured publication when there are no extras.
 * It then wires the radio group and the keyboard search action, and may run a search straight away
 * with a given or saved term. search builds the request URL, fetches it with a progress dialog,
 * parses the XML, fills or refreshes the list and shows either the list or an empty view. The term
 * and scope are kept on the shared PS_Application so a later opening can restore them.
 */
package com.sollario.android.reader.framework.activities.tabs.reader.dialogs.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.download.PS_HttpRetriever;
import com.sollario.utils.WebTrendsTracker;
import com.sollario.android.reader.framework.xml.PS_XmlParser;
import com.sollario.android.reader.framework.xml.searchresults.PS_SearchResult;
import com.sollario.android.reader.framework.xml.searchresults.PS_SearchResults;

public class PS_SearchBox extends Activity {
	public interface SearchClickListener {
		public void click (String eid, int pnum);
	}
	
	protected RadioGroup rg;
	protected static String searchService = "http://search.reader-service.example/android.aspx";
	
	/**
	 * Passed to setResult as the result code, together with "eid" and "pnum" extras, when a hit is
	 * picked.
	 */
	public static int SEARCH_RESULT_CODE = 1986;
	
	protected String editionGuid;
	protected String editionName;
	protected PS_Application application;

	protected void setUpActivity()
	{
		// Must run before setContentView adds content to the window, which is why setUpActivity is
		// called ahead of super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ps_search_box);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setUpActivity();
		super.onCreate(savedInstanceState);
		
		application = (PS_Application) getApplication();
		
    	// Read before the extras so a term passed in the intent takes precedence over the saved
    	// term in the prepopulate step below.
    	String savedTerm = application.savedSearchTerm;
		String term = null;
		if (this.getIntent().getExtras() != null) {
			editionGuid = this.getIntent().getExtras().getString("eid");
			editionName = this.getIntent().getExtras().getString("editionName");
			term = getIntent().getExtras().getString("term");
		}
		else
		{
			// With no extras at all, the search is scoped to the first publication's latest
			// edition.
			checkAppSettings();
		}
		
		setUpRadioGroup();
		setUpHeaders();

		EditText et = (EditText) findViewById(R.id.ps_search_text);
		et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				
				// Only the keyboard's search action starts a search; other editor actions are left
				// to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(null);
					handled = true;
				}
				return handled;
			}
		});
		
		// Prepopulate
		if (term != null) {
			prepopulateSearch(et, term);
		}
		else if(!savedTerm.isEmpty())
		{
			prepopulateSearch(et, savedTerm);
		}
	}
	
	protected void setUpHeaders()
	{
		TextView titleText = (TextView) this.findViewById(R.id.ps_custom_title);
		titleText.setText(getString(R.string.str_search));
	}
	
	protected void checkAppSettings()
	{
		//Get the first publication from settings
		editionGuid = application.getAppSettingsManager()
				.getAppSettings().publications.get(0).latesteditionguid;
		editionName = application.getAppSettingsManager()
				.getAppSettings().publications.get(0).latestname;
	}
	
	protected void setUpRadioGroup()
	{
		rg = (RadioGroup) findViewById(R.id.rgsearch);
		// Restores the last chosen scope; when it is not archive mode, the layout's default
		// checked button stays.
		if(application.savedSearchArchiveMode)
		{
			rg.check(R.id.rbArchive);
		}
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Switching scope re-runs the search only once a search has been started, so
				// restoring the saved scope above does not start a request.
				if(firstSearch)
				{
					search(null);
				}
			}
		});
	}
	
	private boolean firstSearch;
	protected void prepopulateSearch(final EditText et, String term) {
		// Stops the soft keyboard appearing when the screen opens with a term already filled in.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		et.setText(term);
		search(null);
		
		// Hide keyboard
		et.clearFocus();
		// The keyboard is hidden again after a 500 ms delay, because a request made at once can
		// come before the window holds focus.
		et.postDelayed(new Runnable(){
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			}
		}, 500);
	}
	
	public void close(View v) {
		finish();
	}
	
	public void search(View v) {
		// Set even when the term turns out to be empty, which still lets later scope changes call
		// search.
		firstSearch = true;
		EditText et = (EditText) findViewById(R.id.ps_search_text);
		String term = et.getText().toString();

		// Track it
		trackSearch(term);
		
		if (term.length() > 0) {
			if(isNetworkAvailable(this))
			{
				application.trackSearch(term);
				
				// Hide keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(application.getResources().getString(R.string.str_searching));
				progressDialog.show();
				
				boolean pubMode;
				// Any choice other than rbEdition, such as rbArchive, means a publication-wide
				// search, and that same flag is stored as archive mode.
				if(rg.getCheckedRadioButtonId() == R.id.rbEdition)
				{
					pubMode = false;
				}
				else
				{
					pubMode = true;
				}
				
				saveSearch(term, pubMode);

				// Go do the search
				final PS_HttpRetriever retriever = new PS_HttpRetriever(this, buildSearchUrl(term, editionGuid, pubMode), new PS_HttpRetriever.HttpRetrieverListener() {
					@Override
					public void finished(String xml) {
						// The response can arrive after the screen has closed; in that case the
						// dialog and views are left untouched.
						if(!PS_SearchBox.this.isFinishing())
						{
							progressDialog.dismiss();
							
							// Prepare xml
							PS_XmlParser xmlParser = new PS_XmlParser();
							PS_SearchResults results = xmlParser.parseSearchResultsResponse(xml);
	
							// Populate list
							ListView lv = (ListView) findViewById(R.id.ps_search_results_lv);
							BaseAdapter adapter = (BaseAdapter) lv.getAdapter();
							// The adapter is created on the first result set and only refreshed on
							// later searches, so list state is kept between queries.
							if (adapter == null) {
								adapter = retrieveAdapter(results);
								lv.setAdapter(adapter);
							}
							else {
								((PS_SearchAdapter) adapter).setResults(results.results);
								adapter.notifyDataSetChanged();
							}
							
							lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position,
										long id) {
									openSearchResult(parent, position);
								}
							});
							
							// Show the list, or the empty view when nothing was found
							ViewFlipper flipper = (ViewFlipper) findViewById(R.id.ps_results_flipper);
							// Child 1 of the flipper is the empty-results view, and child 0 is the
							// list.
							if (results.results.size() <= 0) {
								flipper.setDisplayedChild(1);
							}
							else {
								flipper.setDisplayedChild(0);
							}
						}
					}

					@Override
					public void cancelled() {
						// Only the progress dialog is cleared on cancel, so the previous results
						// remain on screen.
						progressDialog.dismiss();
					}
				});
				retriever.execute();
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("No network connection found. Please check your connection or switch to Online Mode")
				       .setCancelable(false)
				       .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
	protected void openSearchResult(AdapterView<?> parent, int position) {
		// The item comes from the adapter attached to the clicked list, so it matches the row
		// shown at that position.
		PS_SearchAdapter thisAdapter = (PS_SearchAdapter) parent.getAdapter();
		PS_SearchResult result = thisAdapter.getItem(position);
		
		//Intent to handle closure
		Intent intent = new Intent();
		intent.putExtra("eid", result.eid);
		intent.putExtra("pnum", result.pnum);
		setResult(SEARCH_RESULT_CODE, intent);
		finish();
	}
	
	/**
	 * Save the search settings chosen by the user
	 * @param archiveMode - If archive mode has been selected as the search.
	 */
	private void saveSearch(String term, boolean archiveMode)
	{
		application.savedSearchArchiveMode = archiveMode;
		// The scope is always saved, but the term is kept only when the saveSearch boolean
		// resource is true.
		if(getResources().getBoolean(R.bool.saveSearch))
		{
			application.savedSearchTerm = term;
		}
	}
	
	protected void trackSearch(String term) {
		String type = "Edition_Name";
		String name = editionName;
		String channel = "Paper";
		String event = "Search_Entered";

		WebTrendsTracker.trackWebTrendsSearch(this, type, name, channel, event, term);
	}
	
	protected static String buildSearchUrl(String term, String eid, boolean publicationSearch) {
		// Only the term is encoded; eid is appended as is. For example, term "red car", eid "abc"
		// and publicationSearch true give searchService +
		// "?q=red%20car&eid=abc&t=p&p=0&rp=0&f=360&s=pa".
		term = Uri.encode(term);
		String url = searchService+"?q="+term+"&eid="+eid;
		if(publicationSearch)
			url +="&t=p";
		else
			url +="&t=e";
		url += "&p=0&rp=0&f=360&s=pa";

		Log.d("Corwin", "" + url);
		return url;
	}
	
	protected BaseAdapter retrieveAdapter(PS_SearchResults results) {
		return new PS_SearchAdapter(results.results, this, (PS_Application) getApplication());
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Rect dialogBounds = new Rect();
		// The decor view's hit rectangle is compared with the touch point, which is in window
		// coordinates, to tell whether the tap landed outside the dialog window.
		getWindow().getDecorView().getHitRect(dialogBounds);

		if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
			// Close search when touched outside
			finish();
		}
		// The event is still dispatched after finish(), so normal touch handling continues for
		// this event.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void finish() {
		// The keyboard is hidden on every close path (close button, outside tap, picked result) so
		// it does not stay over the calling screen.
		EditText et = (EditText) findViewById(R.id.ps_search_text);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		
		super.finish();
	}
	
	/**
	 * @param context
	 * @return The network status if network is available or not.
	 */
	public boolean isNetworkAvailable(Context context) 
	{
		ConnectivityManager connectivityManager = 
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		
		// True whenever some network is active; this does not prove the search service can be
		// reached.
		return (activeNetworkInfo != null);
	}
}

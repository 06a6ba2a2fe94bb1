/*
 * Shows the user's downloaded editions or pages in one list, switched by a radio group, through a
 * single shared PS_SavedAdapter. The constructor inflates the layout, registers dbListener with
 * the download manager under TAG, wires the views and refreshes. Every refresh, whether from a
 * database callback, a radio change or onResume, goes through refreshList, which posts
 * doRefreshList to the handler. doRefreshList reloads the checked tab's data and shows either the
 * list or an empty message. onPause and onDestroy unregister the listener, and onResume registers
 * it again.
 */
package com.sollario.android.reader.framework.activities.tabs.downloads.module;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.IndexedHashMap;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_Module;
import com.sollario.android.reader.framework.core.PS_Sollario;
import com.sollario.android.reader.framework.download.PS_DownloadManager;
import com.sollario.android.reader.framework.sql.PS_EditionDataSource;
import com.sollario.android.reader.framework.sql.models.PS_EditionModel;
import com.sollario.android.reader.framework.sql.models.PS_PageModel;

import java.util.ArrayList;

public class PS_DownloadsModule extends PS_Module {

	private static String TAG = "downloads_module";
	protected IndexedHashMap<String, PS_EditionModel> savedEditions;
	protected ArrayList<PS_PageModel> savedPages;
	protected PS_SavedAdapter adapter;
	protected ListView listView;
	protected RadioGroup radioGroup;
	protected PS_EditionDataSource editionDataSource;
	protected Context context;
	protected PS_Application application;
	protected GradientDrawable buttonBackgroundNormal = null;
	protected GradientDrawable buttonBackgroundPressed = null;
	/**
	 * The download manager calls finished when its stored data changes, which reloads the list; a
	 * cancelled notice is ignored.
	 */
	PS_Sollario.GenericListener dbListener = new PS_Sollario.GenericListener() {

		@Override
		public void finished() {
			refreshList();
		}

		@Override
		public void cancelled() {
			
		}
	};
	/**
	 * Handed to the adapter when it is created; finished-page and finished-edition reports go to
	 * trackPage and trackEdition, which are empty hooks here.
	 */
	protected AdapterInteface adapterInterface = new AdapterInteface() {

		@Override
		public void finishedPage(String galleryName, String pageNumber) {
			trackPage(galleryName, pageNumber);
		}

		@Override
		public void finishedEdition(String galleryName) {
			trackEdition(galleryName);
		}

	};
	/**
	 * Built with no looper argument, so it posts to the thread that constructs the module, which
	 * is the UI thread when the module is created from PS_DownloadsTab.setUpModule.
	 */
	protected Handler handler = new Handler();


	public PS_DownloadsModule(Context context, PS_Application application) {
		super(context);
		this.context = context;
		this.application = application;
		LayoutInflater inflater = LayoutInflater.from(context);
		addView(inflater.inflate(R.layout.ps_downloads, this, false));
		application.getDownloadManager().addDbListener(TAG, dbListener);
		setupViews();
		refreshList();
	}

	/**
	 * The listener is removed first because that call needs application. Once application is null,
	 * any refresh already posted to the handler skips doRefreshList. The adapter is destroyed
	 * before its reference is dropped.
	 */
	public void onDestroy() {
		application.getDownloadManager().removeDbListener(TAG);
		handler = null;
		dbListener = null;
		context = null;
		application = null;
		savedEditions = null;
		savedPages = null;
		editionDataSource = null;
		if (adapter != null) {
			adapter.destroy();
			adapter = null;
		}
		listView = null;
		dbListener = null;

	}

	/**
	 * The new thread only posts to the handler, so doRefreshList always runs on the handler's
	 * thread. The handler is taken before the thread starts, and a refresh that runs after
	 * onDestroy does nothing.
	 */
	private void refreshList() {
		final Handler handler = this.handler;
		new Thread(new Runnable() {
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (application != null)
							doRefreshList();
					}
				});
			}
		}).start();
	}

	protected void setupViews() {
		this.listView = (ListView) findViewById(R.id.downloads_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (adapter.getItem(position).download_state == PS_DownloadManager.COMPLETE) {
				}
			}
		});
		radioGroup = (RadioGroup) findViewById(R.id.rgdownloads);
		// A tab switch, including one made by openEditions or openPages, triggers a reload for the
		// newly checked button.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				refreshList();
			}
		});
	}

	public void deleteEdition(String editionGuid) {
		application.getDownloadManager().deleteEdition(editionGuid);
	}

	public void deletePage(String pageGuid) {
		application.getDownloadManager().deletePage(pageGuid);
	}

	/**
	 * Example: with rbEditions checked and three saved editions, the editions label turns white
	 * and pages gray, the flipper shows child 1, and the adapter is built or updated in edition
	 * mode. With no editions the flipper shows child 0 with the empty text. If neither button is
	 * checked, nothing changes.
	 */
	protected void doRefreshList() {
		ViewFlipper viewFlipper=(ViewFlipper)findViewById(R.id.downloads_flipper);
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rgdownloads);
		int checkedButton = radioGroup.getCheckedRadioButtonId();
		if (checkedButton == R.id.rbEditions) {
			RadioButton editionsRadioButton = (RadioButton) findViewById(R.id.rbEditions);
			editionsRadioButton.setTextColor(getResources().getColor(android.R.color.white));
			RadioButton pagesRadioButton = (RadioButton) findViewById(R.id.rbPages);
			pagesRadioButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
		    savedEditions = getEditions();
		    if(savedEditions.size()>0){
		    	viewFlipper.setDisplayedChild(1);
		    	// The adapter is shared by both tabs. On the first non-empty refresh it is built
		    	// through getAdapter from the current field values and attached to the list; later
		    	// refreshes push the new data with setEditions or setSavedPages and switch
		    	// setEditionMode.
		    	if (adapter == null)
					{
		    			adapter = getAdapter();
		    			adapter.setEditionMode(true);
		    			// Custom button backgrounds apply only when both drawables are set; both
		    			// start null and nothing in this class assigns them.
		    			if(buttonBackgroundNormal!=null && buttonBackgroundPressed!=null)
		    				adapter.setButtonBackground(buttonBackgroundNormal, buttonBackgroundPressed);
		    			adapter.setAdapterInteface(adapterInterface);
		    			listView.setAdapter(adapter);
					} else {
						adapter.setEditions(savedEditions);
						adapter.setEditionMode(true);
						if(buttonBackgroundNormal!=null && buttonBackgroundPressed!=null)
		    				adapter.setButtonBackground(buttonBackgroundNormal, buttonBackgroundPressed);
						adapter.notifyDataSetChanged();
					}
		    }else{
		    	TextView tv = (TextView)findViewById(R.id.ps_downloads_empty_text);
		    	tv.setText(application.getResources().getString(R.string.str_you_have_no_saved_editions));
		    	viewFlipper.setDisplayedChild(0);
		    }
		} else if (checkedButton == R.id.rbPages) {
			RadioButton editionsRadioButton = (RadioButton) findViewById(R.id.rbEditions);
			editionsRadioButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
			RadioButton pagesRadioButton = (RadioButton) findViewById(R.id.rbPages);
			pagesRadioButton.setTextColor(getResources().getColor(android.R.color.white));
		    savedPages = getPages();
		    if(savedPages.size()>0){
		    	viewFlipper.setDisplayedChild(1);
		    	if (adapter == null) {
    				adapter = getAdapter();
    				adapter.setEditionMode(false);
    				if(buttonBackgroundNormal!=null && buttonBackgroundPressed!=null)
    					adapter.setButtonBackground(buttonBackgroundNormal, buttonBackgroundPressed);
    				adapter.setAdapterInteface(adapterInterface);
    				listView.setAdapter(adapter);
    			} else {
    				if(buttonBackgroundNormal!=null && buttonBackgroundPressed!=null)
    					adapter.setButtonBackground(buttonBackgroundNormal, buttonBackgroundPressed);
    				adapter.setSavedPages(savedPages);
    				adapter.setEditionMode(false);
    				((Activity) context).runOnUiThread(new Runnable() {
    					public void run() {
    						adapter.notifyDataSetChanged();
    					}
    				});		
    			}
		    }else{
		    	TextView tv = (TextView)findViewById(R.id.ps_downloads_empty_text);
		    	tv.setText(application.getResources().getString(R.string.str_you_have_no_saved_pages));
		    	viewFlipper.setDisplayedChild(0);
		    }
		    
		}
	}

	protected ArrayList<PS_PageModel> getPages() {
		ArrayList<PS_PageModel> pages = getEditionDataSource().getAllPages();
		return pages;
	}

	protected IndexedHashMap<String, PS_EditionModel> getEditions() {
		IndexedHashMap<String, PS_EditionModel> saved = getEditionDataSource().getEditions();
		return saved;
	}

	/**
	 * The adapter receives both lists, and whichever tab has not been loaded yet is passed as
	 * null, for example savedPages on a first refresh of the editions tab.
	 */
	protected PS_SavedAdapter getAdapter() {
		return new PS_SavedAdapter(context, savedEditions, savedPages, application,this);
	}

	public PS_EditionDataSource getEditionDataSource() {
		return application.getDownloadManager().getEditionDataSource();
	}

	/**
	 * Pausing goes through the download manager's pauseEdition call.
	 */
	public void pauseDownload(String downloadGuid) {
		application.getDownloadManager().pauseEdition(downloadGuid);
	}

	public void resumeDownload(String downloadGuid) {
		application.getDownloadManager().resumeDownload(downloadGuid);
	}
	
	/**
	 * Re-registers the listener removed in onPause and reloads, so changes made while paused are
	 * shown.
	 */
	public void onResume(){
		super.onResume();
		application.getDownloadManager().addDbListener(TAG, dbListener);
		refreshList();
	}
	
	public void onPause(){
		application.getDownloadManager().removeDbListener(TAG);
	}

	/**Code called to open editions**/
	public void openEditions() {
		// check fires onCheckedChanged only when the selection changes, so if editions is already
		// checked no refresh follows.
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rgdownloads);
		radioGroup.check(R.id.rbEditions);
	}
	
	/**Code called to open pages**/
	public void openPages() {
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rgdownloads);
		radioGroup.check(R.id.rbPages);
		
	}
	
	/**Code called when the adapter reports a finished page**/
	protected void trackPage(String gallery, String pageNumber) {
		
	}
	
	/**Code called when the adapter reports a finished edition**/
	protected void trackEdition(String archiveGuid) {
		
	}
	
	/**
	 * Callbacks the adapter can report through; this module's implementation is adapterInterface.
	 */
	public interface AdapterInteface {
		
		void finishedPage(String guid,String pageNumber);
		
		void finishedEdition(String archiveGuid);

	}

}

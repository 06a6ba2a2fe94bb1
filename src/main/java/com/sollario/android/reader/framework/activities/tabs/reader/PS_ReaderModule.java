/*
 * Resolves which edition to open from intent extras before handing over to PS_Reader's setup in
 * super.doCreating. With an editionGUID extra it looks the edition up in the application, and with
 * a pages extra it builds the edition from the extras. Otherwise it downloads the publication's
 * edition list, picks the requested or the first edition, and continues from that callback.
 * Without extras it shows a toast and closes. Back navigation and goBackToActivity both finish the
 * activity.
 */
package com.sollario.android.reader.framework.activities.tabs.reader;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.PS_XmlParser;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;

/**
 * Wrapper for PS_Reader that reads the publication and edition from the intent,
 * downloading the edition list when no edition is given.
 *
 */
public class PS_ReaderModule extends PS_Reader{

	private PS_HttpRetrieverV25 _downloader;
	
	@Override
	protected void doCreating() {
		// Start from empty strings so the later empty checks work; a missing pubGUID extra still
		// leaves publicationGuid null.
		publicationGuid = "";
		editionGuid = "";

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			publicationGuid = extras.getString("pubGUID");
			if(extras.getString("editionGUID") != null){
				editionGuid = extras.getString("editionGUID");
				edition = application.getEdition(publicationGuid, editionGuid);
				super.doCreating();
			}else{
				// startingPage defaults to 1 and is read only when no editionGUID extra is given.
				startingPage = extras.getInt("startingPage", 1);
				Log.d("ReaderLog", "publicationGuid: " + publicationGuid + " & editionGuid: " + editionGuid);
				if(extras.getString("pages") != null){
					edition = new PS_Edition();
					edition.date = extras.getString("date");
					// Still "" here, because the editionGUID extra was absent.
					edition.editionguid = editionGuid;
					edition.name = extras.getString("name");
					edition.pages = extras.getString("pages");
					edition.pubguid = publicationGuid;
					edition.pubName = extras.getString("name");
					super.doCreating();
				}else{
					Log.d("ReaderLog", "Loading List Editions");
					downloadListEditions();
				}
			}
		}else{
			showToast("You must pass a PUBGUID through the intent to use this class. Otherwise use PS_Reader");
			onBackPressed();
		}
	}
	
	
	/**
	 * Download the edition list for this publication and download edition
	 */
	protected void downloadListEditions(){
		application = (PS_Application) getApplication();
		Log.d("ReaderLog", "editions: " + application.getEditionListURL(publicationGuid));
		
		// This class dismisses the dialog only on the empty-list, failure and cancel paths.
		progressDialog.show();
		_downloader = new PS_HttpRetrieverV25(this, application.getEditionListURL(publicationGuid), new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {

			@Override
			public void finished(String result, boolean fromCache) {
				PS_XmlParser parser = new PS_XmlParser();
				publication = parser.parsePublicationListResponse(result, publicationGuid,false);
				// The cached feed is marked as parsed correctly only once it has given editions;
				// a malformed or truncated list gives none.
				if(!publication.editions.isEmpty())
					_downloader.fileParsedCorrectly(context, application.getEditionListURL(publicationGuid), "feeds", fromCache);
				// With no edition requested, the first listed edition is used. An empty list
				// closes the progress dialog and finishes the activity.
				if(editionGuid == null || editionGuid.equals("")){
					if(publication.editions.isEmpty()){
						progressDialog.dismiss();
						finish();
						showToast("Failed to download the print edition. Please try again");
						return;
					}else{
						editionGuid = publication.editions.get(0).editionguid;
					}
				}
				
				Log.d("ReaderLog", "ed " + editionGuid);
				// When no listed edition matches editionGuid, nothing further runs from this
				// callback.
				for (int i = 0; i < publication.editions.size(); i++) {
					PS_Edition ed = publication.editions.get(i);
					String edStr = ed.editionguid;
					if (edStr.equals(editionGuid)) {
						// The fields are copied into a new edition rather than sharing the list's
						// entry.
						edition = new PS_Edition();
						edition.date = ed.date;
						edition.editionguid = ed.editionguid;
						edition.lastmodified = ed.lastmodified;
						edition.name = ed.name;
						edition.pages = ed.pages;
						edition.pagesList = ed.pagesList;
						edition.pubguid = ed.pubguid;
						edition.pubName = ed.pubName;
						edition.url = ed.url;
						
						// This hook is empty here and runs just before the reader setup.
						doDownloadEdition();
						PS_ReaderModule.super.doCreating();
						break;
					}
				}
			}
			
			@Override
			public void failed(DownloaderException ex) {
				// NO_NETWORK_WITHCACHE is ignored; any other error closes the dialog and finishes
				// the activity.
				if(ex.error() != DownloaderException.ERROR.NO_NETWORK_WITHCACHE){
					progressDialog.dismiss();
					finish();
					Log.d("ReaderLog", "Failed Download");
					showToast("Failed to download the print edition. Please check you are connected to the internet");
				}
			}

			@Override
			public void cancelled() {
				progressDialog.dismiss();
				finish();
				Log.d("ReaderLog", "Failed Download");
				showToast("Failed to download the print edition. Please check you are connected to the internet");
			}
			
		});
		_downloader.execute();
	}
	
	
	protected void doDownloadEdition(){
		
	}
	
	@Override
	protected void getGUIDS(){
		// Reads the edition, so edition must be set by doCreating or the download callback before
		// this is called.
		publicationName = edition.pubName;
	}
	
	
	/**
	 * Posts to the UI thread so that download callbacks can call it too.
	 */
	private void showToast(final String message){
		runOnUiThread(new Runnable(){
			public void run(){
				Toast.makeText(PS_ReaderModule.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void goBackToActivity() {
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		// Finishes directly instead of using the default back handling.
		finish();
	}

	/**
	 * Does nothing in this activity.
	 */
	@Override
	public void openArchive(View v) {}
}

/*
 * Supplies archive cover thumbnails: each image view goes to UrlImageViewHelper with the remote
 * url and a placeholder decoded from the app's private files, and on tablets startInit sets a
 * fixed cover size.
 */
package com.sollario.jp.archive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.sollario.android.reader.framework.activities.tabs.archive.PS_ArchiveCoverAdapter;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.jp.splashscreen.JP_Splashscreen;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;

import java.io.File;
import java.util.ArrayList;

public class JP_ArchiveCoverAdapter extends PS_ArchiveCoverAdapter {

	public JP_ArchiveCoverAdapter(Context pContext, PS_Application app, ArrayList<PS_Edition> pageImages, PS_SubscriptionManager manager) {
		super(pContext, app, pageImages, manager);
	}

	@Override
	protected void startInit() {
		// Only tablets get the fixed 300 by 355 size; other devices keep the superclass values of
		// coverWidth and coverHeight.
		if (replicApplication.isTab){
			coverHeight = 355;
			coverWidth = 300;
		}
	}
	
	@Override
	protected String getThumbUrl(int position) {
		// Returns the superclass URL unchanged.
		String pageURL = super.getThumbUrl(position);	
		return pageURL;
	} 

	@Override
	protected void loadImage(ImageView img, String url){
		// The placeholder, named by JP_Splashscreen.placeholder, sits under resources in the files
		// directory and shows while url downloads.
		String fileUri =  context.getFilesDir() + "/resources/" + JP_Splashscreen.placeholder;
		Drawable drawable = new BitmapDrawable(context.getResources(), getBitmap(fileUri));
		UrlImageViewHelper.setUrlDrawable(img,  url, drawable);
	}

	/**
	 * Returns null when the file is absent or decoding runs out of memory.
	 */
	protected Bitmap getBitmap(String filePath){
		try {			
			File imgFile = new  File(filePath);
			BitmapFactory.Options bfOptions=new BitmapFactory.Options();
		    bfOptions.inDither=false;
		    bfOptions.inPurgeable=true;
		    bfOptions.inInputShareable=true;
			if (imgFile.exists()){           
			     Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			     return myBitmap;
			}
		}  catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return null;
	}
	
}

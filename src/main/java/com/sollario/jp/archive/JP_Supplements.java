/*
 * Shows supplement thumbnails in the chooser that the archive tab opens: each image view receives
 * its remote url through UrlImageViewHelper, with a small placeholder from the app's files shown
 * meanwhile.
 */
package com.sollario.jp.archive;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.sollario.android.reader.framework.activities.tabs.archive.PS_SupplementsOverlay;
import com.sollario.jp.splashscreen.JP_Splashscreen;

import java.io.File;

public class JP_Supplements extends PS_SupplementsOverlay {
	
	@Override
	protected void loadImage(ImageView img, String url, boolean baseEdition){
		// The placeholder file is named by JP_Splashscreen.placeholderSmall under resources in the
		// files directory.
		String fileUri =  getFilesDir() + "/resources/" + JP_Splashscreen.placeholderSmall;
		Drawable drawable = new BitmapDrawable(getResources(), getBitmap(fileUri));
		UrlImageViewHelper.setUrlDrawable(img,  url, drawable);	
	}
	
	/**
	 * Returns null if the file is absent or decoding runs out of memory, leaving the placeholder
	 * drawable without a bitmap.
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

/*
 * Pages-dialog adapter that changes only how each thumbnail is loaded. loadImage decodes a small
 * placeholder image from the app's private files and hands it to UrlImageViewHelper, which shows
 * it while the thumbnail URL loads. getBitmap does the decoding and yields null when the file is
 * absent or memory runs out.
 */
package com.sollario.jp.reader.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.sollario.android.reader.framework.activities.tabs.reader.dialogs.pages.PS_PagesDialogAdapter;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.jp.splashscreen.JP_Splashscreen;

import java.io.File;

public class JP_PagesDialogAdapter extends PS_PagesDialogAdapter{

	public JP_PagesDialogAdapter(Context context, PS_Application application,
			String eid, int pageCount) {
		super(context, application, eid, pageCount);
	}
	
	@Override
	protected void loadImage( ImageView iv, String thumb )
	{
		// The placeholder path is the files directory, then "/resources/", then
		// JP_Splashscreen.placeholderSmall, and the file is decoded again on every call.
		String fileUri = context.getFilesDir()+ "/resources/" + JP_Splashscreen.placeholderSmall;
		Drawable d = new BitmapDrawable( context.getResources(), getBitmap(fileUri) );
		UrlImageViewHelper.setUrlDrawable( iv, thumb, d );
	}
	
	protected Bitmap getBitmap( String fileUri )
    {
    	try
    	{
    		File file = new File( fileUri );
    		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
    		bfOptions.inDither = false;
    		bfOptions.inPurgeable = true;
    		bfOptions.inInputShareable = true;
    		
    		if ( file.exists() )
    		{
    			return BitmapFactory.decodeFile(file.getAbsolutePath());
    		}
    	}
    	catch ( OutOfMemoryError e )
    	{
    		
    		e.printStackTrace();
    	}
    	// Reached when the file is missing or decoding ran out of memory; BitmapFactory.decodeFile
    	// itself also returns null for a file it cannot decode.
    	return null;
    }

}

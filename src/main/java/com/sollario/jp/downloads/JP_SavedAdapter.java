/*
 * Saved-downloads adapter that loads each thumbnail from its URL with UrlImageViewHelper, showing
 * a placeholder image read from the app's files directory in the meantime.
 */
package com.sollario.jp.downloads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.sollario.android.reader.framework.activities.tabs.downloads.module.PS_DownloadsModule;
import com.sollario.android.reader.framework.activities.tabs.downloads.module.PS_SavedAdapter;
import com.sollario.android.reader.framework.core.IndexedHashMap;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.sql.models.PS_EditionModel;
import com.sollario.android.reader.framework.sql.models.PS_PageModel;
import com.sollario.jp.splashscreen.JP_Splashscreen;

import java.io.File;
import java.util.ArrayList;

public class JP_SavedAdapter extends PS_SavedAdapter
{

	public JP_SavedAdapter(Context context, IndexedHashMap<String, PS_EditionModel> editions, ArrayList<PS_PageModel> savedPages, PS_Application replicApplication, PS_DownloadsModule module)
	{
		super(context, editions, savedPages, replicApplication,module);
	}
	
	@Override
	protected void loadImage(ImageView iv, String thumb)
	{
		// The placeholder path is <filesDir>/resources/ followed by the name held in
		// JP_Splashscreen.placeholder.
		String fileUri = context.getFilesDir() + "/resources/" + JP_Splashscreen.placeholder;

		// The placeholder file is decoded again for every row, and a null bitmap yields an empty
		// drawable.
		Drawable d = new BitmapDrawable(context.getResources(), getBitmap(fileUri));
		UrlImageViewHelper.setUrlDrawable(iv, thumb, d);
	}

	/**
	 * Returns null when the file is missing or decoding runs out of memory, so callers must accept
	 * a null bitmap.
	 */
	protected Bitmap getBitmap(String fileUri)
	{
		try
		{
			File file = new File(fileUri);

			BitmapFactory.Options bfOptions = new BitmapFactory.Options();
			bfOptions.inDither = false;
			bfOptions.inPurgeable = true;
			bfOptions.inInputShareable = true;

			if (file.exists())
			{
				return BitmapFactory.decodeFile(file.getAbsolutePath());
			}
		} catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}

		return null;
	}
}

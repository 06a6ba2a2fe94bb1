package com.sollario.android.reader.framework.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

/**
 * Holds the app's default placeholders and loads remote images into views, showing a placeholder
 * until the image arrives.
 */
public class PS_ImageManager
{
	private Context context;
	private Bitmap defaultPlaceholder;
	private Bitmap defaultSmallPlaceholder;

	public PS_ImageManager(Context context)
	{
		this.context = context;
	}

	public void setDefaultPlaceholder(Bitmap defaultPlaceholder)
	{
		this.defaultPlaceholder = defaultPlaceholder;
	}

	public void setDefaultSmallPlaceholder(Bitmap defaultSmallPlaceholder)
	{
		this.defaultSmallPlaceholder = defaultSmallPlaceholder;
	}

	/**
	 * Loads url into the view; small picks the small placeholder. A missing placeholder leaves the
	 * view empty while loading.
	 */
	public void loadImage(ImageView view, String url, boolean small)
	{
		// The small flag only chooses the placeholder. The same url is loaded either way.
		Bitmap placeholder = small ? defaultSmallPlaceholder : defaultPlaceholder;
		// Each call wraps the shared placeholder bitmap in a new drawable.
		UrlImageViewHelper.setUrlDrawable(view, url, placeholder == null ? null : new BitmapDrawable(context.getResources(), placeholder));
	}
}

package com.sollario.android.reader.framework.coverflow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;

/**
 * Adapter of a cover flow (a Gallery): one cover image a position, coverWidth by coverHeight
 * pixels, loaded from getThumbUrl.
 */
public abstract class CoverAdapter extends BaseAdapter {

	protected Context context;
	protected PS_Application replicApplication;
	// Used until initialize sizes the covers for the device.
	protected int coverHeight = 300;
	/**
	 * 225 by 300 is a 3:4 cover.
	 */
	protected int coverWidth = 225;

	public CoverAdapter(Context context, PS_Application replicApplication, PS_SubscriptionManager subsManager) {
		this.context = context;
		this.replicApplication = replicApplication;
	}

	/**
	 * Sets coverWidth and coverHeight for the device and orientation.
	 */
	public abstract void initialize();

	protected abstract String getThumbUrl(int position);

	protected abstract boolean checkIfEditionPurchased(int position);

	@Override
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are cast to ImageView. Any view the gallery hands back must have come
		// from this method.
		ImageView cover = (ImageView) convertView;
		if (cover == null) {
			cover = new ImageView(context);
			cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		// The size is set on every bind. After initialize changes it, recycled covers take the new
		// size too.
		cover.setLayoutParams(new Gallery.LayoutParams(coverWidth, coverHeight));
		// The image is requested again on each bind. The placeholder shows until it arrives.
		loadImage(cover, getThumbUrl(position));
		return cover;
	}

	protected void loadImage(ImageView thumb, String thumbUrl) {
		replicApplication.getImageManager().loadImage(thumb, thumbUrl, false);
	}

	public void destroy() {
		// After this, getView and loadImage throw. Call it only once the gallery no longer uses
		// the adapter.
		context = null;
		replicApplication = null;
	}
}

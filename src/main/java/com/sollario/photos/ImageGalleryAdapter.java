/*
 * Supplies pager pages, one per string in a list, each showing the image at that string's URL in a
 * zoomable view, or a placeholder when the string is null or empty. instantiateItem inflates a
 * page, starts the download with a placeholder, hides the progress bar once the image arrives, and
 * adds the page to a CustomViewPager. destroyItem removes the page, and isViewFromObject matches
 * by identity because the page view is itself the key. A tap on any page is passed to one optional
 * listener.
 */
package com.sollario.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.sollario.photos.pinchzoom.EdgeTouchListener;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageGalleryAdapter extends PagerAdapter
{
	public ArrayList<String> images;
	public Context context;
	private EdgeTouchListener edgeListener;
	private SingleTapListener singleTapListener;

	public ImageGalleryAdapter(Context context, ArrayList<String> pl)
	{
		this.context = context;
		this.images = pl;
	}
	
	@Override
	public int getCount()
	{
		return images.size();
	}
	
	public void setSingleTapListener(SingleTapListener tapListener)
	{
		this.singleTapListener = tapListener;
	}
	
	public interface SingleTapListener
	{
		void tapped();
	}
	
	@Override
	public Object instantiateItem(ViewGroup collection, int position)
	{
		View view = LayoutInflater.from(context).inflate(R.layout.image_gallery_adapter, null);

		try
		{
			String image = images.get(position);
			final PhotoView photoView = (PhotoView)view.findViewById(R.id.imageGalleryImage);
			photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener()
			{
				@Override
				public void onViewTap(View view, float x, float y)
				{
					// The listener is read at tap time, so one set after the page was built still
					// gets taps; until then taps are ignored.
					if (singleTapListener != null)
						singleTapListener.tapped();
				}
			});
			final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.imageGalleryProgressBar);

			Log.d("ImageGalleryAdapter", "image: " + image);

			if(image != null && !image.equals(""))
			{
				UrlImageViewHelper.setUrlDrawable(photoView, image, R.drawable.black_pixel_placeholder, new UrlImageViewCallback()
				{
					@Override
					public void onLoaded(ImageView imageView, Bitmap loadedDrawable, String url, boolean loadedFromCache)
					{
                        progressBar.setVisibility(View.GONE);
						Log.e("ImageGalleryAdapter", "Image has loaded");
					}
				});

				// Only pages with a URL get a tag; placeholder pages keep none.
				view.setTag(image);
			}
			else
			{
				photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.black_pixel_placeholder));
				progressBar.setVisibility(View.GONE);
			}

			Log.i("ImageGalleryAdapter", "Image Loading Process initially over");
		}
		catch(Exception err)
		{
			// An error is only printed, and the page is still added below, so the pager always
			// gets a view for this position.
			err.printStackTrace();
		}
		
		((CustomViewPager)collection).addView(view, 0);
		return view;
	}
	
	@Override
	public void destroyItem(ViewGroup collection, int position, Object view)
	{
		// This cast holds because instantiateItem returns the page view itself as the key.
		collection.removeView((View)view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view==object;
	}
}

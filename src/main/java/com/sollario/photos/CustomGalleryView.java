package com.sollario.photos;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import com.sollario.photos.pinchzoom.EdgeTouchListener;

/**
 * Custom Image Viewer object, allows for progress spinners etc 
 */
public class CustomGalleryView extends ViewSwitcher 
{
	/**
	 * Last requested URL and its options, kept so the image can be reloaded when the view becomes
	 * visible again.
	 */
	private String url;
	private int sampleSize;
	private Drawable progressDrawable;
	private ProgressBar loadingSpinner;
	private NormalImageView imageView;
	private com.sollario.photos.pinchzoom.PinchZoomImageView customImageView;
	private DrawableManager dManager;
	private boolean setup=false;
	private boolean useCache;
	/**
	 * -1 means no resource image is set; loadImage(int) and updateVisibility both test against it.
	 */
	private int resourceId=-1;
	
	/**
	 * Instantiates a new CustomGalleryView
	 * @param context - 		Context
	 * @param attribute - 		Attribute set
	 */
	public CustomGalleryView(Context context, AttributeSet attribute)
	{
		super(context,attribute);
	}
	
	@SuppressWarnings("deprecation")
	public CustomGalleryView(Context context, DrawableManager drawMan)
	{
		// Child 0 is always the loading view and child 1 the image, so the spinner must be added
		// before the image view.
		super(context);
		addLoadingSpinner();
		dManager=drawMan;
		addImageView();
		setup=true;
	}
	
	/**
	 * Loads image
	 * @param url - 				Image URL
	 * @param sampleSize - 			Image sample size
	 * @param useCache - 			Whether to use the image cache
	 */
	public void loadImage(String url,int sampleSize,boolean useCache)
	{
		loadImage(url, sampleSize, useCache,false);
	}
	
	public void loadImage(String url, int sampleSize, boolean useCache,boolean useAsync)
	{
		// The request is stored on both paths, so updateVisibility reloads the latest url.
		this.url=url;
		this.sampleSize=sampleSize;
		this.useCache=useCache;
		if(useAsync)
		{
			AsynkLoading AImageLoading = new AsynkLoading();
			AImageLoading.sampleSize=sampleSize;
			AImageLoading.url=url;
			AImageLoading.useCache=useCache;
			AImageLoading.execute();
		}
		else
		{
			// While the window is hidden only the request is stored; updateVisibility loads it
			// once the window becomes visible.
			if(getWindowVisibility()==View.VISIBLE)
			{
				if(customImageView==null)
					imageView.loadImage(url,sampleSize,useCache);
				else
					customImageView.loadImage(url,sampleSize,useCache);				
			}
		}
	}

	
	public void loadZoomableImage(String url,int sampleSize,boolean useCache)
	{
		// Swaps the plain image view at index 1 for a zoomable one, once only; later calls reuse
		// the existing zoomable view.
		if(customImageView==null){
			this.removeView(imageView);
			imageView=null;
			addCustomImageView();
		}
		// Shows the loading view until lListener switches to child 1 on completion.
		this.setDisplayedChild(0);
		loadImage(url, sampleSize, useCache);
	}
	
	/**
	 * Show image from resource (ie R.drawable.xxx)
	 * @param resource
	 */
	public void loadImage(int resource)
	{
		// -1 is the "no resource" marker, so nothing is drawn but child 1 is still shown.
		if(resource != -1)
		{
			try
			{
				if(customImageView==null)				
					imageView.setImageResource(resource);
				else
					customImageView.setImageResource(resource);
			}
			catch(OutOfMemoryError OoM)
			{
				OoM.printStackTrace();
			}
		}
		this.setDisplayedChild(1);
		// Clearing url makes updateVisibility restore this resource rather than reload the last
		// URL.
		resourceId=resource;
		url=null;
	}
	
	/**
	 * Sets everything up and adds the basic loading image
	 * @param context - 		Context
	 * @param drawMan - 		Drawable manager used to load images
	 */
	@SuppressWarnings("deprecation")
	public void setUp(Context context, DrawableManager drawMan)
	{
		// A second call does not add children again; it only goes back to the loading view.
		if(!setup)
		{
			addLoadingSpinner();
			this.dManager=drawMan;
			addImageView();
			setup=true;
		}
		else
			reset();
	}
	
	/**
	 * Gets whether this view has been set up
	 * @return
	 */
	public boolean getStatus()
	{
		return setup;
	}
	
	/**
	 * Sets everything up and uses the passed resource to return an image while it is loading.
	 * @param context - 		Context
	 * @param drawMan - 		Drawable manager used to load images
	 * @param customLoadingImage - 		The resource of the image to show while loading
	 */
	@SuppressWarnings("deprecation")
	public void setUp(Context context, DrawableManager drawMan,int customLoadingImage)
	{
		// Uses a static image as child 0 in place of the spinner; the layout otherwise matches the
		// other setUp.
		if(!setup)		
		{
			addCustomLoadingView(customLoadingImage);
			dManager=drawMan;
			addImageView();
			setup=true;
		}
		else
			reset();
	}

	/**
	 * Initilises a progress spinner
	 */
	@SuppressLint("NewApi")
	private void addLoadingSpinner()
	{
	    loadingSpinner = new ProgressBar(getContext());
	    loadingSpinner.setIndeterminate(true);
	    // The first spinner's drawable is remembered, so later spinners reuse it and keep a
	    // matching size.
	    if(progressDrawable==null)
	    	progressDrawable=loadingSpinner.getIndeterminateDrawable();
	    else
	    {
		    loadingSpinner.setIndeterminateDrawable(progressDrawable);
		    if(progressDrawable instanceof AnimationDrawable)
		    	((AnimationDrawable)progressDrawable).start();
	    }
	    // The spinner is sized to its drawable's natural size, not to the whole view.
	    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(progressDrawable.getIntrinsicWidth(),progressDrawable.getIntrinsicHeight());
	    lp.gravity = Gravity.CENTER;
	    addView(loadingSpinner,0,lp);
	}
	
	/**
	 * Initialises the image
	 */
	private void addImageView()
	{
		imageView=new NormalImageView(getContext(), dManager, lListener);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
	    lp.gravity = Gravity.CENTER;
	    addView(imageView,1,lp);
	}
	
	private void addCustomImageView()
	{
		customImageView=new com.sollario.photos.pinchzoom.PinchZoomImageView(getContext(), dManager, lListener);
		customImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		customImageView.setZoomable();
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
	    lp.gravity = Gravity.CENTER;
	    addView(customImageView,1,lp);
	}
	
	/**
	 * Adds a custom loading view
	 * @param customLoadingImage - Drawable resource
	 */
	private void addCustomLoadingView(int customLoadingImage)
	{
		ImageView imageView=new ImageView(getContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
	    lp.gravity = Gravity.CENTER;
	    imageView.setBackgroundResource(customLoadingImage);
	    addView(imageView,0,lp);
	}
	
	/**
	 * Loading listener that shows the image once it has loaded
	 */
	private NormalImageView.LoadingListener lListener= new NormalImageView.LoadingListener() 
	{		
		@Override
		public void loadComplete() 
		{
			// Index 1 is the image view in every layout this class builds, so this reveals the
			// loaded image.
			setDisplayedChild(1);
		}
	};
	
	/**
	 * This method is used to set the scale type on the displayed{@link ImageView}
	 * @param scaleType
	 */
	public void setScaleType(ImageView.ScaleType scaleType) {
		if(customImageView==null)		
			imageView.setScaleType(scaleType);
		else
			customImageView.setScaleType(scaleType);
	}
	
	/**
	 * Resets the ImageView
	 */
	@Override
	public void reset()
	{
		super.reset();
		// The base reset is followed by showing child 0, so the view goes back to the loading
		// state.
		this.setDisplayedChild(0);
	}
	
	/**
	 * Used for when the view's visibility changes, reloads or recycles the image accordingly.
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) 
	{
		super.onVisibilityChanged(changedView, visibility);
		updateVisibility(visibility);
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
        updateVisibility(visibility);
	}
	
	/**
	 * Both view and window visibility changes come here: visible reloads by URL or resource,
	 * otherwise bitmap memory is freed.
	 */
	private void updateVisibility(int visibility){
		if(visibility==View.VISIBLE)
		{
			if(url!=null)
			{
				try {
					// Reload errors are logged and ignored so a visibility change never throws.
					loadImage(url, sampleSize, useCache);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if(resourceId!=-1)
			{
				if(customImageView==null)				
					imageView.setImageResource(resourceId);
				else
					customImageView.setImageResource(resourceId);
			}	
		}
		else
		{
			// Either view may be the one in use: imageView, or the zoomable view after the switch.
			if(imageView!=null || customImageView!=null)
			{
				recycle();
			}	
		}
	}
	
	/**
	 * Allows for the ImageView to grow within its bounds
	 * @param b
	 */
	public void setAdjustViewBounds(boolean b)
	{
		
		if(customImageView==null)		
			imageView.setAdjustViewBounds(b);
		else
			customImageView.setAdjustViewBounds(b);
	}
	
	/**
	 * Clears memory from the view
	 */
	public void recycle()
	{
		if(customImageView==null)		
			imageView.recycle();
		else
			customImageView.recycle();
	}
	
	private class AsynkLoading extends AsyncTask<String,Void,String>
	{
		private String url; 
    	private int sampleSize;
    	private boolean useCache;
    	
		@Override
		protected String doInBackground(String... arg0)			
		{
			return null;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			// Runs on the UI thread; the load happens only if the window is still visible.
			if(getWindowVisibility()==View.VISIBLE)
			{
				if(customImageView==null)
					imageView.loadImage(url,sampleSize,useCache);
				else
					customImageView.loadImage(url,sampleSize,useCache);
			}
		}
	}
	
	public void setImageBackgroundColor(int colour)
	{
		if(customImageView==null)		
			imageView.setBackgroundColor(colour);
		else
			customImageView.setBackgroundColor(colour);
	}
	
	public void setErrorImage(int errorImage)
	{
		// The error drawable is set on the shared DrawableManager, so it affects every view using
		// that manager.
		dManager.setNullImage(getContext().getResources().getDrawable(errorImage));
	}

	public NormalImageView getImageView() {
		return imageView;
	}

	public com.sollario.photos.pinchzoom.PinchZoomImageView getCustomImageView() {
		return customImageView;
	}

	public void setEdgeDetector(EdgeTouchListener edgeListener) {
		if(customImageView!=null)
		{
			customImageView.setEdgeListener(edgeListener);
		}
	}
}

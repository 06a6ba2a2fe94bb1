package com.sollario.photos;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import animations.SlideAnimation;

import com.actionbarsherlock.app.SherlockActivity;
import com.sollario.photos.pinchzoom.EdgeTouchListener;
import com.sollario.photos.pinchzoom.FlingDetector;

import java.util.ArrayList;

/**
 * Same gallery as ImageGallery built on SherlockActivity, with theme setup before the action bar
 * is used.
 */
@SuppressWarnings("deprecation")
public class ImageGalleryABS extends SherlockActivity implements View.OnClickListener
{
	// Protected Global Variables
	protected boolean isVisible = true;
	protected GestureDetector gestureDetector;
	protected ViewFlipper gallery;
	protected EdgeTouchListener edgeListener;
	protected Animation forwardInAnimation;
	protected Animation forwardOutAnimation;
	protected Animation backInAnimation;
	protected Animation backOutAnimation;
	protected DrawableManager dManager;

	// Public Varibles
	public ArrayList<String> pl;
	public ArrayList<String> caps;
	public int currentIndex = 0;
	public int backgroundColour = Color.WHITE;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Check to set theme and config for ABS
		checkGallerySettings();
		this.getSupportActionBar().setHomeButtonEnabled(true);

		// Check to see if application can be used
		if (checkApplicationValidity())
		{
			Bundle extras = getIntent().getExtras();
			if (extras != null)
			{			
				try
				{
					// Get bundled galleryPos, pl & caps
					addFeedItems(extras);
					
					if (pl.size() > 0)
					{
						// Unlike ImageGallery, this hook receives the extras bundle directly.
						loadExtras(extras);
						
						// Initialize the drawable manager
						dManager = new DrawableManager(this);
						
						makeGallery(pl, caps);					
					}
					else
					{
						Toast.makeText(this, "There was an error loading this image gallery", Toast.LENGTH_SHORT).show();
						finish();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Log.e(this.getClass().getSimpleName(), "Errorx - " + e);
					Toast.makeText(this, "There was an error loading this image gallery", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
		// If not valid end activity
		else
			finish();
	}
	
	/**
	 * Override this method to retrieve the extras passed to
	 * the activity from the calling app
	 */
	protected void addFeedItems(Bundle extras)
	{
		pl = extras.getStringArrayList("PicLinks");
		caps = extras.getStringArrayList("PicCaps");
		currentIndex = extras.getInt("galleryPos");
	}
	
	public void checkGallerySettings()
	{		
		this.setTheme(R.style.Theme_Sherlock);
	}
	
	/**
	 * Override this with further checking to test the validity of the app. 
	 * Return TRUE to continue, or FALSE to end the activity.
	 * @return true if app is valid
	 */
	protected boolean checkApplicationValidity()
	{
		return true;
	}
	
	/**
	 * Override this method to retrieve extra values passed to the Image Gallery activity
	 * @param extras bundle containing passed extras
	 */
	protected void loadExtras(Bundle extras) {}
	
	/**
	 * Override this method to use a custom xml layout file for the image gallery
	 */
	protected void setContentLayout()
	{
		setContentView(R.layout.image_gallery);
	}
	
	protected void makeGallery(ArrayList<String> picLinks, ArrayList<String> captions)
	{	
		setContentLayout();
		
		setupControls();
		
		// Add EdjeTouchListener    
		edgeListener = new EdgeTouchListener() {

			@Override
			public void hitLeft() {
				moveLeft();								
			}

			@Override
			public void hitRight() {
				moveRight();	
			}

			@Override
			public void hitTop() {
				//Do Nothing
			}

			@Override
			public void hitBottom() {
				//Do Nothing
			}
			@Override
			public void singleClick() {
				if (isVisible)
				{
					isVisible = false;
					hideMenus();
				}
				else 
				{
					isVisible = true;
					showMenus();
				}
			}	
		}; 

		// Detect gestures on the gallery
		gestureDetector = new GestureDetector(new FlingDetector(edgeListener));

		gallery = (ViewFlipper) findViewById(R.id.imageGallery_viewFlipper);
		gallery.removeAllViews();

		forwardInAnimation = SlideAnimation.inFromRightAnimation();
		forwardOutAnimation = SlideAnimation.outToLeftAnimation();
		backInAnimation = SlideAnimation.inFromLeftAnimation();
		backOutAnimation = SlideAnimation.outToRightAnimation();

		// Add all views to Gallery
		for (int i=0; i<picLinks.size(); i++)
			gallery.addView(createView(i));

		// After the loop every child exists; an out-of-range galleryPos makes this null and the
		// cast in updateSelection throw.
		updateSelection(gallery.getChildAt(currentIndex));

		if (!isVisible)
		{
			hideMenus();
		}
		else
		{
			showMenus();
		}

		gallery.setDisplayedChild(currentIndex);
	}
	
	/**
	 * Hook for subclasses; not called by the gallery itself
	 */
	protected void setupFirstItem() {}
	
	/**
	 * Override this method to add your own custom buttons
	 */
	protected void setupControls() {}
	
	/**
	 * Override this to return your own custom view if you wish.
	 * @param position the position of the image you require to be placed inside a view
	 * @return a View containing a CustomGalleryView inside a FrameLayout.
	 */
	protected View createView(int position)
	{		
		CustomGalleryView cGalleryView = new CustomGalleryView(ImageGalleryABS.this, dManager);

		cGalleryView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);

		lp.gravity = Gravity.CENTER;
		cGalleryView.setLayoutParams(lp);
		
		if (backgroundColour != Color.WHITE)
		{
			cGalleryView.setImageBackgroundColor(backgroundColour);
		}

		FrameLayout container = new FrameLayout(ImageGalleryABS.this);
		container.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));

		container.addView(cGalleryView, 0);

		cGalleryView.reset();

		return container;
	}
	
	protected void showMenus()
	{
		TextView txt = (TextView) findViewById(R.id.gal_txt);
		// These lookups are not null-checked, so a custom layout from setContentLayout must
		// contain gal_txt, relativeLayout1 and relativeLayout2.
		txt.setVisibility(View.VISIBLE);	
		
		RelativeLayout layoutTwo = (RelativeLayout) findViewById(R.id.relativeLayout2);
		layoutTwo.setVisibility(View.VISIBLE); 

		RelativeLayout layoutOne = (RelativeLayout) findViewById(R.id.relativeLayout1);
		layoutOne.setVisibility(View.VISIBLE);	
	}

	protected void hideMenus()
	{
		TextView txt = (TextView) findViewById(R.id.gal_txt);
		txt.setVisibility(View.GONE);	
		
		RelativeLayout layoutTwo = (RelativeLayout) findViewById(R.id.relativeLayout2);
		layoutTwo.setVisibility(View.GONE); 

		RelativeLayout layoutOne = (RelativeLayout) findViewById(R.id.relativeLayout1);
		layoutOne.setVisibility(View.GONE); 	
	}
	
	protected void hideForwardButton()
	{
		// Hides the forward button; it is used when the last image is shown.
		ImageButton btn = (ImageButton) findViewById(R.id.galFwdBtn);
		btn.setVisibility(View.GONE);
	}
	
	protected void hideRewindButton()
	{
		ImageButton btn = (ImageButton) findViewById(R.id.galRwdBtn);
		btn.setVisibility(View.GONE);
	}
	
	protected void showControlButtons()
	{
		ImageButton nextBtn = (ImageButton) findViewById(R.id.galFwdBtn);
		nextBtn.setVisibility(View.VISIBLE);
		ImageButton prevBtn = (ImageButton) findViewById(R.id.galRwdBtn);
		prevBtn.setVisibility(View.VISIBLE);
	}
	
	protected void hideControlButtons()
	{
		ImageButton nextBtn = (ImageButton) findViewById(R.id.galFwdBtn);
		nextBtn.setVisibility(View.INVISIBLE);
		ImageButton prevBtn = (ImageButton) findViewById(R.id.galRwdBtn);
		prevBtn.setVisibility(View.INVISIBLE);
	}

	protected void updateCaptionText(int pos)
	{
		try
		{
			// Show the position out of the total number of images
			TextView txt = (TextView)findViewById(R.id.gal_num);
			// The count view is optional here, but gal_txt is still required whenever caps is
			// non-null.
			if (txt != null) 
				txt.setText(Integer.toString(pos + 1) + " of " + Integer.toString(pl.size()));
			
			if (caps != null)
			{
				txt = (TextView)findViewById(R.id.gal_txt);
				txt.setText(caps.get(pos).toString());
				txt.setMovementMethod(ScrollingMovementMethod.getInstance()); 
				txt.scrollTo(0, 0);
			}
		}
		catch(Exception err)
		{
			Log.e(this.getClass().getSimpleName(), "Error updating selection - " + err);
		}
	}	

	protected void updateSelection(View view)
	{
		FrameLayout container = (FrameLayout) view;

		((CustomGalleryView) container.getChildAt(0)).reset();
		((CustomGalleryView) container.getChildAt(0)).loadZoomableImage(pl.get(currentIndex), 1, true);
		((CustomGalleryView) container.getChildAt(0)).setEdgeDetector(edgeListener);

		updateCaptionText(currentIndex);
		
		// One image hides both buttons while keeping their space; at each end only the button
		// leading off the list is removed.
		if(pl.size() != 1)
		{
			if (currentIndex == pl.size() - 1) 
			{
				showControlButtons();
				hideForwardButton();
			} 
			else if (currentIndex == 0) 
			{
				showControlButtons();
				hideRewindButton();
			} 
			else 
			{
				showControlButtons();
			}
		}
		else
		{
			hideControlButtons();
		}
		
		// This method can be overridden
		methodForAdverts();
		
		// Frees every non-current image, so at most one full image stays loaded.
		recycleImages();
	}
	
	/**
	 * Override this method to do something each time the image gallery
	 * selects an image. 
	 */
	protected void methodForAdverts() {}

	protected void recycleImages()
	{
		for (int i=0; i<pl.size(); i++)
		{
			if (i != currentIndex)
			{
				((CustomGalleryView)((FrameLayout)gallery.getChildAt(i)).getChildAt(0)).recycle();
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.galFwdBtn)
			moveRight();
		else if (view.getId() == R.id.galRwdBtn)
			moveLeft();
		else if (view.getId() == R.id.galBckBtn)
			finishActivity();
		else if (view.getId() == R.id.galShrBtn)
			view.showContextMenu();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
		{
			rotatedToLandscape();
		} 
		else 
		{
			rotatedToPortrait();
		}	
		
		doOrientation();
	}
	
	protected void doOrientation()
	{
		// Rebuilds all child views on rotation, keeping currentIndex.
		makeGallery(pl, caps);
	}

	/**
	 * Called when the device orientation changed to portrait mode
	 */
	protected void rotatedToPortrait() {}
	
	/**
	 * Called when the device orientation changed to landscape mode
	 */
	protected void rotatedToLandscape(){}
	
	protected void moveRight()
	{
		if (currentIndex < pl.size() - 1)
		{			
			gallery.setInAnimation(forwardInAnimation);
			gallery.setOutAnimation(forwardOutAnimation);
			gallery.showNext();

			try
			{
				// Updated before updateSelection, which loads pl.get(currentIndex).
				currentIndex = currentIndex + 1;
				updateSelection(gallery.getCurrentView());			
			}
			catch(Exception err)
			{
				Log.e(this.getClass().getSimpleName(), "Error - " + err);
			}
		}
	}

	protected void moveLeft()
	{
		if (currentIndex > 0)
		{
			gallery.setInAnimation(backInAnimation);
			gallery.setOutAnimation(backOutAnimation);
			gallery.showPrevious();

			try 
			{
				currentIndex = currentIndex - 1;
				updateSelection(gallery.getCurrentView());			
			}
			catch(Exception err)
			{
				Log.e(this.getClass().getSimpleName(), "Error - " + err);
			}
		}
	}
	
	protected void finishActivity()
	{
		finish();
	}

	@Override
	public void onBackPressed() 
	{
		finishActivity();
	}
	 
	/**
	 * Passes touch information over to gestureDetector 
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		// gestureDetector exists only once makeGallery has run.
		return gestureDetector != null && gestureDetector.onTouchEvent(event);	
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		doResume();
	}

	protected void doResume()
	{
		if (gallery != null)
		{
			if (gallery.getChildCount() > 0)
			{
				updateSelection(gallery.getCurrentView());
			}
		}
	}
}

package com.sollario.photos;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import animations.SlideAnimation;

import com.sollario.photos.pinchzoom.EdgeTouchListener;
import com.sollario.photos.pinchzoom.FlingDetector;

import java.util.ArrayList;

/**
 * Activity that shows a list of image links in a ViewFlipper, one child per link, with the child
 * at currentIndex kept loaded and the others recycled.
 */
@SuppressWarnings("deprecation")
public class ImageGallery extends Activity implements View.OnClickListener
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
		// Must run before any content view is set, which happens later in makeGallery, or the
		// window feature request is rejected.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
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
					
					// A missing "PicLinks" extra leaves pl null, so this throws and the catch
					// below closes the gallery as the empty-list path does.
					if (pl.size() > 0)
					{
						loadExtras();
						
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
	 * Override this method to retrieve extra values passed to the Image Gallery activity
	 */
	protected void loadExtras() {}
	
	/**
	 * Override this method to use a custom xml layout file for the image gallery
	 */
	protected void setContentLayout()
	{
		setContentView(R.layout.image_gallery);
	}
	
	protected void makeGallery(ArrayList<String> picLinks, ArrayList<String> caps)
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

		addViewsToGallery(picLinks);
		// Must come after addViewsToGallery, since updateSelection casts this child to a
		// FrameLayout holding a CustomGalleryView; an out-of-range galleryPos makes getChildAt
		// return null and the cast throw.
		updateSelection(gallery.getChildAt(currentIndex));

		if (!isVisible)
		{
			hideMenus();
		}
		else
		{
			showMenus();
		}

		// Shows the selected child without animation; updateSelection has already loaded its
		// image.
		gallery.setDisplayedChild(currentIndex);
	}
	
	/**
	 * Hook for subclasses; not called by the gallery itself
	 */
	protected void setupFirstItem() {}
	
	protected void addViewsToGallery(ArrayList<String> picLinks)
	{		
		// Add all views to Gallery
		for (int i=0; i<picLinks.size(); i++)
			gallery.addView(createView(i));
	}
	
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
		CustomGalleryView cGalleryView = new CustomGalleryView(ImageGallery.this, dManager);

		cGalleryView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);

		lp.gravity = Gravity.CENTER;
		cGalleryView.setLayoutParams(lp);
		
		// White is the default, so the image background is only set when a subclass or caller
		// changed backgroundColour.
		if (backgroundColour != Color.WHITE)
		{
			cGalleryView.setImageBackgroundColor(backgroundColour);
		}

		FrameLayout container = new FrameLayout(ImageGallery.this);
		container.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));

		// Index 0 matters: updateSelection and recycleImages read the CustomGalleryView as child 0
		// of this container.
		container.addView(cGalleryView, 0);

		cGalleryView.reset();

		return container;
	}
	
	/**
	 * Override this method to retrieve any further extras passed to the 
	 * activity from the calling app
	 */
	protected void addFeedItems(Bundle extras)
	{
		pl = extras.getStringArrayList("PicLinks");
		caps = extras.getStringArrayList("PicCaps");
		// getInt returns 0 when "galleryPos" is absent, so the gallery opens on the first image.
		currentIndex = extras.getInt("galleryPos");
	}

	protected void showMenus()
	{
		TextView txt = (TextView) findViewById(R.id.gal_txt);
		if (txt != null) txt.setVisibility(View.VISIBLE);
		
		RelativeLayout layoutTwo = (RelativeLayout) findViewById(R.id.relativeLayout2);
		if (layoutTwo != null) layoutTwo.setVisibility(View.VISIBLE); 

		RelativeLayout layoutOne = (RelativeLayout) findViewById(R.id.relativeLayout1);
		if (layoutOne != null) layoutOne.setVisibility(View.VISIBLE);	
	}

	protected void hideMenus()
	{
		TextView txt = (TextView) findViewById(R.id.gal_txt);
		if (txt != null) txt.setVisibility(View.GONE);	
		
		RelativeLayout layoutTwo = (RelativeLayout) findViewById(R.id.relativeLayout2);
		if (layoutTwo != null) layoutTwo.setVisibility(View.GONE); 

		RelativeLayout layoutOne = (RelativeLayout) findViewById(R.id.relativeLayout1);
		if (layoutOne != null) layoutOne.setVisibility(View.GONE); 	
	}
	
	/**
	 * Hides the forward button; it is called when the last image is shown, where moving forward
	 * is impossible.
	 */
	protected void hideForwardButton()
	{
		ImageButton btn = (ImageButton) findViewById(R.id.galFwdBtn);
		btn.setVisibility(View.GONE);
	}
	
	/**
	 * Hides the rewind button; it is called on the first image.
	 */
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
			// Position is shown one-based, e.g. index 2 of 5 images reads "3 of 5".
			txt.setText(Integer.toString(pos + 1) + " of " + Integer.toString(pl.size()));
			
			if (caps != null)
			{
				txt = (TextView)findViewById(R.id.gal_txt);
				// If caps is shorter than pl, get throws and the catch below only logs; the count
				// text above is already set.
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
		
	protected void updateSelection(View view)
	{
		FrameLayout container = (FrameLayout) view;

		((CustomGalleryView) container.getChildAt(0)).reset();
		((CustomGalleryView) container.getChildAt(0)).loadZoomableImage(pl.get(currentIndex), 1, true);
		((CustomGalleryView) container.getChildAt(0)).setEdgeDetector(edgeListener);

		updateCaptionText(currentIndex);
		
		// A single image hides both buttons with INVISIBLE, keeping their layout space; at either
		// end one button is shown and the other is GONE.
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
		
		// Runs last so every other image is released once the current one is loaded; it assumes
		// gallery has one child per entry in pl.
		recycleImages();
	}
	
	/**
	 * Override this method to do something each time the image gallery
	 * selects an image. 
	 */
	protected void methodForAdverts() {}

	protected void recycleImages()
	{
		// Iterates pl's size rather than the child count, so a subclass createView must still
		// return one FrameLayout per link.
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
		
		// Reads the resource configuration rather than newConfig; both reflect the new orientation
		// once super has run.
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
		// Rebuilds the whole layout and every child view, keeping currentIndex, so the same image
		// stays selected after rotation.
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
		// The bounds check keeps showNext from wrapping past the last child, so currentIndex stays
		// in step with the displayed child.
		if (currentIndex < pl.size() - 1)
		{			
			gallery.setInAnimation(forwardInAnimation);
			gallery.setOutAnimation(forwardOutAnimation);
			gallery.showNext();

			try
			{
				// Incremented before updateSelection because that method loads
				// pl.get(currentIndex) into the view now shown.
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
		// Stops at the first image so showPrevious never wraps to the last child.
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
	 * Override this with further checking to test the validity of the app. 
	 * Return TRUE to continue, or FALSE to end the activity.
	 * @return true if app is valid
	 */
	protected boolean checkApplicationValidity()
	{
		return true;
	}
	
	/**
	 * Passes touch information over to gestureDetector 
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		// A touch that arrives before makeGallery has created gestureDetector, such as after the
		// empty-list path, is not consumed.
		return gestureDetector != null && gestureDetector.onTouchEvent(event);	
	}

}

/*
 * Shows a drawable either as a plain ImageView or, after setZoomable, as a StretchyImage that a
 * MultiTouchController can drag, scale and rotate. The view is the controller's canvas: the
 * controller finds the image under the fingers with getDraggableObjectAtPoint, reads its state
 * with getPositionAndScale and pushes new state through setPositionAndScale, which the image may
 * refuse to stay within screen bounds. Without zoom, touches go to a GestureDetector around
 * FlingDetector, created by setEdgeListener. Bits in mUIMode decide whether rotation and separate
 * x and y scaling are offered to the controller.
 */
package com.sollario.photos.pinchzoom;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.sollario.photos.DrawableManager;
import com.sollario.photos.NormalImageView;

import java.util.ArrayList;

public class PinchZoomImageView extends NormalImageView implements
		MultiTouchController.MultiTouchObjectCanvas<PinchZoomImageView.StretchyImage> {
	/**
	 * Bit flags tested with &, so each mode switches one capability.
	 */
	private static final int UI_MODE_ROTATE = 1;
	private static final int UI_MODE_ANISOTROPIC_SCALE = 2;

	/**
	 * In the shown code this holds at most one image, since setImageDrawable clears it before
	 * adding.
	 */
	final private ArrayList<StretchyImage> mImages = new ArrayList<StretchyImage>();
	private MultiTouchController<StretchyImage> multiTouchController = new MultiTouchController<StretchyImage>(
			this);
	private MultiTouchController.PointInfo currTouchPoint = new MultiTouchController.PointInfo();
	private boolean mShowDebugInfo = false;
	private int mUIMode = UI_MODE_ROTATE;
	private Paint mLinePaintTouchPointCircle = new Paint();
	private GestureDetector flingDetector;
	/**
	 * False by default; nothing shown sets it back once setZoomable is called.
	 */
	private boolean zoomable;

	public PinchZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PinchZoomImageView(Context context, DrawableManager drawableManager, NormalImageView.LoadingListener listener) {
		super(context, drawableManager, listener);
		init();
	}

	public PinchZoomImageView(Context context) {
		this(context, null);
		// init already ran through the chained constructor; running it again sets the same paint
		// values.
		init();
	}

	public PinchZoomImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init();
	}

	private void init() {
		mLinePaintTouchPointCircle.setColor(Color.CYAN);
		mLinePaintTouchPointCircle.setStrokeWidth(5);
		mLinePaintTouchPointCircle.setStyle(Paint.Style.STROKE);
		mLinePaintTouchPointCircle.setAntiAlias(true);
	}
	
	public void setZoomable(){
		// Checked when a drawable arrives, so call this before setting the image.
		zoomable = true;
	}
	
	@Override
	public void setImageDrawable(Drawable newDrawable) {
		// A null drawable is ignored and the current image stays.
		if (newDrawable != null) {
			if (zoomable) {
				mImages.clear();
				// The new StretchyImage starts with firstLoad set, so load centres it and fits it
				// to the display.
				mImages.add(new StretchyImage(newDrawable, getContext().getResources()));
				loadImages();	
			} else {
				super.setImageDrawable(newDrawable);
			}
		}
	}

	public void loadImages() {
		Resources res = getContext().getResources();
		// Expects an image to be present; an empty list makes get(0) throw.
		mImages.get(0).load(res);
	}

	public void unloadImages() {
		if (mImages.size() != 0) {
			// Drops the drawable; afterwards draw skips the image and load returns early.
			mImages.get(0).unload();
		}
	}
	
	public void setEdgeListener(EdgeTouchListener edgeListener) {
		// Both paths get the listener: the controller for zoomable touches, the fling detector for
		// the plain one.
		multiTouchController.setEdgeListener(edgeListener);
		flingDetector = new GestureDetector(new FlingDetector(edgeListener));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The superclass draws any plain drawable; zoomable images are drawn over it in list
		// order, so the last one ends up on top.
		super.onDraw(canvas);
		int n = mImages.size();
		for (int i = 0; i < n; i++) {
			mImages.get(i).draw(canvas);
		}

		if (mShowDebugInfo)
			drawMultitouchDebugMarks(canvas);
	}

	public void trackballClicked() {
		// Cycles 1, 2, 0; at 0 neither rotation nor separate scaling is offered, and value 3 with
		// both bits is never reached.
		mUIMode = (mUIMode + 1) % 3;
		invalidate();
	}

	private void drawMultitouchDebugMarks(Canvas canvas) {
		if (currTouchPoint.isDown()) {
			float[] xs = currTouchPoint.getXs();
			float[] ys = currTouchPoint.getYs();
			float[] pressures = currTouchPoint.getPressures();
			// At most two points are marked; radius grows with pressure, e.g. pressure 0.5 gives
			// 50 + 40 = 90.
			int numPoints = Math.min(currTouchPoint.getNumTouchPoints(), 2);
			for (int i = 0; i < numPoints; i++)
				canvas.drawCircle(xs[i], ys[i],
						50 + pressures[i] * 80, mLinePaintTouchPointCircle);
			if (numPoints == 2)
				canvas.drawLine(xs[0], ys[0], xs[1], ys[1],
						mLinePaintTouchPointCircle);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Zoomable views return the controller's answer; otherwise all events are claimed while a
		// fling detector exists so it sees whole gestures, and none when it does not.
		boolean handled = true;
		
		if(zoomable){
			handled = multiTouchController.onTouchEvent(event);			
		} else {
			if(flingDetector != null) {
				handled = true;
				flingDetector.onTouchEvent(event);
			} else {
				handled = false;
			}
		}
		
		return handled;
	}

	/** Returns the topmost image containing the point, or null */
	@Override
	public StretchyImage getDraggableObjectAtPoint(MultiTouchController.PointInfo pt) {
		float x = pt.getX();
		float y = pt.getY();
		int n = mImages.size();
		// Searches from the end because the last image is the one drawn on top.
		for (int i = n - 1; i >= 0; i--) {
			StretchyImage im = mImages.get(i);
			if (im.containsPoint(x, y))
				return im;
		}
		return null;
	}

	@Override
	public void selectObject(StretchyImage img, MultiTouchController.PointInfo touchPoint) {
		currTouchPoint.set(touchPoint);
		// Move image to the top of the stack when selected
		if (img != null) {
			// Moving the image to the end draws it last and makes it the first hit for later
			// touches.
			mImages.remove(img);
			mImages.add(img);
		}
		invalidate();
	}

	@Override
	public void getPositionAndScale(StretchyImage img,
			MultiTouchController.PositionAndScale objPosAndScaleOut) {
		// The uniform scale is the mean of the two axes, e.g. 1.2 and 1.8 give 1.5; the flags tell
		// the controller which of uniform scale, separate scales and rotation to use.
		objPosAndScaleOut.set(img.getCenterX(), img.getCenterY(),
				(mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,
				(img.getScaleX() + img.getScaleY()) / 2,
				(mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, img.getScaleX(),
				img.getScaleY(),
				(mUIMode & UI_MODE_ROTATE) != 0, img.getAngle());
	}

	@Override
	public boolean setPositionAndScale(StretchyImage img,
			MultiTouchController.PositionAndScale newImgPosAndScale, MultiTouchController.PointInfo touchPoint) {
		currTouchPoint.set(touchPoint);
		// A refused position leaves the image unchanged and skips the redraw; the result tells the
		// controller.
		boolean ok = img.setPos(newImgPosAndScale);
		if (ok)
			invalidate();
		return ok;
	}

	/**
	 * Keeps an image's centre, scales, angle and its bounding box in view pixels; width and height
	 * become the display-fitted size after the first load.
	 */
	class StretchyImage {
		private Drawable drawable;
		private int width, height, displayWidth, displayHeight;
		private float centerX, centerY, scaleX, scaleY, angle, minX, maxX, minY, maxY;
		private boolean firstRun = true;
		private boolean enableRotation;
		private boolean firstLoad;
		/**
		 * Replaced in getMetrics by 20% of the display width, e.g. 1080 gives 216.
		 */
		private float SCREEN_MARGIN = 100f;

		public StretchyImage(Drawable newDrawable, Resources res) {
			drawable = newDrawable;
			firstLoad = true;
			getMetrics(res);
		}

		private void getMetrics(Resources res) {
			DisplayMetrics metrics = res.getDisplayMetrics();
			// The longer side counts as width in landscape; example: metrics 1080x1920 in
			// landscape give 1920 wide by 1080 high.
			displayWidth = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math
					.max(metrics.widthPixels, metrics.heightPixels) : Math
					.min(metrics.widthPixels, metrics.heightPixels);
			displayHeight = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math
					.min(metrics.widthPixels, metrics.heightPixels) : Math
					.max(metrics.widthPixels, metrics.heightPixels);
			SCREEN_MARGIN = (float) (displayWidth * 0.2);
		}

		public void load(Resources res) {
			float sx, sy, cx, cy;
			// After unload there is no drawable to measure; draw skips it the same way.
			if (drawable == null)
				return;
			getMetrics(res);
			width = drawable.getIntrinsicWidth();
			height = drawable.getIntrinsicHeight();

			if (firstLoad) {
				cx = (displayWidth / 2);
				cy = (displayHeight / 2);
				// getWidth and getHeight here resolve to StretchyImage's own, which still hold the
				// intrinsic size, so sc comes out as 1 for any non-zero size.
				float sc = (float) Math.max(getWidth(), getHeight())
						/ (float) Math.max(width, height);
				sx = sy = sc;

				firstLoad = false;
				float scaleToFit;
				float factorX = displayWidth / (float) width;
				float factorY = displayHeight / (float) height;
				// Fits the whole image inside the display; example: display 1080x1920 and image
				// 2000x1000 give factors 0.54 and 1.92, so 0.54 and a 1080x540 size.
				scaleToFit = (factorX < factorY ? factorX : factorY);
				width = Math.round(width * scaleToFit);
				height = Math.round(height * scaleToFit);

			} else {
				cx = centerX;
				cy = centerY;
				sx = scaleX;
				sy = scaleY;
				// On a reload, an image lying wholly beyond the margin is pulled back; example:
				// margin 216 and maxX 100 set cx to 216.
				if (maxX < SCREEN_MARGIN) {
					cx = SCREEN_MARGIN;
				} else if (minX > (displayWidth - SCREEN_MARGIN)) {
					cx = (displayWidth - SCREEN_MARGIN);
				}
				if (maxY < SCREEN_MARGIN) {
					cy = SCREEN_MARGIN;
				} else if (minY > (displayHeight - SCREEN_MARGIN)) {
					cy = (displayHeight - SCREEN_MARGIN);
				}
			}

			// Rotation restarts at 0; firstRun is still true on the first call, so that position
			// is accepted even unzoomed.
			setPos(cx, cy, sx, sy, 0f);
			firstRun = false;
		}

		public void unload() {
			drawable = null;
		}

		public boolean setPos(MultiTouchController.PositionAndScale newImgPosAndScale) {
			return setPos(
					newImgPosAndScale.getXOff(),
					newImgPosAndScale.getYOff(),
					(mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale
							.getScaleX() : newImgPosAndScale
							.getScale(),
					(mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale
							.getScaleY() : newImgPosAndScale
							.getScale(), newImgPosAndScale.getAngle());
		}

		private boolean setPos(float centerX, float centerY, float scaleX,
				float scaleY, float angle) {
			// Extents use the scales before snapping, and width / 2 is integer division, e.g. 1081
			// gives 540.
			float ws = (width / 2) * scaleX, hs = (height / 2) * scaleY;
			float newMinX = centerX - ws, newMinY = centerY - hs, newMaxX = centerX
					+ ws, newMaxY = centerY + hs;

			// Scales below 1.05 snap to 1, so a slight zoom counts as none.
			if (scaleX < 1.05)
				scaleX = 1;
			if (scaleY < 1.05)
				scaleY = 1;

			if (scaleX > 1.05f && scaleY > 1.05f) {

				// A zoomed image larger than the screen must keep covering it;
				// a smaller one must stay within it.
				if ((height * scaleY) > displayHeight) {
					if (newMinY > 0f)
						return false;
					else if (newMaxY < displayHeight)
						return false;
				} else {
					if (newMinY < 0f)
						return false;
					else if (newMaxY > displayHeight)
						return false;
				}

				if ((width * scaleX) > displayWidth) {
					if (newMinX > 0)
						return false;
					else if (newMaxX < displayWidth)
						return false;
				} else {
					if (newMinX < 0)
						return false;
					else if (newMaxX > displayWidth)
						return false;
				}
			}

			// Zoomed images keep the requested place; otherwise, after the first run, the image
			// snaps back to the display centre at its fitted size.
			if ((scaleX > 1f && scaleY > 1f) || firstRun) {
				this.centerX = centerX;
				this.centerY = centerY;
				this.minX = newMinX;
				this.minY = newMinY;
				this.maxX = newMaxX;
				this.maxY = newMaxY;
			} else {
				this.centerX = (displayWidth / 2);
				this.centerY = (displayHeight / 2);
				this.minX = (displayWidth / 2) - (width / 2);
				this.minY = (displayHeight / 2) - (height / 2);
				this.maxX = (displayWidth / 2) + (width / 2);
				this.maxY = (displayHeight / 2) + (height / 2);

			}

			// Stored scales are the snapped ones, so a request of 1.03 is kept as 1.
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.angle = angle;
			return true;
		}

		public boolean containsPoint(float scrnX, float scrnY) {
			return (scrnX >= minX) && (scrnX <= maxX) && (scrnY >= minY)
					&& (scrnY <= maxY);
		}

		public void draw(Canvas canvas) {
			if (drawable != null) {
				canvas.save();
				// Rotation pivots on the box centre and converts radians to degrees; it is only
				// applied after setRotation(true).
				float dx = (maxX + minX) / 2, dy = (maxY + minY) / 2;
				drawable.setBounds((int) minX, (int) minY, (int) maxX,
						(int) maxY);
				canvas.translate(dx, dy);
				if (enableRotation)
					canvas.rotate(angle * 180.0f / (float) Math.PI);
				canvas.translate(-dx, -dy);
				drawable.draw(canvas);
				canvas.restore();
			}
		}

		public void setRotation(boolean flag) {
			enableRotation = flag;
		}

		public Drawable getDrawable() {
			return drawable;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public float getCenterX() {
			return centerX;
		}

		public float getCenterY() {
			return centerY;
		}

		public float getScaleX() {
			return scaleX;
		}

		public float getScaleY() {
			return scaleY;
		}

		public float getAngle() {
			return angle;
		}

		public float getMinX() {
			return minX;
		}

		public float getMaxX() {
			return maxX;
		}

		public float getMinY() {
			return minY;
		}

		public float getMaxY() {
			return maxY;
		}
	}
}

/*
 * Turns gesture callbacks into EdgeTouchListener calls: a single tap up becomes singleClick, and a
 * fast, mostly horizontal fling becomes hitRight when the finger moves left and hitLeft when it
 * moves right. Flings too far off the horizontal or too short or slow produce no call.
 */
package com.sollario.photos.pinchzoom;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class FlingDetector extends GestureDetector.SimpleOnGestureListener  {

	private static final int SWIPE_MIN_DISTANCE = 180;	
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private EdgeTouchListener edgeListener;
	
	public FlingDetector(EdgeTouchListener newTouchListener) {
		super();
		edgeListener = newTouchListener;
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		edgeListener.singleClick();
		return true;
	}
	
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {

        // A fling whose vertical travel exceeds 250 pixels is rejected; example: y from 100 to 400
        // is 300, so false and no callback.
        if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
            return false;

        try {
            // right to left swipe
            if(e1.getX() - e2.getX() > 180 && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            	edgeListener.hitRight();
            }  else if (e2.getX() - e1.getX() > 180 && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            	edgeListener.hitLeft();
            }

        } catch (Exception e) {
            // A listener failure is logged and reported as an unhandled fling.
            Log.e("FlingDetector", "edge listener failed", e);
            return false;
        }

        // Returns true even when neither direction qualified.
        return true;
    }

}

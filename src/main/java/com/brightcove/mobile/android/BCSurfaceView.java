/*
 * Sizes the surface to the largest box with the video's aspect ratio that fits the space its
 * parent offers; BCPlayerView supplies the video size through setVideoSize.
 */
package com.brightcove.mobile.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class BCSurfaceView extends SurfaceView {
	private static final String TAG = "BCSurfaceView";
	private int mVideoWidth;
	private int mVideoHeight;

	public BCSurfaceView(Context context) {
		super(context);
	}
	
    public BCSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    
    public void setVideoSize(int pWidth, int pHeight) {
    	mVideoWidth = pWidth;
    	mVideoHeight = pHeight;
    }

    public int getVideoWidth() {
    	return mVideoWidth;
    }

    public int getVideoHeight() {
    	return mVideoHeight;
    }

    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
        int lWidth = getDefaultSize(mVideoWidth, pWidthMeasureSpec);
        int lHeight = getDefaultSize(mVideoHeight, pHeightMeasureSpec);
        // shrink one side to keep the video's aspect ratio
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // Compares aspect ratios by cross-multiplying. For a 640x360 video in 1000x1000,
            // 640*1000 exceeds 1000*360, so height becomes 1000*360/640 = 562. With no video size
            // set, default measurement decides both sides.
            if ( mVideoWidth * lHeight > lWidth * mVideoHeight ) {
                lHeight = lWidth * mVideoHeight / mVideoWidth;
            } else if ( mVideoWidth * lHeight < lWidth * mVideoHeight ) {
                lWidth = lHeight * mVideoWidth / mVideoHeight;
            }
        }
        setMeasuredDimension(lWidth, lHeight);
    } 
}

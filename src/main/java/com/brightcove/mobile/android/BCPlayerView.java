/*
 * Wraps a MediaPlayer in a RelativeLayout that holds a centred BCSurfaceView for the picture and a
 * BCPlayerControls bar along the bottom. load only picks a URL from a Video's renditions within a
 * bit-rate window. Opening happens when the surface is created or the view is resized; that builds
 * a fresh MediaPlayer and prepares it asynchronously. mCurrentState tracks where the player is and
 * mTargetState tracks what callers asked for. Because of that, start, pause and seekTo called
 * before preparation are recorded and then applied by the prepared and surface-changed callbacks.
 */
package com.brightcove.mobile.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.brightcove.mobile.android.util.Reporter;
import com.brightcove.mobile.mediaapi.model.Rendition;
import com.brightcove.mobile.mediaapi.model.Video;
import com.brightcove.mobile.mediaapi.model.enums.RegionEnum;

import java.io.IOException;

public class BCPlayerView extends RelativeLayout 
	implements BCPlayerControls.MediaPlayerControl {

	private String TAG = "BCPlayerView";
	private Boolean mLogEnabled = false;
	
	/**
	 * isInPlaybackState treats every state except ERROR, IDLE and PREPARING as one in which
	 * MediaPlayer calls may be made.
	 */
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;
	/**
	 * mCurrentState is what the MediaPlayer has reached. mTargetState is what callers last
	 * requested, kept so a start asked for during preparation still runs once preparation and
	 * surface sizing line up.
	 */
	private int mCurrentState = STATE_IDLE;
	private int mTargetState = STATE_IDLE;

	/**
	 * Default window compared directly against Rendition.getEncodingRate in getURLForVideo,
	 * inclusive at both ends.
	 */
	public static final Integer DEFAULT_LOW_BITRATE = 200000;
	public static final Integer DEFAULT_HIGH_BITRATE = 500000;
	 
	private Video mCurrentVideo = null;
	private String mCurrentURI = null;
	
	private Context mContext = null;
	private AttributeSet mAttributes = null;
	
	private BCSurfaceView mSurfaceView = null;
	private MediaPlayer mMediaPlayer = null;
	private int mVideoWidth;
	private int mVideoHeight;
	private int mSurfaceWidth;
	private int mSurfaceHeight;

	/**
	 * Active window used by getURLForVideo; changing it affects only the URL chosen by the next
	 * load.
	 */
	private Integer mLowBitRate;
	private Integer mHighBitRate;
	
	private BCPlayerControls mMediaController;
	private OnCompletionListener mOnCompletionListener;
	private OnPreparedListener mOnPreparedListener;
	private int mCurrentBufferPercentage;
	private OnErrorListener mOnErrorListener;
	/**
	 * Position in milliseconds to apply once playback state is reached, where zero means none. It
	 * is set by seekTo before preparation and by onSizeChanged and surfaceDestroyed before
	 * teardown; load and a successful seekTo clear it.
	 */
	private int mSeekWhenPrepared;
	
	/**
	 * Set to true together in onPrepared and never cleared, so they read false only until the
	 * first preparation.
	 */
	private boolean mCanPause;
	private boolean mCanSeekBack;
	private boolean mCanSeekForward;
	
	private RegionEnum mRegion;
	
    /**
     * True from load until the first start that reaches playback state, so the stream-start report
     * goes out once per loaded video rather than on every resume.
     */
    private boolean mTrackingNeeded;

    /**
     * Cached duration; -1 means unknown. openVideo resets it and getDuration fills it lazily.
     */
    private int mDuration;
    
    private OnPlaybackChangeListener mOnPlaybackChangeListener;
    
    public void logEnabled(Boolean pLogEnabled) {
    	mLogEnabled = pLogEnabled;
    }
    
    public BCPlayerView(Context pContext, AttributeSet pAttributes, int pDefStyle) {
        super(pContext, pAttributes, pDefStyle);
        mContext = pContext;
        mAttributes = pAttributes;
        initVideoView();
    }
    
    public BCPlayerView(Context pContext, AttributeSet pAttributes) {
        this(pContext, pAttributes, 0);
    }
    
    public BCPlayerView(Context pContext) {
        super(pContext);
        mContext = pContext;
        initVideoView();
    }
    
    /**
     * The surface view is added before the controls, so the controls are drawn over the video. The
     * bit-rate window must be set before any load can choose a URL.
     */
    private void initVideoView() {
    	if (mLogEnabled) Log.d(TAG,"initVideoView()");
        mVideoWidth = 0;
        mVideoHeight = 0;
        resetBitRateRange();
        initSurface();
        mCurrentState = STATE_IDLE;
        mTargetState  = STATE_IDLE;
        initControls();
    }

    private void initSurface() {
        mSurfaceView = new BCSurfaceView(mContext);
        LayoutParams mLayoutParams = new LayoutParams(
        		LayoutParams.WRAP_CONTENT, 
        		LayoutParams.WRAP_CONTENT);
        mLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.addView(mSurfaceView, mLayoutParams);
        // The callback drives the player lifecycle: surfaceCreated opens the video, surfaceChanged
        // may start it, and surfaceDestroyed releases it.
        mSurfaceView.getHolder().addCallback(mSHCallback);
    	// Push-buffer type lets MediaPlayer render into the surface on older platform versions;
    	// newer ones ignore this setting.
    	mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    
    @Override
    protected void onSizeChanged(int pW, int pH, int pOldw, int pOldh) {
    	super.onSizeChanged(pW, pH, pOldw, pOldh);
    	if(mLogEnabled) Log.d(TAG,"onSizeChanged(" + pW + ", " + pH + ", " + pOldw + ", " + pOldh + ")");
    	// Skips the first layout, where the old size is zero, and reopens the player on later
    	// resizes while carrying the position over. Example: if the video is playing at 42000 ms
    	// on rotation, mSeekWhenPrepared becomes 42000, and release keeps the target state.
    	// onPrepared then seeks back to 42000 and can resume. Outside playback state
    	// getCurrentPosition gives 0, so no seek is queued.
    	if(pOldw > 0 && pOldh > 0) {
    		mSeekWhenPrepared = getCurrentPosition();
    		release(false);
    		openVideo();
    	}
    }
    
    protected void initControls() {
        mMediaController = new BCPlayerControls(mContext);
        // Registers this view as the MediaPlayerControl the controls operate on.
        mMediaController.setMediaPlayer(this);
        mMediaController.makeControllerView();
        LayoutParams mLayoutParams = new LayoutParams(
        		LayoutParams.FILL_PARENT, 
        		LayoutParams.WRAP_CONTENT);
        mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.addView(mMediaController, mLayoutParams);
    }

    /**
     * Only redraws the surface; reopening the player on a size change is handled by onSizeChanged.
     */
    public void rotateOrientation() {
    	mSurfaceView.invalidate();
    }
    
    /**
     * Records the video and its chosen URL but opens nothing; playback starts from surfaceCreated
     * or onSizeChanged. pVideoItem must be non-null because getURLForVideo dereferences it. A null
     * URL makes openVideo return without acting.
     */
    public void load(Video pVideoItem) {
    	mSeekWhenPrepared = 0;
    	mCurrentVideo = pVideoItem;
    	mTrackingNeeded = true;
    	mCurrentURI = getURLForVideo(mCurrentVideo);
    	if (mLogEnabled) Log.i(TAG,"Loading media from URL: " + mCurrentURI);
    	requestLayout();
    	invalidate();
    }
    
    /**
     * The listener hears onStop after the player stops but before it is released. Without a player
     * the call does nothing, and onStop is not fired.
     */
    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            if (mOnPlaybackChangeListener != null) mOnPlaybackChangeListener.onStop();
            mMediaPlayer.release();
            mMediaPlayer = null;    
            mCurrentState = STATE_IDLE;
            mTargetState  = STATE_IDLE;
        }
    }
    
    private void openVideo() {
        // Needs both a holder and a URL; otherwise it returns, and a later surfaceCreated or
        // onSizeChanged tries again.
        if (mSurfaceView.getHolder() == null || mCurrentURI == null) {
            return;
        }
        
        // ask the music service to pause so it doesn't play over the video
        Intent lMusicIntent = new Intent("com.android.music.musicservicecommand");
        lMusicIntent.putExtra("command", "pause");
        mContext.sendBroadcast(lMusicIntent);
        
        // Releases any previous player but keeps the target state, so an earlier start request
        // still applies after preparation.
        release(false);
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
            // Duration is unknown until preparation; getDuration queries it afresh.
            mDuration = -1;
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            mCurrentBufferPercentage = 0;
            mMediaPlayer.setDataSource(mCurrentURI);
            mMediaPlayer.setDisplay(mSurfaceView.getHolder());
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            // Preparation is asynchronous; mPreparedListener or mErrorListener reports the
            // outcome.
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (IOException ex) {
        	if (mLogEnabled) Log.w(TAG, "Unable to open content: " + mCurrentURI, ex);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // Open failures go through the same handler as playback errors, so the client listener
            // or the error dialog reports them.
            mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        } catch (IllegalArgumentException ex) {
        	if (mLogEnabled) Log.w(TAG, "Unable to open content: " + mCurrentURI, ex);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
    }

	/**
	 * Stores the real video size and, once both sides are non-zero, gives it to the surface for
	 * measuring. It also fixes the surface buffer to that size, so surfaceChanged then reports
	 * matching dimensions.
	 */
	MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener =
        new MediaPlayer.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(MediaPlayer pPlayer, int pWidth, int pHeight) {
        	if(mLogEnabled) Log.d(TAG,"onVideoSizeChanged(" + pPlayer + ", " + pWidth + ", " + pHeight + ")");
            mVideoWidth = pPlayer.getVideoWidth();
            mVideoHeight = pPlayer.getVideoHeight();
            if (mLogEnabled) Log.d(TAG,"onVideoSizeChanged(video dims = " + mVideoWidth + "x" + mVideoHeight + ")");
            if (mVideoWidth != 0 && mVideoHeight != 0) {
                mSurfaceView.setVideoSize(mVideoWidth, mVideoHeight);
                mSurfaceView.getHolder().setFixedSize(
                		mVideoWidth, mVideoHeight);
            }
        }
    };

    /**
     * Starting is allowed only when the surface already matches the video size. Otherwise the
     * start is left to surfaceChanged, which runs the same check when the surface reaches that
     * size.
     */
    MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer pPlayer) {
        	if(mLogEnabled) Log.d(TAG,"onPrepared()");
            mCurrentState = STATE_PREPARED;
            mCanPause = mCanSeekBack = mCanSeekForward = true;
            if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(mMediaPlayer);

            mVideoWidth = pPlayer.getVideoWidth();
            mVideoHeight = pPlayer.getVideoHeight();
            
            int seekToPosition = mSeekWhenPrepared;
            // seekTo works here because the state is now PREPARED, and it clears the pending
            // position.
            if (seekToPosition != 0) seekTo(seekToPosition);
            if (mVideoWidth != 0 && mVideoHeight != 0) {
            	if (mLogEnabled) Log.d(TAG,"\tvideo size: " + mVideoWidth +"/"+ mVideoHeight);
               mSurfaceView.setVideoSize(mVideoWidth, mVideoHeight);
               mSurfaceView.getHolder().setFixedSize(
               		mVideoWidth, mVideoHeight);
               
               if (mSurfaceWidth == mVideoWidth && mSurfaceHeight == mVideoHeight) {
	               if (mTargetState == STATE_PLAYING) {
	                   start();
	                   if (mMediaController != null) mMediaController.show();
	               } else if (!isPlaying() && (seekToPosition != 0 || getCurrentPosition() > 0)) {
	                   if (mMediaController != null) mMediaController.show(0);
	               }
               }
            }
        }
    };

    /**
     * PLAYBACK_COMPLETED still counts as a playback state, so start replays on the same player
     * without reopening.
     */
    private OnCompletionListener mCompletionListener =
        new OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mMediaController != null) {
                mMediaController.hide();
            }
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mMediaPlayer);
            }
        }
    };
    
    /**
     * A client listener that returns true handles the error by itself. Otherwise a dialog the user
     * cannot cancel is shown, and its Close button reports completion to the completion listener.
     * Returning true stops MediaPlayer from also calling the completion listener itself.
     */
    private OnErrorListener mErrorListener =
        new OnErrorListener() {
        public boolean onError(MediaPlayer pPlayer, int pFrameworkError, int pImplError) {
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            
            if (mMediaController != null) {
                mMediaController.hide();
            }
            
            if (mOnErrorListener != null) {
                if (mOnErrorListener.onError(mMediaPlayer, pFrameworkError, pImplError)) {
                    return true;
                }
            }
            
            String errorText = "Unknown Error";
            if (pFrameworkError == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
                errorText = "The selected media is not valid for progressive playback.";
            }
            AlertDialog.Builder lBuilder = new AlertDialog.Builder(mContext);
            lBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface pDialog, int pWhichButton) {
                    if (mOnCompletionListener != null) {
                        mOnCompletionListener.onCompletion(mMediaPlayer);
                    }
                }
            })
            .setTitle("Playback Error")
            .setMessage(errorText)
            .setCancelable(false)
            .show();
            
            return true;
        }
    };
    
    protected Boolean validateHTTPURL(String pUrl) {
        return pUrl != null && pUrl.trim().length() > 0 && pUrl.startsWith("http://");
    }
    
    /**
     * Picks the highest encoding rate inside the window and falls back to the FLV URL if none fits
     * or the winner's URL fails validation. Example with the defaults and renditions at 150000,
     * 300000, 450000 and 700000: the outer two fall outside, and 450000 beats 300000. A strict
     * comparison keeps the first of equal rates. Returns null when neither source validates.
     */
    protected String getURLForVideo(Video pVideo) {
    	if (mLogEnabled) Log.d(TAG,"getURLForVideo()");
        String lURL = null;
        if(pVideo.getRenditions() != null) {
        	Rendition bestMatch = null;
	        for(Rendition r : pVideo.getRenditions()) {
	        	if (mLogEnabled) Log.d(TAG,"checking rendition: " + r.getEncodingRate());
	        	if (r.getEncodingRate() >= mLowBitRate 
	        			&& r.getEncodingRate() <= mHighBitRate 
	        			&& (bestMatch == null || r.getEncodingRate() > bestMatch.getEncodingRate())) {
	                bestMatch = r;
	            }
	        }
	        
	        if (bestMatch != null && validateHTTPURL(bestMatch.getUrl())) {
	        	if (mLogEnabled) Log.d(TAG,"found a valid rendition [" + bestMatch.getFrameWidth() + "x" + bestMatch.getFrameHeight() + " @ " + bestMatch.getEncodingRate() + "]: " + bestMatch.getUrl());
	            lURL = bestMatch.getUrl();
	        }
        } else {
        	if (mLogEnabled) Log.e(TAG,"renditions were null");
        }
        
        if (lURL == null) {
        	if(validateHTTPURL(pVideo.getFlvUrl())) {
        		if (mLogEnabled) Log.d(TAG,"using FLVURL: " + pVideo.getFlvUrl());
                lURL = pVideo.getFlvUrl();
            } else {
            	if (mLogEnabled) Log.e(TAG,"got null URL");
            }
        }
        return lURL;
    }
    
    public void resetBitRateRange() {
    	mLowBitRate = DEFAULT_LOW_BITRATE;
    	mHighBitRate = DEFAULT_HIGH_BITRATE;
    }
    
    /**
     * Throws before changing anything when pLow exceeds pHigh. Equal bounds are allowed and match
     * only renditions at exactly that rate. Null arguments throw on unboxing.
     */
    public void setRenditionBitRateRange(Integer pLow, Integer pHigh) {
    	if(pLow > pHigh) {
    		throw new IllegalArgumentException("low value must be lower than high value");
    	}
    	mLowBitRate = pLow;
    	mHighBitRate = pHigh;
	}
    
	public Integer getLowBitRate() {
		return mLowBitRate;
	}
	
	public Integer getHighBitRate() {
		return mHighBitRate;
	}
	
	protected void setOnPreparedListener(OnPreparedListener pListener) {
        mOnPreparedListener = pListener;
    }
	
	protected void setOnCompletionListener(OnCompletionListener pListener) {
        mOnCompletionListener = pListener;
    }
	
	public void setOnErrorListener(OnErrorListener pListener) {
        mOnErrorListener = pListener;
    }
	
    /**
     * Holds the last reported percentage; getBufferPercentage exposes it only while a player
     * exists.
     */
    private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener =
        new MediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(MediaPlayer pPlayer, int pPercent) {
            mCurrentBufferPercentage = pPercent;
        }
    };
    
	SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        // Starts only when a start was requested and the surface has reached the video size. start
        // itself ignores the call while still preparing, apart from recording the target.
        public void surfaceChanged(SurfaceHolder pHolder, int pFormat, int pWidth, int pHeight) {
        	if(mLogEnabled) Log.d(TAG,"surfaceChanged(" + pHolder + ")");
        	mSurfaceWidth = pWidth;
        	mSurfaceHeight = pHeight;
        	boolean isValidState =  (mTargetState == STATE_PLAYING);
            boolean hasValidSize = (mVideoWidth == pWidth && mVideoHeight == pHeight);
            if (mMediaPlayer != null && isValidState && hasValidSize) {
                if (mSeekWhenPrepared != 0) {
                    seekTo(mSeekWhenPrepared);
                }
                start();
                if (mMediaController != null) {
                    mMediaController.show();
                }
            }
        }
    
        // Each new surface opens a fresh player from mCurrentURI.
        public void surfaceCreated(SurfaceHolder pHolder) {
        	if(mLogEnabled) Log.d(TAG,"surfaceCreated(" + pHolder + ")");
            openVideo();
        }
    
        // Saves the position only while playing. release clears the target only when not playing,
        // so a playing video is reopened by the next surfaceCreated and resumes at the saved
        // position. A paused video's position is not saved.
        public void surfaceDestroyed(SurfaceHolder pHolder) {
        	if(mLogEnabled) Log.d(TAG,"surfaceDestroyed(" + pHolder + ")");
            if (isPlaying()) {
                mSeekWhenPrepared = getCurrentPosition();
            }
            if (mMediaController != null) mMediaController.hide();
            release(!isPlaying());
        }
    };
    
    /**
     * reset precedes release before the player is dropped. mTargetState is cleared only on
     * request, which lets callers decide whether a pending start survives.
     */
    private void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (clearTargetState) {
                mTargetState  = STATE_IDLE;
            }
        }
    }
        
    /**
     * Toggles the controls only in playback state; returning false leaves the touch unconsumed.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent pEvent) {
        if (isInPlaybackState() && mMediaController != null) {
            toggleMediaControlsVisiblity();
        }
        return false;
    }

    @Override
    public final boolean onTrackballEvent(MotionEvent pEvent) {
        if (isInPlaybackState() && mMediaController != null) {
            toggleMediaControlsVisiblity();
        }
        return false;
    }

    /**
     * Back, volume, menu and call keys skip handling here. Play/pause and headset hook toggle
     * playback and are the only keys consumed. Media stop pauses if playing, and other keys toggle
     * the controls; both of those still pass to super.
     */
    @Override
    public final boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
        boolean isKeyCodeSupported = pKeyCode != KeyEvent.KEYCODE_BACK &&
                                     pKeyCode != KeyEvent.KEYCODE_VOLUME_UP &&
                                     pKeyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
                                     pKeyCode != KeyEvent.KEYCODE_MENU &&
                                     pKeyCode != KeyEvent.KEYCODE_CALL &&
                                     pKeyCode != KeyEvent.KEYCODE_ENDCALL;
        if (isInPlaybackState() && isKeyCodeSupported && mMediaController != null) {
            if (pKeyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                    pKeyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (mMediaPlayer.isPlaying()) {
                    pause();
                    mMediaController.show();
                } else {
                    start();
                    mMediaController.hide();
                }
                return true;
            } else if (pKeyCode == KeyEvent.KEYCODE_MEDIA_STOP
                    && mMediaPlayer.isPlaying()) {
                pause();
                mMediaController.show();
            } else {
                toggleMediaControlsVisiblity();
            }
        }
        
        return super.onKeyDown(pKeyCode, pEvent);
    }

    private void toggleMediaControlsVisiblity() {
        if (mMediaController.isShowing()) {
            mMediaController.hide();
        } else {
            mMediaController.show();
        }
    }

    /**
     * Outside playback state this only records the target, so onPrepared or surfaceChanged starts
     * later. When it does start, the tracking report precedes the playback listener's onStart.
     */
    public void start() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
	        if (mTrackingNeeded) {
	        	Reporter.setRegion(mRegion);
	        	Reporter.trackStreamStart(mCurrentVideo);
	        	mTrackingNeeded = false;
	        }
	        if (mOnPlaybackChangeListener != null) mOnPlaybackChangeListener.onStart();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    /**
     * Pausing a player that is not playing changes no state but still sets the target, so a later
     * preparation will not start on its own.
     */
    public void pause() {
        if (isInPlaybackState()) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mCurrentState = STATE_PAUSED;
            }
        }
        mTargetState = STATE_PAUSED;
    }
    
    /**
     * Caches a positive duration per open and re-queries when the cached value is not positive;
     * outside playback state it returns -1.
     */
    public int getDuration() {
        if (isInPlaybackState()) {
            if (mDuration > 0) {
                return mDuration;
            }
            mDuration = mMediaPlayer.getDuration();
            return mDuration;
        }
        mDuration = -1;
        return mDuration;
    }

    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Before preparation the position is kept and applied later by onPrepared or surfaceChanged;
     * afterwards it seeks directly and clears the pending value.
     */
    public void seekTo(int pPos) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(pPos);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = pPos;
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public int getBufferPercentage() {
        if (mMediaPlayer != null) {
            return mCurrentBufferPercentage;
        }
        return 0;
    }

    private boolean isInPlaybackState() {
        return (mMediaPlayer != null &&
                mCurrentState != STATE_ERROR &&
                mCurrentState != STATE_IDLE &&
                mCurrentState != STATE_PREPARING);
    }

    public boolean canPause() {
        return mCanPause;
    }

    public boolean canSeekBackward() {
        return mCanSeekBack;
    }

    public boolean canSeekForward() {
        return mCanSeekForward;
    }
    
    public void setRegion(RegionEnum pRegion) {
    	mRegion = pRegion;
    }
    
    public RegionEnum getRegion() {
    	return mRegion;
    }
    
    public void setOnPlaybackChangeListener(OnPlaybackChangeListener pListener) {
    	mOnPlaybackChangeListener = pListener;
    }
    
    public interface OnPlaybackChangeListener {
    	public void onStart();
    	public void onStop();
    }

}

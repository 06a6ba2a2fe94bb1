/*
 * Draws custom playback controls over a VideoView: a play/pause button, 5-second skip buttons, a
 * seek bar, and elapsed and remaining time labels. Callers must call setPlayer before init,
 * because initViews registers prepared and completion listeners on the player;
 * setJPStartFinishListener can be called at any time. While playback runs, onEverySecond reposts
 * itself on timerHandler every second to move the seek bar and update the labels. onPrepared,
 * pauseResume and the seek bar release restart that loop, and isPlaying records whether playback
 * should resume after a drag.
 */
package com.sollario.jp.components;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.sollario.jp.JP_Application;
import com.sollario.jpbase.R;

public class ModifiedMediaController extends FrameLayout{

    protected Handler timerHandler;

    private VideoView mPlayer;

    private SeekBar seekBar;
    private TextView mEndTime, mCurrentTime;
    /**
     * Set true on prepare and resume, and false on pause and completion; a seek drag pauses the
     * player without clearing it.
     */
    private boolean isPlaying;

    private ImageButton playButton, forwardButton, backButton;

    private JPStartFinishListener completionListener;
    private JP_Application application;

    public ModifiedMediaController(Context context, JP_Application application) {
        super(context);
        this.application = application;

    }

    public void setPlayer(VideoView player) {
        mPlayer = player;
    }

    public void setJPStartFinishListener(JPStartFinishListener completionListener) {
        this.completionListener = completionListener;
    }

    /**
     * Creates the handler before wiring the views, because the listeners set up in initViews post
     * to timerHandler.
     */
    public void init(){
        View view = LayoutInflater.from(getContext()).inflate(R.layout.bcplayer_controls, this, false);
        addView(view);
        timerHandler = new Handler();
        initViews(view);
    }

    private void initViews(View view){
        seekBar = (SeekBar) view.findViewById(R.id.mediacontroller_progress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Dragging pauses the player in onProgressChanged, so on release playback restarts
                // only if it was playing before.
                if(isPlaying){
                    mPlayer.start();
                    playButton.setImageResource(R.drawable.btn_pause);
                    timerHandler.removeCallbacks(onEverySecond);
                    timerHandler.postDelayed(onEverySecond, 1000);

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
                if (fromUser && mPlayer != null) {
                    // Progress is in milliseconds because the max is set to the duration in
                    // onPrepared; seeking is skipped while the duration is 0.
                    if(mPlayer.getDuration() != 0){
                        mPlayer.pause();
                        mPlayer.seekTo(progress);
                        playButton.setImageResource(R.drawable.btn_play);
                        setCurrentText(progress);
                        setRemainingText(progress);

                    }
                }
            }
        });

        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                seekBar.setProgress(0);
                // The duration is in milliseconds, so each seek bar step is one millisecond of
                // video.
                seekBar.setMax(mPlayer.getDuration());
                timerHandler.removeCallbacks( onEverySecond );
                timerHandler.postDelayed( onEverySecond, 1000 );
                playButton.setImageResource(R.drawable.btn_pause);
                isPlaying = true;
                if(completionListener != null){
                    completionListener.started();
                }
            }
        });

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Passing null clears every pending callback and message on this handler, which
                // stops the once-a-second updates.
                timerHandler.removeCallbacksAndMessages(null);
                playButton.setImageResource(R.drawable.btn_play);
                isPlaying = false;
                if(completionListener != null){
                    completionListener.completed();
                }
            }
        });


        playButton = (ImageButton) view.findViewById(R.id.pause);
        playButton.setOnClickListener(playClick);
        forwardButton = (ImageButton) view.findViewById(R.id.ffwd);
        forwardButton.setOnClickListener(forwardClick);
        backButton = (ImageButton) view.findViewById(R.id.rew);
        backButton.setOnClickListener(backClick);
        mCurrentTime = (TextView) view.findViewById(R.id.time_current);
        mEndTime = (TextView) view.findViewById(R.id.time);
    }

    /**
     * Each run reposts itself one second later only while the player is playing, so the loop ends
     * on its own after a pause; removeCallbacks first keeps two copies from stacking.
     */
    protected Runnable onEverySecond = new Runnable() {
        public void run() {
            if(mPlayer != null){
                seekBar.setProgress(mPlayer.getCurrentPosition());
                setCurrentText(mPlayer.getCurrentPosition());
                setRemainingText(mPlayer.getCurrentPosition());

                if(mPlayer.isPlaying()) {
                    timerHandler.removeCallbacks( onEverySecond );
                    timerHandler.postDelayed( onEverySecond, 1000 );
                }
            }else{
                timerHandler.removeCallbacks( onEverySecond );
            }
        }
    };

    /**
     * Formats milliseconds as m:ss, so 125000 gives 2:05; minutes wrap at 60, which drops any
     * hours.
     */
    protected void setCurrentText(int progress) {
        int seconds = (progress / 1000) % 60;
        int minutes = (progress / (1000 * 60)) % 60;
        String d = String.format("%d:%02d", minutes, seconds);
        mCurrentTime.setText(d);
    }

    /**
     * Shows duration minus progress with a leading minus sign; with a 200000 ms duration and
     * progress of 125000 the label reads -1:15.
     */
    protected void setRemainingText(int progress) {
        int result = mPlayer.getDuration() - progress;
        int seconds = (result / 1000) % 60;
        int minutes = (result / (1000 * 60)) % 60;
        String d = String.format("%d:%02d", minutes, seconds);
        mEndTime.setText("-"+ d);
    }


    View.OnClickListener playClick = new View.OnClickListener() {
        @Override
        public void onClick(View controls) {
            pauseResume();
        }
    };

    /**
     * Toggles on the player's own playing state rather than the field, and resuming also restarts
     * the one-second update loop.
     */
    public void pauseResume(){
        if(mPlayer != null ){
            if(mPlayer.isPlaying()){
                mPlayer.pause();
                playButton.setImageResource(R.drawable.btn_play);
                isPlaying = false;
            }else{
                mPlayer.start();
                playButton.setImageResource(R.drawable.btn_pause);
                timerHandler.removeCallbacks( onEverySecond );
                timerHandler.postDelayed( onEverySecond, 1000 );
                isPlaying = true;
            }
        }
    }

    View.OnClickListener forwardClick = new View.OnClickListener() {
        @Override
        public void onClick(View controls) {
            if(mPlayer.canSeekForward()) {
                // A skip that would reach or pass the end is ignored rather than clamped, so at
                // 196000 of 200000 ms nothing happens.
                if(mPlayer.getCurrentPosition()+ 5000 < mPlayer.getDuration()){
                    mPlayer.seekTo(mPlayer.getCurrentPosition() + 5000);
                }
            }
        }
    };

    View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View controls) {
            if(mPlayer.canSeekBackward()) {
                // Unlike the forward skip, a backward skip past the start clamps to 0, so from
                // 3000 ms it seeks to 0.
                if(mPlayer.getCurrentPosition() - 5000 > 0){
                    mPlayer.seekTo(mPlayer.getCurrentPosition() - 5000);
                }else{
                    mPlayer.seekTo(0);
                }
            }
        }
    };

    /**
     * started fires from onPrepared and completed from onCompletion, each only when a listener has
     * been set.
     */
    public interface JPStartFinishListener{
        public void started();
        public void completed();
    }

}

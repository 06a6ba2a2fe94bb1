// Stand-in for the Brightcove player SDK's BCPlayerControls: a controller bar (play/pause button, seek bar, time) over a MediaPlayerControl, shown and hidden as BCPlayerView asks.
package com.brightcove.mobile.android;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class BCPlayerControls extends LinearLayout {

	public interface MediaPlayerControl {
		void start();
		void pause();
		int getDuration();
		int getCurrentPosition();
		void seekTo(int pos);
		boolean isPlaying();
		int getBufferPercentage();
		boolean canPause();
	}

	private static final int DEFAULT_TIMEOUT = 3000;
	private MediaPlayerControl player;
	private Button pauseButton;
	private SeekBar progress;
	private TextView time;
	private final Runnable hider = () -> hide();
	private final Runnable updater = new Runnable() {
		public void run() {
			update();
			if (isShowing()) postDelayed(this, 1000);
		}
	};

	public BCPlayerControls(Context context) {
		super(context);
		setVisibility(GONE);
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		this.player = player;
	}

	public View makeControllerView() {
		removeAllViews();
		pauseButton = new Button(getContext());
		pauseButton.setOnClickListener(v -> {
			if (player.isPlaying()) player.pause();
			else player.start();
			show();
		});
		progress = new SeekBar(getContext());
		progress.setMax(1000);
		progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
				if (fromUser) player.seekTo((int) ((long) player.getDuration() * value / 1000));
			}

			public void onStartTrackingTouch(SeekBar bar) {
				show(0);
			}

			public void onStopTrackingTouch(SeekBar bar) {
				show();
			}
		});
		time = new TextView(getContext());
		addView(pauseButton);
		addView(progress, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(time);
		return this;
	}

	public void show() {
		show(DEFAULT_TIMEOUT);
	}

	/** Shows the bar; it hides itself after timeout ms, or stays when timeout is 0. */
	public void show(int timeout) {
		setVisibility(VISIBLE);
		removeCallbacks(updater);
		post(updater);
		removeCallbacks(hider);
		if (timeout != 0) postDelayed(hider, timeout);
	}

	public void hide() {
		setVisibility(GONE);
		removeCallbacks(updater);
		removeCallbacks(hider);
	}

	public boolean isShowing() {
		return getVisibility() == VISIBLE;
	}

	private void update() {
		if (player == null || pauseButton == null) return;
		int duration = player.getDuration(), position = player.getCurrentPosition();
		pauseButton.setText(player.isPlaying() ? "Pause" : "Play");
		pauseButton.setEnabled(player.canPause() || !player.isPlaying());
		if (duration > 0) progress.setProgress((int) (1000L * position / duration));
		progress.setSecondaryProgress(player.getBufferPercentage() * 10);
		time.setText(format(position) + " / " + format(Math.max(duration, 0)));
	}

	private static String format(int ms) {
		int s = ms / 1000;
		return s / 60 + ":" + String.format("%02d", s % 60);
	}
}

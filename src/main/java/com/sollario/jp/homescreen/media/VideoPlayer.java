/*
 * Plays one video full screen. onCreate shows a cancellable loading dialog, reads the videoId
 * extra, finds the views and asks BrightCoveDownloader for a playable URL. When the URL arrives,
 * loadVideo starts the VideoView and sortOutControls attaches a ModifiedMediaController; its start
 * callback closes the dialog and its completion callback closes the screen. Tapping the player
 * toggles the controls and header, and onPause and onResume pause and restart playback while the
 * app is in the background. Every exit path goes through finishActivity, so the same slide-down
 * transition is used.
 */
package com.sollario.jp.homescreen.media;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.brightcove.mobile.mediaapi.ReadAPI;
import com.brightcove.mobile.mediaapi.model.enums.MediaDeliveryTypeEnum;
import com.sollario.jp.JP_Application;
import com.sollario.jp.components.BrightCoveDownloader;
import com.sollario.jp.components.ModifiedMediaController;
import com.sollario.jpbase.R;

import java.util.ArrayList;

public class VideoPlayer extends Activity
{
	private Context context;
	private JP_Application application;

	private LinearLayout controlsContainer;
	private RelativeLayout headerBar;

	private RelativeLayout playerContainer;
	private ModifiedMediaController controller;
	/**
	 * True only while a video paused by onPause has not yet been resumed by onResume.
	 */
	private boolean pausedInBackground;
	private VideoView player;
	private ProgressDialog spinnerDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//Set animation to over the previous screen and make view fullscreen
		overridePendingTransition(R.anim.animation_enterup, R.anim.animation_leaveup);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//Set view and loading dialog properties
		setContentView(R.layout.video_activity);
		spinnerDialog = new ProgressDialog(this);
		spinnerDialog.setMessage("Loading Video...");
		spinnerDialog.setCanceledOnTouchOutside(false);
		// Cancelable, but not by an outside touch, so only a back press while loading cancels it;
		// the cancel listener then closes the activity.
		spinnerDialog.setCancelable(true);
		spinnerDialog.show();
		spinnerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog)
			{
				finishActivity();
			}
		});

		//Keep context and application references
		context = this;
		application = (JP_Application) context.getApplicationContext();

		String videoId = "";
		if (getIntent().getExtras() != null)
		{
			videoId = getIntent().getExtras().getString("videoId");
		}
		else
		{
			finishActivity();
		}

		//Set up views such as buttons
		setUpViews();
		downloadVideo(videoId);
	}

	private void downloadVideo(String videoId)
	{
		Log.d("VideoPlayer", "Vid " + videoId);
		// The ReadAPI is built with the Brightcove key from the app's JSON values and set to HTTP
		// delivery before it is handed off.
		ReadAPI readAPI = new ReadAPI(application.getJsonVals().brightcoveKey);
		readAPI.setMediaDeliveryType(MediaDeliveryTypeEnum.HTTP);
		try
		{
			ArrayList<Object> params = new ArrayList<Object>();
			BrightCoveDownloader.BrightCoveListener listener = new BrightCoveDownloader.BrightCoveListener() {

				@Override
				public void finished(String url)
				{
					loadVideo(url);
				}
			};
			// The downloader receives a single list that holds, at positions 0 to 2, the listener,
			// the video id and the ReadAPI.
			params.add(0, listener);
			params.add(1, videoId);
			params.add(2, readAPI);
			new BrightCoveDownloader().execute(params);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void setUpViews()
	{
		Button backButton = (Button) findViewById(R.id.video_close_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finishActivity();
			}
		});

		headerBar = (RelativeLayout) findViewById(R.id.header_bar);

		playerContainer = (RelativeLayout) findViewById(R.id.player_container);
		player = (VideoView) findViewById(R.id.player);

		controlsContainer = (LinearLayout) findViewById(R.id.player_controls_container);
	}

	private void loadVideo(String videoUrl)
	{

		Log.d("VideoPlayer", "" + videoUrl);

		player.setVideoURI(Uri.parse(videoUrl));
		// Playback starts before the controller exists; controller stays null until this runs,
		// which is why onPause and onResume check it.
		player.start();

		sortOutControls();
	}

	private void sortOutControls()
	{
		controller = new ModifiedMediaController(context, application);
		controlsContainer.addView(controller);
		controller.setJPStartFinishListener(new ModifiedMediaController.JPStartFinishListener() {
			@Override
			public void completed()
			{
				//Auto Finish on video complete
				finishActivity();
			}

			@Override
			public void started()
			{
				spinnerDialog.dismiss();
			}
		});

		controller.setPlayer(player);
		controller.init();

		playerContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				showHideControls();
			}
		});
	}

	protected void showHideControls()
	{
		if (controlsContainer.isShown())
		{
			controlsContainer.setVisibility(View.GONE);
			controlsContainer.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadeout));

			// The header becomes INVISIBLE rather than GONE, so it keeps its space in the layout
			// while the controls collapse.
			headerBar.setVisibility(View.INVISIBLE);
			headerBar.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadeout));
		}
		else
		{
			controlsContainer.setVisibility(View.VISIBLE);
			controlsContainer.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadein));

			headerBar.setVisibility(View.VISIBLE);
			headerBar.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadein));
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Only a playing video is paused, and only a video paused here is resumed, so a video
		// the user paused stays paused.
		if (controller != null && player.isPlaying())
		{
			controller.pauseResume();
			pausedInBackground = true;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Clearing the flag after resuming keeps a later onResume from toggling playback again.
		if (controller != null && pausedInBackground)
		{
			controller.pauseResume();
			pausedInBackground = false;
		}
	}

	/**
	 * Finish the jp vid player activity
	 */
	private void finishActivity()
	{
		finish();
    	// The transition is set after finish so the exit slide replaces the default animation.
    	overridePendingTransition(R.anim.animation_leaveup_back, R.anim.animation_enterup_back);
	}

	/**
	 * Over ride back button 
	 */
	@Override
	public void onBackPressed()
	{
		// Back goes through finishActivity so it uses the same exit slide.
		finishActivity();
	}
}

/*
 * Robolectric test of the video player: a video is looked up on the local feed server and its URL
 * is registered with the shadow media player as a 60-second clip. The test then brings up the
 * player's surface by hand, checks that playback starts, and drives the control bar: pause,
 * resume, and a step of the seek bar. Each posted step is run by idling the main looper before the
 * state is checked.
 */
package com.brightcove.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.widget.Button;
import android.widget.SeekBar;
import com.brightcove.mobile.mediaapi.ReadAPI;
import com.brightcove.mobile.mediaapi.model.Video;
import com.brightcove.mobile.mediaapi.model.enums.VideoFieldEnum;
import java.util.EnumSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import server.FeedServer;

/** A video looked up on the video service plays in BCPlayerView; its control bar pauses, resumes and seeks it. */
@RunWith(RobolectricTestRunner.class)
public class BCPlayerViewTest {

	@Test
	public void playsAVideoAndItsControlsPauseAndSeek() throws Exception {
		// The server is needed only for the lookup and is stopped in finally, so a failed lookup
		// does not leave port 8089 taken.
		FeedServer server = FeedServer.start(8089);
		Video video;
		try {
			video = new ReadAPI("token").findVideoByReferenceId("nc-vid-1001", EnumSet.of(VideoFieldEnum.ID, VideoFieldEnum.VIDEOFULLLENGTH), null);
		} finally {
			server.stop();
		}
		// Without this registration the shadow player does not know the data source; MediaInfo
		// gives a 60000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getFlvUrl()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		BCPlayerView player = new BCPlayerView(screen);
		screen.setContentView(player);
		player.load(video);
		player.start();
		// The surface comes up, and (the stand-in player reports a 0x0 video) reaches the video's size.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((BCSurfaceView) player.getChildAt(0)).getFakeSurfaceHolder();
		// Robolectric creates no real surface, so each registered callback is told directly that
		// the surface exists.
		for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
		ShadowLooper.idleMainLooper();
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 0, 0);
		ShadowLooper.idleMainLooper();
		assertTrue(player.isPlaying());

		// Child 0 of the player is the surface view and child 1 is the control bar.
		BCPlayerControls controls = (BCPlayerControls) player.getChildAt(1);
		Button pause = (Button) controls.getChildAt(0);
		assertTrue(controls.isShowing());
		assertEquals("Pause", pause.getText().toString());
		assertTrue(pause.isEnabled());
		pause.performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(player.isPlaying());
		assertEquals("Play", pause.getText().toString());
		// No looper idle is needed here; resuming shows in isPlaying at once.
		pause.performClick();
		assertTrue(player.isPlaying());

		SeekBar seek = (SeekBar) controls.getChildAt(1);
		// One DPAD-right step on the seek bar has to move playback to at least 3000 ms of the
		// 60000 ms clip.
		seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		ShadowLooper.idleMainLooper();
		assertTrue(player.getCurrentPosition() >= 3000);
	}
}

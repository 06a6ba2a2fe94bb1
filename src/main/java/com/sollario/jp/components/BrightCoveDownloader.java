/*
 * Runs a Brightcove Media API lookup off the main thread and passes the resulting URL to a
 * listener on the main thread. The caller executes it with one ArrayList holding, in order, the
 * listener, the reference id and the ReadAPI. doInBackground stores these in fields so that
 * onPostExecute can reach the listener afterwards.
 */
package com.sollario.jp.components;

import android.os.AsyncTask;
import android.util.Log;

import com.brightcove.mobile.mediaapi.ReadAPI;
import com.brightcove.mobile.mediaapi.model.Video;
import com.brightcove.mobile.mediaapi.model.enums.VideoFieldEnum;

import java.util.ArrayList;
import java.util.EnumSet;

/*
 * Retrieves the full-length URL behind a Brightcove video.
 */
public class BrightCoveDownloader extends AsyncTask<ArrayList, Void, String>  {

	private BrightCoveListener listener;	
	private String videoId;
	private ReadAPI readApi;
	
	public interface BrightCoveListener{
        public void finished(String url);
	}
	
	protected String doInBackground(ArrayList... input) {
		
		// Unpack the listener, video id and API passed in
		ArrayList params = input[0];
		listener = (BrightCoveListener)params.get(0);
		videoId = (String)params.get(1);
		readApi = (ReadAPI)params.get(2);
		
		String videoUrl = "";
		try {
			EnumSet<VideoFieldEnum> videoFields = VideoFieldEnum.createEmptyEnumSet();
            videoFields.add(VideoFieldEnum.ID);
            videoFields.add(VideoFieldEnum.NAME);
            videoFields.add(VideoFieldEnum.RENDITIONS);
            videoFields.add(VideoFieldEnum.VIDEOSTILLURL);
            videoFields.add(VideoFieldEnum.VIDEOFULLLENGTH);
            // The id is looked up as a reference id, not a video id, and only the fields added
            // above are requested.
            Video presentationVideo = readApi.findVideoByReferenceId(videoId, videoFields, null);
			Log.d("VideoLookup", ""+presentationVideo.getVideoFullLength().getUrl());

            // Set the Video URL
            videoUrl = presentationVideo.getVideoFullLength().getUrl();
		}
		catch (Exception e) {
			// Any failure, including a lookup that yields no video, leaves videoUrl empty, so the
			// listener receives an empty string rather than null.
			e.printStackTrace();
		}

		// Return the String
		return videoUrl;
	}

	protected void onPostExecute(String resultValue) {
		
		// Hand the URL to the listener
		listener.finished(resultValue);
	}
}

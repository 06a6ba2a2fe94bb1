package com.sollario.jp.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sollario.jp.JP_Application;
import com.sollario.jp.json.JSONValues;
import com.sollario.jpbase.R;

//activity for changing the size of the text in the articles
public class JP_ArticleSize extends Activity{

	private TextView articleSample;
	private SeekBar seekBar;
	/**
	 * Base size from JSONValues; the slider range is base-5 to base+9, 15 steps.
	 */
	private int textSize; //text size as specified in the feed
	private int maxSize;
	private int minSize;
	private int progressSize; //text size as selected by the user
	private TextView sizeText;
	private JP_Application application;
	public static final String PREFS_NAME = "SavedPrefsFile";
	private SharedPreferences savedPrefs;
	private SharedPreferences.Editor editor;
	/**
	 * Saved under "progressBar" so the slider can be restored without recomputing it from the text
	 * size.
	 */
	private int realProgress; //position of the seekbar
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.animation_enterup, R.anim.animation_leaveup);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_article_size);
		application = (JP_Application) getApplication();
		
		//resize the dialog box for mid tablets
		resizeForMidTablet();
		
		//initiate views
		setUpViews();
	}
	
	
	//set up views
	private void setUpViews(){
		savedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    editor = savedPrefs.edit();
		
	    //get article body size from jsonValues
		JSONValues jsonVals = application.getJsonVals();
		textSize = jsonVals.articleBodySize; 
		// E.g. articleBodySize 14 gives range 9..23 and seekBar max 14, matching the 0..14 cases
		// in expressAsPercentage.
		maxSize = textSize +9;
		minSize = textSize -5;
		
		//get the size from shared prefs or default to text size from jsonValues
		int savedTextSize = savedPrefs.getInt("savedTextSize", textSize);
		
		//set the text
		articleSample = (TextView) findViewById(R.id.article_textsize_body);
		articleSample.setTextSize(savedTextSize);
		
		//set up the seekbar
		seekBar = (SeekBar) findViewById(R.id.settings_seekbar);
		
		//max is difference between the min and max values
		seekBar.setMax(maxSize - minSize);
		
		//get the previous value of the seekbar or set it to default
		int progressDefault = savedPrefs.getInt("progressBar", seekBar.getMax()/2 -2);
		
		//set the default position of the seekbar
		seekBar.setProgress(progressDefault);
		realProgress = progressDefault;
		progressSize = minSize + progressDefault;
		
		sizeText = (TextView) findViewById(R.id.article_textsize_size);
		sizeText.setText("Size: " + expressAsPercentage(seekBar.getProgress()) + "%");
		
		//close the dialog box
		final Button closeButton = (Button) findViewById(R.id.article_textsize_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//finish the activity
				finishActivity();				
			}
		});
		
		final Button resetButton = (Button) findViewById(R.id.article_textsize_reset);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//move seekbar to default position and save that
				seekBar.setProgress(seekBar.getMax()/2 -2);
				editor.putInt("savedTextSize", textSize);
				editor.putInt("progressBar", seekBar.getMax()/2 -2);
				editor.commit();
				
				//notify the application that change has happened so that the article can be refreshed
				application.setSizeChanged(true);
			}
		});
		
		//SeekbarChange listener
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  
            @Override  
            //when the seekbar thumb stops moving, save the value of size and position of the seekbar
            public void onStopTrackingTouch(SeekBar seekBar) {  
            	Log.d("Rowan", "End" + " " + progressSize);
            	Log.d("Rowan", "Real" + " " + realProgress);
            	editor.putInt("savedTextSize", progressSize);
            	editor.putInt("progressBar", realProgress);
            	editor.commit();
            	
            	//change the state of the application as size has changed
            	application.setSizeChanged(true);
            }  

			@Override
            public void onStartTrackingTouch(SeekBar seekBar) {  
            }  
            //when progress changes 
            @Override  
            public void onProgressChanged(SeekBar seekBar, int progress,  
                    boolean fromUser) {  
                // Text size is minSize plus progress, so progress 5 gives the feed size exactly.
                progressSize = minSize + progress;
                realProgress = progress;
            	//change size of the text to be the same as the user selected
                sizeText.setText("Size: " + expressAsPercentage(progress) + "%");
              	articleSample.setTextSize(progressSize);
            	
            }  
        });  
    }  
	
	//return progress value as percentage
	protected int expressAsPercentage(int progressSize){
		int percent = 0;
		// Each step is 5%, from 75% at 0 to 145% at 14; any other progress returns 0.
		switch(progressSize){
			case 0:
				percent = 75;
				break;
			case 1:
				percent = 80;
				break;
			case 2:
				percent = 85;
				break;
			case 3:
				percent = 90;
				break;
			case 4:
				percent = 95;
				break;
			case 5:
				percent = 100;
				break;
			case 6:
				percent = 105;
				break;
			case 7:
				percent = 110;
				break;
			case 8:
				percent = 115;
				break;
			case 9:
				percent = 120;
				break;
			case 10:
				percent = 125;
				break;
			case 11:
				percent = 130;
				break;
			case 12:
				percent = 135;
				break;
			case 13:
				percent = 140;
				break;
			case 14:
				percent = 145;
				break;
	}
		
		return percent;
	}
	
	//ignore touches outside of the dialog box
	@Override
   	public boolean dispatchTouchEvent(MotionEvent ev) {
		Rect dialogBounds = new Rect();
		getWindow().getDecorView().getHitRect(dialogBounds);
		// Touches outside the decor view's hit rect are consumed (false) so they neither reach the
		// dialog nor close it.
		if ( !dialogBounds.contains( (int) ev.getX(), (int)  ev.getY() ) ) { 
		        return false;
		    }
		return super.dispatchTouchEvent( ev );
	}

	//finish the activity on keyboard back
	@Override
	public void onBackPressed() {				
		//finish the activity
		finishActivity();
		
		return;
	}
	
	//Finishes activity with animation
	private void finishActivity(){

		finish();
		// Must follow finish() so the exit animation applies to this transition.
		overridePendingTransition( R.anim.animation_leaveup_back, R.anim.animation_enterup_back );
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		resizeForMidTablet();
	}
	
	//set layout size for mid tablet
	private void resizeForMidTablet(){
		// Portrait uses a fixed 700 pixel height; landscape fills the screen.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, 700);
		}
		else{
			getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		}
	}	
}

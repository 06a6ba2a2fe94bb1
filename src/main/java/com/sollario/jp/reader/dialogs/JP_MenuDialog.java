package com.sollario.jp.reader.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sollario.jp.JP_Application;
import com.sollario.jpbase.R;

//Activity for the menu dialog
public class JP_MenuDialog extends Activity{

	private Context context;
	private JP_Application application;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// FLAG_NOT_TOUCH_MODAL lets touches outside the window pass through, and
		// FLAG_WATCH_OUTSIDE_TOUCH then delivers ACTION_OUTSIDE to onTouchEvent, which closes the
		// menu.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, 
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		setContentView(R.layout.menudialog_box);
		
		// set title
		TextView title = (TextView) findViewById(R.id.ps_custom_title);
		title.setText("Select An Option");
		
		context = this;
		application = (JP_Application) getApplication();
		// checkSearch returns true when Search should be left out, so the flag passed to
		// populateList means "omit Search", not "include it".
		populateList(checkSearch());
	}
	
	//Populates the ListView with menu items
		private void populateList(boolean option){
			ListView listView = (ListView) findViewById(R.id.menu_dialog_list);
			String[] menuList;
			//leave out 'Search' when option is set
			if(option){
				 menuList = new String[] {"Download Page", 
						"Download Edition","Pages"};
			}
			else{
				 menuList = new String[]{"Download Page", 
						"Download Edition","Pages", "Search"};
			}
				
			ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(context, 
					R.layout.ps_picker_list_item, R.id.picker_list_item_tv, 
					menuList);
			listView.setAdapter(mAdapter);
			listView.setOnItemClickListener(listItemClick);
		}
		
		/**
		 * Field initializer, so it exists before onCreate calls populateList and is not null when
		 * attached.
		 */
		OnItemClickListener listItemClick = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//finish the activity
				finishTheActivity(position);
			}
		};
		
		//checks if the search menu item should be left out
		private boolean checkSearch(){
			//search item only added on mid tablets in portrait view
			if(!application.isMidTab || getResources().getConfiguration().orientation !=
					Configuration.ORIENTATION_PORTRAIT){
				return true;
			}				
			return false;
		}

		//finish the activity on touch
		@Override
	   public boolean onTouchEvent(MotionEvent event) {
	       // Any outside touch finishes with position -1, the same value close() returns.
	       if(MotionEvent.ACTION_OUTSIDE == event.getAction()) {
	    	   //finish the activity
	    	   finishTheActivity(-1);
	           return true;
	       }
	       return super.onTouchEvent(event);
		}
	    
	    
	    @Override
	   	public void onConfigurationChanged(Configuration newConfig) {
	   		// Rebuilds the list so Search appears or disappears when orientation changes without
	   		// the activity being recreated.
	   		super.onConfigurationChanged(newConfig);
	   		//reset the view when the orientation changes
	   		populateList(checkSearch());
	   	}  
	    
	    //close the dialog box
	    public void close(View v){
	    	//finish the activity
	    	finishTheActivity(-1);
	    }
	    
	
	//Return the position of the menu item selected
		private void finishTheActivity(int position){
			// Position is -1 when the dialog is dismissed without a choice, else the tapped index.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("position",position);
			//return the result
			if(getParent() == null) {
		    	// RESULT_OK is sent even for dismissal; callers distinguish by position -1.
		    	setResult(RESULT_OK,returnIntent);
			} else {
			    getParent().setResult(RESULT_OK,returnIntent);
			}
			finish();
		}
}

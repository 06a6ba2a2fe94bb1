/*
 * Full-screen, untitled dialog that explains how to manage an existing subscription in the app
 * store the build targets. The store name comes from the ps_operating_system string and is put
 * before the manage_text resource. Both the on-screen exit button and the system back key dismiss
 * it.
 */
package com.sollario.jp.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollario.jpbase.R;

//class for creating dialog box when Manage Subscription button is touched
public class JP_ManageSubscription extends Dialog {

	private Context context;
	
	public JP_ManageSubscription(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this line stays ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
		setContentView(R.layout.manage_subscription);
		getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
		// back button click
		Button back = (Button) findViewById(R.id.subs_exit);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		populateTextView();
	}
	
	private void populateTextView(){
		TextView textview = (TextView) findViewById(R.id.subs_textview);
		String store = "Google Play";
		// Only the exact value "amazon" switches the name; any other value, such as "android",
		// keeps "Google Play".
		if(context.getString(R.string.ps_operating_system).equals("amazon")){
			store = "Amazon Appstore";
		}
		String opener = "To manage your existing " + store + " subscriptions, please do the following: \n\n";
		textview.setText(opener + context.getString(R.string.manage_text));
	}

	@Override
	public void onBackPressed() {
		// dismiss the dialog box when user touches back
		dismiss();
	}
}

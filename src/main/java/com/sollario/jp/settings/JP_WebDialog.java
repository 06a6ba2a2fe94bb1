/*
 * Web dialog that shows a title above the page, sizes its window from a stored width and height,
 * and replaces the WebView's user agent. The three-argument constructor stores 650 by 700. The
 * five-argument one stores -1 for both, which is the value of
 * WindowManager.LayoutParams.MATCH_PARENT.
 */
package com.sollario.jp.settings;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollario.android.reader.framework.dialogs.PS_WebDialog;
import com.sollario.jpbase.R;

public class JP_WebDialog extends PS_WebDialog {
	private int height, width;
	private String titleText;
	
	public JP_WebDialog(Context context, String url, String title) {
		super(context, url);
		titleText = title;
		height = 700;
		width = 650;
	}
	
	public JP_WebDialog(Context context, String url, String title, int height, int width) {
		super(context, url);
		titleText = title;
		this.height = -1;
		this.width = -1;
	}

	@Override
	protected void setUpTheContentView(int width, int height) {
		// Content is set first; the sizes are then written into the window's layout attributes and
		// applied again with setAttributes.
		setContentView(content);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = height;
		params.width = width;
		getWindow().setAttributes(params);
		
		getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
	}

	@Override
	public int returnWidth(Display display) {
		return width;
	}

	@Override
	public int returnHeight(Display display) {
		return height;
	}
	
	@Override
	protected void setUpButtons() {
		// set title
		TextView title = (TextView) findViewById(R.id.webview_title);
		// The title is set before the base class sets up its buttons.
		title.setText(titleText);
		super.setUpButtons();
	}
	
	@Override
	protected void setWebSettings( ProgressBar progressBar )
	{
		// Runs after the base settings, so this user agent is the last one set.
		super.setWebSettings( progressBar );
		String newUA= "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0";
		mWebView.getSettings().setUserAgentString(newUA);
	}
}

package com.sollario.android.reader.framework.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sollario.android.reader.framework.R;

/**
 * Dialog that shows a web page with a title bar, a progress bar and a close button. The view is
 * built when the dialog is first shown, so subclass fields set after the constructor are in place.
 */
public class PS_WebDialog extends Dialog
{
	protected String url;
	protected View content;
	protected WebView mWebView;

	public PS_WebDialog(Context context, String url)
	{
		super(context);
		this.url = url;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// There is no parent, so the layout's root size is ignored. The window size set below
		// decides it.
		content = LayoutInflater.from(getContext()).inflate(R.layout.ps_web_dialog, null);

		Display display = getWindow().getWindowManager().getDefaultDisplay();
		// 90% of the display each way. Example: 1280 by 800 gives 1152 by 720.
		setUpTheContentView(returnWidth(display), returnHeight(display));
		setUpButtons();

		// Views are found only after setUpTheContentView. An override must still set the content
		// first.
		mWebView = (WebView) findViewById(R.id.webview);
		setWebSettings((ProgressBar) findViewById(R.id.webview_progress));
		mWebView.loadUrl(url);
	}

	protected void setUpTheContentView(int width, int height)
	{
		setContentView(content);
		// The window size is set after setContentView.
		getWindow().setLayout(width, height);
	}

	@SuppressWarnings("deprecation")
	public int returnWidth(Display display)
	{
		// Multiplying before dividing keeps the integer result close. Example: 1080 × 9 / 10 =
		// 972.
		return display.getWidth() * 9 / 10;
	}

	@SuppressWarnings("deprecation")
	public int returnHeight(Display display)
	{
		return display.getHeight() * 9 / 10;
	}

	protected void setUpButtons()
	{
		findViewById(R.id.webview_close).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}

	protected void setWebSettings(final ProgressBar progressBar)
	{
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Links open inside the dialog rather than in a browser.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				progressBar.setProgress(newProgress);
				// The bar hides at 100. It shows again when the next page starts loading.
				progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});
	}
}

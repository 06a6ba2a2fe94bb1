/*
 * Builds its content in code: a horizontal row with a spinning ProgressBar followed by the
 * verifying text, padded by 16dp on all sides.
 */
package com.sollario.jp.subscription;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollario.jpbase.R;

/**
 * Spinner shown while a subscription is being verified. Back still cancels it, so callers can
 * react through their dismiss listener.
 */
public class SubsVerifyDialog extends Dialog {

	public SubsVerifyDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, which is why the content is set
		// last.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Taps outside are ignored; only back or dismiss closes the dialog.
		setCanceledOnTouchOutside(false);
		// Converts 16dp to pixels using the screen density, for example 32 px at density 2.0.
		int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(getContext());
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		layout.addView(new ProgressBar(getContext()));
		TextView text = new TextView(getContext());
		text.setText(R.string.subs_verifying);
		text.setPadding(pad, 0, 0, 0);
		layout.addView(text);
		setContentView(layout);
	}
}

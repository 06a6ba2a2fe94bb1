/*
 * Reads a typed page number and passes it back through setResult. The keyboard's Go action and any
 * direct call to goToPage run the same range check before the result is set and the dialog
 * finishes.
 */
package com.sollario.android.reader.framework.activities.tabs.reader.dialogs.pagenumber;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;

/**
 * Asks for a page number from 1 to "pageCount" and returns it as "pnum". An empty or out-of-range
 * entry returns nothing and leaves the dialog open.
 */
public class PS_PageNumberDialog extends Activity {

	public static final int RESULT_CODE = 1988;

	protected int pageCount;
	protected EditText pageText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ps_page_number_dialog);
		// A missing extra gives 0. With 0, no entry passes the 1 to pageCount check, so the dialog
		// can only be closed.
		pageCount = getIntent().getIntExtra("pageCount", 0);
		pageText = (EditText) findViewById(R.id.ps_page_number_text);
		pageText.setHint("1 - " + pageCount);
		pageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					goToPage(v);
					// Returning true consumes the Go action, so the keyboard does not handle it
					// again.
					return true;
				}
				return false;
			}
		});
	}

	public void goToPage(View v) {
		int pnum;
		try {
			// Trimming lets padded input such as " 12 " parse.
			pnum = Integer.parseInt(pageText.getText().toString().trim());
		} catch (NumberFormatException e) {
			// Empty or non-numeric text becomes 0, which then fails the range check. With 20
			// pages, "0", "21" and "abc" all show the error, while "7" returns 7.
			pnum = 0;
		}
		if (pnum < 1 || pnum > pageCount) {
			pageText.setError("1 - " + pageCount);
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("pnum", pnum);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void close(View v) {
		// Finishing without setResult returns RESULT_CANCELED.
		finish();
	}
}

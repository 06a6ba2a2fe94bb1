package com.sollario.subscriptionsdk;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Log of the purchase and verification steps: logcat, and a file in the app's files dir while
 * a context is at hand.
 */
public class TXLogger
{
	private static final String FILE = "txlog.txt";

	public static synchronized void recordActivity(Context context, String activity)
	{
		Log.d("TXLogger", activity);
		if(context == null)
			return;
		try
		{
			FileOutputStream out = context.openFileOutput(FILE, Context.MODE_APPEND);
			out.write((new Date() + " " + activity + "\n").getBytes("UTF-8"));
			out.close();
		}
		catch(IOException e)
		{
			Log.e("TXLogger", "could not write " + FILE, e);
		}
	}
}

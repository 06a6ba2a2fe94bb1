package com.sollario.subscriptionsdk;

import android.content.Context;
import android.util.Log;

import com.sollario.subscriptionsdk.api.API_Helper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Log of the purchase and verification steps: a file in the app's files dir while a context is
 * at hand, and logcat only while API_Helper's debug switch is on.
 */
public class TXLogger
{
	private static final String FILE = "txlog.txt";

	/**
	 * Synchronized so that entries from different threads append as whole lines. A write failure
	 * is logged and never thrown to the caller.
	 */
	public static synchronized void recordActivity(Context context, String activity)
	{
		API_Helper.log(activity);
		if(context == null)
			return;
		try
		{
			// MODE_APPEND keeps earlier entries instead of replacing the file.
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

/*
 * Shortens a link on a background thread through the Bitly client and hands the result to a
 * listener. doInBackground unpacks the listener, context and link from the single list into
 * fields, so onPostExecute can later reach the listener.
 */
package com.sollario.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sollario.jp.homescreen.components.BitlyListener;
import com.sollario.jpbase.R;
import com.rosaloves.bitlyj.Bitly;
import com.rosaloves.bitlyj.Url;

import java.util.ArrayList;

public class BitLy extends AsyncTask<ArrayList, Void, String> {

    private Context context;
    private BitlyListener listener;
    private String url;

    @Override
    protected String doInBackground(ArrayList... input) {

        String shortUrl;

        // params: listener, context, url to shorten
        ArrayList params = input[0];

        listener = (BitlyListener) params.get(0);
        context = (Context) params.get(1);
        url = (String) params.get(2);

        try {

            // A link already containing bit.ly is returned unchanged, with no network call.
            if (!url.contains("bit.ly")) {
                Url urls = Bitly.as(context.getResources().getString(R.string.bitly_user),
                        context.getResources().getString(R.string.bitly_apikey)).call(Bitly.shorten(url));
                shortUrl = urls.getShortUrl();
            } else {
                shortUrl = url;
            }

        } catch (Exception e) {
            // A failure while shortening yields an empty string, which the listener still
            // receives.
            Log.d("Alex", "No return");
            e.printStackTrace();
            shortUrl = "";
        }

        return shortUrl;
    }

    @Override
    protected void onPostExecute(String result) {
        listener.finished(result);
    }

}

/*
 * Sends analytics events to the Webtrends collector, tagged with a site code and device from the
 * application's settings. The overloads pass empty strings for an absent link or page number and
 * null for an absent search term, and all of them end in the eight-argument trackWebTrends;
 * trackWebTrendsButton reports a button click instead. Both paths require the application context
 * to be a JP_Application.
 */
package com.sollario.utils;

import android.content.Context;
import android.util.Log;

import com.sollario.jp.JP_Application;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import java.util.HashMap;
import java.util.Map;

public class WebTrendsTracker {
    public static void trackWebTrends(Context c, String tempType, String tempTitle, String tempSectionName, String tempEventName) {
        trackWebTrends(c, tempType, tempTitle, tempSectionName, tempEventName, "", "");
    }

    public static void trackWebTrendsPageNumber(Context c, String tempType, String tempTitle, String tempSectionName, String tempEventName, String tempPageNumber) {
        trackWebTrends(c, tempType, tempTitle, tempSectionName, tempEventName, "", tempPageNumber);
    }

    public static void trackWebTrendsLink(Context c, String tempType, String tempTitle, String tempSectionName, String tempEventName, String tempLink) {
        trackWebTrends(c, tempType, tempTitle, tempSectionName, tempEventName, tempLink, "");
    }

    /**
     * The term goes under "Search_Term". The name may be null (the search box is opened without
     * an edition name), and is then left out like an empty one.
     */
    public static void trackWebTrendsSearch(Context c, String tempType, String tempTitle, String tempSectionName, String tempEventName, String tempTerm) {
        trackWebTrends(c, tempType, tempTitle == null ? "" : tempTitle, tempSectionName, tempEventName, "", "", tempTerm);
    }

    public static void trackWebTrends(Context c, String tempType, String tempTitle, String tempSectionName, String tempEventName, String tempLink, String tempPageNumber) {
        trackWebTrends(c, tempType, tempTitle, tempSectionName, tempEventName, tempLink, tempPageNumber, null);
    }

    /**
     * tempTitle, tempLink and tempPageNumber must be non-null, since each is compared with equals;
     * an empty value leaves its key out of the custom data.
     */
    public static void trackWebTrends(Context c, String tempType, String tempTitle, String tempSectionName, String tempEventName, String tempLink, String tempPageNumber, String tempTerm) {

        String webTrendsName = ((JP_Application) c.getApplicationContext()).getJsonVals().webTrendsName;
        String webTrendsID = ((JP_Application) c.getApplicationContext()).getJsonVals().webTrendsKey;

        Map<String, String> customData = new HashMap<String, String>();
        customData.put("sitecode", webTrendsID);
        customData.put("device", "Android");
        if (tempTerm != null) {
            customData.put("Search_Term", tempTerm);
        }
        if (!tempPageNumber.equals("")) {
            customData.put("Page_Number", tempPageNumber);
        }
        if (!tempTitle.equals("")) {
            // The key comes from the type, e.g. type "Edition" with title "Spring" adds
            // Edition_Name = Spring.
            customData.put(tempType + "_Name", tempTitle);
        }
        if (!tempLink.equals("")) {
            customData.put("Related_Link", tempLink);
        }

        try {
            // The event path joins the configured name and the section, e.g. name "app" and
            // section "Home" give "/app/Home".
            WebtrendsDataCollector.getInstance().onCustomEvent("/" + webTrendsName + "/" + tempSectionName, tempEventName, customData);
        } catch (IllegalWebtrendsParameterValueException e1) {
            e1.printStackTrace();
        }

        // These log lines run whether or not the collector rejected the event.
        Log.d("tracking", "" + tempEventName);
        Log.d("tracking", "/" + webTrendsName + "/" + tempSectionName);
        Log.d("tracking", "" + customData);
    }

    /**
     * Sends no path or optional fields; tempType is only logged, and tempTitle fills both middle
     * arguments of onButtonClick.
     */
    public static void trackWebTrendsButton(Context c, String tempType, String tempEventName, String tempTitle) {

        String webTrendsID = ((JP_Application) c.getApplicationContext()).getJsonVals().webTrendsKey;
        Map<String, String> customData = new HashMap<String, String>();
        customData.put("sitecode", webTrendsID);
        customData.put("device", "Android");

        try {
            WebtrendsDataCollector.getInstance().onButtonClick(tempEventName, tempTitle, tempTitle, customData);
        } catch (IllegalWebtrendsParameterValueException e1) {
            e1.printStackTrace();
        }

        Log.d("tracking", "" + tempType);
        Log.d("tracking", "" + tempEventName);
        Log.d("tracking", "" + tempTitle);
        Log.d("tracking", "" + customData);
    }
}

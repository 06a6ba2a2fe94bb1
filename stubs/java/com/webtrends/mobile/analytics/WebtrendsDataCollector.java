// Stand-in for the Webtrends SDK's data collector: sends each event as GET http://webtrends.example/dcs?<url-encoded params> on a background thread, once WebtrendsConfigurator.ConfigureDC has set it up.
package com.webtrends.mobile.analytics;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebtrendsDataCollector {

	private static final String DCS_URL = "http://webtrends.example/dcs";
	private static WebtrendsDataCollector instance;
	boolean configured;
	private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "webtrends");
		t.setDaemon(true);
		return t;
	});

	public static synchronized WebtrendsDataCollector getInstance() {
		if (instance == null) instance = new WebtrendsDataCollector();
		return instance;
	}

	public void onCustomEvent(String eventPath, String eventDesc, Map<String, String> customData) throws IllegalWebtrendsParameterValueException {
		send(eventPath, eventDesc, null, customData);
	}

	public void onButtonClick(String eventPath, String eventDesc, String eventType, Map<String, String> customData) throws IllegalWebtrendsParameterValueException {
		send(eventPath, eventDesc, eventType, customData);
	}

	private void send(String eventPath, String eventDesc, String eventType, Map<String, String> customData) throws IllegalWebtrendsParameterValueException {
		if (eventPath == null || eventPath.length() == 0) throw new IllegalWebtrendsParameterValueException("eventPath");
		if (!configured) return;
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("dcsuri", eventPath);
		params.put("WT.ti", eventDesc);
		params.put("WT.ev", eventType);
		if (customData != null) params.putAll(customData);
		StringBuilder query = new StringBuilder();
		try {
			for (Map.Entry<String, String> p : params.entrySet()) {
				if (p.getValue() == null) continue;
				query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalWebtrendsParameterValueException(e.toString());
		}
		final String url = DCS_URL + query;
		sender.execute(new Runnable() {
			public void run() {
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					con.getResponseCode();
					con.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}

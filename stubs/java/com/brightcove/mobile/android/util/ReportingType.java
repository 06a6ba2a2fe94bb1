// Stand-in for the Brightcove player SDK's ReportingType: the tracked player events and their event strings.
package com.brightcove.mobile.android.util;

public enum ReportingType {
	STREAM_START("streamStart");

	private final String event;

	ReportingType(String event) {
		this.event = event;
	}

	public String eventString() {
		return event;
	}
}

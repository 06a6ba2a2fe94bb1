// Stand-in for the Brightcove Media API's VideoFieldEnum: the video fields a lookup asks for (sent by their JSON names).
package com.brightcove.mobile.mediaapi.model.enums;

import java.util.EnumSet;

public enum VideoFieldEnum {
	ID("id"), NAME("name"), RENDITIONS("renditions"), VIDEOSTILLURL("videoStillURL"), VIDEOFULLLENGTH("videoFullLength");

	private final String jsonName;

	VideoFieldEnum(String jsonName) {
		this.jsonName = jsonName;
	}

	public String getJsonName() {
		return jsonName;
	}

	public static EnumSet<VideoFieldEnum> createEmptyEnumSet() {
		return EnumSet.noneOf(VideoFieldEnum.class);
	}
}

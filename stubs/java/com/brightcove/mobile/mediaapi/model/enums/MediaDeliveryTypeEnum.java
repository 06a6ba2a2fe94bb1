// Stand-in for the Brightcove Media API's MediaDeliveryTypeEnum: how rendition URLs are delivered.
package com.brightcove.mobile.mediaapi.model.enums;

public enum MediaDeliveryTypeEnum { DEFAULT, HTTP }

// Stand-in for the Brightcove Media API's RegionEnum: the service region.
package com.brightcove.mobile.mediaapi.model.enums;

public enum RegionEnum { US, JP }

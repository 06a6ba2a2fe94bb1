/*
 * Holds the parsed configuration as plain public fields that JSONParser.parseResult assigns and
 * other code reads directly, with no methods or checks. Until a parse fills them, object fields
 * stay null, numbers 0 and the boolean false, except the five ad strings, which start empty.
 */
package com.sollario.jp.json;

import org.json.JSONArray;

public class JSONValues {

	/**
	 * The Sections and Classifieds values are kept as JSON arrays; their entries are not unpacked
	 * into fields here.
	 */
	public JSONArray sectionsArray;
	public JSONArray classifiedsArray;

	public String pubGUID;
	public String brightcoveKey;
	public String webTrendsVersion;
	public String webTrendsKey;
	public String webTrendsName;

	public String coremetricsAppName;
	public String coremetricsClientID;
	public String coremetricsSiteID;
	public String coremetricsHomeCategoryGoogle;
	public String coremetricsHomeCategoryKindle;
	public String coremetricsPaperCategoryGoogle;
	public String coremetricsPaperCategoryKindle;
	public String coremetricsArchiveCategoryGoogle;
	public String coremetricsArchiveCategoryKindle;
	public String coremetricsDownloadCategoryGoogle;
	public String coremetricsDownloadCategoryKindle;
	public String coremetricsSettingsCategoryGoogle;
	public String coremetricsSettingsCategoryKindle;
	public String fbKey;
	public String fbSecret;
	public String twitterKey;
	public String twitterSecret;
	public String weatherId;
	public String mastheadRedirectURL;
	public String subscriptionCode;
	public String subscriptionMainText;
	public String subscriptionPrintSubscriberText;
	public String sectionRoot;
	public String privacyPolicy;
	public String cookiesPolicy;
	public String mastheadStandardLand;
	public String mastheadStandardPort;
	public String mastheadRetinaLand;
	public String mastheadRetinaPort;
	public String coverflowStandard;
	public String coverflowRetina;
	public String mastheadLogoStandard;
	public String mastheadLogoRetina;
	public String articleBodyColour;
	public String articleBodyType;
	public String articleHeadlineColour;
	public String articleHeadlineType;
	public String articleLeadColour;
	public String articleLeadType;
	public String carouselBodyType;
	public String carouselBodyColour;
	public String carouselHeadlineColour;
	public String carouselHeadlineType;
	public String carouselParaColour;
	public String carouselParaType;
	public String dateWeatherColour;
	public String dateWeatherType;
	public String feedbackEmail;
	public String feedbackSubject;

	public String splashStandardPort;
	public String splashStandardLand;
	public String splashRetinaPort;
	public String splashRetinaLand;

	public String readerSplashStandardPort;
	public String readerSplashRetinaPort;

	public String sectionParaColour;
	public String sectionParaType;
	public String sectionHeadlineColour;
	public String sectionHeadlineType;

	/**
	 * Font sizes as read from each Fonts block, except that the article and carousel headline
	 * sizes arrive already lowered by 4 on mid-sized tablets.
	 */
	public int articleHeadlineSize;
	public int articleLeadSize;
	public int articleBodySize;
	public int carouselBodySize;
	public int carouselParaSize;
	public int carouselHeadlineSize;
	public int dateWeatherSize;
	public int sectionParaSize;
	public int sectionHeadlineSize;

	public String hexColour;

	/**
	 * These start as empty strings because parseResult fills them only when the network is
	 * available, so readers see an empty string rather than null after an offline parse. On
	 * devices that are not extra-large tablets the Kindle-sourced values land here too.
	 */
	public String adSplashAndroid = "";
	public String adBannerAndroid = "";
	public String adlandscapeInterstitialAndroid = "";
	public String adMastheadAndroid = "";
	public String adportraitInterstitialAndroid = "";

	/**
	 * Stays 0 unless an online parse has read Count.
	 */
	public int adCountAndroid;

	public String loadingURLStandard;
	public String loadingURLRetina;

	/**
	 * True only when ShowSuppInCoverflow was read as the text true, in any letter case.
	 */
	public boolean showSupplementsInCoverFlow;
}

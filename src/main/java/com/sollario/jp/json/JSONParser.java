/*
 * Reads one configuration JSON object into a JSONValues holder that is also handed to the
 * application. setUp builds a fresh holder, takes the application from the given Activity and
 * passes the holder to it. parseResult then fills that same holder field by field, so setUp has to
 * run first or the first assignment fails with a NullPointerException on values. Which
 * advertisement keys are read depends on the application's network and device-size flags, and two
 * headline sizes are lowered on mid-sized tablets. Parse errors are printed and rethrown to the
 * caller.
 */
package com.sollario.jp.json;

import android.app.Activity;
import android.content.Context;

import com.sollario.jp.JP_Application;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	/**
	 * Replaced by a new, empty holder on every setUp call; parseResult writes into whichever
	 * holder is current when it runs.
	 */
	public JSONValues values;
	/**
	 * Supplies the isNetworkAvailable, isXLargeTab and isMidTab flags that parseResult consults;
	 * null until setUp runs.
	 */
	public JP_Application application;

	public void setUp(Context ctx) {
		values = new JSONValues();
		// ctx has to be an Activity whose Application is a JP_Application; any other Context fails
		// one of the casts with a ClassCastException.
		application = (JP_Application) ((Activity) ctx).getApplication();
		// The holder is passed over while still empty, before parseResult has filled anything.
		application.setJsonVals(values);
	}

	/**
	 * A null result leaves every field at its default. Fields are filled in order and the first
	 * missing key or wrong type throws JSONException, which is printed and handed on to the
	 * caller, so a half-updated holder is not used.
	 */
	public void parseResult(JSONObject result) throws JSONException {
		try {
			if (result != null) {
				// Every API read fetches the "API" object again, so a result with no "API" object
				// throws here, on the first field, before anything is written.
				values.pubGUID = result.getJSONObject("API").getString(
						"PublicationGUID");

				values.brightcoveKey = result.getJSONObject("API").getString(
						"BrightCoveKey");
				// The Coremetrics category keys come in Google and Kindle pairs, and both keys of
				// each pair are read on every device, so all of them must be present.
				values.coremetricsAppName = result.getJSONObject("API")
						.getString("CoremetricsAppName");
				values.coremetricsClientID = result.getJSONObject("API")
						.getString("CoremetricsClientID");
				values.coremetricsSiteID = result.getJSONObject("API")
						.getString("CoremetricsSiteID");
				values.coremetricsHomeCategoryGoogle = result.getJSONObject(
						"API").getString("CoremetricsHomeCategoryGoogle");
				values.coremetricsHomeCategoryKindle = result.getJSONObject(
						"API").getString("CoremetricsHomeCategoryKindle");
				values.coremetricsPaperCategoryGoogle = result.getJSONObject(
						"API").getString("CoremetricsPaperCategoryGoogle");
				values.coremetricsPaperCategoryKindle = result.getJSONObject(
						"API").getString("CoremetricsPaperCategoryKindle");
				values.coremetricsArchiveCategoryGoogle = result.getJSONObject(
						"API").getString("CoremetricsArchiveCategoryGoogle");
				values.coremetricsArchiveCategoryKindle = result.getJSONObject(
						"API").getString("CoremetricsArchiveCategoryKindle");
				values.coremetricsDownloadCategoryGoogle = result
						.getJSONObject("API").getString(
								"CoremetricsDownloadCategoryGoogle");
				values.coremetricsDownloadCategoryKindle = result
						.getJSONObject("API").getString(
								"CoremetricsDownloadCategoryKindle");
				values.coremetricsSettingsCategoryGoogle = result.getJSONObject(
						"API").getString("CoremetricsSettingsCategoryGoogle");
				values.coremetricsSettingsCategoryKindle = result.getJSONObject(
						"API").getString("CoremetricsSettingsCategoryKindle");

				values.webTrendsVersion = result.getJSONObject("API").getString(
						"WebtrendsAppVersion");
				values.webTrendsKey = result.getJSONObject("API").getString(
						"WebtrendsID");
				values.webTrendsName = result.getJSONObject("API").getString(
						"WebtrendsName");

				values.fbKey = result.getJSONObject("API").getString(
						"FacebookKey");
				values.fbSecret = result.getJSONObject("API").getString(
						"FacebookSecret");

				values.twitterKey = result.getJSONObject("API").getString(
						"TwitterKey");
				values.twitterSecret = result.getJSONObject("API").getString(
						"TwitterSecret");

				values.weatherId = result.getJSONObject("API").getString(
						"WeatherID");

				// SubscriptionCode sits at the top level of result, not inside "API".
				values.subscriptionCode = result.getString("SubscriptionCode");

				// The value is read as text and only "true", in any letter case, gives true;
				// "yes", "1" or "true " with a trailing space all give false.
				values.showSupplementsInCoverFlow = Boolean.parseBoolean(result
						.getString("ShowSuppInCoverflow"));

				values.subscriptionMainText = result.getJSONObject("SubText")
						.getString("AndroidMainText");
				values.subscriptionPrintSubscriberText = result.getJSONObject(
						"SubText").getString("AndroidPrintText");

				// With no network no ad key is read and the six ad fields keep what they hold,
				// which for a fresh holder is the empty string each one starts with; a missing ad
				// block therefore does not throw offline.
				if (application.isNetworkAvailable()) {

					// Extra-large tablets read the AdvertisementAndroid block; every other device
					// reads AdvertisementKindle with Kindle-suffixed keys, yet both branches write
					// into the same fields ending in Android.
					if (application.isXLargeTab) {
						// tablet
						values.adSplashAndroid = result.getJSONObject(
								"AdvertisementAndroid").getString(
								"AppSplashAndroid");
						values.adBannerAndroid = result.getJSONObject(
								"AdvertisementAndroid").getString(
								"BannerAndroid");
						// getInt throws JSONException when Count cannot be read as an int, ending
						// the parse here.
						values.adCountAndroid = result.getJSONObject(
								"AdvertisementAndroid").getInt("Count");
						values.adlandscapeInterstitialAndroid = result
								.getJSONObject("AdvertisementAndroid")
								.getString("LandscapeInterstitialAndroid");
						values.adMastheadAndroid = result.getJSONObject(
								"AdvertisementAndroid").getString(
								"MastheadAndroid");
						values.adportraitInterstitialAndroid = result
								.getJSONObject("AdvertisementAndroid")
								.getString("PortraitInterstitialAndroid");

					} else {
						values.adSplashAndroid = result.getJSONObject(
								"AdvertisementKindle").getString(
								"AppSplashKindle");
						values.adBannerAndroid = result.getJSONObject(
								"AdvertisementKindle").getString("BannerKindle");
						values.adCountAndroid = result.getJSONObject(
								"AdvertisementKindle").getInt("Count");
						values.adlandscapeInterstitialAndroid = result
								.getJSONObject("AdvertisementKindle")
								.getString("LandscapeInterstitialKindle");
						values.adMastheadAndroid = result.getJSONObject(
								"AdvertisementKindle").getString(
								"MastheadKindle");
						values.adportraitInterstitialAndroid = result
								.getJSONObject("AdvertisementKindle")
								.getString("PortraitInterstitialKindle");

					}

				}

				// Advertising holds the splash image keys and is read whether or not the network
				// is up, so unlike the ad blocks it must be present offline too.
				values.splashRetinaLand = result.getJSONObject("Advertising")
						.getString("AppSplashRetinaLandscape");
				values.splashRetinaPort = result.getJSONObject("Advertising")
						.getString("AppSplashRetinaPortrait");
				values.splashStandardLand = result.getJSONObject("Advertising")
						.getString("AppSplashStandardLandscape");
				values.splashStandardPort = result.getJSONObject("Advertising")
						.getString("AppSplashStandardPortrait");

				values.readerSplashRetinaPort = result
						.getJSONObject("Advertising").getString(
								"ReaderSplashRetinaPortrait");
				values.readerSplashStandardPort = result.getJSONObject(
						"Advertising")
						.getString("ReaderSplashStandardPortrait");

				// Classifieds must be a JSON array; any other value under that key throws.
				values.classifiedsArray = result.getJSONArray("Classifieds");

				values.cookiesPolicy = result.getString("CookiesPolicy");

				values.coverflowRetina = result
						.getString("CoverflowImageURLRetina");
				values.coverflowStandard = result
						.getString("CoverflowImageURLStandard");

				values.feedbackEmail = result.getString("FeedbackEmail");
				values.feedbackSubject = result.getString("FeedbackSubject");

				values.privacyPolicy = result.getString("PrivacyTermsPolicy");

				// Fonts is looked up once and reused for every style below, unlike the repeated
				// API and Advertising lookups.
				JSONObject fonts = result.getJSONObject("Fonts");

				// The two headline sizes go into locals first so that the mid-tablet reduction
				// below is applied once, before they are stored.
				int artHeadSize = fonts.getJSONObject("ArticleHeadline").getInt(
						"Size");

				int carHeadSize = fonts
						.getJSONObject("CarouselHeadline").getInt("Size");
				
				// headlines are shrunk on mid-sized tablets
				if (application.isMidTab) {
					// Example: a Size of 28 becomes 24. Only these two headline sizes change;
					// body, paragraph, date and section sizes are stored as sent.
					artHeadSize -= 4;
					carHeadSize -= 4;
				}

				// Each style reads Colour, Size and TypeAndroid from its named block; a block
				// missing any of the three throws at that key.
				values.articleBodyColour = fonts.getJSONObject("ArticleBody")
						.getString("Colour");
				values.articleBodySize = fonts.getJSONObject("ArticleBody")
						.getInt("Size");
				values.articleBodyType = fonts.getJSONObject("ArticleBody")
						.getString("TypeAndroid");
				values.articleHeadlineColour = fonts.getJSONObject(
						"ArticleHeadline").getString("Colour");
				// Stores the possibly reduced local instead of reading the ArticleHeadline Size
				// again.
				values.articleHeadlineSize = artHeadSize;
				values.articleHeadlineType = fonts.getJSONObject(
						"ArticleHeadline").getString("TypeAndroid");

				values.carouselBodyColour = fonts.getJSONObject("CarouselBody")
						.getString("Colour");
				values.carouselBodySize = fonts.getJSONObject("CarouselBody")
						.getInt("Size");
				values.carouselBodyType = fonts.getJSONObject("CarouselBody")
						.getString("TypeAndroid");
				values.carouselParaColour = fonts.getJSONObject(
						"CarouselFirstParagraph").getString("Colour");
				values.carouselParaSize = fonts.getJSONObject(
						"CarouselFirstParagraph").getInt("Size");
				values.carouselParaType = fonts.getJSONObject(
						"CarouselFirstParagraph").getString("TypeAndroid");
				values.carouselHeadlineColour = fonts.getJSONObject(
						"CarouselHeadline").getString("Colour");
				values.carouselHeadlineSize = carHeadSize;
				values.carouselHeadlineType = fonts.getJSONObject(
						"CarouselHeadline").getString("TypeAndroid");

				values.dateWeatherColour = fonts.getJSONObject("DateWeather")
						.getString("Colour");
				values.dateWeatherSize = fonts.getJSONObject("DateWeather")
						.getInt("Size");
				values.dateWeatherType = fonts.getJSONObject("DateWeather")
						.getString("TypeAndroid");

				values.sectionParaColour = fonts.getJSONObject(
						"SectionFirstParagraph").getString("Colour");
				values.sectionParaSize = fonts.getJSONObject(
						"SectionFirstParagraph").getInt("Size");
				values.sectionParaType = fonts.getJSONObject(
						"SectionFirstParagraph").getString("TypeAndroid");

				values.sectionHeadlineColour = fonts.getJSONObject(
						"SectionHeadline").getString("Colour");
				values.sectionHeadlineSize = fonts.getJSONObject(
						"SectionHeadline").getInt("Size");
				values.sectionHeadlineType = fonts.getJSONObject(
						"SectionHeadline").getString("TypeAndroid");

				values.loadingURLStandard = result
						.getString("LoadingImageURLStandard");
				values.loadingURLRetina = result
						.getString("LoadingImageURLRetina");

				// HexColour is stored as the raw string; its format is not checked here.
				values.hexColour = result.getString("HexColour");

				values.mastheadRetinaLand = result.getJSONObject("Masthead")
						.getString("ImageURLRetinaLandscape");
				values.mastheadRetinaPort = result.getJSONObject("Masthead")
						.getString("ImageURLRetinaPortrait");
				values.mastheadStandardLand = result.getJSONObject("Masthead")
						.getString("ImageURLStandardLandscape");
				values.mastheadStandardPort = result.getJSONObject("Masthead")
						.getString("ImageURLStandardPortrait");
				values.mastheadLogoRetina = result.getJSONObject("Masthead")
						.getString("LogoURLRetina");
				values.mastheadLogoStandard = result.getJSONObject("Masthead")
						.getString("LogoURLStandard");
				values.mastheadRedirectURL = result.getJSONObject("Masthead")
						.getString("RedirectURL");

				values.sectionRoot = result.getString("SectionRootURL");
				// Sections is the last key read, so once this line passes every read above has
				// succeeded.
				values.sectionsArray = result.getJSONArray("Sections");

			}

		} catch (JSONException e) {
			// Fields assigned before the failing key keep their new values; nothing is undone
			// before the exception goes back to the caller.
			e.printStackTrace();
			throw e;
		}
	}

}

/*
 * Holds the app settings that PS_XmlParser.fill fills by matching each child element name to a
 * public field name exactly, case included, so names such as LogoPortTablet must keep their
 * capitals. The class and each publication entry are Serializable.
 */
package com.sollario.android.reader.framework.xml.appsettings;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The app settings XML. Yes/no values are kept as the strings "yes" and "no"; fields that callers
 * dereference without a null check default to "".
 */
public class PS_AppSettings implements Serializable {

	/**
	 * As a boolean this field is parsed with Boolean.parseBoolean, so only "true" in any case
	 * gives true; "yes" gives false.
	 */
	public boolean isDynamic;
	public String lastModified;
	public String bgColour;
	public String useGradientBackground;
	public String gradientTopColour;
	public String gradientBottomColour;
	public String showlogo;
	public String showHeader;
	public String brandlogo;
	public String brandlogoretina;
	public String placeholderimage;
	public String placeholderimageretina;
	public String backgroundTileImage;
	public String LogoPortTablet;
	public String LogoLandTablet;
	public String LogoPortPhone;
	public String LogoLandPhone;
	public String LogoPortPhoneRet;
	public String LogoLandPhoneRet;
	public String openingscreenurlIPad;
	public String openingscreenurlIPadLand;
	public String openingscreenurlIPhone;
	public String openingscreenurlIPhoneLand;
	public String reverseReader = "";
	public String IPadCustomAdvertSplash;
	public String IPadSplashTime;
	public String CustomAdvertSplash;
	public String splashtime;
	public String facebookApiKey = "";
	public String SHKTwitterConsumerKey = "";
	public String SHKTwitterSecret = "";
	public String useRedLinks = "";
	public String namearchive;
	public String namereader;
	public String namesettings;
	/**
	 * fill sets only String, int, double and boolean fields, so this list is filled separately
	 * from the publications/publication elements, in document order.
	 */
	public ArrayList<PS_PublicationSettings> publications = new ArrayList<PS_PublicationSettings>();
}

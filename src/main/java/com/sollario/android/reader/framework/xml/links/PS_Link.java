package com.sollario.android.reader.framework.xml.links;

/**
 * A link or video area on a page. x, y, w and h are percentages of the page from the top-left;
 * colours are "RRGGBB" or "none"; tran is the opacity from 0 to 1.
 */
public class PS_Link {

	/**
	 * Key of parseLinksResponse's map; 0 when the element has no page child.
	 */
	public int page;
	public String url;
	public boolean isVimeo;
	public boolean isYoutube;
	/**
	 * Forced to true for every link parsed as TYPE_VIDEO.
	 */
	public boolean isVideo;
	public boolean isRect;
	public boolean showBorder;
	public double x;
	public double y;
	public double w;
	public double h;
	public String color;
	public String borderColor;
	public double tran;
}

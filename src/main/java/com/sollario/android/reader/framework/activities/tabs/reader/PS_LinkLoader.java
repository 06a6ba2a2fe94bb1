/*
 * Downloads per-page link and video hotspot records for an edition and draws them as PDF
 * annotations on pages as the viewer reports them. init fetches the link feed and then the video
 * feed, merges both into a map keyed by page number, and calls start, which marks the loader
 * ready. pageReady queues page numbers, and processNextPage takes one page at a time under the
 * document lock and calls insertLink for each record. Video thumbnails arrive asynchronously and
 * are inserted later through insertLinkLocked. After destroy, no page is queued or processed and
 * no annotation is inserted.
 */
package com.sollario.android.reader.framework.activities.tabs.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.Log;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.download.PS_HttpRetriever;
import com.sollario.android.reader.framework.misc.DownloadImageTask;
import com.sollario.android.reader.framework.xml.PS_XmlParser;
import com.sollario.android.reader.framework.xml.links.PS_Link;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Circle;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.Annots.RubberStamp;
import pdftron.PDF.Annots.Square;
import pdftron.PDF.ColorPt;
import pdftron.PDF.Element;
import pdftron.PDF.ElementBuilder;
import pdftron.PDF.ElementWriter;
import pdftron.PDF.Image;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Page;
import pdftron.PDF.Rect;

public class PS_LinkLoader {
	/**
	 * The edition id is appended to each feed address as the last query value.
	 */
	private static String LINK_URL = "http://mobile.reader-links.example/links.aspx?type=link&eid=";
	private static String VIDEO_URL = "http://mobile.reader-links.example/links.aspx?type=video&eid=";
	/**
	 * The "<insert>" marker in these templates is replaced with the video id taken from a link's
	 * url.
	 */
	private String youTubeLink = "http://img.youtube.com/vi/<insert>/mqdefault.jpg";
	private String youTubeLinkHD = "http://img.youtube.com/vi/<insert>/maxresdefault.jpg";
	private String vimeoAPI = "http://vimeo.com/api/v2/video/<insert>.json";
	private String eid,customColour,customTransparency;
	private Context context;
	private PDFViewCtrl mPDFView;
	private PDFDoc doc;
	/**
	 * TYPE_LINK and TYPE_VIDEO tell the parser which feed it is reading; pageCount sets which
	 * pages get an entry in objectMap.
	 */
	private int TYPE_LINK = 1, TYPE_VIDEO = 2, pageCount;
	/**
	 * isReady is set by start once objectMap exists, isRunning keeps processNextPage from handling
	 * two pages at once, and isFinished is set by destroy.
	 */
	private boolean isFinished = false, isReady = false, isRunning = false;
	/**
	 * Maps a 1-based page number to that page's links followed by its videos; stays null until
	 * both feeds are parsed.
	 */
	private HashMap<Integer, ArrayList<PS_Link>> objectMap;
	/**
	 * Posts each follow-up processNextPage call as its own message, so pages are handled one per
	 * message rather than by recursion.
	 */
	private Handler mHandler;
	/*
	 * pageReady() adds a page to a queue, which is processed as the PDFView loads the pages.
	 * Video loading is async.
	 */
	
	private ArrayList<Integer> pageQueue = new ArrayList<Integer>();
	
	/**
	 * init starts the downloads straight away. customColour must be a string that Color.parseColor
	 * accepts, such as "#RRGGBB".
	 */
	public PS_LinkLoader(Context context, String eid, PDFViewCtrl mPDFView, int pageCount){
		this.context = context;
		this.eid = eid;
		this.mPDFView = mPDFView;
		doc = mPDFView.getDoc();
		this.pageCount = pageCount;
		this.customColour = context.getString(R.color.reader_customLinkColour);
		this.customTransparency = context.getString(R.string.reader_customTransparency);
		this.mHandler = new Handler();
		init();
	}

	/**
	 * Download the Links
	 */
	private void init(){
		Log.d("ReaderLog", " " + LINK_URL + eid);
		
		// The video feed is requested only from the link feed's callback, so objectMap is built
		// once with both kinds. If either request is cancelled, start never runs and queued pages
		// wait.
		new PS_HttpRetriever(context, LINK_URL +  eid, new PS_HttpRetriever.HttpRetrieverListener() {
			
			@Override
			public void finished(String result) {
				// If destroy has run before the link feed returns, the video feed is not
				// requested.
				if(!isFinished){
					final PS_XmlParser parser = new PS_XmlParser();
					final HashMap<Integer,ArrayList<PS_Link>> linksMap = parser.parseLinksResponse(result, TYPE_LINK);
					
					new PS_HttpRetriever(context, VIDEO_URL +  eid, new PS_HttpRetriever.HttpRetrieverListener() {
						
						@Override
						public void finished(String result) {
							
							HashMap<Integer,ArrayList<PS_Link>> videosMap = parser.parseLinksResponse(result, TYPE_VIDEO);
							objectMap = new HashMap<Integer,ArrayList<PS_Link>>();
							
							// Every page from 1 to pageCount gets a list, even an empty one, and
							// entries for other pages are dropped. With pageCount 3 and links for
							// pages 2 and 5, lists exist for 1, 2 and 3, and page 5's links are
							// discarded.
							for(int i=1;i<=pageCount;i++){
								ArrayList<PS_Link> thisList = new ArrayList<PS_Link>();
								objectMap.put(i, thisList);
								
								if(linksMap.get(i) != null){
									ArrayList<PS_Link> tempList = linksMap.get(i);
									for(PS_Link linky : tempList){
										thisList.add(linky);
									}
								}
								
								if(videosMap.get(i) != null){
									ArrayList<PS_Link> tempList = videosMap.get(i);
									for(PS_Link linky : tempList){
										thisList.add(linky);
									}
								}
							}
							
							start();
						}
						
						@Override
						public void cancelled() {}
					}).execute();
				}
				
			}
			
			@Override
			public void cancelled() {}
		}).execute();
	}
	
	
	/**
	 * Take page number and run it if ready & not already running
	 * "ready" is set to true once all links have been downloaded
	 * "running" is set to true if the page is in the middle of the running
	 * "finished" is set when the pdf leaves the page and the objects are killed 
	 * @param pnum
	 */
	public void pageReady(int pnum){
		// Pages are queued even before the feeds arrive; start drains whatever has been queued by
		// then.
		if(!isFinished){
			pageQueue.add(pnum);
			if(isReady && !isRunning && !isFinished){
				processNextPage();
			}
		}
	}
	
	protected void start(){
		isReady = true;
		processNextPage();
	}
	
	/**
	 * Handles at most one queued page per call and then posts itself, so the queue drains in FIFO
	 * order until it is empty, the loader is destroyed, or it is not yet ready.
	 */
	protected synchronized void processNextPage() {
		if(isReady && !isRunning && !isFinished && pageQueue.size() > 0){
			isRunning = true;
			
			int thisPage = pageQueue.remove(0);
			
			if(objectMap.get(thisPage) != null){
				
				try {
					if (doc != null) {
						// The document stays locked while annotations are added for this page, and
						// is unlocked even when something throws.
						doc.lock();
						try {
						final Page page = doc.getPage(thisPage);

						ArrayList<PS_Link> links = objectMap.get(thisPage);
						
						for(final PS_Link link:links){
							
							// When this resource flag is off, every record goes to insertLink with
							// no bitmap, so a video gets only its invisible link and no thumbnail
							// stamp.
							if(context.getResources().getBoolean(R.bool.ps_show_video_links)){
								if(link.isVimeo){
									// Takes the last path segment of the url, so a url ending in
									// "/12345" gives "12345".
									String vimeoId = getVimeoId(link.url);
									String vimeoLink = vimeoAPI.replace("<insert>", vimeoId);
									
									// Without a network no request is made, and this video gets no
									// annotation at all, not even its link.
									if( ((PS_Application)context.getApplicationContext()).isNetworkAvailable() ){
										// Vimeo thumbnails are fetched asynchronously, so
										// insertLink runs after this loop has finished and after
										// the unlock; insertLinkLocked takes the lock again.
										new PS_HttpRetriever(context, vimeoLink, new PS_HttpRetriever.HttpRetrieverListener(){

											@Override
											public void finished(String result) {
												
												try {
													JSONArray json = new JSONArray(result);
													// Uses thumbnail_large from the first object in the
													// returned array; a JSON error is printed and the
													// video is skipped.
													String screen = json.getJSONObject(0).getString("thumbnail_large");
													
													new DownloadImageTask(new DownloadImageTask.BitmapDownloadedListener() {
														
														@Override
														public void finished(Bitmap bitmap) {
															insertLinkLocked(link, page, bitmap);
														}
													}).execute(screen);
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}

											@Override
											public void cancelled() {
												
											}
											
										}).execute();
									}
									
									
								}else if(link.isYoutube){
									// Takes the text after the last "=", so a url ending in
									// "?v=abc" gives "abc".
									String youtubeID = getYoutubeId(link.url);
									
									String url = youTubeLink.replace("<insert>", youtubeID);
									
									
									if( ((PS_Application)context.getApplicationContext()).isNetworkAvailable() ){
										if( ((PS_Application)context.getApplicationContext()).isNetworkAvailable() ){
											new DownloadImageTask(new DownloadImageTask.BitmapDownloadedListener() {

												@Override
												public void finished(Bitmap bitmap) {
													insertLinkLocked(link, page, bitmap);
												}
											}).execute(url);
										}
									}
								}else{
									// Plain links, and videos from other sources, are inserted now
									// under the current lock and with no bitmap.
									insertLink(link, page, null);
								}
							}else{
								insertLink(link, page, null);
							}
						}
						} finally {
							doc.unlock();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Cleared once this page's synchronous inserts are done; pending thumbnail inserts
			// take the lock on their own later.
			isRunning = false;
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					processNextPage();
					
				}
			});
		}
		
	}

	
	
	/** insertLink for a thumbnail that arrives after the page's loop has unlocked the document. */
	private void insertLinkLocked(PS_Link link, Page page, Bitmap bitmap){
		// Reads the field once so that lock and unlock use the same object. Once destroy has
		// cleared it, the method returns without inserting.
		PDFDoc lockedDoc = doc;
		if(lockedDoc == null)
			return;
		try {
			lockedDoc.lock();
			try {
				insertLink(link, page, bitmap);
			} finally {
				lockedDoc.unlock();
			}
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callers hold the document lock. Link x, y, w and h are percentages of the page with y
	 * measured from the top, while PDF y runs from the bottom. For a 600x800 page with x=10, y=20,
	 * w=30, h=10: y becomes 70, dx=60, dy=560, dw=180, dh=80, and rect is (60,560)-(240,640).
	 */
	protected void insertLink(PS_Link link,Page page, Bitmap bitmap){
		if(!isFinished)
		try {
			
			double pageX = page.getPageWidth();
			double pageY = page.getPageHeight();
			
			double x = link.x;
			double y = (100 - (link.y + link.h));
			
			double dx = (pageX / 100) * x;
			double dy = (pageY / 100) * y;
			double dw = (pageX / 100) * link.w;
			double dh = (pageY / 100) * link.h;
			
			double dx2 = dx + dw;
			double dy2 = dy + dh;
			
			Rect rect = new Rect(dx,dy,dx2,dy2);
			
			// Grows the rectangle by 5 units on each side, giving (55,555)-(245,645) in that
			// example. The clickable link and the video stamp use this padded rectangle, while the
			// square or circle uses rect.
			dx -= 5;dy -=5;dx2 +=5;dy2 +=5;
			
			Rect padding = new Rect(dx,dy,dx2,dy2);
			
			Link linkAnnot = Link.create(doc, padding,Action.createURI(doc,link.url));
			Annot.BorderStyle bs = linkAnnot.getBorderStyle();
			// A zero-width border keeps the link annotation itself invisible.
			bs.setWidth(0);
			linkAnnot.setBorderStyle(bs);

			if(link.isVideo){
				// A missing thumbnail, or a zero width or height, skips the stamp because the
				// bitmap cannot be scaled to that size.
				if(bitmap != null && dh != 0 && dw != 0){
					// The thumbnail is scaled to the hotspot's size in page units, and the
					// play-icon resource is then drawn centred over it.
					Bitmap bmp2 =  Bitmap.createScaledBitmap(bitmap, (int) dw, (int) dh, true); 
					bitmap  = BitmapFactory.decodeResource(context.getResources(), R.drawable.youtube_play_small);
					Bitmap imageOverlay = overlay(bmp2, bitmap);
					Image img  = Image.create(doc, imageOverlay);
					
					ElementBuilder eb = new ElementBuilder();
					ElementWriter writer = new ElementWriter();
					// The image is placed at the padded corner but keeps the unpadded width and
					// height.
					Element e = eb.createImage(img,dx,dy,dw,dh);
					writer.begin(page);
					writer.writeElement(e);
					
					RubberStamp stamp = RubberStamp.create(doc,padding);
					stamp.setAppearance(writer.end());
					writer.destroy();
					eb.destroy();
					page.annotPushBack(stamp);
				}
			}else{
				
				if(link.isRect){
					Square square = Square.create(doc, rect);
					
					ColorPt color, border;
					// The per-link colours from the feed are used only when the configured custom
					// colour is black. Any other custom colour is used for fill and border.
					if(Color.parseColor(customColour) == Color.BLACK){
						color = getColor(link.color);
						border = getColor(link.borderColor);
					}else{
						// Drops the leading "#", because getColor adds its own.
						color = getColor(customColour.substring(1));
						border = getColor(customColour.substring(1));
					}
					
					// The border colour is applied only when showBorder is set; the interior
					// colour is always applied.
					if(link.showBorder) square.setColor(border, 3);
					square.setInteriorColor(color, 3);
					
					double transvalue;
					// A non-empty customTransparency overrides each link's own value and must
					// parse as a double.
					if(!customTransparency.equalsIgnoreCase("")){
						transvalue = Double.parseDouble(customTransparency);
					}else{
						transvalue = link.tran;
					}
					
					square.setOpacity(transvalue);
					
					page.annotPushBack(square);
				}else{
					// Uses the same colour and opacity rules as the square branch.
					Circle circle = Circle.create(doc, rect);

					ColorPt color, border;
					if(Color.parseColor(customColour) == Color.BLACK){
						color = getColor(link.color);
						border = getColor(link.borderColor);
					}else{
						color = getColor(customColour.substring(1));
						border = getColor(customColour.substring(1));
					}
					
					if(link.showBorder) circle.setColor(border, 3);
					circle.setInteriorColor(color, 3);
					
					double transvalue;
					if(!customTransparency.equalsIgnoreCase("")){
						transvalue = Double.parseDouble(customTransparency);
					}else{
						transvalue = link.tran;
					}
					
					circle.setOpacity(transvalue);
					
					page.annotPushBack(circle);
				}
			}
			
			// Pushed after the shape or stamp, so the link comes later in the page's annotation
			// list.
			page.annotPushBack(linkAnnot);
		} catch (PDFNetException e) {
		    e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A url with no "=" is returned whole.
	 */
	private String getYoutubeId(String uri){
		String[] newArray = uri.split("=");
		return newArray[newArray.length - 1];
	}
	
	private String getVimeoId(String uri){
		String[] newArray = uri.split("/");
		return newArray[newArray.length - 1];
	}
	
	/**
	 * The result keeps bmp1's size and config. If bmp2 is larger, the centring offsets go negative
	 * and the canvas clips it.
	 */
	private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
	    Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
	    Canvas canvas = new Canvas(bmOverlay);
	    canvas.drawBitmap(bmp1, new Matrix(), null);
	    
	    int centreX = (canvas.getWidth()  - bmp2.getWidth()) /2;
	    int centreY = (canvas.getHeight() - bmp2.getHeight()) /2;
	    
	    canvas.drawBitmap(bmp2, centreX, centreY, null);
	    return bmOverlay;
	}
	
	/**
	 * Pads with leading zeros to six characters, so "ff00" becomes "#00ff00", giving (0,1,0).
	 * "none" pads to "00none" and maps to black. When the red-links setting is "yes", any parsed
	 * colour is replaced by (0.7,0,0).
	 */
	private ColorPt getColor(String color){
		// A missing or malformed colour stays black, as "none" does.
		ColorPt pt = new ColorPt(0, 0, 0);
		
		try {
			//Make sure we've got 6 characters in the string
			while(color.length() < 6){
				color = "0" + color;
			}
			
			//Add a # to the colour
			color = "#" + (color.contains("none") ? "000000" : color);
			
			//Convert to colour through the Color.parseColor method which uses a # to convert to int
			int c = Color.parseColor(color);
			
			//Convert colours to doubles and return as a ColorPt
			double R = Color.red(c)/255.0d;
			double G = Color.green(c)/255.0d;
			double B = Color.blue(c)/255.0d;
			
			ColorPt newColor = new ColorPt(R, G, B);
			
			//Check if we want to make all links red
			if(((PS_Application) context.getApplicationContext()).getAppSettingsManager().getAppSettings().useRedLinks.equalsIgnoreCase("yes")){
				pt = new ColorPt(0.7, 0.0, 0.0);
			}else{
				pt = newColor;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return pt;
	}
	
	/**
	 * Delete all of the data associated with this class  
	 */
	public void destroy(){
		// Running downloads are not cancelled; their later callbacks stop at the isFinished and
		// null-doc checks.
		isFinished = true;
		doc = null;
	}
}

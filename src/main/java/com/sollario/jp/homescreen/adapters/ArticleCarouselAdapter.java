/*
 * Builds the pages of a swipeable article reader from a JSON array of news entries, with a blank
 * placeholder view as the first and last page. The host sets page height, text size and the
 * inline-image and sharing flags through the setters, and instantiateItem reads them while
 * inflating each page: headline, date, author, top image with video and gallery buttons, related
 * links, an optional second image and the HTML body in a FlowTextView. Click handlers built there
 * start video, gallery, web dialogs, email and social sharing. The media, link and social
 * handlers, apart from the mail button, refuse with a toast when offline, and tagging events fire
 * only when a tagging request exists.
 */
package com.sollario.jp.homescreen.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.sollario.flowtext.FlowTextView;
import com.sollario.flowtext.FlowTextView.OnLinkClickListener;
import com.sollario.jp.JP_Application;
import com.sollario.jp.components.EllipsizingTextView;
import com.sollario.jp.coremetrics.TaggingHttpClient;
import com.sollario.jp.coremetrics.TaggingRequest;
import com.sollario.jp.homescreen.HomeScreen;
import com.sollario.jp.homescreen.components.BitlyListener;
import com.sollario.jp.homescreen.media.ImageGalleryMod;
import com.sollario.jp.homescreen.media.VideoPlayer;
import com.sollario.jp.json.JSONValues;
import com.sollario.jp.settings.JP_WebDialog;
import com.sollario.jpbase.R;
import com.sollario.utils.BitLy;
import com.sollario.utils.TypeFaces;
import com.twitter.android.TwitterWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleCarouselAdapter extends PagerAdapter {

	/**
	 * Used for inflation, resources, intents and toasts; startFacebook casts it to HomeScreen, so
	 * that share button needs a HomeScreen context.
	 */
	protected Context context;
	/**
	 * Supplies the section root, font names, sizes, colours and the keys for the post wrapper, all
	 * read while a page is built or a share runs.
	 */
	protected JSONValues jsonValues;
	/**
	 * Reassigned by every content page built in instantiateItem and read later by
	 * downloadImageGallery, so a gallery click relies on a page having been built first.
	 */
	protected String urlBase;
	/**
	 * Each entry holds an "article" object; the entries at the first and last index are never read
	 * because those pages are placeholders.
	 */
	private JSONArray newsArticles;
	/**
	 * pageHeight goes to FlowTextView and becomes the top margin of the inline image;
	 * originalTextSize is the starting body size of every page. Both are read only when a page is
	 * built.
	 */
	protected int pageHeight, originalTextSize;
	protected boolean showInlineImages, showSharing;
	protected JP_Application application;
	/**
	 * Stays null when tagging is switched off in resources; every tagging call below checks for
	 * null first.
	 */
	private TaggingRequest request;

	public ArticleCarouselAdapter(Context articleCarousel, JSONArray newsArticles, JSONValues jsonVals, JP_Application application) {
		this.context = articleCarousel;
		this.newsArticles = newsArticles;
		this.jsonValues = jsonVals;
		this.application = application;

		if (articleCarousel.getResources().getBoolean(R.bool.jp_use_coremetrics)) {
			request = TaggingHttpClient.getInstance().createRequest();
		}
	}

	@Override
	public int getItemPosition(Object object) {
		// Makes the pager treat every page as gone on notifyDataSetChanged, so all pages are
		// rebuilt and pick up new setter values or article data.
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		// Counts the two placeholder entries too, so an array of three entries gives one readable
		// article.
		return newsArticles.length();
	}

	// ----------------------------Methods-----------------------------------

	public void setHeight(int height) {
		// Takes effect only for pages built afterwards; pages already built keep the old height
		// until rebuilt.
		this.pageHeight = height;
	}

	public void setShowInlineImages(boolean showInlineImages) {
		this.showInlineImages = showInlineImages;
	}

	public void setShowSharing(boolean showSharing) {
		this.showSharing = showSharing;
	}

	public void setTextSize(int textSize) {
		// Like the other setters, this is read only at build time, so it must be set before the
		// pages are created.
		this.originalTextSize = textSize;
	}

	/**
	 * Create page and add to container. The first and last pages are empty
	 * placeholders.
	 */
	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		View view;
		// The first and last positions get a bare View, so the data entries there are skipped
		// entirely.
		if (position == 0 || position == getCount() - 1) {
			view = new View(context);
		} else {
			// Any exception while reading the JSON, parsing the date or styling views abandons the
			// page: the catch logs it and returns null before anything is added to the pager.
			try {
				int textSize = jsonValues.articleBodySize;

				// The range comes from articleBodySize while the start value is originalTextSize;
				// with articleBodySize 16 the buttons allow 11 to 25.
				final int minSize = textSize - 5;
				final int maxSize = textSize + 9;

				// Each page keeps its own size, starting from originalTextSize like its body
				// text, so building a neighbouring page leaves this one's size alone.
				final int[] pageTextSize = { originalTextSize };

				urlBase = jsonValues.sectionRoot;
				// An empty section root, or one holding the text "null", falls back to the baseUrl
				// string resource for every relative image path below.
				if (jsonValues.sectionRoot.equals("") || jsonValues.sectionRoot.equals("null")) {
					urlBase = context.getString(R.string.baseUrl);
				}

				// The entry at this position must contain an "article" object, and the keys read
				// with getString or getJSONObject below must exist, or the page is abandoned.
				final JSONObject article = newsArticles.getJSONObject(position).getJSONObject("article");
				view = LayoutInflater.from(context).inflate(R.layout.article_carousel_item, null);
				final FlowTextView flowTV = (FlowTextView) view.findViewById(R.id.flowTextView);
				flowTV.setPageHeight(pageHeight);

				final FrameLayout mediaContainer = (FrameLayout) view.findViewById(R.id.flow_frame_container);
				final ImageView playButton = (ImageView) view.findViewById(R.id.flow_playImage);
				final ImageView galleryButton = (ImageView) view.findViewById(R.id.flow_gallery);
				final ImageView cgv = (ImageView) view.findViewById(R.id.flow_image);
				final TextView relatedTitle = (TextView) view.findViewById(R.id.flow_text_related_text);
				final LinearLayout relatedContainer = (LinearLayout) view.findViewById(R.id.flow_text_related_container);

				final String headline = article.getString("articleHeadline");
				final String articleLead = article.getString("articleLead");
				final String date = formatArticleDate(article.getString("publishedDate"));
				final String shareUrl = article.getString("url");

				// optJSONObject gives null for an empty topImages array, which takes the no-image
				// branch; a missing topImages key throws instead.
				final JSONObject articleImage = article.getJSONArray("topImages").optJSONObject(0);

				String imageCaption = "";
				String imageURLEnd;
				String imageURL;
				String shareThumbnail = "";

				if (articleImage != null) {
					imageURLEnd = articleImage.getJSONObject("image").getString("landscapeurl");
					// Relative paths are joined to urlBase: "/img/a.jpg" becomes urlBase +
					// "/img/a.jpg", while anything starting with "http" is used as it is.
					if (imageURLEnd.startsWith("http")) {
						imageURL = imageURLEnd;
					} else {
						imageURL = urlBase + imageURLEnd;
					}
					imageCaption = articleImage.getJSONObject("image").optString("alt");

					String thumbnailEnd = articleImage.getJSONObject("image").optString("thumbnailUrl");
					if (thumbnailEnd.startsWith("http")) {
						shareThumbnail = thumbnailEnd;
					} else {
						shareThumbnail = urlBase + thumbnailEnd;
					}

					cgv.setScaleType(ScaleType.CENTER_CROP);
					UrlImageViewHelper.setUrlDrawable(cgv, imageURL);
				} else {
					mediaContainer.setVisibility(View.GONE);
					// Without a top image in landscape, the headline is laid out to the left of
					// the share container.
					if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						TextView tv = (TextView) view.findViewById(R.id.flow_headline);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
						params.addRule(RelativeLayout.LEFT_OF, R.id.flow_share_container);
						tv.setLayoutParams(params);
					}
				}

				// isNull(0) is true for an empty array as well as for a JSON null, so the play
				// button appears only when a first video exists; a missing array shows none.
				if (article.optJSONArray("videos") != null && !article.getJSONArray("videos").isNull(0)) {
					playButton.setVisibility(View.VISIBLE);
					playButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								if (application.isNetworkAvailable()) {
									if (request != null) {
										// Records the click as an element whose name is the site
										// ID, a bar and the encoded headline of at most 42
										// characters.
										request.fireElement(application.getJsonVals().coremetricsSiteID + "|" + encodeHeadline(article.optString("articleHeadline")), application.getJsonVals().coremetricsSiteID + " Video", application.getCoreMetricsDeviceID());
									}

									// The id is read at click time from the same first video whose
									// presence made the button visible.
									String videoId = article.getJSONArray("videos").getJSONObject(0).getJSONObject("video").getString("brightcoveId");

									Intent vidIntent = new Intent(context, VideoPlayer.class);
									vidIntent.putExtra("videoId", videoId);
									context.startActivity(vidIntent);
								} else {
									showToastError("Video not available in offline mode");
								}

							} catch (JSONException e) {
								// A malformed video entry is only logged; the click then does
								// nothing more.
								e.printStackTrace();
							}
						}
					});

				} else {
					playButton.setVisibility(View.GONE);
				}

				// Same first-entry test as for videos; downloadImageGallery reads its images from
				// that first gallery entry.
				if (article.optJSONArray("imageGallerys") != null && !article.getJSONArray("imageGallerys").isNull(0)) {
					galleryButton.setVisibility(View.VISIBLE);
					galleryButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (application.isNetworkAvailable()) {
								downloadImageGallery(article);
							} else {
								showToastError("Photo gallery not available in offline mode");
							}
						}
					});
				} else {
					galleryButton.setVisibility(View.GONE);
				}

				// shareThumbnail is reassigned above, so this final copy is what the anonymous
				// share listener can capture.
				final String thumb = shareThumbnail;

				final String author = article.getJSONObject("byline").optString("author");
				final String email = article.getJSONObject("byline").optString("email");
				// The lead is wrapped in bold and placed directly before the body, so both flow
				// together as one text.
				final String body = "<b>" + articleLead + "</b>" + article.getString("articleBody");

				TextView tv = (TextView) view.findViewById(R.id.flow_headline);
				// Line separator characters U+2028 are removed from the headline rather than
				// turned into spaces as in the body.
				tv.setText(headline.replace("\u2028", ""));
				tv.setTextSize(jsonValues.articleHeadlineSize);
				tv.setTextColor(Color.parseColor(jsonValues.articleHeadlineColour));
				tv.setTypeface(TypeFaces.get(context, "fonts/" + jsonValues.articleHeadlineType));

				EllipsizingTextView imageCaptionTV = (EllipsizingTextView) view.findViewById(R.id.flow_image_caption);
				imageCaptionTV.setMaxLines(2);
				if (!imageCaption.equals("")) {
					// The caption HTML is reduced to plain text, then literal backslash-n pairs
					// and U+FFFD replacement characters are removed.
					imageCaptionTV.setText(Html.fromHtml(imageCaption).toString().replace("\\n", "").replace("\ufffd", ""));
					imageCaptionTV.setTextSize(jsonValues.carouselBodySize);
					imageCaptionTV.setTextColor(Color.parseColor(jsonValues.articleHeadlineColour));
					imageCaptionTV.setTypeface(TypeFaces.get(context, "fonts/" + jsonValues.articleBodyType));
				} else {
					imageCaptionTV.setVisibility(View.GONE);
				}

				tv = (TextView) view.findViewById(R.id.flow_date);
				tv.setText(date);
				tv.setTextSize(jsonValues.carouselBodySize);
				tv.setTextColor(Color.parseColor(jsonValues.articleHeadlineColour));
				tv.setTypeface(TypeFaces.get(context, "fonts/" + jsonValues.articleBodyType));

				tv = (TextView) view.findViewById(R.id.flow_author);

				// An empty author or a single "*" hides the author line.
				if (!author.equals("") && !author.equals("*")) {
					tv.setText(author.replace("\u2028", ""));
					tv.setTextSize(jsonValues.articleBodySize);
					tv.setTypeface(TypeFaces.get(context, "fonts/" + jsonValues.articleBodyType));
					// With an email the author line opens a blank email to that address and keeps
					// the layout's colour; without one it only gets the body colour.
					if (!email.equalsIgnoreCase("")) {
						tv.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								startBlankEmail(email);
							}
						});
					} else {
						tv.setTextColor(Color.parseColor(jsonValues.articleBodyColour));
					}

				} else {
					tv.setVisibility(View.GONE);
				}

				if (article.getJSONObject("relatedList").getInt("count") > 0) {

					int minNumber = 3;
					// On a mid-size tablet one related item is enough; otherwise at least three
					// are needed before the caption is moved.
					if (application.isMidTab) {
						minNumber = 1;
					}

					// In portrait, enough related items place the caption to the left of the share
					// container.
					if (article.getJSONObject("relatedList").getInt("count") >= minNumber && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageCaptionTV.getLayoutParams();
						params.addRule(RelativeLayout.LEFT_OF, R.id.flow_share_container);
						imageCaptionTV.setLayoutParams(params);
					}

					// One row is added per entry of "list"; the "count" value only decides whether
					// this section is shown.
					loadRelated(relatedContainer, article.getJSONObject("relatedList").getJSONArray("list"));

				} else {
					relatedTitle.setVisibility(View.GONE);
					relatedContainer.setVisibility(View.GONE);
				}

				// Only the first body image is used, and only when inline images are enabled and
				// that first entry is not a JSON null.
				if (showInlineImages && !article.getJSONArray("bodyImages").isNull(0)) {
					JSONObject bodyImage = article.getJSONArray("bodyImages").getJSONObject(0).getJSONObject("image");
					imageURLEnd = bodyImage.getString("url");
					imageURL = imageURLEnd.startsWith("http") ? imageURLEnd : urlBase + imageURLEnd;
					imageCaption = bodyImage.optString("alt");

					loadSecondImage(flowTV, imageURL, imageCaption);
				}

				// Cleaning runs on the raw HTML so the entity replacements act before
				// Html.fromHtml parses it.
				String cleanedBody = cleanText(body, headline);

				final Spanned spannable = Html.fromHtml(cleanedBody);
				// The size is set before the text, using originalTextSize, the same start value
				// the plus and minus buttons step from.
				flowTV.setTextSize(context, originalTextSize, true);
				flowTV.setTypeface(TypeFaces.get(context, "fonts/" + jsonValues.articleBodyType));
				flowTV.setColor(Color.parseColor(jsonValues.articleBodyColour));

				flowTV.setOnLinkClickListener(new OnLinkClickListener() {

					@Override
					public void onLinkClick(String url) {
						if (application.isNetworkAvailable()) {
							Log.d("ArticleCarousel", "" + url);
							// Links are routed in order: any url containing "mailto" opens a mail
							// view, then any containing "mp3" opens an audio player, else a web
							// dialog.
							if (isEmailValid(url)) {
								startFlowTextEmail(url);
							} else {
								if (url.contains("mp3")) {
									startFlowTextDownload(url);
								} else {
									JP_WebDialog dialogBox = new JP_WebDialog(context, url, "", -1, -1);
									dialogBox.show();
								}
							}
						} else {
							showToastError("Links are not available in offline mode");
						}
					}
				});

				// Handing the spanned text over after the size, typeface, colour and link listener
				// are set means it is laid out with those settings.
				flowTV.setText(spannable);

				// Share items

				ImageView fbButton = (ImageView) view.findViewById(R.id.flow_share_fb);
				// Sharing reads headline, lead, link and thumbnail captured when the page was
				// built.
				fbButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (application.isNetworkAvailable()) {
							startFacebook(headline, articleLead, shareUrl, thumb);
						} else {
							showToastError("Sharing not available in offline mode");
						}
					}
				});

				ImageView twitterButton = (ImageView) view.findViewById(R.id.flow_share_twitter);
				twitterButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (application.isNetworkAvailable()) {
							startTwitter(headline, shareUrl);
						} else {
							showToastError("Sharing not available in offline mode");
						}
					}
				});

				ImageView mailButton = (ImageView) view.findViewById(R.id.flow_share_mail);
				// Unlike the other share buttons this one does not check the network; startEmail
				// shows a toast if no app handles the intent.
				mailButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						startEmail(headline, articleLead, shareUrl);
					}
				});

				ImageView minusButton = (ImageView) view.findViewById(R.id.flow_share_minus);
				minusButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Steps down by one only while above minSize, so at 12 with minSize 11 a
						// press gives 11 and a further press does nothing.
						if (pageTextSize[0] > minSize) {
							pageTextSize[0]--;
							flowTV.setTextSize(context, pageTextSize[0], true);
						}
					}
				});

				ImageView plusButton = (ImageView) view.findViewById(R.id.flow_share_plus);
				plusButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Steps up by one until maxSize; the value lives in pageTextSize, so other
						// pages are unaffected.
						if (pageTextSize[0] < maxSize) {
							pageTextSize[0]++;
							flowTV.setTextSize(context, pageTextSize[0], true);
						}
					}
				});

				// The buttons are hidden after their listeners are set, so showSharing only
				// changes what is visible.
				if (!showSharing) {
					hideSharingButtons(view, fbButton, twitterButton, mailButton);
				}

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		((ViewPager) collection).addView(view, 0);
		return view;
	}

	private String encodeHeadline(String string) {
		String s;
		try {
			// URLEncoder turns spaces into "+", which are rewritten as "%20": "Rain hits city"
			// becomes "Rain%20hits%20city".
			s = URLEncoder.encode(string, "utf-8").replace("+", "%20");
			// Encoded headlines of 42 characters or more are cut to exactly 42.
			if (s.length() >= 42) {
				s = s.substring(0, 42);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// If UTF-8 encoding were unsupported, the raw headline would be used without the
			// length cut.
			s = string;
		}

		return s;
	}

	protected void showToastError(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Headlines starting with SportsTalk or BusinessTalk have their podcast promo lines, bullets
	 * and strong wrappers around links removed. All bodies have U+2028 and its entity &#8232;
	 * turned into spaces.
	 */
	public String cleanText(String body, String headline) {
		String newSpan;
		// Only headlines starting with these two prefixes get the promo-text and link-wrapper
		// removals.
		if (headline.startsWith("SportsTalk") || headline.startsWith("BusinessTalk")) {
			newSpan = body.replace("Play now on your PC", "").replace("Listen or subscribe free in iTunes", "").replace("Business Talk podcast feed", "").replace("SportsTalk podcast feed", "").replace("Download to any device", "Play podcast now").replace("&#8226;", "").replace("</a></strong>", "</a>").replace("<strong><a", "<a").replace("\u2028", " ").replace("&#8232;", " ");
		} else {
			// Other bodies only have U+2028 and its numeric entity turned into spaces.
			newSpan = body.replace("\u2028", " ").replace("&#8232;", " ");
		}

		return newSpan;
	}

	private void hideSharingButtons(View view, ImageView fbButton, ImageView twitterButton, ImageView mailButton) {
		TextView textTV = (TextView) view.findViewById(R.id.flow_share_text);
		textTV.setVisibility(View.GONE);
		// INVISIBLE rather than GONE keeps the buttons' space, so the share container keeps its
		// size for the views laid out to its left.
		fbButton.setVisibility(View.INVISIBLE);
		twitterButton.setVisibility(View.INVISIBLE);
		mailButton.setVisibility(View.INVISIBLE);
	}

	private void loadSecondImage(FlowTextView flowTV, String bodyUrl, String bodyCaption) {
		// Inflating against flowTV without attaching gives v layout params made by flowTV, which
		// are cast to RelativeLayout params here.
		View v = LayoutInflater.from(context).inflate(R.layout.flowtext_secondimage, flowTV, false);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
		// The top margin of one page height places the image one page down from the start of the
		// flowing text.
		params.topMargin = pageHeight;
		v.setLayoutParams(params);

		v.setPadding(0, 10, 20, 0);

		ImageView imageView = (ImageView) v.findViewById(R.id.flow_second_image);
		imageView.setScaleType(ScaleType.CENTER_CROP);
		UrlImageViewHelper.setUrlDrawable(imageView, bodyUrl);

		EllipsizingTextView title = (EllipsizingTextView) v.findViewById(R.id.flow_second_image_text);
		title.setMaxLines(2);
		title.setTextSize(jsonValues.carouselBodySize);
		title.setTextColor(Color.parseColor(jsonValues.articleBodyColour));
		title.setTypeface(TypeFaces.get(context, "fonts/" + jsonValues.articleBodyType));
		title.setText(Html.fromHtml(bodyCaption).toString().replace("\\n", ""));
		// Tagged "hideable", a tag that code outside this adapter can look up.
		v.setTag("hideable");

		flowTV.addView(v, params);
	}

	private void loadRelated(LinearLayout relatedContainer, JSONArray relatedArray) {
		try {
			for (int i = 0; i < relatedArray.length(); i++) {
				View v = LayoutInflater.from(context).inflate(R.layout.textview_item, null);

				TextView tv = (TextView) v.findViewById(R.id.text_item_tv);
				String title = relatedArray.getJSONObject(i).getJSONObject("related").getString("name");
				String url = relatedArray.getJSONObject(i).getJSONObject("related").getString("url");

				tv.setText(title);
				// Title and url are stored on the row so that the one listener class reads them
				// from whichever row was clicked.
				tv.setTag(R.id.title, title);
				tv.setTag(R.id.link, url);
				tv.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (application.isNetworkAvailable()) {
							String name = v.getTag(R.id.title).toString();
							// Long names are shortened for the dialog title: a 40-character name
							// becomes its first 30 characters plus "...".
							if (name.length() > 29) {
								name = name.substring(0, 30) + "...";
							}
							// Every "tablet" in the link is replaced by "www" before it is opened,
							// as in the share methods.
							String link = v.getTag(R.id.link).toString().replace("tablet", "www");
							JP_WebDialog dialogBox = new JP_WebDialog(context, link, name, -1, -1);
							dialogBox.show();
						} else {
							showToastError("Links are not available in offline mode");
						}
					}
				});

				relatedContainer.addView(v);
			}
		} catch (JSONException e) {
			// A bad entry stops the loop; rows added before it stay in the container.
			e.printStackTrace();
		}
	}

	protected void downloadImageGallery(JSONObject article) {
		try {
			// Only the first gallery is opened; its "galleryImages" array supplies the pictures.
			JSONArray galleryArray = article.getJSONArray("imageGallerys").getJSONObject(0).getJSONObject("gallery").getJSONArray("galleryImages");

			ArrayList<String> links = new ArrayList<String>();
			ArrayList<String> captions = new ArrayList<String>();
			for (int i = 0; i < galleryArray.length(); i++) {
				JSONObject thisObject = galleryArray.getJSONObject(i);
				String image = thisObject.getJSONObject("image").getString("url");
				// Relative image paths use urlBase as last set by instantiateItem.
				links.add(image.startsWith("http") ? image : urlBase + image);
				// "alt" is optional here, as for the top image; a missing one gives an empty caption.
				captions.add(thisObject.getJSONObject("image").optString("alt"));
			}

			Intent newPhotoIntent = new Intent(context, ImageGalleryMod.class);
			// Links and captions are passed as two parallel lists under "PicLinks" and "PicCaps";
			// index i of each describes the same picture.
			newPhotoIntent.putExtra("PicLinks", links);
			newPhotoIntent.putExtra("PicCaps", captions);
			context.startActivity(newPhotoIntent);
		} catch (JSONException e) {
			// Any JSONException aborts before the gallery activity starts.
			e.printStackTrace();
		}
	}

	protected boolean isEmailValid(String url) {
		boolean isEmail = false;
		// True whenever "mailto" appears anywhere in the url, not only at its start.
		if (url.contains("mailto")) {
			isEmail = true;
		}
		return isEmail;
	}

	/* ----------------------------- Social ------------------------------ */

	protected void startFacebook(String title, String summary, String link, String thumbnail) {
		String storeType;
		// Each store name is joined directly to "store" in the message text below, hence the
		// trailing space in one of them.
		if (application.isAmazon()) {
			storeType = "Amazon App";
		} else {
			storeType = "Google Play ";
		}

		String appName = context.getString(R.string.app_name);
		// A name starting with "The" is kept; otherwise "the " is put in front, so "Daily" becomes
		// "the Daily".
		if (!appName.startsWith("The")) {
			appName = "the " + context.getString(R.string.app_name);
		}

		// Every "tablet" in the link becomes "www" before it is shared.
		String fixedLink = link.replace("tablet", "www");
		String caption = summary;
		String description = "Download " + appName + " app in the " + storeType + "store and try it free for 30 days!";

		((HomeScreen) context).doFacebookShare(fixedLink, thumbnail, title, caption, description, false);
		// The conversion event fires right after the share call returns, without waiting for any
		// result.
		if (request != null) {
			request.fireConversionEvent(application.getJsonVals().coremetricsSiteID + "|Share on facebook", "2", "Social", "0", application.getCoreMetricsDeviceID());
		}

	}

	protected void startTwitter(String title, String link) {
		String newLink = link.replace("tablet", "www");

		// The listener, context and link are placed at fixed positions 0, 1 and 2 in one list
		// handed to BitLy.
		ArrayList<Object> params = new ArrayList<Object>();

		// Shortens the link first, then posts the shortened url to Twitter
		BitlyListener listener = new BitlyListener() {
			// Runs with the shortened link as result; the post is built and sent only here, and
			// its conversion event fires only when the wrapper reports completion.
			public void finished(String result) {
				Log.d("ArticleCarousel", "result " + result);

				String appName = context.getString(R.string.app_name);
				if (!appName.startsWith("The")) {
					appName = "the " + context.getString(R.string.app_name);
				}

				String appType = " Android";
				if (application.isAmazon()) {
					appType = " Amazon";
				}

				// With app name "Daily" on a non-Amazon build the post reads "From the Daily
				// Android app: " followed by the short link.
				String post = "From " + appName + appType + " app: " + result;

				TwitterWrapper twitterWrapper = new TwitterWrapper(context, false, jsonValues.twitterKey, jsonValues.twitterSecret);
				twitterWrapper.setOnCompletionListener(new TwitterWrapper.OnCompletionListener() {

					@Override
					public void finished() {
						if (request != null) {
							request.fireConversionEvent(application.getJsonVals().coremetricsSiteID + "|Share on Twitter", "2", "Social", "0", application.getCoreMetricsDeviceID());
						}

					}
				});

				twitterWrapper.post(context, post);

			}
		};

		params.add(0, listener);
		params.add(1, context);
		params.add(2, newLink);

		// The list is wrapped in a one-element array because the task's execute takes varargs.
		new BitLy().execute(new ArrayList[] { params });
	}

	protected void startEmail(String title, String summary, String link) {
		try {
			String storeType;
			if (application.isAmazon()) {
				storeType = "Amazon App";
			} else {
				storeType = "Google Play ";
			}

			String appName = context.getString(R.string.app_name);
			if (!appName.startsWith("The")) {
				appName = "the " + context.getString(R.string.app_name);
			}

			String fixedLink = link.replace("tablet", "www");

			// A send intent with the headline as subject and the summary, link and app promotion
			// as HTML-built text.
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			emailIntent.setType("application/octet-stream");
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<p>" + summary + "</p>" + "<a href=" + fixedLink + ">" + fixedLink + "</a><br />" + "<p>You can find " + appName + " app in the " + storeType + "store. Download it today and try it free for 30 days!" + "</p>"));
			// If no app handles the intent, the exception skips the tagging event below and shows
			// the toast instead.
			context.startActivity(emailIntent);

			if (request != null) {
				request.fireConversionEvent(application.getJsonVals().coremetricsSiteID + "|Share via email", "2", "Social", "0", application.getCoreMetricsDeviceID());
			}
		} catch (Exception e) {
			Toast.makeText(context, "Sorry, no email client found for this feature", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	protected void startBlankEmail(String address) {
		try {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			// EXTRA_EMAIL takes an array, here holding the single author address, with no subject
			// or text.
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
			emailIntent.setType("application/octet-stream");
			context.startActivity(emailIntent);
		} catch (Exception e) {
			Toast.makeText(context, "Sorry, no email client found for this feature", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	protected void startFlowTextEmail(String address) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// The mailto link is passed unchanged as the data of a view intent.
			i.setData(Uri.parse(address));
			context.startActivity(i);
		} catch (Exception e) {
			Toast.makeText(context, "Sorry, no email client found for this feature", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	protected void startFlowTextDownload(String address) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// The audio type lets a player handle the mp3 link instead of a browser.
			i.setDataAndType(Uri.parse(address), "audio/*");
			context.startActivity(i);

		} catch (Exception e) {
			Toast.makeText(context, "Sorry, no client found for this feature", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	private String formatArticleDate(String timeStamp) {
		// The timestamp is epoch milliseconds as text; a non-numeric value throws, which abandons
		// the whole page in instantiateItem.
		Long dateStamp = Long.parseLong(timeStamp);
		Date newday = new Date(dateStamp);

		Calendar newCal = Calendar.getInstance();
		newCal.setTime(newday);
		TimeZone tz = TimeZone.getDefault();
		newCal.setTimeZone(tz);

		// Weekday and month names come in the device locale's long form.
		String day = newCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
		int date = newCal.get(Calendar.DAY_OF_MONTH);
		String month = newCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
		int year = newCal.get(Calendar.YEAR);

		// The clock time follows the device's 12 or 24 hour setting.
		String time = DateFormat.getTimeFormat(context).format(newday);
		String timeLong = date + " " + month + " " + year;
		// The result takes the form weekday, comma, day number, month name, year, then the time.
		String dateShort = day + ", " + timeLong + " " + time;

		return dateShort;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are identified by the view itself, as returned from instantiateItem.
		return view == object;
	}

}

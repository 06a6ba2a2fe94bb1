/*
 * Supplies ViewPager pages, one per element of a JSON array, each showing an article's headline,
 * lead-in, body text, top image, and video and gallery markers. Styling values are set through the
 * setters before pages are built, and instantiateItem reads them for every page. Colour strings
 * are parsed on each page, so an unset or invalid colour makes instantiateItem return null. Images
 * load asynchronously, and their container fades in once loading finishes. Taps are forwarded to
 * the ClickInterface as the page position.
 */
package com.sollario.jp.homescreen.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.sollario.jp.JP_Application;
import com.sollario.jp.homescreen.components.ClickInterface;
import com.sollario.jp.json.JSONValues;
import com.sollario.jpbase.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

public class NewsCarouselAdapter extends PagerAdapter {

    protected Context context;
    private JSONArray newsArticles;
    /**
     * Supplies sectionRoot, the base prepended to relative image paths.
     */
    protected JSONValues jsonVals;
    protected ClickInterface clickInterface;

    protected String carouselHeadlineColour;
    protected Typeface carouselHeadlineTypeFace;
    protected float carouselHeadlineSize;

    protected String carouselBodyTextColour;
    protected float carouselBodyTextSize;
    protected Typeface carouselBodyTextTypeFace;

    protected String carouselLeadInColour;
    protected Typeface carouselLeadInTypeFace;
    protected float carouselLeadInTextSize;

    public NewsCarouselAdapter(Context context) {
        super();
        this.context = context;
        // The application context must be a JP_Application, or this cast throws.
        jsonVals = ((JP_Application) context.getApplicationContext()).getJsonVals();
    }

    /**
     * Must be set before the pager calls getCount, which dereferences the array.
     */
    public void setNewsArticles(JSONArray objs){
        newsArticles = objs;
    }

    @Override
    public int getCount() {
        return newsArticles.length();
    }

    @Override
    public Object instantiateItem(View collection, final int position){
        try {
            // Each element must wrap its data under "article". Any missing required key, whether
            // here or among the text fields below, throws, is caught, and yields null without the
            // page being added to the pager.
            JSONObject article = newsArticles.getJSONObject(position).getJSONObject("article");

            final View view;

            // API 11 and above get the layout with a body field. Older versions get the _kindle
            // layout, and the body block below is skipped for them.
            if(Build.VERSION.SDK_INT >= 11){
                view = LayoutInflater.from(context).inflate(R.layout.news_sections_zero_article, (ViewGroup) collection, false);
            }
            else{
                view = LayoutInflater.from(context).inflate(R.layout.news_sections_zero_article_kindle, (ViewGroup) collection, false);
            }

            //Headline
            TextView articleHeadline = (TextView) view.findViewById(R.id.news_item_zero_articleHeadline);
            // Removes U+2028 line separators, both raw and as the "&#8232;" entity, so they do not
            // break the text.
            articleHeadline.setText(article.getString("articleHeadline").replace("\u2028", "").replace("&#8232;", ""));
            articleHeadline.setTextSize(carouselHeadlineSize);
            articleHeadline.setTextColor(Color.parseColor(carouselHeadlineColour));
            if (carouselHeadlineTypeFace!=null) {
                articleHeadline.setTypeface(carouselHeadlineTypeFace);
            }

            //Lead In
            String lead = Jsoup.clean(article.getString("articleLead"), Whitelist.none());
            TextView articleSummary = (TextView) view.findViewById(R.id.news_item_zero_articleSummary);
            articleSummary.setText(Html.fromHtml(lead.replace("\u2028", "").replace("&#8232;", "")));
            articleSummary.setTextSize(carouselLeadInTextSize);
            articleSummary.setTextColor(Color.parseColor(carouselLeadInColour));
            if(carouselLeadInTypeFace!=null){
                articleSummary.setTypeface(carouselLeadInTypeFace);
            }

            //Body
            if(Build.VERSION.SDK_INT >= 11){
                TextView articleBody = (TextView) view.findViewById(R.id.news_item_zero_articleBody);
                articleBody.setText(Html.fromHtml(article.getString("articleBody").replace("\u2028", "").replace("&#8232;", "")));
                articleBody.setTextSize(carouselBodyTextSize);
                articleBody.setTextColor(Color.parseColor(carouselBodyTextColour));
                if(carouselBodyTextTypeFace!=null){
                    articleBody.setTypeface(carouselBodyTextTypeFace);
                }
            }

            final FrameLayout imageContainer = (FrameLayout) view.findViewById(R.id.news_item_zero_image_container);
            // INVISIBLE keeps the container's space while the image loads, and the load callback
            // reveals it. When "topImages" is absent nothing changes it, so it stays blank but
            // still takes space.
            imageContainer.setVisibility(View.INVISIBLE);

            final ImageView playBtn = (ImageView) view.findViewById(R.id.news_item_zero_playBtn);
            final ImageView gallery = (ImageView) view.findViewById(R.id.news_item_zero_gallery);
            final ImageView image = (ImageView) view.findViewById(R.id.news_item_zero_image);

            if(article.has("topImages")) {
                JSONArray topImages = article.getJSONArray("topImages");
                //Get Image URL
                if(topImages.optJSONObject(0)!=null){
                    String urlBase = jsonVals.sectionRoot;
                    // An empty or "null" sectionRoot falls back to the baseUrl string resource. A
                    // relative path such as "/img/a.jpg" is appended to that base, while any URL
                    // starting with "http", including "https", is used unchanged.
                    if(jsonVals.sectionRoot.equals("") || jsonVals.sectionRoot.equals("null"))
                    {
                        urlBase = context.getString(R.string.baseUrl);
                    }

                    JSONObject articleThumbnail = topImages.optJSONObject(0);
                    // The first entry must hold "image" with a "url". A missing one throws and
                    // drops the whole page.
                    JSONObject imgObj = articleThumbnail.getJSONObject("image");
                    String thumbnailUrl = imgObj.getString("url");
                    //If url starts with http don't append base url
                    UrlImageViewHelper.setUrlDrawable(image, thumbnailUrl.startsWith("http")?thumbnailUrl:urlBase + thumbnailUrl, new UrlImageViewCallback() {
                        @Override
                        public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                            imageContainer.setVisibility(View.VISIBLE);
                            imageContainer.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadein));
                        }
                    });
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }else{
                    imageContainer.setVisibility(View.GONE);
                }
            }

            //check if videos exist and if so set play button to visible
            //check if images exist and if so set gallery button to visible
            JSONArray videos = article.optJSONArray("videos");
            // isNull(0) is true for an empty array too, so the button shows only when the first
            // entry is non-null; a missing array shows no button.
            if (videos != null && !videos.isNull(0)) {
                playBtn.setVisibility(ImageView.VISIBLE);
            } else {
                playBtn.setVisibility(ImageView.GONE);
            }

            JSONArray galleries = article.optJSONArray("imageGallerys");
            if (galleries != null && !galleries.isNull(0)) {
                gallery.setVisibility(ImageView.VISIBLE);
            } else {
                gallery.setVisibility(ImageView.GONE);
            }

            ((ViewPager) collection).addView(view, 0);

            view.setClickable(true);
            // position is captured as final, so each listener reports the index its page was built
            // for. Taps are ignored while no ClickInterface is set.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(clickInterface !=null)
                    {
                        clickInterface.clickedItem(position);
                    }
                }
            });

            return view;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * The cast requires both inflated layouts to have a RelativeLayout root.
     */
    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((RelativeLayout) view);
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the page view itself, so an identity check
        // matches page to key.
        return view == ((RelativeLayout) object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        // Returning null means the pager keeps no adapter state when it saves its own.
        return null;
    }

    @Override
    public void startUpdate(View container) {
    }

    /**
     * Colour values must be strings Color.parseColor accepts, such as "#RRGGBB". All setters must
     * run before pages are built. Sizes go to setTextSize, which treats them as scaled pixels; an
     * unset size stays 0.
     */
    public void setHeadlineTextColour(String hex) {
        carouselHeadlineColour = hex;
    }

    public void setHeadlineTypeFace(Typeface tf) {
        carouselHeadlineTypeFace = tf;
    }

    public void setHeadlineTextSize(float textSize) {
        carouselHeadlineSize = textSize;
    }

    public void setBodyTextColour(String hex) {
        carouselBodyTextColour = hex;
    }

    public void setBodyTypeFace(Typeface tf) {
        carouselBodyTextTypeFace = tf;
    }

    public void setBodyTextSize(float textSize) {
        carouselBodyTextSize = textSize;
    }

    public void setLeadInTextColour(String hex) {
        carouselLeadInColour = hex;
    }

    public void setLeadInTypeFace(Typeface tf) {
        carouselLeadInTypeFace = tf;
    }

    public void setLeadInTextSize(float textSize) {
        carouselLeadInTextSize = textSize;
    }

    public void setClickInterface(ClickInterface clickInterface) {
        this.clickInterface = clickInterface;
    }

}

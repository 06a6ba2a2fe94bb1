/*
 * Shows a section's articles as a horizontally paged carousel with a colored header strip, a
 * "Article X of Y" counter and previous/next buttons that wrap around. The two-argument-plus
 * constructor stores its settings and calls init, which builds the header, then waits for the
 * first layout pass to learn the pager height before loadArticleCarousel creates and attaches the
 * adapter. Each page selection updates the counter, may fire a pageview tag and advances a
 * process-wide count that launches an interstitial activity. Configuration changes re-measure the
 * pager and refresh the existing adapter instead of rebuilding it.
 */
package com.sollario.jp.homescreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollario.jp.JP_Application;
import com.sollario.jp.coremetrics.TaggingHttpClient;
import com.sollario.jp.coremetrics.TaggingRequest;
import com.sollario.jp.homescreen.adapters.ArticleCarouselAdapter;
import com.sollario.jp.json.JSONValues;
import com.sollario.jpbase.R;
import com.sollario.utils.TypeFaces;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleCarousel extends LinearLayout {

    private ViewPager viewPager;
    private RelativeLayout headerStrip;

    private TextView titleHeader, xOfYHeader, previousButton, nextButton;
    protected Context context;
    protected String title, hexColour;
    protected int selectedArticle;
    protected JP_Application application;
    private JSONArray articlesArray;
    protected ArticleCarouselAdapter adapter;
    protected boolean showInlineImages, showSharing;
    protected JSONValues jsonVals;
    private SharedPreferences savedPrefs;
    public static final String PREFS_NAME = "SavedPrefsFile";
    protected int vpHeight;
    /**
     * Static, so the count is shared by every carousel instance and survives until resetCount sets
     * it back to zero.
     */
    private static int interstitialCount;
    /**
     * Request code passed to startActivityForResult when the interstitial is launched.
     */
    private int RESET_COUNT = 1112;
    /**
     * Set on rotation so that the next page selection does not advance interstitialCount;
     * countInterstitial clears it.
     */
    private boolean justRotated;
    private TaggingRequest request;
    private String coremetricsCatID;
    /**
     * Headline of the last tracked page, used to avoid firing the same pageview twice in a row.
     */
    private String lastHeadline = "";

    /**
     * Sets no articles and does not call init, so views and listeners are not built by this
     * constructor.
     */
    public ArticleCarousel(Context context){
        super(context);
        this.context = context;
    }

    /**
     * selectedArticle is a zero-based index into articleArray; all fields must be assigned before
     * init runs because init and the deferred load read them.
     */
    public ArticleCarousel(Context context, String sectionTitle, String hexColour, int selectedArticle, JSONArray articleArray, boolean showImages, boolean share, String coremetricsCatID) {
        super(context);

        this.context = context;
        this.title = sectionTitle;
        this.hexColour = hexColour;
        this.selectedArticle = selectedArticle;
        this.articlesArray = articleArray;
        this.showInlineImages = showImages;
        this.showSharing = share;
        this.coremetricsCatID = coremetricsCatID;

        init();
    }

    protected int articlesLength(){
        return articlesArray.length();
    }

    protected void init(){

        // The tagging request exists only when this resource flag is true; trackPageChange checks
        // for null before using it.
        if (this.getResources().getBoolean(R.bool.jp_use_coremetrics)){
            request = TaggingHttpClient.getInstance().createRequest();
        }

        // Inflated without attaching and then added explicitly, so the inflated LinearLayout
        // becomes this view's single child.
        LinearLayout articleCarousel = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.article_carousel, this, false);
        addView(articleCarousel);

        application = (JP_Application) getContext().getApplicationContext();
        jsonVals = ((JP_Application) getContext().getApplicationContext()).getJsonVals();

        savedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        viewPager = (ViewPager) articleCarousel.findViewById(R.id.article_carousel_viewPager);
        headerStrip = (RelativeLayout) articleCarousel.findViewById(R.id.article_carousel_headerStrip);

        titleHeader = (TextView) headerStrip.findViewById(R.id.article_carousel_titleText);
        titleHeader.setTextColor(Color.parseColor(jsonVals.dateWeatherColour));
        titleHeader.setTextSize(jsonVals.dateWeatherSize);
        titleHeader.setTypeface(TypeFaces.get(getContext(), "fonts/" + jsonVals.dateWeatherType ));

        xOfYHeader = (TextView) headerStrip.findViewById(R.id.article_carousel_xOfYText);
        xOfYHeader.setTextColor(Color.parseColor(jsonVals.dateWeatherColour));
        xOfYHeader.setTextSize(jsonVals.dateWeatherSize);
        xOfYHeader.setTypeface(TypeFaces.get(getContext(), "fonts/" + jsonVals.dateWeatherType ));

        previousButton = (TextView) headerStrip.findViewById(R.id.article_carousel_previousPageButton);
        previousButton.setTextColor(Color.parseColor(jsonVals.dateWeatherColour));
        previousButton.setTextSize(jsonVals.dateWeatherSize);
        previousButton.setTypeface(TypeFaces.get(getContext(), "fonts/" + jsonVals.dateWeatherType ));
        previousButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 1 is the first article, so stepping back from it lands on padding page 0,
                // which onPageSelected redirects to the last article.
                if (viewPager.getCurrentItem() > 0) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem()-1);
                }else{
                    Log.d("Carousel", "REACHED START");
                    // Only reached if padding page 0 is current; jumps to page articlesLength(),
                    // the last real article.
                    viewPager.setCurrentItem(articlesLength());
                }
            }
        });

        nextButton = (TextView) headerStrip.findViewById(R.id.article_carousel_nextPageButton);
        nextButton.setTextColor(Color.parseColor(jsonVals.dateWeatherColour));
        nextButton.setTextSize(jsonVals.dateWeatherSize);
        nextButton.setTypeface(TypeFaces.get(getContext(), "fonts/" + jsonVals.dateWeatherType ));
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 5 articles, pages 1 to 4 step forward; on page 5 the else branch wraps
                // straight to page 1, so this button never shows the trailing padding page.
                if (viewPager.getCurrentItem() < articlesLength()) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
                }else{
                    Log.d("Carousel","REACHED END");
                    viewPager.setCurrentItem(1);
                }
            }
        });

        // The adapter needs the pager height, which is only known after layout, so loading is
        // deferred to the layout callback.
        getViewPagerHeight(true);

    }

    private void getViewPagerHeight(final boolean firstLoad){
        ViewTreeObserver vto = viewPager.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                vpHeight = viewPager.getHeight();
                // Removed on first call so the load or reload runs once per request rather than on
                // every later layout pass.
                viewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (firstLoad)
                    loadArticleCarousel();
                else
                    reloadCarousel();
            }
        });
    }


    /**
     * Override this method to supply a different ArticleCarouselAdapter.
     * The articles are wrapped with an empty page at each end for wrap-around paging.
     */
    protected ArticleCarouselAdapter getArticleCarouselAdapter() {
        // Page 0 and page articlesLength()+1 are empty placeholders, so article i sits at page
        // i+1; onPageSelected relies on this shift.
        JSONArray tempArray = new JSONArray();
        tempArray.put(new JSONObject());
        for (int i = 0; i < articlesLength(); i++) {
            try {
                tempArray.put(articlesArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        tempArray.put(new JSONObject());

        adapter = new ArticleCarouselAdapter(context,tempArray,jsonVals,application);
        return adapter;
    }

    protected void loadArticleCarousel(){

        headerStrip.setBackgroundColor(Color.parseColor(hexColour));
        titleHeader.setText(title);
        // Uses the zero-based index plus one; after the first swipe selectedArticle holds the page
        // number instead, which already equals the one-based article number.
        xOfYHeader.setText("Article " + (selectedArticle+1) + " of " + articlesLength());

        adapter = getArticleCarouselAdapter();
        // Text size saved under "savedTextSize" takes precedence; the JSON body size is the
        // default.
        adapter.setTextSize(savedPrefs.getInt("savedTextSize", jsonVals.articleBodySize));
        adapter.setHeight(vpHeight);
        adapter.setShowInlineImages(showInlineImages);
        adapter.setShowSharing(showSharing);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Landing on a padding page jumps without animation to the matching real page,
                // giving endless wrap-around in both directions.
                if (position == 0) {
                    viewPager.setCurrentItem(articlesLength(), false);

                }else if (position==articlesLength()+1){
                    viewPager.setCurrentItem(1,false);
                }else{
                    // For 5 articles and page 4, selectedArticle becomes 4, the counter reads
                    // "Article 4 of 5" and article index 3 is tracked.
                    selectedArticle = position;
                    trackPageChange(selectedArticle-1);
                }
                xOfYHeader.setText("Article " + selectedArticle + " of " + articlesLength());
                // Runs for padding-page selections too, not only for real articles.
                countInterstitial();
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        // Shifts the zero-based index by one past the leading padding page, e.g. index 2 opens
        // page 3.
        viewPager.setCurrentItem(selectedArticle+1, false);

    }

    /**
     * Requires the adapter created by loadArticleCarousel; only the height and text size are
     * refreshed.
     */
    protected void reloadCarousel(){
        adapter.setHeight(vpHeight);
        adapter.setTextSize(savedPrefs.getInt("savedTextSize", jsonVals.articleBodySize));
        adapter.notifyDataSetChanged();
    }

    protected void trackPageChange(int position) {
        try {
            // Expects each entry to hold an "article" object with "articleHeadline"; a missing key
            // ends up in the catch and nothing is tracked.
            String headLine = articlesArray.getJSONObject(position).getJSONObject("article").getString("articleHeadline");
            if (!lastHeadline.equals(headLine)){//Dont talk twice for same page
                lastHeadline = headLine;
                // Tracking fires only with a non-empty category ID and a request, which is
                // created only when jp_use_coremetrics is true.
                if (request != null && coremetricsCatID != null && !coremetricsCatID.equals("")){
                    // Page label is siteID|section title|headline, with both text parts
                    // URL-encoded.
                    request.firePageview(application.getJsonVals().coremetricsSiteID + "|" + encodeHeadline(title) + "|" + encodeHeadline(headLine), coremetricsCatID, application.getCoreMetricsDeviceID());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private String encodeHeadline(String string) {
        try {
             // URLEncoder turns spaces into "+", so they are rewritten as "%20"; "Big News"
             // becomes "Big%20News". If encoding fails the input is returned unchanged.
             string = URLEncoder.encode(string, "utf-8").replace("+","%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return string;
    }

    protected void countInterstitial(){

        // The first page selection after a rotation is not counted.
        if (!justRotated){
            interstitialCount ++;
        }
        int adCount = jsonVals.adCountAndroid;
        // Interstitials are considered only when both the landscape and the portrait ad values are
        // non-empty.
        if (!jsonVals.adlandscapeInterstitialAndroid.equals("") && !jsonVals.adportraitInterstitialAndroid.equals("")){
            // Fires only on exact equality with adCountAndroid, so with a value of 3 the third
            // counted selection triggers it.
            if (interstitialCount == adCount){
                if (application.isNetworkAvailable()){
                    Intent newIntent = new Intent(context,Interstitial.class);
                    ((Activity) context).startActivityForResult(newIntent,RESET_COUNT);
                }else{
                    // Without a network the count restarts instead of showing the ad.
                    resetCount();
                }
            }
        }
        justRotated = false;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-measures the pager after the new layout and reloads the adapter instead of rebuilding
        // it.
        rotateOrResumeCarousel();
    }

    public void rotateOrResumeCarousel(){
        // Dont want to inflate count if we are rotating
        getViewPagerHeight(false);
        // Set after the layout listener is registered; the reload itself runs later, on the next
        // layout pass.
        justRotated = true;
    }

    /**
     * Returns the zero-based index passed to the constructor until a page is selected, then the
     * one-based page position.
     */
    public int getNumber() {
        return selectedArticle;
    }

    public void resetCount(){
        // Start the interstitial count again
        interstitialCount = 0;
    }

}

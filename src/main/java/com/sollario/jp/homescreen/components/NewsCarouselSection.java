/*
 * Shows a styled header strip above a ViewPager of articles fetched from a URL, and moves one page
 * forward after each slideshowDelay. Construction inflates the layout, copies the carousel
 * colours, sizes and fonts from the shared JSON values, and wires the page-change listener.
 * loadSection then styles the header, downloads the feed and builds a NewsCarouselAdapter from
 * those styles and the article array. Each page selection records the index and restarts the
 * timer, so the handler, currentIndex and articlesList are shared across these callbacks. Taps
 * reach the ArticleClickInterface through clickInterface.
 */
package com.sollario.jp.homescreen.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollario.android.reader.framework.download.PS_HttpRetriever;
import com.sollario.jp.JP_Application;
import com.sollario.jp.homescreen.adapters.NewsCarouselAdapter;
import com.sollario.jp.json.JSONValues;
import com.sollario.jpbase.R;
import com.sollario.utils.TypeFaces;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsCarouselSection extends LinearLayout {

    protected ViewPager viewPager;
    protected LinearLayout newsSectionStrip;
    protected TextView newsSectionHeader;
    protected JSONValues values;
    protected String carouselHeadlineColour, carouselLeadInColour, carouselBodyTextColour;
    protected float carouselHeadlineSize, carouselLeadInTextSize, carouselBodyTextSize;
    protected Typeface carouselHeadlineTypeFace, carouselLeadInTypeFace, carouselBodyTextTypeFace;
    private ArticleClickInterface articleClickInterface;
    private JSONArray articlesList;
    protected ProgressBar progressSpinner;
    protected ClickInterface clickInterface;
    /**
     * Delay in milliseconds before advancing, so 9000 is nine seconds per page.
     */
    protected long slideshowDelay = 9000;
    protected Handler slideShowHandler;
    /**
     * Updated only in onPageSelected; runSlideshow uses it to decide whether to step forward or
     * wrap.
     */
    protected int currentIndex;
    protected String sectionTitle;
    private String coremetricsCatID;
    /**
     * With five articles, index 4 wraps to 0 and any other index moves forward by one. Changing
     * the page fires onPageSelected, which posts this runnable again and keeps the cycle going.
     * Before the feed loads, articlesList is null and nothing happens.
     */
    protected Runnable runSlideshow = new Runnable() {
        @Override
        public void run() {
            if (viewPager != null && articlesList != null) {
                if (currentIndex != articlesList.length() - 1) //-1 because 0 based.
                    viewPager.setCurrentItem(currentIndex + 1);
                else
                    viewPager.setCurrentItem(0, true);
            }

        }
    };

    public NewsCarouselSection(Context context) {
        super(context);
        init();
    }

    public NewsCarouselSection(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        // Inflated without attaching and then added, so the lookups below can run on this view.
        LinearLayout newsSection = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.news_sections_zero_item, this, false);

        addView(newsSection);
        // A Handler built with no arguments uses the creating thread's Looper, so runSlideshow
        // runs on the thread that built this view.
        slideShowHandler = new Handler();
        values = ((JP_Application) getContext().getApplicationContext()).getJsonVals();

        //Set up Fonts/Colours from global settings
        carouselHeadlineColour = values.carouselHeadlineColour;
        carouselHeadlineSize = values.carouselHeadlineSize;
        // Font names from the settings are resolved under the fonts folder, the same way for all
        // three text styles.
        carouselHeadlineTypeFace = TypeFaces.get(getContext(), "fonts/" + values.carouselHeadlineType);

        carouselLeadInColour = values.carouselParaColour;
        carouselLeadInTextSize = values.carouselParaSize;
        carouselLeadInTypeFace = TypeFaces.get(getContext(), "fonts/" + values.carouselParaType);

        carouselBodyTextColour = values.carouselBodyColour;
        carouselBodyTextSize = values.carouselBodySize;
        carouselBodyTextTypeFace = TypeFaces.get(getContext(), "fonts/" + values.carouselBodyType);


        //Set up date/weather && Newsstrip section
        newsSectionStrip = (LinearLayout) findViewById(R.id.news_section_zero_strip);
        newsSectionHeader = (TextView) findViewById(R.id.news_section_zero_headerText);

        progressSpinner = (ProgressBar) newsSection.findViewById(R.id.news_sections_zero_progressbar);

        viewPager = (ViewPager) newsSection.findViewById(R.id.news_sections_zero_viewPager);
        // Keep parent views from intercepting the pager's touch events
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            // Registered only on API 11 and above.
            viewPager.setOnTouchListener(viewPagerTouch);
        }
        viewPager.setOnPageChangeListener(getOnPageChange());

        // Must run before loadSection, because the adapter receives clickInterface once the feed
        // has loaded.
        setUpClickInterface();

    }

    protected ViewPager.OnPageChangeListener getOnPageChange() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                // removeCallbacks clears any pending advance first, so exactly one timer is
                // pending after each page change.
                slideShowHandler.removeCallbacks(runSlideshow);
                slideShowHandler.postDelayed(runSlideshow, slideshowDelay);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }

    View.OnTouchListener viewPagerTouch = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ((ViewGroup) v).requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };

    protected void setUpClickInterface() {
        clickInterface = new ClickInterface() {
            @Override
            public void clickedItem(int i) {
                // articleClickInterface must be set through setArticleClickInterface before any
                // tap; otherwise this call fails on null.
                articleClickInterface.selectedArticle(sectionTitle, i, articlesList, coremetricsCatID);
            }
        };
    }

    public void loadSection(String sectionTitle, String url, final String backgroundColour) {
        this.sectionTitle = sectionTitle;


        newsSectionHeader.setText(sectionTitle);
        // Color.parseColor throws on a string it cannot parse, so both this colour and
        // backgroundColour must be valid colour strings such as "#RRGGBB".
        newsSectionHeader.setTextColor(Color.parseColor(values.dateWeatherColour));
        newsSectionHeader.setTextSize(values.dateWeatherSize);
        newsSectionHeader.setTypeface(TypeFaces.get(getContext(), "fonts/" + values.dateWeatherType));
        newsSectionStrip.setBackgroundColor(Color.parseColor(backgroundColour));

        // The finished callback gets the feed text, which is parsed as JSON below.
        PS_HttpRetriever httpRetriever = new PS_HttpRetriever(getContext(), url, new PS_HttpRetriever.HttpRetrieverListener() {
            @Override
            public void finished(String result) {
                try {
                    JSONObject feedContent = new JSONObject(result);
                    // The expected shape is JP, an array whose first object holds NewsSection,
                    // then Articles, then articlesList. If any of these keys is missing, nothing
                    // is built and the spinner stays visible.
                    if (feedContent.has("JP")) {
                        JSONArray jpArray = feedContent.getJSONArray("JP");
                        JSONObject jpObject = jpArray.getJSONObject(0);
                        if (jpObject.has("NewsSection")) {
                            JSONObject newsSection = jpObject.getJSONObject("NewsSection");
                            if (newsSection.has("Articles")) {
                                JSONObject newsArticles = newsSection.getJSONObject("Articles");
                                if (newsArticles.has("articlesList")) {
                                    // Stored in the field so runSlideshow and clickInterface can
                                    // use the same array.
                                    articlesList = newsArticles.getJSONArray("articlesList");

                                    NewsCarouselAdapter newsCarouselAdapter = new NewsCarouselAdapter(getContext());
                                    newsCarouselAdapter.setHeadlineTextColour(carouselHeadlineColour);
                                    newsCarouselAdapter.setHeadlineTypeFace(carouselHeadlineTypeFace);
                                    newsCarouselAdapter.setHeadlineTextSize(carouselHeadlineSize);

                                    newsCarouselAdapter.setLeadInTextColour(carouselLeadInColour);
                                    newsCarouselAdapter.setLeadInTypeFace(carouselLeadInTypeFace);
                                    newsCarouselAdapter.setLeadInTextSize(carouselLeadInTextSize);

                                    newsCarouselAdapter.setBodyTextColour(carouselBodyTextColour);
                                    newsCarouselAdapter.setBodyTypeFace(carouselBodyTextTypeFace);
                                    newsCarouselAdapter.setBodyTextSize(carouselBodyTextSize);

                                    newsCarouselAdapter.setNewsArticles(articlesList);

                                    newsCarouselAdapter.setClickInterface(clickInterface);
                                    viewPager.setAdapter(newsCarouselAdapter);

                                    // The slideshow starts only once articles exist; clearing the
                                    // timer first avoids a second pending advance.
                                    slideShowHandler.removeCallbacks(runSlideshow);
                                    slideShowHandler.postDelayed(runSlideshow, slideshowDelay);
                                    progressSpinner.setVisibility(GONE);
                                    // The view is set to GONE before the fade-out animation is
                                    // started.
                                    progressSpinner.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fadeout));

                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    progressSpinner.setVisibility(GONE);
                }
            }

            @Override
            public void cancelled() {
                // A cancelled retrieval also hides the spinner and leaves the pager without an
                // adapter.
                progressSpinner.setVisibility(GONE);
            }
        });
        // Nothing is fetched until execute is called.
        httpRetriever.execute();


    }

    public void setArticleClickInterface(ArticleClickInterface articleClickInterface) {
        this.articleClickInterface = articleClickInterface;
    }

    public void pauseTimer() {
        // Clears every pending advance.
        if (slideShowHandler != null)
            slideShowHandler.removeCallbacks(runSlideshow);
    }

    public void resumeTimer() {
        // Restarts the full delay from this call rather than resuming the remaining time; with no
        // articles loaded, the runnable does nothing when it fires.
        slideShowHandler.removeCallbacks(runSlideshow);
        slideShowHandler.postDelayed(runSlideshow, slideshowDelay);
    }

    /**
     * Returns the value that clickInterface passes as the last argument to selectedArticle.
     */
    public String getCoremetricsCatID() {
        return coremetricsCatID;
    }

    /**
     * Should be set before taps, because clickInterface reads the current value at tap time.
     */
    public void setCoremetricsCatID(String coremetricsCatID) {
        this.coremetricsCatID = coremetricsCatID;
    }
}

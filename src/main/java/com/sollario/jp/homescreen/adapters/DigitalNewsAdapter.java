/*
 * Builds a vertical stack of news section views from a JSON array of section descriptions, then
 * appends a classifieds section at the end. Callers set the click interface and the sections
 * array, then call init(), which inflates digital_sections and fills its sections_Linear
 * container. refresh() empties that container and rebuilds it the same way. Each element becomes a
 * carousel or a plain section according to its "PromoteToCarousel" flag. The last carousel built
 * is kept so that pauseTimer and resumeTimer can reach it.
 */
package com.sollario.jp.homescreen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.sollario.jp.JP_Application;
import com.sollario.jp.homescreen.components.ArticleClickInterface;
import com.sollario.jp.homescreen.components.ClassifiedsSection;
import com.sollario.jp.homescreen.components.NewsCarouselSection;
import com.sollario.jp.homescreen.components.NewsSection;
import com.sollario.jpbase.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class DigitalNewsAdapter extends LinearLayout {

    protected Context context;
    /**
     * Only the most recently built carousel is held here. If several sections are promoted, the
     * earlier ones stay in the list but the timer calls no longer reach them.
     */
    protected NewsCarouselSection newsPicksSection;
    protected LinearLayout list;
    protected JSONArray newsSections;
    private ArticleClickInterface articleClickInterface;
    private JP_Application application;
    private String coremetricsCatID = "";

    public DigitalNewsAdapter(Context context) {
        super(context);
        this.context = context;
        this.application = (JP_Application)getContext().getApplicationContext();
    }

    public void setArticleClickInterface(ArticleClickInterface articleClickInterface){
        this.articleClickInterface = articleClickInterface;
    }

    public void setNewsSections(JSONArray sections){
        this.newsSections = sections;
    }

    /**
     * setNewsSections must be called first, because loadLayout reads newsSections.length() outside
     * its per-section try, and a null array throws there. The click interface must also be set
     * beforehand, since it is handed to each section as that section is built.
     */
    public void init(){
        View v = LayoutInflater.from(context).inflate(R.layout.digital_sections, this, false);
        addView(v);

        list = (LinearLayout)v.findViewById(R.id.sections_Linear);

        loadLayout();

        //Load classifieds section as the last item
        loadClassifieds();
    }

    /**
     * Protected factories let a subclass supply its own section views without changing loadLayout.
     */
    protected NewsCarouselSection getNewsCarouselSection(){
        return new NewsCarouselSection(context);
    }

    protected NewsSection getNewsSection(){
        return new NewsSection(context);
    }

    protected void setNewsCarouselClickListener(NewsCarouselSection nc){
        nc.setArticleClickInterface(articleClickInterface);
    }

    protected void setNewsClickListener(NewsSection ns)
    {
        ns.setArticleClickInterface(articleClickInterface);
    }

    protected void loadLayout(){
        for(int i=0; i < newsSections.length(); i++){
            // Each section is built inside its own try. A missing key such as "Title" or "FeedURL"
            // throws before addView, so only that section is dropped and the rest still load.
            try{
                JSONObject sectionObj = newsSections.getJSONObject(i);

                // optBoolean gives false when the flag is absent, so such sections become plain
                // sections.
                if(sectionObj.optBoolean("PromoteToCarousel")){
                    this.newsPicksSection = getNewsCarouselSection();
                    setNewsCarouselClickListener(newsPicksSection);

                    //Pick the Coremetrics category ID for the device type
                    if(getResources().getBoolean(R.bool.jp_use_coremetrics)){

                        if(application.isKindle()){
                            newsPicksSection.setCoremetricsCatID(sectionObj.getString("KindleCoremetricsCategoryID"));
                        }else{
                            newsPicksSection.setCoremetricsCatID(sectionObj.getString("AndroidCoremetricsCategoryID"));
                        }
                    }

                    newsPicksSection.loadSection(sectionObj.getString("Title"), sectionObj.getString("FeedURL"), sectionObj.getString("HexColour"));
                    list.addView(newsPicksSection);
                }
                else {
                    NewsSection newsSection = getNewsSection();
                    setNewsClickListener(newsSection);

                    setNewsSections(this.newsSections);

                    //Pick the Coremetrics category ID for the device type
                    if(getResources().getBoolean(R.bool.jp_use_coremetrics)) {
                        if (application.isKindle()) {
                            newsSection.setCoremetricsCatID(sectionObj.getString("KindleCoremetricsCategoryID"));
                        } else {
                            newsSection.setCoremetricsCatID(sectionObj.getString("AndroidCoremetricsCategoryID"));
                        }
                    }

                    newsSection.loadSection(sectionObj.getString("Title"),sectionObj.getString("FeedURL"),sectionObj.getString("HexColour"));
                    list.addView(newsSection);
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void loadClassifieds() {
        ClassifiedsSection classifieds = new ClassifiedsSection(context);
        list.addView(classifieds);
    }

    /**
     * The rebuild reads the current newsSections, so an array passed to setNewsSections after init
     * takes effect here. newsPicksSection is replaced only when a promoted section is built again.
     */
    public void refresh(){
        list.removeAllViews();
        loadLayout();
        loadClassifieds();
    }

    public void pauseTimer(){
        // Does nothing when no carousel has been built.
        if(this.newsPicksSection!=null){
            this.newsPicksSection.pauseTimer();
        }
    }

    public void resumeTimer(){
        if(this.newsPicksSection!=null){
            this.newsPicksSection.resumeTimer();
        }
    }
}

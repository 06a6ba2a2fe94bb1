/*
 * Binds a list widget's rows to a JSON array of articles. Each row shows a headline, a lead-in, an
 * optional thumbnail, video and gallery markers, and a coloured strip. Styling and the strip
 * colour come from setters, and getView reads them on every bind. Recycled rows are rebound by
 * setting each visibility explicitly on every path. Any exception during binding is logged, and
 * the row comes back bound only up to that point.
 */
package com.sollario.jp.homescreen.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.sollario.jp.JP_Application;
import com.sollario.jp.json.JSONValues;
import com.sollario.jpbase.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsListAdapter extends BaseAdapter{

    protected Context context;
    private JSONValues jsonValues;
    private JSONArray articles;

    protected String sectionHeadlineColour;
    protected Typeface sectionHeadlineTypeFace;
    protected float sectionHeadlineSize;
    protected String sectionLeadInColour;
    protected Typeface sectionLeadInTypeFace;
    protected float sectionLeadInTextSize;
    protected String hexColour;

    public NewsListAdapter(Context context) {
        super();
        this.context = context;
        jsonValues = ((JP_Application) context.getApplicationContext()).getJsonVals();
    }

    public void setArticles(Object objs){
        // Any argument other than a JSONArray throws ClassCastException here.
        articles = (JSONArray) objs;
    }

    @Override
    public int getCount() {
        return articles.length();
    }

    @Override
    public JSONObject getItem(int pos) {
        JSONObject jsonObject = null;
        try {
            jsonObject = articles.getJSONObject(pos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // Inflating with a null parent means the layout_ attributes on the row's root element
            // are not applied.
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.news_list_article, null, false);

            // A missing "article" throws, and a recycled view is returned still showing whatever
            // it last displayed.
            JSONObject article = articles.getJSONObject(position).getJSONObject("article");

            TextView articleTitle = (TextView) convertView.findViewById(R.id.news_item_articleTitle);
            articleTitle.setMaxLines(3);
            articleTitle.setText(article.getString("articleHeadline").replace("\u2028", "").replace("&#8232;", ""));
            articleTitle.setTextSize(sectionHeadlineSize);
            // Colour setters, including setViewBackground, must be called first; parseColor throws
            // on null and the row is returned as far as it was bound.
            articleTitle.setTextColor(Color.parseColor(sectionHeadlineColour));
            if (sectionHeadlineTypeFace!=null) {
                articleTitle.setTypeface(sectionHeadlineTypeFace);
            }

            TextView articleSummary = (TextView) convertView.findViewById(R.id.news_item_articleSummary);
            // Unlike the headline, the lead-in goes through Html.fromHtml, so its markup and
            // entities render rather than showing as raw text.
            articleSummary.setText(Html.fromHtml(article.getString("articleLead").replace("\u2028", "").replace("&#8232;", "")));
            articleSummary.setTextSize(sectionLeadInTextSize);
            articleSummary.setTextColor(Color.parseColor(sectionLeadInColour));
            if(sectionLeadInTypeFace!=null){
                articleSummary.setTypeface(sectionLeadInTypeFace);
            }

            FrameLayout imageContainer = (FrameLayout) convertView.findViewById(R.id.news_list_image_container);
            ImageView playButton = (ImageView) convertView.findViewById(R.id.news_list_playImage);
            ImageView galleryButton = (ImageView) convertView.findViewById(R.id.news_list_gallery);
            ImageView articleImage = (ImageView) convertView.findViewById(R.id.news_list_articleImage);

            if(article.has("articleThumbnail"))
            {
                //Get Image URL
                JSONObject articleThumbnail = article.getJSONObject("articleThumbnail");
                // If the thumbnail object lacks "thumbnailUrl", the container is hidden as for an
                // article with no thumbnail.
                if(articleThumbnail.has("thumbnailUrl"))
                {
                    String urlBase = jsonValues.sectionRoot;
                    // An empty or "null" sectionRoot falls back to the baseUrl string resource. A
                    // relative path such as "/img/a.jpg" is appended to it, while a URL starting
                    // with "http" is used as is.
                    if(jsonValues.sectionRoot.equals("") || jsonValues.sectionRoot.equals("null"))
                    {
                        urlBase = context.getString(R.string.baseUrl);
                    }

                    String thumbnailUrl = articleThumbnail.getString("thumbnailUrl");
                    //If url starts with http don't append base url
                    UrlImageViewHelper.setUrlDrawable(articleImage, thumbnailUrl.startsWith("http") ? thumbnailUrl : urlBase + thumbnailUrl);
                    articleImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // VISIBLE is set explicitly because a recycled row may have hidden the
                    // container. The fade-in runs on every bind, including when a row scrolls back
                    // into view.
                    imageContainer.setVisibility(View.VISIBLE);
                    //fade in image
                    imageContainer.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadein));
                }
                else{
                    imageContainer.setVisibility(View.GONE);
                }
            }
            else{
                imageContainer.setVisibility(View.GONE);
            }

            //check if videos exist and if so set play button to visible
            //check if images exist and if so set gallery button to visible
            JSONArray videos = article.optJSONArray("videos");
            // isNull(0) is true for an empty array too, so the button shows only when the first
            // entry is non-null; a missing array shows no button.
            if (videos != null && !videos.isNull(0)) {
                playButton.setVisibility(ImageView.VISIBLE);
            } else {
                playButton.setVisibility(ImageView.GONE);
            }

            JSONArray galleries = article.optJSONArray("imageGallerys");
            if (galleries != null && !galleries.isNull(0)) {
                galleryButton.setVisibility(ImageView.VISIBLE);
            } else {
                galleryButton.setVisibility(ImageView.GONE);
            }

            //set background
            View v = convertView.findViewById(R.id.news_item_articleStrip);
            // This runs last, so an unset or invalid strip colour leaves every other part of the
            // row bound.
            v.setBackgroundColor(Color.parseColor(hexColour));

            return convertView;

        } catch (Exception e) {
            e.printStackTrace();
            return convertView;
        }

    }

    /**
     * Colour values must be strings Color.parseColor accepts, such as "#RRGGBB". Sizes go to
     * setTextSize as scaled pixels, and an unset size stays 0. A null typeface keeps the layout's
     * own typeface.
     */
    public void setHeadlineTextColour(String hex) {
        sectionHeadlineColour = hex;
    }

    public void setHeadlineTypeFace(Typeface tf) {
        sectionHeadlineTypeFace = tf;
    }

    public void setHeadlineTextSize(float textSize) {
        sectionHeadlineSize = textSize;
    }

    public void setLeadInTextColour(String hex) {
        sectionLeadInColour = hex;
    }

    public void setLeadInTypeFace(Typeface tf) {
        sectionLeadInTypeFace = tf;
    }

    public void setLeadInTextSize(float textSize) {
        sectionLeadInTextSize = textSize;
    }

    public void setViewBackground(String background) {
        // Sets the colour of the news_item_articleStrip view drawn in every row.
        hexColour = background;
    }

}

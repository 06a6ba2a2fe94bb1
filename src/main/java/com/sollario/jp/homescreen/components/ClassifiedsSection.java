/*
 * Builds a horizontally scrolling row of classified logos from the application's shared JSON
 * values. The constructor creates a tagging request only when the coremetrics flag resource is
 * true. It then inflates the layout, filters and sorts the entries by OrderID, and adds one
 * tappable image per entry. A tap opens the entry's redirect URL in a web dialog and fires a
 * conversion event. Grey boxes at each edge are hidden or shown as the scroll offset reaches or
 * leaves either end.
 */
package com.sollario.jp.homescreen.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.sollario.jp.JP_Application;
import com.sollario.jp.components.JossScrollView;
import com.sollario.jp.coremetrics.TaggingHttpClient;
import com.sollario.jp.coremetrics.TaggingRequest;
import com.sollario.jp.json.JSONValues;
import com.sollario.jp.settings.JP_WebDialog;
import com.sollario.jpbase.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ClassifiedsSection extends LinearLayout{

    private JSONValues values;
    private LinearLayout scrollContainer;
    private FrameLayout leftGreyBox, rightGreyBox;
    private float startX;
    private JossScrollView scrollView;
    private JP_Application application;
    private Context context;
    /**
     * Stays null when the coremetrics flag is false; trackWebTrends checks for null before firing.
     */
    private TaggingRequest request;

    public ClassifiedsSection(Context context) {
        super(context);
        this.context = context;
        // Runs before init, so the request already exists when any click can reach trackWebTrends.
        if(getResources().getBoolean(R.bool.jp_use_coremetrics))
            request = TaggingHttpClient.getInstance().createRequest();
        init();
    }

    private void init() {
        // Inflated without attaching so the root can be added explicitly on the next line.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.classifieds, this, false);
        addView(view);

        application = (JP_Application)getContext().getApplicationContext();
        values = application.getJsonVals();
        JSONArray classifiedArray = values.classifiedsArray;
        leftGreyBox = (FrameLayout)view.findViewById(R.id.classifieds_left_container);
        // Hidden from the start because the row begins at scroll offset 0.
        leftGreyBox.setVisibility(View.GONE);

        rightGreyBox = (FrameLayout)view.findViewById(R.id.classifieds_right_container);

        scrollView = (JossScrollView)view.findViewById(R.id.classified_horizontalScrollView);
        // scrollerChanged is a field initializer, so it is already assigned when the constructor
        // calls init.
        scrollView.setScrollViewListener(scrollerChanged);
        scrollContainer = (LinearLayout)view.findViewById(R.id.classified_horizontalScrollView_linear);

        reorderArray(classifiedArray);
    }

    /**
     * Orders the entries by OrderID, lowest first, so OrderID 1 lands first; gaps in the numbers
     * leave no empty slots. Entries without OrderID are dropped.
     */
    private void reorderArray(JSONArray classifiedArray) {

        try {
            ArrayList<JSONObject> reordered = new ArrayList<JSONObject>();
            for(int i = 0; i < classifiedArray.length(); i++){
                JSONObject object = classifiedArray.getJSONObject(i);
                if(object.has("OrderID"))
                    reordered.add(object);
            }
            Collections.sort(reordered, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    // A negative result puts a first; for OrderID 3 against 1 this gives 2, so the
                    // entry with 1 sorts ahead. Missing values cannot occur here because such
                    // entries were filtered out above.
                    return a.optInt("OrderID") - b.optInt("OrderID");
                }
            });

            // The sorted list is wrapped in a new JSONArray so loadLayout can index it like the
            // source array.
            loadLayout(new JSONArray(reordered));

        } catch (JSONException e) {
            // An element that is not a JSON object ends the whole method here, so no logos are
            // loaded at all.
            e.printStackTrace();
        }
    }

    private void loadLayout(JSONArray classifiedArray) {

        for(int i = 0; i < classifiedArray.length(); i++){
            try {

                //Logo set up
                View v = LayoutInflater.from(context).inflate(R.layout.classifieds_item, null);
                // Each item gets its own inflated view, and its ImageView is the element that
                // receives clicks.
                ImageView image = (ImageView)v.findViewById(R.id.classifieds_item_image);

                // A missing key throws, and only that item is left out.
                String imageUrl = classifiedArray.getJSONObject(i).getString("ImageURLStandard");
                UrlImageViewHelper.setUrlDrawable(image, imageUrl);

                String title = classifiedArray.getJSONObject(i).getString("Title");
                String url = classifiedArray.getJSONObject(i).getString("RedirectURL");
                // The title and URL travel on the view's tags so one shared listener can serve
                // every logo.
                image.setTag(R.id.title, title);
                image.setTag(R.id.link, url);

                image.setOnClickListener(classifiedClick);

                // On the amazon build only entries with ShowInKindle true are added; optBoolean
                // gives false when the key is missing, so those entries are left out.
                if(context.getString(R.string.ps_operating_system).equals("amazon")) {
                    if (classifiedArray.getJSONObject(i).optBoolean("ShowInKindle")) {
                        // hide certain elements
                        scrollContainer.addView(v);
                    }
                }else
                    scrollContainer.addView(v);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Counts only the views actually added, so entries skipped by the Kindle filter or a
        // missing key do not count; with four or fewer, the right box starts hidden.
        if(scrollContainer.getChildCount() <= 4)
            rightGreyBox.setVisibility(View.GONE);
    }

    /**
     * Shared by every logo; it reads the title and link tags that loadLayout set on the clicked
     * view.
     */
    View.OnClickListener classifiedClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if(((JP_Application)context.getApplicationContext()).isNetworkAvailable())
            {
                String title =  v.getTag(R.id.title).toString();
                String url =  v.getTag(R.id.link).toString();
                JP_WebDialog dialogBox = new JP_WebDialog(getContext(),url,title, LinearLayout.LayoutParams.FILL_PARENT,  LinearLayout.LayoutParams.MATCH_PARENT);
                dialogBox.show();
                // Tracking happens only after the dialog is shown, so no event fires when the
                // network is unavailable.
                trackWebTrends(title);

            }else{
                Toast.makeText(context, "Check network connection", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Matches titles without regard to case, and the first match wins, so a title such as "Deal
     * Announcements" maps to Announcements, not Deals. An unmatched title leaves eventPath empty,
     * and the event still fires with the site ID followed by "|". For example, "Find It" becomes
     * "Findit".
     */
    protected void trackWebTrends(String title) {
        String eventPath = "";
        String eventCat = "Classified";
        if(title.equalsIgnoreCase("find it"))
            eventPath = "Findit";
        else if(title.equalsIgnoreCase("jobs"))
            eventPath = "Jobs";
        else if(title.equalsIgnoreCase("property"))
            eventPath = "Property";
        else if(title.equalsIgnoreCase("announcements") || title.toLowerCase().contains("announce"))
            eventPath = "Announcements";
        else if(title.equalsIgnoreCase("dealmonster") || title.toLowerCase().contains("deal"))
            eventPath = "Deals";
        else if(title.equalsIgnoreCase("motors"))
        {
            eventPath = "Motors";
        }

        // Fires only when the constructor created a request.
        if(request != null)
            request.fireConversionEvent(values.coremetricsSiteID  + "|" + eventPath, "2", eventCat, "0", application.getCoreMetricsDeviceID());
    }


    private void hideLeftBox() {
        // isShown guards against restarting the animation on every scroll callback while the box
        // is already gone.
        if(leftGreyBox.isShown())
        {
            leftGreyBox.setVisibility(GONE);
            leftGreyBox.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.out_to_left));
        }
    }
    private void showLeftBox() {
        if(!leftGreyBox.isShown())
        {
            leftGreyBox.setVisibility(VISIBLE);
            leftGreyBox.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.in_from_left));
        }
    }

    private void hideRightBox() {
        if(rightGreyBox.isShown())
        {
            rightGreyBox.setVisibility(GONE);
            rightGreyBox.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.out_to_right));
        }
    }

    private void showRightBox() {
        if(!rightGreyBox.isShown())
        {
            rightGreyBox.setVisibility(VISIBLE);
            rightGreyBox.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.in_from_right));
        }
    }

    /**
     * Drives the edge boxes from every scroll change.
     */
    JossScrollView.ScrollViewListener scrollerChanged = new JossScrollView.ScrollViewListener() {
        @Override
        public void onScrollChanged(JossScrollView scrollView, int x, int y, int oldx, int oldy) {
            // Largest scroll offset, the content width minus the viewport width. For example, 1200
            // minus 800 gives 400.
            int maxScrollX = scrollView.getChildAt(0).getMeasuredWidth()-scrollView.getMeasuredWidth();
            //Left
            if (scrollView.getScrollX() == 0) {
                // At offset 0 only the left box is hidden; the right box keeps whatever state it
                // had.
                hideLeftBox();
            }
            //Right
            else if (scrollView.getScrollX() == maxScrollX) {
                // Reached only when the offset is not 0, so if the content is no wider than the
                // viewport (maxScrollX 0), this branch never runs.
                hideRightBox();
            }
            //Mid
            else {
                showLeftBox();
                showRightBox();
            }
        }
    };
}

/*
 * Feeds a list widget from a JSON array of classified ads, one row per element, each row showing
 * only an image loaded from the element's "ImageURLStandard" URL. A null convertView inflates the
 * classifieds_item layout; otherwise the passed view is rebound. The constructor keeps the array
 * reference, so its length and contents are read on every call.
 */
package com.sollario.jp.homescreen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.sollario.jpbase.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassifiedsAdapter extends BaseAdapter{

    private Context context;
    private JSONArray jArray;

    public ClassifiedsAdapter(Context context, JSONArray classifiedArray) {
        super();
        this.context = context;
        this.jArray = classifiedArray;
    }

    @Override
    public int getCount() {
        return jArray.length();
    }

    @Override
    public Object getItem(int pos) {
        // Returns null for an out-of-range position, because the JSONException is caught and only
        // logged.
        JSONObject jsonObject = null;
        try {
            jsonObject = jArray.getJSONObject(pos);
        } catch (JSONException e) {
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
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.classifieds_item, null, false);

            ImageView image = (ImageView) convertView.findViewById(R.id.classifieds_item_image);
            // A missing "ImageURLStandard" key throws JSONException, so the row is returned
            // without its image.
            String imageUrl = jArray.getJSONObject(position).getString("ImageURLStandard");
            UrlImageViewHelper.setUrlDrawable(image, imageUrl);

            // The cast requires the image's parent in classifieds_item to be a LinearLayout. The
            // height fills the row, and the width is fixed at 289 raw pixels on every bind.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)image.getLayoutParams();
            params.height = LinearLayout.LayoutParams.MATCH_PARENT;
            params.width = 289;
            image.setLayoutParams(params);

            return convertView;

        } catch (JSONException e) {
            e.printStackTrace();
            return convertView;
        }

    }

}

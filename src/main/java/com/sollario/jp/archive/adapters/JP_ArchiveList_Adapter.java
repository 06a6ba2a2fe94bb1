/*
 * Feeds an array of plain strings into rows built from the picker list item layout, one string per
 * row. The newString map lasts as long as the adapter and records, for each distinct string, the
 * first position at which getView drew it. That recorded position is drawn at text size 20 with no
 * padding. Any other position that holds an already-recorded string is drawn at size 16 with a
 * 20-pixel left indent.
 */
package com.sollario.jp.archive.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollario.jpbase.R;

import java.util.HashMap;

public class JP_ArchiveList_Adapter extends BaseAdapter{

    private Context context;
    private String [] strings;
    /**
     * Maps each string to the position where it was first drawn; it is never cleared, so entries
     * made while scrolling earlier still decide later styling.
     */
    private HashMap<String,Integer> newString;




    public JP_ArchiveList_Adapter(Context context, String [] strings){
        this.context = context;
        this.strings = strings;
        newString = new HashMap<String, Integer>();
    }

    @Override
    public int getCount() {
        return strings.length;
    }

    @Override
    public Object getItem(int i) {
        return strings[i];
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ps_picker_list_item, null, false);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.picker_list_item_tv);
        tv.setText(strings[position]);


        // The first time a string is drawn, its position is recorded and the row gets the style
        // of that recorded position, so a recycled view drops the style of its earlier row.
        if(newString.containsKey(strings[position])){
            if(newString.containsValue(position)){
                tv.setTextSize(20);
                tv.setPadding(0,0,0,0);

            }else{
                tv.setTextSize(16);
                tv.setPadding(20,0,0,0);
            }
        }else{
            newString.put(strings[position], position);
            tv.setTextSize(20);
            tv.setPadding(0,0,0,0);
        }


        return convertView;
    }
}

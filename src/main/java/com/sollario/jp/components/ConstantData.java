/*
 * Holds shared static helpers: an ordinal-suffix table, a colour darkener, a reflection-based
 * resource id lookup and a mapping from one-letter result codes to display text, none keeping
 * state between calls.
 */
package com.sollario.jp.components;

import android.content.Context;
import android.graphics.Color;

import com.sollario.jpbase.R;

import java.lang.reflect.Field;

public class ConstantData {

    /**
     * Indexed by day of month 0 to 31, so suffixes[22] is "nd" and suffixes[13] is "th"; an index
     * above 31 throws.
     */
    public static String[] suffixes =
            //    0th 1st 2nd 3rd 4th 5th 6th 7th 8th 9th
            { "th","st","nd","rd","th","th","th","th","th","th",
                    //    10th 11th 12th 13th 14th 15th 16th 17th 18th 19th
                    "th","th","th","th","th","th","th","th","th","th",
                    //    20th 21st 22nd 23rd 24th 25th 26th 27th 28th 29th 30th
                    "th","st","nd","rd","th","th","th","th","th","th","th",
                    //    31st
                    "st" };

    /**
     * Scales only the HSV value (brightness) by darkener, so 0.8 turns a value of 1.0 into 0.8;
     * for buttons, a colour string containing 000000 is first replaced by the tabGreyDark resource
     * string.
     */
    public static int darkenColor (Context context, String hexColour, double darkener, boolean isButton){
        float[] hsv = new float[3];
        if(isButton && hexColour.contains("000000")){
            hexColour = context.getString(R.color.tabGreyDark);
        }
        Color.colorToHSV(Color.parseColor(hexColour), hsv);
        hsv[2] *= darkener ; // value component
        int color = Color.HSVToColor(hsv);
        return color;
    }

    /**
     * Reads the static int field named variableName from class c, such as a generated R class; for
     * a static field the object passed to getInt is ignored, and -1 comes back when the field is
     * absent or unreadable.
     */
    public static int getResId(String variableName, Context context, Class<?> c) {

        int resId = -1;
        try {
            Field idField = c.getDeclaredField(variableName);
            resId = idField.getInt(idField);
        }  catch (Exception e) {
            e.printStackTrace();
        }
        return resId;
    }

    public static String checkResult(Context context, String result){

        // Codes match case-insensitively; a yields the literal success, any unrecognised code gets
        // the same text as v, and a null result throws.
        if(result.equalsIgnoreCase("a")){
            return "success";
        }else if(result.equalsIgnoreCase("e")){
            return context.getString(R.string.e_text);
        }else if(result.equalsIgnoreCase("n")){
            return context.getString(R.string.n_text);
        }else if(result.equalsIgnoreCase("o")){
            return context.getString(R.string.o_text);
        }else if(result.equalsIgnoreCase("p")){
            return context.getString(R.string.p_text);
        }else if(result.equalsIgnoreCase("r")){
            return  context.getString(R.string.r_text);
        }else if(result.equalsIgnoreCase("s")){
            return context.getString(R.string.s_text);
        }else if(result.equalsIgnoreCase("t")){
            return context.getString(R.string.t_text);
        }else if(result.equalsIgnoreCase("u")){
            return context.getString(R.string.u_text);
        }else if(result.equalsIgnoreCase("v")){
            return context.getString(R.string.v_text);
        }else{
            return context.getString(R.string.v_text);
        }
    }
}

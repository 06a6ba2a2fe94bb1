/*
 * Resolves font names to Typeface objects and caches them for the process in a static table, with
 * lookups serialized on the table itself. Names containing Monospace, DroidSans or DroidSerif map
 * to built-in faces; all others load from assets with an extension from resources appended.
 */
package com.sollario.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import com.sollario.jpbase.R;

import java.util.Hashtable;

public class TypeFaces {
    private static final String TAG = "TypeFaces";

    /**
     * Keyed by the name as passed in, before the extension is added; Hashtable rejects null
     * values, so a name that resolves to null is never stored.
     */
    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static Typeface get(Context c, String assetPath) {
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {

                    Typeface t;

                    if (isAssetFont(assetPath)) {
                        // For example "fonts/Lato" loads the asset named "fonts/Lato" followed by
                        // the ps_font_ext string.
                        t = Typeface.createFromAsset(c.getAssets(), assetPath + checkExtension(c));
                    } else {
                        // A name with no match below yields null, so put throws
                        // NullPointerException, the catch returns null, and the lookup runs again
                        // on the next call.
                        t = checkDefaultTypefaces(assetPath);
                    }

                    cache.put(assetPath, t);
                } catch (Exception e) {
                    Log.e(TAG, "Could not get typeface '" + assetPath
                            + "' because " + e.getMessage());
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }

    private static boolean isAssetFont(String assetPath) {
        // Case-sensitive, while checkDefaultTypefaces ignores case, so "fonts/droidsans" goes to
        // the asset branch but "fonts/DroidSans" to the built-ins.
        if (
                assetPath.contains("Monospace") ||
                        assetPath.contains("DroidSans") ||
                        assetPath.contains("DroidSerif")
                ) {
            return false;
        } else {
            return true;
        }
    }

    private static Typeface checkDefaultTypefaces(String assetPath) {

        Typeface d;

        if (assetPath.equalsIgnoreCase("fonts/monospace")) {
            d = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);

        } else if (assetPath.equalsIgnoreCase("fonts/droidserif")) {
            d = Typeface.create(Typeface.SERIF, Typeface.NORMAL);

        } else if (assetPath.equalsIgnoreCase("fonts/droidserif_bold")) {
            d = Typeface.create(Typeface.SERIF, Typeface.BOLD);

        } else if (assetPath.equalsIgnoreCase("fonts/droidserif_italic")) {
            d = Typeface.create(Typeface.SERIF, Typeface.ITALIC);

        } else if (assetPath.equalsIgnoreCase("fonts/droidsans")) {
            d = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

        } else if (assetPath.equalsIgnoreCase("fonts/droidsans_bold")) {
            d = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);

        } else if (assetPath.equalsIgnoreCase("fonts/droidsans_italic")) {
            d = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);

        } else {
            d = null;
        }

        return d;
    }

    private static String checkExtension(Context c) {
        return c.getResources().getString(R.string.ps_font_ext);
    }

}

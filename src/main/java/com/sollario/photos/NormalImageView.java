/*
 * An ImageView that hands loading to a DrawableManager and reports completion through a
 * LoadingListener. Only the three-argument constructor taking those two sets them; views built by
 * the other constructors leave them null, so loadImage and stopLoadingAnimation depend on that
 * constructor.
 */
package com.sollario.photos;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class NormalImageView extends ImageView {

    /**
     * Resource id 0 clears both the background and the image.
     */
    public void recycle() {
        setBackgroundResource(0);
        setImageResource(0);
    }

    public NormalImageView(Context context) {
        this(context, null);
    }

    public NormalImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NormalImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private DrawableManager dManager;
    private LoadingListener loadingListener;

    public NormalImageView(Context c, DrawableManager drawableManager, LoadingListener listener) {
        super(c);
        dManager = drawableManager;
        loadingListener = listener;
    }

    public void stopLoadingAnimation() {
        loadingListener.loadComplete();
    }

    public void loadImage(String url, int sampleSize, boolean useCache) {
        // Null or empty URLs are ignored; otherwise this view is handed over as the fetch target
        // with the sample size and cache flag.
        if ((url != null) && !url.equals("")) {
            dManager.fetchDrawableOnThread(url, this, sampleSize,
                    useCache);

        }
    }

    public interface LoadingListener {

        void loadComplete();

    }

}

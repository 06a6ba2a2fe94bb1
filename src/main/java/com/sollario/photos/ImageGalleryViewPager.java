/*
 * Shows the gallery's pages in a swipeable CustomViewPager, working on state this class reads but
 * does not declare (pl, currentIndex, isVisible) and on inherited caption, button and menu
 * helpers. makeGallery sets the layout and controls, wires a page-change listener that copies the
 * pager's position into currentIndex, installs an adapter through updateSelection, applies menu
 * visibility and finally moves the pager to currentIndex. Taps reported by the adapter flip
 * isVisible and the menus. moveLeft and moveRight only step the pager; the selection callback then
 * refreshes caption and buttons.
 */
package com.sollario.photos;

import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class ImageGalleryViewPager extends ImageGallery {

    protected CustomViewPager gallerViewpager;
    /**
     * Pages kept alive on each side of the visible one; read only inside makeGallery.
     */
    protected int offscreenLimit = 2;

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.image_gallery_viewpager);
    }

    /**
     * set the offset limit for left and right
     */
    public void setOffsetLimit(int number) {
        // Takes effect only if called before makeGallery, which is the one place the value reaches
        // the pager.
        offscreenLimit = number;
    }

    @Override
    protected void makeGallery(ArrayList<String> pages, ArrayList<String> captions) {
        // The layout must be in place before findViewById below can find the pager.
        setContentLayout();
        setupControls();
        try {
            gallerViewpager = (CustomViewPager) findViewById(R.id.imageGallery_viewPager);
            gallerViewpager.setOffscreenPageLimit(offscreenLimit);
            // 20 pixel gap between neighbouring pages while swiping.
            gallerViewpager.setPageMargin(20);
            gallerViewpager
                    .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int arg0, float arg1,
                                                   int arg2) {
                        }

                        @Override
                        public void onPageSelected(int newIndex) {
                            // currentIndex is set first because the caption and button updates
                            // below read it.
                            currentIndex = newIndex;
                            updateCaptionText(currentIndex);
                            updateButtons();
                            methodForAdverts();
                            pageSwiped(newIndex);

                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    });

            // The View argument is not used by updateSelection here, so null is passed.
            updateSelection(null);
            if (!isVisible) {
                hideMenus();
            } else {
                showMenus();
            }
            // Restores the saved position after the adapter exists; caption and buttons were
            // already set for currentIndex by updateSelection.
            gallerViewpager.setCurrentItem(currentIndex);
        } catch (Exception e) {
            // Any failure, such as the pager view not being found, is only logged and leaves the
            // gallery partly built.
            e.printStackTrace();
        }

    }

    /**
     * use this to know when a page has been swiped
     *
     * @param newIndex - the index of the new view
     */
    protected void pageSwiped(int newIndex) {
    }

    @Override
    protected void updateSelection(View next) {
        try {
            // A fresh adapter over pl is built on each call, replacing any previous one.
            ImageGalleryAdapter adapter = new ImageGalleryAdapter(this, pl);
            adapter.setSingleTapListener(new ImageGalleryAdapter.SingleTapListener() {

                @Override
                public void tapped() {
                    // Each tap flips menu visibility, keeping isVisible in step with what is
                    // shown.
                    if (isVisible) {
                        isVisible = false;

                        hideMenus();
                    } else {
                        isVisible = true;

                        showMenus();
                    }

                }

            });
            gallerViewpager.setAdapter(adapter);

            updateCaptionText(currentIndex);
            updateButtons();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false means the activity consumes no touches itself; the pager and its pages
        // receive them.
        return false;
    }

    protected void updateButtons() {
        // With exactly one page all controls are hidden; otherwise all are shown and then the
        // button at the current end is hidden. Example: 5 pages at index 4 hides forward, at index
        // 0 hides rewind.
        if (pl.size() != 1) {
            showControlButtons();
            if (currentIndex == pl.size() - 1) {
                hideForwardButton();
            } else if (currentIndex == 0) {
                hideRewindButton();
            }
        } else {
            hideControlButtons();
        }
    }

    @Override
    protected void moveRight() {
        // The bound is checked on currentIndex but the step is taken from the pager's own item;
        // onPageSelected then brings currentIndex up to date.
        if (currentIndex < pl.size() - 1) {
            gallerViewpager.setCurrentItem(gallerViewpager.getCurrentItem() + 1);
        }
    }

    @Override
    protected void moveLeft() {
        if (currentIndex > 0) {
            gallerViewpager.setCurrentItem(gallerViewpager.getCurrentItem() - 1);
        }
    }

    @Override
    protected void doResume() {

    }

    @Override
    protected void doOrientation() {

    }

    /**
     * On a confirmed single tap, toggles the menus the same way the adapter's tap listener does.
     */
    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (isVisible) {
                isVisible = false;

                hideMenus();
            } else {
                isVisible = true;

                showMenus();
            }
            return super.onSingleTapConfirmed(e);
        }

    }
}

/*
 * Same swipeable gallery as the plain viewpager variant but built on ImageGalleryABS, and without
 * exception handling, so a missing pager view or failed cast propagates to the caller. makeGallery
 * sets layout and controls, wires a listener that copies the pager's position into currentIndex
 * and refreshes caption and buttons, installs the adapter via updateSelection, applies menu
 * visibility and moves to currentIndex. The adapter's tap callback toggles isVisible and the
 * menus.
 */
package com.sollario.photos;

import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class ImageGalleryViewPagerABS extends ImageGalleryABS {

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
        // Has no effect once makeGallery has run, since only that method passes it to the pager.
        offscreenLimit = number;
    }

    @Override
    protected void makeGallery(ArrayList<String> pages, ArrayList<String> captions) {
        // Layout and controls must exist before the pager lookup below.
        setContentLayout();
        setupControls();

        // Throws here if the layout has no such view or it is not a CustomViewPager.
        gallerViewpager = (CustomViewPager) findViewById(R.id.imageGallery_viewPager);
        gallerViewpager.setOffscreenPageLimit(offscreenLimit);
        gallerViewpager.setPageMargin(20);
        gallerViewpager
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int arg0, float arg1,
                                               int arg2) {
                    }

                    @Override
                    public void onPageSelected(int newIndex) {
                        // Updated before the refreshes below because they read currentIndex.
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
        // Builds and installs the adapter; the View argument is not used.
        updateSelection(null);
        if (!isVisible) {
            hideMenus();
        } else {
            showMenus();
        }
        // Moves to the saved position only after the adapter is installed.
        gallerViewpager.setCurrentItem(currentIndex);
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
        // A new adapter over pl replaces any previous one on each call.
        ImageGalleryAdapter adapter = new ImageGalleryAdapter(this, pl);
        adapter.setSingleTapListener(new ImageGalleryAdapter.SingleTapListener() {

            @Override
            public void tapped() {
                // Each tap flips the menu state and isVisible together.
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
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves all touches to the pager and its pages.
        return false;
    }

    protected void updateButtons() {
        // One page hides every control; otherwise the button at the current end is hidden.
        // Example: 3 pages at index 2 hides forward, at index 1 all stay shown.
        if (pl.size() != 1) {
            showControlButtons();
            if (currentIndex == pl.size() - 1) {
                hideForwardButton();
            } else if (currentIndex == 0) {
                hideRewindButton();
            } else {
                showControlButtons();
            }
        } else {
            hideControlButtons();
        }
    }

    @Override
    protected void moveRight() {
        // Bound is checked on currentIndex; the pager's selection callback then updates it.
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

    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Confirmed single tap toggles the menus like the adapter's tap listener.
         */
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

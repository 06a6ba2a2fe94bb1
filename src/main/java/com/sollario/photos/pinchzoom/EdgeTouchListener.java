package com.sollario.photos.pinchzoom;

/**
 * Receives single taps and left, right, top or bottom edge or swipe events.
 */
public interface EdgeTouchListener{
   public void singleClick();
   public void hitLeft();
   public void hitRight();
   public void hitTop();
   public void hitBottom();
}

/*
 * Callback that receives the integer position of a clicked item.
 */
package com.sollario.jp.homescreen.components;

public interface ClickInterface {
    void clickedItem(int item);
}

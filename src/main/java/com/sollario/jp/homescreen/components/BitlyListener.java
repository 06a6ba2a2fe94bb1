/*
 * Callback that receives a single string result when some piece of work finishes.
 */
package com.sollario.jp.homescreen.components;

public interface BitlyListener {
    void finished(String result);
}

/*
 * Scrolls the activity's scroll view to the top of the listener's field; FocusScrollListener posts
 * this 200 ms after focus.
 */
package com.belrafen.jarofawesome;

class ScrollToFieldTopRunnable implements Runnable{
    final FocusScrollListener listener;

    ScrollToFieldTopRunnable(FocusScrollListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        listener.activity.scrollView.scrollTo(0, listener.text.getTop());
    }
}

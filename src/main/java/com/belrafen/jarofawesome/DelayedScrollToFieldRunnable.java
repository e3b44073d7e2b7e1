/*
 * Scrolls the activity's scroll view so the listener's field top is at the top of the viewport;
 * FocusScrollListener posts this 300 ms after focus.
 */
package com.belrafen.jarofawesome;

class DelayedScrollToFieldRunnable implements Runnable{
    final FocusScrollListener listener;

    DelayedScrollToFieldRunnable(FocusScrollListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        listener.activity.scrollView.scrollTo(0, listener.text.getTop());
    }
}

/*
 * Moves the cursor to the end of the runnable's field and scrolls so the field's bottom edge is at
 * the top of the scroll view.
 */
package com.belrafen.jarofawesome;

import android.view.View;

class ScrollToBottomListener implements View.OnClickListener {
    final GotoButtonsRunnable runnable;

    ScrollToBottomListener(GotoButtonsRunnable runnable) {
        this.runnable = runnable;
    }
    @Override
    public void onClick(View v) {
        runnable.text.setSelection(runnable.text.getText().length());
        runnable.activity.scrollView.scrollTo(0, runnable.text.getBottom());
    }
}

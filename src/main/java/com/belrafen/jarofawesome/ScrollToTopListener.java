/*
 * Puts the cursor at the start of the runnable's field and scrolls the activity's scroll view so
 * the field's top edge is at the top.
 */
package com.belrafen.jarofawesome;

import android.view.View;

class ScrollToTopListener implements View.OnClickListener {
    final GotoButtonsRunnable runnable;

    ScrollToTopListener(GotoButtonsRunnable runnable) {
        this.runnable = runnable;
    }
    @Override
    public void onClick(View v) {
        {
            runnable.text.setSelection(0);
            runnable.activity.scrollView.scrollTo(0, runnable.text.getTop());
        }
    }
}

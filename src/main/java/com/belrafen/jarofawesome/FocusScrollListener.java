/*
 * Tracks focus on one section's text field in ActivityAddAwe and records in sectionFlags whether
 * that section holds focus. On gaining focus, it can copy the field into the advanced editor when
 * non-text parts are hidden. It then schedules two scrolls that bring the field's top into view,
 * asks for the soft keyboard and marks the activity as waiting for input. Both outcomes end in
 * waitForTitleInput.
 */
package com.belrafen.jarofawesome;

import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.belrafen.jarofawesome.utils.AppSettings;

class FocusScrollListener implements View.OnFocusChangeListener {
    final ActivityAddAwe activity;
    final EditText text;
    final int sectionIndex;

    FocusScrollListener(ActivityAddAwe activity, EditText text, int sectionIndex) {
        this.activity = activity;
        this.text = text;
        this.sectionIndex = sectionIndex;
    }
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Checks the field itself, not the hasFocus argument.
        if (text.hasFocus()) {
            activity.sectionFlags.put(sectionIndex, true);
            if (AppSettings.hideNontext) {
                activity.activeSectionText = text;
                activity.activeSection = sectionIndex;
                activity.advancedEdit.setText(text.getText());
                activity.showAdvancedEditor();
            }
            // The 300 ms post repeats the 200 ms scroll, so it applies again after any layout
            // change in between.
            new Handler().postDelayed(new ScrollToFieldTopRunnable(this), 200);
            new Handler().postDelayed(new DelayedScrollToFieldRunnable(this), 300);
            activity.imm.showSoftInput(view.findFocus(), 0);
            activity.waitingForInput = true;
        } else {
            activity.sectionFlags.put(sectionIndex, false);
        }
        activity.waitForTitleInput();
    }
}

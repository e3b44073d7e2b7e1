/*
 * Checks one section's field and, when it is long, shows that section's jump-to-top and
 * jump-to-bottom buttons and hides the keyboard. Each button gets a listener holding this
 * runnable, which it uses to reach the field and the activity.
 */
package com.belrafen.jarofawesome;

import android.view.View;
import android.widget.EditText;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.jarofawesome.utils.AppSettings;

class GotoButtonsRunnable implements Runnable {
    final ActivityAddAwe activity;
    final EditText text;
    final ConstraintLayout layout;

    GotoButtonsRunnable(ActivityAddAwe activity, EditText text, ConstraintLayout layout) {
        this.activity = activity;
        this.text = text;
        this.layout = layout;
    }

    @Override
    public void run() {
        // getHeight and getLineCount return 0 until the field is laid out, so a run before layout
        // never shows the buttons.
        int height = text.getHeight();
        // Triggered by more than 20 lines, or, when height limiting is on, by a height above 1.5
        // times sectionMaxHeight, e.g. 400 gives 600.
        if (text.getLineCount() > 20 || (AppSettings.limitEditTextHeight
                && height > activity.sectionMaxHeight*3/2
        )) {
            final View top = layout.findViewById(R.id.section_goto_top);
            final View bottom = layout.findViewById(R.id.section_goto_bottom);
            top.setVisibility(View.VISIBLE);
            bottom.setVisibility(View.VISIBLE);
            top.setOnClickListener(new ScrollToTopListener(this));
            bottom.setOnClickListener(new ScrollToBottomListener(this));
            activity.hideKeyboardAndReset();
        }
    }
}

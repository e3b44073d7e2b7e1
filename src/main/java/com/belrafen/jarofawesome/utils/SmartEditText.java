/*
 * Edit text that records back-key presses seen before the input method handles them. A caller can
 * ask once, through consumeBackPressed, whether a back key arrived, because that method returns
 * the flag and clears it.
 */
package com.belrafen.jarofawesome.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class SmartEditText extends androidx.appcompat.widget.AppCompatEditText {

    boolean backPressed = false;

    public SmartEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartEditText(Context context) {
        super(context);
    }

    public boolean consumeBackPressed() {
        if(backPressed) {
            backPressed = false;
            return true;
        }

        return false;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Any back-key event sets the flag, whether key down or key up, and the event still passes
        // to the superclass unchanged.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
            this.backPressed = true;
        }

        return super.onKeyPreIme(keyCode, event);
    }
}

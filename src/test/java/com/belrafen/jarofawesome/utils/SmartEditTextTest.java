/*
 * Drives a SmartEditText under Robolectric, sending key events to onKeyPreIme, and checks what
 * consumeBackPressed reports after each one.
 */
package com.belrafen.jarofawesome.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartEditTextTest {

    @Test
    public void aBackPressIsReportedOnceAndOtherKeysNever() {
        SmartEditText field = new SmartEditText(RuntimeEnvironment.getApplication());
        field.onKeyPreIme(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // A letter key does not count as a back press, so nothing is pending yet.
        assertFalse(field.consumeBackPressed());
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(field.consumeBackPressed());
        // Reading the flag clears it, so without another back key the second call returns false.
        assertFalse(field.consumeBackPressed());
    }
}

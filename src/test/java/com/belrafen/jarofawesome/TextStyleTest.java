/*
 * Robolectric tests that open the text-style picker with a pipe-separated style string and
 * optional boolean flags, click its controls, and then read the sample text and the returned
 * intent. The assertions index the split result. Field 0 is the font name; after the clicks, field
 * 2 holds the chosen palette position, fields 4 and 5 turn to 1 with bold and italic, and field 6
 * turns to 1 with underline. Native graphics mode lets typefaces, text sizes and the generated
 * bitmaps use real graphics code.
 */
package com.belrafen.jarofawesome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.jarofawesome.media.ColorPalette;
import com.belrafen.jarofawesome.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The text-style picker (ActivityTextStyle) as the editor and the settings start it: font, size, bold, italic and
 * colour change a live sample, OK returns the encoded style; fonts the app does not bundle offer their web page and a
 * Google Fonts download, whose failure shows here (no font provider).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextStyleTest {

    @Before
    public void setUp() throws Exception {
        // Settings are reloaded after the reset, so the picker reads values from the fresh state.
        AppTestSupport.resetAppState();
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
    }

    /**
     * Every open passes section 2, which the first test expects echoed back in the result. Each
     * flag is added as a boolean extra set to true.
     */
    private static ActivityTextStyle open(String style, String... flags) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTextStyle.class)
                .putExtra("section", 2).putExtra("textStyle", style);
        for (String flag : flags) intent.putExtra(flag, true);
        return (ActivityTextStyle) AppTestSupport.bringUp(intent);
    }

    /** The font list's row that shows the name. */
    static View fontRow(ActivityTextStyle picker, String name) {
        RecyclerView list = picker.findViewById(R.id.fonts_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.font_name)).getText().toString())) return row;
        }
        throw new AssertionError("no font row " + name);
    }

    @Test
    public void fontSizeBoldItalicAndColourChangeTheSampleAndOkReturnsTheStyle() {
        ActivityTextStyle picker = open("0|-1|1|5|0|0|0");
        TextView sample = picker.findViewById(R.id.sample_text);
        // Kept to compare against after the size bar is tapped.
        float sizeBefore = sample.getTextSize();

        fontRow(picker, "Lobster").performClick();
        picker.findViewById(R.id.bold_text).performClick();
        picker.findViewById(R.id.italic_checkbox).performClick();
        // a tap far right on the size bar: the biggest size
        View bar = picker.findViewById(R.id.bar_off);
        // A down and an up at the same moment form a tap at the bar's last pixel, 5 pixels from
        // its top.
        long t = ShadowSystemClock.currentTimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() - 1, 5, 0));
        picker.findViewById(R.id.color).performClick();
        // The colour dialog is added as a fragment after the click, so the test waits until it is
        // registered.
        AppTestSupport.pumpUntil(() -> picker.getSupportFragmentManager().findFragmentByTag("DialogColorPicker") != null);
        DialogFragment colors = (DialogFragment) picker.getSupportFragmentManager().findFragmentByTag("DialogColorPicker");
        GridView grid = colors.getDialog().findViewById(R.id.dialog_edit_cat_color_picker);
        // The pump lets the grid lay out its cells before the fifth one is clicked.
        AppTestSupport.pump();
        // Position and id are both 4. The same index is passed to getCustomColor below and
        // expected as field 2 of the style.
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        colors.getDialog().findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();

        // the live sample
        assertTrue(sample.getTextSize() > sizeBefore);
        assertEquals(ColorPalette.getCustomColor(4), sample.getCurrentTextColor());
        assertEquals(Typeface.BOLD_ITALIC, sample.getTypeface().getStyle());

        picker.findViewById(R.id.button_ok).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(2, result.getIntExtra("section", -1));
        // split takes a regex, so the pipe must be escaped.
        String[] style = result.getStringExtra("textStyle").split("\\|");
        assertEquals("Lobster", style[0]);
        assertEquals("4", style[2]);
        assertEquals("1", style[4]);
        assertEquals("1", style[5]);
        // Underline was never touched, so its field stays 0.
        assertEquals("0", style[6]);
    }

    @Test
    public void theAppsOwnFontsShowInTheirTypefaceAndAnotherOffersItsPageAndAFailingDownload() {
        ActivityTextStyle picker = open("0|0|0|5|0|0|0");
        // the style's font, the system default, is the selected row
        assertTrue(fontRow(picker, "Roboto").findViewById(R.id.button_select).isActivated());
        for (String own : new String[]{"Lobster", "Crimson Text", "Salsa"}) {
            View row = fontRow(picker, own);
            // The font name is the failure message, so a failing row names itself. Bundled fonts
            // hide the download button and draw their name in their own typeface.
            assertEquals(own, View.GONE, row.findViewById(R.id.button_download).getVisibility());
            assertNotEquals(own, Typeface.DEFAULT, ((TextView) row.findViewById(R.id.font_name)).getTypeface());
        }

        View pacifico = fontRow(picker, "Pacifico");
        // Pacifico is not bundled, so its row shows a download button next to the preview button.
        assertEquals(View.VISIBLE, pacifico.findViewById(R.id.button_download).getVisibility());
        pacifico.findViewById(R.id.button_preview).performClick();
        Intent page = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://fonts.google.com/specimen/Pacifico", page.getDataString());

        pacifico.findViewById(R.id.button_download).performClick();
        TextView name = pacifico.findViewById(R.id.font_name);
        // With no font provider the request fails and the row's name text becomes error.
        // contentEquals compares it with the CharSequence that getText returns.
        AppTestSupport.pumpUntil(() -> "error".contentEquals(name.getText()));
    }

    @Test
    public void unchangedReturnsNothingAndTheSettingsDefaultAsksBeforeOverwriting() {
        // The same style sent back unchanged counts as cancelled, even though the picker finishes.
        ActivityTextStyle same = open("0|1|0|5|1|0|0");
        same.findViewById(R.id.button_ok).performClick();
        assertTrue(same.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(same).getResultCode());
        // no style chosen yet, as the settings' default starts
        ActivityTextStyle none = open("");
        none.findViewById(R.id.button_ok).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());

        // With requireConfirm, OK keeps the picker open until the confirmation dialog is answered.
        ActivityTextStyle picker = open("0|1|0|5|1|0|0", "requireConfirm");
        picker.findViewById(R.id.underline_text).performClick();
        picker.findViewById(R.id.button_ok).performClick();
        assertFalse(picker.isFinishing());
        AppTestSupport.answerDialog(picker, "DialogConfirm", 0, null);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Only the underline field changed, from 0 to 1; the rest of the style comes back as it
        // went in.
        assertEquals("0|1|0|5|1|0|1", shadowOf(picker).getResultIntent().getStringExtra("textStyle"));
    }

    @Test
    public void theJarsStyleTakesAFontOnly() {
        // A one-field style is enough here, and the colour control is hidden for the jar's style.
        ActivityTextStyle picker = open("0", "isJarrableStyle");
        assertEquals(View.GONE, picker.findViewById(R.id.color).getVisibility());
        fontRow(picker, "Salsa").performClick();
        picker.findViewById(R.id.button_ok).performClick();
        // Only the first field, the font, is checked.
        assertEquals("Salsa", shadowOf(picker).getResultIntent().getStringExtra("textStyle").split("\\|")[0]);
    }
}

/*
 * Edits a text style and returns it to the caller through the activity result. The user picks a
 * font from a list, a size on a custom slider, a color in a picker dialog, an alignment in an
 * options dialog, and bold, italic and underline toggles, and the sample text previews each
 * change. onCreate parses the incoming style into working fields and matching original* fields,
 * finds the views, restores any saved state and then wires the listeners; onResume posts the
 * slider setup once the bar has a width. On OK, saveAndFinish compares working and original values
 * and returns either RESULT_CANCELED or a pipe-joined style string together with the unchanged
 * section extra. Fonts load in FontLoaderTask, which styles either a list row or the sample text.
 */
package com.belrafen.jarofawesome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.belrafen.jarofawesome.media.ColorPalette;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.DateTextHelper;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Handles callbacks from the color, confirm and options dialogs in onDialogConfirmed, and sends
 * option picks there too.
 */
public class ActivityTextStyle extends ThemedActivity
        implements ColorPickerDialog.ColorPickedListener, ConfirmDialog.ConfirmDialogListener, OptionsDialog.OptionsListener {

    /**
     * Gives the anonymous listeners and FontLoaderTask a named reference to this activity.
     */
    ActivityTextStyle activity = this;
    AppBarLayout appBarLayout;
    View okButton, cancelButton, colorView, uncollapseButton, textAlignRow, boldText, italicText, sliderView, sliderBarOff, sliderMinButton, sliderMin, labelZero, selectedFontView;
    TextView titleView, sampleText, textAlignOption, underlineText;
    RecyclerView fontsList;
    CheckBox boldCheckBox, italicCheckBox, underlineCheckBox;
    FontAdapter fontAdapter;
    String selectedFont = "";
    String originalFont = "";
    /**
     * sliderPos is the step index of the knob, from 1 to 40, and the stored size is sliderPos -
     * 10, so position 10 means size 0. originalSize holds the position the screen opened with,
     * which is used for change detection.
     */
    int sliderPos = 10, originalSize = 10;
    /**
     * Zero means the bar has not been measured yet; the touch handlers and the delayed runnables
     * recompute it whenever it is still zero.
     */
    float pixelsPerStep = 0;
    float sliderWidth; // usable width of the slider bar in pixels
    /**
     * Read from the intent or the saved state and put back into the result unchanged.
     */
    int section = 0;
    /**
     * Index passed to ColorPalette.getCustomColor, not an ARGB value.
     */
    int colorId = 0, originalColor = 0;
    /**
     * Holds View.TEXT_ALIGNMENT_* values, taken from the text_align_codes array or from the style
     * string.
     */
    int textAlign = View.TEXT_ALIGNMENT_VIEW_START, originalTextAlignValue = View.TEXT_ALIGNMENT_VIEW_START;
    String[] alignLabels;
    int[] alignCodes;
    /**
     * Set when the intent merely contains a requireConfirm extra; OK then asks for confirmation
     * before saving.
     */
    boolean requireConfirm = false;
    boolean jarrableMode = false;
    /**
     * Each of these is 0 or 1 and is written as-is into the style string; the original* copies
     * exist only for the unchanged check in saveAndFinish.
     */
    int bold = 0, originalBold = 0, italic = 0, originalItalic = 0, underline = 0, originalUnderline = 0;
    /**
     * Boolean mirrors of bold, italic and underline. The click listeners flip both together and
     * the restore code derives them from the ints, so the pairs stay equal.
     */
    boolean boldEnabled = false, italicEnabled = false, underlineEnabled = false;
    /**
     * Built lazily on first use and reused for every later underline toggle.
     */
    SpannableString underlinedSampleText = null;


    /**
     * Dispatches on the exact runtime class of the dialog, so a subclass of these dialogs would
     * match no branch. Dialog type 47 marks the alignment dialog created in setupListeners.
     */
    @Override
    public void onDialogConfirmed(DialogFragment dialog) {
        if (ColorPickerDialog.class.equals(dialog.getClass())) {
            colorId = ((ColorPickerDialog) dialog).getSelectedColor();
            updateColorPreview();

        } else if (ConfirmDialog.class.equals(dialog.getClass())) {
            saveAndFinish();

        } else if (OptionsDialog.class.equals(dialog.getClass()) && ((OptionsDialog) dialog).dialogType == 47) {
            // The selected row is mapped back to a constant through alignCodes, which
            // setupListeners loads before this dialog can be opened.
            textAlign = alignCodes[((OptionsDialog) dialog).getSelectedIndex()];
            updateTextAlignLabel();
        }
    }

    @Override
    public void onOptionsSelected(DialogFragment dialog) {
        // Option picks take the same path as confirmations, so the alignment branch above handles
        // them.
        onDialogConfirmed(dialog);
    }

    /**
     * Finds the views and sets visibility by mode. It reads jarrableMode, so it must run after the
     * intent extras are parsed.
     */
    private void initViews() {
        //tool bar
        titleView = findViewById(R.id.headerTitle);

        fontsList = findViewById(R.id.fonts_list);
        fontAdapter = new FontAdapter(this);
        fontsList.setAdapter(fontAdapter);

        okButton = findViewById(R.id.button_ok);
        cancelButton = findViewById(R.id.button_cancel);

        //body
        sampleText = findViewById(R.id.sample_text);
        sliderView = findViewById(R.id.slider);
        // Forcing LTR keeps the knob's leftMargin growing to the right, which the slider math
        // assumes, even in right-to-left locales.
        if (Build.VERSION.SDK_INT >= 17) {
            sliderView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        sliderBarOff = sliderView.findViewById(R.id.bar_off);
        sliderMin = sliderView.findViewById(R.id.slider_min);
        sliderMinButton = sliderView.findViewById(R.id.slider_min_button);
        labelZero = findViewById(R.id.label_zero);
        colorView = findViewById(R.id.color);
        uncollapseButton = findViewById(R.id.uncollapse);
        appBarLayout = findViewById(R.id.collapsible_header);


        // Jarrable mode returns only a font name, so the header and the color swatch are hidden.
        if (jarrableMode) { // jarrable style mode
            appBarLayout.setVisibility(View.GONE);
            uncollapseButton.setVisibility(View.GONE);
            colorView.setVisibility(View.GONE);

        } else { // text source style mode
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    int range = appBarLayout.getTotalScrollRange();
                    // Shows the uncollapse button once the header has scrolled more than half its
                    // range. Example: range 200 and offset -120 give 80 < 100, so the button
                    // replaces the color swatch.
                    if (range - Math.abs(verticalOffset) < range / 2.0f) {
                        uncollapseButton.setVisibility(View.VISIBLE);
                        colorView.setVisibility(View.GONE);

                    } else {
                        uncollapseButton.setVisibility(View.GONE);
                        colorView.setVisibility(View.VISIBLE);
                    }
                }
            });
            uncollapseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appBarLayout.setExpanded(true, true);
                    uncollapseButton.setVisibility(View.GONE);
                    colorView.setVisibility(View.VISIBLE);
                }
            });
        }

        // text alignment is not offered on API 16
        textAlignRow = findViewById(R.id.text_align);
        // On API 16 textAlignOption stays null; updateTextAlignLabel checks the API level before
        // touching it.
        if (Build.VERSION.SDK_INT == 16) {
            textAlignRow.setVisibility(View.GONE);
        } else {
            textAlignOption = findViewById(R.id.text_align_option);
            textAlignOption.setTextColor(AppSettings.getThemeColor(activity, R.attr.themeColorAccent));
        }

        // text bold, italic, underline
        boldCheckBox = findViewById(R.id.bold_checkbox);
        boldText = findViewById(R.id.bold_text);
        italicCheckBox = findViewById(R.id.italic_checkbox);
        italicText = findViewById(R.id.italic_text);
        underlineCheckBox = findViewById(R.id.underline_checkbox);
        underlineText = findViewById(R.id.underline_text);
    }

    Handler fontHandler = null;

    /**
     * Creates the "fonts" HandlerThread on first call and reuses its handler afterwards; it is
     * handed to FontsContractCompat.requestFont for download requests.
     */
    private Handler getFontHandler() {
        if (fontHandler == null) {
            final HandlerThread handlerThread = new HandlerThread("fonts");
            handlerThread.start(); // need handlerthread in order to use response handler
            fontHandler = new Handler(handlerThread.getLooper());
        }
        return fontHandler;
    }

    /**
     * In jarrable mode a changed font returns only the font name. With the font unchanged, it
     * falls through to the general comparison below.
     */
    private void saveAndFinish() {
        // Converts the slider position back to a signed size offset; position 14 is stored as 4.
        int textSize = sliderPos - 10;

        if (jarrableMode && !selectedFont.equals(originalFont)) { // this is only used for jarrable style changes
            Intent resultIntent = new Intent();
            resultIntent.putExtra("textStyle", selectedFont);
            resultIntent.putExtra("section", section);
            activity.setResult(RESULT_OK, resultIntent);
            finish();
            return;
        }

        // The result is RESULT_CANCELED with no data only when every field equals its original.
        if (selectedFont.equals(originalFont) && sliderPos == originalSize && colorId == originalColor && textAlign == originalTextAlignValue
                && bold == originalBold && italic == originalItalic && underline == originalUnderline) {
            activity.setResult(RESULT_CANCELED, null); // nothing changed

        } else {
            Intent resultIntent = new Intent();
            // Uses the same order that onCreate parses: font "serif", position 14, color 2, center
            // alignment (4), bold on, italic and underline off gives "serif|4|2|4|1|0|0".
            resultIntent.putExtra("textStyle", selectedFont + "|" + textSize + "|" + colorId + "|" + textAlign + "|" + bold + "|" + italic + "|" + underline);
            resultIntent.putExtra("section", section);
            activity.setResult(RESULT_OK, resultIntent);
        }
        finish();
    }

    /**
     * Reapplies bold or italic by reloading the font and reapplies underline through the cached
     * span. It only adds styling, since the sample text starts out plain.
     */
    private void updateSampleText() {
        if (boldEnabled || italicEnabled) {
            loadPreviewFont();
        }
        if (underlineEnabled) {
            if (underlinedSampleText == null) {
                String sampleText = getString(R.string.sample_text);
                underlinedSampleText = new SpannableString(sampleText);
                underlinedSampleText.setSpan(new UnderlineSpan(), 0, sampleText.length(), 0);
            }
            sampleText.setText(underlinedSampleText);
        }
    }

    /**
     * Places the knob at (sliderPos - 1) steps. With pixelsPerStep 10 and position 10 the margin
     * is 90 px, and while pixelsPerStep is 0 the knob sits at 0. It also resizes the preview.
     */
    private void updateSliderPosition() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) sliderMin.getLayoutParams();
        layoutParams.leftMargin = (int) ((sliderPos - 1) * pixelsPerStep);
        sliderMin.setLayoutParams(layoutParams);
        setPreviewSize(sliderPos);
    }

    /**
     * Sets up the knob drag handler and the bar tap handler, then re-measures the bar after 100 ms
     * and checks it again 300 ms after that. It is called on every resume, so the old knob
     * listener is cleared first.
     */
    private void setupSliderTouch() {
        // There are 39 steps between the 40 knob positions.
        float steps = 39;

        sliderMinButton.setOnTouchListener(null);

        View.OnTouchListener touchListener = new View.OnTouchListener() {
            float startX, lastX, startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Measures lazily when a touch arrives before the delayed measurement. Example: a
                // 400 px bar minus a dp12Px of 10 gives 390 / 39 = 10 px per step.
                if (pixelsPerStep == 0) {
                    sliderWidth = (sliderBarOff.getRight() - sliderBarOff.getLeft()) - AppSettings.dp12Px;
                    pixelsPerStep = sliderWidth / steps;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = lastX = event.getX();
                    startY = event.getY();

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                    // Positive when the finger has moved left of the down point; it is subtracted
                    // from the knob's current x to get the new margin.
                    float move = startX - event.getX();
                    // Horizontal and vertical distances from the down point decide between
                    // dragging and letting the parent scroll.
                    float moveDist = Math.abs(Math.abs(startX) - Math.abs(event.getX()));
                    float moveDistY = Math.abs(Math.abs(startY) - Math.abs(event.getY()));

                    // Returning false when the motion is mostly vertical and over 10 px lets the
                    // enclosing scroll view take the gesture.
                    if (moveDistY > 10 && moveDistY > moveDist) {
                        return false; // to allow scroll instead of slide if scrolling
                    }
                    if (moveDist > 3) { // for accidental slight movements

                        // to ignore any points that did not register on the screen for whatever reason, allow max 2 steps at a time
                        if (!(Math.abs(Math.abs(lastX) - Math.abs(event.getX())) > pixelsPerStep * 2)) {
                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) sliderMin.getLayoutParams();
                            int leftMargin = (int) (v.getX() - move);
                            // Clamps the margin to 0..sliderWidth, which bounds sliderPos to
                            // 1..40.
                            if (leftMargin < 0) {
                                leftMargin = 0;
                            } else if (leftMargin > sliderWidth) {
                                leftMargin = (int) sliderWidth;
                            }

                            // Snaps to the nearest step. A margin of 87 px at 10 px per step gives
                            // round(8.7) + 1 = 10, and the knob is redrawn at 90 px.
                            sliderPos = Math.abs(Math.round(leftMargin / pixelsPerStep)) + 1;
                            layoutParams.leftMargin = (int) ((sliderPos - 1) * pixelsPerStep);
                            sliderMin.setLayoutParams(layoutParams);
                            setPreviewSize(sliderPos);
                        }
                        lastX = event.getX();
                    }
                }
                // Every other event is consumed so the knob keeps receiving the gesture.
                return true;
            }
        };

        sliderMinButton.setOnTouchListener(touchListener);

        View.OnTouchListener touchListenerBar = new View.OnTouchListener() {
            // The huge negative start makes the first tap's distance far above 3 px, so it always
            // counts. Later taps are measured against the previous tap's x.
            float startX, lastX = -1000000000, startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // width determined from sliderBarOff x, bar and slider
                if (pixelsPerStep == 0) {
                    sliderWidth = (sliderBarOff.getRight() - sliderBarOff.getLeft()) - AppSettings.dp12Px;
                    pixelsPerStep = sliderWidth / steps;
                }

                // Only the down position is recorded here; the jump happens when the finger lifts
                // or the gesture is cancelled.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = event.getX();
                    startY = event.getY();

                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction() == MotionEvent.ACTION_POINTER_2_UP) {

                    float moveDist = Math.abs(Math.abs(lastX) - Math.abs(event.getX()));
                    float moveDistY = Math.abs(Math.abs(startY) - Math.abs(event.getY()));

                    if (moveDistY > 10 && moveDistY > moveDist) {
                        return false; // to allow scroll instead of slide if scrolling
                    }
                    if (moveDist > 3) { // for accidental slight movements

                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) sliderMin.getLayoutParams();
                        // The target is the bar's left edge plus the tap's x within the bar,
                        // clamped and snapped the same way as a drag.
                        int leftMargin = (int) (v.getLeft() + startX);
                        if (leftMargin < 0) {
                            leftMargin = 0;
                        } else if (leftMargin > sliderWidth) {
                            leftMargin = (int) sliderWidth;
                        }

                        sliderPos = Math.abs(Math.round(leftMargin / pixelsPerStep)) + 1;
                        layoutParams.leftMargin = (int) ((sliderPos - 1) * pixelsPerStep);
                        sliderMin.setLayoutParams(layoutParams);
                        setPreviewSize(sliderPos);
                        lastX = event.getX();
                    }
                }
                return true;
            }
        };

        sliderBarOff.setOnTouchListener(touchListenerBar);

        // if these values are 0 due to a resume, redo them
        new Handler().postDelayed(new Runnable() {
            // Runs 100 ms later and recomputes the width and the knob margin, because the values
            // taken while the listeners were set may have been zero.
            public void run() {
                sliderWidth = (sliderBarOff.getRight() - sliderBarOff.getLeft()) - AppSettings.dp12Px;
                pixelsPerStep = sliderWidth / steps;

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) sliderMin.getLayoutParams();
                layoutParams.leftMargin = (int) ((sliderPos - 1) * pixelsPerStep);
                sliderMin.setLayoutParams(layoutParams);

                // check again later and recompute if the slider position does not match yet
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) sliderMin.getLayoutParams();
                        // Recomputes if the step size is still zero, if the knob sits at 0
                        // although the position is above 1, or if the margin differs from the
                        // expected value; position 10 at 10 px per step expects 90.
                        if (pixelsPerStep == 0 || (sliderPos > 1 && layoutParams.leftMargin == 0) || layoutParams.leftMargin != (int) ((sliderPos - 1) * pixelsPerStep)) {
                            sliderWidth = (sliderBarOff.getRight() - sliderBarOff.getLeft()) - AppSettings.dp12Px;
                            pixelsPerStep = sliderWidth / steps;
                            layoutParams.leftMargin = (int) ((sliderPos - 1) * pixelsPerStep);
                            sliderMin.setLayoutParams(layoutParams);

                            updateSliderPosition(); // also updates the preview text size
                        }
                    }
                }, 300);

                // Runs right after the check is scheduled, so the knob and the preview size are
                // set at the 100 ms mark.
                updateSliderPosition();
            }
        }, 100);
    }

    /**
     * WrongConstant is suppressed because textAlign is a plain int read from resources or the
     * style string.
     */
    @SuppressLint("WrongConstant")
    private void updateTextAlignLabel() { // in case of resuming at SDK < 17, check API before calling
        if (Build.VERSION.SDK_INT > 16) {
            sampleText.setTextAlignment(textAlign);

            // Any value other than center or view-end, such as TEXT_ALIGNMENT_TEXT_START, is
            // labelled as start.
            if (textAlign == View.TEXT_ALIGNMENT_CENTER) {
                textAlignOption.setText(R.string.text_align_center);

            } else if (textAlign == View.TEXT_ALIGNMENT_VIEW_END) {
                textAlignOption.setText(R.string.text_align_end);

            } else { // default to start
                textAlignOption.setText(R.string.text_align_start);
            }
        }
    }

    /**
     * Resolves colorId through the palette and tints both the swatch and the sample text. mutate()
     * keeps the tint from spreading to other users of the same drawable, and palette entry 0
     * supplies a 1 dp outline.
     */
    private void updateColorPreview() {
        int previewColor = ColorPalette.getCustomColor(colorId);
        GradientDrawable gradientDrawable = (GradientDrawable) ((GradientDrawable) colorView.getBackground().getCurrent()).mutate();
        gradientDrawable.setColor(previewColor);
        gradientDrawable.setStroke(AppSettings.dp1Px, ColorPalette.getCustomColor(0));
        sampleText.setTextColor(previewColor);
    }

    /**
     * Pushes the current state into the preview and wires every control. It runs after initViews
     * and after any saved-state restore, so the restored values are shown.
     */
    private void setupListeners() {
        if (titleView != null) {
            titleView.setText(R.string.text_style);
        }

        loadPreviewFont();
        setPreviewSize(sliderPos);
        updateColorPreview();
        updateTextAlignLabel();

        labelZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the zero label goes back to position 10, which is size 0.
                sliderPos = 10;
                updateSliderPosition();
            }
        });

        colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show() can throw IllegalStateException once the state is saved; the tap is then
                // ignored.
                try {
                    ColorPickerDialog dialog = new ColorPickerDialog();
                    dialog.setRetainInstance(true);
                    dialog.setInitialColor(colorId);
                    dialog.show(getSupportFragmentManager(), "DialogColorPicker");
                } catch (IllegalStateException ignored) {
                }
            }
        });

        // labels and codes are parallel arrays, so a selected row index maps to the code at the
        // same index.
        alignLabels = getResources().getStringArray(R.array.text_align_labels);
        alignCodes = getResources().getIntArray(R.array.text_align_codes);
        textAlignRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    OptionsDialog dialog = new OptionsDialog();
                    dialog.setTitleRes(R.string.text_align);
                    dialog.setLabels(alignLabels);
                    dialog.setDialogType(47); // identifies the text align options dialog

                    // Finds the row for the current alignment. If no code matches, i ends at
                    // alignCodes.length.
                    int i = 0;
                    while (i < alignCodes.length && textAlign != alignCodes[i]) {
                        i++;
                    }
                    dialog.setSelectedIndex(i); // preselect the current alignment

                    dialog.setRetainInstance(true);
                    dialog.show(getSupportFragmentManager(), "DialogOptions");
                } catch (IllegalStateException ignored) {
                }
            }
        });

        // bold, italic, underline handlers
        boldCheckBox.setChecked(boldEnabled);
        // Shared by the checkbox and its label. It flips the flag and the 0/1 int together, then
        // reloads the font, since bold is applied in FontLoaderTask.
        View.OnClickListener boldOnclickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boldEnabled = !boldEnabled;
                boldCheckBox.setChecked(boldEnabled);
                // Flips between 0 and 1.
                bold = (bold + 1) % 2;
                loadPreviewFont();
            }
        };
        boldCheckBox.setOnClickListener(boldOnclickListener);
        boldText.setOnClickListener(boldOnclickListener);

        italicCheckBox.setChecked(italicEnabled);
        View.OnClickListener italicOnclickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                italicEnabled = !italicEnabled;
                italicCheckBox.setChecked(italicEnabled);
                italic = (italic + 1) % 2;
                loadPreviewFont();
            }
        };
        italicCheckBox.setOnClickListener(italicOnclickListener);
        italicText.setOnClickListener(italicOnclickListener);

        underlineCheckBox.setChecked(underlineEnabled);
        View.OnClickListener underlineOnclickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                underlineEnabled = !underlineEnabled;
                underlineCheckBox.setChecked(underlineEnabled);

                // Underline is shown by swapping in the spanned copy of the sample string; turning
                // it off restores the plain string resource.
                if (underlineEnabled) {
                    underline = 1;

                    if (underlinedSampleText == null) {
                        String sampleText = getString(R.string.sample_text);
                        underlinedSampleText = new SpannableString(sampleText);
                        underlinedSampleText.setSpan(new UnderlineSpan(), 0, sampleText.length(), 0);
                    }
                    sampleText.setText(underlinedSampleText);

                } else {
                    underline = 0;
                    sampleText.setText(R.string.sample_text);
                }
            }
        };
        underlineCheckBox.setOnClickListener(underlineOnclickListener);
        underlineText.setOnClickListener(underlineOnclickListener);

        // underline text
        String sampleText = getString(R.string.style_underline);
        // The underline option's label is drawn underlined, as a preview of the style.
        SpannableString spanString = new SpannableString(sampleText);
        spanString.setSpan(new UnderlineSpan(), 0, sampleText.length(), 0);
        underlineText.setText(spanString);

        // Applies any bold, italic or underline state that came from the intent or the saved
        // state.
        updateSampleText();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With requireConfirm, saving waits for ConfirmDialog, whose confirmation reaches
                // saveAndFinish through onDialogConfirmed.
                if (requireConfirm) {
                    ConfirmDialog dialog = new ConfirmDialog();
                    dialog.setResources(R.string.dialog_confirm_overwrite, R.string.overwrite_style_msg, R.string.overwrite);
                    dialog.setRetainInstance(true);
                    dialog.show(getSupportFragmentManager(), "DialogConfirm");
                } else {
                    saveAndFinish();
                }
            }
        });

        okButton.setBackgroundColor(AppSettings.getThemeColor(this, R.attr.themeColorAccentMed));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel discards every edit, whatever has changed.
                activity.setResult(RESULT_CANCELED, null);
                finish();
            }
        });
    }

    /**
     * The order matters: inflate the body, parse the extras, find the views (mode-dependent),
     * restore the saved state over the intent values, then wire the listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recycler_with_footer_ok);
        ViewStub stub = findViewById(R.id.body_stub);
        stub.setLayoutResource(R.layout.activity_body_text_style);
        // The body stub must be inflated before any body view is looked up.
        stub.inflate();

        // get style from extras, if mode is from intent
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            section = intent.getIntExtra("section", 0);

            // In jarrable mode the textStyle extra is only a font name, and the other fields keep
            // their defaults.
            if (intent.hasExtra("isJarrableStyle")) { // for changing jarrable style
                originalFont = selectedFont = intent.getStringExtra("textStyle");
                jarrableMode = true;

            } else { // for changing text source styles
                String styleKey = intent.getStringExtra("textStyle");
                if (styleKey != null && !styleKey.isEmpty()) {
                    // font|size|color|align|bold|italic|underline
                    String[] detailString = styleKey.split("\\|");
                    originalFont = selectedFont = detailString[0];
                    // Shifts the signed size into the slider range, so "4" becomes position 14.
                    originalSize = sliderPos = Integer.parseInt(detailString[1]) + 10;
                    originalColor = colorId = Integer.parseInt(detailString[2]);
                    // Alignment defaults to view-start unless a fourth field exists and the API is
                    // 17 or higher.
                    originalTextAlignValue = textAlign = View.TEXT_ALIGNMENT_VIEW_START;

                    if (Build.VERSION.SDK_INT >= 17 && detailString.length > 3) {
                        originalTextAlignValue = textAlign = Integer.parseInt(detailString[3]);
                    }
                    // With more than four fields, fields five to seven are read as the 0/1 bold,
                    // italic and underline flags.
                    if (detailString.length > 4) {
                        originalBold = bold = Integer.parseInt(detailString[4]);
                        boldEnabled = bold == 1;
                        originalItalic = italic = Integer.parseInt(detailString[5]);
                        italicEnabled = italic == 1;
                        originalUnderline = underline = Integer.parseInt(detailString[6]);
                        underlineEnabled = underline == 1;

                    }
                }
            }

            requireConfirm = intent.hasExtra("requireConfirm");
        }

        // The views are set up once the extras have told the jar style mode, which they depend on.
        initViews();

        // Saved values override those from the intent. jarrableMode is not in the bundle; it is
        // recomputed from the intent on each creation.
        if (savedInstanceState != null) {
            section = savedInstanceState.getInt("section", 0);
            originalSize = savedInstanceState.getInt("originalSize", 10);
            sliderPos = savedInstanceState.getInt("sliderPos", 10);
            originalFont = savedInstanceState.getString("originalFont", "");
            selectedFont = savedInstanceState.getString("selectedFont", "");
            originalColor = savedInstanceState.getInt("originalColor", 0);
            colorId = savedInstanceState.getInt("colorId", 0);
            originalTextAlignValue = savedInstanceState.getInt("originalTextAlignValue", View.TEXT_ALIGNMENT_VIEW_START);
            textAlign = savedInstanceState.getInt("textAlignValue", View.TEXT_ALIGNMENT_VIEW_START);
            bold = savedInstanceState.getInt("bold", 0);
            originalBold = savedInstanceState.getInt("originalBold", 0);
            boldEnabled = bold == 1;
            italic = savedInstanceState.getInt("italic", 0);
            originalItalic = savedInstanceState.getInt("originalItalic", 0);
            italicEnabled = italic == 1;
            underline = savedInstanceState.getInt("underline", 0);
            originalUnderline = savedInstanceState.getInt("originalUnderline", 0);
            underlineEnabled = underline == 1;
            requireConfirm = savedInstanceState.getBoolean("requireConfirm", false);
            // Applies underline right away; setupListeners calls updateSampleText again.
            updateSampleText();
        }

        setupListeners();
    }

    /**
     * Hides the zero label, then after 50 ms sets up the slider, places the label under position
     * 10 and moves the knob.
     */
    @Override
    protected void onResume() {
        super.onResume();

        labelZero.setVisibility(View.GONE);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                setupSliderTouch();
                // measure(0, 0) measures unconstrained; taking the larger of the measured and
                // laid-out widths covers a bar not yet laid out.
                sliderBarOff.measure(0, 0);
                int parentWidth = Math.max(sliderBarOff.getMeasuredWidth(), sliderBarOff.getWidth()) - AppSettings.dp6Px;
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) labelZero.getLayoutParams();
                // Places the label 9/40 across the bar, where position 10 sits. A 400 px width
                // gives a 90 px margin.
                layoutParams.leftMargin = (int) (parentWidth * 1.0f / 40.0f * 9.0f);
                labelZero.setLayoutParams(layoutParams);
                labelZero.setVisibility(View.VISIBLE);
                updateSliderPosition();
            }
        }, 50);
    }

    /**
     * The keys must match those read in onCreate; the alignment is stored under "textAlignValue".
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("section", section);
        savedInstanceState.putInt("originalSize", originalSize);
        savedInstanceState.putInt("sliderPos", sliderPos);
        savedInstanceState.putString("originalFont", originalFont);
        savedInstanceState.putString("selectedFont", selectedFont);
        savedInstanceState.putInt("originalColor", originalColor);
        savedInstanceState.putInt("colorId", colorId);
        savedInstanceState.putInt("originalTextAlignValue", originalTextAlignValue);
        savedInstanceState.putInt("textAlignValue", textAlign);
        savedInstanceState.putInt("originalBold", originalBold);
        savedInstanceState.putInt("bold", bold);
        savedInstanceState.putInt("originalItalic", originalItalic);
        savedInstanceState.putInt("italic", italic);
        savedInstanceState.putInt("originalUnderline", originalUnderline);
        savedInstanceState.putInt("underline", underline);
        savedInstanceState.putBoolean("requireConfirm", requireConfirm);
    }

    /**
     * Text size is textSp1Size times (position + 7), so position 10 gives 17 units, position 1
     * gives 8 and position 40 gives 47.
     */
    private void setPreviewSize(int newSliderPosition) {
        this.sliderPos = newSliderPosition;
        sampleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.textSp1Size * (sliderPos - 10 + 17));
    }

    /**
     * With no font selected, nothing loads, so bold or italic changes do not reach the preview.
     */
    private void loadPreviewFont() {
        if (!selectedFont.isEmpty()) {
            new FontLoaderTask(activity, null, selectedFont).execute();
        }
    }

    /**
     * Loads a typeface off the UI thread and applies it on the UI thread. A non-null holder styles
     * that list row; otherwise the sample text gets the typeface with the current bold and italic
     * flags.
     */
    private static class FontLoaderTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<ActivityTextStyle> activityRef;
        private final WeakReference<FontAdapter.FontViewHolder> pickerRef;
        private String fontName;
        private Typeface typeface = null;

        FontLoaderTask(ActivityTextStyle activity, FontAdapter.FontViewHolder pickerClass, String fontName) {
            activityRef = new WeakReference<>(activity);
            pickerRef = new WeakReference<>(pickerClass);
            this.fontName = fontName;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final Activity activity = activityRef.get();
            // Check to make sure Activity still exists
            if (activity == null || activity.isFinishing()) {
                return null;
            }

            typeface = DateTextHelper.getTypeface2(activity, fontName);
            return null;
        }

        @Override
        protected void onPostExecute(Void paramVoid) {
            super.onPostExecute(paramVoid);
            final ActivityTextStyle activity = activityRef.get();
            // Check to make sure Activity still exists
            if (activity == null || activity.isFinishing()) {
                return;
            }

            final FontAdapter.FontViewHolder holder = pickerRef.get();
            if (holder != null) {
                // A name longer than one character that resolves to the adapter's default typeface
                // marks the row for the preview and download buttons.
                if (fontName.length() > 1 && typeface.equals(activity.fontAdapter.defaultTypeface)) {
                    // find out if the Typeface is found from referenced files included with the app or is the default system typeface
                    holder.previewButton.setVisibility(View.VISIBLE);
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    holder.previewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Opens the specimen page for the name currently shown in the row.
                            intent.setData(Uri.parse("https://fonts.google.com/specimen/" + holder.fontNameView.getText().toString()));
                            activity.startActivity(intent);
                        }
                    });
                    holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Asks the Google Play services font provider for weight 400,
                            // non-italic; the certificate array is used to verify the provider.
                            FontRequest request = new FontRequest("com.google.android.gms.fonts", "com.google.android.gms",
                                    "name=" + fontName + "&weight=400&italic=0", R.array.com_google_android_gms_fonts_certs);

                            FontsContractCompat.FontRequestCallback callback = new FontsContractCompat.FontRequestCallback() {
                                @Override
                                public void onTypefaceRetrieved(Typeface typeface) {
                                    super.onTypefaceRetrieved(typeface);
                                    // On success the row name takes the fetched typeface; on
                                    // failure the name text is replaced with "error".
                                    holder.fontNameView.setTypeface(typeface);
                                }

                                @Override
                                public void onTypefaceRequestFailed(int reason) {
                                    super.onTypefaceRequestFailed(reason);
                                    holder.fontNameView.setText("error");
                                }
                            };

                            FontsContractCompat.requestFont(activity, request, callback, activity.getFontHandler());
                        }
                    });
                    holder.previewButton.setVisibility(View.VISIBLE);
                    holder.downloadButton.setVisibility(View.VISIBLE);
                }
                // Every row gets its loaded typeface, including the default one.
                holder.fontNameView.setTypeface(typeface);
            } else {
                // Builds the Typeface style from NORMAL 0 + BOLD 1 + ITALIC 2; bold and italic
                // together give 3, which is BOLD_ITALIC.
                int style = Typeface.NORMAL;
                if (activity.boldEnabled) { style++; }
                if (activity.italicEnabled) { style = style + 2; }
                activity.sampleText.setTypeface(typeface, style);
            }
        }
    }

    /**
     * Lists fonts from AppSettings, starts a FontLoaderTask for each bound row and updates
     * selectedFont when a row is clicked.
     */
    private class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {

        boolean isCyrillic;
        Typeface defaultTypeface;
        String cyrillicPrefix;

        FontAdapter(Context context) {
            // The typeface for key "0" serves as the baseline FontLoaderTask compares against.
            defaultTypeface = DateTextHelper.getTypeface2(context, "0");
            // In a Russian locale each name gets a Cyrillic prefix.
            isCyrillic = Locale.getDefault().getLanguage().equalsIgnoreCase("ru");
            if (isCyrillic) {
                cyrillicPrefix = "(" + getString(R.string.cyrillic) + ") ";
            }
        }

        class FontViewHolder extends RecyclerView.ViewHolder {
            final View root;
            final ImageView selectButton;
            final TextView fontNameView;
            final View previewButton;
            final View downloadButton;

            FontViewHolder(View view) {
                super(view);
                root = view;
                selectButton = view.findViewById(R.id.button_select);
                fontNameView = view.findViewById(R.id.font_name);
                previewButton = view.findViewById(R.id.button_preview);
                downloadButton = view.findViewById(R.id.button_download);
            }
        }

        @Override
        public FontAdapter.FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_font, parent, false);

            return new FontViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final FontViewHolder holder, int position) {
            // The display and reference lists are read at the same index, so they must stay the
            // same length and order; the count comes from the display list.
            String namesValue = AppSettings.displayFontNames.get(position);
            if (isCyrillic) {
                namesValue = cyrillicPrefix + namesValue;
            }
            final String fontKey = AppSettings.referenceFontNames.get(position);

            if (selectedFont.equals(fontKey)) {
                holder.selectButton.setActivated(true);
                // Remembers the activated indicator so the next pick can deactivate it.
                selectedFontView = holder.selectButton;
            } else {
                holder.selectButton.setActivated(false);
            }

            holder.fontNameView.setText(namesValue);
            // A recycled row may still show the buttons or typeface of an earlier font, so both
            // are reset before the new load.
            holder.previewButton.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.GONE);
            holder.fontNameView.setTypeface(null);

            new FontLoaderTask(activity, holder, fontKey).execute();

            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves the selection and reloads the preview; the result only changes once OK
                    // is pressed.
                    selectedFont = fontKey;
                    holder.selectButton.setActivated(true);
                    if (selectedFontView != null) {
                        selectedFontView.setActivated(false);
                    }
                    selectedFontView = holder.selectButton;
                    loadPreviewFont();
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count is the size of the display name list.
            return AppSettings.displayFontNames.size();
        }
    }
}

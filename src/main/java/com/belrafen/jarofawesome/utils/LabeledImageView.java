/*
 * Draws the view's content description as a centred one-line caption over the bottom padding,
 * after the image itself has been drawn. It can first stroke the caption as an outline in a second
 * colour. The constructor reads size, colours and outline width once. onDraw picks the caption
 * colour from the current drawable state on every draw.
 */
package com.belrafen.jarofawesome.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * An icon button that shows its word (android:contentDescription) in its bottom padding, under the icon, in the
 * android:textSize and android:textColor of its style, outlined (where the code colours the button) in its
 * android:shadowColor, android:shadowRadius dp wide. The word is part of the view, so it is shown and hidden with
 * the icon.
 */
public class LabeledImageView extends androidx.appcompat.widget.AppCompatImageView {

    private final TextPaint wordPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final ColorStateList wordColors;
    private final int haloColor;
    private final float haloWidth;

    public LabeledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // sorted as obtainStyledAttributes needs
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize,
                android.R.attr.textColor, android.R.attr.shadowColor, android.R.attr.shadowRadius});
        // Indexes 0 to 3 follow the order of the attribute array. textSize defaults to 11 sp, and
        // shadowRadius is read as a plain number and scaled from dp to pixels, with 0 meaning no
        // outline.
        wordPaint.setTextSize(a.getDimension(0, 11 * getResources().getDisplayMetrics().scaledDensity));
        ColorStateList colors = a.getColorStateList(1);
        haloColor = a.getColor(2, 0);
        haloWidth = a.getFloat(3, 0) * getResources().getDisplayMetrics().density;
        a.recycle();
        wordColors = colors != null ? colors : ColorStateList.valueOf(0xff757575);
        wordPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        if (word == null) return;
        // Cut to the view's width with a trailing ellipsis, so a long word stays inside the view's
        // edges.
        CharSequence shown = TextUtils.ellipsize(word, wordPaint, getWidth(), TextUtils.TruncateAt.END);
        // centred in the bottom padding
        float baseline = getHeight() - getPaddingBottom() / 2f - (wordPaint.ascent() + wordPaint.descent()) / 2f;
        // The stroke is drawn first so that the fill drawn over it covers its inner half and
        // leaves a ring. The style goes back to FILL because the same paint is reused on every
        // draw.
        if (haloWidth > 0) {
            wordPaint.setStyle(Paint.Style.STROKE);
            wordPaint.setStrokeWidth(haloWidth);
            wordPaint.setColor(haloColor);
            canvas.drawText(shown, 0, shown.length(), getWidth() / 2f, baseline, wordPaint);
            wordPaint.setStyle(Paint.Style.FILL);
        }
        wordPaint.setColor(wordColors.getColorForState(getDrawableState(), wordColors.getDefaultColor()));
        canvas.drawText(shown, 0, shown.length(), getWidth() / 2f, baseline, wordPaint);
    }
}

/*
 * A LinearLayoutCompat that paints one foreground drawable over its children, placed by a gravity
 * either across the whole view or inside its padding. The drawable, gravity and padding choice
 * come from styled attributes in the constructor and can be changed later through the View
 * foreground methods. Layout and size changes mark the bounds stale, and draw recomputes them only
 * then, after the children are painted. State, hotspot and jump calls are passed to the drawable,
 * so a stateful foreground follows presses.
 */
package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.R;

public class d extends LinearLayoutCompat {
    /**
     * Current foreground, or null when none is drawn.
     */
    private Drawable q;

    /**
     * Set on a layout or size change; draw recomputes the foreground bounds only while this is
     * true, then clears it.
     */
    boolean v_2;

    /**
     * Reused in draw for the container box (r) and the gravity result (s), so no rectangle is
     * allocated per frame.
     */
    private final Rect r;
    private final Rect s;

    /**
     * Foreground gravity, FILL unless the attribute sets one.
     */
    private int t;

    /**
     * True spreads the foreground over the whole view and false keeps it inside the padding; the
     * default is true.
     */
    protected boolean u;

    public d(Context context) {
        this(context, null);
    }

    public d(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public d(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        r = new Rect();
        s = new Rect();
        // Defaults are set before the attributes are read, because the reads use them as
        // fallbacks.
        t = Gravity.FILL;
        u = true;
        v_2 = false;

        TypedArray a = ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.ForegroundLinearLayout, defStyle, 0);


        t = a.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, t);

        final Drawable d = a.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if (d != null) {
            setForeground(d);
        }

        u = a.getBoolean(
                R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);

        a.recycle();
    }

    @Override
    public int getForegroundGravity() {
        return t;
    }

    @Override
    public void setForegroundGravity(int foregroundGravity) {
        if (this.t != foregroundGravity) {
            // A gravity without a horizontal or vertical part gets START or TOP added;
            // CENTER_HORIZONTAL alone becomes CENTER_HORIZONTAL | TOP.
            if ((foregroundGravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                foregroundGravity |= Gravity.START;
            }

            if ((foregroundGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                foregroundGravity |= Gravity.TOP;
            }

            this.t = foregroundGravity;

            if (this.t == Gravity.FILL
                    && q != null) {
                Rect padding = new Rect();
                q.getPadding(padding);
            }
            requestLayout();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Claiming the foreground lets its invalidate and scheduling callbacks reach this view.
        return super.verifyDrawable(who) || (who == q);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (q != null) {
            q.jumpToCurrentState();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (q != null && q.isStateful()) {
            q.setState(getDrawableState());
        }
    }

    @Override
    public void setForeground(Drawable drawable) {
        // The old drawable's callback is removed and its scheduled frames cancelled, so it can no
        // longer redraw this view. setWillNotDraw(false) is needed for draw to run at all while a
        // foreground exists.
        if (q != drawable) {
            if (q != null) {
                q.setCallback(null);
                unscheduleDrawable(q);
            }

            q = drawable;

            if (q != null) {
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (q.isStateful()) {
                    q.setState(getDrawableState());
                }
                if (t == Gravity.FILL) {
                    Rect padding = new Rect();
                    drawable.getPadding(padding);
                }
            } else {
                setWillNotDraw(true);
            }
            requestLayout();
            invalidate();
        }
    }

    @Override
    public Drawable getForeground() {
        return q;
    }



    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        v_2 |= changed;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        v_2 = true;
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw runs first, so the foreground paints over the children.
        super.draw(canvas);

        if (q != null) {
            final Drawable foreground = this.q;

            if (v_2) {
                v_2 = false;
                final Rect selfBounds = this.r;
                final Rect overlayBounds = this.s;

                final int w = getRight() - getLeft();
                final int h = getBottom() - getTop();

                // With w 200, h 100 and padding 10, u true gives (0,0,200,100) and u false gives
                // (10,10,190,90). FILL stretches the foreground over that box, while other
                // gravities place it at its intrinsic size.
                if (u) {
                    selfBounds.set(0, 0, w, h);
                } else {
                    selfBounds.set(getPaddingLeft(), getPaddingTop(),
                            w - getPaddingRight(), h - getPaddingBottom());
                }

                Gravity.apply(t, foreground.getIntrinsicWidth(),
                        foreground.getIntrinsicHeight(), selfBounds, overlayBounds);
                foreground.setBounds(overlayBounds);
            }

            foreground.draw(canvas);
        }
    }

    /**
     * The framework reports the touch point here on API 21 and up; passing it on keeps the
     * foreground's hotspot on the touch.
     */
    @TargetApi(21)
    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);

        if (q != null) {
            q.setHotspot(x, y);
        }
    }

}

/*
 * Sizes an ImageView during measurement from its drawable's intrinsic aspect ratio, under two flag
 * bits read from layout attributes. onMeasure first turns each measure spec into an available
 * content size, which is infinite when unspecified. It can then cap that size by a fraction of a
 * named ancestor's size, picks one of three sizing rules, and hands exact specs to ImageView's own
 * onMeasure. With no drawable, no flag set, or an unusable intrinsic size, it passes the incoming
 * specs through unchanged.
 */
package com.bradator.rayvannynyimbompya;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Bit 1 of ariv_flags sets keepAspectRatio and bit 2 sets fitInside, so a flags value of 3
     * sets both and 0 leaves plain ImageView measuring.
     */
    private final boolean keepAspectRatio;
    private final boolean fitInside;
    /**
     * Fractions of the ancestor's size used as caps; with both left at the default 1.0 the
     * ancestor lookup is skipped even when an id is set.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final int parentViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);
        keepAspectRatio = ((a.getInt(R.styleable.AspectRatioImageView_ariv_flags, 0)
                & 1) == 1);
        fitInside = ((a.getInt(R.styleable.AspectRatioImageView_ariv_flags, 0)
                & 2) == 2);
        // View.NO_ID turns the ancestor cap in onMeasure off.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_ariv_parentViewId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ariv_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ariv_heightRatio, 1.0f);

        // All attribute reads must come before recycle, which hands the TypedArray back for reuse.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingW = getPaddingLeft() + getPaddingRight();
        final int paddingH = getPaddingTop() + getPaddingBottom();
        double containerWidth;
        double containerHeight;

        // Container sizes exclude padding; padding is added back to every computed size. An
        // unspecified size (as inside a scrolling container) sets no limit; only a cap can.
        containerWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSize - paddingW;
        containerHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSize - paddingH;

        if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parentView = null;
            // Walks up the view hierarchy and stops at the nearest ancestor with the given id; if
            // none matches, no cap applies.
            for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
                View v = (View) p;
                if (v.getId() == parentViewId) {
                    parentView = v;
                    break;
                }
            }
            if (parentView != null) {
                ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                if (lp != null) {
                    // A positive layout size is a fixed pixel value; MATCH_PARENT, WRAP_CONTENT
                    // and 0 fall back to the ancestor's last measured size, which is 0 before it
                    // has been measured.
                    final int pvW = lp.width > 0 ? lp.width : parentView.getMeasuredWidth();
                    final int pvH = lp.height > 0 ? lp.height : parentView.getMeasuredHeight();

                    // Example: an ancestor 1000 px wide, widthRatio 0.5 and 20 px of horizontal
                    // padding give a 480 px content cap.
                    final double widthMax = pvW * widthRatio - paddingW;
                    final double heightMax = pvH * heightRatio - paddingH;

                    // A cap only ever shrinks the container, and a zero or negative cap is
                    // ignored.
                    if (widthMax > 0 && containerWidth > widthMax) {
                        containerWidth = widthMax;
                    }
                    if (heightMax > 0 && containerHeight > heightMax) {
                        containerHeight = heightMax;
                    }
                }
            }
        }

        // Get ImageView's drawable
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (keepAspectRatio && fitInside) {
                final double dw = drawable.getIntrinsicWidth();
                final double dh = drawable.getIntrinsicHeight();
                if (dw > 0 && dh > 0) {
                    // Both flags: the drawable is scaled uniformly to fit inside the container.
                    // Example: a 400x300 container and a 200x100 drawable give min(2.0, 3.0) =
                    // 2.0, so the view measures 400x200 plus padding. An infinite side loses the
                    // min unless both sides are infinite. abs keeps the scale positive when
                    // padding exceeds the spec size.
                    double scale = Math.min(
                            Math.abs(containerWidth / dw),
                            Math.abs(containerHeight / dh)
                    );
                    // With no limit either way the drawable keeps its own size.
                    if (Double.isInfinite(scale)) {
                        scale = 1.0;
                    }
                    // Adding 0.5 before the int cast rounds these non-negative values to the
                    // nearest pixel.
                    final int w = (int) (dw * scale + 0.5) + paddingW;
                    final int h = (int) (dh * scale + 0.5) + paddingH;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (keepAspectRatio) {
                // keepAspectRatio alone: the width fills the available width and the height
                // follows; 300 px of width with a 200x100 drawable gives a 150 px content height.
                // An unknown intrinsic width or an unbounded width falls back to the incoming
                // specs.
                double initW = containerWidth;
                double dw = drawable.getIntrinsicWidth();
                if (dw > 0 && !Double.isInfinite(initW)) {
                    double dh = drawable.getIntrinsicHeight();
                    // Height follows the available width at the drawable's aspect ratio
                    final int h = (int) (0.5 + initW * dh / dw) + paddingH;
                    // The width is forced to the available width that the height follows.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (0.5 + initW) + paddingW, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitInside) {
                // fitInside alone: the height fills the available height and the width follows;
                // 200 px of height with a 300x100 drawable gives a 600 px content width, forced
                // EXACTLY even if the spec width is smaller.
                final double dh = drawable.getIntrinsicHeight();
                if (dh > 0 && !Double.isInfinite(containerHeight)) {
                    double dw = drawable.getIntrinsicWidth();
                    // Width follows the available height at the drawable's aspect ratio
                    final int w = (int) (0.5 + containerHeight * dw / dh) + paddingW;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (0.5 + containerHeight) + paddingH, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

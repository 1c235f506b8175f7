/*
 * Builds an AspectRatioImageView from attributes, gives it a 200x100 drawable and puts it in a
 * FrameLayout whose id matches the view's ariv_parentViewId attribute. It then measures the view
 * under the given specs and returns the result as "WxH". Three combinations of flags, height ratio
 * and specs must all come out at 400x200, the drawable's 2:1 shape scaled down to the room or the
 * cap.
 */
package com.bradator.rayvannynyimbompya;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The view sizes itself to a 200x100 drawable's aspect ratio, within the room and the ancestor's cap. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * The size is ignored in UNSPECIFIED mode, so this spec leaves the height free.
     */
    private static final int UNSPECIFIED = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

    /**
     * Each call builds a fresh view and ancestor, so no measured state carries from one case to
     * the next.
     */
    private static String measure(String flags, String heightRatio, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.ariv_flags, flags)
                        .addAttribute(R.attr.ariv_heightRatio, heightRatio)
                        .addAttribute(R.attr.ariv_parentViewId, "@id/recycler").build());
        // Intrinsic sizes of 200 by 100 give a 2:1 ratio: a width of 400 yields a height of 200,
        // and a height of 200 yields a width of 400.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured itself, so its only size is the 1000x400 set in these
        // layout params; a ratio of 0.5 of its 400 height gives the 200 cap in the third case.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 400));
        ancestor.addView(view);
        // Only the child is measured, and the specs passed in stand for what a parent would hand
        // it.
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void sizeFollowsTheDrawableWithinRoomAndCap() {
        // In a vertical scroller the height is free, so the width decides.
        assertEquals("400x200", measure("keepAspectRatio|fitInside", "1.0",
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), UNSPECIFIED));
        // At most 400 wide: the width taken is the one the height follows.
        assertEquals("400x200", measure("keepAspectRatio", "1.0",
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), UNSPECIFIED));
        // Half the ancestor's 400 high: the height is capped and the width follows it.
        assertEquals("400x200", measure("fitInside", "0.5",
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY)));
    }
}

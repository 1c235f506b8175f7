package com.bradator.rayvannynyimbompya;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build. It shows no ads: the ad
 * container is hidden so it takes no room.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void refreshAds() {
    }
}

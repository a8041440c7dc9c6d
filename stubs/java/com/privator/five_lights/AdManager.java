package com.privator.five_lights;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad. The screens call it where the ad service would
 * fill their ad container (R.id.contentAdLayout), which stays empty.
 */
public final class AdManager {
    private AdManager() {
    }

    /**
     * Would load an ad into container; shows none and leaves container untouched.
     */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /**
     * Would refresh the ads when a screen comes back; does nothing.
     */
    public static void resume() {
    }
}

// Stand-in for the app's ad services: the app has no ad network, so no content ad comes and
// no interstitial provider is ever ready.
package com.RalriVia;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdSupport {
    /**
     * Order matters: among enabled, ready providers of equal priority, preload keeps the one
     * listed first.
     */
    private static final InterstitialHelperBase[] INTERSTITIAL_HELPERS = {
            new AppBrainInterstitialHelper(), new NoOpInterstitialHelper()};

    /**
     * The provider chosen by preload, or null when none is enabled and ready.
     */
    static InterstitialHelperBase interstitialHelper;

    static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
        // No content ad comes, so its layout takes no room.
        if (contentAdLayout != null) {
            contentAdLayout.setVisibility(View.GONE);
        }
    }

    static void preload() {
        // Cleared first, so a provider picked by an earlier call that is no longer enabled or
        // ready is dropped.
        interstitialHelper = null;
        for (InterstitialHelperBase helper : INTERSTITIAL_HELPERS) {
            if (helper.isEnabled() && helper.isReady() && (interstitialHelper == null
                    || helper.getPriority() > interstitialHelper.getPriority())) {
                interstitialHelper = helper;
            }
        }
    }
}

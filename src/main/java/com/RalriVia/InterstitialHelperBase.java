package com.RalriVia;

import android.app.Activity;

/**
 * An interstitial ad provider; AdSupport.preload takes the enabled, ready one of the highest
 * priority.
 */
public abstract class InterstitialHelperBase {
    public String getProviderName() {
        return getClass().getSimpleName();
    }

    protected abstract boolean canShowAd(Activity activity);

    /**
     * Higher wins in AdSupport.preload; on equal priority the provider listed first is kept.
     */
    protected abstract int getPriority();

    protected abstract boolean isReady();

    protected abstract boolean tryShowAd(Activity activity);

    protected abstract boolean isEnabled();

    protected abstract void release();
}

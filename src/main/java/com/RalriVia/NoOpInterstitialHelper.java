/*
 * Interstitial provider that answers false to every enablement, readiness and display query and
 * frees nothing on release, so no ad is shown through it.
 */
package com.RalriVia;

import android.app.Activity;

/**
 * No OP.
 */
public final class NoOpInterstitialHelper extends InterstitialHelperBase {

  @Override
  protected boolean canShowAd(Activity activity) {
    return false;
  }

  @Override
  protected int getPriority() {
    // Same default priority as the appbrain helper.
    return AdConstants.DEFAULT_PRIORITY;
  }

  @Override
  protected boolean isEnabled() {
    return false;
  }

  @Override
  protected boolean isReady() {
    return false;
  }

  @Override
  protected void release() {
  }

  @Override
  protected boolean tryShowAd(Activity activity) {
    return false;
  }

}

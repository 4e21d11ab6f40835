/*
 * Interstitial provider registered under the name appbrain. Every enablement, readiness and
 * display check returns false, and release has nothing to free, so it never reports an ad as
 * shown.
 */
package com.RalriVia;

import android.app.Activity;

/**
 * AppBrain Interstitial Helper.
 * 
 * DISABLED CLASS.
 */
public final class AppBrainInterstitialHelper extends InterstitialHelperBase {

  @Override
  public String getProviderName() {
    return "appbrain";
  }

  @Override
  protected boolean canShowAd(Activity activity) {
    return false;
  }

  @Override
  protected int getPriority() {
    // Uses the shared default priority constant.
    return AdConstants.DEFAULT_PRIORITY;
  }

  @Override
  protected boolean isReady() {
    return false;
  }

  @Override
  protected boolean tryShowAd(Activity activity) {
    return false;
  }

  @Override
  protected boolean isEnabled() {
    return false;
  }

  @Override
  protected void release() {
  }

}

/*
 * Puts the banner into an ad container and gates the interstitial behind its provider's isEnabled.
 * Both providers are fixed at class load, and every caller shares them.
 */
package com.mivorio.dev137436.app255810;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Places the app's ads. Both providers are disabled, so the ad container stays empty at zero
 * height and no interstitial is shown.
 */
final class ActivityTracker {

  private static final AdProvider banner = new DisabledAdBanner();
  private static final AdProvider interstitial = new DisabledAdInterstitial();

  static void loadAd(Activity activity, LinearLayout adLayout) {
    if (adLayout == null) {
      return;
    }
    // False means no ad view was attached. The container is then emptied and sized to the banner's
    // height, and a null LayoutParams leaves the size alone.
    if (!banner.loadAd(activity, adLayout, banner.getAdHeight())) {
      adLayout.removeAllViews();
      ViewGroup.LayoutParams params = adLayout.getLayoutParams();
      if (params != null) {
        params.height = banner.getAdHeight();
        adLayout.setLayoutParams(params);
      }
    }
  }

  /** A restart is where an interstitial would be shown. */
  static void onActivityRestart() {
    if (interstitial.isEnabled()) {
      // No activity or container is passed, so an enabled interstitial must not need them.
      interstitial.loadAd(null, null, 0);
    }
  }
}

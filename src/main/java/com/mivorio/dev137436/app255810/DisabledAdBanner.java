/*
 * An AdProvider that never shows anything: loading and attaching return false, it reports itself
 * disabled, and it gives zero ad height.
 */
package com.mivorio.dev137436.app255810;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class DisabledAdBanner extends AdProvider {

  @Override
  public boolean loadAd(Activity activity, ViewGroup adContainer, int defaultAdHeight) {
    // Returns false without touching adContainer.
    return false;
  }

  @Override
  protected boolean attachAdView(Activity activity, View adView) {
    return false;
  }

  @Override
  protected boolean isEnabled() {
    return false;
  }

  @Override
  protected int getAdHeight() {
    return 0;
  }
}

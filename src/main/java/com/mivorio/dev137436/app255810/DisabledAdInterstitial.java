/*
 * An AdProvider whose methods all refuse: loadAd and attachAdView return false, isEnabled is
 * false, and the reported height is zero.
 */
package com.mivorio.dev137436.app255810;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class DisabledAdInterstitial extends AdProvider {

  @Override
  public boolean loadAd(Activity activity, ViewGroup adContainer, int defaultAdHeight) {
    // Ignores activity, adContainer and defaultAdHeight entirely.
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

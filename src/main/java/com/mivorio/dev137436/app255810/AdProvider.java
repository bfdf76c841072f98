/*
 * Abstract contract the ad placement code calls: loadAd fills a container, and isEnabled and
 * getAdHeight let callers decide whether ads run and how tall the container is.
 */
package com.mivorio.dev137436.app255810;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's ad providers. loadAd returns true only when an ad view was attached.
 */
public abstract class AdProvider {

  public abstract boolean loadAd(Activity activity, ViewGroup adContainer, int defaultAdHeight);

  protected abstract boolean attachAdView(Activity activity, View adView);

  protected abstract boolean isEnabled();

  protected abstract int getAdHeight();
}

/*
 * Reads colours and resources from themes and adjusts an accent colour so that it can be read on
 * white.
 */
package com.mivorio.dev137436.app255810;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from themes.
 */
final class ThemeUtils {

  /** Returns the resource an attribute of the context's theme points at, or 0. */
  static int resolveThemeAttribute(Context context, int attr) {
    TypedValue value = new TypedValue();
    // resolveRefs is true, so references are followed to the final value; a resourceId of 0 means
    // no resource, either because the attribute is unset or because its value is not a resource.
    if (context.getTheme().resolveAttribute(attr, value, true)) {
      return value.resourceId;
    }
    return 0;
  }

  static Resources.Theme obtainTheme(Context context, int themeResId) {
    // Builds a new theme from the app's resources rather than changing the context's own theme;
    // force lets the style replace values already there.
    Resources.Theme theme = context.getResources().newTheme();
    theme.applyStyle(themeResId, true);
    return theme;
  }

  /** The theme's colorAccent, or -1 when it sets none. */
  static int getAccentColor(Resources.Theme theme) {
    TypedArray a = theme.obtainStyledAttributes(new int[] {android.support.v7.appcompat.R.attr.colorAccent});
    try {
      return a.getColor(0, -1);
    } finally {
      a.recycle();
    }
  }

  /**
   * Returns color darkened until it reads on white: a colour lighter than mid grey is scaled down
   * to 60 percent of each channel.
   */
  static int getAccentColorOnWhite(Resources.Theme theme, int color) {
    // Weighted brightness from 0 to 1: white gives 1.0 and mid grey (128,128,128) gives about
    // 0.502.
    double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    if (luminance <= 0.5) {
      return color;
    }
    // Alpha is kept and each channel is truncated after scaling: white becomes (153,153,153) and
    // mid grey becomes (76,76,76), while black is returned unchanged.
    return Color.argb(Color.alpha(color), (int) (Color.red(color) * 0.6), (int) (Color.green(color) * 0.6),
        (int) (Color.blue(color) * 0.6));
  }
}

package com.mivorio.dev137436.app255810;

import android.graphics.BitmapFactory;

public final class SampleSizeCalculator {

  static int maxWidth;
  static int maxHeight;

  /**
   * Returns the power of two to use as inSampleSize; a 4000x3000 image with 1024x1024 requested
   * gives 4, decoding to 1000x750.
   */
  static int calculateInSampleSize(BitmapFactory.Options options,
      int reqWidth, int reqHeight) {
    // Raw height and width of image
    final int h = options.outHeight;
    final int w = options.outWidth;
    // a limit that is not set falls back to 2048
    int widthLimit = maxWidth > 0 ? maxWidth : 2048;
    int heightLimit = maxHeight > 0 ? maxHeight : 2048;

    // A limit below 1024 replaces the requested size.
    if (1024 > widthLimit) {
      reqWidth = widthLimit;
    }
    int inSampleSize = 1;
    if (1024 > heightLimit) {
      reqHeight = heightLimit;
    }

    // Calculate the smallest inSampleSize value that is a power of 2 and brings both
    // height and width within the requested height and width.
    while ((h / inSampleSize) > reqHeight
        || (w / inSampleSize) > reqWidth) {
      inSampleSize *= 2;
    }

    return inSampleSize;
  }

}

/*
 * Tests three unrelated pieces: the decode format Glide gets from the app's configuration, the
 * scrim the main layout draws over window insets, and the sample size picked for a large bitmap.
 */
package com.mivorio.dev137436.app255810;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FirstCommitPartsTest {

  @Test
  public void glideRunsTheManifestsModule() {
    // Building Glide here applies the app's configuration, so its decode format can be read back.
    Glide glide = Glide.get(RuntimeEnvironment.getApplication());
    // Glide's own default is PREFER_RGB_565; GlideConfiguration.applyOptions asks for ARGB_8888.
    assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void mainLayoutDrawsItsScrimInTheInsets() {
    View layout = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.audio_main, null);
    // A 20-pixel top inset and a 30-pixel bottom inset.
    layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setSystemWindowInsets(Insets.of(0, 20, 0, 30)).build());
    layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
    // With a height of 200, the bottom inset covers rows 170 to 199 and the top inset rows 0 to
    // 19.
    layout.layout(0, 0, 100, 200);
    Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
    layout.draw(new Canvas(bitmap));
    int scrim = RuntimeEnvironment.getApplication().getColor(R.color.scrim);
    // Row 19 is the last row of the top inset; row 20, the first content row, is fully
    // transparent.
    assertEquals(scrim, bitmap.getPixel(50, 19));
    assertEquals(0, bitmap.getPixel(50, 20));
    // Row 169 is the last content row and row 170 the first row of the bottom inset.
    assertEquals(0, bitmap.getPixel(50, 169));
    assertEquals(scrim, bitmap.getPixel(50, 170));
  }

  @Test
  public void sampleSizeIsThePowerOfTwoThatFitsTheRequest() {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.outWidth = 4000;
    options.outHeight = 3000;
    // With factor 4, a 4000x3000 image decodes to 1000x750, within 1024x1024. Factor 2 would give
    // 2000x1500.
    assertEquals(4, SampleSizeCalculator.calculateInSampleSize(options, 1024, 1024));
  }
}

/*
 * Runs Radio28110 as a scripted demo rather than a test. main runs this class through JUnitCore
 * and exits with 0 or 1. The single test builds the activity and waits for rows. It then performs
 * each comma-separated step from the steps system property, lets the app run for 1.5 s of real
 * time, and prints the screen. show walks the view tree through texts and prints the title, every
 * row, the now-playing line, the visible controls, the ad area and any open dialog or toast. At
 * the end the decor view is drawn into a PNG.
 */
package com.mivorio.dev137436.app255810;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start example, not a test: launches Radio28110 under Robolectric, runs the steps given in
 * the "steps" property (see the README), prints what the screen shows after each, and writes a
 * screenshot of the window to target/radio28110.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRadio {
  /**
   * These are the controls show checks, in printing order; only the ones visible at that moment
   * are named.
   */
  private static final int[] CONTROLS = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next,
      R.id.indicator_repeat};

  public static void main(String[] args) {
    // Running the class this way gives it the Robolectric runner from a plain main. Each failure's
    // trace is printed, and the exit code is 0 only when everything passed.
    Result result = JUnitCore.runClasses(StartRadio.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    AppHost host = new AppHost();
    ActivityController<Radio28110> controller = Robolectric.buildActivity(Radio28110.class).setup();
    // This waits for at least one row, not just an adapter, so the first print already lists the
    // stations.
    host.pumpUntil(() -> rows(controller.get()) > 0, 10000);
    show(controller.get(), "start");
    // An unset property gives an empty string, which splits into one empty step that is skipped,
    // so only the start state is printed. Example: -Dsteps=tap:0,info:1,menu:about,shuffle.
    for (String step : System.getProperty("steps", "").split(",")) {
      if (step.trim().isEmpty()) {
        continue;
      }
      // The activity is fetched again on every step because recreate replaces it.
      Radio28110 activity = controller.get();
      // The split stops at the first colon, so tap:1 gives the verb tap and the index 1. A step
      // without a colon has only parts[0].
      String[] parts = step.trim().split(":", 2);
      switch (parts[0]) {
        case "tap":
          row(activity, Integer.parseInt(parts[1])).performClick();
          break;
        case "info":
          // This repeats what the tests do: a long click, then a context item with group 6 whose
          // id is the row index.
          row(activity, Integer.parseInt(parts[1])).performLongClick();
          RoboMenuItem item = new RoboMenuItem(Integer.parseInt(parts[1]));
          item.setGroupId(6);
          activity.onContextItemSelected(item);
          break;
        case "menu":
          // The argument is an id resource name, so menu:about clicks R.id.about.
          shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(parts[1], "id", activity.getPackageName()));
          break;
        case "recreate":
          controller.recreate();
          break;
        default:
          // Any other step is taken as a view id name, with shuffle and repeat mapped to
          // indicator_shuffle and indicator_repeat. For example, play clicks R.id.play.
          String id = parts[0].equals("shuffle") || parts[0].equals("repeat") ? "indicator_" + parts[0] : parts[0];
          activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
      }
      // Lets the stations answer and the app settle, its clock running with the real one.
      long end = System.currentTimeMillis() + 1500;
      while (System.currentTimeMillis() < end) {
        Thread.sleep(50);
        // 1500 ms in 50 ms rounds gives about 30 rounds. Each round sleeps and then advances the
        // host by the same 50 ms.
        host.advance(50);
      }
      show(controller.get(), step);
    }
    View window = controller.get().getWindow().getDecorView();
    // The decor view has a size here only because setup laid out the window. NATIVE graphics mode
    // makes draw produce real pixels.
    Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    // The path is relative to the working directory, so a target folder must exist there for the
    // stream to open.
    File png = new File("target/radio28110.png");
    try (OutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screenshot: " + png.getAbsolutePath());
  }

  private static int rows(Radio28110 activity) {
    RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
    // This gives zero until the adapter is set, which lets pumpUntil poll it before the list
    // exists.
    return adapter != null ? adapter.getItemCount() : 0;
  }

  private static View row(Radio28110 activity, int index) {
    // findViewHolderForAdapterPosition finds only rows that have a bound view holder. A row
    // outside the laid-out area gives null.
    return activity.recyclerView.findViewHolderForAdapterPosition(index).itemView;
  }

  private static void show(Radio28110 activity, String step) {
    System.out.println("== " + step);
    System.out.println("title: " + activity.getSupportActionBar().getTitle());
    for (int i = 0; i < rows(activity); i++) {
      System.out.println("row " + i + ": " + texts(row(activity, i)));
    }
    System.out.println("now playing: " + texts(activity.findViewById(R.id.track_title)) + " | time: "
        + texts(activity.findViewById(R.id.time_current))
        + (activity.findViewById(R.id.time_current).getVisibility() == View.VISIBLE ? "" : " (hidden)"));
    StringBuilder controls = new StringBuilder("controls shown:");
    for (int id : CONTROLS) {
      if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
        controls.append(' ').append(activity.getResources().getResourceEntryName(id));
      }
    }
    System.out.println(controls);
    View ads = activity.findViewById(R.id.contentAdLayout);
    System.out.println("ad area: " + ((ViewGroup) ads).getChildCount() + " views, " + ads.getHeight() + " px high");
    Dialog dialog = ShadowDialog.getLatestDialog();
    // getLatestDialog keeps returning a dialog after it closes, so isShowing leaves out old ones.
    if (dialog != null && dialog.isShowing()) {
      System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
    }
    // Once any toast has been shown, the latest one is printed after every step, so an old toast
    // repeats until a new one replaces it.
    if (ShadowToast.getTextOfLatestToast() != null) {
      System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
  }

  /**
   * Collects visible text depth first. A hidden view gives an empty string and a TextView gives
   * its text. A group gives the non-empty texts of its children joined by " / ", so a row with
   * title A and description B gives "A / B".
   */
  private static String texts(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return "";
    }
    if (view instanceof TextView) {
      return ((TextView) view).getText().toString();
    }
    StringBuilder b = new StringBuilder();
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        String text = texts(((ViewGroup) view).getChildAt(i));
        if (!text.isEmpty()) {
          b.append(b.length() > 0 ? " / " : "").append(text);
        }
      }
    }
    return b.toString();
  }
}

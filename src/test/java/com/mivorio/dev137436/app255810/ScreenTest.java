/*
 * Drives the parts of the Radio28110 screen around its list under Robolectric. A shared setup
 * builds the activity and waits for the list adapter. The tests then use the refresh menu item,
 * the toolbar title and its menu actions, the tint on the player controls, the empty ad area and
 * the toasts raised by the shuffle and repeat indicators. To tell whether refresh saved the
 * playlist again, the saved playlist file is read straight from app storage and its timestamp is
 * compared.
 */
package com.mivorio.dev137436.app255810;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screen around the list: toolbar, menus, theme colours, ads and refresh. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
  /**
   * A new host is made in start before each activity is built.
   */
  private AppHost host;
  private Radio28110 activity;

  @Before
  public void start() {
    host = new AppHost();
    ActivityController<Radio28110> controller = Robolectric.buildActivity(Radio28110.class).setup();
    activity = controller.get();
    // The refresh test reads the saved playlist right after this wait, so it expects the file to
    // exist by the time the adapter is set.
    host.pumpUntil(() -> activity.recyclerView.getAdapter() != null, 5000);
  }

  @Test
  public void refreshExpandsThePlaylistAgainWithItsSpinner() throws Exception {
    long before = savedTimestamp();
    // Timestamps are in milliseconds, so a short sleep lets the rewritten timestamp be strictly
    // greater than the one read before.
    Thread.sleep(5);
    shadowOf(activity).clickMenuItem(R.id.refresh);
    // refreshItem is a private field of the activity and is read by reflection. The test treats
    // its expanded action view as the spinner, which must show at once and collapse when the
    // refresh is done.
    MenuItem refresh = ReflectionHelpers.getField(activity, "refreshItem");
    assertTrue(refresh.isActionViewExpanded());
    host.pumpUntil(() -> !refresh.isActionViewExpanded(), 5000);
    assertTrue(savedTimestamp() > before);
    // A refresh expands the bundled stations again, which gives three rows.
    assertEquals(3, activity.recyclerView.getAdapter().getItemCount());
  }

  @Test
  public void toolbarMenusAndNavigation() {
    ActionBar bar = activity.getSupportActionBar();
    assertEquals("Radio", bar.getTitle().toString());
    // The launcher has no parent screen, so there is no Up.
    assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

    shadowOf(activity).clickMenuItem(R.id.goto_current_track);
    // With nothing playing, this menu item only raises a toast.
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());

    shadowOf(activity).clickMenuItem(R.id.about);
    Dialog about = ShadowDialog.getLatestDialog();
    assertTrue(about.isShowing());
    TextView message = about.findViewById(android.R.id.message);
    assertTrue(message.getText().toString().contains("Mivorio Radio, version 1.0"));

    // Home is clicked even though Up is not shown, and the test expects the click to finish the
    // activity.
    shadowOf(activity).clickMenuItem(android.R.id.home);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void controlsTakeTheToolbarAccentAndNoAdShows() {
    int accent = activity.getResources().getColor(R.color.accent);
    // The play button must carry an SRC_IN colour filter in exactly the accent colour.
    assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN),
        ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
    LinearLayout ads = activity.findViewById(R.id.contentAdLayout);
    assertEquals(0, ads.getChildCount());
    // Having no child views and a height of zero means the ad area takes no space on the screen.
    assertEquals(0, ads.getLayoutParams().height);
  }

  @Test
  public void theShuffleIndicatorTogglesAndTheRepeatIndicatorCycles() {
    List<String> toasts = new ArrayList<>();
    // Starting from shuffle off and repeat off, two clicks toggle shuffle on and then off again.
    // Three clicks on repeat step it from off to the current song, then to all songs, then back to
    // off.
    for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_shuffle, R.id.indicator_repeat,
        R.id.indicator_repeat, R.id.indicator_repeat}) {
      activity.findViewById(id).performClick();
      // Only the latest toast is read after each click, so every click must raise its own toast.
      toasts.add(ShadowToast.getTextOfLatestToast());
    }
    assertEquals(Arrays.asList("Shuffle is on", "Shuffle is off", "Repeating current song", "Repeating all songs",
        "Repeat is off"), toasts);
  }

  /**
   * Reads the timestamp field of the saved playlist, which a refresh is expected to rewrite.
   */
  private long savedTimestamp() throws Exception {
    File saved = host.app.getFileStreamPath("Radio28110_playlist.json");
    return new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8")).getLong("timestamp");
  }
}

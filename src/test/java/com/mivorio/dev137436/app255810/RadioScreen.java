/*
 * Base for tests that drive the Radio28110 screen. launch starts one StationServer per title on
 * ports 18111 and up, builds an AppHost and the activity, waits for three rows and lays them out.
 * It also records every now-playing text broadcast. The tap, click, menu and trackInfo helpers act
 * like the user and then pump, so their effects are visible right away. After each test the
 * activity is taken down and the stations closed, even if the teardown throws.
 */
package com.mivorio.dev137436.app255810;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import stubs.StationServer;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/** The app's screen with the stand-in stations on the app's ports, for the tests that go through it. */
abstract class RadioScreen {
  /**
   * One entry per station; these are the ICY titles the station servers send.
   */
  static final String[] TITLES = {"Blue Lagoon - Sea Breeze", "Analog Drive - Neon Streets", null};

  /**
   * Closed in closeAppAndStations so the fixed ports are free for the next test.
   */
  private final List<Closeable> stations = new ArrayList<>();
  /** Every NOW_PLAYING_TEXT_CHANGED text the service sends. */
  final List<String> nowPlaying = new ArrayList<>();
  AppHost host;
  ActivityController<Radio28110> controller;
  Radio28110 activity;

  /** Starts a station on 18111 + i for each title (null: no ICY metadata), then the app. */
  void launch(String... titles) throws Exception {
    for (int i = 0; i < titles.length; i++) {
      stations.add(StationServer.start(18111 + i, titles[i]));
    }
    // Created before the activity so that the static state is reset and the binders are registered
    // when the app binds.
    host = new AppHost();
    controller = Robolectric.buildActivity(Radio28110.class).setup();
    activity = controller.get();
    // Waits for the adapter to show all three stations; the rows and helpers below assume three.
    host.pumpUntil(() -> activity.recyclerView.getAdapter() != null
        && activity.recyclerView.getAdapter().getItemCount() == 3, 5000);
    // Without a measure and layout, the RecyclerView has no child views for tap to find.
    activity.recyclerView.measure(0, 0);
    activity.recyclerView.layout(0, 0, 480, 800);
    IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app255810.broadcast.NOW_PLAYING_TEXT_CHANGED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Registered after setup, so texts broadcast during launch are not recorded.
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        nowPlaying.add(intent.getStringExtra("com.mivorio.dev137436.app255810.extra.NOW_PLAYING_TEXT"));
      }
    }, filter);
  }

  @After
  public void closeAppAndStations() throws Exception {
    try {
      if (controller != null) {
        controller.pause().stop().destroy();
      }
    } finally {
      for (Closeable station : stations) {
        station.close();
      }
    }
  }

  void tap(int row) {
    // The click reaches the adapter's row listener with that row's position.
    activity.recyclerView.getChildAt(row).performClick();
    host.pump();
  }

  void click(int id) {
    activity.findViewById(id).performClick();
    host.pump();
  }

  void menu(int id) {
    activity.onOptionsItemSelected(new RoboMenuItem(id));
    host.pump();
  }

  /** Long press on the row, then "Track info". */
  void trackInfo(int row) {
    // The item's id carries the row.
    RoboMenuItem item = new RoboMenuItem(row);
    item.setGroupId(6);
    activity.onContextItemSelected(item);
    host.pump();
  }

  String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  boolean shows(int id) {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  /** The item the service is playing, null while it plays nothing. */
  AudioItem playing() {
    AudioService service = host.service(AudioService.class);
    // null while the service is not playing, even if it still has a current item.
    return service.isPlaying() ? service.getCurrentItem() : null;
  }
}

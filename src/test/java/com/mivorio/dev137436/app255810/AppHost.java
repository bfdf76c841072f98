/*
 * Stands in for Android's process and service manager during Robolectric tests. The constructor
 * resets the static state that leaks between tests, then creates the bound services and registers
 * their binders before any test code runs. Each service class then has one shared instance in
 * services, used for both binding and starting. pump drains started intents into onStartCommand,
 * idles IntentService workers and the main looper, and repeats until a whole round finds nothing
 * to do. pumpUntil and advance build on pump, for real background threads and for virtual time
 * respectively.
 */
package com.mivorio.dev137436.app255810;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric: creates the app's services, delivers the
 * intents the app starts to them, hands the app the binders of the services it binds, and runs the
 * loopers and background work until the app is quiet.
 */
final class AppHost {
  /**
   * These ports match the ones RadioScreen starts its stations on: 18111, 18112 and 18113.
   */
  static final String[] STATION_URIS = {"http://localhost:18111/", "http://localhost:18112/", "http://localhost:18113/"};

  final Application app = RuntimeEnvironment.getApplication();
  /**
   * One instance per service class, created on first use, so a service that is both bound and
   * started is the same object.
   */
  private final Map<Class<?>, Service> services = new HashMap<>();
  /** Robolectric lists each bindService intent among the started ones; these only bind. */
  private final Intent[] bindOnly = {
      new Intent("com.mivorio.dev137436.app255810.audio.action.START", null, app, AudioService.class),
      new Intent(app, AudioCacheService.class)};
  /**
   * Compares by object identity, not filterEquals, so the same Intent object is delivered once,
   * yet two equal intents started separately are both delivered.
   */
  private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * Goes up by one for each delivered start; the first start gets id 1.
   */
  private int startId;

  AppHost() {
    // A fresh process: Robolectric keeps static state from one test to the next.
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    Radio28110_PlaylistManager.setCurrentPlaylist(null);
    // Binders must be registered before the app binds, otherwise Robolectric has no binder to hand
    // back.
    for (Intent intent : bindOnly) {
      bindable(intent);
    }
    bindable(new Intent("com.mivorio.dev137436.app255810.audio.action.PLAY", null, app, AudioService.class));
    // A device plays the stations' streams; Robolectric's player is told of them.
    for (String uri : STATION_URIS) {
      // Gives each station stream a one-hour duration and no preparation delay in Robolectric's
      // media player.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }
  }

  private void bindable(Intent intent) {
    Service service = service(intent.getComponent().getClassName());
    // onBind is called here, once per intent, on the shared instance created by service(String).
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
  }

  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> type) {
    return (T) service(type.getName());
  }

  private Service service(String className) {
    try {
      // A class name that is not a Service fails in asSubclass with ClassCastException. An unknown
      // name becomes IllegalStateException.
      Class<? extends Service> type = Class.forName(className).asSubclass(Service.class);
      Service service = services.get(type);
      if (service == null) {
        // create() runs onCreate before the service is stored and used.
        service = Robolectric.buildService(type).create().get();
        services.put(type, service);
      }
      return service;
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Runs the main looper, started services and their workers until nothing more happens now. */
  void pump() {
    boolean busy = true;
    while (busy) {
      // Runs main-looper work first, because it may start services or post work for the steps
      // below.
      shadowOf(Looper.getMainLooper()).idle();
      busy = false;
      Intent intent;
      // Every intent taken from the queue counts as activity, bind-only ones included, so the
      // outer loop runs at least once more.
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
        if (isStart(intent)) {
          service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
        }
        busy = true;
      }
      // Work posted to an IntentService's own looper does not run unless that looper is idled
      // here.
      for (Service service : services.values()) {
        if (service instanceof IntentService) {
          Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
          // A destroyed IntentService has quit its looper, which can no longer be idled.
          if (!ReflectionHelpers.<Boolean>getField(looper.getQueue(), "mQuitting") && !shadowOf(looper).isIdle()) {
            shadowOf(looper).idle();
            busy = true;
          }
        }
      }
      // Worker handlers may have posted back to the main looper, and that needs another round.
      busy |= !shadowOf(Looper.getMainLooper()).isIdle();
    }
  }

  /** A bind of PLAY comes with its start, as the same intent: it is delivered once. */
  private boolean isStart(Intent intent) {
    for (Intent bind : bindOnly) {
      if (bind.filterEquals(intent)) {
        return false;
      }
    }
    // Returns false when this exact object was already delivered, so a bind-and-start of the same
    // intent is not delivered twice.
    return delivered.add(intent);
  }

  /** Pumps until condition holds, letting background threads (network, tasks) run in between. */
  void pumpUntil(BooleanSupplier condition, long timeoutMillis) {
    // Wall-clock time, because the condition depends on real threads such as network downloads,
    // not on the looper's virtual clock.
    long end = System.currentTimeMillis() + timeoutMillis;
    pump();
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for the app");
      }
      try {
        // Gives background threads real time to progress between pumps.
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
      pump();
    }
  }

  /** Lets time pass on the main looper, as a device's clock would. */
  void advance(long millis) {
    // Moves the main looper's clock forward and runs the messages that fall due. pump then handles
    // whatever they started.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    pump();
  }
}

/*
 * Unit tests of Playlist's track moves with no Android runtime: the repeat modes at the last item,
 * manual next and previous wrapping, and a seeded shuffle that plays every item once. The tests
 * set fields directly to place the playlist in a state, then check the boolean each move returns
 * and the currentIndex it leaves.
 */
package com.mivorio.dev137436.app255810;

import static com.mivorio.dev137436.app255810.Playlist.TrackAdvance.AUTOMATIC;
import static com.mivorio.dev137436.app255810.Playlist.TrackAdvance.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class PlaylistTest {

  /**
   * Builds count stream items on ports 18111 + i and sets currentIndex directly, without playing
   * anything.
   */
  private static Playlist stations(int count, int current) {
    Playlist playlist = new Playlist();
    for (int i = 0; i < count; i++) {
      playlist.items.add(new AudioItem("http://localhost:" + (18111 + i) + "/", "Station " + i, "", AudioItem.TrackType.STREAM));
    }
    playlist.currentIndex = current;
    return playlist;
  }

  @Test
  public void atTheLastItemATrackEndFollowsTheRepeatModeAndNextWraps() {
    Playlist playlist = stations(3, 2);
    // With the default repeat mode, a track end at the last item returns false and leaves the
    // index at 2.
    assertFalse(playlist.moveToNext(AUTOMATIC));
    assertEquals(2, playlist.currentIndex);
    // A manual next wraps from 2 to 0, and previous wraps back from 0 to 2.
    assertTrue(playlist.moveToNext(MANUAL));
    assertEquals(0, playlist.currentIndex);
    assertTrue(playlist.moveToPrevious());
    assertEquals(2, playlist.currentIndex);

    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertTrue(playlist.moveToNext(AUTOMATIC));
    assertEquals(0, playlist.currentIndex);

    playlist.currentIndex = 2;
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // Repeat one replays index 2 on a track end, but a manual next still moves on to 0.
    assertTrue(playlist.moveToNext(AUTOMATIC));
    assertEquals(2, playlist.currentIndex);
    assertTrue(playlist.moveToNext(MANUAL));
    assertEquals(0, playlist.currentIndex);
  }

  @Test
  public void shufflePlaysEveryItemOnceThenRepeatOffStopsAndPreviousGoesBackInThatOrder() {
    // Index -1 means nothing is current yet, so the first move picks the first shuffled item.
    Playlist playlist = stations(6, -1);
    playlist.order = Playlist.PlaylistOrder.SHUFFLE;
    // A fixed seed keeps the shuffled order the same on every run.
    ReflectionHelpers.setStaticField(Playlist.class, "random", new Random(7));
    Set<Integer> played = new LinkedHashSet<>();
    // The loop ends when a track end at the end of the shuffled order returns false. Each index is
    // checked to appear only once.
    while (playlist.moveToNext(AUTOMATIC)) {
      assertTrue(played.add(playlist.currentIndex));
    }
    assertEquals(6, played.size());
    List<Integer> order = new ArrayList<>(played);
    assertNotEquals(Arrays.asList(0, 1, 2, 3, 4, 5), order);
    assertTrue(playlist.moveToPrevious());
    // Previous from the last shuffled item goes to the one before it in that order, order.get(4),
    // not to index 4.
    assertEquals(order.get(4), (Integer) playlist.currentIndex);
  }
}

/*
 * Holds an ordered list of audio items and walks it with moveToNext and moveToPrevious, either in
 * index order or in a cached shuffled order. PlaylistBuilder gathers items from assets or from
 * parallel arrays and stamps the result with the build time. PlaylistLoader writes a playlist's
 * id, title, folder, manager, timestamp, current index and items to a private JSON file and reads
 * them back. The loading constructor then copies the loader's fields into a new Playlist. One
 * Random, created lazily, is shared by every shuffle.
 */
package com.mivorio.dev137436.app255810;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with a current index, a play order and a repeat mode. Playlists
 * are told apart by id; the builder makes them and the loader saves and loads them as JSON.
 */
public class Playlist {

  public enum PlaylistType { AUTOMATIC }

  public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  /** MANUAL is a press of next; AUTOMATIC is a track that ended. */
  public enum TrackAdvance { MANUAL, AUTOMATIC }

  /**
   * Shared by all playlists and created on first need by initDefaults.
   */
  private static Random random;

  String id;
  String title;
  String folder;
  PlaylistType type = PlaylistType.AUTOMATIC;
  PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
  /** A permutation of the item indices, played in this order while shuffling. */
  List<Integer> shuffleOrder;
  RepeatMode repeatMode = RepeatMode.OFF;
  long timestamp;
  List<AudioItem> items = new ArrayList<>();
  String managerClassName;
  AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
  /**
   * -1 means no current item; isCurrentIndex and getItem treat it as such.
   */
  int currentIndex = -1;
  int position;

  Playlist() {
  }

  /**
   * Copies only what the loader reads: order, repeat mode, type and position keep their defaults.
   * The items list is the loader's own list, not a copy, and context is not used.
   */
  Playlist(PlaylistLoader loader, Context context) {
    id = loader.id;
    title = loader.title;
    folder = loader.folder;
    timestamp = loader.timestamp;
    items = loader.items;
    currentIndex = loader.currentIndex;
    managerClassName = loader.managerClassName;
  }

  /** The app's stations come from resource arrays, so its playlist is expanded from them. */
  static boolean isExpandable(Context context) {
    return context.getResources().getStringArray(R.array.Radio28110_track_files).length > 0;
  }

  static synchronized void initDefaults() {
    // Synchronized, so two threads that shuffle first at the same time still end up sharing one
    // Random.
    if (random == null) {
      random = new Random();
    }
  }

  int size() {
    return items.size();
  }

  boolean isSame(Playlist other) {
    // Identity is by id alone; two playlists with null ids count as the same.
    return other != null && ObjectUtils.equal(id, other.id);
  }

  boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  String getItemUri(int index) {
    AudioItem item = getItem(index);
    // Returns an empty string instead of null when the index is out of range.
    return item != null ? item.uri : "";
  }

  int getCurrentIndex() {
    return currentIndex;
  }

  void setCurrentIndex(int index) {
    currentIndex = index;
  }

  boolean isCurrentIndex(int index) {
    // Negative indices never count, so -1 is never current even when currentIndex is -1.
    return index >= 0 && index == currentIndex;
  }

  AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  /**
   * Moves to the item that follows in the play order. A track that ends repeats under ONE_TRACK,
   * and stops at the end of the order under OFF; a press of next always moves and wraps around.
   * Returns false when there is nothing to move to.
   */
  boolean moveToNext(TrackAdvance advance) {
    if (items.isEmpty()) {
      return false;
    }
    // A track that ends under ONE_TRACK keeps the index and reports true, so the caller replays
    // the same item; a manual next skips this step.
    if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
      return true;
    }
    List<Integer> playOrder = getPlayOrder();
    // The position in the play order, not the raw index, drives the step; with no current item,
    // indexOf gives -1 and next becomes 0, the first item in the order.
    int next = playOrder.indexOf(currentIndex) + 1;
    if (next >= playOrder.size()) {
      // Example: three items in order, current 2. A manual next wraps to 0, while an automatic
      // advance under OFF returns false and leaves current at 2.
      if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.OFF) {
        return false;
      }
      next = 0;
    }
    currentIndex = playOrder.get(next);
    return true;
  }

  /** Moves to the item before the current one in the play order, wrapping around to the last. */
  boolean moveToPrevious() {
    if (items.isEmpty()) {
      return false;
    }
    List<Integer> playOrder = getPlayOrder();
    // With no current item this is -2, which wraps to the last entry in the play order.
    int previous = playOrder.indexOf(currentIndex) - 1;
    if (previous < 0) {
      previous = playOrder.size() - 1;
    }
    currentIndex = playOrder.get(previous);
    return true;
  }

  private List<Integer> getPlayOrder() {
    int size = items.size();
    if (order == PlaylistOrder.SHUFFLE) {
      // The same shuffle is returned on later calls, so next and previous walk a stable order
      // until the size changes.
      if (shuffleOrder == null || shuffleOrder.size() != size) {
        initDefaults();
        List<Integer> indices = sequence(size);
        Collections.shuffle(indices, random);
        shuffleOrder = indices;
      }
      return shuffleOrder;
    }
    // Sequential order is rebuilt on every call as 0..size-1.
    return sequence(size);
  }

  private static List<Integer> sequence(int size) {
    List<Integer> indices = new ArrayList<>(size);
    for (int i = 0; i < size; i++) {
      indices.add(i);
    }
    return indices;
  }

  /**
   * Builds a playlist: from the assets under parentPath (fromContext) or from arrays of track
   * uris, titles, descriptions and types (addTracks). Expanding can be cancelled from another
   * thread.
   */
  static final class PlaylistBuilder {

    enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

    /**
     * Volatile so that cancel from another thread is seen by the loop in addTracks.
     */
    volatile ExpandState state = ExpandState.PENDING;
    String id;
    String title;
    String parentPath;
    String folder;
    PlaylistType type = PlaylistType.AUTOMATIC;
    PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    String managerClassName;
    int currentIndex = -1;
    int position;
    private final List<AudioItem> items = new ArrayList<>();

    PlaylistBuilder(Context context) {
      title = context.getString(R.string.Radio28110_activity_title);
    }

    PlaylistBuilder(String id, String title) {
      this.id = id;
      this.title = title;
    }

    /** Adds each asset under parentPath as an item; the folder is parentPath. */
    PlaylistBuilder fromContext(Context context) {
      // parentPath must be set before this call; it becomes both the asset directory listed and
      // the folder.
      folder = parentPath;
      try {
        String[] names = context.getAssets().list(parentPath);
        if (names != null) {
          for (String name : names) {
            int dot = name.lastIndexOf('.');
            // The title is the name without its last extension: "song.mp3" gives "song", while
            // ".hidden" keeps its full name, since a dot at 0 is not stripped.
            items.add(new AudioItem(name, dot > 0 ? name.substring(0, dot) : name, "", AudioItem.TrackType.ASSET));
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      return this;
    }

    /** Adds one item for each uri, with the title, description and type at the same index. */
    PlaylistBuilder addTracks(String[] uris, String[] titles, String[] descriptions, String[] types) {
      state = ExpandState.RUNNING;
      // Cancellation is checked between items, so a cancelled build keeps the items added so far.
      // titles, descriptions and types must be at least as long as uris. An unknown type name
      // makes valueOf throw IllegalArgumentException.
      for (int i = 0; i < uris.length && !isCancelled(); i++) {
        items.add(new AudioItem(uris[i], titles[i], descriptions[i],
            AudioItem.TrackType.valueOf(types[i])));
      }
      return this;
    }

    Playlist build() {
      // A cancelled state is left as it is; build still returns a playlist with whatever items
      // were gathered.
      if (!isCancelled()) {
        state = ExpandState.DONE;
      }
      Playlist playlist = new Playlist();
      // With no explicit id, the asset path stands in as the playlist's id.
      playlist.id = (id != null) ? id : parentPath;
      playlist.title = title;
      playlist.folder = folder;
      playlist.type = type;
      playlist.order = order;
      playlist.repeatMode = repeatMode;
      playlist.managerClassName = managerClassName;
      // A copy, so items added to the builder later do not change the built playlist.
      playlist.items = new ArrayList<>(items);
      playlist.currentIndex = currentIndex;
      playlist.position = position;
      playlist.timestamp = System.currentTimeMillis();
      return playlist;
    }

    void cancel() {
      state = ExpandState.CANCELLED;
    }

    boolean isCancelled() {
      return state == ExpandState.CANCELLED;
    }
  }

  /**
   * Saves a playlist as JSON in the app's files, with the time it was built, and loads it back.
   * A file that can't be parsed leaves the state FAILED.
   */
  static final class PlaylistLoader {

    enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /**
     * Volatile so a state set from another thread is seen by load.
     */
    volatile LoadState state = LoadState.PENDING;
    private Playlist playlist;
    String id;
    String title;
    String folder;
    String managerClassName;
    long timestamp;
    int currentIndex = -1;
    List<AudioItem> items = new ArrayList<>();

    PlaylistLoader() {
    }

    PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    boolean isCancelled() {
      return state == LoadState.CANCELLED;
    }

    void load(Context context, String fileName) throws IOException {
      state = LoadState.RUNNING;
      String text;
      // The whole file is buffered before decoding, so a multi-byte UTF-8 character split across
      // two reads stays intact.
      try (InputStream in = context.openFileInput(fileName)) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
          bytes.write(buffer, 0, n);
        }
        text = bytes.toString("UTF-8");
      }
      try {
        JSONObject json = new JSONObject(text);
        // Missing keys give null; save omits keys whose value is null, so a null field round-trips
        // as null.
        id = json.optString("id", null);
        title = json.optString("title", null);
        folder = json.optString("folder", null);
        managerClassName = json.optString("managerClassName", null);
        // The timestamp is required: without it getLong throws JSONException and the state becomes
        // FAILED.
        timestamp = json.getLong("timestamp");
        currentIndex = json.optInt("currentIndex", -1);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
          JSONObject item = array.getJSONObject(i);
          // An item needs uri and type; a type name that TrackType does not know throws
          // IllegalArgumentException, which also ends in FAILED.
          items.add(new AudioItem(item.getString("uri"), item.optString("title"),
              item.optString("description"), AudioItem.TrackType.valueOf(item.getString("type"))));
        }
        // A cancel that arrives during parsing survives, and is not overwritten by DONE.
        if (!isCancelled()) {
          state = LoadState.DONE;
        }
      } catch (JSONException | IllegalArgumentException e) {
        state = LoadState.FAILED;
      }
    }

    void save(Context context, String fileName) throws IOException {
      state = LoadState.RUNNING;
      try {
        JSONObject json = new JSONObject();
        json.put("id", playlist.id);
        json.put("title", playlist.title);
        json.put("folder", playlist.folder);
        json.put("managerClassName", playlist.managerClassName);
        json.put("timestamp", playlist.timestamp);
        json.put("currentIndex", playlist.currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : playlist.items) {
          array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
              .put("description", item.description).put("type", item.trackType.name()));
        }
        json.put("items", array);
        // MODE_PRIVATE replaces any earlier file of the same name.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
          out.write(json.toString().getBytes("UTF-8"));
        }
        state = LoadState.DONE;
      } catch (JSONException e) {
        state = LoadState.FAILED;
        // Parsing problems become FAILED plus an IOException, so callers deal with only one
        // exception type.
        throw new IOException(e);
      }
    }
  }
}

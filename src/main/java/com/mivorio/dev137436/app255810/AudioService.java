/*
 * Started service that owns one MediaPlayer at a time and walks a Playlist. Commands arrive
 * through onStartCommand as action strings. play builds a fresh player for an index and prepares
 * it asynchronously. onPrepared starts playback and, for live streams, launches a
 * StreamMetadataTask whose result becomes the now-playing text, and onCompletion advances by the
 * playlist's rules. setState mirrors every state change into the playlist and broadcasts it, and
 * the static instance lets the playlist manager's callbacks reach the running service.
 */
package com.mivorio.dev137436.app255810;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays a playlist's items with MediaPlayer. It takes its commands as intents (getPlayAction and
 * the other actions) and tells its state, the now-playing text, track changes and errors in local
 * broadcasts. For a live stream the now-playing text is the stream's title, or the item's title
 * when the stream has none.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, StreamMetadataTask.MetadataListener {

  /**
   * setState sends these as their names in STATE_CHANGED broadcasts, so renaming a constant
   * changes what receivers see.
   */
  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  private static final String ACTION = "com.mivorio.dev137436.app255810.audio.action.";
  private static final String BROADCAST = "com.mivorio.dev137436.app255810.broadcast.";
  private static final String EXTRA = "com.mivorio.dev137436.app255810.extra.";

  /** The running service, kept in step with the playlist manager's results. */
  private static volatile AudioService instance;

  /**
   * Set by any command that carries PLAYER_TYPE, and echoed in every state broadcast.
   */
  int playerType;
  private Playlist playlist;
  private MediaPlayer player;
  private PlaybackState state = PlaybackState.Stopped;
  private boolean stoppedByUser;
  private AudioItem currentItem;
  private String nowPlayingText = "";
  private StreamMetadataTask metadataTask;
  private LocalBroadcastManager broadcastManager;
  /**
   * Bound to the main looper, so the static playlist callbacks change fields on the same thread as
   * the lifecycle and command methods.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  static void onPlaylistLoaded(Playlist playlist) {
    keepInStep(playlist);
  }

  static void onPlaylistExpanded(Playlist playlist) {
    keepInStep(playlist);
  }

  /** A running service without a playlist takes the one the manager has. */
  private static void keepInStep(final Playlist newPlaylist) {
    // instance is read once, so the posted task works on the service seen now even if instance
    // changes before it runs.
    final AudioService service = instance;
    if (service != null) {
      service.handler.post(new Runnable() {
        @Override
        public void run() {
          // An empty playlist counts as absent; a playlist with items is never replaced here.
          if (service.playlist == null || service.playlist.size() == 0) {
            service.playlist = newPlaylist;
          }
        }
      });
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    instance = this;
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    // Cleared only if still this object, so an older service's destroy never clears a newer one.
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new WeakBinder around this service.
    return new WeakBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = (intent != null) ? intent.getAction() : null;
    if (action != null) {
      if (intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
      }
      if (action.equals(getPlayAction())) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        // A paused player resumes when the command has no index or names the current track; any
        // other case starts the track fresh. Example: TRACK_INDEX -1 while Paused resumes, and 3
        // while track 3 is Playing restarts it.
        if (state == PlaybackState.Paused && (index < 0 || playlist.isCurrentIndex(index))) {
          resume();
        } else {
          // A missing index (-1) plays track 0.
          play(Math.max(index, 0));
        }
      } else if (action.equals(getPauseAction())) {
        pause();
      } else if (action.equals(getStopAction())) {
        // The flag is set before stopping and stays set until setStoppedByUser changes it.
        stoppedByUser = true;
        stop();
      } else if (action.equals(getPreviousAction())) {
        if (playlist != null && playlist.moveToPrevious()) {
          play(playlist.getCurrentIndex());
        }
      } else if (action.equals(getNextAction())) {
        // Passes MANUAL, where onCompletion passes AUTOMATIC, so the playlist can tell a user's
        // skip from a track that ended.
        if (playlist != null && playlist.moveToNext(Playlist.TrackAdvance.MANUAL)) {
          play(playlist.getCurrentIndex());
        }
      }
    }
    // START_NOT_STICKY: a killed process does not bring the service back with a null intent.
    return START_NOT_STICKY;
  }

  String getPlayAction() {
    return ACTION + "PLAY";
  }

  String getPauseAction() {
    return ACTION + "PAUSE";
  }

  String getStopAction() {
    return ACTION + "STOP";
  }

  String getPreviousAction() {
    return ACTION + "PREVIOUS";
  }

  String getNextAction() {
    return ACTION + "NEXT";
  }

  Playlist getPlaylist() {
    return playlist;
  }

  void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  Playlist.PlaylistOrder getPlaylistOrder() {
    // Reports SEQUENTIAL when there is no playlist.
    return (playlist != null) ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
  }

  void setRepeatMode(Playlist.RepeatMode mode) {
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  void setStoppedByUser(boolean stoppedByUser) {
    this.stoppedByUser = stoppedByUser;
  }

  PlaybackState getPlaybackState() {
    return state;
  }

  boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  boolean isStreaming() {
    // True only while a STREAM item is actually playing; a stream that is paused or preparing
    // gives false.
    return isPlaying() && currentItem != null && currentItem.trackType.isLiveStream();
  }

  boolean hasCurrentTrack() {
    return currentItem != null;
  }

  AudioItem getCurrentItem() {
    return currentItem;
  }

  /** The now-playing text, or the current item's title before there is one. */
  String getTrackTitle() {
    if (nowPlayingText.length() > 0) {
      return nowPlayingText;
    }
    return (currentItem != null) ? currentItem.title : "";
  }

  /** The position in milliseconds, or -1 when nothing is playing or paused. */
  int getCurrentPosition() {
    if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
      return player.getCurrentPosition();
    }
    return -1;
  }

  /**
   * Acts only when a prepared player exists. In other states nothing seeks and no broadcast is
   * sent.
   */
  void restartPlayer() {
    if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
      player.seekTo(0);
      Intent intent = broadcastIntent("POSITION_CHANGED");
      intent.putExtra(EXTRA + "SEEK_POSITION", 0);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void play(int index) {
    if (playlist == null || !playlist.isValidIndex(index)) {
      return;
    }
    // The old player and metadata task go first, so at most one player exists and an old task
    // cannot report for the new track.
    releasePlayer();
    playlist.setCurrentIndex(index);
    currentItem = playlist.getItem(index);
    // Cleared so getTrackTitle falls back to the new item's title until stream info arrives.
    nowPlayingText = "";
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      if (currentItem.isAsset()) {
        // Asset uris are relative to the playlist's folder when it has one. For example, folder
        // "music" and uri "a.mp3" open "music/a.mp3".
        String path = (playlist.folder != null && playlist.folder.length() > 0)
            ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
        // The descriptor can close once setDataSource returns, because the player keeps its own
        // reference.
        try (AssetFileDescriptor fd = getAssets().openFd(path)) {
          player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
      } else {
        player.setDataSource(currentItem.uri);
      }
      // Preparing and TRACK_CHANGED go out before prepareAsync, so listeners learn of the new
      // track before onPrepared fires.
      setState(PlaybackState.Preparing);
      broadcastManager.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
      player.prepareAsync();
    } catch (Exception e) {
      // A failure to set the source or start preparing takes the same path as a player error:
      // stop, then an ERROR broadcast.
      onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    }
  }

  private void resume() {
    player.start();
    setState(PlaybackState.Playing);
  }

  private void pause() {
    if (state == PlaybackState.Playing) {
      player.pause();
      setState(PlaybackState.Paused);
    }
  }

  private void stop() {
    releasePlayer();
    setState(PlaybackState.Stopped);
  }

  /**
   * Skips whatever is already cleared, so it can run more than once.
   */
  private void releasePlayer() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    if (player != null) {
      player.release();
      player = null;
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // Starts playback as soon as preparation finishes; it does not wait for another command.
    mp.start();
    setState(PlaybackState.Playing);
    if (currentItem.trackType.isLiveStream()) {
      metadataTask = new StreamMetadataTask(this, 10000L);
      // Not on the serial executor: the read can take the task's whole timeout and would hold up
      // every other task of the app, the track info lookups among them.
      metadataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentItem.uri);
    }
  }

  /** A track that ended is followed by the next one in the playlist's order and repeat mode. */
  @Override
  public void onCompletion(MediaPlayer mp) {
    // moveToNext updates the current index that play then reads.
    if (playlist != null && playlist.moveToNext(Playlist.TrackAdvance.AUTOMATIC)) {
      play(playlist.getCurrentIndex());
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    // Returning true tells MediaPlayer the error is handled, so onCompletion does not also run.
    String title = (currentItem != null) ? currentItem.title : "";
    stop();
    Intent intent = broadcastIntent("ERROR");
    intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, title));
    broadcastManager.sendBroadcast(intent);
    return true;
  }

  @Override
  public void onStreamInfo(String streamTitle, String streamName) {
    // The task has finished, so the field is dropped instead of being cancelled later.
    metadataTask = null;
    if (currentItem != null) {
      // For example, an empty streamTitle shows the item's title. streamName is ignored.
      nowPlayingText = (streamTitle != null && streamTitle.length() > 0) ? streamTitle : currentItem.title;
      Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
      intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void setState(PlaybackState newState) {
    state = newState;
    // Also stored in the playlist, so whatever holds the playlist sees the same state.
    if (playlist != null) {
      playlist.state = newState;
    }
    Intent intent = broadcastIntent("STATE_CHANGED");
    intent.putExtra(EXTRA + "STATE", newState.name());
    intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
    broadcastManager.sendBroadcast(intent);
  }

  private Intent broadcastIntent(String name) {
    Intent intent = new Intent(BROADCAST + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }
}

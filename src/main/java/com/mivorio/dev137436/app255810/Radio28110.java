/*
 * Drives a radio station list: it binds to AudioService for playback and to AudioCacheService for
 * per-track cache state, and shows a Playlist in a RecyclerView through TrackListAdapter. The
 * playlist is either built directly in onCreate or loaded, expanded and saved in the background by
 * Radio28110_PlaylistManager, with playlists handed over through that manager's static
 * current-playlist slot. Results come back as local broadcasts that PlaylistManagerReceiver and
 * AudioServiceReceiver turn into list, title, button and progress updates. Services and receivers
 * are bound and registered in onStart and released in onStop, so the service fields may be null
 * between those points. Context menus and managed dialogs add track info lookups, downloads,
 * sharing and setting a station as a system sound behind storage and settings permissions.
 */
package com.mivorio.dev137436.app255810;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev137436.app255810.CacheItem.CacheState;
import com.mivorio.dev137436.app255810.Playlist.PlaylistOrder;
import com.mivorio.dev137436.app255810.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Radio activity that lists the stations of a playlist and controls
 * playback through the AudioService.
 */
public class Radio28110 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {

  private static boolean enabled = true;

  /**
   * One resolver is shared by every instance of this activity; isParentReachable asks it, under
   * the "material" key, whether the parent screen can be navigated to.
   */
  private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();

  /**
   * Position of this class inside the activity_000_classes array, looked up once in onCreate. It
   * stays -1 when the class is not listed, and it is passed to NavigationHelper.getTitleAt to
   * build the fallback share text.
   */
  int activityIndex = -1;
  /**
   * The three REQUEST_CODE_SET_* values are used both as runtime permission request codes and as
   * the switch keys that pick a RingtoneManager type. REQUEST_CODE_CHANGE_SETTINGS instead marks
   * the return from the system write-settings screen in onActivityResult, so it must not clash
   * with them.
   */
  private static final int REQUEST_CODE_SET_RINGTONE = 1;
  private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
  private static final int REQUEST_CODE_SET_ALARM = 3;
  private static final int REQUEST_CODE_CHANGE_SETTINGS = 50;

  /**
   * A sound request parked while a permission prompt or the settings screen is open, so the
   * asynchronous answer knows which track and sound type to use. -1 in both means nothing is
   * pending; they are reset after the sound is set, after a decline or cancel, and at the end of
   * onRequestPermissionsResult.
   */
  private int permissionRequestCode = -1;
  private int permissionTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences each time onStart runs.
   */
  private StreamMode playbackMode = StreamMode.STREAM;
  /**
   * One Toast is created lazily and reused by showToast, so a new message replaces the text of the
   * one on screen instead of queueing behind it.
   */
  private Toast toast = null;
  /**
   * Set by onToolbarSwatchReady and applied as the background of the music controls.
   */
  private int toolbarColor;

  // Default accent color from theme
  private int themeColor = -536870913;
  // Darker color appropriate if we need an accent color on white
  private int accentColor = -536870913;
  // Service bound flag
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;

  /**
   * Each flag gates one entry of the track context menu, and onContextItemSelected checks the same
   * flag again before acting, so clearing a flag disables both the entry and its action.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = false;
  /**
   * When true, onCreateOptionsMenu shows the toolbar share item as an always-visible action with
   * its icon; when false it removes the item.
   */
  private boolean shareMenuShown = false;

  /**
   * Visibility the blinker runnable applies on its next run; each run applies it and then flips
   * it, so successive runs alternate between shown and hidden.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it from
   * lookup callbacks run on the main thread where dialogs can be shown and removed.
   */
  private final Handler handler = new Handler();

  /**
   * Each receiver is non-null exactly while registered: onStart creates and registers it when the
   * field is null, and onStop unregisters it and sets the field back to null.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;

  private int lastRotation = -1;

  /**
   * Track taken from the AutoPlayTrack intent extra, -1 when absent. It is consumed by whichever
   * of onServiceConnected or updatePlaylistView first runs with both a playlist and a service, and
   * reset to -1 there so playback does not restart on a later reconnect.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * At most one sync task is kept: startCacheSync cancels the previous task before starting a new
   * one, and onStop cancels and drops it.
   */
  private CacheSyncTask cacheSyncTask;

  private View trackInfoView;
  /**
   * Contents and scroll offset of the track info dialog, held in fields so onPrepareDialog can
   * refill dialog 2 and so onSaveInstanceState can carry them across recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; non-null while dialog 3 has a lookup pending. It is set
   * before showDialog(3), saved as a parcelable, and cleared on success, error, cancel and
   * destroy, and onPrepareDialog reads null as a request that was already cancelled.
   */
  AudioItem gettingTrackInfo;
  private AudioCacheController trackInfoLoader;

  /**
   * Kept so the progress dialog's cancel handler and onDestroy can cancel the running lookup.
   */
  TrackInfoTask trackInfoTask;

  // Track URI compared against before a stream info lookup is started
  volatile String lastBadUrl;

  /**
   * True when the playlist comes from the manager's load, expand and save cycle instead of the
   * builder in onCreate; it is saved in the bundle and decides the work done in onRestart and
   * onStop.
   */
  private boolean playlistExpandable;
  /**
   * When true and no auto-play index is set, track 0 starts as soon as a playlist and the service
   * are both present; it is cleared once that check has run with both present.
   */
  private boolean playFirstPending;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private Playlist playlist;

  private AudioService audioService;
  private boolean cacheServiceBound;
  private boolean cacheServiceBindRequested;
  private AudioCacheService audioCacheService;

  private TextView timeView;
  private ImageButton playButton;
  private SeekBar seekBar;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView trackTitleView;
  private String statusText;

  private MenuItem refreshItem;
  /**
   * Remembers a spinner start requested before the refresh menu item existed; onCreateOptionsMenu
   * replays it, and onSaveInstanceState keeps it across recreation.
   */
  private boolean refreshSpinning;

  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
   * expandable and saved in the bundle.
   */
  private boolean needRefreshAction;

  /**
   * True while dialog 2 is meant to be on screen; its OK button and cancel clear it. onCreate
   * restores it and then skips the one-day age limit for the saved playlist.
   */
  boolean showingTrackInfo;

  /**
   * On connect the service instance comes from the WeakBinder's reference, the playback UI and a
   * paused blinker are restored, and this playlist is either given to a service that has none or
   * replaced by the service's own instance when isSame holds, so both sides share one object.
   * Pending auto-play or play-first requests are then carried out. Disconnect only clears the
   * bound flag.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

      audioService = (AudioService) ((WeakBinder) service).reference.get();
      serviceBound = true;

      // Make sure playback UI is displayed properly
      updatePlaybackUi();

      if (audioService != null && isPlaylistPlaying() &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinker();
      }

      // Check if the service is playing this playlist
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        // An empty or missing service playlist is taken over outright; a different non-empty one
        // is left untouched, so playback that belongs to another playlist keeps running.
        if (serviceList == null || serviceList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setStoppedByUser(false);
        }
        else if (playlist.isSame(serviceList)) {
          // Switching to the service's instance means index and state changes the service makes
          // are seen by this list and its adapter without copying.
          playlist = serviceList;
          audioService.playerType = 3;
          audioService.setStoppedByUser(false);
          // Update the contents of our playlist view
          TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(serviceList);
          }
        }

        // The explicit auto-play index wins over the play-first request, and both are cleared
        // afterwards so a later reconnect does not start playback again.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          playFirstPending = false;
        }
        else if (playFirstPending) {
          playTrack(0);
          playFirstPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag changes here; audioService keeps its last reference until onDestroy sets it
      // to null.
      serviceBound = false;
    }
  };

  /**
   * Once the cache service connects it is pointed at the shared audio_cache.dat file, and this
   * screen's own Radio28110_cache.dat is handed to AudioCacheLoader to be merged into it and
   * deleted.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

      audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
      cacheServiceBound = true;

      // Switch the cache service to the shared cache file, saving the one
      // that is currently loaded
      AudioCacheService cacheService = audioCacheService;
      String cacheFileName = "audio_cache.dat";
      boolean notFound = false;
      if (cacheFileName.length() > 0) {
        // With no cache map yet the shared file is simply loaded. With a map and a different
        // current file, an empty current name loads the shared file directly; otherwise the
        // current file is saved and closed first so its entries are written before the switch.
        // When the shared file is already current nothing changes.
        if (cacheService.cacheMap != null) {
          if (!cacheFileName.equals(cacheService.currentFileName)) {
            if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
              cacheService.loadCache(cacheFileName, true);
            }
            else {
              cacheService.save(cacheService.currentFileName);
              cacheService.closeCacheFile(cacheService.currentFileName);
              cacheService.loadCache(cacheFileName, false);
            }
          }
        }
        else {
          cacheService.loadCache(cacheFileName, false);
        }
      }

      // Merge this activity's own cache file into the shared one unless it
      // was already reported missing
      cacheService = audioCacheService;
      String mergeFileName = "Radio28110_cache.dat";
      if (mergeFileName.length() > 0) {
        // A stored notfound_Radio28110_cache.dat flag in the AudioCacheService preferences skips
        // the merge, and so does the merge file already being the loaded one; otherwise the loader
        // service is started with MERGE_AND_DELETE set.
        SharedPreferences prefs = cacheService.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
          notFound = prefs.getBoolean("notfound_" + mergeFileName, false);
        }
        if (!notFound && !mergeFileName.equals(cacheService.currentFileName)) {
          Intent intent = new Intent(cacheService, AudioCacheLoader.class);
          intent.putExtra("com.mivorio.dev137436.app255810.extra.FILENAME", mergeFileName);
          intent.putExtra("com.mivorio.dev137436.app255810.extra.MERGE_AND_DELETE", true);
          cacheService.startService(intent);
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      trackInfoLoader = null;
    }
  };

  // Toggles the time text while playback is paused
  private PlaybackBlinker blinker = new PlaybackBlinker(new Runnable() {
    @Override
    public void run() {
      if (timeView != null) {
        if (blinkVisible) {
          timeView.setVisibility(View.VISIBLE);
        }
        else {
          timeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Pulls the position from the service, shows it on the seek bar and time text, and reposts
   * itself after 1000 ms only while the service reports playing, so the loop ends on its own after
   * a pause or stop. A position of -1 shows 0:00, while the seek bar is still given -1.
   */
  private Runnable positionUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          // Call again in 1 second
          if (audioService.isPlaying()) {
            // Reposts on the seek bar when one is cached, otherwise on the time view that
            // setTimeText just looked up.
            seekBar.postDelayed(positionUpdater, 1000L);
          }
        }
        else {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          }
          else {
            setTimeText("0:00");
          }
          // Call again in 1 second
          if (audioService.isPlaying()) {
            timeView.postDelayed(positionUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * The title value, unless -1, becomes toolbarColor and the background of the music controls. The
   * subtitle value goes to applyThemeColor, where -1 means the toolbar theme's own accent.
   */
  @Override
  protected void onToolbarSwatchReady(int title, int subtitle) {

    if (title != -1) {

      toolbarColor = title;

      // Set background color on music controls
      LinearLayout musicControls = findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColor(subtitle);
  }

  /**
   * Sets up in a fixed order: inflate the controls stub, wire the buttons, prepare the list, find
   * this class's activity index, restore saved fields, read the auto-play extra, and then either
   * ask the manager for a playlist or build one directly. The RecyclerView and its layout manager
   * are created before any playlist arrives because updatePlaylistView and the receivers use them.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio28110_activity_title);

    // The radio_controls layout replaces the ViewStub; NO_ID leaves the inflated root with the id
    // declared in that layout. A null inflate result hides the stub.
    ViewStub vs = findViewById(R.id.music_controls);
    if (vs != null) {
      vs.setLayoutResource(R.layout.radio_controls);
      vs.setInflatedId(View.NO_ID);

      if (vs.inflate() == null) {
        vs.setVisibility(View.GONE);
      }
    }

    // Get button references so they can be shown/hidden
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton = findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = findViewById(R.id.recycler);
    // Fixed size lets RecyclerView skip measuring itself again when rows change, as row updates do
    // not change the list's own size.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Example: with package com.mivorio.dev137436.app255810 and an array entry Radio28110, the
    // built name equals getClass().getName() and activityIndex becomes that entry's position; the
    // loop stops at the first match.
    if (activityIndex == -1) {

      // Find the position of this activity in the activity list
      String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
      String thisClassName = getClass().getName();
      String packageName = getPackageName();
      for (int i = 0, len = classNames.length; i < len; ++i) {
        String className = packageName + "." + classNames[i];
        if (thisClassName.equals(className)) {
          activityIndex = i;
          break;
        }
      }
    }

    boolean restoringTrackInfo;
    // Reads back what onSaveInstanceState wrote, so the keys here must match the ones written
    // there exactly. A pending GettingTrackInfo counts as restoring track info even if the info
    // dialog was not yet on screen.
    if (savedInstanceState != null) {

      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfo != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString(
          "TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // A saved status line is put straight into the title view so the text survives recreation.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // Restore spinner state
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // Track to start playing
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    playFirstPending = false;

    // Load/expand the playlist only if the playlist manager isn't busy
    if (!Radio28110_PlaylistManager.isLoading(this)) {

      // Expandable playlists arrive later through PlaylistManagerReceiver, either as
      // PLAYLIST_LOADED or as PLAYLIST_NOT_LOADED followed by an expansion. While track info is
      // shown or being restored, loadPlaylist is passed 0 instead of one day.
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {

        // Flag to refresh menu in case it changed
        needRefreshAction = true;

        // Accept a saved playlist up to a day old unless track info is being restored
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else {
        // Non-expandable: the playlist is built synchronously from the radio_playlist_0 path and
        // shown at once. In a fresh onCreate neither playlist nor audioService is set yet, so
        // getPlaylistMode yields SEQUENTIAL here.
        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        builder.parentPath = "Radio28110/radio_playlist_0";
        builder = builder.fromContext(this);
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.order = getPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.managerClassName = getClass().getName();
        playlist = builder.build();
        updatePlaylistView();
      }
    }
    else {
      // While the manager is busy its result will arrive as a broadcast. Only a fresh start
      // recomputes the flags, because a restored bundle already holds them, and an expansion in
      // progress shows the refresh spinner.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
      }
      if (Radio28110_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // Hardware volume controls adjust the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    ActivityTracker.loadAd(this, findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Use theme default
    applyThemeColor(-1);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio28110_activity_title);
  }

  /**
   * Event name for this activity type, e.g. "radio_event".
   */
  private static String getAnalyticsEventName() {
    StringBuilder buf = new StringBuilder();
    buf.append("Radio".toLowerCase());
    buf.append("_event");
    return buf.toString();
  }

  /**
   * Returns the same activity_000_classes array that onCreate searches for this class's index.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return parentResolver.isReachable(this, "material");
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog only
   * while it is showing; otherwise TrackInfoScrollY is not written and onCreate restores it as 0.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    if (gettingTrackInfo != null) {
      bundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }
    bundle.putString("LastBad7Html", lastBadUrl);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    // Save spinner state
    bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

    bundle.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Clears the task fields at once, then posts all dialog work to handler: remove the progress
   * dialog, fill the trackInfo fields and show dialog 2. Example: track title Jazz and song title
   * Blue give Jazz, two line separators, then Blue; the second block lists status, current and
   * unique listeners, peak, max and bitrate on separate lines.
   */
  private void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcastInfo) {

    // Reset task data
    trackInfoTask = null;
    gettingTrackInfo = null;

    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(3);

          // Use shoutcast info if available
          if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            StringBuilder b = new StringBuilder();
            String lineSep = System.getProperty("line.separator");

            // Append the stream's song title to the track title
            if (shoutcastInfo.getSongTitle().length() > 0) {
              b.append(track.title);
              b.append(lineSep);
              b.append(lineSep);
              b.append(shoutcastInfo.getSongTitle());
            }
            else {
              b.append(track.title);
            }
            trackInfoTitle = b.toString();
            b = new StringBuilder();
            // A status of 0 selects the offline text; any other value selects online.
            b.append(
                getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline));
            b.append(lineSep);
            b.append(getString(R.string.metadata_current_listeners,
                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
            b.append(lineSep);
            b.append(getString(R.string.metadata_peak_listeners,
                shoutcastInfo.peakListeners));
            b.append(lineSep);
            b.append(getString(R.string.metadata_max_listeners,
                shoutcastInfo.maxListeners));
            b.append(lineSep);
            b.append(getString(R.string.metadata_bitrate,
                shoutcastInfo.bitrate));
            trackInfoShoutcast = b.toString();
          }
          else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are blanked for every lookup, so onPrepareDialog hides those
          // three sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = track.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          differsFromLastBad(track.uri);
        }
      });
    }
  }

  /**
   * Dialog 3 is an indeterminate progress dialog for a running lookup, and dialog 2 is the info
   * dialog built around a freshly inflated audio_track_info view that onPrepareDialog fills. Other
   * ids go to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 3: {
        // Progress while track info is retrieved
        final ProgressDialog d = new ProgressDialog(this);
        dialog = d;
        d.setMessage(getString(R.string.getting_track_info));
        d.setIndeterminate(true);
        // Cancelling interrupts the task, clears the pending state and removes dialog 3, so the
        // next showDialog(3) creates it anew and its preparation starts a fresh lookup.
        d.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfo = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      case 2: {
        // Track info
        LayoutInflater inflater = LayoutInflater.from(this);
        // trackInfoView is replaced each time dialog 2 is created; onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll view.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            }).create();
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Runs before each showing of a managed dialog. For dialog 2 it fills the title and shows or
   * hides each optional section from the trackInfo fields; for dialog 3 it starts the lookup that
   * fits the track type.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {

        // Nothing is filled once the user has closed the dialog or before its view has been
        // inflated.
        if (!showingTrackInfo || trackInfoView == null) {
          break;
        }

        TextView title = trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
          // A null or empty title falls back to the track_has_no_title text.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            title.setText(trackInfoTitle);
          }
          else {
            title.setText(getString(R.string.track_has_no_title));
          }
        }

        // Artist is optional
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artist = trackInfoView.findViewById(R.id.artist_text);
        // Heading, divider line and text of a section are shown or hidden together, and an empty
        // string hides them just like null.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artist != null) {
            artist.setText(trackInfoArtist);
            artist.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artist != null) {
            artist.setVisibility(View.GONE);
          }
        }

        // Album is optional
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView album = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (album != null) {
            album.setText(trackInfoAlbum);
            album.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (album != null) {
            album.setVisibility(View.GONE);
          }
        }

        // Year is optional
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView year = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (year != null) {
            year.setText(trackInfoYear);
            year.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (year != null) {
            year.setVisibility(View.GONE);
          }
        }

        // Shoutcast is optional
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null) {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
        }

        // Description is optional
        View descrHeading = trackInfoView.findViewById(R.id.description_heading);
        View descrLine = trackInfoView.findViewById(R.id.description_line);
        TextView descr = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descrHeading != null) {
            descrHeading.setVisibility(View.VISIBLE);
          }
          if (descrLine != null) {
            descrLine.setVisibility(View.VISIBLE);
          }
          if (descr != null) {
            descr.setText(trackInfoDescription);
            descr.setVisibility(View.VISIBLE);
            // The saved offset is applied in a posted runnable so it runs after layout has given
            // the text its height; scrolling before that would stop at the shorter content.
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Restore scroll position
              scrollView.post(new Runnable() {
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descrHeading != null) {
            descrHeading.setVisibility(View.GONE);
          }
          if (descrLine != null) {
            descrLine.setVisibility(View.GONE);
          }
          if (descr != null) {
            descr.setVisibility(View.GONE);
          }
        }
        break;
      }
    case 3: {

      if (gettingTrackInfo == null) {
        // Request is already cancelled
        if (handler != null) {
          // Posted so the removal runs after this preparation has returned.
          handler.post(new Runnable() {
            public void run() {
              removeDialog(3);
            }
          });
        }
        break;
      }

      final AudioItem track = gettingTrackInfo;
      // Success goes through showTrackInfo. An error clears the pending state and, on handler,
      // removes the progress dialog and toasts errorStringFormat filled with the track title
      // through String.format.
      final TrackInfoListener listener = new TrackInfoListener() {

        @Override
        public void onGetTrackInfo(ShoutcastInfo info) {
          showTrackInfo(track, info);
        }

        @Override
        public void onGetTrackInfoError(final String errorStringFormat) {

          trackInfoTask = null;
          gettingTrackInfo = null;
          if (handler != null) {
            handler.post(new Runnable() {
              public void run() {
                removeDialog(3);

                String error = String.format(errorStringFormat, track.title);
                showToast(error);
              }
            });
          }
        }
      };

      // Live streams are looked up only when the URI differs from lastBadUrl; a null or matching
      // URI shows the dialog right away with empty stream info.
      if (track.trackType.isLiveStream()) {
        if (differsFromLastBad(track.uri)) {

          gettingTrackInfo = track;

          // Execute task to get the stream's info
          StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
          trackInfoTask = task;
          task.execute(track.uri);
        }
        else {
          showTrackInfo(track, ShoutcastInfo.empty());
        }
      }
      else {

        gettingTrackInfo = track;

        // Asset tracks are opened from the app's assets, prefixed by the playlist folder when it
        // is set and not empty. Example: folder stations and uri one.mp3 open stations/one.mp3.
        if (track.isAsset()) {
          AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
          trackInfoTask = task;
          try {

            String uri = track.uri;
            String parentPath = playlist.folder;
            if (parentPath != null && !"".equals(parentPath)) {
              uri = parentPath + "/" + uri;
            }

            task.execute(getAssets().openFd(uri));
          }
          catch (IOException e) {
            e.printStackTrace();

            trackInfoTask = null;
            gettingTrackInfo = null;
            if (handler != null) {
              handler.post(new Runnable() {
                public void run() {
                  removeDialog(3);
                }
              });
            }
          }
        }
        else {
          // All other tracks are looked up from their URI string.
          UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
          trackInfoTask = task;
          task.execute(track.uri);
        }
      }
      break;
    }
    }
  }

  /**
   * Builds the long-press menu for one track: each entry's item id carries the track index and its
   * group id the action, which onContextItemSelected decodes. Track info is offered only when the
   * item exists, and the ringtone entry also needs a phone radio.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {

    if (playlist != null && playlist.isValidIndex(trackIndex)) {

      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, trackIndex, 0,
            R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed && hasCellularRadio()) {
        menu.add(1, trackIndex, 0,
            R.string.audio_context_menu_ringtone);
      }

      if (notificationAllowed) {
        menu.add(2, trackIndex, 0,
            R.string.audio_context_menu_notification_sound);
      }

      if (alarmAllowed) {
        menu.add(3, trackIndex, 0,
            R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed) {
        menu.add(4, trackIndex, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    // The item ID is the track index, the group ID is the action
    int trackIndex = item.getItemId();
    // An item id of -1 is not a track, so it goes to the superclass, as do unknown groups; every
    // handled group returns true.
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }

    int menuItemId = item.getGroupId();
    switch (menuItemId) {

      // Stores the track and shows dialog 3, whose onPrepareDialog starts the lookup.
      case 6: {
        // Track info
        if (playlist != null) {
          AudioItem trackInfoItem = playlist.getItem(trackIndex);
          if (trackInfoItem != null) {
            gettingTrackInfo = trackInfoItem;
            showDialog(3);
          }
        }
        break;
      }
      // Setting a system sound first needs permission to change system settings; without it the
      // settings screen is offered and the request resumes from onActivityResult.
      case 1: {
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            setSoundWithPermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
          } else {
            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
          }
        }
        break;
      }
      case 2: {
        if (notificationAllowed) {
          if (canWriteSettings()) {
            setSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
          } else {
            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
          }
        }
        break;
      }
      case 3: {
        if (alarmAllowed) {
          if (canWriteSettings()) {
            setSoundWithPermission(REQUEST_CODE_SET_ALARM, trackIndex);
          } else {
            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, trackIndex);
          }
        }
        break;
      }
      // Share text comes from getNowPlayingText; when that is empty, a listening_to line with this
      // screen's navigation title is used. A missing playlist or item shows a toast and no share
      // is started.
      case 4: {
        if (shareAllowed) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              String nowPlayingText = getNowPlayingText(audioItem);
              if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to,
                    NavigationHelper.getTitleAt(this, activityIndex));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      }
      case 11: {
        // Download, then play when done
        if (playlist == null) {
          break;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null || !audioItem.isDownloadable() || audioItem.trackType.isLiveStream()) {
          // Live stream, can't download
          break;
        }

        // The PLAY intent is wrapped in a PendingIntent so the cache service can start this track,
        // playlist id and title when the download ends; it also carries a PendingIntent that
        // reloads Radio28110_playlist.json through the manager. Each gets its own request code
        // from RequestCodes.next(), so the two PendingIntents stay distinct.
        int requestCode = RequestCodes.next();
        Playlist currentPlaylist = playlist;
        String title = audioItem.title;
        Intent playIntent = new Intent("com.mivorio.dev137436.app255810.audio.action.PLAY",
            null, this, AudioService.class);
        playIntent.putExtra("com.mivorio.dev137436.app255810.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev137436.app255810.extra.PLAYER_TYPE", 3);
        if (currentPlaylist != null) {
          playIntent.putExtra("com.mivorio.dev137436.app255810.extra.PLAYLIST_ID", currentPlaylist.id);
        }
        playIntent.putExtra("com.mivorio.dev137436.app255810.extra.PLAYLIST_MANAGER_PREFIX",
            Radio28110_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
          playIntent.putExtra("com.mivorio.dev137436.app255810.extra.TITLE", title);
        }
        Intent loadIntent = Radio28110_PlaylistManager.createLoadIntent(this, "Radio28110_playlist.json");
        playIntent.putExtra("com.mivorio.dev137436.app255810.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
        if (playPendingIntent == null) {
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          break;
        }

        // With the cache service bound the download starts directly; otherwise the same request
        // goes out as a DOWNLOAD intent with autoplay on, which starts the cache service if it is
        // not running.
        if (audioCacheService != null) {
          audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
        }
        else {

          // Start the download service
          Intent serviceIntent = new Intent(
              "com.mivorio.dev137436.app255810.AudioCache.action.DOWNLOAD",
              null, getApplicationContext(), AudioCacheService.class);

          serviceIntent.putExtra("com.mivorio.dev137436.app255810.extra.FROM_URI",
              audioItem.uri);
          serviceIntent.putExtra("com.mivorio.dev137436.app255810.extra.AUTOPLAY",
              true);
          serviceIntent.putExtra("com.mivorio.dev137436.app255810.extra.AUTOPLAY_INTENT",
              playPendingIntent);

          startService(serviceIntent);
        }

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      }
      // Same download request with autoplay off; a bound cache service queues it directly.
      case 12: {
        // Download only
        if (playlist == null) {
          break;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null || !audioItem.isDownloadable() || audioItem.trackType.isLiveStream()) {
          // Live stream, can't download
          break;
        }

        if (audioCacheService == null) {
          // Queue a download request
          Intent intent = new Intent(
              "com.mivorio.dev137436.app255810.AudioCache.action.DOWNLOAD",
              null, getApplicationContext(), AudioCacheService.class);

          intent.putExtra("com.mivorio.dev137436.app255810.extra.FROM_URI",
              audioItem.uri);
          intent.putExtra("com.mivorio.dev137436.app255810.extra.AUTOPLAY",
              false);

          startService(intent);
        }
        else {
          audioCacheService.queueDownload(audioItem.uri);
        }
        break;
      }
      case 13: {
        // Cancel a queued or running download
        if (playlist == null) {
          break;
        }

        if (audioCacheService == null) {
          break;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
          break;
        }

        AudioCacheService cacheService = audioCacheService;
        String uri = audioItem.uri;
        // Only entries in QUEUED or DOWNLOADING state are cancelled; the FileDownloader intent
        // carries the URI, the current time and the current cache file name.
        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
          CacheState state = cacheService.cacheMap.getState(uri);
          if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.mivorio.dev137436.app255810.FileDownloader.action.CANCEL",
                null, cacheService.getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.mivorio.dev137436.app255810.extra.FROM_URI", uri);
            cancelIntent.putExtra("com.mivorio.dev137436.app255810.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.mivorio.dev137436.app255810.extra.AUDIO_CACHE_FILENAME",
                cacheService.currentFileName);
            cacheService.startService(cancelIntent);
          }
        }
        break;
      }
      // Both groups simply play the chosen track.
      case 14:
      case 15: {
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      }
      // Pause and stop act only when the service holds this playlist and the chosen row is its
      // current track.
      case 16: {
        // Pause the current track
        if (audioService != null && playlist != null
            && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

          audioService.playerType = 3;
          audioService.setStoppedByUser(false);

          Intent intent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case 17: {
        // Stop the current track
        if (audioService != null && playlist != null
            && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

          audioService.playerType = 3;
          audioService.setStoppedByUser(false);

          Intent intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      // Restart: on the playing track the player restarts and its saved progress goes back to 0;
      // on any other track only the saved progress is reset, which needs the cache service. Rows
      // are redrawn only when one of these happened.
      case 18: {
        // Restart the track from the beginning
        if (audioService != null && playlist != null) {

          boolean changed = false;
          if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.playerType = 3;
            audioService.setStoppedByUser(false);
            audioService.restartPlayer();
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
            }
            changed = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
            changed = true;
          }

          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      // Works bound or not: without the cache service a DELETE intent starts it with the track's
      // URI.
      case 19: {
        // Delete the downloaded file
        if (playlist == null) {
          break;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
          break;
        }

        if (audioCacheService == null) {
          // Queue a delete request
          Intent intent = new Intent(
              "com.mivorio.dev137436.app255810.AudioCache.action.DELETE",
              null, getApplicationContext(), AudioCacheService.class);

          intent.putExtra("com.mivorio.dev137436.app255810.extra.FROM_URI",
              audioItem.uri);

          startService(intent);
        }
        else {
          audioCacheService.deleteItem(audioItem.uri);
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * One listener serves both OK and Cancel and tells them apart by its which argument; dismissing
   * the dialog another way goes to cancelListener instead.
   */
  private void showChoiceDialog(String message,
      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Checks the storage permission, then sets the track as a system sound.
   *
   * @param requestCode one of the REQUEST_CODE_SET_* constants
   * @param trackIndex
   */
  private void setSoundWithPermission(int requestCode, int trackIndex) {

    // Save these variables for onRequestPermissionsResult().
    permissionRequestCode = requestCode;
    permissionTrackIndex = trackIndex;

    // Only storage permission is checked here; the settings permission was checked by the caller.
    boolean fileSystemReadWritePermissionGranted =
      (ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

    if (!fileSystemReadWritePermissionGranted) {

      // When a rationale is due, the system prompt waits until OK in the explanation dialog and
      // then uses the saved permissionRequestCode; otherwise the prompt appears at once. Either
      // way the answer arrives in onRequestPermissionsResult.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        showChoiceDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                ActivityCompat.requestPermissions(Radio28110.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
                break;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
          }
        });
      }
      else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    }
    else {
      // We already have write permission.
      switch (requestCode) {
        // Each request code maps to its RingtoneManager type; an unknown code sets nothing, and
        // the pending fields are cleared afterwards in every case.
        case REQUEST_CODE_SET_RINGTONE:
          setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_CODE_SET_NOTIFICATION:
          setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_CODE_SET_ALARM:
          setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      permissionRequestCode = -1;
      permissionTrackIndex = -1;
    }
  }

  /**
   * Only a first result of PERMISSION_GRANTED sets the sound, using the track index saved before
   * the prompt; an empty result array or a denial leaves everything as it was.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CODE_SET_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_CODE_SET_NOTIFICATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case REQUEST_CODE_SET_ALARM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Clear fields that were set in setSoundWithPermission().
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  private boolean canWriteSettings() {
    // Below Build.VERSION_CODES.M there is no runtime check, so it returns true; from M on,
    // Settings.System.canWrite reports whether this app may change system settings.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      // No special permission needed
      return true;
    }
    else {
      return Settings.System.canWrite(this);
    }
  }

  /**
   * Asks the user to allow changing system settings; the result comes back
   * to onActivityResult() with REQUEST_CODE_CHANGE_SETTINGS.
   * @param requestCode
   * @param trackIndex
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

    // Save these variables for onActivityResult().
    permissionRequestCode = requestCode;
    permissionTrackIndex = trackIndex;

    showChoiceDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package: URI opens the write-settings page for this app's package.
            intent.setData(Uri.parse("package:com.mivorio.dev137436.app255810"));
            startActivityForResult(intent, REQUEST_CODE_CHANGE_SETTINGS);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default: {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
            break;
          }
        }
      }
    },
    new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_CHANGE_SETTINGS: {
        // The grant is checked again on return from the settings screen. When granted with a
        // request pending, setSoundWithPermission resumes it, which may still prompt for storage
        // permission; otherwise the pending request is dropped.
        boolean granted = canWriteSettings();
        if (granted) {
          if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
            setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
          }
        } else {
          permissionRequestCode = -1;
          permissionTrackIndex = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onPause() {
    super.onPause();

    // Save the list's topmost index
    saveListState();

    retainingInstance = false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Cancels a running lookup and drops the service reference before the activity goes away.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfo = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Coming back from stopped, an expandable playlist follows the manager's recorded status:
    // EXPANDED starts a new expansion, SAVED reloads the saved file if it is under a day old, and
    // any other status leaves the list as it is.
    if (playlistExpandable) {
      ActivityTracker.onActivityRestart();
      PlaylistStatus status = Radio28110_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity's own
   * getPreferences file used for the list position.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev137436.app255810.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Get playlist mode: this activity's playlist's, else the service's, else SEQUENTIAL.
   */
  private PlaylistOrder getPlaylistMode() {

    PlaylistOrder order = null;
    if (order == null) {
      if (playlist != null) {
        order = playlist.order;
      }
      else if (audioService != null) {
        order = audioService.getPlaylistOrder();
      }
      else {
        order = PlaylistOrder.SEQUENTIAL;
      }
    }
    return order;
  }

  /**
   * Save current index of visible list items into the preferences file.
   */
  private void saveListState() {

    // Called from onPause and before a refresh. Example: if rows 0 and 1 are partly scrolled away
    // and row 2 is the first fully shown, listIndex 2 is stored; with no fully shown row, 0 is
    // stored.
    if (layoutManager == null) {
      return;
    }

    int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

    // No completely visible item, scroll back to the top next time
    if (firstVisibleItem == RecyclerView.NO_POSITION) {
      firstVisibleItem = 0;
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", firstVisibleItem);

        // Save state
        if (playlist != null) {
          // The player state name and current index are stored beside the position;
          // restoreListPosition reads back only listIndex.
          editor.putString("playerState", playlist.state.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        // commit writes synchronously, so the values are on disk before the activity moves on.
        editor.commit();
      }
    }
  }

  /**
   * Restores the saved list position, if it exists.
   */
  private void restoreListPosition() {

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // A missing key gives 0, the top of the list.
      int listIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * statusText is kept even when the view is missing so onSaveInstanceState can store it; the view
   * is looked up lazily and cached until onStop or playTrack clears it.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setTimeText(String text) {
    if (timeView == null) {
      timeView = findViewById(R.id.time_current);
    }
    if (timeView != null) {
      timeView.setText(text);
    }
  }

  /**
   * Also caches the seek bar, which positionUpdater and the position broadcast then prefer over
   * the time view.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  private void startBlinker() {
    if (blinker != null) {
      if (!blinker.running) {
        // The running flag keeps a second call from queueing another run; stopBlinker clears it.
        blinker.handler.postDelayed(blinker.runnable, blinker.interval);
        blinker.running = true;
      }
    }
  }

  /**
   * Brings the rows' cache entries in line with the files and the player, in place of a task
   * still running.
   */
  private void startCacheSync() {
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    // The task reads the playlist and both services through this reference from its background
    // thread.
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  private void stopBlinker() {
    if (blinker != null && timeView != null) {
      // Removes pending runs and leaves the time visible; it does nothing until timeView has been
      // looked up.
      blinker.handler.removeCallbacks(blinker.runnable);
      blinker.running = false;
      timeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Applies the mode to the service and to this playlist and stores its enum name, for example
   * ONE_TRACK, under REPEAT_MODE. A null or empty toast text shows no message, as the options menu
   * passes.
   */
  private void setRepeatMode(RepeatMode mode, String toast) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * Sets the order on this playlist and on the service's playlist, which may be the same object,
   * and stores its name under PLAYLIST_MODE.
   */
  private void setPlaylistMode(PlaylistOrder mode, String toast) {
    if (playlist != null) {
      playlist.order = mode;
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.order = mode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        // Created with empty text and filled below, so one instance serves every message.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * True when the service holds a playlist that isSame treats as this one, whether or not audio is
   * playing; receivers and controls use it to tell this screen's playback from another's.
   */
  private boolean isPlaylistPlaying() {
    return (audioService != null && playlist != null &&
        playlist.isSame(audioService.getPlaylist()));
  }

  /**
   * Returns true if the device has a phone radio, or if that can't be told.
   */
  private boolean hasCellularRadio() {

    TelephonyManager telManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telManager == null) {
      return true;
    }

    // PHONE_TYPE_NONE means no voice radio; GSM, CDMA and SIP types all count as having one.
    int phoneType = telManager.getPhoneType();
    return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Apply the specified color to the player controls; -1 uses the
   * toolbar theme's color.
   * @param color
   */
  private void applyThemeColor(int color) {

    // With -1, themeColor takes the accent of the resolved toolbar theme, or keeps its previous
    // value when no toolbar theme resolves. accentColor starts from themeColor and is replaced by
    // the on-white variant when a theme exists. SRC_IN tints only the opaque pixels of the icons.
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        themeColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme));
      }
    }
    else {
      themeColor = color;
    }

    accentColor = themeColor;
    int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      accentColor = ThemeUtils.getAccentColorOnWhite(ThemeUtils.obtainTheme(this, toolbarTheme), themeColor);
    }

    ImageView play = findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(themeColor);
    }

    TextView timeText = findViewById(R.id.time_current);
    if (timeText != null) {
      timeText.setTextColor(themeColor);
    }

    ImageView stop = findViewById(R.id.stop);
    if (stop != null) {
      stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Returns true if the external storage is mounted.
   */
  private static boolean isExternalStorageMounted() {
    // Read-only storage does not count.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private boolean cachedFileExists(String fileName) {
    // Checks for the named file inside the cache service's cache path; false when the service is
    // not bound or the name is null or empty.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getCachePath(), fileName).exists();
  }

  /**
   * Expand the playlist through the playlist manager and start the
   * refresh spinner.
   */
  private void expandPlaylist() {

      // The empty playlist shell is put into the manager's static slot before the EXPAND intent is
      // sent; the intent names the resource arrays for files, titles, descriptions and track types
      // and the file Radio28110_playlist.json. The spinner runs until PLAYLIST_EXPANDED, an
      // ERROR_EXPANDING error, or onStop.
      Intent expandIntent = new Intent(
          "com.mivorio.dev137436.app255810.Radio28110.PlaylistManager.action.EXPAND",
          null, getApplicationContext(),
          Radio28110_PlaylistManager.class);

      Playlist.PlaylistBuilder builder =
          new Playlist.PlaylistBuilder(this);
      builder.parentPath = "Radio28110/radio_playlist_0";
      builder.type = Playlist.PlaylistType.AUTOMATIC;
      builder.order = getPlaylistMode();
      builder.repeatMode = RepeatMode.OFF;
      builder.managerClassName = getClass().getName();

      Radio28110_PlaylistManager.setCurrentPlaylist(builder.build());

      expandIntent.putExtra(
          "com.mivorio.dev137436.app255810.PlaylistManager.extra.FILES_RES_ID",
          R.array.Radio28110_track_files);
      expandIntent.putExtra(
          "com.mivorio.dev137436.app255810.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Radio28110_track_titles);
      expandIntent.putExtra(
          "com.mivorio.dev137436.app255810.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Radio28110_track_descriptions);
      expandIntent.putExtra(
          "com.mivorio.dev137436.app255810.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Radio28110_track_types);

      expandIntent.putExtra(
          "com.mivorio.dev137436.app255810.PlaylistManager.extra.FILENAME",
          "Radio28110_playlist.json");

      // Save the new list right after expanding
      expandIntent.putExtra("com.mivorio.dev137436.app255810.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(expandIntent);

      startRefreshSpinner();
  }

  /**
   * Update the RecyclerView and start a pending auto-play.
   */
  private void updatePlaylistView() {

    if (recyclerView == null) {
      return;
    }

    // The adapter is created on first use and afterwards only given the new playlist, so the list
    // keeps its adapter across reloads.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
    }
    else {
      TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Scroll position is restored and cache states are resynced for the new rows before any
    // auto-play.
    restoreListPosition();
    startCacheSync();

    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
        // && binds tighter than ||, so playback starts when the service is stopped, or paused on a
        // different playlist. Example: service paused on this playlist with autoPlayTrackIndex 2
        // starts nothing, yet the index is still reset to -1.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      }
      else {
        // Without an auto-play index nothing starts unless playFirstPending is set, and the early
        // return leaves that flag for a later call.
        if (!playFirstPending) {
          return;
        }
        boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      playFirstPending = false;
    }
  }

  /**
   * Give the service's playlist state to a newly loaded playlist.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Prepares a newly loaded playlist to replace the service's. If the service's playlist differs
    // field by field from the current one but isSame matches the new list, the track the service
    // is playing is located in the new list, first by equals and then by case-insensitive URI, and
    // made current. The new list then takes the service's playback state and is installed in the
    // service.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.initDefaults();
        Playlist current = playlist;
        boolean equal = true;
        if (current != servicePlaylist) {
          if (current != null) {
            if (!ObjectUtils.equal(servicePlaylist.type, current.type)
                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                || !ObjectUtils.equal(servicePlaylist.title, current.title)
                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                || !ObjectUtils.equal(servicePlaylist.order, current.order)
                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)
                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                || !ObjectUtils.equal(servicePlaylist.managerClassName, current.managerClassName)) {
              equal = false;
            }
          }
          else {
            equal = false;
          }
        }
        if (!equal) {
          // A service playlist that is not the same list is left alone and not replaced.
          if (!servicePlaylist.isSame(newPlaylist)) {
            return;
          }
          // Find the service's current track in the new playlist
          int index = servicePlaylist.getCurrentIndex();
          // The stored index is used only when its item is the same track the service is playing;
          // otherwise a search runs, and -1 after it leaves the new list's index unchanged.
          if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            index = -1;
            if (currentItem != null) {
              if (newPlaylist.items != null) {
                int size = newPlaylist.items.size();
                for (int n = 0; n < size; n++) {
                  if (currentItem.equals(newPlaylist.items.get(n))) {
                    index = n;
                    break;
                  }
                }
              }
              if (index == -1) {
                String uri = currentItem.uri;
                if (newPlaylist.items != null && uri != null) {
                  int size = newPlaylist.items.size();
                  for (int n = 0; n < size; n++) {
                    if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                      index = n;
                      break;
                    }
                  }
                }
              }
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copying the playback state lets the list show the right play or pause marks without
        // waiting for a broadcast.
        newPlaylist.state = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Sets the index on this playlist, then plays the adapter's item at that index; nothing is sent
   * without that item or a service reference. The service receives this playlist before the PLAY
   * intent so the index refers to it.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

    if (audioItem != null && audioService != null) {

      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setStoppedByUser(false);

      Intent intent = new Intent(
          audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev137436.app255810.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Clearing the view makes updatePlaybackUi rewrite the title. If the service is not yet
      // bound, binding is requested and onServiceConnected refreshes the UI instead.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  /**
   * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int stringId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(stringId);
  }

  /**
   * Checks run in order: writable external storage, a playlist, a valid track, not a live stream,
   * and for ringtones a phone radio; each failure shows a toast and stops.
   */
  private void setSystemSound(int trackIndex, int type) {

    if (!isExternalStorageMounted()) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
          Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {

      AudioItem item = null;
      if (playlist.isValidIndex(trackIndex)) {
        item = playlist.getItem(trackIndex);
      }
      if (item != null) {
        if (item.trackType.isLiveStream()) {
          Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
              Toast.LENGTH_LONG).show();
          return;
        }

        // Ringtones aren't set on devices without a phone radio
        if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }

        // SetRingtoneService receives the item, the playlist folder used to locate it, and the
        // sound type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev137436.app255810.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev137436.app255810.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev137436.app255810.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      }
      else {
        Toast.makeText(this,
            getString(R.string.error_could_not_get_selected_item),
            Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this,
          getString(R.string.error_no_playlist),
          Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause clears the
    // flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  private void savePlaylist() {

    // The playlist is put into the manager's static slot before the SAVE intent is started, so the
    // slot holds it when the intent is handled.
    Intent saveIntent = new Intent(
        "com.mivorio.dev137436.app255810.Radio28110.PlaylistManager.action.SAVE",
        null, this, Radio28110_PlaylistManager.class);
    saveIntent.putExtra(
        "com.mivorio.dev137436.app255810.PlaylistManager.extra.FILENAME",
        "Radio28110_playlist.json");

    // The playlist manager saves this playlist
    Radio28110_PlaylistManager.setCurrentPlaylist(playlist);

    startService(saveIntent);
  }

  private void loadPlaylist(long maxAgeMillis) {
    // Asks the manager for Radio28110_playlist.json no older than maxAgeMillis, for example
    // 86400000 for one day; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    Intent loadIntent = new Intent(
        "com.mivorio.dev137436.app255810.Radio28110.PlaylistManager.action.LOAD",
        null, this, Radio28110_PlaylistManager.class);
    loadIntent.putExtra(
        "com.mivorio.dev137436.app255810.PlaylistManager.extra.FILENAME",
        "Radio28110_playlist.json");
    loadIntent.putExtra(
        "com.mivorio.dev137436.app255810.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  @Override
  public void onStart() {
    super.onStart();

    playbackMode = PodcastPreferences.getStreamMode(this);

    // serviceBindRequested and cacheServiceBindRequested stop a second bindService while the first
    // connection is pending. The flags are reset only in onStop, after unbinding.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;

      // The bind intent carries the START action and PLAYER_TYPE extra; BIND_AUTO_CREATE creates
      // the service if it is not running.
      Intent startIntent = new Intent(
          "com.mivorio.dev137436.app255810.audio.action.START",
          null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev137436.app255810.extra.PLAYER_TYPE", 3);
      bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound && !cacheServiceBindRequested) {
      cacheServiceBindRequested = true;
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Register to receive player intents
    if (audioServiceReceiver == null) {
      // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
      // reach these receivers.
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev137436.app255810.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev137436.app255810.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev137436.app255810.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev137436.app255810.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev137436.app255810.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    // Register to receive ringtone intents
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev137436.app255810.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev137436.app255810.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    // Register to receive playlist manager intents
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
        "com.mivorio.dev137436.app255810.Radio28110.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev137436.app255810.Radio28110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev137436.app255810.Radio28110.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev137436.app255810.Radio28110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev137436.app255810.Radio28110.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    // Update UI to correspond to audio service state
    updatePlaybackUi();

  }

  private void updatePlaybackUi() {
    // Only refreshes the controls while the service holds this playlist. The title is rewritten
    // only when trackTitleView is null, so callers clear that field to force it, and a playing
    // track starts the one-second positionUpdater.
    if (audioService != null && isPlaylistPlaying()) {
      if (audioService.hasCurrentTrack()) {

        if (trackTitleView == null) {
          setTrackTitle(audioService.getTrackTitle());
        }

        int position = audioService.getCurrentPosition();
        setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && timeView != null) {
          // Call again in 1 second
          timeView.postDelayed(positionUpdater, 1000L);
        }
      }
      else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Show or hide play and pause buttons.
   * @param visible If true and this playlist is playing, show the pause
   * button and hide the play button.
   */
  private void updatePlayPauseButtons(boolean visible) {

    visible = visible && isPlaylistPlaying();

    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable playlist is saved unless the manager is already saving.
    if (playlistExpandable && !Radio28110_PlaylistManager.isSaving(this)) {
      // Save the playlist when the playlist manager isn't already saving it
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds when bound or when a bind is still pending, so a bind requested in onStart is always
    // released; the flags then allow a new bind on the next onStart.
    if (serviceBound || serviceBindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheServiceBound || cacheServiceBindRequested) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheServiceBindRequested = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cached views are forgotten; the title view is looked up again and rewritten by the next
    // updatePlaybackUi.
    trackTitleView = null;
    seekBar = null;

    stopRefreshSpinner();
  }

  /**
   * Expanding the refresh item's action view shows the spinner; with no item yet the request is
   * parked in refreshSpinning for onCreateOptionsMenu.
   */
  private void startRefreshSpinner() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      refreshSpinning = false;
    }
    else {
      // Started once the menu item exists
      refreshSpinning = true;
    }
  }

  private void stopRefreshSpinner() {
    if (refreshItem != null) {
      // The flag is cleared even without an item, so a parked start is dropped too.
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshSpinning = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    ActivityTracker.loadAd(this, findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onTrackClicked(int trackIndex) {
    // Negative indexes such as RecyclerView.NO_POSITION are ignored.
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Returns false if the URI is null or the same as lastBadUrl.
   * @param uri
   */
  private boolean differsFromLastBad(String uri) {
    if (uri == null || uri.equals(lastBadUrl)) {
      return false;
    }

    return true;
  }

  /**
   * Handles local broadcasts from the audio service, but only while it holds this playlist.
   * STATE_CHANGED updates buttons, blinker, title and progress per state, then redraws rows and
   * resyncs cache states; position, now-playing text and error broadcasts update the time or
   * title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Only react to events of this playlist
      if (!isPlaylistPlaying()) {
        return;
      }

      if ("com.mivorio.dev137436.app255810.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.STATE");
        intent.getIntExtra("com.mivorio.dev137436.app255810.extra.PLAYER_TYPE", 0);
        // The STATE extra must be a PlaybackState constant name; valueOf throws for null or any
        // other text.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }

            // Show pause button, hide play button
            updatePlayPauseButtons(true);

            // A track being prepared is not paused, so the time text must be visible.
            stopBlinker();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          }
          case Stopped: {
            // Stopped clears the progress and shows play; the title is blanked unless it already
            // reads no_track.
            resetProgress();

            // Show play button, hide pause button
            updatePlayPauseButtons(false);

            stopBlinker();

            // Clear now playing text
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          case Playing: {
            // Starts the positionUpdater
            updatePlaybackUi();

            // Show pause button, hide play button
            updatePlayPauseButtons(true);

            stopBlinker();
            break;
          }
          case Paused: {
            // Hide pause button, show play button
            updatePlayPauseButtons(false);

            startBlinker();
            break;
          }
          default: {
            break;
          }
        }
        // Every state change redraws all rows, since each row's marks can depend on the playback
        // state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        startCacheSync();
        return;
      }

      if ("com.mivorio.dev137436.app255810.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra defaults to 0 when missing.
          int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app255810.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        }
        else {
          int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app255810.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
        return;
      }

      if ("com.mivorio.dev137436.app255810.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. While the service is stopped, non-empty text blanks the title
        // unless it currently reads no_track, in which case the new text is shown.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
        return;
      }

      if ("com.mivorio.dev137436.app255810.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      }

      if ("com.mivorio.dev137436.app255810.broadcast.ERROR".equals(action)) {
        // A missing message leaves the title unchanged.
        String error = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
        return;
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app255810.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      }
      else if ("com.mivorio.dev137436.app255810.SetRingtoneService.ERROR".equals(action)) {
        return;
      }
    }
  }

  /**
   * Reacts to manager results: LOADED and EXPANDED adopt the manager's current playlist with
   * repeat OFF and the current order, sync it with the service and show it; NOT_LOADED falls back
   * to expanding; an ERROR reported after ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.mivorio.dev137436.app255810.Radio28110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // Update the service only if it is bound and has no playlist or this one
        boolean updateService = true;
        // Decided before playlist is replaced, so the service's list is compared with the old one;
        // with no service reference nothing is pushed.
        if (audioService == null ||
            (audioService.getPlaylist() != null &&
               !audioService.getPlaylist().isSame(playlist))) {
          updateService = false;
        }

        RepeatMode repeatMode = RepeatMode.OFF;
        // Also read before the swap, so the old playlist's order carries over to the loaded one.
        PlaylistOrder order = getPlaylistMode();

        Playlist loadedPlaylist = Radio28110_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // The loaded list becomes this activity's playlist, with repeat forced to OFF.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.order = order;

          syncServicePlaylist(playlist);

          updatePlaylistView();

          // The loaded list, with its repeat mode and order set, is sent back to the manager to be
          // saved.
          savePlaylist();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();

          if (audioService != null && isPlaylistPlaying()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinker();
          }
        }
      }
      else if ("com.mivorio.dev137436.app255810.Radio28110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing saved or too old, so the playlist is expanded from its resources instead.
        expandPlaylist();
      }
      else if ("com.mivorio.dev137436.app255810.Radio28110.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        // Update the service only if it is bound and has no playlist or this one
        boolean updateService = true;
        if (audioService == null ||
            (audioService.getPlaylist() != null &&
                !audioService.getPlaylist().isSame(playlist))) {
          updateService = false;
        }

        RepeatMode repeatMode = RepeatMode.OFF;
        PlaylistOrder order = getPlaylistMode();

        // Same adoption as after loading, but without saving, since the expand intent already
        // asked the manager to save.
        Playlist expandedPlaylist = Radio28110_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.order = order;

          syncServicePlaylist(playlist);

          updatePlaylistView();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // Stopped even when no playlist came back, so the spinner never stays on after the
        // broadcast.
        stopRefreshSpinner();
      }
      else if ("com.mivorio.dev137436.app255810.Radio28110.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
      }
      else if ("com.mivorio.dev137436.app255810.Radio28110.PlaylistManager.broadcast.ERROR".equals(action)) {

        String previousStatusString = intent.getStringExtra("com.mivorio.dev137436.app255810.PlaylistManager.extra.STATUS");
        if (previousStatusString != null) {
          // The STATUS extra names the status at the time of the failure; valueOf throws for a
          // name that is not a PlaylistStatus.
          PlaylistStatus previousStatus = PlaylistStatus.valueOf(previousStatusString);
          switch (previousStatus) {
            case ERROR_EXPANDING: {
              stopRefreshSpinner();
              break;
            }
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Reconciles each row's cache entry off the main thread and redraws the list afterwards only if
   * an entry changed. It reads the playlist and both services through activity; without a playlist
   * or cache service it returns false.
   */
  final class CacheSyncTask extends AsyncTask {

    Radio28110 activity;

    @Override
    protected final void onPostExecute(Object result) {

      // All rows are redrawn, since the task does not record which entries changed.
      Boolean updateNeeded = (Boolean) result;
      if (!isCancelled() && updateNeeded && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] args) {

      Playlist playlist = activity.playlist;
      boolean updateNecessary = false;

      if (playlist != null && activity.audioCacheService != null) {

        // Bring the cache states in line with the files on disk and the player state
        String storageState = Environment.getExternalStorageState();
        // Read-only mounted storage also counts here, because only the existence of files is
        // checked.
        boolean isExternalStorageAvailable = (
            Environment.MEDIA_MOUNTED.equals(storageState) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));

        boolean haveInternetConnectivity = NetworkStatus.isConnected();

        // With the audio service bound, playback state is mirrored as well; the service's item is
        // compared only when it is on this playlist, otherwise AudioItem.empty() is the comparison
        // item.
        if (activity.audioService != null) {
          boolean currentIsOnThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
          AudioItem currentPlaying;
          if (currentIsOnThisPlaylist) {
            currentPlaying = activity.audioService.getCurrentItem();
          }
          else {
            currentPlaying = AudioItem.empty();
          }
          int size = activity.playlist.size();
          // The loop also tests isCancelled, so a task replaced by startCacheSync or cancelled in
          // onStop ends early.
          for (int trackIndex = 0; trackIndex < size && !isCancelled(); ++trackIndex) {
            AudioItem track = activity.playlist.getItem(trackIndex);
            if (track == null) {
              continue;
            }

            String url = track.uri;
            boolean urlIsPlaying = false;
            if (currentPlaying != null && track.uri != null && currentPlaying.uri != null) {
              // URIs match after normalizeUri and ignoring letter case.
              urlIsPlaying = AudioItem.normalizeUri(track.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentPlaying.uri));
            }

            // For tracks where isDownloading(url) is true: a persistent item whose file is missing
            // or storage unavailable loses persistence; a non-persistent DOWNLOADED item becomes
            // persistent if its file exists, else goes back to NONE.
            if (activity.audioCacheService.isDownloading(url)) {
              CacheItem item = activity.audioCacheService.getItem(url);
              if (item.persistent) {
                if (!(isExternalStorageAvailable && activity.cachedFileExists(item.fileName))) {
                  activity.audioCacheService.setItemPersistent(url, false);
                  updateNecessary = true;
                }
              }
              else if (item.state == CacheState.DOWNLOADED) {
                if (isExternalStorageAvailable && activity.cachedFileExists(item.fileName)) {
                  activity.audioCacheService.setItemPersistent(url, true);
                }
                else {
                  activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                }
                updateNecessary = true;
              }

              // A QUEUED entry is queued again when online and the track is downloadable and not
              // live; a PLAYING or STREAMING entry that is not the current item of this playlist
              // becomes STOPPED.
              CacheState curState = item.state;
              if (haveInternetConnectivity && curState == CacheState.QUEUED) {
                if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                  activity.audioCacheService.queueDownload(track.uri);
                }
              }
              else if ((curState == CacheState.PLAYING || curState == CacheState.STREAMING)
                  && (!currentIsOnThisPlaylist || !urlIsPlaying)) {
                activity.audioCacheService.setItemStatus(url, CacheState.STOPPED);
                updateNecessary = true;
              }
            }

            // The current track's entry mirrors the player: STREAMING or PLAYING while playing,
            // PAUSED when paused, and left untouched otherwise.
            if (currentIsOnThisPlaylist && urlIsPlaying) {
              CacheState playingState;
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  playingState = CacheState.STREAMING;
                }
                else {
                  playingState = CacheState.PLAYING;
                }
              }
              else {
                if (!activity.audioService.isPaused()) {
                  continue;
                }
                playingState = CacheState.PAUSED;
              }
              activity.audioCacheService.setItemStatus(url, playingState);
              updateNecessary = true;
            }
          }
        }
        else {
          // Without the audio service only file persistence is reconciled, as above; entries
          // already consistent are skipped with continue so they do not mark an update.
          int size = activity.playlist.size();
          for (int trackIndex = 0; trackIndex < size && !isCancelled(); ++trackIndex) {
            AudioItem track = activity.playlist.getItem(trackIndex);
            if (track == null) {
              continue;
            }

            String url = track.uri;
            if (activity.audioCacheService.isDownloading(url)) {
              CacheItem item = activity.audioCacheService.getItem(url);
              if (item.persistent) {
                if (isExternalStorageAvailable && activity.cachedFileExists(item.fileName)) {
                  continue;
                }
                activity.audioCacheService.setItemPersistent(url, false);
              }
              else {
                if (item.state != CacheState.DOWNLOADED) {
                  continue;
                }
                if (isExternalStorageAvailable && activity.cachedFileExists(item.fileName)) {
                  activity.audioCacheService.setItemPersistent(url, true);
                }
                else {
                  activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                }
              }
              updateNecessary = true;
            }
          }
        }
      }

      return updateNecessary;
    }

  }

  /**
   * Play sends the playlist's current index, or 0 without a playlist, after handing the playlist
   * to the service. Pause and stop just send service actions. Previous and next go through the
   * service when it holds this playlist, otherwise they only move this playlist's index and
   * redraw.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);

          // Start playback of the selected item
          audioService.playerType = 3;
          Intent intent = new Intent(
              audioService.getPlayAction(), null, this, audioService.getClass());
          int selectedTrackIndex = (playlist != null) ?
              playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev137436.app255810.extra.TRACK_INDEX", selectedTrackIndex);
          intent.putExtra("com.mivorio.dev137436.app255810.extra.PLAYER_TYPE", 3);
          startService(intent);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(
              audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(
              audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        // isPlaylistPlaying also proves audioService is non-null before it is used here.
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(
              audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          // Move the playlist index back when this playlist isn't playing
          playlist.moveToPrevious();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(
              audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          // Move the playlist index forward when this playlist isn't playing
          playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Enable and disable shuffle
        if (getPlaylistMode() == PlaylistOrder.SEQUENTIAL) {
          setPlaylistMode(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Cycle through repeat modes
        RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
        // starts from OFF.
        switch (repeatMode) {
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share item exists only when shareMenuShown is set; otherwise it is taken out of the
    // menu.
    if (shareMenuShown) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item only exists if the playlist can be expanded
    if (needRefreshAction) {
      // Keeping refreshItem lets startRefreshSpinner act on it, and a spin requested before the
      // menu existed is replayed now.
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshSpinner();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this,
            R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The scroll position is saved first so updatePlaylistView can restore it after the list is
      // rebuilt.
      case R.id.refresh: {
        saveListState();

        expandPlaylist();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.share: {
        // Share text prefers the service's current track: listening_to with its title unless empty
        // or no_track, plus its URI when it has a web URL; otherwise the playlist's current item
        // through getNowPlayingText; otherwise this screen's navigation title.
        String nowPlayingText = "";
        if (audioService != null &&
            audioService.hasCurrentTrack()) {
          String trackTitle = audioService.getTrackTitle();
          if (trackTitle != null && trackTitle.length() > 0 &&
              !trackTitle.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, trackTitle);
          }

          // Add the URL if the track has one
          AudioItem audioItem = audioService.getCurrentItem();
          // The URI is appended after a space only when some text is already there.
          if (audioItem != null && audioItem.hasWebUrl()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
        }

        // Falls back when neither source gave any text.
        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to,
              NavigationHelper.getTitleAt(this, activityIndex));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        // These two cases leave handled false, so the superclass also receives the item.
        setPlaylistMode(PlaylistOrder.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(PlaylistOrder.SHUFFLE, null);
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(
              audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Builds title (artist, album, year) from the non-empty tags, adds the URI when hasWebUrl, and
   * wraps the result in listening_to. Example: title Station One, artist Band, no album, year 2010
   * gives Station One (Band, 2010). No title falls back to the bare URI; with neither, an empty
   * string is returned unwrapped.
   */
  private String getNowPlayingText(AudioItem audioItem) {

    String nowPlayingText = "";

    if (audioItem != null) {
      String mainTitle = audioItem.title;
      if (mainTitle != null && mainTitle.length() > 0) {

        // Append artist, album, and year if any of them exist
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);

        String tagLine = mainTitle;
        // The parenthesised part is added only when at least one tag is present.
        if (haveArtist || haveAlbum || haveYear)
        {
          final String COMMA_SPACE = ", ";
          StringBuilder line = new StringBuilder();

          line.append(tagLine);
          line.append(" (");
          if (haveArtist)
          {
            line.append(artist);

            if (haveAlbum)
            {
              line.append(COMMA_SPACE);
              line.append(album);
            }

            if (haveYear)
            {
              line.append(COMMA_SPACE);
              line.append(year);
            }
          }
          else {
            if (haveAlbum)
            {
              line.append(album);

              if (haveYear)
              {
                line.append(COMMA_SPACE);
                line.append(year);
              }
            }
            else
            {
              // Reached only when year is the only tag present, since the outer test needs at
              // least one.
              line.append(year);
            }
          }
          line.append(")");
          tagLine = line.toString();
        }

        // Append the track's URL if it has one
        if (audioItem.hasWebUrl()) {
          if (tagLine.length() > 0) {
            tagLine += " ";
          }
          tagLine += audioItem.uri;
        }

        nowPlayingText = tagLine;
      }
      else {
        // Use the URI if there is no title
        String mediaUri = audioItem.uri;
        if (mediaUri != null && mediaUri.length() > 0) {
          nowPlayingText = audioItem.uri;
        }
      }
    }

    // Only non-empty text is wrapped, so callers can test for an empty result.
    return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
  }

}

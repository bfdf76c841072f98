package com.mivorio.dev137436.app255810;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist on its worker thread, one
 * request at a time. Each step's status is mirrored into private shared preferences, and results
 * go out as local broadcasts. Action strings are getActionPrefix() plus the ACTION_ names below.
 */
public class Radio28110_PlaylistManager extends IntentService
{
    /**
     * Name (without prefix) of the action for loading a playlist.
     */
    private static final String ACTION_LOAD = "action.LOAD";
    /**
     * Name of an extra which stores maximum age (milliseconds) of a cached playlist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app255810.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Name (without prefix) of an action for expanding playlist
     */
    private static final String ACTION_EXPAND = "action.EXPAND";
    /**
     * Name (without prefix) of an action for saving playlist
     */
    private static final String ACTION_SAVE = "action.SAVE";
    /**
     * Name (without prefix) of an action for cancelling loading, expanding or saving (most recent) playlist.
     */
    private static final String ACTION_CANCEL = "action.CANCEL";
    /**
     * Name of a resource identifier of a string array extra containing uris of extra tracks
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app255810.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Name of a resource identifier of a string array extra containing titles of extra tracks
     */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app255810.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Name of a resource identifier of a string array extra containing description of extra tracks
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app255810.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Name of a resource identifier of an string array extra containing
     *  track types of extra tracks.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app255810.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Name of an extra which specifies whether a playlist, after having been expanded,
     * is to be saved in a file
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app255810.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast action suffixes. Receivers must match getActionPrefix() plus one of these, and
     * every sender also adds the default category.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    /**
     * The current playlist, if any
     */
    private static Playlist currentPlaylist;

    /**
     * Written only through setStatus, which also stores it in preferences so readStatus can see it
     * from other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * volatile because onStartCommand and onDestroy run on the main thread and change loader and
     * expander state while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel request and never reset in this class.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;


    private static final String SHARED_PREF_FILE = "com.mivorio.dev137436.app255810.Radio28110.PlaylistManager";

    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app255810.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app255810.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app255810.PlaylistManager.extra.STATUS";

    /**
     * Shared by every action and broadcast name, e.g. load becomes
     * "com.mivorio.dev137436.app255810.Radio28110.PlaylistManager.action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev137436.app255810.Radio28110.PlaylistManager.";
    }


    /**
     * Create an Intent for loading a playlist.
     *
     * @param context a context.
     *
     * @return an Intent which can be sent (as an argument to {@link #startService(android.content.Intent)} to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        // Explicit component plus action, so onHandleIntent can dispatch on the action string.
        final Intent result = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Radio28110_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filePath);
        /*
         * A "max age" of 0 milliseconds disables the staleness check.
         */
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Read the playlist status from shared preferences and return it.
     *
     * @param context a context for obtaining application preferences.
     *
     * @return the playlist status, if any;
     *  otherwise, {@link PlaylistStatus#UNKNOWN}.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Key "STATUS" holds a PlaylistStatus name written by putStatus.
        final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_FILE, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * Static, so one value is shared across service instances and callers in the process. The
     * loaded and expanded broadcasts also replace it.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newValue)
    {
        currentPlaylist = newValue;
    }

    /**
     * Determine whether the playlist associated with the application is being expanded.
     * @param context a context.
     *
     * @return {@code true} if the playlist associated with the application is currently being expanded;
     *  {@code false} otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine whether the playlist associated with the application is being loaded.
     * @param context a context.
     *
     * @return {@code true} if the playlist associated with the application is currently being loaded
     *  or being expanded (i.e. being loaded);
     *  {@code false} otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Determine whether the playlist associated with the application is being saved.
     * @param context a context.
     *
     * @return {@code true} if the playlist associated with the application is currently being saved
     *  or being expanded (i.e. being saved if {@link #EXTRA_SAVE_AFTER_EXPANDING} was specified);
     *  {@code false} otherwise.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    public Radio28110_PlaylistManager() {
        // The name given here becomes the name of the IntentService worker thread.
        super("Radio28110_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while SAVING, because savePlaylist reuses the loader field for
        // the save.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.state == Playlist.PlaylistLoader.LoadState.PENDING || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            /*
             * Cancel loading.
             */
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((expander != null) && (expander.state == Playlist.PlaylistBuilder.ExpandState.PENDING || expander.state == Playlist.PlaylistBuilder.ExpandState.RUNNING)) {
            /*
             * Cancel expanding.
             */
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // The 24 hour default (24*60*60*1000 = 86,400,000 ms) applies only when the extra
                // is absent. createLoadIntent always sets 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty path ends in ERROR_LOADING without creating a loader.
                if ((filePath == null) || (filePath.equals(""))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filePath, maxAgeMillisecs);
                    // Cancellation is checked after the load, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    } else if (loadedPlaylist != null) {
                        broadcastPlaylistLoaded(filePath, loadedPlaylist);
                    } else {
                        // Carries the status loadPlaylist left behind: NOT_FOUND, STALE or
                        // ERROR_LOADING. A FAILED load leaves LOADING.
                        broadcastPlaylistNotLoaded(filePath);
                    }
                }
            } else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy of the static field, so a concurrent setCurrentPlaylist cannot swap
                // the source partway through.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String currentPlaylistId = sourcePlaylist.id;
                    final Playlist expandedPlaylist;
                    // All four extras must name string array resources. With the default 0,
                    // getStringArray throws Resources.NotFoundException.
                    final int otherTrackUrisResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int otherTrackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int otherTrackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int otherTracksTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty path. A null path passes this test,
                    // but savePlaylist then reports ERROR_SAVING.
                    boolean saveWhenExpanded = (!("".equals(filePath)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        expandedPlaylist = null;
                    } else if (sourcePlaylist == null) {
                        expandedPlaylist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // Use a builder to expand the current playlist.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] otherTrackUris = resources.getStringArray(otherTrackUrisResId);
                                String[] otherTrackTitles = resources.getStringArray(otherTrackTitlesResId);
                                String[] otherTrackDescriptions = resources.getStringArray(otherTrackDescriptionsResId);
                                String[] otherTrackTypes = resources.getStringArray(otherTracksTypeResId);
                                // Carries the play position and mode over, so the expanded
                                // playlist resumes where the source was.
                                expander.currentIndex = sourcePlaylist.currentIndex;
                                expander.repeatMode = sourcePlaylist.repeatMode;
                                expander.order = sourcePlaylist.order;
                                expander.position = sourcePlaylist.position;
                                expandedPlaylist = expander.addTracks(otherTrackUris, otherTrackTitles, otherTrackDescriptions, otherTrackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        }
                    }

                    // A cancel that arrives while building wins over a built result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // Expanding of the current playlist is finished
                        setStatus(PlaylistStatus.EXPANDED);

                        // Inform other components about the expansion.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // This replaces currentPlaylist with the expanded playlist.
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveWhenExpanded) {
                            // Status then moves from EXPANDED to SAVING, and finally to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filePath);
                        }
                    } else {
                        // Error while expanding
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist sourcePlaylist = currentPlaylist;
                final String toBeSaved = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing path ends in ERROR_SAVING.
                savePlaylist(sourcePlaylist, toBeSaved);
            } else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is acted on here, on the main thread, before the intent is queued, because
            // the worker may still be busy with the running request. The queued cancel then does
            // nothing in onHandleIntent.
            if ((getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which again cancels any pending or running loader
                // or expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Save a playlist to a file.
     *
     * @param playlist the playlist to save.
     * @param filePath a file path where the playlist is to be saved.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        // Needs a playlist and a non-empty path; otherwise control falls through to ERROR_SAVING.
        if ((playlist != null) && (filePath != null) && !("".equals(filePath))) {
            setStatus(PlaylistStatus.SAVING);

            // Reuses the loader field. onDestroy skips loaders while the status is SAVING, so this
            // save is not marked cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filePath);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filePath);
                return;
            } catch (IOException x) {
                // Falls through to the ERROR_SAVING broadcast below.
                x.printStackTrace();
            }
        }

        // If we get here, then an error has occurred during saving
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
    }

    /**
     * Returns a playlist only if the load is neither cancelled nor FAILED and passes the age
     * check. Otherwise it returns null with status STALE, NOT_FOUND, ERROR_LOADING, or unchanged.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillisecs) // max age in ms; 0 or less disables the check
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filePath);
                if (!loader.isCancelled()) {
                    if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                        // a failed load yields no playlist
                    } else {
                        long age = now - loader.timestamp;
                        // A negative age (timestamp after now) is also stale. Example: max
                        // 86,400,000 ms with a timestamp 90,000,000 ms old gives STALE.
                        if ((maxAgeMillisecs > 0L) && ((age < 0) || (age > maxAgeMillisecs))) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            result = new Playlist(loader, this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(result);
                        }
                    }
                }
            } catch (FileNotFoundException x) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Keeps the field and the stored copy in step. Broadcasts read the field, so status must be
     * set before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREF_FILE, MODE_PRIVATE);
        if (preferences != null)  {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }


    private void broadcastPlaylistLoaded(String filePath, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // A successful load also becomes the current playlist before receivers run.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filePath);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filePath) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filePath) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every error carries the current status name. Filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filePath, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) {
            intent.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}

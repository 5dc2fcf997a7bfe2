package com.tallalio.mobile.legend.ringtones.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background. This Service only does work when it is started with one of its specific actions;
 * starting it with any other intent doesn't do anything.
 */
public class Audio313880_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared with callers in the same process and outlives each service instance;
     * both loading and expanding replace it.
     */
    private static Playlist currentPlaylist;

    // The playlist file used for loading and saving playlist data.
    private volatile Playlist.PlaylistFile playlistFile;

    // The playlist expander used for populating a Playlist with tracks from resource arrays.
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * In-memory copy of the last status this instance set; broadcasts and onDestroy read it, while
     * readStatus reads the copy in shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Whether or not the loader / expander has been cancelled.
    private volatile boolean cancelled;

    /**
     * Constructor.
     */
    public Audio313880_PlaylistManager() {
        // The name is used for the worker thread; IntentService handles queued intents one at a
        // time on that thread.
        super("Audio313880_PlaylistManager");
    }

    /**
     * Gets the current playlist.
     * 
     * @return The current playlist, or null if no playlist has been set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads a playlist from a file. Updates the current status with the result.
     * 
     * @param filename  The name of the file containing the playlist to load.
     * @param maxAgeMillis  The maximum age of the playlist file to load, in milliseconds (i.e. the difference between the timestamp on the file
     *                   and the current time). A value less than or equal to 0 may be used to indicate no maximum (i.e. any file is used no
     *                   matter how old).
     * @return The loaded Playlist if successful, null otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in a field before loading, so onStartCommand and onDestroy on the main thread can
        // mark this load cancelled while it runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Attempt to load the playlist file.
                long now = System.currentTimeMillis();
                // The time is taken before loading, so time spent reading the file doesn't add to
                // its age.
                playlistFile.load(this, filename);

                // A cancelled load sets no status here; the caller sees the cancellation and
                // reports CANCELLED_LOADING. An empty file is ERROR_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // The load was cancelled, or the file was empty.
                    if (playlistFile.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Determine whether or not the loaded data is too old to accept.
                long fileAge = now - playlistFile.lastModified;
                // With a one-day limit (86,400,000 ms), a file stamped 25 hours ago has an age of
                // 90,000,000 and is STALE. A negative age, meaning a timestamp later than now, is
                // also STALE. Either way the result is null.
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    // File is too old to accept.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Also reached for any age when maxAgeMillis is 0 or less.
                    playlist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets the current status from shared preferences.
     * 
     * @param context The context that is requesting the information (which could be anything).
     * @return The current status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must be the same preferences name that setStatus writes to.
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.tallalio.mobile.legend.ringtones.offline.Audio313880.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PROPERTY_STATUS)) {
            // The stored string must be the name of a PlaylistStatus constant, because valueOf
            // throws otherwise. Renaming a constant makes a previously stored status unreadable.
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the current playlist.
     * 
     * @param playlist The current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio313880_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file.
     * 
     * @param playlist The Playlist to save.
     * @param filename The name of the file to which the playlist is to be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // The filename extra is only added to the error broadcast when it isn't null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in a field so onDestroy can see it; onDestroy leaves it alone while the status
            // is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    // The status is stored before the broadcast, so receivers that call readStatus
                    // see SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    // Error saving the playlist data.
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the current status in shared preferences.
     * 
     * @param newStatus The new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first so a following broadcastError sends the new status.
        this.status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences("com.tallalio.mobile.legend.ringtones.offline.Audio313880.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PROPERTY_STATUS, newStatus.name());
                // commit() writes synchronously on the worker thread, so readStatus from any
                // context sees the new value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the current status as an error.
     * 
     * @param filename    The name of the playlist file to which the error pertains, or null if no filename is applicable.
     * @param playlistId  The ID of the Playlist to which the error pertains, or null if no ID is applicable.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever setStatus last stored, so callers must set the error status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Determines whether or not the Playlist is busy expanding.
     * 
     * @param context The context that is requesting the information (which could be anything).
     * @return True if the Playlist is busy expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether or not the Playlist is busy loading or expanding.
     * 
     * @param context The context that is requesting the information (which could be anything).
     * @return True if the Playlist is busy loading or expanding, false otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        // EXPANDING counts as loading too.
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether or not the Playlist is busy saving or expanding.
     * 
     * @param context The context that is requesting the information (which could be anything).
     * @return True if the Playlist is busy saving or expanding, false otherwise.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        // EXPANDING counts as saving too, since an expansion may be followed by a save.
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Terminate the playlist loader unless it is saving.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load the playlist from its file.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (24 × 60 × 60 × 1000 = 86,400,000 ms) when the extra is
                // absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after the load returns, because a cancel flag may
                    // have been set from the main thread at any point.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // User cancelled the load.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Successfully loaded the playlist.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers can read it through
                        // getCurrentPlaylist. The status stays FRESH.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadedIntent);
                    } else {
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
                        // loadPlaylist, and it is sent with the broadcast.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist into individual tracks.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four resource ID extras are needed. 0 is not a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        // User cancelled the expansion.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Expand the playlist using the track data from the resource arrays.
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so a CANCEL intent handled on the main thread can
                            // cancel it.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);

                                String[] titles = resources.getStringArray(titlesResId);

                                String[] descriptions = resources.getStringArray(descriptionsResId);

                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                // The metadata is copied onto the expander before build() so the
                                // expanded playlist carries it.
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build(), since a cancel may arrive while tracks are being
                    // added.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast so receivers
                        // read the expanded one.
                        currentPlaylist = expandedPlaylist;
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(loadedIntent);

                        // Saving happens after the expanded broadcast, so the status moves
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist to a file.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist has been set, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, not after
            // queued work, so a cancel reaches a load or expansion that is already running.
            if (ACTION_CANCEL.equals(action)) {
                // Never cleared, so it stays true for the rest of this instance's life.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // This leads to onDestroy, which also cancels any loader or expander still
                // running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued for onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Base action for the service.
     */
    private static final String ACTION_BASE = "com.tallalio.mobile.legend.ringtones.offline.Audio313880.PlaylistManager.action.";

    /**
     * Action indicating that a playlist is to be loaded from a file.
     */
    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";

    /**
     * Action indicating that the current playlist is to be saved to a file.
     */
    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";

    /**
     * Action indicating that the current playlist is to be expanded into individual tracks.
     */
    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";

    /**
     * Action indicating that the current playlist loader is to be terminated.
     */
    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    /**
     * Extra containing the filename of the playlist file to save / load.
     */
    private static final String EXTRA_FILENAME = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILENAME";

    /**
     * Extra containing the ID of the playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra containing the maximum age (i.e. difference between the timestamp on the file and the current time), in milliseconds.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra containing the resource ID that references the array of files that are associated with a Playlist.
     */
    private static final String EXTRA_FILES_RES_ID = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra containing the resource ID that references the array of titles that are associated with a Playlist.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra containing the resource ID that references the array of descriptions that are associated with a Playlist.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra containing the resource ID that references the array of track types that are associated with a Playlist.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra indicating whether or not to save the Playlist after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra storing the playlist status.
     */
    private static final String EXTRA_STATUS = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.STATUS";

    /**
     * Broadcast action sent when a playlist has been loaded. The filename is included as an extra.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.tallalio.mobile.legend.ringtones.offline.Audio313880.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action sent when a playlist has NOT been loaded. The status and filename are included as extras.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.tallalio.mobile.legend.ringtones.offline.Audio313880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action sent when a playlist has been saved.
     */
    private static final String ACTION_PLAYLIST_SAVED = "com.tallalio.mobile.legend.ringtones.offline.Audio313880.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action sent when the current playlist has been expanded into individual tracks by the playlist expander.
     */
    private static final String ACTION_PLAYLIST_EXPANDED = "com.tallalio.mobile.legend.ringtones.offline.Audio313880.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action sent when an error has occurred.
     */
    private static final String ACTION_ERROR = "com.tallalio.mobile.legend.ringtones.offline.Audio313880.PlaylistManager.broadcast.ERROR";

    /**
     * Preference representing the name of the current status.
     */
    private static final String PROPERTY_STATUS = "STATUS";
}

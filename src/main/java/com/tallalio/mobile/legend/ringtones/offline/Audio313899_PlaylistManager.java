/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and hands results back
 * only through broadcasts and a static field. Each request records its progress under a private
 * SharedPreferences "STATUS" key via writeStatus, so other components can poll readStatus and the
 * isLoading/isSaving/isExpanding helpers without binding. A load stores its result in
 * loadedPlaylist. An expand reads loadedPlaylist, builds a new playlist from string-array
 * resources and replaces it, and a save writes loadedPlaylist to a file, so both need an earlier
 * load or setCurrentPlaylist. Cancel is handled on the main thread in onStartCommand by flagging
 * the volatile fields that the worker checks.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues requests and handles them one at a time on a single worker thread, so the
 * instance fields below describe at most the one request in progress.
 */
public class Audio313899_PlaylistManager extends IntentService {

    /**
     * Reader or writer for the current load or save. It is volatile because onStartCommand and
     * onDestroy on the main thread set its state to CANCELLED while the worker is using it.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    /**
     * Builder for the current expand, cancelled from the main thread in the same way as
     * playlistStore.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Last value passed to writeStatus, mirrored in preferences; broadcastError and the NOT_LOADED
     * broadcast send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never reset in this instance, so later load and expand requests
     * handled by the same instance also end as cancelled; save does not check it.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared across service instances and with the accessors below. A successful
     * load or expand writes it, and expand and save read it.
     */
    private static Playlist loadedPlaylist;

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored name is mapped back with Enum.valueOf,
     * which throws IllegalArgumentException for a name that is not a constant of PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name must match the one in writeStatus, or readers will always see
        // UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.tallalio.mobile.legend.ringtones.offline.Audio313899.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public Audio313899_PlaylistManager() {
        // IntentService requires this no-argument constructor; the string passed to super names
        // the worker thread.
        super("Audio313899_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is running or pending is flagged cancelled unless a save is under way, so a
        // save is left to finish; the expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isRunning() || playlistStore.isPending()) {
                    playlistStore.state = Playlist.PlaylistFile.State.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio313899_PlaylistManager.Constants.ACTION_PLAYLIST_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which again checks the store and expander for work
                // still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio313899_PlaylistManager.Constants.ACTION_PLAYLIST_LOAD.equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(Constants.EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist writes the final load status itself (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING) before returning.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after the read returns, so a cancel that arrives during the read
                    // overrides any result; the error broadcast carries CANCELLED_LOADING and the
                    // filename.
                    if (cancelled || ((playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Constants.ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is set before sending, so a receiver calling
                        // getCurrentPlaylist gets the new playlist.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(Constants.EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    } else {
                        // A null result without cancellation is explained by the status
                        // loadPlaylist wrote, such as STALE or NOT_FOUND, which lets receivers
                        // tell an old cache from a missing file.
                        Intent broadcast = new Intent();
                        broadcast.setAction(Constants.ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(Constants.EXTRA_STATUS, status.name());
                        broadcast.putExtra(Constants.EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                    return;
                }
                // Reached only for a null or empty filename.
                writeStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (Audio313899_PlaylistManager.Constants.ACTION_PLAYLIST_EXPAND.equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                // Expands whatever is currently loaded; with nothing loaded the request ends below
                // with ERROR_EXPANDING and no id.
                Playlist source = loadedPlaylist;
                Playlist target = null;
                if (source != null) {
                    final String id = source.id;
                    // Each resource id defaults to 0. getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve, and nothing here
                    // catches it, so callers must pass all four ids.
                    final int filesResId = intent.getIntExtra(Constants.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Constants.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Constants.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int tracksTypesResId = intent.getIntExtra(Constants.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                    boolean save = false;
                    // A null filename passes this test, so save can be true with no filename;
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(Constants.EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder takes id and name from the source, then copies the
                            // remaining metadata. Tracks come from the four arrays, passed to
                            // addTracks in the order files, titles, descriptions, types.
                            playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(tracksTypesResId);
                                playlistExpander.description = source.description;
                                playlistExpander.category = source.category;
                                playlistExpander.author = source.author;
                                playlistExpander.imageUrl = source.imageUrl;
                                target = playlistExpander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel that arrives during addTracks or build is seen here through the
                    // expander, and it takes precedence over a built target.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (target != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        Intent broadcast = new Intent();
                        broadcast.setAction(Constants.ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source before the broadcast, and
                        // EXTRA_PLAYLIST_ID carries its id.
                        loadedPlaylist = target;
                        broadcast.putExtra(Constants.EXTRA_PLAYLIST_ID, target.id);
                        sendBroadcast(broadcast);
                        if (save) {
                            // Status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING, with the matching second broadcast.
                            savePlaylist(target, filename);
                            return;
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }
            if (Audio313899_PlaylistManager.Constants.ACTION_PLAYLIST_SAVE.equals(action)) {
                // Written before the playlist is read, so isSaving reports true from the start of
                // the request.
                writeStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }
            if (Audio313899_PlaylistManager.Constants.ACTION_PLAYLIST_CANCEL.equals(action)) {
                // Handled in onStartCommand method
                return;
            }
        }
    }

    /**
     * Reads preferences, not this instance, so the result reflects the last status any instance
     * wrote. EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving even when no save after expanding was requested.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }


    private void writeStatus(PlaylistStatus status) {
        // The field is updated first for broadcasts in this instance, then persisted with
        // commit(), which writes synchronously, so readStatus sees the value once this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.tallalio.mobile.legend.ringtones.offline.Audio313899.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeds and the file is fresh enough. Every other
     * outcome returns null, and each sets a status except a cancelled read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before reading so that a cancel from the main thread can reach the
        // running read.
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            try {
                // Taken before the read, so the file's age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled read returns null and leaves the status as it was, usually LOADING. An
                // empty file is ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long playlistAge = now - playlistStore.lastModified;
                    if (maxAgeMillis > 0) {
                        // With the one-day default of 86,400,000 ms, a file modified 25 hours
                        // earlier has an age of 90,000,000 and is STALE. A lastModified in the
                        // future gives a negative age and is STALE too, and a maxAgeMillis of 0 or
                        // less skips the check.
                        if (playlistAge < 0 || playlistAge > maxAgeMillis) {
                            playlist = null;
                            writeStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = playlistStore.toPlaylist(this);
                    writeStatus(PlaylistStatus.FRESH);
                } else if (playlistStore.hasFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Fails at once for a null playlist or a null or empty filename, with ERROR_SAVING and the
        // filename if any.
        if (playlist == null || filename == null || "".equals(filename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        writeStatus(PlaylistStatus.SAVING);
        // A new store wraps the playlist and replaces the field, so a cancel or onDestroy targets
        // this save.
        playlistStore = new Playlist.PlaylistFile(playlist);
        if (playlistStore == null) return;
        try {
            playlistStore.save(this, filename);
            writeStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(Constants.ACTION_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(Constants.EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when save throws IOException.
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String id) {
        // Sends the current status field, so writeStatus must run before each call. The filename
        // and id are added only when non-null, so receivers must treat both as optional.
        Intent broadcast = new Intent();
        broadcast.setAction(Constants.ACTION_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Constants.EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(Constants.EXTRA_FILENAME, filename);
        if (id != null) broadcast.putExtra(Constants.EXTRA_PLAYLIST_ID, id);
        sendBroadcast(broadcast);
    }

    /**
     * Actions under ".action." are requests to this service, and those under ".broadcast." are
     * sent by it. The extras serve as keys in both.
     */
    class Constants {

        static final String PACKAGE_NAME = "com.tallalio.mobile.legend.ringtones.offline";

        static final String ACTION_PLAYLIST_CANCEL = PACKAGE_NAME
                + ".Audio313899.PlaylistManager.action.CANCEL";
        static final String ACTION_PLAYLIST_ERROR = PACKAGE_NAME
                + ".Audio313899.PlaylistManager.broadcast.ERROR";
        static final String ACTION_PLAYLIST_EXPAND = PACKAGE_NAME
                + ".Audio313899.PlaylistManager.action.EXPAND";
        static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME
                + ".Audio313899.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        static final String ACTION_PLAYLIST_LOAD = PACKAGE_NAME
                + ".Audio313899.PlaylistManager.action.LOAD";
        static final String ACTION_PLAYLIST_LOADED = PACKAGE_NAME
                + ".Audio313899.PlaylistManager.broadcast.PLAYLIST_LOADED";
        static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME
                + ".Audio313899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        static final String ACTION_PLAYLIST_SAVE = PACKAGE_NAME
                + ".Audio313899.PlaylistManager.action.SAVE";
        static final String ACTION_PLAYLIST_SAVED = PACKAGE_NAME
                + ".Audio313899.PlaylistManager.broadcast.PLAYLIST_SAVED";

        /**
         * The four resource-id extras name string-array resources that are read only by the expand
         * action.
         */
        static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME
                + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String EXTRA_FILENAME = PACKAGE_NAME
                + ".PlaylistManager.extra.FILENAME";
        static final String EXTRA_FILES_RES_ID  = PACKAGE_NAME
                + ".PlaylistManager.extra.FILES_RES_ID";
        static final String EXTRA_MAX_AGE_MILLISECS  = PACKAGE_NAME
                + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
        static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME
                + ".PlaylistManager.extra.PLAYLIST_ID";
        static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME
                + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        static final String EXTRA_STATUS = PACKAGE_NAME
                + ".PlaylistManager.extra.STATUS";
        static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME
                + ".PlaylistManager.extra.TITLES_RES_ID";
        static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME
                + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    }
}

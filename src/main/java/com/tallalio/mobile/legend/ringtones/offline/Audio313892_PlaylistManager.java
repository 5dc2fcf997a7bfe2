/*
 * Runs playlist work on a background worker: it loads a playlist file, expands the loaded playlist
 * with tracks taken from string-array resources, and saves a playlist back to a file, one queued
 * request at a time. Each outcome goes out as a broadcast, and the status is kept both in a field
 * and in private shared preferences, so other components can poll it through readStatus and the
 * is... helpers. The static currentPlaylist passes the result from one request to the next: a load
 * or setCurrentPlaylist must come before an expand or a save. A CANCEL request is handled at once
 * on arrival, not in the queue, by setting a flag and cancelling the active loader or expander.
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

public class Audio313892_PlaylistManager extends IntentService {
    
    
    /** Playlist file loader. */
    private volatile Playlist.PlaylistFile loader;
    /** Playlist file expander. */
    private volatile Playlist.PlaylistExpander expander;
    /** Status of the most recent playlist operation. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Flag to cancel a service request. */
    private volatile boolean cancelled;
    
    /**
     * The status is stored under this preferences name so that readStatus can read it from any
     * context, not just from this service instance.
     */
    private static final String PREFS_NAME = "com.tallalio.mobile.legend.ringtones.offline.Audio313892.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * These intent actions select the branch in onHandleIntent. CANCEL is handled earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.tallalio.mobile.legend.ringtones.offline.Audio313892.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.tallalio.mobile.legend.ringtones.offline.Audio313892.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.tallalio.mobile.legend.ringtones.offline.Audio313892.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.tallalio.mobile.legend.ringtones.offline.Audio313892.PlaylistManager.action.CANCEL";
    
    /**
     * Every broadcast is sent with CATEGORY_DEFAULT, so receivers must filter on these exact
     * action strings.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.tallalio.mobile.legend.ringtones.offline.Audio313892.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.tallalio.mobile.legend.ringtones.offline.Audio313892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.tallalio.mobile.legend.ringtones.offline.Audio313892.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.tallalio.mobile.legend.ringtones.offline.Audio313892.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.tallalio.mobile.legend.ringtones.offline.Audio313892.PlaylistManager.broadcast.ERROR";
    
    /**
     * The extra keys use a different prefix from the actions and broadcasts, so senders and
     * receivers must use these constants rather than build the strings themselves.
     */
    private static final String EXTRA_FILENAME = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Static, so the playlist outlives each service instance. It is written by the load and expand
     * branches and by setCurrentPlaylist, and read by expand and save requests.
     */
    private static Playlist currentPlaylist;
    
    
    public Audio313892_PlaylistManager() {
        // The name given to super labels the worker thread that runs onHandleIntent.
        super("Audio313892_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }
    
    /**
     * Sets the playlist status and stores it in the shared preferences.
     * @param status New status of the playlist operation.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the NOT_LOADED broadcast read it right
        // after this call.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so the stored status is already visible to
                // readStatus by the time the following broadcast goes out.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        // The status name is the only way receivers can tell which failure caused the broadcast.
        // Filename and playlist id are added only when they are known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }
    
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not an enum constant
            // name. Values written by setStatus always use name(), so renaming a constant would
            // break statuses that were stored before the rename.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as loading here.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, because an expand request can end by saving the
        // expanded playlist.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns a playlist only when the file is fresh. A maxAgeMs of zero or less turns off the age
     * check. Otherwise a negative age, meaning a modification time in the future, counts as stale.
     * Example: with a limit of 86,400,000 ms (one day), a file modified 25 hours ago has an age of
     * 90,000,000 ms, so the status becomes STALE and null is returned. If the loader is cancelled or
     * the file is empty after load, null is returned. An empty file gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        
        // A new loader is made for each request and kept in a field, so onStartCommand and
        // onDestroy can reach it from the main thread to cancel it.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            
            try {
                // Taken before load, so time spent loading does not add to the file's age.
                long now = System.currentTimeMillis();
                loader.load (this, filename);
                // When the loader is cancelled but has not failed, no status is set here and
                // LOADING remains. The caller then detects the cancel through
                // loader.isCancelled().
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.lastModified;
                    if ((maxAgeMs <= 0L) || ((age >= 0L) && (age <= maxAgeMs))) {
                        playlist = loader.toPlaylist (this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips the save and drops through to the
     * ERROR_SAVING path below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // SAVING is set again here because this method is also called from the expand branch.
            // onDestroy checks for SAVING so that it does not cancel a save in progress.
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field with one that wraps the playlist to be written, so a
            // cancel now targets the save.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            
            try {
                loader.save (this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory (Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                
                
                // Returning here skips the error status and error broadcast at the end of the
                // method.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is only ever set to true, so it stays set for the rest of this
                // instance's life. A new instance starts with false.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued, but onHandleIntent has no branch
        // for it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    
    @Override
    public void onDestroy() {
        // a running file operation is cancelled unless the playlist is being saved
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        // The expander is cancelled only while it is pending or running.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // NB: this runs on a separate worker thread
        
        if (intent != null) {
            // Requests are handled one at a time, in the order they arrived.
            String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // load playlist file
                
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit is one day. Passing zero or less turns the
                // freshness check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !"".equals(filename)) {
                    
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // the playlist is only broadcast if the service request wasn't cancelled
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    
                    if (playlist != null) {
                        
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentBroadcast.addCategory (Intent.CATEGORY_DEFAULT);
                        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                        
                        // The playlist is stored before the broadcast, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        
                        sendBroadcast(intentBroadcast);
                    } else {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentBroadcast.addCategory (Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intentBroadcast);
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // expand the loaded playlist 
                
                setStatus(PlaylistStatus.EXPANDING);
                
                // A local copy is taken, so a setCurrentPlaylist call during the expansion does
                // not change which playlist is expanded.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    
                    // All four resource ids must be supplied. With the default of 0,
                    // getStringArray throws Resources.NotFoundException, which nothing here
                    // catches.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int tracksResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A missing filename
                    // is null and passes this test ("".equals(null) is false), and savePlaylist
                    // then rejects it with ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    Playlist expanded = null;
                    // This cancel check runs before any resources are read, so a request queued
                    // after a cancel ends here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // expand new playlist
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String filesStr[] = res.getStringArray(filesResId);
                                String titlesStr[] = res.getStringArray(titlesResId);
                                String descrStr[] = res.getStringArray(descrResId);
                                String tracksStr[] = res.getStringArray(tracksResId);
                                
                                // The header fields are copied from the loaded playlist, so the
                                // expanded playlist keeps its format, version, description and
                                // metadata. Only the tracks come from the resource arrays.
                                expander.format = playlist.format;
                                expander.version = playlist.version;
                                expander.description = playlist.description;
                                expander.metadata = playlist.metadata;
                                expanded = expander.addTracks (filesStr, titlesStr, descrStr, tracksStr).build();
                            }
                        }
                    }
                    // check if service was cancelled during expanding
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentBroadcast.addCategory (Intent.CATEGORY_DEFAULT);
                        
                        // The expanded playlist replaces the loaded one before the broadcast, so a
                        // later save request writes the expanded version.
                        currentPlaylist = expanded;
                        
                        intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        sendBroadcast(intentBroadcast);
                        
                        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // first and then SAVED or ERROR. The status goes from EXPANDED to SAVING
                        // to SAVED or ERROR_SAVING.
                        if (save) {
                            // save expanded playlist to a file
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when nothing has been loaded or set yet.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save the current playlist 
                
                setStatus(PlaylistStatus.SAVING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this point, which is the expanded
                // playlist if an expand request ran earlier.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }
    
    
}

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
 * <p>This Intent service loads, expands and saves {@link Playlist}s in the background
 * and broadcasts the status. The current status is also kept in SharedPreferences
 * so other components can read it.</p>
 * <p>It also stores the current {@link Playlist} since that's usually what you're
 * going to need next.</p>
 */
public class Audio313897_PlaylistManager extends IntentService {

    /**Loads a Playlist from a file.*/
    public static final String ACTION_LOAD = "com.tallalio.mobile.legend.ringtones.offline.Audio313897.PlaylistManager.action.LOAD";
    /**Cancels an in-progress load or expand operation.*/
    public static final String ACTION_CANCEL = "com.tallalio.mobile.legend.ringtones.offline.Audio313897.PlaylistManager.action.CANCEL";
    /**Broadcast when a Playlist has been loaded.*/
    public static final String BROADCAST_PLAYLIST_LOADED = "com.tallalio.mobile.legend.ringtones.offline.Audio313897.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**Broadcast when the current Playlist has been expanded.*/
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.tallalio.mobile.legend.ringtones.offline.Audio313897.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**Broadcast when a Playlist could not be loaded, along with the current status.*/
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.tallalio.mobile.legend.ringtones.offline.Audio313897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**Broadcast when the Playlist has been saved.*/
    private static final String BROADCAST_PLAYLIST_SAVED = "com.tallalio.mobile.legend.ringtones.offline.Audio313897.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**Broadcast when an action fails or is cancelled.*/
    private static final String BROADCAST_ERROR = "com.tallalio.mobile.legend.ringtones.offline.Audio313897.PlaylistManager.broadcast.ERROR";
    /**Saves the current Playlist to a file.*/
    private static final String ACTION_SAVE = "com.tallalio.mobile.legend.ringtones.offline.Audio313897.PlaylistManager.action.SAVE";
    /**Expands the current Playlist with entries from resource arrays.*/
    private static final String ACTION_EXPAND = "com.tallalio.mobile.legend.ringtones.offline.Audio313897.PlaylistManager.action.EXPAND";
    /**The Playlist filename.*/
    private static final String EXTRA_FILENAME = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILENAME";
    /**Contains the name of the current PlaylistStatus.*/
    private static final String EXTRA_STATUS = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.STATUS";
    /**The id of the Playlist.*/
    private static final String EXTRA_PLAYLIST_ID = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID";
    /**Contains the resource id of an array that contains the track files.*/
    private static final String EXTRA_FILES_RES_ID = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILES_RES_ID";
    /**Contains the resource id of an array that contains track titles.*/
    private static final String EXTRA_TITLES_RES_ID = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID";
    /**Contains the resource id of an array that contains track descriptions.*/
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**Contains the resource id of an array that contains the track types.*/
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**Indicates if the newly expanded playlist should be saved to filename afterward.*/
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**Maximum age in milliseconds of a loaded Playlist before it is treated as stale.*/
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**Name of the SharedPreferences holding the status.*/
    private static final String PREFS_NAME = "com.tallalio.mobile.legend.ringtones.offline.Audio313897.PlaylistManager";
    /**Preference key of the status.*/
    private static final String PREF_STATUS = "STATUS";
    /**The default maximum age of a loaded Playlist: 24 hours.*/
    public static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**The current status, also stored in SharedPreferences.*/
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**Loads or saves the Playlist file.*/
    private volatile Playlist.PlaylistFile loader;
    /**The handler assigned to process the {@link #ACTION_EXPAND} Intent action.*/
    private volatile Playlist.PlaylistExpander expander;
    /**Set once an {@link #ACTION_CANCEL} has been received.*/
    private volatile boolean cancelled;
    /**The current Playlist.*/
    private static Playlist currentPlaylist;

    public Audio313897_PlaylistManager() {
        super("Audio313897_PlaylistManager");
    }

    /**
     * Retrieves the current Playlist for the manager, if any.
     * @return The Playlist
     */
    static Playlist getCurrentPlaylist() {
    	// The field is static, so the Playlist outlives this service instance and is shared by
    	// every caller in the process.
    	return currentPlaylist;
    }

	/**
     * Loads the Playlist from the given file unless it is older than maxAge.
     * @param fileName The Playlist filename
     * @param maxAge The maximum age of the file, or 0 or less for no limit
     * @return The Playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this,fileName);

                // skip loading after a cancellation or an empty file
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Example: with maxAge at the 24-hour default of 86400000 ms, a file last
                    // modified 25 hours ago gives old = 90000000. That exceeds maxAge, so the
                    // status becomes STALE and null is returned.
                    long old = now - loader.lastModified;
                    if (maxAge <= 0 || (old >= 0 && old <= maxAge)) {

                        playlist = loader.toPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);

                    } else {

                        writeStatus(PlaylistStatus.STALE);

                    }

                } else if (loader.hasFailed()) {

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

    /**
     * Retrieves the current status from the SharedPreferences.
     * @param ctx The current context
     * @return The current PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Returns UNKNOWN when nothing has been written yet. A stored value must be the name of a
        // PlaylistStatus constant, or valueOf throws IllegalArgumentException.
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            retVal = PlaylistStatus.valueOf(sp.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }

	/**
	 * Assigns the current Playlist.
	 * @param p The Playlist 
	 */
    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }

    /**
     * Saves the Playlist to the given file and broadcasts the result.
     * @param p The Playlist to save
     * @param fileName The destination of the Playlist
     */
    private void savePlaylist(Playlist p, String fileName) {
        // An empty or null filename, or a null Playlist, is reported as ERROR_SAVING without
        // touching any file.
        if (p == null || fileName == null || "".equals(fileName)) {
        	writeStatus(PlaylistStatus.ERROR_SAVING);
        	// The status has to be written before broadcastError, because the broadcast carries
        	// the status field.
        	broadcastError(fileName,null);
        } else {
    		writeStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistFile(p);
    		if (loader != null) try {
                loader.save(this, fileName);
                writeStatus(PlaylistStatus.SAVED);
                Intent br = new Intent();
                br.setAction(BROADCAST_PLAYLIST_SAVED);
                br.addCategory(Intent.CATEGORY_DEFAULT);
                br.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(br);
        	} catch (IOException e) {
        		e.printStackTrace();
        		writeStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName,null);

        	}
        }
    }

    /**
     * Sets the status and writes it to SharedPreferences so it can be read from other components.
     * @param status The new PlaylistStatus
     * @see #readStatus
     */
    private void writeStatus(PlaylistStatus status) {
        // The field is set before the preference is written, so broadcastError sends the same
        // status that readStatus returns.
        this.status = status;
        
        SharedPreferences sp = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        if (sp != null) {
        	SharedPreferences.Editor sed = sp.edit();
        	if (sed != null) {
        		sed.putString(PREF_STATUS,status.name());
                // commit() writes synchronously on this worker thread, so another component
                // reading the status after a broadcast sees the new value.
                sed.commit();
        	}
        }
    }

    /**
     * Broadcasts an error along with the current {@link #status}.
     * @param filename The filename of the Playlist, if any
     * @param playlistId The id of the Playlist, if any
     */
    private void broadcastError(String filename, String playlistId) {
        Intent br = new Intent();
        br.setAction(BROADCAST_ERROR);
        br.addCategory(Intent.CATEGORY_DEFAULT);
        br.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	br.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	br.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(br);
    }

    /**
     * Indicates if the Playlist Manager is expanding a Playlist.
     * @return the status
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates if the Playlist Manager is loading or expanding a Playlist.
     * @return the status
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Indicates if the Playlist Manager is saving or expanding a Playlist.
     * @return the current status
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING counts as saving because an expand can end with a save when
        // SAVE_AFTER_EXPANDING is set.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled, so a save already under way is not
        // interrupted on destroy.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	String action = intent.getAction();

        	if (ACTION_LOAD.equals(action)) {

        		writeStatus(PlaylistStatus.LOADING);

        		String fileName = intent.getStringExtra(EXTRA_FILENAME);
        		// A missing max age extra falls back to 24 hours, not to no limit.
        		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        		Playlist playlist = null;
        		if (fileName == null || "".equals(fileName)) {

                    writeStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(fileName,null);

        		} else {

        			playlist = loadPlaylist(fileName,maxAge);
	                // The cancelled flag is set from onStartCommand on the main thread. It is
	                // checked only after loadPlaylist returns, so a cancelled load still discards
	                // its result.
	                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(fileName,null);

	                } else {

                        if (playlist != null) {
                            // tell receivers the Playlist is available
                            Intent br = new Intent();
                            br.setAction(BROADCAST_PLAYLIST_LOADED);
                            br.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is assigned before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new Playlist.
                            currentPlaylist = playlist;
                            br.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(br);
                        } else {
                            Intent br = new Intent();
                            br.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            br.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            br.putExtra(EXTRA_STATUS, status.name());
                            br.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(br);
                        }
                    }
        		}

        	} else if (ACTION_EXPAND.equals(action)) {

        		writeStatus(PlaylistStatus.EXPANDING);

        		Playlist current = currentPlaylist;

        		if (current != null) {

        			String playlistId = current.id;

        			// A missing resource id defaults to 0, which getStringArray rejects with
        			// Resources.NotFoundException. All four arrays must therefore be supplied.
        			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// An empty filename disables saving. A null filename passes this check, and
                	// savePlaylist then reports ERROR_SAVING.
                	boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                	String[] resFiles;
                	String[] resTitles;
                	String[] resDescriptions;
                	String[] resTrackTypes;

                	Playlist playlist = null;

                	if (cancelled) {

            			writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	                broadcastError(null, current.id);
    	                return;

    	            } else if (current != null) {

            			Resources res = getResources();

            			if (res != null) {

            				expander = new Playlist.PlaylistExpander(current.id,current.name);
            				if (expander != null) {

	                			resFiles = res.getStringArray(filesResId);
			                	resTitles = res.getStringArray(titlesResId);
			                	resDescriptions = res.getStringArray(descriptionsResId);
			                	resTrackTypes = res.getStringArray(trackTypesResId);

			                	// These values are copied so the expanded Playlist keeps the
			                	// metadata of the current one.
			                	expander.created = current.created;
			                	expander.count = current.count;
			                	expander.updated = current.updated;
			                	expander.flags = current.flags;

			                	playlist = expander.addTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();

							}
                        }
            		}

                	// An expander cancelled while tracks were added ends the request. The method
                	// returns before currentPlaylist is replaced.
                	if (expander != null && expander.isCancelled()) {
            			writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	                broadcastError(null, playlistId);
    	                return;
                	}

                	if (playlist != null) {

				        writeStatus(PlaylistStatus.EXPANDED);

                        Intent br = new Intent();
                        br.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        br.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast so receivers read the
                        // expanded Playlist.
                        currentPlaylist = playlist;
                        br.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(br);

                        // The save runs after the EXPANDED broadcast, so the final status becomes
                        // SAVED or ERROR_SAVING instead of EXPANDED.
                        if (saveAfterExpanding) {
                        	savePlaylist(playlist,filename);
                        }

                	} else {

				        writeStatus(PlaylistStatus.ERROR_EXPANDING);
    	                broadcastError(null, playlistId);
                	}

            	} else {

                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
            	}

        	} else if (ACTION_SAVE.equals(action)) {

        		// savePlaylist writes SAVING again, or ERROR_SAVING for a null Playlist or an
        		// empty filename.
        		writeStatus(PlaylistStatus.SAVING);
        		String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist,fileName);

        	} else if (ACTION_CANCEL.equals(action)) {

        		// cancellation is handled in onStartCommand
        	}
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
        	// Cancel is handled here because IntentService runs onHandleIntent one intent at a
        	// time. There, a CANCEL would wait until the current load or expand had finished.
        	if (ACTION_CANCEL.equals(intent.getAction())) {

        		cancelled = true;

            	if (loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
            	}

            	if (expander !=  null) {
            		expander.cancel();
            	}

            	stopSelf();
        	}
        }
        // The CANCEL intent is still passed to super and reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent,flags,startId);
    }
}

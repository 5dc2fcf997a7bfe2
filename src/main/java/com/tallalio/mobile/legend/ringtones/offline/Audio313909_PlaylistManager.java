/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome in a broadcast with the DEFAULT category. One static playlist is shared with other
 * components, and a status value is copied into SharedPreferences, so isLoading, isExpanding and
 * isSaving work without a bound service. onHandleIntent dispatches on the action string and uses
 * loadPlaylist and savePlaylist for file work through Playlist.PlaylistFile. CANCEL is caught in
 * onStartCommand on the main thread; it sets flags that the worker checks after each step, and
 * onDestroy cancels a running read or expansion but not a save.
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

public class Audio313909_PlaylistManager extends IntentService {
	/**
	 * PREFS names the SharedPreferences file and is also the prefix of the action and broadcast
	 * names; extras use the separate EXTRA_PREFIX.
	 */
	private static final String PREFS = "com.tallalio.mobile.legend.ringtones.offline.Audio313909.PlaylistManager";
		private static final String PREFS_STATUS_KEY = "STATUS";
		
		public static final String ACTION_PREFIX = PREFS+".action.";
		public static final String EXTRA_PREFIX = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.";
		public static final String BROADCAST_PREFIX = PREFS+".broadcast.";
		
		public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
		
			public static final String LOAD = ACTION_PREFIX+"LOAD";
				public static final String LOAD_FILENAME = EXTRA_PREFIX+"FILENAME";
				public static final String LOAD_MAX_AGE = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
				/**
				 * Used when a LOAD intent has no LOAD_MAX_AGE extra; a max age of zero or less
				 * turns off the age check in loadPlaylist.
				 */
				public static final long LOAD_DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS; 
			
			public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
			public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
		
			public static final String EXPAND = ACTION_PREFIX+"EXPAND";
			public static final String SAVE_AFTER_EXPANSION = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
			public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
			
			public static final String SAVE = ACTION_PREFIX+"SAVE";
			public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
			
				public static final String FILES_RESOURCE = EXTRA_PREFIX+"FILES_RES_ID";
				public static final String TITLES_RESOURCE = EXTRA_PREFIX+"TITLES_RES_ID";
				public static final String DESCRIPTIONS_RESOURCE = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
				public static final String TRACK_TYPES_RESOURCE = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
				
			public static final String CANCEL = ACTION_PREFIX+"CANCEL";
			
				public static final String STATUS = EXTRA_PREFIX+"STATUS";
				public static final String PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
				public static final String FILENAME = EXTRA_PREFIX+"FILENAME";
	
	/**
	 * Static, so it outlives any one service instance; a successful LOAD or EXPAND replaces it,
	 * and SAVE writes it out.
	 */
	private static Playlist playlist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Only CANCEL sets this, and it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() {
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio313909_PlaylistManager.playlist = playlist;
	}	

	/**
	 * Returns UNKNOWN when no status is stored; valueOf needs the stored text to match an enum
	 * name, which holds for values written by setStatus through name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS,MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREFS_STATUS_KEY))) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY,PlaylistStatus.UNKNOWN.name()));			
		}
		return status;
	}
	
	/**
	 * The field is set first, for broadcastError; commit writes synchronously, so readStatus
	 * called from elsewhere sees the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS,MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXPANDING counts here and in isSaving, so both report true during an expansion.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {		
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns a playlist only for a finished, fresh read, and null otherwise, with the status
	 * telling why; for example, maxAge 86400000 with a file modified two days earlier gives an age
	 * of about 172800000, so the status is STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;		
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the read, so time spent reading does not add to the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this,filename);
				// If the read ends cancelled, the status stays LOADING and null is returned.
				// An empty file is ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.lastModified;
					// A negative age (lastModified later than now) also counts as STALE unless
					// maxAge is zero or less, which skips both checks.
					if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * The broadcast carries the current status field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(FILENAME, filename);			
		}
		if (playlistId != null) {
			broadcast.putExtra(PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);			
	}
	
	private void savePlaylist(Playlist newList, String filename) {
		// A null playlist or a null or empty filename skips the write and drops to ERROR_SAVING
		// plus an error broadcast.
		if ((newList != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(newList);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);						
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);				
					broadcast.putExtra(FILENAME, filename);
					sendBroadcast(broadcast);
					// Returning here is what keeps a successful save away from the error path
					// below; an IOException falls through to it.
					return;
				} catch (IOException e) {							
					e.printStackTrace();
				}
			}			
		}			
		setStatus(PlaylistStatus.ERROR_SAVING);				
		broadcastError(filename, null);		
	}
	
	/**
	 * The name passed to super names the worker thread.
	 */
	public Audio313909_PlaylistManager() {
		super("Audio313909_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A file that is being saved is left alone so the write can finish; a read is cancelled by
		// setting its state directly.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
			(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if ((playlistExpander != null) && 
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE actions on the worker thread and
	 * reports the outcome through broadcasts. CANCEL is handled in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent	intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(LOAD_FILENAME);
				// A missing extra gives the one-day default.
				long maxAge = intent.getLongExtra(LOAD_MAX_AGE,LOAD_DEFAULT_MAX_AGE);
				if ((filename != null) && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation wins over any result, so a load cancelled while toPlaylist was
					// running still reports CANCELLED_LOADING; an expander left cancelled by an
					// earlier EXPAND in this instance counts too.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) ||
											   ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						Intent refreshIntent = new Intent();
						refreshIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						refreshIntent.addCategory(Intent.CATEGORY_DEFAULT);					
						// The shared playlist is replaced before the broadcast, so receivers
						// that call getCurrentPlaylist() see the new one.
						playlist = newPlaylist;
						refreshIntent.putExtra(FILENAME, filename);
						sendBroadcast(refreshIntent);
					} else {
						Intent refreshIntent = new Intent();
						refreshIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);				
						refreshIntent.addCategory(Intent.CATEGORY_DEFAULT);					
						// The status is STALE, NOT_FOUND or ERROR_LOADING, and it
						// tells receivers why nothing was loaded.
						refreshIntent.putExtra(STATUS, status.name());
						refreshIntent.putExtra(FILENAME, filename);
						sendBroadcast(refreshIntent);
					}
				} else {
					// A LOAD with no filename or an empty one is reported as ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);								
					broadcastError(filename, null);
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static reference is read once into a local, so this run uses one playlist
				// even if it is replaced meanwhile.
				Playlist currentPlaylist = playlist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					int filesResource = intent.getIntExtra(FILES_RESOURCE, 0);
					int titlesResource = intent.getIntExtra(TITLES_RESOURCE, 0);
					int descriptionsResource = intent.getIntExtra(DESCRIPTIONS_RESOURCE, 0);
					int trackTypesResource = intent.getIntExtra(TRACK_TYPES_RESOURCE, 0);				
					String filename = intent.getStringExtra(FILENAME);			
					// "".equals(null) is false, so a null filename passes this check; savePlaylist
					// then rejects it and reports ERROR_SAVING after the EXPANDED broadcast.
					boolean saveAfterExpanding = (!"".equals(filename) &&
												  intent.getBooleanExtra(SAVE_AFTER_EXPANSION, false));					
					Playlist expandedPlaylist = null;
					// A CANCEL that arrived before this point stops the expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) { 
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,currentPlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResource);
								String[] titles = resources.getStringArray(titlesResource);
								String[] descriptions = resources.getStringArray(descriptionsResource);
								String[] trackTypes = resources.getStringArray(trackTypesResource);
								// The expanded playlist keeps the current metadata; its tracks
								// come from the four parallel string arrays read above.
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.category = currentPlaylist.category;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					}
					// Cancellation during the build is reported even if build returned a playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							Intent refreshIntent = new Intent();
							refreshIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							refreshIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is replaced before the broadcast and before the
							// optional save, so the status goes EXPANDED, then SAVING, then SAVED
							// or ERROR_SAVING.
							playlist = expandedPlaylist;
							refreshIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(refreshIntent);
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);				
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);				
					broadcastError(null, null);
				}
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				Playlist currentPlaylist = playlist;
				String filename = intent.getStringExtra(FILENAME);
				savePlaylist(currentPlaylist, filename);			
			} else if (CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when the intent arrives, so CANCEL reaches work already
		// running on the worker thread instead of waiting in the queue.
		if ((intent != null) && CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}					
			// The service is asked to stop, and onDestroy then cancels the same work again; the
			// CANCEL intent is still passed to super and queued, where onHandleIntent does nothing
			// with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist file with an age limit,
 * expanding the shared current playlist with tracks from string-array resources, and saving it,
 * each reported by a broadcast. Every job moves a status through setStatus, which persists it to
 * private SharedPreferences so other components can poll it through readStatus and the is*
 * helpers. The loaded or expanded playlist is kept in a static field that the expand and save jobs
 * read, so a load or setCurrentPlaylist must come before them. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the running loader or expander and stops the
 * service.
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

public class Audio313893_PlaylistManager extends IntentService {

	/**
	 * Prefix for every broadcast and action name, and also the name of the SharedPreferences file
	 * that holds the persisted status.
	 */
	private static final String WHERE_AM_I = "com.tallalio.mobile.legend.ringtones.offline.Audio313893.PlaylistManager";

	/**
	 * broadcasts
	 */
	private static final String
	PLAYLIST_LOADED       = WHERE_AM_I + ".broadcast.PLAYLIST_LOADED",
	PLAYLIST_NOT_LOADED   = WHERE_AM_I + ".broadcast.PLAYLIST_NOT_LOADED",
	PLAYLIST_EXPANDED     = WHERE_AM_I + ".broadcast.PLAYLIST_EXPANDED",
	PLAYLIST_SAVED        = WHERE_AM_I + ".broadcast.PLAYLIST_SAVED",
	ERROR                 = WHERE_AM_I + ".broadcast.ERROR";

	/**
	 * actions
	 */
	private static final String
	ACTION_LOAD   = WHERE_AM_I + ".action.LOAD",
	ACTION_EXPAND = WHERE_AM_I + ".action.EXPAND",
	ACTION_SAVE   = WHERE_AM_I + ".action.SAVE",
	ACTION_CANCEL = WHERE_AM_I + ".action.CANCEL";

	/**
	 * extras
	 */
	public static final String
	EXTRA_STATUS                      = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.STATUS",
	EXTRA_FILENAME 		              = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILENAME",
	EXTRA_PLAYLIST_ID                 = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID",
	EXTRA_MAX_AGE_MILLISECS           = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
	EXTRA_FILES_RES_ID                = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILES_RES_ID",
	EXTRA_TITLES_RES_ID               = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID         = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID          = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	EXTRA_SAVE_AFTER_EXPANDING        = "com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
	 * it, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel; loader holds whichever file job ran last, load or save.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Shared by all instances in the process; replaced on a successful load or expand and read by
	 * the expand and save jobs.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set only by a cancel intent and never cleared in this class, so it affects each later intent
	 * handled by this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * load a playlist from file using the filename
	 * @return the loaded playlist, or null if the file is stale, missing,
	 * unreadable, or the loading was cancelled or empty
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist loadedPlaylist = null;// stays null if the file is older than the maximum age or if an error occurs
			loader = new Playlist.PlaylistFile();
			if (loader != null) {
				try {
					// Taken before loading, so the time spent reading the file counts toward its
					// age.
					long now = System.currentTimeMillis();
					loader.load(this, filename);
					// A cancelled load returns null and leaves the status as LOADING; an empty one
					// is ERROR_LOADING.
					if ( !loader.isCancelled() && !loader.hasFailed() ) { // if we had a cancellation, just return
						long fileAge = now - loader.lastModified;
						// A non-positive maximum age disables the check. With the default one day
						// (86,400,000 ms), a file written two days ago gives fileAge 172,800,000
						// and is STALE; a modification time in the future gives a negative age and
						// is STALE too.
						if ( !(maxAgeMilliseconds > 0L && (fileAge < 0L || fileAge > maxAgeMilliseconds)) ) {
							loadedPlaylist = loader.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} catch (FileNotFoundException e) {
					// A missing file gets its own NOT_FOUND status, so listeners can tell it apart
					// from a read error through the status extra.
					setStatus(PlaylistStatus.NOT_FOUND);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		return loadedPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no job has stored a status yet. valueOf would throw on an unrecognised
	 * name, but setStatus only stores enum names.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(WHERE_AM_I, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Both this and isSaving treat EXPANDING as busy, so callers polling either one see an
	 * expansion in progress.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING ;
	}
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING ;
	}
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING with an error broadcast; only a completed save returns early with
		// PLAYLIST_SAVED.
		if (p != null && filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistFile(p);
				if (loader == null) {
					return;
				}
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(Audio313893_PlaylistManager.PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component right after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;

		SharedPreferences prefs = getSharedPreferences(WHERE_AM_I, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(KEY_STATUS, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Carries whatever status was last set, so callers set the specific failure status first; the
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(Audio313893_PlaylistManager.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);			
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(intent);
	}

	public Audio313893_PlaylistManager() {
		super(Audio313893_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
			// A save in progress is left to finish; only a pending or running load or expansion is
			// cancelled when the service is torn down.
			if (status != PlaylistStatus.SAVING) {
				if (loader != null && (loader.isPending() || loader.isRunning() )) {
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
			}
			if (expander != null && (expander.isPending() || expander.isRunning())) {
				expander.cancel();
			}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// IntentService calls this on one worker thread, one intent at a time, so these jobs
			// never overlap.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day count as stale.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked first, so a load cancelled midway reports
					// CANCELLED_LOADING even though loadPlaylist left the status at LOADING.
					if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(Audio313893_PlaylistManager.PLAYLIST_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intentBroadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intentBroadcast);
							return;
						} else {
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(Audio313893_PlaylistManager.PLAYLIST_NOT_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells listeners why nothing loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING for a cancelled file.
							intentBroadcast.putExtra(EXTRA_STATUS, status.name());
							intentBroadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intentBroadcast);
							return;
						}
					}
				} else {
					// A missing or empty filename is reported as an error before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistID = null;
				int expandFailed = 0;
				Playlist expandedPlaylist = null;
				// Expansion works on the playlist left by an earlier load or setCurrentPlaylist;
				// without one it fails as ERROR_EXPANDING with no playlist id in the broadcast.
				Playlist origPlaylist = currentPlaylist;
				if (origPlaylist != null) {
					playlistID = origPlaylist.id;
					// The four resource ids default to 0 and must name real string arrays, since
					// getStringArray throws for an unknown id.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check: with the save flag set,
					// saveAfterExpanding is true and savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = ( !"".equals(filename) ) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else {
						if (origPlaylist != null) {
							Resources r = getResources();
							if (r != null) {
								expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
								if (expander != null) {
									String[] fileNames = r.getStringArray(filesResID);
									String[] titles = r.getStringArray(titlesResID);
									String[] descriptions = r.getStringArray(descriptionsResID);
									String[] trackTypes = r.getStringArray(trackTypesResID);
	
									// copy over the attributes not passed to the constructor
									expander.description = origPlaylist.description;
									expander.imageUrl = origPlaylist.imageUrl;
									expander.author = origPlaylist.author;
									expander.category = origPlaylist.category;
	
									// The new playlist keeps the original id and name and takes
									// its tracks from the four arrays.
									expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						// expander cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(Audio313893_PlaylistManager.PLAYLIST_EXPANDED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(intentBroadcast);
						// Saving runs after the EXPANDED broadcast, moving the status on to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// A null result from build counts as a failed expansion.
						expandFailed = 1;
					}
				} else {
					expandFailed = 1;
				}
				if (expandFailed == 1) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the shared current playlist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {

			String action = intent.getAction();
			// Handled here on the main thread because the worker is busy with the running job, and
			// a cancel queued behind that job would only arrive after it finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true; //thread-safe
				if (loader != null) {
					// stops the loading of additional items since a cancellation occurred
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf stops the service, whose onDestroy then cancels anything still pending
				// or running.
				stopSelf();
			}
		}
		// The superclass still queues the cancel intent, which reaches onHandleIntent and is
		// ignored there.
		return super.onStartCommand(intent, flags, startId);
	}
}

package com.tallalio.mobile.legend.ringtones.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This {@link IntentService} is responsible for loading, saving
 * and expanding playlists in the background (specifically, in a worker thread
 * other than the UI thread).
 */
public class Audio313881_PlaylistManager extends IntentService {
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is cancelled, empty, stale or unreadable. Stale, missing, empty
	 * and unreadable files also persist a matching status; a cancelled load leaves the status
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null)
			return null;

		try {
			// Taken before the load, so time spent reading the file does not count toward its age.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);

			if (playlistFile.isCancelled())
				return null;

			if (playlistFile.hasFailed()) {
				persistStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// With the default limit of 86,400,000 ms (24 hours), a file modified 25 hours earlier
			// has an age of 90,000,000 ms and is stale. A negative age (a modification time in the
			// future) is also treated as stale. A limit of zero or less disables the check.
			long age = now - playlistFile.lastModified;

			// A file older than the specified maximum age is
			// reported as stale and not used.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				persistStatus(PlaylistStatus.STALE);
				return null;
			}

			loadedPlaylist = playlistFile.toPlaylist(this);

			persistStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException fileNotFound) {
			persistStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			persistStatus(PlaylistStatus.ERROR_LOADING);
		}

		return loadedPlaylist;
	}

	/**
	 * Get the status of the playlist manager. The status is stored in shared
	 * preferences since the playlist manager itself may be destroyed and
	 * re-created multiple times during the lifetime of the application.
	 * 
	 * @param context the context of a calling activity.
	 * @return the persisted status of the playlist.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when no status has ever been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Set the playlist shared by the playlist manager.
	 * 
	 * @param pl the new current playlist.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	public Audio313881_PlaylistManager() {
		super("Audio313881_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a pending or running load is marked cancelled
		// when the service goes away.
		if (status != PlaylistStatus.SAVING && 
				((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))) {
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();

		// Each branch persists a status before it broadcasts, because broadcastError and the
		// NOT_LOADED broadcast report the current status.
		if ("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager.action.LOAD".equals(action)) {
			persistStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILENAME");
			// Defaults to 86,400,000 ms (24 hours) when the sender gives no maximum age.
			final long maxAgeMillis = intent.getLongExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			Playlist playlist = null;

			if (filename == null || "".equals(filename)) {
				persistStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} 

			playlist = loadPlaylist(filename, maxAgeMillis);

			// Checked even when a playlist came back, so a cancellation always produces
			// CANCELLED_LOADING instead of a loaded broadcast.
			if (cancelled
					|| (playlistFile != null && playlistFile.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled()))
			{
				persistStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				// Notify interested parties if playlist was actually loaded from file
				Intent bcastIntent = new Intent();
				bcastIntent.setAction("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager.broadcast.PLAYLIST_LOADED");
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				bcastIntent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(bcastIntent);
			} else {
				// Notify interested parties that playlist not loaded from file
				Intent bcastIntent = new Intent();
				bcastIntent.setAction("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
				bcastIntent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.STATUS", status.name());
				bcastIntent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(bcastIntent);
			}
		} else if ("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager.action.EXPAND".equals(action)) {
			persistStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			Playlist curPlaylist = currentPlaylist;
			if (curPlaylist == null) {
				// Nothing to expand
				persistStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept before expansion because currentPlaylist is replaced by the expanded playlist
			// on success.
			String playlistId = curPlaylist.id;

			int filesResId = intent.getIntExtra(
					"com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(
					"com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(
					"com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(
					"com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILENAME");
			// An empty filename disables the save. A null filename passes this test, but
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename)) &&
					intent.getBooleanExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			// Only catches a cancellation that arrived before expansion started. A later one is
			// seen through the expander's cancelled state below.
			if (cancelled) {
				// Cancelled before we began
				persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, curPlaylist.id);
				return;
			} else if (getResources() != null) // can lookup real titles, track
				// types, etc. from resources
				{
				playlistExpander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.name);
				if (playlistExpander != null) {
					String[] playlistFiles = getResources().getStringArray(
							filesResId);
					String[] playlistFileTitles = getResources()
							.getStringArray(titlesResId);
					String[] playlistFileDescriptions = getResources()
							.getStringArray(descriptionsResId);
					String[] playlistFileTrackTypes = getResources()
							.getStringArray(trackTypesResId);

					// These lines assign attributes of the current playlist to
					// the expanded version since we expect the expanded version
					// to have the same top-level attributes as the pre-expanded
					// version.
					playlistExpander.vendor = curPlaylist.vendor;
					playlistExpander.version = curPlaylist.version;
					playlistExpander.uri = curPlaylist.uri;
					playlistExpander.errorMessage =	curPlaylist.errorMessage;

					playlist = playlistExpander
							.addTracks(playlistFiles, playlistFileTitles,
									playlistFileDescriptions,
									playlistFileTrackTypes).build();
				}
			}

			if (playlistExpander != null && playlistExpander.isCancelled()) {
				// Cancelled before we finished
				persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				persistStatus(PlaylistStatus.EXPANDED);
				// Notify interested parties that the playlist was expanded
				Intent bcastIntent = new Intent();
				bcastIntent
						.setAction("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist is replaced before the broadcast is sent, so receivers
				// that call getCurrentPlaylist see the expanded version.
				currentPlaylist = playlist;
				bcastIntent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id);
				sendBroadcast(bcastIntent);

				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				persistStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager.action.SAVE".equals(action)) {
			persistStatus(PlaylistStatus.SAVING);

			savePlaylist(currentPlaylist, intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILENAME"));
		} else if ("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager.action.CANCEL".equals(action)) {
			// Ignored. Cancellation is handled in onStartCommand(), below.
		}
	}

	/**
	 * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
	 * any file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

		if (playlist == null || filename == null || "".equals(filename)) {
			persistStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			persistStatus(PlaylistStatus.SAVING);
		}

		if ((playlistFile = new Playlist.PlaylistFile(playlist)) == null) {
			return;
		}

		try {
			playlistFile.save(this, filename);
			newStatus = PlaylistStatus.SAVED;
			persistStatus(newStatus);

			// Notify interested parties that the playlist was saved
			Intent bcastIntent = new Intent();
			bcastIntent
					.setAction("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager.broadcast.PLAYLIST_SAVED");
			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			bcastIntent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(bcastIntent);
		} catch (IOException ex) {
			newStatus = PlaylistStatus.ERROR_SAVING;
			persistStatus(newStatus);
			ex.printStackTrace();
			broadcastError(filename, null);
		}
	}

	/**
	 * The status is kept in memory and also committed synchronously, so readStatus in other
	 * components sees it as soon as this returns.
	 */
	private void persistStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// Persist newStatus in shared preferences since we may be destroyed and
		// re-created multiple times, and we need to persist our status across
		// those multiple incarnations
		SharedPreferences prefs = 
			getSharedPreferences("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries whatever status was persisted last, so callers persist the specific
	 * error first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager.broadcast.ERROR");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			bcastIntent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			bcastIntent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(bcastIntent);
	}

	/**
	 * CANCEL is acted on here, on the main thread, because onHandleIntent runs queued intents one
	 * at a time on the worker thread. A CANCEL handled there would only run after the work it is
	 * meant to stop. The intent is still passed on to super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager.action.CANCEL".equals(action)) {
				// Set before stopping so that the worker thread sees it whether or not the file
				// and expander objects exist yet.
				cancelled = true;

				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}

package com.tallalio.mobile.legend.ringtones.offline;

import android.Manifest;
import android.app.Dialog;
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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

import java.io.File;
import java.io.IOException;

public class Audio313893 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean loggingEnabled = true;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio313893_activity_title);
    }

    /**
     * Because the field is static, one checker serves every instance of this activity;
     * isParentReachable passes it the current activity and the fixed key "material", so the answer
     * depends on the checker's logic and that key, not on per-instance state.
     */
    private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent chain comes from a string-array resource, so which screens count as parents
        // can be changed in resources without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is absent. It is
     * saved under "StatusText" and restored in onCreate, and the audio receiver compares it with
     * the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. onServiceDisconnected
     * leaves it in place and clears only serviceBound, so most methods null-check this field
     * rather than the bound flag.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled by cacheServiceConnection. The context-menu download, delete and rewind branches call
     * it directly when it is non-null and otherwise start AudioCacheService with an intent, so a
     * null value is an expected state.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so its loop, which checks isCancelled on each item, stops
     * reading activity fields once the screen is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;


    /**
     * Bundle key for lastFailedUrl. onSaveInstanceState and onCreate must use the same key, so the
     * constant is shared rather than repeated as a literal.
     */
    private static final String EXTRA_LAST_FAILED_URL = "LastBad7Html";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog; the two values must
     * stay distinct because each switch picks its branch by id alone.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int METADATA_PROGRESS_DIALOG = 3;

    /**
     * -1 means the app-name resource has not been looked up yet; onCreate fills it once through
     * AppNameProvider and the share paths pass it back to AppNameProvider.getAppName.
     */
    int appNameRes = -1;

    /**
     * Stored in the activity-private file from getPreferences, like PREF_LIST_INDEX and
     * PREF_PLAYER_STATE, while the repeat and shuffle keys live in the named file returned by
     * getPrefs, so the two groups are read from different files.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * -1 in either field means no ringtone request is in progress. Both are set before a
     * permission or settings prompt, read when the answer arrives, reset to -1 afterwards, and
     * saved in the instance state so a recreated activity can finish the request.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Inflated once in onCreateDialog for the track-info dialog and reused by onPrepareDialog to
     * fill its sections and by onSaveInstanceState to read its scroll offset.
     */
    private View infoDialogView;
    /**
     * True from the moment showTrackInfo shows the dialog until OK or cancel; onCreate uses it to
     * force a fresh playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    /**
     * Holds the multi-line stream-statistics text built in showTrackInfo; an empty value hides
     * that section of the info dialog.
     */
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog; updateTrackInfoViews resets it to 0 so new info starts at the top.
     */
    int infoScrollY;
    /**
     * The item whose metadata is being fetched. Non-null means a fetch is under way, so it is
     * parcelled into the saved state and, after recreation, makes onCreate load the playlist with
     * a maximum age of 0.
     */
    AudioItem pendingItem;
    PendingTask pendingTask;
    /**
     * Compared by isNewFailure before a live-stream metadata fetch; a live item whose URL equals
     * it gets empty info at once instead of a new download. volatile makes a write from another
     * thread visible to the UI thread.
     */
    volatile String lastFailedUrl;

    private StreamType playerMode = StreamType.STREAM;

    /**
     * One Toast is reused by showToast so a fast series of mode changes replaces the visible
     * message instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Starting colours only; applyThemeColors, called at the end of onCreate and again when the
     * toolbar swatch is ready, overwrites both before the indicators are normally tinted.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    private int toolbarColor;

    /**
     * These flags start as true and gate the matching context-menu entries and their handlers; the
     * ringtone entry also needs hasCellularPhone to return true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean blinkOn = false;


    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity, which
     * is the main thread; the metadata callbacks rely on this to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation, since a static playlist has nothing to refresh.
     */
    private boolean refreshNeeded;
    /**
     * Remembers that the busy spinner should run once a refresh item exists. updateRefreshAction
     * sets it when the menu is not built yet, and onCreateOptionsMenu replays it after inflation.
     */
    private boolean progressWhenReady;

    /**
     * Used as playlistId both for the resource-built playlist in onCreate and for the shell given
     * to the playlist manager in expandPlaylist, so both paths label their playlists with the same
     * id.
     */
    private static final String PLAYLIST_KEY = "Audio313893/playlist_792629_671848_313893";

    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * selects the load path in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected or refreshList that finds both a playlist and a
     * service starts track 0 and clears the flag. onCreate resets it to false.
     */
    private boolean pendingRestore;

    private Playlist playlist;

    private ImageButton pauseButton;
    private ImageButton playButton;


    private TextView trackTitleView;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private SeekBar seekBar;

    /**
     * The callbacks run on the main thread after bindService in onStart or playTrack.
     * onServiceConnected picks up the service, refreshes the seek bar, and settles which Playlist
     * instance the list and the service share.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The binder carries a reference to the service object itself, so the activity calls
            // AudioService methods directly instead of going through intents.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            setupSeekBar();
            // A service that is already paused gets the blinking time display straight away, the
            // same effect the Paused broadcast would have produced.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three outcomes. If the service holds a non-empty playlist that isSamePlaylist
                // matches, the activity adopts the service's instance so list rows show live
                // state. If it holds a different non-empty one, nothing changes and that playlist
                // keeps playing. If it holds none or an empty one, the activity's playlist is
                // handed over without auto-start.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A restore that was waiting for the service plays track 0 now and is cleared so
                // it cannot fire twice.
                if (pendingRestore) {
                    playTrack(0);
                    pendingRestore = false;
                }
            }
            // Indicators are drawn from the stored modes, which getRepeatMode and getShuffleMode
            // read from preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; onStart checks it together with serviceBindPending before
            // it binds again.
            serviceBound = false;
        }

    };
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // Points the cache service at this screen's own cache file, so cache records for this
            // playlist are kept under the name Audio313893_cache.dat.
            audioCacheService.switchCacheFile("Audio313893_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // A disconnect drops cacheStore along with the bound flag.
            cacheStore = null;
        }

    };
    private AudioCacheStore cacheStore;

    /**
     * BlinkTimer runs this runnable repeatedly while started; each run flips the current-time view
     * between visible and invisible, so a paused position flashes. Receivers stop it and force the
     * view visible when playback resumes, prepares or stops.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service once a second while it is playing and reposts itself through the seek bar,
     * so the loop ends on its own once playback stops or the seek bar is gone. A position of -1
     * shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Reconciles stored cache records with the files on disk and the service's player state on a
     * background thread, then redraws the list if any record changed. The activity field must be
     * set before execute, since doInBackground reads the playlist and both services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio313893 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            CacheItem cacheItem;

            boolean save = false;

            // The playlist and service references are read once into locals so the null checks
            // below apply to fixed objects even if the activity replaces its fields while the loop
            // runs.
            final Playlist currentPlaylist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            final AudioService currentService = activity.audioService;

            if (currentPlaylist != null && cacheService != null) {
                // canStream holds NetworkChecker.isStorageAvailable() and decides whether a
                // downloaded flag may stay set; canDownload holds NetworkChecker.isAvailable() and
                // decides whether queued items start downloading.
                boolean canStream = NetworkChecker.isStorageAvailable();
                boolean canDownload = NetworkChecker.isAvailable();

                if (currentService != null) {
                    // When the service plays a different playlist, the items are compared with
                    // AudioItem.empty() instead of the service's current item, so they are matched
                    // against it rather than against the service's track.
                    boolean matches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    // The loop checks isCancelled before each item, so the cancel from onStop ends
                    // it after the item being handled.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);

                            if (cacheService.containsItem(url)) {
                                boolean update = false;
                                cacheItem = cacheService.getItem(url);
                                // Only keep the downloaded flag if the
                                // cached file exists and can be streamed
                                if (cacheItem.downloaded && !(canStream && activity.hasCachedFile(url))) {
                                    cacheService.setDownloaded(url, false);
                                    update = true;
                                }

                                CacheItem.ItemStatus status = cacheItem.status;
                                // A queued item is downloaded only when the network is available
                                // and the item is cacheable and not live; otherwise it stays
                                // queued for a later pass.
                                if (canDownload && status == CacheItem.ItemStatus.QUEUED) {
                                    // If it can be downloaded and has status queued, download it
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        cacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING) && (!matches || !isCurrentItem)) {
                                    // If it has status playing or streaming but either isn't the current
                                    // playlist or isn't the current item, fix its status
                                    cacheService.setStatus(url, CacheItem.ItemStatus.STOPPED);
                                    update = true;
                                }

                                if (update) {
                                    save = true;
                                }
                            }

                            // Only the service's current track in a matching playlist is updated:
                            // STREAMING if it plays while streaming, PLAYING if it plays
                            // otherwise, PAUSED if paused. Any other state leaves the record
                            // alone, and setting a status counts as a change even when it equals
                            // the old one.
                            if (matches) {
                                if (isCurrentItem) {
                                    CacheItem.ItemStatus status = null;
                                    if (currentService.isPlaying()) {
                                        if (currentService.isStreaming()) {
                                            status = CacheItem.ItemStatus.STREAMING;
                                        } else {
                                            status = CacheItem.ItemStatus.PLAYING;
                                        }
                                    } else if (currentService.isPaused()) {
                                        status = CacheItem.ItemStatus.PAUSED;
                                    }

                                    if (status != null) {
                                        cacheService.setStatus(url, status);
                                        save = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (cacheService.containsItem(url)) {
                                boolean update = false;
                                cacheItem = cacheService.getItem(url);
                                if (cacheItem.downloaded && !(canStream && activity.hasCachedFile(url))) {
                                    cacheService.setDownloaded(url, false);
                                    update = true;
                                }
                                if (update) {
                                    save = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                cacheService = activity.audioCacheService;
            }

            // The Boolean tells onPostExecute whether any cache record changed during the pass.
            return new Boolean(save);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean save = (Boolean) result;

            // A cancelled task skips the redraw; otherwise the adapter is refreshed only when a
            // record changed, so an unchanged cache costs no rebind.
            if (!isCancelled()) {
                if (save && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The stored preference comes first, with OFF when the key is absent. The fallback chain to
     * the playlist, then the service, then OFF runs only when getPrefs returns null. A stored
     * string that is not a RepeatMode name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String s = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for shuffle: the stored name under PREF_PLAYLIST_MODE,
     * SEQUENTIAL when the key is absent, and the playlist or service or SEQUENTIAL only when
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String s = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the list's scroll position and the playlist's playback state to the activity-private
     * preferences; refreshList reads PREF_LIST_INDEX back to scroll. Example: rows 0 and 1 partly
     * hidden and row 2 fully shown store 2; no fully visible row, as in an empty list, stores 0.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int currentTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentTrackIndex == -1) {
                currentTrackIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(PREF_LIST_INDEX, currentTrackIndex);

                    if (playlist != null) {
                        ed.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        ed.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause or the
                    // refresh that triggered this returns.
                    ed.commit();
                }
            }
        }
    }

    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * True only when both the service and the playlist exist and isSamePlaylist says the service
     * plays this screen's list. Controls, the seek bar and the audio receiver use it to ignore a
     * service busy with another screen's playlist.
     */
    private boolean isPlayingPlaylist() {
        boolean matches = false;
        if (this.audioService != null) {
            if (this.playlist != null) {
                matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            }
        }
        return matches;
    }

    /**
     * A named preference file, separate from the per-activity file that getPreferences returns;
     * shuffle and repeat modes live here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.tallalio.mobile.legend.ringtones.offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Utility methods
     */

    private boolean canWriteSettings() {
        // From API 23 (M) the write-settings grant is checked at run time; on earlier versions the
        // check is skipped and true is returned, so callers go straight to the storage permission
        // step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Lower-casing "Audio" gives the event name "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item. Example: title "Rain", artist "Ann", album "Live" and a
     * URL give "Rain (Ann, Live) " plus the URL, passed into listening_to. With no title the URI
     * alone is used, and with neither the name is empty.
     */
    private String describeItem(AudioItem item) {
        String name = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                name = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Brackets appear only when at least one of artist, album or year is present, and
                // commas join just the parts that exist, so an item with only a year reads "Title
                // (year)".
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                if (item.hasUrl()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    name = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    /**
     * Sets the item as a ringtone, notification or alarm sound once storage write access is
     * granted. With access it maps requestCode to a RingtoneManager type and runs setRingtoneItem
     * at once; without it the request goes to the system prompt, whose answer
     * onRequestPermissionsResult handles using pendingItemIndex.
     */
    private void saveWithPermission(int requestCode, int itemIndex) {
        // Stored first because the rationale dialog and the later permission callback both read
        // these fields instead of the arguments.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the prompt is shown only after the user
            // confirms; Cancel, any other button or dismissing the dialog drop the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio313893.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Unknown request codes fall through without setting anything, and the pending pair is
            // cleared in every case.
            switch (requestCode) {
                case RINGTONE_REQUEST:
                    setRingtoneItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setRingtoneItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setRingtoneItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the user to allow system-settings writes before a sound can be set. OK opens the system
     * screen for this package with request code 50, which onActivityResult handles; Cancel or
     * dismissal clear the pending request.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.tallalio.mobile.legend.ringtones.offline"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * for the stored copy; the result arrives later as a LOADED or NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.tallalio.mobile.legend.ringtones.offline.Audio313893.PlaylistManager.action.LOAD", null, this, Audio313893_PlaylistManager.class);
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILENAME", "Audio313893_playlist.json");
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a row that is no longer bound to a position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        String currentLabel = analyticsEventName();
        String currentContext = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id of each entry selects the branch in
     * onContextItemSelected and the item id carries the row index. Nothing is added for an invalid
     * index or when no playlist is loaded.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    // Track title as header
                    menu.setHeaderTitle(item.title);

                    // Add options for track info, ringtone, notification, alarm, share
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    // A null item still gets the sound and share entries under a generic header,
                    // but no track-info entry.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry appears only when the ringtone flag is set and
                // hasCellularPhone returns true.
                if (this.ringtoneEnabled && hasCellularPhone()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the request code used by requestWriteSettings. Returning with the grant
            // resumes the saved request through saveWithPermission; returning without it drops the
            // request.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        saveWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;

    /**
     * Handles the player bar buttons. Play, pause and stop go to the service as start-service
     * intents. Previous and next go to the service only when it plays this playlist and otherwise
     * just move the local selection. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is handed this screen's playlist first, so play starts this list
                    // even if the service was playing another; a missing playlist sends index 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    svc.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    svc.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.PLAYER_TYPE", 0);
                    startService(svc);

                    String currentLabel = analyticsEventName();
                    String currentContext = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svc);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent svc = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(svc);
                } else if (playlist != null) {
                    playlist.previousTrack();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svc);
                } else if (playlist != null) {
                    playlist.nextTrack(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, (getString(R.string.audio_shuffle_is_on)));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, (getString(R.string.audio_shuffle_is_off)));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (getString(R.string.repeating_current_song)));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (getString(R.string.repeating_all_songs)));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, (getString(R.string.repeat_is_off)));
                    break;
                }
            }
        }
    }

    /**
     * Dispatches the long-press entries. The item id is the row index and the group id the action;
     * an id of -1 and unknown groups go to the superclass. A known group whose action cannot run
     * breaks out of the switch and still returns true, which consumes the selection.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The index of the selected item
        int which = item.getItemId();
        if (which != -1) {
            int groupId = item.getGroupId();

            Intent intent = null;
            switch (groupId) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    // Without write-settings access the request detours through the system
                    // settings screen; with it the storage permission step runs next.
                    if (canWriteSettings()) {
                        saveWithPermission(RINGTONE_REQUEST, which);
                    } else {
                        requestWriteSettings(RINGTONE_REQUEST, which);
                    }
                    return true;
                }
                break;
            case 2: // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(NOTIFICATION_REQUEST, which);
                    } else {
                        requestWriteSettings(NOTIFICATION_REQUEST, which);
                    }
                    return true;
                }
                break;
            case 3: // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(ALARM_REQUEST, which);
                    } else {
                        requestWriteSettings(ALARM_REQUEST, which);
                    }
                    return true;
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    {
                        if (this.playlist != null) {
                            AudioItem clicked = this.playlist.getItem(which);
                            if (clicked != null) {
                                String text = describeItem(clicked);
                                // A zero-length description falls back to the listening_to text
                                // built around the app name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameRes));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6: // track info
                {
                    if (this.playlist != null) {
                        AudioItem clicked = playlist.getItem(which);
                        if (clicked != null) {
                            boolean isLive = clicked.source.isLive();
                            // Only the item is recorded here. The fetch starts in onPrepareDialog
                            // when the progress dialog is prepared, which is why pendingItem must
                            // be set before showDialog.
                            this.pendingItem = clicked;
                            showDialog(METADATA_PROGRESS_DIALOG);
                        }
                    }
                }
                break;
            case 11: // download
                if (playlist != null) {
                    AudioItem clicked = playlist.getItem(which);
                    if (clicked != null && clicked.isCacheable() && !clicked.source.isLive()) {
                        // A bound cache service gets the call directly with true as the third
                        // argument; otherwise the intent carries the URI with AUTOPLAY set to
                        // true, so both routes handle the same request.
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(clicked.uri, false, true);
                        } else {
                            intent = new Intent("com.tallalio.mobile.legend.ringtones.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI", clicked.uri);
                            intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Same as group 11, but the direct call passes false and the intent sets AUTOPLAY to
            // false.
            case 12: // download and play in background
                if (playlist != null) {
                    AudioItem clicked = playlist.getItem(which);
                    if (clicked != null && clicked.isCacheable() && !clicked.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(clicked.uri, false, false);
                        } else {
                            intent = new Intent("com.tallalio.mobile.legend.ringtones.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI", clicked.uri);
                            intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem clicked = playlist.getItem(which);
                    if (clicked != null) {
                        audioCacheService.cancelDownload(clicked.uri);
                        return true;
                    }
                }
                break;
            case 14: // stream
                playTrack(which);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 15: // play
                playTrack(which);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause
                // Pause and stop act on whatever the service is playing, so they are sent only
                // when the service plays this playlist and the row index is valid; the index
                // itself is not sent.
                if (this.audioService != null && this.playlist != null) {
                    boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean validIndex = matches && this.playlist.isValidIndex(which);
                    if (validIndex) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17: // stop
                if (this.audioService != null && this.playlist != null) {
                    boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean validIndex = matches && this.playlist.isValidIndex(which);
                    if (validIndex) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 18: // rewind
                if (this.audioService != null && this.playlist != null) {
                    boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean validIndex = matches && this.playlist.isValidIndex(which);
                    boolean refresh = false;
                    // When the service plays this playlist, the player seeks to 0 and the stored
                    // progress for the row's URI is reset. Otherwise only the stored progress is
                    // reset, if the cache service is bound, so a later play starts from the
                    // beginning.
                    if (validIndex) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(which), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUriAt(which), 0);
                        refresh = true;
                    }
                    // true is returned early only when an adapter exists to redraw; otherwise the
                    // case breaks and the final return still yields true.
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19: // delete
                if (playlist != null) {
                    AudioItem clicked = playlist.getItem(which);
                    if (clicked != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(clicked.uri);
                        } else {
                            intent = new Intent("com.tallalio.mobile.legend.ringtones.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI", clicked.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the player controls, wires the buttons and list, restores saved dialog, permission
     * and refresh state, then builds the playlist directly from resources or asks the playlist
     * manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio313893_activity_title);

        // Ensure controls are present
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated from a ViewStub; an inflation that yields no view hides the
        // stub so the layout has no empty gap.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The lazy lookups here and in updateControls share the same fields, so whichever runs
        // first fills them.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean gettingTrackInfo = false;
        if (appNameRes == -1) {
            appNameRes = AppNameProvider.getAppNameRes(this);
        }

        // Restores what onSaveInstanceState wrote; the Bundle keys here must match the ones used
        // there.
        if (savedInstanceState != null) {
            // Check if track information dialog is showing
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString(EXTRA_LAST_FAILED_URL);
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingTrackIndex", -1);

            // Check if playlist metadata is being retrieved
            pendingItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            // A saved pendingItem means a metadata fetch was interrupted; gettingTrackInfo later
            // makes the playlist load use a maximum age of 0.
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            // Get track information
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get the status text
            statusText = savedInstanceState.getString("StatusText");
            // Setting the title also stores statusText again, so a later save keeps it even before
            // the service reports anything.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Check if progress spinner should start
            progressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);

            // Check if this can be refreshed from a remote location
            refreshNeeded = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);

            this.playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        // Cleared on each creation, so a restore flag from an earlier instance cannot start
        // playback here.
        this.pendingRestore = false;

        // Get playlist
        if (!Audio313893_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio313893_track_types, R.array.Audio313893_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Static playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio313893_track_files,
                                         R.array.Audio313893_track_titles,
                                         R.array.Audio313893_track_descriptions,
                                         R.array.Audio313893_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                // Expand the playlist
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Playlist manager is busy
            if (savedInstanceState == null) {
                // New entry
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio313893_track_types, R.array.Audio313893_track_files);
                refreshNeeded = playlistExpandable;
            }

            // updateRefreshAction records progressWhenReady if the menu is not built yet, so the
            // spinner starts once onCreateOptionsMenu runs.
            if (Audio313893_PlaylistManager.isExpanding(this)) {
                // Show a busy icon until the playlist is expanded
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream on this screen instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent colour from the toolbar theme;
        // onToolbarSwatchReady later calls it again with a real colour.
        applyThemeColors(-1);
    }

    /**
     * The info dialog's view is kept in infoDialogView so onPrepareDialog can fill it each time.
     * OK and cancel both clear showingTrackInfo. Cancelling the progress dialog stops the fetch
     * and removes the dialog, so the next showDialog builds a new one and starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    };
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setView(infoDialogView).setPositiveButton(android.R.string.ok, dialogClickListener).setOnCancelListener(cancelListener);
                    dialog = builder.create();
                }
                break;
            case METADATA_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The cancel only takes effect while a fetch is recorded; with no
                        // pendingTask the dialog closes and pendingItem is kept.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(METADATA_PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is promoted to an action button when room allows. The refresh item exists
     * only when refreshNeeded is set, and its reference is kept so the spinner can be expanded and
     * collapsed later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now.
            if (progressWhenReady) {
                updateRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished metadata fetch and drops the service reference so callbacks arriving
     * after destruction find nothing to act on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel any pending tasks
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Release references
        audioService = null;
    }

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Handles the options menu. Refresh saves the scroll position before re-expanding, and the
     * repeat entries need a loaded playlist. handled stays false for the two shuffle entries, so
     * the superclass handler also runs for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                String currentLabel = analyticsEventName();
                String currentContext = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                {
                    String text = "";
                    // With an active service track the text is the listening_to string around the
                    // title, unless the title is the no_track string, followed by the track URL;
                    // without one it describes the playlist's current item.
                    if (this.audioService != null && this.audioService.hasTrack()) {
                        String title = this.audioService.getTitle();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasUrl()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    } else if (this.playlist != null) {
                        if (this.playlist.getCurrentIndex() != -1) {
                            text = describeItem(this.playlist.currentItem());
                        }
                    }
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameRes));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            boolean onOptionsItemSelected = super.onOptionsItemSelected(item);
            if (onOptionsItemSelected) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Saves the scroll position and playback state each time the screen loses focus, so
     * refreshList can scroll back after recreation or reload.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Fills the managed dialogs before each showing. For the info dialog, each of the five
     * sections (title aside) shows its heading, divider and text only when the matching string is
     * non-empty and hides all three otherwise. The progress dialog starts the metadata fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        final TextView textView;

        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Nothing is filled when the dialog is being recreated with showingTrackInfo false
                // or before its view exists.
                if (!this.showingTrackInfo || infoDialogView == null) {
                    break;
                }
                textView = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (infoTitle != null && infoTitle.length() > 0) {
                        textView.setText(infoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = infoDialogView.findViewById(R.id.artist_heading);
                View line = infoDialogView.findViewById(R.id.artist_line);
                TextView text = (TextView) infoDialogView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = infoDialogView.findViewById(R.id.album_heading);
                line = infoDialogView.findViewById(R.id.album_line);
                text = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = infoDialogView.findViewById(R.id.year_heading);
                line = infoDialogView.findViewById(R.id.year_line);
                text = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                line = infoDialogView.findViewById(R.id.shoutcast_line);
                text = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = infoDialogView.findViewById(R.id.description_heading);
                line = infoDialogView.findViewById(R.id.description_line);
                text = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would clamp to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                break;
            case METADATA_PROGRESS_DIALOG:
                // The fetch starts each time the progress dialog is prepared, so pendingItem must
                // be set before showDialog. A live item uses Downloader unless its URL
                // equals lastFailedUrl, which skips straight to empty info. An asset uses
                // AssetMetadataTask on an opened file descriptor, and anything else uses
                // RemoteMetadataTask; the Audio313893 helper classes below show the result.
                final AudioItem trackItem = this.pendingItem;
                if (trackItem != null) {
                    if (trackItem.source.isLive()) {
                        // A live item whose URL differs from lastFailedUrl is downloaded; when the
                        // URL matches, empty info is shown at once.
                        if (isNewFailure(trackItem.uri)) {
                            this.pendingItem = trackItem;
                            Downloader shoutcastTask = new Downloader(new Audio313893TrackDownloadListener(this, trackItem));
                            this.pendingTask = shoutcastTask;
                            shoutcastTask.execute(new String[] { trackItem.uri });
                        } else {
                            showTrackInfo(trackItem, TrackResult.empty());
                        }
                    } else {
                        this.pendingItem = trackItem;
                        TrackInfoCallback listener = new Audio313893TrackInfoLoadedCallback(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            this.pendingTask = assetTask;
                            try {
                                String fileName = trackItem.uri;
                                String folder = playlist.folder;
                                // Asset paths are joined with the playlist folder when it is set.
                                // Example: folder "tones" and file "a.mp3" open "tones/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.pendingTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio313893ShowTrackInfoRunnable(this, trackItem));
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                            this.pendingTask = remoteTask;
                            remoteTask.execute(new String[] { trackItem.uri });
                        }
                    }
                } else if (handler != null) {
                    // No pending item, as after a recreation that lost it, posts the runnable that
                    // reports track info as unavailable.
                    handler.post(new Audio313893UnableToGetTrackInfoRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes, so the menu
     * agrees with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int shuffleModeId = R.id.shuffle_mode_off;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeId = R.id.shuffle_mode_on;
                }
                MenuItem selected = submenu.findItem(shuffleModeId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selected;
                selected = submenu.findItem(repeatModeId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answer to the storage prompt. On a grant the saved row index is set as the sound type
     * matching the request code; a denial or empty result, as when the prompt is interrupted, sets
     * nothing. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return to an expandable playlist: status EXPANDED re-expands it, SAVED reloads the file
     * with a one-day maximum age, and any other status leaves the current list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio313893_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long oneDayMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(oneDayMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private static final String PREF_LIST_INDEX = "listIndex";

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Set when the activity is handing over state for a configuration change and cleared again in
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back, under the same keys. The info dialog's scroll
     * offset is captured only while that dialog is showing and its view exists; otherwise the last
     * stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save track metadata if getting
        if (this.pendingItem != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, this.pendingItem);
        }
        outState.putString(EXTRA_LAST_FAILED_URL, this.lastFailedUrl);
        outState.putInt("PendingRequestCode", this.pendingRequestCode);
        outState.putInt("PendingTrackIndex", this.pendingItemIndex);

        // Save track information
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);

        // Save progress spinner state
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, this.progressWhenReady);

        // Save playlist state
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, this.refreshNeeded);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);

        // Save status text
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the audio service unless bound or a bind is in flight, registers the three
     * broadcast receivers once each, and refreshes the seek bar from whatever the service reports.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerMode = PodcastPreferences.getStreamType(this);

        // Bind audio service if isn't bound
        if (!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            // The START action and player type 0 go to the service on the bind intent;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.tallalio.mobile.legend.ringtones.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Register the AudioServiceReceiver from code to process update intents
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.tallalio.mobile.legend.ringtones.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.tallalio.mobile.legend.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.tallalio.mobile.legend.ringtones.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.tallalio.mobile.legend.ringtones.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.tallalio.mobile.legend.ringtones.offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        // Register broadcast receiver for set ringtone service
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        // Register broadcast receiver for playlist manager service
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.tallalio.mobile.legend.ringtones.offline.Audio313893.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.tallalio.mobile.legend.ringtones.offline.Audio313893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.tallalio.mobile.legend.ringtones.offline.Audio313893.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.tallalio.mobile.legend.ringtones.offline.Audio313893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.tallalio.mobile.legend.ringtones.offline.Audio313893.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Inflate the controls
        setupSeekBar();
    }

    /**
     * Undoes onStart in reverse. The playlist is saved if expandable and not already being saved,
     * the cache task is cancelled, the service is unbound and the receivers unregistered, and the
     * view references are dropped so the next onStart looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if it is expandable and not currently saving
        if (this.playlistExpandable && !Audio313893_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A bind still in flight is unbound too, so the connection is released even if
        // onServiceConnected never ran.
        if (this.serviceBound || this.serviceBindPending) {
            unbindService(audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        hideRefreshAction();
    }

    /**
     * -1 means no swatch, so the control bar keeps its background; the accent colour is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int accentColor) {
        if (toolbarSwatch != -1) {
            this.toolbarColor = toolbarSwatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * PlaylistManagerReceiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tallalio.mobile.legend.ringtones.offline.Audio313893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoStart = true;
                // Operator precedence groups this as null service, or service playlist present and
                // different. Example: a service with no playlist still lets the new list be handed
                // over; one playing another playlist does not.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    autoStart = false;
                }
                boolean shouldStart = autoStart;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio313893_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes override whatever the saved file carried, so the user's
                    // last choice wins over the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // save playlist
                    savePlaylist();

                    if (shouldStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    setupSeekBar();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkRunnable != null) {
                                    blinkRunnable.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.tallalio.mobile.legend.ringtones.offline.Audio313893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.tallalio.mobile.legend.ringtones.offline.Audio313893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoStart = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    autoStart = false;
                }
                boolean shouldStart = autoStart;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio313893_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Same adoption as LOADED without a save, since expandPlaylist asks the
                    // manager to save after expanding; the spinner is hidden once the expanded
                    // list is shown.
                    syncPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (shouldStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.tallalio.mobile.legend.ringtones.offline.Audio313893.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.tallalio.mobile.legend.ringtones.offline.Audio313893.PlaylistManager.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * SetRingtoneReceiver
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * AudioServiceReceiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.tallalio.mobile.legend.ringtones.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.STATE");
                int type = intent.getIntExtra("com.tallalio.mobile.legend.ringtones.offline.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is absent or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTitle());
                    }

                    updateControls(true);

                    // Stop blinking time indicator and show it
                    if (blinkRunnable != null && currentTimeView != null) {
                        blinkRunnable.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // Reset progress bar and text to 0
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // Stopped resets the bar and time, shows the play button and steadies the time
                // view; the title is blanked when statusText is set to anything other than the
                // no_track string.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    // Reset progress bar and text to 0
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");

                    updateControls(false);

                    // Stop blinking time indicator and show it
                    if (blinkRunnable != null && currentTimeView != null) {
                        blinkRunnable.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // Update title
                    final boolean hasStatusText = (statusText != null);
                    if (hasStatusText) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                // setupSeekBar reads the new duration and position and restarts the once-a-second
                // polling.
                case Playing:
                    setupSeekBar();

                    updateControls(true);

                    // Stop blinking time indicator and show it
                    if (blinkRunnable != null && currentTimeView != null) {
                        blinkRunnable.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    updateControls(false);

                    // Start blinking time indicator
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                    break;
                }

                // Each state change redraws the rows so per-row play state stays current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.tallalio.mobile.legend.ringtones.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.tallalio.mobile.legend.ringtones.offline.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.tallalio.mobile.legend.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. A non-empty text is replaced by ""
                // when the player is stopped and the current title is something other than
                // no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    final boolean hasStatusText = (statusText != null);
                    final boolean stopped = (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped);
                    if (stopped && hasStatusText) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.tallalio.mobile.legend.ringtones.offline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.tallalio.mobile.legend.ringtones.offline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Creates the adapter on first use and later swaps only its playlist, then scrolls to the row
     * saved by savePlaybackState, or row 0 if none was saved. A pending restore starts track 0
     * when the service is preparing, or is paused on a different playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio313893));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // playlist exists; auto-start player
        if (this.pendingRestore && playlist != null && audioService != null) {
            boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isPreparing() || (audioService.isPaused() && !matches)) {
                playTrack(0);
            }
            this.pendingRestore = false;
        }
    }

    /**
     * Gives the playlist manager a shell playlist with this screen's id, modes and owner, plus the
     * resource arrays to expand it from, and asks it to save the result. The expanded list comes
     * back as an EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.tallalio.mobile.legend.ringtones.offline.Audio313893.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio313893_PlaylistManager.class);

        // Expand the playlist and provide it to playlist manager
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The shell is placed in the manager's static slot before the intent is sent, so it is in
        // place when the EXPAND request is delivered.
        Audio313893_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio313893_track_files);
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio313893_track_titles);
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio313893_track_descriptions);
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio313893_track_types);

        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILENAME", "Audio313893_playlist.json");
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshAction();
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; any other
     * phone type, or no TelephonyManager at all, returns true.
     */
    private boolean hasCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            } else {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    // OPTIONS MENU ITEMS
    private void updateRefreshAction() {
        boolean start = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        }
        progressWhenReady = start;
    }

    /**
     * Collapses the spinner if the item exists and clears the deferred request either way.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Refreshes the seek bar and times from the service. The bar is enabled only when the service
     * plays this playlist. The maximum is the track duration, a position of -1 shows 0, a duration
     * of -1 shows "0:00", and polling starts when playing. Without a matching service the bar is
     * disabled.
     */
    private void setupSeekBar() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
        this.seekBar = seekBar;

        if (seekBar != null) {
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    seekBar.setEnabled(true);
                    if (audioService.hasTrack()) {
                        seekBar.setMax(audioService.getDuration());

                        // A null title view, as after onStop or playTrack cleared it, means the
                        // title should be reloaded from the service.
                        if (trackTitleView == null) {
                            setTrackTitle(audioService.getTitle());
                        }

                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormat.format(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }

                        int duration = audioService.getDuration();
                        if (duration != -1) {
                            setTotalTime(TimeFormat.format(duration));
                        } else {
                            setTotalTime("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }

                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek, and only while the service still plays this
                            // playlist; progress set by code is ignored, so polling does not cause
                            // seeks.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    updateControls(audioService.isPlaying());
                    return;
                }
            }
            seekBar.setEnabled(false);
        }
    }

    /**
     * Places the current playlist in the manager's static slot and asks the manager service to
     * write it to the playlist file; completion arrives as a SAVED broadcast, which changes
     * nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.tallalio.mobile.legend.ringtones.offline.Audio313893.PlaylistManager.action.SAVE", null, this, Audio313893_PlaylistManager.class);
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILENAME", "Audio313893_playlist.json");
        Audio313893_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track position
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // When the service's playlist is not this.playlist by isEqualTo, the position is
                // carried over only if it matches the new list. A mismatch returns before the
                // service is given anything, so a different playlist keeps playing. When isEqualTo
                // holds, no index is copied and only the player state below is.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted unless it is -1 or no longer points at
                    // the item the service is playing. In that case the item is looked up in the
                    // new list, first by item and then by URL. Example: the service says index 3
                    // but is playing a track that sits at index 5 in the new list, so 5 is used.
                    // With no current item the index becomes -1 and isValidIndex below rejects it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a playlist, the new one takes over its playback state,
                // so list rows show playing or paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service gets the new list even when it had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False for a null or empty URL or when no cache service is bound; otherwise true only if the
     * file at the service's cache path exists.
     */
    private boolean hasCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Ends a metadata fetch. The fetch state is cleared right away, then on the main thread the
     * progress dialog is removed, the info fields are filled and the info dialog is shown. A null
     * result, or the very TrackResult.empty() instance, yields the title and description with
     * every other section empty.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        clearTrackInfo();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(METADATA_PROGRESS_DIALOG);
                    // The comparison is by reference, so only the instance returned by
                    // TrackResult.empty() counts as empty.
                    if (result != null && result != TrackResult.empty()) {
                        String sep = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            // A stream that reports its current song shows the item title, a blank
                            // line and the song title.
                            infoTitle = item.title + sep + sep + result.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        final StringBuilder sb = new StringBuilder();
                        // An online value of 0 is shown as offline; any other value is shown as
                        // online.
                        sb.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(sep);
                        sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(sep);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(sep);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(sep);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                        infoShoutcast = sb.toString();
                        infoArtist = "";
                        infoAlbum = "";
                        infoYear = "";
                        infoDescription = item.description;
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                        infoArtist = "";
                        infoAlbum = "";
                        infoYear = "";
                        infoDescription = item.description;
                    }
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewFailure(item.uri);
                }
            });
        }
    }

    /**
     * The fetch is over: state saving stops recording it.
     */
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * New info starts scrolled to the top.
     */
    void updateTrackInfoViews() {
        infoScrollY = 0;
    }

    /**
     * True for a non-null URL that differs from the last failed one. Example: with lastFailedUrl
     * "u1", "u2" gives true and "u1" gives false; a null URL gives false.
     */
    private boolean isNewFailure(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

	/**
	 * SEQUENTIAL resets the shuffle icon and tints it with tintColor; SHUFFLE keeps the icon and
	 * tints it with accentColor, so an active mode stands out.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
            int tint = this.tintColor;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.tintColor;
                    break;
                case SHUFFLE:
                    tint = this.accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.tintColor;
                    button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
	}

	/**
	 * The local playlist is reshuffled on every switch to SHUFFLE. The service's playlist is
	 * reshuffled only when hasSameTracks says it differs from ours. The mode is persisted so
	 * getShuffleMode returns it afterwards.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String confirmMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final AudioService service = audioService;
        Playlist servicePlaylist = (service != null ? service.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = false;
                if (playlist != null) {
                    shuffle = !servicePlaylist.hasSameTracks(playlist);
                } else {
                    shuffle = true;
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The mode is stored with commit, a synchronous write, so getShuffleMode returns the new
        // value at once.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
        	final SharedPreferences.Editor ed = prefs.edit();
        	if (ed != null) {
        		ed.putString(PREF_PLAYLIST_MODE, mode.name());
        		ed.commit();
        	}
        }

        if (confirmMessage != null && confirmMessage.length() > 0) {
        	showToast(confirmMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in accentColor,
     * and ALL_TRACKS the plain icon; the SRC_IN filter applied after the switch leaves ALL_TRACKS
     * in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
            int tint = this.tintColor;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = this.accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = this.accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.tintColor;
                    view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
	}

	/**
	 * Sets the mode on the service and the local playlist, redraws the indicator, stores the name
	 * synchronously for getRepeatMode, and shows the message when one is given; menu callers pass
	 * null, so no toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String confirmMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
        	final SharedPreferences.Editor ed = prefs.edit();
        	if (ed != null) {
        		ed.putString(PREF_REPEAT_MODE, mode.name());
        		ed.commit();
        	}
        }

        if (confirmMessage != null && confirmMessage.length() > 0) {
        	showToast(confirmMessage);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; dismissal
     * goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The pause button shows only when playing is true and the service plays this playlist;
     * otherwise the play button shows, so a service busy with another list leaves play available.
     */
    private void updateControls(final boolean playing) {
    	boolean canPlay = playing && isPlayingPlaylist();

    	if (this.playButton == null) {
    		this.playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (this.playButton != null) {
    		this.playButton.setVisibility(canPlay ? View.GONE: View.VISIBLE);
    	}

    	if (this.pauseButton == null) {
    		this.pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (this.pauseButton != null) {
    		this.pauseButton.setVisibility(canPlay ? View.VISIBLE: View.GONE);
    	}
    }

    /**
     * Empty or null messages are ignored; the shared Toast is created once and its text replaced
     * on each call.
     */
    private void showToast(final String message) {
    	if (message != null && message.length() > 0) {
        	if (toast == null) {
        		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}
        	if (toast != null) {
        		toast.setText(message);
        		toast.show();
        	}
    	}
    }

    /**
     * -1 means no swatch colour, so the accent colour comes from the toolbar theme's text colour;
     * when the theme attribute is absent, accentColor keeps its previous value. tintColor is the
     * theme's secondary colour, or the accent when no toolbar theme exists. Playback buttons,
     * title and times get the accent, and shuffle and repeat get the tint.
     */
    private void applyThemeColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(Audio313893.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final int themeStyle = ThemeUtils.resolveThemeStyle(Audio313893.this, toolbarTheme);
                this.accentColor = swatchTextColor = ThemeUtils.getTextColor(themeStyle);
            }
        } else {
            this.accentColor = swatchTextColor;
        }
        this.tintColor = this.accentColor;

        final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            final int toolbarTextStyle = ThemeUtils.resolveThemeStyle(this, toolbarTheme);
            this.tintColor = ThemeUtils.getSecondaryColor(toolbarTextStyle, this.accentColor);
        }
        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        final ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Checks external storage, the playlist, the row index, that the item is not a live stream,
     * and for ringtones that the device has a phone. It then sends the item, the playlist folder
     * and the RingtoneManager type to SetRingtoneService. Each failed check shows a toast instead.
     */
    private void setRingtoneItem(int which, int ringtoneType) {
        int curRingtoneType = ringtoneType;
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (this.playlist != null) {
                boolean hasIndex = playlist.isValidIndex(which);
                AudioItem clicked = hasIndex ? playlist.getItem(which) : null;
                if (clicked != null) {
                    if (clicked.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(curRingtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularPhone() && curRingtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.AUDIO_ITEM", clicked);
                    intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.RINGTONE_TYPE", curRingtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(curRingtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; callers pass only the ringtone, notification and
     * alarm types, and any other value throws IllegalArgumentException.
     */
    private String typeLabel(int from) {
        int typeRes;
        switch (from) {
            case RingtoneManager.TYPE_RINGTONE:
                typeRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + from);
        }
        return getString(typeRes);
    }

    /**
     * Finds the view on first use and caches it; a layout without the view makes the call do
     * nothing.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup, so the saved state keeps the text even when no
     * title view is present.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Selects the row in the local playlist, then, if the adapter has an item there and a service
     * reference exists, hands the playlist to the service without auto-start and sends the play
     * action with that index. With no service reference, only the local selection changes.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem clicked = adapter != null ? adapter.getItem(index) : null;
        if (clicked != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.TRACK_INDEX", index);

            startService(intent);
            // Clearing the cached title view makes the next setupSeekBar reload the title from the
            // service for the new track.
            trackTitleView = null;
            // If the service is not bound, the play intent doubles as the bind intent; the
            // connection callback then refreshes the seek bar. Otherwise the seek bar is refreshed
            // now.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }
}

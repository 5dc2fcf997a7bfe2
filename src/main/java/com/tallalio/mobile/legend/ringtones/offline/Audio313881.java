package com.tallalio.mobile.legend.ringtones.offline;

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
import android.support.v4.content.ContextCompat;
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

/**
 * Acts as click listener for the transport and mode buttons and as the playlist adapter's listener
 * for row taps and row context menus, which is why refreshList passes this activity to
 * PlaylistAdapter in several roles.
 */
public class Audio313881 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{

    // UI
    private SeekBar  seekBar;
    /**
     * Tint for the play, pause, prev and next icons and the title and time texts;
     * applyToolbarTheme replaces this starting value with the toolbar theme's text colour or with
     * a supplied swatch.
     */
    private int      normalTint  = -536870913;
    /**
     * Tint for the shuffle and repeat indicators and their off states; applyToolbarTheme derives
     * it from the toolbar theme's secondary colour, starting from normalTint when the theme does
     * not resolve.
     */
    private int      selectedTint  = -536870913;
    /**
     * The title and time views are looked up lazily by setTrackTitle, setCurrentTime and
     * setTotalTime; onStop and playTrack clear trackTitleView so the next call finds the view
     * again.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Assigned in onCreate and then dereferenced without null checks by the receivers, playTrack
     * and the prev/next handlers, so those paths assume onCreate found the list view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last vibrant colour from onToolbarSwatchReady, painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * The refresh action, held only while onCreateOptionsMenu keeps it; null means the refresh
     * animation cannot run yet and startRefreshAnimation defers it through progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * One Toast reused by showToast, so quick successive toggles replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * -1 means the app name resource has not been resolved yet; onCreate fills it from
     * AppNameProvider, and both share paths use it when no track label is available.
     */
    int appNameRes = -1;

    // Playlist and current playback state
    private Playlist playlist;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private StreamType playerType = StreamType.STREAM;

    // Audio service helpers
    private AudioService audioService;
    /**
     * serviceBinding marks a bindService call whose connection has not arrived yet; onStop unbinds
     * when either flag is set, so a bind still in flight is released too, and both flags are
     * cleared together.
     */
    private boolean serviceBound  = false;
    private boolean serviceBinding = false;

    // Audio cache service helpers
    private AudioCacheService cacheService;
    private boolean cacheServiceBound = false;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheStore cacheStore;

    // Permission requesting and responding
    private static final int SET_AS_RINGTONE_REQUEST = 1;
    private static final int SET_AS_NOTIFICATION_REQUEST = 2;
    private static final int SET_AS_ALARM_REQUEST = 3;
    private static final int WRITE_SETTINGS_FOR_RINGTONE_REQUEST = 50;

    // Ringtone, etc. setting
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    // Share
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    // Display rotation
    private int lastRotation = -1;

    private static boolean firstLaunch = true;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set when a refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation then, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists, which can
     * be expanded again from their source.
     */
    private boolean needRefresh;
    /**
     * Last text given to setTrackTitle, kept so it can be saved and restored even when the title
     * view is not available, and compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfiguration;
    /**
     * True when the resource arrays describe tracks that the playlist manager must expand rather
     * than a list built directly; drives saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the list and the audio service are ready;
     * onCreate resets it to false.
     */
    private boolean pendingRefresh;

    // Individual track info
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata lookup is in progress, set by the info menu choice until the lookup
     * reports back or is cancelled; onCreate treats a restored value as a reason to load the
     * playlist with a zero max age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    PendingTask metadataTask;
    int trackInfoScrollY;
    /**
     * Inflated for the track-info dialog in onCreateDialog and filled in onPrepareDialog.
     */
    View trackInfoView;
    // Last URL that returned bad-looking HTML, so the same alert is not repeated
    volatile String lastFailedUrl;

    // Pending actions on reinstating activity
    private int pendingPosition = NO_TRACK_INDEX;
    private int pendingRequestCode = NO_REQUEST;

    /**
     * Shared by every instance; answers isParentReachable for the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background pass over the playlist that clears cache records whose files are gone, starts
     * queued downloads while online, and copies the audio service's play state onto cache
     * statuses. The activity field must be set before execute, since doInBackground reads the
     * playlist and both services through it; the Boolean result tells onPostExecute whether rows
     * need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio313881 activity;

        @Override
        protected final Object doInBackground(Object[] parms) {
            // Becomes true whenever a cache record is changed, so the adapter is only refreshed
            // when something visible may differ.
            boolean changed = false;

            // Without a cache service there is nothing to reconcile and the task returns false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both conditions are sampled once before the loop, so a change in storage or
                // connectivity during the pass is only seen by the next run.
                boolean storageAvailable = NetworkChecker.isStorageAvailable();
                boolean connected = NetworkChecker.isAvailable();

                if (activity.audioService != null) {
                    // Cache and service set up
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, items are compared against
                    // AudioItem.empty() rather than the service's item. That way a track with the
                    // same URL in this list is not taken for the one playing.
                    AudioItem playingItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The size is read once; cancellation is checked at the top of each item so
                    // onStop's cancel(true) ends the pass between items.
                    for (int i=0; i < count; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem == null)
                            continue;

                        String uri = listItem.uri;
                        // False for every item when another playlist is playing, since playingItem
                        // is then the empty item.
                        boolean isSameTrack = listItem.isSameItem(playingItem);

                        // Check status and wifi conditions
                        if (activity.cacheService.containsItem(uri)) {

                            CacheItem item = activity.cacheService.getItem(uri);

                            // Is item's file available?
                            if (item.downloaded &&
                                !(storageAvailable && activity.isCachedFileReady(uri))) {
                                // No: remove cache record and file
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }

                            // If the item was queued and network is available, download it
                            CacheItem.ItemStatus status = item.status;
                            // Queued items start downloading only while online, and only for
                            // remote items that are not live streams.
                            if (connected && status == CacheItem.ItemStatus.QUEUED) {
                                if (listItem.isCacheable() &&
                                    !listItem.source.isLive())
                                    activity.cacheService.downloadAudio(listItem.uri, false, false);
                            } else if ((status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING
                                    ) && (!isPlaylistPlaying || !isSameTrack)) {
                                activity.cacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
                                changed = true;
                            }
                        }

                        // If this track is currently playing, reflect service status
                        if (isPlaylistPlaying && isSameTrack) {
                            // Streaming versus local playback picks STREAMING or PLAYING; when the
                            // service is neither playing nor paused the status set above is left
                            // as it is.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(uri, CacheItem.ItemStatus.STREAMING);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.ItemStatus.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.ItemStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // No service
                    int count = activity.playlist.size();
                    for (int i=0; i < count; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        // Is item's file available?
                        if (activity.cacheService.containsItem(uri) &&
                            activity.cacheService.getItem(uri).downloaded &&
                            !(storageAvailable && activity.isCachedFileReady(uri))) {
                            // No: remove cache record and file
                            activity.cacheService.setDownloaded(uri, false);
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // No cache service
            }

            // Boxed so it can travel through the raw AsyncTask result parameter.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Cancellation is checked again here because the task may have been cancelled after
            // doInBackground finished.
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reacts to the playlist manager's load, expand and error broadcasts for this activity's
     * playlist; registered in onStart and unregistered in onStop, so broadcasts sent while stopped
     * are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist loaded
                // If we were playing, update the playlist on AudioService
                boolean wasPlaying = false;
                // Decided before playlist is replaced: the service counts as playing this list
                // when it has no playlist or holds the same playlist as the current field.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)) {
                        wasPlaying = true;
                    }
                }

                // Read in repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Update the playlist from the PlaylistManager
                Playlist newPlaylist = Audio313881_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may move the new list's current index onto the track the
                    // service is playing and hands the new list to the service.
                    syncServicePlaylist(playlist);

                    // Refresh display and save to file
                    refreshList();
                    updateModeIcons();
                    // The freshly loaded list is written back so the JSON file carries the
                    // restored modes.
                    savePlaylist();

                    // When wasPlaying, the list is set on the service again and startIndex reset,
                    // even if syncServicePlaylist already did so.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    bindPlaybackControls();

                    // A paused service gets the blinking time display, matching what the service
                    // connection does on first bind.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if ("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is rebuilt from its source through
                // the manager's EXPAND action.
                expandPlaylist();
            } else if ("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist expanded
                // If we were playing, update the playlist on AudioService
                boolean wasPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)) {
                        wasPlaying = true;
                    }
                }

                // Read in repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Update the playlist from the PlaylistManager
                Playlist newPlaylist = Audio313881_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh display
                    refreshList();
                    updateModeIcons();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops whether or not a new playlist came back.
                stopRefreshAnimation();
            } else if ("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned back into a PlaylistStatus with valueOf, which throws
                // IllegalArgumentException for a name that is not a constant; only ERROR_EXPANDING
                // has an effect, stopping the refresh animation.
                String statusText = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies the audio service's state, position, now-playing text and error broadcasts to the
     * controls; registered between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts while the service holds another playlist are ignored, so this screen's
            // controls only follow its own list.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.tallalio.mobile.legend.ringtones.offline.broadcast.STATE_CHANGED".equals(action)) {
                // State change

                String stateText = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.STATE");
                intent.getIntExtra("com.tallalio.mobile.legend.ringtones.offline.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must send a
                // PlaybackState constant name in the STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // Preparing shows the pause button, stops blinking and zeroes the position
                    // before the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getTitle();
                            setTrackTitle(title);
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();

                        // Stopping blanks the title, but a title that already reads no_track stays
                        // visible; when statusText is null nothing is changed.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        bindPlaybackControls();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws rows so their status icons follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.tallalio.mobile.legend.ringtones.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position arrives in the same units as the seek bar maximum, which
                    // bindPlaybackControls sets from getDuration.
                    int pos = intent.getIntExtra("com.tallalio.mobile.legend.ringtones.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String posText = TimeFormat.format(pos);
                    setCurrentTime(posText);
                }
            } else if ("com.tallalio.mobile.legend.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.NOW_PLAYING_TEXT");
                // Empty or missing text is replaced by the no_track string; non-empty text is
                // blanked while the service is stopped, unless the title currently shows no_track.
                if (trackText != null && trackText.length() != 0) {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // When stopped, clear the text unless it is already the "no track" text
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            trackText = "";
                        }
                    }
                } else {
                    trackText = getString(R.string.no_track);
                }

                setTrackTitle(trackText);
            } else if ("com.tallalio.mobile.legend.ringtones.offline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.tallalio.mobile.legend.ringtones.offline.broadcast.ERROR".equals(action)) {
                // Errors show their message in place of the title; a missing message leaves the
                // title as it was.
                String msg = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts; neither action
     * changes anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the audio service binding: it stores the service, brings the controls up to date and
     * reconciles the service's playlist with this activity's one.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service through serviceRef; get() is read straight away and
            // dereferenced below, so it is expected to be non-null at connect time.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            bindPlaybackControls();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // If we cold started with a saved playlist loaded into the
            // audio service, set it as the current playlist.
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                // A service with no tracks adopts this list without starting playback.
                if (svcList == null || svcList.size() == 0) {
                    // no playlist in audioService
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(svcList)) {
                    // playlist in audioService is the same
                    playlist = svcList;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(svcList);
                }

                // A refresh that was waiting for the service plays the first track now.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache service is switched to the cache file named after this activity before any
            // records are read.
            cacheService.switchCacheFile("Audio313881_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheStore is dropped together with the connection.
            cacheStore = null;
        }
    };

    /**
     * Each tick flips timeCurrentView between visible and invisible, so a paused position blinks;
     * the timer is started and stopped through startBlinking and stopBlinking.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable () {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Declared after the timer but only read when the timer runs, by which time it is initialised.
     */
    private boolean blinkOn  = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted from lookup
     * callbacks run on that thread's looper.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities that can serve as parent.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //------------------------------------------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A vibrant colour of -1 means none was found and the controls bar keeps its background; the
     * toolbar swatch is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int toolbarSwatch) {
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(toolbarSwatch);
    }

    /**
     * With swatch -1 normalTint comes from the toolbar theme's text colour, keeping the old value
     * when the attribute is missing; any other swatch is used as is. selectedTint then starts
     * equal to normalTint and takes the theme's secondary colour when the theme resolves. Each
     * control found is then tinted, shuffle and repeat with selectedTint and the rest with
     * normalTint.
     */
    private void applyToolbarTheme(int swatch) {
        if (swatch == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.normalTint = ThemeUtils.getTextColor(ThemeUtils.resolveThemeStyle(this, themeId));
            }
        } else {
            this.normalTint = swatch;
        }
        selectedTint = normalTint;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.selectedTint = ThemeUtils.getSecondaryColor(
                ThemeUtils.resolveThemeStyle(this, themeId), this.normalTint);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.normalTint);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(this.normalTint);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(this.selectedTint, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(this.selectedTint, PorterDuff.Mode.SRC_IN);

        TextView maxTime = (TextView)findViewById(R.id.time_total);
        if (maxTime != null)
            maxTime.setTextColor(this.normalTint);
    }

    /** Save per-instance state */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo",pendingTrackInfoItem);
        outState.putString("LastBad7Html",lastFailedUrl);
        outState.putInt("PendingRequestCode",pendingRequestCode);
        outState.putInt("PendingTrackIndex",pendingPosition);
        outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",trackInfoTitle);
        outState.putString("TrackInfoAlbum",trackInfoAlbum);
        outState.putString("TrackInfoArtist",trackInfoArtist);
        outState.putString("TrackInfoYear",trackInfoYear);
        outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        outState.putString("TrackInfoDescription",trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",progressWhenReady);
        outState.putBoolean("NeedRefreshAction",needRefresh);
        outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio313881_activity_title);
    }

    /**
     * Builds "audio_event" from "Audio" lower-cased plus the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, then picks where
     * the playlist comes from: built from resources, loaded from a saved file, or left to a load
     * already running in the manager. The theme tint is applied last, after the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio313881_activity_title);

        // The controls stub is replaced by the music_controls layout; with NO_ID as inflated id
        // the inflated root keeps whatever id its own layout gives it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Clicks of every transport and mode button found in the inflated controls go to this
        // activity's onClick.
        if (playButton == null)
            playButton  = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the list that adapter changes do not resize it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
            appNameRes = AppNameProvider.getAppNameRes(this);

        boolean needLoad = false;

        // Restores the fields written in onSaveInstanceState; a restored pending lookup item sets
        // needLoad.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", NO_REQUEST);
            pendingPosition = savedInstanceState.getInt("PendingTrackIndex", NO_TRACK_INDEX);
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needLoad = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once; if the view does not exist yet, only statusText
            // is updated.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // Determine if we need to expand the playlist
        if (!Audio313881_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio313881_track_types, R.array.Audio313881_track_files);
            if (!playlistExpandable) {
                // Built-in playlist

                // Create a playlist from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id as expandPlaylist gives its list.
                expander.playlistId = "Audio313881/playlist_792629_671848_313881";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio313881_track_files,
                        R.array.Audio313881_track_titles,
                        R.array.Audio313881_track_descriptions,
                        R.array.Audio313881_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                // Show the list
                refreshList();
            } else {
                needRefresh = true;

                // Try to load a local playlist file
                long expiration = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || needLoad)
                    expiration = 0;
                loadPlaylist(expiration);
            }
        } else {
            // While the manager is still loading, a fresh start works out expandability and
            // assumes an expansion is needed; a restored instance keeps its saved flags. The
            // result then comes in through the playlist manager receiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio313881_track_types, R.array.Audio313881_track_files);
                // At this point we assume we will have to expand the playlist
                needRefresh = playlistExpandable;
            }

            // An expansion already running shows the refresh animation, deferred until the menu
            // exists if necessary.
            if (Audio313881_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys control the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, container);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Set normal UI color
        applyToolbarTheme(-1);
    }

    /**
     * Binds the audio service unless bound or binding, registers the three receivers once each (a
     * non-null field means already registered), and refreshes the controls from whatever service
     * reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.tallalio.mobile.legend.ringtones.offline.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tallalio.mobile.legend.ringtones.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.tallalio.mobile.legend.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tallalio.mobile.legend.ringtones.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.tallalio.mobile.legend.ringtones.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.tallalio.mobile.legend.ringtones.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Runs before the connection callback, so it uses the service reference kept from an
        // earlier binding, or disables the seek bar when there is none.
        bindPlaybackControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache pass, unbinds the service and unregisters each receiver, so no broadcast reaches a
     * stopped activity.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio313881_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The service connection starts the blinking again on a restart.
        stopBlinking();

        // Cached views are dropped so they are looked up again after a restart; clearing seekBar
        // also ends the progressUpdater chain, which checks it for null before posting again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Asks the manager to read the JSON playlist file, with maxAge sent as MAX_AGE_MILLISECS. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager.action.LOAD",
            null, this, Audio313881_PlaylistManager.class);

        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILENAME",
            "Audio313881_playlist.json");

        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAge);

        startService(intent);
    }

    /**
     * Only the file name goes in the intent; the playlist itself is handed over through the
     * manager's static current-playlist slot, which is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager.action.SAVE",
            null, this, Audio313881_PlaylistManager.class);

        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILENAME",
            "Audio313881_playlist.json");

        Audio313881_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Writing system settings needs a user grant from API 23 on; earlier versions allow it.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The device counts as a phone unless a TelephonyManager is available and reports
     * PHONE_TYPE_NONE; a missing manager counts as a phone.
     */
    private boolean hasTelephony() {
        boolean hasPhone = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            hasPhone = true;
        return hasPhone;
    }

    /**
     * True only with a cache service, a non-empty uri and an existing file at the path the service
     * gives for it.
     */
    private boolean isCachedFileReady(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 &&
            new File(cacheService.getFilePath(uri)).exists();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the options menu, turns share into an always-shown action with its icon or removes
     * it, and keeps the refresh action only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!shareVisible)
            menu.removeItem(R.id.share);
        else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        if (!needRefresh) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts an animation that was requested before this item existed.
            if (progressWhenReady)
                startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Change various items as requested */

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a read right after sees the new mode.
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * OFF shows the repeat icon in selectedTint, ONE_TRACK the repeat-one icon in normalTint and
     * ALL_TRACKS the repeat icon in normalTint; every listed case ends at the shared
     * setColorFilter call below, which sets the final filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int tint;

            switch (mode) {
                case OFF: {
                    icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    tint = selectedTint;
                    break;
                }
                case ONE_TRACK: {
                    icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    tint = normalTint;
                    break;
                }
                case ALL_TRACKS: {
                    icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
                    tint = normalTint;
                    break;
                }
                default: {
                    icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local list is reshuffled when SHUFFLE is chosen. The service's list is reshuffled only
     * when there is no local list, or when its tracks differ from it. The mode is
     * stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist svcList = null;

        if (audioService != null)
            svcList = audioService.getPlaylist();

        if (svcList != null) {
            svcList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reshuffling the service's list is skipped when it holds the same tracks as the
                // local list, which was just shuffled above.
                if (playlist == null || !svcList.hasSameTracks(playlist))
                    svcList.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in selectedTint; SHUFFLE keeps the current drawable and
     * only takes normalTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton icon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            int tint;

            switch (mode) {
                case SEQUENTIAL: {
                    icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    tint = selectedTint;
                    break;
                }
                case SHUFFLE: {
                    tint = normalTint;
                    break;
                }
                default: {
                    icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Indicators follow the stored modes, not the current playlist's fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Cancels a running metadata lookup and drops the service reference; the binding itself was
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Show a toast message but reuse outstanding toasts */

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /** Show a confirmation dialog */

    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener onEither,
                                   DialogInterface.OnCancelListener onCancel)
    {
        new android.support.v7.app.AlertDialog
            .Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, onEither)
            .setNegativeButton(android.R.string.cancel, onEither)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * Expands the refresh item's action view to show progress; with no item yet, progressWhenReady
     * asks onCreateOptionsMenu to start it later.
     */
    private void startRefreshAnimation() {
        boolean notAnimating = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            notAnimating = false;
        }

        // Start later if the refresh action isn't ready yet
        progressWhenReady = notAnimating;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Blinking only stops when the time view exists, and the view is then left visible rather than
     * in whichever phase the timer ended.
     */
    private void stopBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, container);
    }

    /**
     * The seek bar is looked up afresh and enabled only while the service holds this playlist. Its
     * maximum, position, time texts, change listener and play/pause buttons are then filled from
     * the service, and a one-second progress poll starts while playing.
     */
    private void bindPlaybackControls() {
        // Bind seekbar and track title
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null ||
                !isPlayingCurrentPlaylist()) {
                // Disable seek bar
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when no title view is cached, as after onStop or
                    // playTrack clears it.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getTitle());

                    int pos = audioService.getPosition();
                    String posText = "0:00";
                    // A position of -1 means none is known yet and is shown as 0:00; a duration of
                    // -1 is handled the same way below.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posText = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(posText);

                    posText = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        posText = TimeFormat.format(duration);
                    setTotalTime(posText);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    // Reset the progress bar
                    seekBar.setProgress(0);
                }

                // Only user drags seek; the setProgress calls made by the receivers and the poll
                // arrive with fromUser false and do not call seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean
                        fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            String posText = TimeFormat.format(progress);
                            setCurrentTime(posText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    private void setTrackTitle(String text) {
        // Track the latest status text in case we don't have access to the view yet
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    /**
     * Re-posts itself every second while the service plays; it stops once playback stops, the
     * service reference is null or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Called when the user selects an item in the list.
     *
     * @param position Position selected.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position starts that track through playTrack.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Same value as RecyclerView.NO_POSITION, which lets savePlaybackState test
     * findFirstCompletelyVisibleItemPosition against it.
     */
    private static final int NO_TRACK_INDEX = -1;

    /**
     * Context menu group ids name the action while the item id carries the playlist position;
     * onContextItemSelected switches on the group. onItemContextMenu adds only the ringtone,
     * notification, alarm, share and info entries.
     */
    private static final int GROUP_RINGTONE  = 1;
    private static final int GROUP_NOTICE    = 2;
    private static final int GROUP_ALARM     = 3;
    private static final int GROUP_SHARE     = 4;

    private static final int GROUP_DOWN_NOW  = 11;
    private static final int GROUP_DOWN_LATER= 12;
    private static final int GROUP_DOWN_STOP = 13;
    private static final int GROUP_PLAY  = 14;
    private static final int GROUP_STREAM = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_REMOVE = 19;
    private static final int GROUP_INFO = 6;

    private static final int NO_REQUEST = -1;

    /**
     * Called when the user long-clicks on an item in the list.
     *
     * @param menu  The context menu for the view.
     * @param position The row ID of the item in the list.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_INFO, position, 0, R.string
                    .audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony())
            menu.add(GROUP_RINGTONE, position, 0, R.string
            .audio_context_menu_ringtone);
        if (notificationAllowed) {
            menu.add(GROUP_NOTICE, position, 0, R.string
            .audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(GROUP_SHARE, position, 0,
                R.string.audio_context_menu_share);
        }
    }

    /**
     * Fills the dialog fields: the item title, plus the stream song title and listener statistics
     * when a real result is given. The empty result is recognised by identity with
     * TrackResult.empty(). Artist, album and year are always cleared.
     */
    private void showTrackInfo(AudioItem item, TrackResult track) {
        String shoutcast = "";

        if (track != null && track != TrackResult.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            // Example: item title "Radio One" and song title "Tune" give "Radio One", two line
            // separators, then "Tune".
            if (track.getSongTitle().length() > 0)
                trackInfoTitle += nl + nl + track.getSongTitle();
            // A nonzero online value selects the online label; each statistics line ends with the
            // system line separator except the last bitrate line.
            shoutcast += getString((track.online != 0 ? R.string.metadata_status_online :
                R.string.metadata_status_offline)) + nl;
            shoutcast += getString(R.string.metadata_current_listeners, track.currentListeners,
                track.uniqueListeners) + nl;
            shoutcast += getString(R.string.metadata_peak_listeners, track.peakListeners) + nl;
            shoutcast += getString(R.string.metadata_max_listeners, track.maxListeners) + nl;
            shoutcast += getString(R.string.metadata_bitrate, track.bitrate);
        } else {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = shoutcast;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending lookup, then posts to the handler, so it may be called from a background
     * callback. The posted work removes the progress dialog, fills the fields, resets the scroll
     * to the top and shows the info dialog.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackResult track) {
        metadataTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    showTrackInfo(item, track);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailure(item.uri);
                }
            });
        }
    }

    /** The lookup is over: nothing is left to cancel or to look up again after recreation. */
    void clearTrackInfo() {
        metadataTask = null;
        pendingTrackInfoItem = null;
    }

    /** A newly filled info dialog opens scrolled to the top. */
    void populateTrackInfo() {
        trackInfoScrollY = 0;
    }

    // Returns true if this URL differs from the last one that returned bad HTML
    private boolean isNewFailure(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
     * and a phone for ringtones. The actual work happens in SetRingtoneService, which reports back
     * with RINGTONE_SET or ERROR broadcasts.
     */
    private void setItemAsType(int which, int type) {
        String storageState = Environment.getExternalStorageState();
        // Every sound type needs mounted external storage; without it a long toast names the type
        // and nothing else happens.
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type));
            Toast.makeText(Audio313881.this, msg, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(which))
                    item = playlist.getItem(which);

                if (item != null) {
                    // Live streams cannot be stored as a sound, so the request ends with a toast.
                    if (item.source.isLive()) {
                        Toast.makeText(Audio313881.this,
                                getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type))
                                , Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones require a phone
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio313881.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    // Pass the item and the playlist folder where it lives
                    intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(Audio313881.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio313881.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Records the request first, so the rationale dialog and onRequestPermissionsResult can finish
     * it. With storage permission already granted it runs at once and clears the pending values;
     * otherwise it asks, through the rationale dialog when Android suggests showing one.
     */
    private void setAsTypeWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                    this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The stored request code is reused so the permission result
                                    // arrives under the same code.
                                    ActivityCompat.requestPermissions(Audio313881.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                    break;
                                }
                                default: {
                                    pendingRequestCode = NO_REQUEST;
                                    pendingPosition = NO_TRACK_INDEX;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = NO_REQUEST;
                            pendingPosition = NO_TRACK_INDEX;
                        }
                    }
                );
                return;
            }

            ActivityCompat.requestPermissions(this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Unknown codes do nothing; the pending values are cleared either way.
        switch (requestCode) {
            case SET_AS_RINGTONE_REQUEST:
                setItemAsType(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case SET_AS_NOTIFICATION_REQUEST:
                setItemAsType(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SET_AS_ALARM_REQUEST:
                setItemAsType(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = NO_REQUEST;
        pendingPosition = NO_TRACK_INDEX;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package;
     * onActivityResult continues with the stored code and position. Declining or cancelling clears
     * them.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(
            this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permIntent.setData(Uri.parse("package:com.tallalio.mobile.legend.ringtones.offline"));
                            startActivityForResult(permIntent, WRITE_SETTINGS_FOR_RINGTONE_REQUEST);
                            break;
                        }
                        default: {
                            pendingRequestCode = NO_REQUEST;
                            pendingPosition = NO_TRACK_INDEX;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = NO_REQUEST;
                    pendingPosition = NO_TRACK_INDEX;
                }
            }
        );
    }

    /**
     * Maps a RingtoneManager type to its label string; any other type throws
     * IllegalArgumentException, so callers pass only ringtone, notification or alarm.
     */
    private String getTypeLabel(int type) {
        int labelId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelId);
    }

    /**
     * Called when a context menu option for the list is selected.
     *
     * @param item The selected menu item.
     * @return boolean true if item was handled.
     */

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int which = item.getItemId();

        if (which == NO_TRACK_INDEX)
            return super.onContextItemSelected(item);

        Intent intent;

        switch (item.getGroupId()) {
            case GROUP_RINGTONE: {
                if (ringtoneAllowed) {
                    // Write-settings access is obtained first; the storage permission step follows
                    // inside setAsTypeWithPermission.
                    if (canWriteSettings()) {
                        setAsTypeWithPermission(SET_AS_RINGTONE_REQUEST, which);
                    } else {
                        requestWriteSettingsPermission(SET_AS_RINGTONE_REQUEST, which);
                    }
                    return true;
                }
                break;
            }

            case GROUP_NOTICE: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsTypeWithPermission(SET_AS_NOTIFICATION_REQUEST, which);
                    } else {
                        requestWriteSettingsPermission(SET_AS_NOTIFICATION_REQUEST, which);
                    }
                    return true;
                }
                break;
            }

            case GROUP_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsTypeWithPermission(SET_AS_ALARM_REQUEST, which);
                    } else {
                        requestWriteSettingsPermission(SET_AS_ALARM_REQUEST, which);
                    }
                    return true;
                }
                break;
            }

            case GROUP_SHARE: {
                if (!shareAllowed)
                    break;

                intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(which);

                    if (audioItem != null) {
                        String track = buildTrackLabel(audioItem);

                        // If the track string is empty, use the app name
                        if (track.length() == 0) {
                            track = getString(R.string.listening_to,
                                    AppNameProvider.getAppName(this, appNameRes));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, track);
                    } else {
                        Toast.makeText(Audio313881.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio313881.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    // Start activity so user can choose an application
                    startActivity(intent);
                    return true;
                }

                break;
            }

            // The lookup does not start here: showDialog leads to onPrepareDialog, which reads
            // pendingTrackInfoItem and launches the matching metadata task.
            case GROUP_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(which);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // Show progress until the track info arrives
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Cacheable, non-live items start downloading now, through the bound cache service or,
            // without one, through a DOWNLOAD intent with AUTOPLAY set.
            case GROUP_DOWN_NOW:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(which);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (cacheService != null)
                            cacheService.downloadAudio(audioItem.uri, false, true);
                        else {
                            Intent downloadIntent = new Intent("com.tallalio.mobile.legend.ringtones.offline.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.AUTOPLAY", true);

                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Same as the download-now case, except that the last downloadAudio argument and the
            // AUTOPLAY extra are both false.
            case GROUP_DOWN_LATER: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(which);
                    if (audioItem != null &&
                        audioItem.isCacheable() &&
                        !audioItem.source.isLive()) {

                        if (cacheService != null) {
                            cacheService.downloadAudio(audioItem.uri, false, false);
                            return true;
                        } else {
                            Intent downloadIntent = new Intent("com.tallalio.mobile.legend.ringtones.offline.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.AUTOPLAY", false);

                            startService(downloadIntent);

                            return true;
                        }
                    }
                }
                break;
            }

            case GROUP_DOWN_STOP:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(which);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // For the playlist the service holds, seeks to 0 and zeroes the stored cache progress;
            // for another list only the cache progress is zeroed, which needs the cache service.
            // Rows redraw after either.
            case GROUP_REWIND: {
                if (audioService != null &&
                    playlist != null) {

                    boolean resetProgress = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isPlayable(which)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Move to start of the track
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUriAt(which), 0);
                        resetProgress = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUriAt(which), 0);
                        resetProgress = true;
                    }

                    if (resetProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Acts only on this playlist while the service holds it; the pause goes out as a
            // service intent using the service's own pause action.
            case GROUP_PAUSE: {
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isPlayable(which)) {

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // Pause a currently running track

                    intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());

                    startService(intent);
                    return true;
                }
                break;
            }

            case GROUP_STOP: {
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isPlayable(which)) {

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // Stop a currently running track

                    intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                    startService(intent);

                    return true;
                }
                break;
            }

            case GROUP_STREAM:
                // Fall through
            case GROUP_PLAY: {
                playTrack(which);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                return true;
            }

            case GROUP_REMOVE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(which);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        } else {
                            Intent deleteIntent = new Intent("com.tallalio.mobile.legend.ringtones.offline.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI", audioItem.uri);

                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Cases that break out of the switch without acting still reach here, so the menu event is
        // reported consumed.
        return true;
    }

    /**
     * Handles toolbar actions. Setting handled false lets the superclass see the item too, which
     * the shuffle entries always do.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // The scroll position and play state are saved before expanding, so refreshList can
            // scroll back to the same row afterwards.
            case R.id.refresh: {
                // Force refresh

                savePlaybackState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else
                    handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }

            // Builds "listening to" text from the service's current title and URL, or from the
            // local list's current item when the service has no track; with nothing found the app
            // name is used.
            case R.id.share: {
                String track = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))
                            )
                    track = getString(R.string.listening_to,
                        title);

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasUrl()) {
                        if (track.length() > 0)
                            track += " ";
                        track += audioItem.uri;
                    }
                } else {
                    if (playlist != null &&
                            playlist.getCurrentIndex() != NO_TRACK_INDEX) {
                        track = buildTrackLabel(playlist.currentItem());
                    }
                }

                // If the track string is empty, use the app name

                if (track.length() == 0) {
                    track = getString(R.string.listening_to,
                            AppNameProvider.getAppName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(intent);

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                    startService(intent);
                }

                break;
            }

            default:
                handled = false;
                break;
        }

        if (!handled)
            if (!super.onOptionsItemSelected(item))
                return false;

        return true;
    }

    /**
     * Builds "title (album, artist, year) url" with empty parts skipped and the URL added only
     * when hasUrl, falls back to the uri when there is no title, then wraps the result in the
     * listening_to string. Example: title "Intro", album "Live", artist "Band", no year and no URL
     * give "Intro (Live, Band)".
     */
    private String buildTrackLabel(AudioItem item) {
        String track = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    track = item.title + " (";
                    if (hasAlbum) {
                        track += album;
                        if (hasArtist) {
                            track += ", " + artist;
                        }
                        if (hasYear)
                            track += ", " + year;
                    } else if (hasArtist) {
                        track += artist;
                        if (hasYear)
                            track += ", " + year;
                    } else if (hasYear) {
                        track += year;
                    }
                    track += ")";
                } else {
                    track = item.title;
                }

                if (item.hasUrl()) {
                    if (track.length() > 0)
                        track += " ";
                    track += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                track = item.uri;
            }
        }

        // The listening_to wrapping is applied even to an empty label.
        track = getString(R.string.listening_to, track);

        return track;
    }

    /**
     * Reads the name stored under "REPEAT_MODE", defaulting to OFF; valueOf throws for a stored
     * name that is not a constant. The fallbacks to the playlist, the service and OFF are taken
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same scheme for the shuffle mode under "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Named preferences file holding the modes; list position and play state go to the activity's
     * own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.tallalio.mobile.legend.ringtones.offline.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Back from the write-settings screen: with the grant, the stored request resumes; without it,
     * it is dropped. Other codes only go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_FOR_RINGTONE_REQUEST: {
                if (canWriteSettings()) {
                    // Resuming may still stop at the storage permission prompt, which carries the
                    // request on to onRequestPermissionsResult.
                    if (pendingRequestCode != NO_REQUEST && pendingPosition != NO_TRACK_INDEX) {
                        setAsTypeWithPermission(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = NO_REQUEST;
                    pendingPosition = NO_TRACK_INDEX;
                }
                break;
            }

            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The grant decides whether the stored position is set as the requested sound type; pending
     * values are cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_AS_RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsType(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case SET_AS_NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsType(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SET_AS_ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsType(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = NO_REQUEST;
        pendingPosition = NO_TRACK_INDEX;
    }

    /**
     * Saves the first fully visible row, the playlist's play state name and its current index to
     * the activity's preferences; refreshList reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager == null)
            return;

        // Save adapter list position -- use top visible item
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // With no fully visible row the position is -1, stored as 0.
        if (listIndex == NO_TRACK_INDEX)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Save the list position
                ed.putInt("listIndex", listIndex);

                // Save the playback state
                if (playlist != null) {
                    ed.putString("playerState",
                        playlist.playbackState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }

                ed.commit();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here means the scroll position survives every route away from the screen,
        // including recreation.
        savePlaybackState();

        retainingConfiguration = false;
    }

    /**
     * Runs before each display of a managed dialog. For track info it fills the title, with a
     * placeholder when empty, and shows or hides each heading, divider and text trio by its field.
     * For the progress dialog it starts the lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);

        switch (which) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    String text;
                    TextView textView;
                    View headerView;
                    View lineView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                            text = getString(R.string.track_has_no_title);
                        else
                            text = trackInfoTitle;
                        textView.setText(text);
                    }

                    // Heading, divider and text are shown or hidden together, hidden when the
                    // field is null or empty.
                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll happens after the new text has been laid out.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            // Live streams use a stream lookup, unless the url equals lastFailedUrl, in which case
            // empty info is shown. Assets are read through a file descriptor, and everything else
            // goes to a remote lookup. With no pending item the progress dialog is removed and the
            // user is told.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrackInfoItem;

                if (item != null) {
                    if (item.source.isLive()) {
                        // A live stream is only queried when its URL differs from lastFailedUrl;
                        // otherwise the info dialog opens at once with an empty result.
                        if (isNewFailure(item.uri)) {
                            pendingTrackInfoItem = item;

                            // Get stream metadata off-thread
                            Downloader streamTask = new Downloader(
                                new TrackDownloadListener(this, item));
                            // metadataTask holds the task so a cancel from the progress dialog or
                            // onDestroy can stop it.
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            break;
                        }

                        showTrackInfoDialog(item, TrackResult.empty());
                        break;
                    }

                    // Kept set while the lookup runs, so onSaveInstanceState can store it and a
                    // recreated activity repeats the lookup.
                    pendingTrackInfoItem = item;

                    // Set up listener to get off-thread results
                    TrackInfoCallback metadataListener = new TrackInfoLoadedCallback(this, item);

                    // Execute task to get file metadata
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        metadataTask = assetTask;

                        try {
                            String assetFile = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                                assetFile = folder + "/" + assetFile;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                        } catch (IOException ioe) {
                            // When the asset cannot be opened the lookup state is dropped and
                            // ShowTrackInfoRunnable is posted for the item instead.
                            ioe.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;

                            // Report results on UI thread
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                        break;
                    }

                    // Any other item is looked up remotely by its uri.
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
                    metadataTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    break;
                }

                // Nothing to look up
                if (handler != null) {
                    // With no pending item, UnableToGetTrackInfoRunnable is posted to the handler.
                    handler.post(new UnableToGetTrackInfoRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored modes: shuffle_mode_on for any non-sequential
     * mode, and the repeat entry for ONE_TRACK or ALL_TRACKS, with off as default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu sub = shuffleMenuItem.getSubMenu();
            if (sub != null) {
                int id = R.id.shuffle_mode_off;

                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_on;

                MenuItem item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu sub = repeatMenuItem.getSubMenu();
            if (sub != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, a manager status of EXPANDED triggers another expansion and
     * SAVED reloads the file with a one-day max age; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If we need to expand the playlist
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio313881_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Sets a playlist built from an expander with this screen's id and saved modes, but no
     * resource arrays, as the manager's current playlist, then starts EXPAND with the resource
     * array ids and the file name and asks for a save after expanding. The result comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.tallalio.mobile.legend.ringtones.offline.Audio313881.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio313881_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio313881/playlist_792629_671848_313881";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio313881_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio313881_track_files);
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio313881_track_titles);
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio313881_track_descriptions);
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio313881_track_types);

        // Save after expanding
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILENAME",
                "Audio313881_playlist.json");
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshAnimation();
    }

    // Bring a newly loaded playlist in line with the one held by the audio service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.verify();
                if (!svcList.isEqualTo(playlist)) {
                    if (!svcList.isSamePlaylist(newPlaylist))
                        return;

                    // The service list's own current index is trusted only when its item matches
                    // the service's current item; otherwise the item is searched for in the new
                    // list.
                    int index = svcList.getCurrentIndex();
                    if (index == NO_TRACK_INDEX || !AudioItem.areSame(svcList.getItem(index),
                        audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == NO_TRACK_INDEX)
                                index = newPlaylist.indexOfUri(audioItem.uri);
                        } else {
                            index = NO_TRACK_INDEX;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to
     * the saved listIndex. A pending refresh plays track 0 when the service is preparing, or
     * paused while holding another playlist.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,this,this, playlist,
                    R.layout.audio_list_row_audio313881));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the list index position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex",0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (pendingRefresh && playlist != null && audioService != null) {
            boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isPreparing() ||
                audioService.isPaused() && !isPlaylistPlaying) {
                playTrack(0);
            }

            pendingRefresh = false;
        }
    }

    /**
     * True only when a service is bound and holds the same playlist as this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrent = false;
        if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()))
            playingCurrent = true;
        return playingCurrent;
    }

    /**
     * Pause shows only while playing this playlist; in every other case play shows. Both button
     * fields are filled lazily.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean isPaused = true;
        if (isPlaying && isPlayingCurrentPlaylist())
            isPaused = false;

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPaused)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPaused)
                pauseButton.setVisibility(View.GONE);
            else
                pauseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ids for the managed dialogs; the progress dialog is removed with removeDialog once a lookup
     * ends, so it is rebuilt for the next one.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds each managed dialog when first shown; trackInfoView is replaced whenever the info
     * dialog is built, and onPrepareDialog fills it. OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        LayoutInflater li = null;
        ProgressDialog progressDialog = null;

        switch (which) {
            case DIALOG_TRACK_INFO:
                li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog
                .Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();

            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup and drops the
                        // dialog; with no task running, nothing is done.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(which);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play pushes this playlist to the service and starts at its current index, or at
                // 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int current = playlist != null ? playlist.getCurrentIndex() : 0;

                startIntent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.TRACK_INDEX", current);
                startIntent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.PLAYER_TYPE", 0);

                startService(startIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this list, prev and next go to the service; otherwise only
            // the local current index moves and rows redraw.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                    null, this, audioService.getClass());

                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previousTrack();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());

                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.nextTrack(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
            Playlist.ShuffleMode mode = getSavedShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Sets the current index, takes the item from the adapter and, with a service and an item,
     * sends a play intent for that position. The same intent binds the service when it is not
     * bound; otherwise the controls are refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.TRACK_INDEX", position);

            startService(intent);

            // Dropping the cached title view lets bindPlaybackControls write the new track's
            // title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else
                bindPlaybackControls();
        }
    }
}

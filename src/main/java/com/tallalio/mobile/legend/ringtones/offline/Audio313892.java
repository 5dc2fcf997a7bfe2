/*
 * Drives a screen that lists a playlist of audio tracks and controls playback through a bound
 * audio service. onCreate builds the playlist straight from resource arrays, or asks a playlist
 * manager service to load or expand it, and onStart binds the audio service and registers the
 * broadcast receivers that onStop removes again. When the service connects, its playlist and this
 * screen's playlist are reconciled, and from then on state, position and text broadcasts drive the
 * seek bar, title, play/pause buttons and blinking time. Shuffle and repeat modes are kept in
 * shared preferences and pushed to both playlists. Row context-menu actions set a track as
 * ringtone, notification or alarm sound through a chain of permission checks, share it, show its
 * metadata in a dialog, or manage its cached download.
 */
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own row-click listener, row context-menu listener and button click listener,
 * so the playlist adapter created in refreshList and every control button in onCreate call back
 * into the methods below.
 */
public class Audio313892 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, View.OnClickListener
{
    // Public
    int appNameRes = -1;
    /**
     * Found in onCreate and assumed non-null afterwards: playTrackAt, onClick and the receivers
     * call recyclerView.getAdapter() without a null check.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by savePlaybackState to read the first fully visible row and by refreshList to scroll
     * back to the row stored under "listIndex".
     */
    protected LinearLayoutManager layoutManager;

    // Private
    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from the ripple colour in onToolbarSwatchReady and painted onto the music controls
     * background; only updated when that colour is not -1.
     */
    private int toolbarColor;
    /**
     * Default until applyThemeColors replaces it with the toolbar theme's text colour or the
     * colour passed from onToolbarSwatchReady; used for the play, pause, prev, next buttons, time
     * texts and "mode on" indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Secondary tint for the shuffle and repeat indicators when their mode is off;
     * applyThemeColors derives it from accentColor, falling back to accentColor itself when no
     * toolbar theme resolves.
     */
    private int iconTint = 0xDFFFFFFF;

    private boolean retainingConfig;

    /**
     * Last text handed to setTrackTitle, kept so it survives recreation under "StatusText" and so
     * the receiver can tell a real title from the no_track message.
     */
    private String statusText;
    /**
     * Looked up lazily by setTrackTitle; setting it to null (in onStop and playTrackAt) forces a
     * fresh lookup and lets setupSeekBar write the service title again, because setupSeekBar only
     * writes the title while this is null.
     */
    private TextView trackTitleView;

    /**
     * Lazily looked up by setTotalTimeText and kept for the activity's lifetime.
     */
    private TextView totalTimeView;

    /**
     * Lazily looked up by setCurrentTimeText; the blinker and startBlinking do nothing with it
     * until that first lookup has happened.
     */
    private TextView currentTimeView;

    /**
     * Re-found on every setupSeekBar call and nulled in onStop, so stale references from a
     * previous start are not used by the progress updater or the receivers.
     */
    private SeekBar seekBar;
    /**
     * Play and pause share one slot in the layout: updateControlButtons shows exactly one of the
     * two, hiding play while this playlist is playing.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called; onStart checks both so a bind still in flight is not
     * repeated, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Created with the constructing thread's looper, the main thread for an activity, so runnables
     * posted from the track-info tasks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Phase of the blink: the next tick shows the time when true and hides it when false, then
     * flips.
     */
    private boolean timeVisible = false;

    /**
     * Remembers that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved and restored with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu; true only for playlists the
     * manager can expand.
     */
    private boolean needRefreshAction;
    /**
     * Kept from onCreateOptionsMenu so showRefreshProgress and hideRefreshProgress can expand or
     * collapse its action view; null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Display rotation captured at creation, -1 when no display could be read.
     */
    private int lastRotation = -1;

    /**
     * getAnalyticsEventName lower-cases this and appends "_event", giving "audio_event".
     */
    private static final String TAG_PREFIX = "Audio";

    /**
     * Request code for the system write-settings screen; it is distinct from the
     * runtime-permission codes 1, 2 and 3 so onActivityResult can tell the two flows apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Together with pendingTrackIndex this holds the action waiting on a permission: 1 ringtone, 2
     * notification, 3 alarm, with -1 meaning nothing pending. Both are saved in the instance state
     * so the chain survives recreation while a system screen or dialog is open.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting to be set as a sound once permission arrives; -1 when
     * none.
     */
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private StreamType playerType = StreamType.STREAM;

    // Add optional menu items?
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each of these flags gates both adding the item in onItemContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls whether the toolbar share action is kept and shown as an always-visible icon, or
     * removed from the options menu.
     */
    private boolean shareActionEnabled = true;

    // Toasts
    private Toast toast = null;

    /**
     * Track-info dialog state. All of it is written to the instance state so an open dialog, its
     * texts and its scroll offset can be rebuilt after recreation; showingTrackInfo is cleared by
     * the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's ScrollView, read from the live view in
     * onSaveInstanceState and reapplied in onPrepareDialog; reset to 0 each time new info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * Inflated once per creation of dialog 2 in onCreateDialog and filled in onPrepareDialog; null
     * until that dialog has been created.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the stream-statistics lines built by setTrackInfo for live items, shown in its own
     * section of the info dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True when the resource arrays describe a playlist the manager can expand; it routes onCreate
     * to the manager instead of building the playlist directly, and makes onStop save and
     * onRestart reload.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0 and clears the flag.
     */
    private boolean refreshPending;

    /**
     * The list shown by the adapter. It can be replaced by the service's instance when both
     * describe the same playlist, by the manager's loaded or expanded playlist, or built directly
     * in onCreate.
     */
    private Playlist playlist;

    // Audio Service
    private AudioService audioService;
    /**
     * Connection callbacks for the audio service; onStart and playTrackAt pass it to bindService,
     * onStop to unbindService.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is assumed to be a ServiceBinder; its serviceRef yields the service
            // instance and a wrong binder type fails here with a ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs now because setupSeekBar needs audioService to decide whether this playlist is
            // the one playing.
            setupSeekBar();

            // A paused service blinks the time. Any other state leaves the blinker alone.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                // Playback is paused, so blink the time
                startBlinking();
            }

            if ((playlist != null) && (audioService != null))
            {
                // Reconciles the two playlists: adopt the service's copy when it is the same
                // playlist, hand ours over when the service is empty, and leave the service alone
                // when it is playing some other non-empty playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Sharing the service's instance keeps the current index and playback
                        // state the service updates visible to the adapter without copying.
                        playlist = servicePlaylist;
                        // The same startIndex/auto-start pair is reset at every point where this
                        // activity gives the service a playlist or commands it.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Update adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // Audio service has no playlist, so set the playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Only reached when the playlist exists, so a pending start is kept until both the
                // service and a playlist are present.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Paints the shuffle and repeat indicators from the stored preferences now that the
            // service is available as a fallback source.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is reset; audioService keeps its reference, and unbindService in
            // onStop does not call this method, which is why onStop clears the flags itself.
            serviceBound = false;
        }
    };

    // Audio Cache Service
    private AudioCacheService cacheService;
    /**
     * Connection for the cache service; while connected it is used directly for downloads,
     * progress resets and deletes, otherwise those actions fall back to intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Points the service at this activity's own cache file so its item states are kept
            // apart from other playlists.
            cacheService.switchCacheFile("Audio313892_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // The cache store reference is tied to the connection and is dropped with it.
            cacheStore = null;
        }
    };
    /**
     * Set and cleared by the cache connection callbacks.
     */
    private boolean cacheBound;
    /**
     * Cancelled and nulled in onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheStore cacheStore;
    /**
     * Each tick flips the current-time view between visible and invisible. timeVisible holds the
     * state for the next tick.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Volatile so a value written on another thread is seen by the UI thread that compares it in
     * isNewFailure; restored from the "LastBad7Html" key.
     */
    volatile String lastFailedUrl;
    /**
     * Item whose track info is being fetched. It is saved as a parcelable, and its presence after
     * recreation makes onCreate treat the info flow as active; onPrepareDialog for dialog 3 starts
     * the fetch for it.
     */
    AudioItem pendingItem;
    /**
     * Background fetch for the info dialog; kept so the progress dialog's cancel and onDestroy can
     * cancel it.
     */
    PendingTask infoTask;
    /**
     * Ticks once per second while the service reports playing and stops rescheduling as soon as it
     * does not; setupSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int pos;

            // The activity can outlive the service reference after onDestroy nulls it, so a late
            // tick returns quietly.
            if (audioService == null) return;

            if (seekBar != null)
            {
                // -1 means the service has no position; the bar receives that -1 while the time
                // text shows 0:00.
                if ((pos = audioService.getPosition()) != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * These three are registered in onStart only while null and unregistered and nulled in onStop,
     * so each start registers a single instance.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // Broadcast Receivers
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results for this activity's playlist: loaded, not loaded,
     * expanded and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.tallalio.mobile.legend.ringtones.offline.Audio313892.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist: true when the service has no playlist or is on the
                // same one.
                boolean refreshAudio = (audioService != null) &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Read from preferences before the swap and written into the new playlist so a
                // loaded or expanded playlist keeps the user's shuffle and repeat choice rather
                // than the stored one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio313892_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the service gets the new playlist with its current track
                    // carried over first, then the list, indicators and saved copy are refreshed.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    // Only the loaded case saves here; the expand request already asks the manager
                    // to save after expanding.
                    savePlaylist();

                    if (refreshAudio)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The loaded playlist may now match what the service plays, which enables the
                    // seek bar and resumes the paused blink.
                    setupSeekBar();

                    if ((audioService != null) && isPlayingThisPlaylist() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        // Playback is paused, so blink the time
                        startBlinking();
                    }
                }
            }
            else if ("com.tallalio.mobile.legend.ringtones.offline.Audio313892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Start expanding playlist
                expandPlaylist();
            }
            else if ("com.tallalio.mobile.legend.ringtones.offline.Audio313892.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Update the view with the expanded playlist
                boolean refreshAudio = (audioService != null) &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio313892_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();

                    // Expansion ends the spinner whether or not a playlist came back.
                    if (refreshAudio)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.tallalio.mobile.legend.ringtones.offline.Audio313892.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    // Only a failed expansion needs UI work, stopping the spinner; saving and
                    // loading errors change nothing here.
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to the audio service's broadcasts only while the service is playing this activity's
     * playlist, so another playlist's playback does not repaint these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.tallalio.mobile.legend.ringtones.offline.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.STATE");
                intent.getIntExtra("com.tallalio.mobile.legend.ringtones.offline.extra.PLAYER_TYPE", 0);

                // Extract the state object
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateStr);

                switch (state)
                {
                    // A new track is starting: show its title, show pause, stop blinking and zero
                    // the position.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());
                        updateControlButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // The title is cleared only when something other than the no_track message is
                    // showing, so that message survives a stop.
                    case Stopped:
                        resetSeekBar();
                        updateControlButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        setupSeekBar();
                        updateControlButtons(true);
                        stopBlinking();
                        break;

                    // Pause keeps the position on screen and starts the blink that signals the
                    // paused state.
                    case Paused:
                        updateControlButtons(false);
                        startBlinking();
                        break;
                }

                // Update the item view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.tallalio.mobile.legend.ringtones.offline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int audioPosition = intent.getIntExtra("com.tallalio.mobile.legend.ringtones.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(audioPosition);
                    setCurrentTimeText(TimeFormat.format(audioPosition));
                }
            }
            else if ("com.tallalio.mobile.legend.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String desc = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.NOW_PLAYING_TEXT");
                if (desc == null || desc.length() == 0)
                {
                    desc = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        desc = "";
                    }
                }
                setTrackTitle(desc);
            }
            else if ("com.tallalio.mobile.legend.ringtones.offline.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.ERROR_MESSAGE");
                if (error != null) setTrackTitle(error);
            }
        }
    }

    // Synchronizes the cache item states with the playlist
    final class CacheSyncTask extends AsyncTask
    {
        Audio313892 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Reads the activity's fields from the background thread; a cancel only stops the loop
            // between items.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Storage availability decides whether a downloaded flag can be trusted; network
                // availability decides whether queued items are fetched now.
                boolean cacheEnabled = NetworkChecker.isStorageAvailable();
                boolean autoDownload = NetworkChecker.isAvailable();
                if (activity.audioService != null)
                {
                    boolean isPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist no item of this one counts as
                    // current, so any playing or streaming status left on it is reset below.
                    AudioItem currentItem = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);
                            if (activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded flag is dropped when storage is unavailable or the
                                // cached file no longer exists, so the row stops showing the track
                                // as downloaded.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCached(uri)))
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.ItemStatus status = cacheItem.status;
                                // Queued items start downloading only with network, and only when
                                // cacheable and not a live stream.
                                if (autoDownload && status == CacheItem.ItemStatus.QUEUED)
                                {
                                    if (item.isCacheable() && !item.source.isLive())
                                        activity.cacheService.downloadAudio(item.uri, false, false);
                                }
                                else if ((status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING) &&
                                    (!isPlayingList || !isCurrent))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status mirrors the service: streaming or playing
                            // while it plays, paused while paused; in any other state the loop
                            // moves on and its status is left as is.
                            if (isPlayingList && isCurrent)
                            {
                                CacheItem.ItemStatus newStatus;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        newStatus = CacheItem.ItemStatus.STREAMING;
                                    else
                                        newStatus = CacheItem.ItemStatus.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused()) continue;
                                    newStatus = CacheItem.ItemStatus.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri) && activity.cacheService.getItem(uri).downloaded &&
                                !(cacheEnabled && activity.isCached(uri)))
                            {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the task was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the share text for an item. With a title, the artist, album and year that are present
     * follow in parentheses, comma-separated, and the URL is appended when the item has one; with
     * no title the URI alone is used. Example: title "Song", artist "A", no album, year "2000"
     * gives "Song (A, 2000)". The result is always passed through the listening_to format, even
     * when the description stays empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String desc = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    desc = title + " (";
                    if (hasArtist)
                    {
                        desc += artist;
                        if (hasAlbum) desc += ", " + album;

                        if (hasYear) desc += ", " + year;
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            desc += album;
                            if (hasYear) desc += ", " + year;
                        }
                        else
                        {
                            if (hasYear) desc += year;
                        }
                    }

                    desc += ")";
                }
                else
                {
                    desc = title;
                }

                if (item.hasUrl())
                {
                    if (desc.length() > 0) desc += " ";
                    desc += item.uri;
                }
            }
            else
            {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0)
                    desc = item.uri;
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Second link of the set-as-sound chain, after write-settings is granted: it asks for storage
     * permission and, once that is held, starts the set-ringtone service. The code and index are
     * stored first so the dialog callbacks and onRequestPermissionsResult can act on them later.
     */
    private void setSelectedTrackAs(int requestCode, int trackIndex)
    {
        // Remember the code and track index
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the user confirms first; OK then
            // requests the permission with the stored code, and Cancel or dismissal clears the
            // pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored code is used as the request code, so
                                    // onRequestPermissionsResult can map 1, 2 or 3 to the sound
                                    // type.
                                    ActivityCompat.requestPermissions(
                                        Audio313892.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // We haven't had permission, or permission was denied
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission is already held, so the sound is set at once; a code other than 1 to 3
            // does nothing, and the pending action is cleared in every case.
            switch (requestCode)
            {
                case 1: // Ringtone
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // Notification sound
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // Alarm sound
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMs as the allowed
     * age; onCreate passes 0 when restoring with track info showing and a day otherwise. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMs)
    {
        Intent intent = new Intent("com.tallalio.mobile.legend.ringtones.offline.Audio313892.PlaylistManager.action.LOAD",
            null, this, Audio313892_PlaylistManager.class);
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILENAME",
            "Audio313892_playlist.json");
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) return;
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id encodes the action (1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 info) and the item id carries the row position, which
     * onContextItemSelected decodes. An invalid position adds nothing.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist == null) || (!playlist.isValidIndex(position))) return;

        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null)
        {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled)
        {
            // The ringtone item is offered only on devices reporting a phone radio, or when no
            // telephony manager is available.
            if (hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareMenuEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio313892_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names taken from a string-array resource, handed to the base activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker whether a parent screen can be reached, keyed by "material".
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Returning from the system write-settings screen: if writing is now allowed and an action is
     * still pending, the chain continues with the storage permission check; otherwise the pending
     * action is dropped. Other request codes only reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
                    {
                        setSelectedTrackAs(permissionRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Click handler for every player control; each branch is picked by the clicked view's id.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            Intent intent;
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands the service this playlist before asking it to play the playlist's
                    // current index; with no playlist the service is given null and index 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Is the Audio Service playing?
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Move to the previous item
                    if (playlist != null)
                    {
                        playlist.previousTrack();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Is the Audio Service playing?
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Move to the next song
                    if (playlist != null)
                    {
                        playlist.nextTrack(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between sequential and shuffle; setShuffleMode stores the choice and
                // shows the matching toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each click advances the cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context-menu picks. The item id is the row position given in onItemContextMenu,
     * and an id of -1 goes straight to the superclass. Handled groups return true and unknown
     * groups fall to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        AudioItem selectedItem;

        int trackIndex = item.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            // The three set-as-sound groups share one pattern: with write-settings access go
            // straight to the storage check, otherwise open the write-settings request first.
            case 1: // Ringtone
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        setSelectedTrackAs(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;

            case 2: // Notification sound
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        setSelectedTrackAs(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;

            case 3: // Alarm sound
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        setSelectedTrackAs(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;

            case 4: // Share
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null)
                        {
                            // If the built text comes out empty, the app name is shared in the
                            // listening_to format instead.
                            String title = buildNowPlayingText(selectedItem);
                            if (title.length() == 0)
                                title = getString(R.string.listening_to,
                                    AppNameProvider.getAppName(this, appNameRes));

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            startActivity(shareIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Info is fetched asynchronously: the item is parked in pendingItem and progress
            // dialog 3 is shown, whose onPrepareDialog starts the matching task.
            case 6: // Track info
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        selectedItem.source.isLive();
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads go through the bound cache service when it is connected and through a
            // DOWNLOAD intent otherwise; the AUTOPLAY flag is true for this group and false for
            // plain download.
            case 11: // Download and play
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadAudio(selectedItem.uri, false, true);
                        }
                        else
                        {
                            intent = new Intent("com.tallalio.mobile.legend.ringtones.offline.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12: // Download
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadAudio(selectedItem.uri, false, false);
                        }
                        else
                        {
                            intent = new Intent("com.tallalio.mobile.legend.ringtones.offline.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                if (playlist != null && cacheService != null)
                {
                    selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) cacheService.cancelDownload(selectedItem.uri);
                }
                break;

            case 14:
            case 15: // Play
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16: // Pause
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // Stop
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                break;

            // Restart rewinds the service when the row is the current track, and resets the cached
            // progress for that URI; a row that is not current only has its cached progress reset,
            // and only when the cache service is bound.
            case 18: // Restart
                if ((audioService != null) && (playlist != null))
                {
                    boolean refreshList = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) cacheService.setProgress(playlist.getUriAt(trackIndex), 0);
                        refreshList = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUriAt(trackIndex), 0);
                        refreshList = true;
                    }

                    if (refreshList)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Delete uses the bound cache service when connected and a DELETE intent otherwise.
            case 19: // Delete cached file
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.tallalio.mobile.legend.ringtones.offline.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio313892_activity_title);

        // Find the view and set common colors
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null)
        {
            playerStub.setLayoutResource(R.layout.music_controls);
            playerStub.setInflatedId(View.NO_ID);
            View playerControlsView = playerStub.inflate();
            if (playerControlsView == null) playerStub.setVisibility(View.GONE);
        }
        // The play and pause buttons are cached in fields for updateControlButtons; the other
        // controls only need their click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);

        // Listview is ready to display
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Add a layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no app name resource chosen yet, so the default one is taken.
        if (appNameRes == -1) appNameRes = AppNameProvider.getAppNameRes(this);

        // showingInfo becomes true when the info dialog was open or an info fetch was in progress;
        // it makes the playlist load below use a maximum age of 0.
        boolean showingInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;

            // Restores the pending permission action, the info dialog contents and the refresh
            // flags saved by onSaveInstanceState.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            permissionRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            // Extract activity state
            progressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load the playlist
        refreshPending = false;
        // When the manager is not already loading, decide how the playlist is obtained: expandable
        // playlists are loaded asynchronously through the manager, others are built right here
        // from the resource arrays and shown at once.
        if (!Audio313892_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio313892_track_types, R.array.Audio313892_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(showingInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The playlist id is the same one expandPlaylist uses, so isSamePlaylist matches
                // the playlists built by both paths.
                expander.playlistId = "Audio313892/playlist_792629_671848_313892";
                expander = expander.withResources(this,
                    R.array.Audio313892_track_files,
                    R.array.Audio313892_track_titles,
                    R.array.Audio313892_track_descriptions,
                    R.array.Audio313892_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        else
        {
            // The manager is busy, and its broadcast will deliver the playlist; restored flags are
            // kept, and only a fresh start works out whether the refresh action is needed.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio313892_track_types, R.array.Audio313892_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio313892_PlaylistManager.isExpanding(this)) showRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Do we have any bottom ads?
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // Resolve the colors from the toolbar theme
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info, filled later in onPrepareDialog; dialog 3 is the indeterminate
     * progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2: // track info
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3: // getting track info in progress
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops a running fetch and discards the
                        // dialog so the next request builds a new one.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                return super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is always shown as an icon in the toolbar.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when a refresh can happen; a spinner requested before the
        // menu existed is shown now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancels an info fetch still running so its result is not delivered to a destroyed
        // activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * Options-menu dispatch. handled decides whether the superclass also sees the item; the
     * shuffle items change the mode but leave handled false, so they are passed to the superclass
     * afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String title;
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The playback state is saved before expansion replaces the playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items are handled only when a playlist exists; otherwise they fall to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Share text preference: the service's current title plus its URL when the service has
            // a track, else the playlist's current item, else the app name.
            case R.id.share:
                title = "";
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String trackTitle = audioService.getTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        (!trackTitle.equals(getString(R.string.no_track))))
                        title = getString(R.string.listening_to, trackTitle);

                    AudioItem selectedItem = audioService.getCurrentItem();
                    if ((selectedItem != null) && selectedItem.hasUrl())
                    {
                        if (title.length() > 0) title += " ";
                        title += selectedItem.uri;
                    }
                }
                else if ((playlist != null) &&
                         (playlist.getCurrentIndex() != -1))
                {
                    title = buildNowPlayingText(playlist.currentItem());
                }

                if (title.length() == 0)
                    title = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameRes));

                // Send this title
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (!handled) return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Persists the visible row and the playlist's state each time the screen leaves the
        // foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Fills dialogs just before display. Dialog 2 copies the stored info strings into the layout,
     * and dialog 3 starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: // track info
                // The info layout may not exist yet, or the info may already have been dismissed,
                // so nothing is filled then.
                if (!showingTrackInfo || trackInfoView == null) return;
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));

                // Artist, album, year, stream stats and description follow one pattern: heading,
                // divider and text are shown only when the text is non-empty and hidden with GONE
                // otherwise.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling before layout would be clamped to the old height.
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
                break;

            case 3: // get track info in progress
                final AudioItem currentItem = pendingItem;
                if (currentItem != null)
                {
                    // Live items fetch stream statistics with Downloader unless the URI equals
                    // lastFailedUrl, in which case the dialog opens at once with an empty result.
                    if (currentItem.source.isLive())
                    {
                        // Is this a new web page?
                        if (isNewFailure(currentItem.uri))
                        {
                            pendingItem = currentItem;
                            Downloader task = new Downloader(new Audio313892TrackDownloadListener(this, currentItem));
                            infoTask = task;
                            task.execute(new String[]{currentItem.uri});
                        }
                        else
                        {
                            showTrackInfoPost(currentItem, TrackResult.empty());
                        }
                    }
                    else
                    {
                        pendingItem = currentItem;

                        TrackInfoCallback callback = new Audio313892TrackInfoLoadedCallback(this, currentItem);

                        // Non-asset items are read remotely from their URI; bundled assets are
                        // read through a file descriptor from the asset manager.
                        if (!currentItem.isAsset())
                        {
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            infoTask = task;
                            task.execute(new String[]{currentItem.uri});
                        }
                        else
                        {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            infoTask = task;
                            try
                            {
                                String filename = currentItem.uri;
                                String folder = playlist.folder;
                                // The playlist folder prefixes the asset name, e.g. folder "audio"
                                // and uri "a.mp3" open "audio/a.mp3"; an empty or null folder
                                // leaves the name unchanged.
                                if (folder != null && !"".equals(folder))
                                    filename = folder + "/" + filename;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Audio313892ShowTrackInfoRunnable(this, currentItem));
                            }
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post(new Audio313892UnableToGetTrackInfoRunnable(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the radio items matching the stored shuffle and repeat modes each time the menu
        // opens.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                menuItem = submenu.findItem(
                    shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode)
                {
                    // Any repeat mode not listed is treated as OFF.
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = submenu.findItem(id);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request: codes 1 to 3 set the pending track as the matching
     * sound when the first result is granted. Empty results, as after an interrupted request, do
     * nothing, and the pending action is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2: // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3: // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // After a restart an expandable playlist follows the manager's saved status: EXPANDED
        // re-expands, SAVED reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();

            // Check the playlist status to know what we need to do
            PlaylistStatus status = Audio313892_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate restores; the info scroll offset is taken from the live view only
     * while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putInt("PendingRequestCode", permissionRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The stream type is read on every start.
        playerType = PodcastPreferences.getStreamType(this);

        // Bind the audio service to this activity
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.tallalio.mobile.legend.ringtones.offline.audio.action.START", null, this,
                AudioService.class);
            // The START action with BIND_AUTO_CREATE creates the service if it is not running.
            intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Setup broadcast receiver for audio service
            IntentFilter intentFilter = new IntentFilter("com.tallalio.mobile.legend.ringtones.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.tallalio.mobile.legend.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.tallalio.mobile.legend.ringtones.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.tallalio.mobile.legend.ringtones.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.tallalio.mobile.legend.ringtones.offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            // Setup broadcast receivers
            IntentFilter intentFilter = new IntentFilter("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            // Setup broadcast receivers
            IntentFilter intentFilter = new IntentFilter("com.tallalio.mobile.legend.ringtones.offline.Audio313892.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.tallalio.mobile.legend.ringtones.offline.Audio313892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.tallalio.mobile.legend.ringtones.offline.Audio313892.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.tallalio.mobile.legend.ringtones.offline.Audio313892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.tallalio.mobile.legend.ringtones.offline.Audio313892.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Runs now to disable or refresh the bar; if the service is not connected yet,
        // onServiceConnected calls it again.
        setupSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Expandable playlists are written back on each stop unless the manager is already saving.
        if (playlistExpandable && (!Audio313892_PlaylistManager.isSaving(this)))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBindRequested)
        {
            // unbindService does not call onServiceDisconnected, so both flags are reset here.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The service connection starts the blinking again on a restart.
        stopBlinking();

        // Remove reference to view
        trackTitleView = null;
        seekBar = null;

        // Hide the progress.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int rippleColor, int iconColor)
    {
        // -1 means no ripple colour; the music controls keep their background and only the accent
        // is applied.
        if (rippleColor != -1)
        {
            // Color the view
            toolbarColor = rippleColor;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) v.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The activity's whole layout; onCreate expects it to contain the recycler and the
        // music_controls stub.
        setContentView(R.layout.audio_main);
    }

    private static String getAnalyticsEventName()
    {
        return TAG_PREFIX.toLowerCase() + "_event";
    }

    /**
     * A named preferences file holding the shuffle and repeat modes; it is separate from the
     * activity-private file that getPreferences returns for list position and track state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.tallalio.mobile.legend.ringtones.offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stored mode name, or OFF when nothing is stored; a stored name the enum does not know makes
     * valueOf throw. The playlist and service are consulted only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = preferences != null ?
            Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
            null;
        if (repeatMode == null)
        {
            repeatMode = playlist != null ?
                playlist.repeatMode :
                audioService != null ?
                    audioService.getRepeatMode() :
                    Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Display name for the sound type shown in error toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Same lookup as getRepeatMode for the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = preferences != null ?
            Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
            null;
        if (shuffleMode == null)
        {
            shuffleMode = playlist != null ?
                playlist.shuffleMode :
                audioService != null ?
                    audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * True when the URI differs from the last one that failed; a null URI gives false, so null
     * items are not fetched.
     */
    private boolean isNewFailure(String uri)
    {
        return uri != null && !uri.equals(lastFailedUrl);
    }

    /**
     * A URI counts as cached only when the cache service is bound and the file at the path it
     * reports exists on disk.
     */
    private boolean isCached(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 &&
            new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * A missing telephony manager counts as having telephony; only a phone type of NONE counts as
     * a device without a phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Takes the accent from the toolbar theme's text colour when given -1, otherwise uses the
     * colour passed in; opaque white is also -1, so passing it reads the theme instead. It then
     * tints the player controls, using the theme's secondary colour for the shuffle and repeat
     * indicators.
     */
    private void applyThemeColors(int accentColor)
    {
        if (accentColor == -1)
        {
            int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0)
            {
                int themeStyle = ThemeUtils.resolveThemeStyle(this, themeAttr);
                this.accentColor = ThemeUtils.getTextColor(themeStyle);
            }
        }
        else
        {
            this.accentColor = accentColor;
        }
        // Falls back to the accent when the toolbar theme attribute does not resolve.
        iconTint = this.accentColor;

        int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0)
        {
            int themeStyle = ThemeUtils.resolveThemeStyle(this, themeAttr);
            iconTint = ThemeUtils.getSecondaryColor(themeStyle, this.accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(this.accentColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(this.accentColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(this.accentColor);
    }

    /**
     * Saves the first fully visible row plus the playlist's playback state and current index in
     * the activity's private preferences; refreshList reads "listIndex" back. commit writes
     * synchronously.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Get the first position
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, position 0 is saved.
            if (firstIndex == RecyclerView.NO_POSITION) firstIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setCurrentTimeText(String value)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(value);
    }

    /**
     * Plays the given row. The playlist's current index moves before anything else, so it changes
     * even when the lookup below fails; the item comes from the adapter, and a missing adapter or
     * item stops here. With a service, the playlist is handed over and PLAY is sent with the
     * index.
     */
    private void playTrackAt(int index)
    {
        // Set the playlist state
        if (playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null) return;

        if (audioService != null)
        {
            // Update the service and tell it to start playback
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            serviceIntent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Clear the track title view
            trackTitleView = null;

            // Bind to the media service
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                setupSeekBar();
            }
        }
    }

    /**
     * Expands the playlist from the resource arrays through the manager. A bare playlist built
     * with the same id and current modes is placed in the manager first; the manager expands it,
     * saves it to the playlist file and broadcasts PLAYLIST_EXPANDED, which updates this screen
     * and ends the spinner.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.tallalio.mobile.legend.ringtones.offline.Audio313892.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio313892_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio313892/playlist_792629_671848_313892";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio313892_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio313892_track_files);
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio313892_track_titles);
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio313892_track_descriptions);

        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio313892_track_types);
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILENAME",
            "Audio313892_playlist.json");
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    private void refreshList()
    {
        // Before onCreate has found the recycler there is nothing to refresh.
        if (recyclerView == null) return;

        // The adapter is created once, with this activity as context and both listeners; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            // Create a new adapter
            int itemViewResId = R.layout.audio_list_row_audio313892;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, itemViewResId));
        }
        else
        {
            // Just update the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Quick seek to last position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // Scrolls to the row saved by savePlaybackState, or the top when none was saved.
        if (preferences != null)
        {
            int firstIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(firstIndex);
        }

        // A pending start plays track 0 only while the service is preparing, or is paused on a
        // different playlist; the flag is cleared either way.
        if (refreshPending && (playlist != null) && (audioService != null))
        {
            boolean isSameAsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            // Start a playback?
            if (audioService.isPreparing() ||
                ((audioService.isPaused() && !isSameAsPlaylist)))
            {
                // Listen to track at index=0
                playTrackAt(0);
            }

            refreshPending = false;
        }
    }

    /**
     * First link of the set-as-sound chain: stores the pending action, asks for confirmation, then
     * opens the system write-settings screen for this package. The answer arrives in
     * onActivityResult with REQUEST_WRITE_SETTINGS; Cancel or dismissal clears the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.tallalio.mobile.legend.ringtones.offline"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent is
     * sent, so the manager has it when it handles the request.
     */
    private void savePlaylist()
    {
        // Create an intent to save the playlist
        Intent intent = new Intent("com.tallalio.mobile.legend.ringtones.offline.Audio313892.PlaylistManager.action.SAVE", null,
            this, Audio313892_PlaylistManager.class);
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILENAME",
            "Audio313892_playlist.json");
        Audio313892_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the repeat mode to the service and the playlist, repaints the indicator, stores the
     * mode in preferences and shows the message when one is given; a null or empty message shows
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Set the mode in the playlists
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies the shuffle mode to the activity's playlist and the service's playlist, reshuffling
     * each when switching to SHUFFLE. The service's list is reshuffled only when its tracks differ
     * from ours, since onServiceConnected can make both fields point to the same instance, which
     * would otherwise be shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && message.length() > 0)
            showToast(message);
    }

    private void setTotalTimeText(String value)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(value);
    }

    /**
     * Re-finds the seek bar and, when the service is playing this playlist, sets its range,
     * position, times and title from the service and starts the once-a-second updater while
     * playing. Otherwise the bar is disabled. A new change listener is installed on every call.
     */
    private void setupSeekBar()
    {
        int position, max;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && (isPlayingThisPlaylist()))
            {
                // Set max size and current position
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getTitle());

                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set the total time
                    max = audioService.getDuration();
                    // A duration of -1 shows "0:00"; otherwise TimeFormat formats the duration.
                    setTotalTimeText(max != -1 ? TimeFormat.format(max) : "0:00");

                    // Start the progress updater
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags are handled; drags seek the service only while it plays
                        // this playlist, but the time text follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            // Is this the currently playing list?
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);

                            // Set the current position
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Play/pause visibility is synced whenever the bar is set up for this playlist.
                updateControlButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    private void resetSeekBar()
    {
        // Resets the bar and the current time even when setupSeekBar has not run since the last
        // stop.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        // Blinking needs the time view to have been looked up already through setCurrentTimeText;
        // the view is made visible so the blink starts from a shown state.
        if ((timeBlinker != null) && (currentTimeView != null))
        {
            timeBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking()
    {
        if (timeBlinker != null) timeBlinker.stop();
        // The blink may have stopped on its hidden phase, so the time is shown again.
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Paints both indicators from the stored modes.
     */
    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Hands the given playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Carries the service's current track into newPlaylist before giving it to the service.
        // When the service's list is not equal to this activity's current playlist but is the same
        // logical playlist as newPlaylist, the current item is found in newPlaylist by item match,
        // then by URI; when it is a different playlist the method returns and the service keeps
        // its own.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.verify();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only when it points at the item the service
                    // actually plays; otherwise the index is searched for, and -1 leaves
                    // newPlaylist's index unchanged.
                    if ((index == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // newPlaylist takes the service's playback state so rows show the right state
                // after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service is on the same
     * playlist; the receivers, controls and seek bar use it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // From Android 6.0 writing system settings needs the user's explicit grant, checked with
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        // Always return true for old Android versions
        return true;
    }

    /**
     * Records the text in statusText even when the title view is missing, so it can still be saved
     * and restored.
     */
    private void setTrackTitle(String value)
    {
        statusText = value;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(value);
    }

    /**
     * One listener serves both buttons; the which argument tells positive from negative.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Expands the refresh item's action view to show progress; without the item yet,
     * progressWhenReady stays true so onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress()
    {
        // Show the action item for progress
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
        progressWhenReady = refreshMenuItem == null;
    }

    private void hideRefreshProgress()
    {
        // Hide the action item for progress
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Fills the info dialog fields. A non-empty result adds the stream song title under the item
     * title and builds online, listener, peak, max and bitrate lines into the stream section; an
     * empty result keeps only the item title. Artist, album and year are emptied, which hides
     * their rows.
     */
    private void setTrackInfo(AudioItem item, TrackResult results)
    {
        String desc;
        // TrackResult.empty() is compared by identity, so only that very instance counts as no
        // result.
        if (results != null && results != TrackResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", two line separators,
            // then "Tune".
            trackInfoTitle = results.getSongTitle().length() > 0 ?
                item.title + lineSeparator + lineSeparator + results.getSongTitle() : item.title;

            desc = getString(results.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                getString(R.string.metadata_current_listeners, results.currentListeners, results.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, results.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, results.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, results.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            desc = "";
        }
        trackInfoShoutcast = desc;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Marks the track-info fetch as finished
    void clearTrackInfo()
    {
        // Clearing both fields lets a new fetch start and stops the item being saved as an active
        // fetch.
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Called when a fetch finishes: the fetch state is cleared at once, then on the UI thread the
     * progress dialog is discarded, the info is filled, its scroll reset and dialog 2 shown.
     */
    void showTrackInfoPost(final AudioItem item, final TrackResult results)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, results);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailure(item.uri);
                }
            });
    }

    /**
     * Sets a playlist track as the given sound type after a chain of checks: external storage
     * mounted, a playlist, a valid index, not a live stream, and for ringtones a phone radio. Each
     * failing check shows its own toast; passing them starts SetRingtoneService with the item,
     * folder and type, whose result is broadcast back.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem currentItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (currentItem != null)
                {
                    if (!currentItem.source.isLive())
                    {
                        // A device without a phone radio cannot take a ringtone, but notification
                        // and alarm sounds still proceed.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(Audio313892.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.AUDIO_ITEM", currentItem);
                            intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one showing instead of queuing behind it.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateControlButtons(boolean isPlaying)
    {
        // The play state counts only for this playlist; when the service plays another list, the
        // play button is shown.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the repeat icon and tint: OFF uses the plain icon with iconTint, ONE_TRACK the
     * repeat-one icon with the accent, ALL_TRACKS the plain icon with the accent. The colorPrimary
     * filter set for ALL_TRACKS is replaced by the accent filter at the end.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            int drawableId;

            switch (repeatMode)
            {
                case OFF:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    color = iconTint;
                    imageView.setImageDrawable(getResources().getDrawable(drawableId));
                    break;
                case ONE_TRACK:
                    drawableId = R.drawable.ic_repeat_one_black_24dp;
                    color = accentColor;
                    imageView.setImageDrawable(getResources().getDrawable(drawableId));
                    break;
                case ALL_TRACKS:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    color = accentColor;
                    imageView.setImageDrawable(getResources().getDrawable(drawableId));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(drawableId));
                    imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tints the shuffle indicator: SEQUENTIAL resets the icon and uses iconTint, SHUFFLE keeps the
     * current icon and only switches to the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int color;
            int drawableId;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    drawableId = R.drawable.ic_shuffle_black_24dp;
                    color = iconTint;
                    imageButton.setImageDrawable(getResources().getDrawable(drawableId));
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    drawableId = R.drawable.ic_shuffle_black_24dp;
                    color = iconTint;
                    imageButton.setImageDrawable(getResources().getDrawable(drawableId));
                    imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}

/*
 * Plays a playlist's tracks, or a single sound given as an intent's data, through a PlayerControl
 * that is rebuilt for every track. Actions arriving in onStartCommand go to play, pause, stop,
 * previous, skip and rewind. Every track change funnels through playSource, which releases the old
 * player, resolves the asset path or URL with getSource and prepares asynchronously. The prepared
 * listener, onCompletion and onError then carry playback on. Each state change is mirrored into
 * the shared Playlist and broadcast within the app's package, and focusState makes sure focus
 * requests and abandons are acted on once each.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Implements the background service that plays the tracks of a playlist. The screens bind it, hand
 * it their Playlist instance (the service keeps that very object, its current index and its state)
 * and send it the actions named by the get*Action methods. Positions and durations are in
 * milliseconds.
 */

public class AudioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * The state stays Preparing from playSource until the prepared listener runs, and Stopped
     * means no player is held.
     */
    public enum PlaybackState { Playing, Paused, Preparing, Stopped }

    public enum AudioFocusState { Focused, NoFocus }

    public static final String ACTION_START = "com.tallalio.mobile.legend.ringtones.offline.audio.action.START";
    public static final String ACTION_PLAY = "com.tallalio.mobile.legend.ringtones.offline.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.tallalio.mobile.legend.ringtones.offline.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.tallalio.mobile.legend.ringtones.offline.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.tallalio.mobile.legend.ringtones.offline.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.tallalio.mobile.legend.ringtones.offline.audio.action.NEXT";
    public static final String ACTION_REWIND = "com.tallalio.mobile.legend.ringtones.offline.audio.action.REWIND";

    public static final String EXTRA_TRACK_INDEX = "com.tallalio.mobile.legend.ringtones.offline.extra.TRACK_INDEX";
    public static final String EXTRA_STATE = "com.tallalio.mobile.legend.ringtones.offline.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.tallalio.mobile.legend.ringtones.offline.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.tallalio.mobile.legend.ringtones.offline.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.tallalio.mobile.legend.ringtones.offline.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.tallalio.mobile.legend.ringtones.offline.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.tallalio.mobile.legend.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.tallalio.mobile.legend.ringtones.offline.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.tallalio.mobile.legend.ringtones.offline.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.tallalio.mobile.legend.ringtones.offline.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio";

    /** The index PLAY starts at when its TRACK_INDEX names no track of the playlist. */
    public int startIndex = 0;

    /**
     * setPlaybackState keeps this equal to the playlist's playbackState; isPlaying and isPaused
     * also require a non-null player.
     */
    protected PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Replaced on every playSource and nulled by releasePlayer, so no player serves two tracks.
     */
    protected PlayerControl player = null;
    protected AudioFocusHelper focusListener = null;
    /**
     * Guards requestFocus and abandonFocus so that a repeated call does nothing; it changes only
     * when the helper reports success.
     */
    protected AudioFocusState focusState = AudioFocusState.NoFocus;

    private Playlist playlist = null;
    /** A sound sent with an intent's data (setUrl); it is played instead of the playlist's track. */
    private String url = null;
    /** The asset path or URL the player holds, null when none is loaded. */
    private String source = null;
    /**
     * Holds the last text given to setNotificationText; resume shows it again unchanged.
     */
    private String notificationText = "";

    @Override
    public void onCreate () {
        super.onCreate ();
        // Created before any playback because requestFocus and abandonFocus skip their work while
        // it is null.
        focusListener = new AudioFocusHelper (this);
    } // onCreate

    @Override
    public IBinder onBind (Intent intent) {
        return new ServiceBinder<> (this);
    } // onBind (intent)

    @Override
    public void onDestroy () {
        // Releases the player and gives up focus directly, so unlike stop() no Stopped state is
        // broadcast and onStopped is not called.
        releasePlayer ();
        abandonFocus ();
        super.onDestroy ();
    } // onDestroy

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch and does nothing.
        String action = (intent != null ? intent.getAction () : null);

        if (ACTION_PLAY.equals (action)) {
            play (intent);
        } else if (ACTION_PAUSE.equals (action)) {
            // A user's pause gives up audio focus as well.
            pause (true);
        } else if (ACTION_STOP.equals (action)) {
            stop ();
        } else if (ACTION_PREVIOUS.equals (action)) {
            previous ();
        } else if (ACTION_NEXT.equals (action)) {
            skip ();
        } else if (ACTION_REWIND.equals (action)) {
            rewind ();
        } // else if

        // START_NOT_STICKY means the system does not recreate the service on its own after the
        // process is killed.
        return START_NOT_STICKY;
    } // onStartCommand

    public String getPlayAction () {
        return ACTION_PLAY;
    } // getPlayAction

    public String getPauseAction () {
        return ACTION_PAUSE;
    } // getPauseAction

    public String getStopAction () {
        return ACTION_STOP;
    } // getStopAction

    public String getPrevAction () {
        return ACTION_PREVIOUS;
    } // getPrevAction

    public String getNextAction () {
        return ACTION_NEXT;
    } // getNextAction

    /** Skipping moves to the next track. */
    public String getSkipAction () {
        return ACTION_NEXT;
    } // getSkipAction

    /** Rewinding goes back to the start of the track. */
    public String getRewindAction () {
        return ACTION_REWIND;
    } // getRewindAction

    /**
     * Every startForeground call uses the same id, so the notification is updated in place rather
     * than duplicated.
     */
    int getNotificationId () {
        return 2;
    } // getNotificationId

    int getNotificationType () {
        // Used only from Android Q on, where startForeground takes a service type.
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    } // getNotificationType

    // Hooks for subclasses, called after the event they name.

    protected void onStopped () {
    } // onStopped

    protected void onPaused () {
    } // onPaused

    protected void onCompleted () {
    } // onCompleted

    protected void onReleased () {
    } // onReleased

    protected void onSourceChanged (String source) {
    } // onSourceChanged (source)

    /** The position reached in a source when playback pauses. */
    protected void onProgress (String url, long position) {
    } // onProgress

    /**
     * Called once the player is prepared and started: the track is playing, its title goes to the
     * notification and to the screens.
     */
    public void onPrepared (MediaPlayer mp) {
        // Playing is broadcast before the title, and the foreground notification is built from the
        // text just set.
        setPlaybackState (PlaybackState.Playing);
        setNotificationText (getTitle ());

        showNotification ();
    } // onPrepared (mp)

    /**
     * Plays the sound in the intent's data, else the playlist's item at TRACK_INDEX (startIndex
     * when that names no item). The track already loaded resumes when paused and carries on when
     * playing.
     */
    void play (Intent intent) {
        // Intent data takes precedence over TRACK_INDEX; choosing a playlist track clears any
        // earlier url so that getSource returns to the playlist.
        if (intent != null && intent.getData () != null) {
            setUrl (intent);
        } else if (playlist != null && playlist.size () > 0) {
            // Example: TRACK_INDEX 7 on a five-item list is invalid, so playback starts at
            // startIndex; a missing extra gives -1, which is invalid as well.
            int index = (intent != null ? intent.getIntExtra (EXTRA_TRACK_INDEX, -1) : -1);

            playlist.setCurrentIndex (playlist.isValidIndex (index) ? index : startIndex);
            url = null;
        } // else if

        String next = getSource ();

        // The same source while Paused resumes, and while Playing or Preparing nothing happens, so
        // a repeated PLAY does not restart the track. After a stop, source is null and the track
        // always reloads.
        if (next != null && next.equals (source) && playbackState != PlaybackState.Stopped) {
            if (playbackState == PlaybackState.Paused) {
                resume ();
            } // if
        } else {
            playSource ();
        } // else
    } // play (intent)

    /** The sound to play next is the intent's data: a URL, or an asset path when it has no scheme. */
    void setUrl (Intent intent) {
        Uri data = intent.getData ();

        url = (data != null ? data.toString () : null);
    } // setUrl (intent)

    /** Pauses a playing track; releaseFocus gives audio focus up too (a user's pause). */
    void pause (boolean releaseFocus) {
        // A pause in any other state only affects focus.
        if (playbackState == PlaybackState.Playing && player != null) {
            player.pause ();
            // The position is reported after pausing, so it is the point from which playback
            // resumes.
            onProgress (source, player.getCurrentPosition ());
            setPlaybackState (PlaybackState.Paused);
            onPaused ();
        } // if

        if (releaseFocus) {
            abandonFocus ();
        } // if
    } // pause (releaseFocus)

    /**
     * Pauses but keeps audio focus, unlike a user's pause.
     */
    void pauseIfPlaying () {
        if (playbackState == PlaybackState.Playing) {
            pause (false);
        } // if
    } // pauseIfPlaying

    void resumeIfPaused (Intent intent) {
        // Only a paused state with a player present resumes; any other state is left as it is.
        if (playbackState == PlaybackState.Paused && player != null) {
            resume ();
        } // if
    } // resumeIfPaused (intent)

    private void resume () {
        // Callers ensure player is non-null. Focus is requested before start, so playback begins
        // holding focus whenever the request is granted.
        requestFocus ();
        player.start ();
        setPlaybackState (PlaybackState.Playing);
        showNotification ();
    } // resume

    public void stop () {
        // The player is released first, then Stopped is broadcast, focus is dropped and the
        // notification removed, and finally the service asks to end itself.
        releasePlayer ();
        setPlaybackState (PlaybackState.Stopped);
        abandonFocus ();
        stopForeground (true);
        onStopped ();
        stopSelf ();
    } // stop

    /** Plays the next track in the playlist's order (the shuffled one in shuffle mode), wrapping at the end. */
    void skip () {
        if (playlist != null && playlist.size () > 0) {
            url = null;
            // Only the playlist's index moves here; playSource then reads the new current item
            // through getSource.
            playlist.nextTrack (Playlist.AdvanceType.MANUAL);
            playSource ();
        } // if
    } // skip

    /** Plays the previous track in the playlist's order, wrapping at the start. */
    void previous () {
        if (playlist != null && playlist.size () > 0) {
            url = null;
            playlist.previousTrack ();
            playSource ();
        } // if
    } // previous

    void rewind () {
        // Goes through seekTo, so it does nothing without a player that supports SEEK_TO.
        seekTo (0);
    } // rewind

    public void seekTo (int position) {
        // Without a player or SEEK_TO support the call does nothing, and no position broadcast is
        // sent.
        if (player != null && player.supportsCommand (PlayerControl.PlayerCommand.SEEK_TO)) {
            player.seekTo (position);
            sendBroadcast (broadcast (BROADCAST_POSITION_CHANGED).putExtra (EXTRA_SEEK_POSITION, position));
        } // if
    } // seekTo (position)

    /** At the end of a track: the same track again, the next one, or stop, per the playlist's repeat mode. */
    @Override
    public void onCompletion (MediaPlayer mp) {
        onCompleted ();

        // -1 means stop. It stays -1 for a sound played from url, so a single sound never advances
        // the playlist.
        int next = -1;

        if (url == null && playlist != null) {
            // ONE_TRACK replays the current index without advancing.
            if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                next = playlist.getCurrentIndex ();
            } else {
                // AUTOMATIC gives -1 at the end of the list; MANUAL wraps to its start.
                next = playlist.nextTrack (playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS ? Playlist.AdvanceType.MANUAL : Playlist.AdvanceType.AUTOMATIC);
            } // else
        } // if

        if (next == -1) {
            stop ();
        } else {
            playSource ();
        } // else
    } // onCompletion (mp)

    @Override
    public boolean onError (MediaPlayer mp, int what, int extra) {
        fail ();
        // Returning true tells MediaPlayer the error is handled, so the completion listener is not
        // called afterwards.
        return true;
    } // onError (mp, what, extra)

    /** Stopped first, since the screens blank the title on Stopped; then the message takes its place. */
    private void fail () {
        // The title is read before stopping, so the message names the track that failed.
        String message = getString (R.string.audio_error, getTitle ());

        stop ();
        sendBroadcast (broadcast (BROADCAST_ERROR).putExtra (EXTRA_ERROR_MESSAGE, message));
    } // fail

    /** The asset path or URL to play: the sound set by setUrl, else the playlist's current item. */
    private String getSource () {
        // url is checked first, so a sound set by setUrl hides the playlist's current item.
        AudioItem item = getCurrentItem ();

        if (url != null) {
            return url;
        } else if (item == null || TextUtils.isEmpty (item.uri)) {
            return null;
        } else if (item.isAsset () && !TextUtils.isEmpty (playlist.folder)) {
            // Example: folder "tones" and uri "bell.mp3" give "tones/bell.mp3". An asset with an
            // empty folder uses the uri as it is, as do remote and live items.
            return playlist.folder + "/" + item.uri;
        } // else if

        return item.uri;
    } // getSource

    private boolean isAsset () {
        AudioItem item = getCurrentItem ();

        // For a url, a missing scheme marks an asset path; for a playlist item, its Source
        // decides.
        return (url != null ? Uri.parse (url).getScheme () == null : item != null && item.isAsset ());
    } // isAsset

    /**
     * Loads the source and starts it once prepared. The screens read the new title on Preparing;
     * Playing follows from onPrepared. Stops when there is nothing to play.
     */
    private void playSource () {
        // The next source is read before the old player is released; a null result stops
        // everything.
        String next = getSource ();

        releasePlayer ();
        if (next == null) {
            stop ();
            return;
        } // if

        source = next;
        onSourceChanged (next);
        setPlaybackState (PlaybackState.Preparing);
        // The screens learn of the new track while the state is Preparing, before focus is
        // requested and the player is built.
        sendBroadcast (broadcast (BROADCAST_TRACK_CHANGED));
        requestFocus ();

        player = new PlayerControl ();
        player.setAudioAttributes (getAudioAttributes ());
        // The partial wake lock keeps the CPU running during playback with the screen off; it
        // needs the WAKE_LOCK permission.
        player.setWakeMode (this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener (mp -> {
            ((PlayerControl) mp).seekable = mp.getDuration () > 0;
            mp.start ();
            onPrepared (mp);
        });
        player.setOnCompletionListener (this);
        player.setOnErrorListener (this);

        try {
            if (isAsset ()) {
                // Assets are opened through a descriptor with an offset and length because they
                // sit inside the APK; the descriptor is closed once handed to the player.
                AssetFileDescriptor fd = getAssets ().openFd (next);

                player.setDataSource (fd.getFileDescriptor (), fd.getStartOffset (), fd.getLength ());
                fd.close ();
            } else {
                player.setDataSource (next);
            } // else

            // Preparation does not block the caller; the listener above starts playback when it
            // ends, and onError handles failures during it.
            player.prepareAsync ();
        } catch (IOException | RuntimeException e) {
            // A failure to load stops the service and broadcasts an error, just as a player error
            // does.
            fail ();
        } // catch
    } // playSource

    private void releasePlayer () {
        // Does nothing when no player is held, so onReleased fires once per player.
        if (player != null) {
            player.release ();
            player = null;
            source = null;
            onReleased ();
        } // if
    } // releasePlayer

    /** Sets the state, on the playlist too, and tells the screens. */
    void setPlaybackState (PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The playlist is the object the screens share, so they can read the state without a
            // broadcast.
            playlist.playbackState = state;
        } // if

        // The state travels as its enum name, which receivers can map back with
        // PlaybackState.valueOf.
        sendBroadcast (broadcast (BROADCAST_STATE_CHANGED).putExtra (EXTRA_STATE, state.name ()));
    } // setPlaybackState (state)

    /** The text of the notification, also sent to the screens as the now-playing text. */
    void setNotificationText (String text) {
        notificationText = text;
        sendBroadcast (broadcast (BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra (EXTRA_NOW_PLAYING_TEXT, text));
    } // setNotificationText (text)

    /** Shows the notification and keeps the service in the foreground while it plays. */
    void showNotification () {
        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService (NOTIFICATION_SERVICE);

            // Creating a channel that already exists does not add a second one, so this runs on
            // every call.
            manager.createNotificationChannel (new NotificationChannel (CHANNEL_ID, getString (R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder (this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder (this);
        } // else

        Notification notification = builder.setSmallIcon (android.R.drawable.ic_media_play)
                .setContentTitle (getString (R.string.app_name))
                .setContentText (notificationText)
                .setOngoing (true)
                .build ();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q on, the foreground service type is passed explicitly.
            startForeground (getNotificationId (), notification, getNotificationType ());
        } else {
            startForeground (getNotificationId (), notification);
        } // else
    } // showNotification

    private Intent broadcast (String action) {
        // setPackage keeps delivery within this app, and receivers registered with filters must
        // include the DEFAULT category to match.
        return new Intent (action).addCategory (Intent.CATEGORY_DEFAULT).setPackage (getPackageName ());
    } // broadcast (action)

    protected AudioAttributes getAudioAttributes () {
        return new AudioAttributes.Builder ()
                .setUsage (AudioAttributes.USAGE_MEDIA)
                .setContentType (AudioAttributes.CONTENT_TYPE_MUSIC)
                .build ();
    } // getAudioAttributes

    /** Focus is keyed by its listener, so a request built anew abandons the one granted before. */
    AudioFocusRequest buildAudioFocusRequest () {
        // setWillPauseWhenDucked(true) makes the system report a duck to the listener instead of
        // lowering the volume itself.
        return new AudioFocusRequest.Builder (AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes (getAudioAttributes ())
                .setWillPauseWhenDucked (true)
                .setOnAudioFocusChangeListener (focusListener)
                .build ();
    } // buildAudioFocusRequest

    void requestFocus () {
        if (focusState != AudioFocusState.Focused && focusListener != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusListener.requestFocus (buildAudioFocusRequest ()) : focusListener.requestFocus (AudioManager.STREAM_MUSIC))) {
            focusState = AudioFocusState.Focused;
        } // if
    } // requestFocus

    void abandonFocus () {
        if (focusState == AudioFocusState.Focused && focusListener != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusListener.abandonFocus (buildAudioFocusRequest ()) : focusListener.abandonFocus ())) {
            focusState = AudioFocusState.NoFocus;
        } // if
    } // abandonFocus

    public Playlist getPlaylist () {
        return playlist;
    } // getPlaylist

    /** Keeps the very instance given (the screens share it); a list given up is no longer playing. */
    public void setPlaylist (Playlist playlist) {
        // The old list's state is reset because screens holding it read playbackState directly;
        // the player itself is not touched here.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playbackState = PlaybackState.Stopped;
        } // if

        this.playlist = playlist;
    } // setPlaylist (playlist)

    /** True starts the playlist at startIndex at once; false leaves it to a PLAY action. */
    public void setAutoStart (boolean autoStart) {
        if (autoStart && playlist != null && playlist.size () > 0) {
            url = null;
            // Any earlier url is dropped, and the current player is replaced even if it was
            // playing.
            playlist.setCurrentIndex (startIndex);
            playSource ();
        } // if
    } // setAutoStart (autoStart)

    public PlaybackState getPlaybackState () {
        return playbackState;
    } // getPlaybackState

    public AudioItem getCurrentItem () {
        return (playlist != null ? playlist.currentItem () : null);
    } // getCurrentItem

    public String getTitle () {
        AudioItem item = getCurrentItem ();

        if (url != null) {
            return Uri.parse (url).getLastPathSegment ();
        } // if

        return (item != null && item.title != null ? item.title : "");
    } // getTitle

    /** True while a track is loaded in the player. */
    public boolean hasTrack () {
        return source != null;
    } // hasTrack

    /** In milliseconds; -1 while unknown (nothing prepared). */
    public int getDuration () {
        // Read only while Playing or Paused with a player, since during Preparing the player has
        // no duration yet.
        return (isPlaying () || isPaused () ? player.getDuration () : -1);
    } // getDuration

    /** In milliseconds; -1 while unknown. */
    public int getPosition () {
        return (isPlaying () || isPaused () ? player.getCurrentPosition () : -1);
    } // getPosition

    public boolean isPlaying () {
        return playbackState == PlaybackState.Playing && player != null;
    } // isPlaying

    public boolean isPaused () {
        return playbackState == PlaybackState.Paused && player != null;
    } // isPaused

    public boolean isPreparing () {
        return playbackState == PlaybackState.Preparing;
    } // isPreparing

    /** True when the loaded track comes over the network rather than from the app's assets. */
    public boolean isStreaming () {
        // False when nothing is loaded, even if the current item is remote.
        return hasTrack () && !isAsset ();
    } // isStreaming

    public void setRepeatMode (Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        } // if
    } // setRepeatMode (mode)

    public Playlist.RepeatMode getRepeatMode () {
        // Without a playlist, OFF is reported here and SEQUENTIAL by getShuffleMode.
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    } // getRepeatMode

    public Playlist.ShuffleMode getShuffleMode () {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    } // getShuffleMode

}	// AudioService

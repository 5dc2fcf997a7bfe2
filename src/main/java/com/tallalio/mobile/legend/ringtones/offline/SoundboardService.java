/*
 * Plays soundboard clips as a media-playback foreground service, filling in AudioService's action
 * strings, notification id and type, and audio-focus handling. Intents reaching onStartCommand are
 * routed by their action string to the inherited play, pause, skip, stop, rewind, URL and
 * conditional pause/resume methods. The lifecycle hooks are empty, and onPrepared is the one that
 * updates the playback state and notification once the player is ready. Focus is requested and
 * abandoned through one cached AudioFocusRequest on Android O and later, and by stream type before
 * that, with focusState preventing a second request or abandon in the same state.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Implements the background service for handling audio playback from a soundboard.
 */

public class SoundboardService extends AudioService {
    /**
     * Built once and cached by buildAudioFocusRequest, so abandonFocus passes the very object that
     * requestFocus used to gain focus.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    public final String getPlayAction () {
        // These action strings are repeated as literals in onStartCommand, so a change here must
        // be made there too or the intent will no longer be matched.
        return "com.tallalio.mobile.legend.ringtones.offline.soundboard.action.PLAY";
    } // getPlayAction

    @Override
    public final String getPauseAction () {
        return "com.tallalio.mobile.legend.ringtones.offline.soundboard.action.PAUSE";
    } // getPauseAction

    @Override
    public final String getStopAction () {
        return "com.tallalio.mobile.legend.ringtones.offline.soundboard.action.STOP";
    } // getStopAction

    @Override
    public final String getSkipAction () {
        return "com.tallalio.mobile.legend.ringtones.offline.soundboard.action.SKIP";
    } // getSkipAction

    @Override
    public final String getRewindAction () {
        return "com.tallalio.mobile.legend.ringtones.offline.soundboard.action.REWIND";
    } // getRewindAction

    @Override
    final int getNotificationId () {
        return 1;
    } // getNotificationId ()

    @Override
    final int getNotificationType () {
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    } // getNotificationType

    @Override
    public IBinder onBind (Intent intent) {
        return new ServiceBinder<> (this);
    } // onBind (intent)

    @Override
    protected final void onStopped () {
        // nop
    } // onStopped

    @Override
    protected final void onPaused () {
        // nop
    } // onPaused

    @Override
    protected final void onCompleted () {
        // nop
    } // onCompleted ()

    @Override
    protected final void onReleased () {
        // nop
    } // onReleased

    @Override
    protected final void onSourceChanged (String source) {
        // nop
    } // onSourceChanged (source)

    /**
     * Runs once the player has prepared its source: the state becomes Playing and the notification
     * text becomes the title followed by the localized "playing" label in parentheses.
     */
    @Override
    public void onPrepared (MediaPlayer mp) {
        setPlaybackState (PlaybackState.Playing);
        setNotificationText (getTitle () + " (" + getString (R.string.audio_notification_playing) + ")");

        showNotification ();
    } // onPrepared (mp)

    @Override
    final AudioFocusRequest buildAudioFocusRequest () {
        if (focusRequest == null) {
            // Because delayed focus gain is accepted, build() requires the focus-change listener
            // to be set; pausing when ducked means the listener is told about ducking instead of
            // the volume being lowered automatically.
            focusRequest = new AudioFocusRequest.Builder (AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes (getAudioAttributes ())
                    .setAcceptsDelayedFocusGain (true)
                    .setWillPauseWhenDucked (true)
                    .setOnAudioFocusChangeListener (focusListener)
                    .build ();
        } // if

        return focusRequest;
    } // buildAudioFocusRequest

    @Override
    final void requestFocus () {
        // Android O and later use the AudioFocusRequest, earlier versions the music stream. In
        // both branches focusState only becomes Focused when the listener reports success, so a
        // failed request can be retried by a later call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != AudioFocusState.Focused && focusListener != null && focusListener.requestFocus (buildAudioFocusRequest ())) {
                focusState = AudioFocusState.Focused;
            } // if
        } else if (focusState != AudioFocusState.Focused && focusListener != null && focusListener.requestFocus (AudioManager.STREAM_MUSIC)) {
            focusState = AudioFocusState.Focused;
        } // if
    } // requestFocus

    @Override
    final void abandonFocus () {
        // Only abandons while Focused; if the listener reports failure focusState stays Focused,
        // so a later call tries again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == AudioFocusState.Focused && focusListener != null && focusListener.abandonFocus (buildAudioFocusRequest ())) {
                focusState = AudioFocusState.NoFocus;
            } // if
        } else if (focusState == AudioFocusState.Focused && focusListener != null && focusListener.abandonFocus ()) {
            focusState = AudioFocusState.NoFocus;
        } // if
    } // abandonFocus

    @Override
    protected final void onProgress (String url, long position) {
        // nop
    } // onProgress

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        String action;

        // A null intent, or an action that matches none of the strings below, does nothing.
        if (intent != null) {
            action = intent.getAction ();

            if ("com.tallalio.mobile.legend.ringtones.offline.soundboard.action.PLAY".equals (action)) {
                play (intent);
            } else if ("com.tallalio.mobile.legend.ringtones.offline.soundboard.action.PAUSE".equals (action)) {
                pause (true);
            } else if ("com.tallalio.mobile.legend.ringtones.offline.soundboard.action.SKIP".equals (action)) {
                skip ();
            } else if ("com.tallalio.mobile.legend.ringtones.offline.soundboard.action.STOP".equals (action)) {
                stop ();
            } else if ("com.tallalio.mobile.legend.ringtones.offline.soundboard.action.REWIND".equals (action)) {
                rewind ();
            } else if ("com.tallalio.mobile.legend.ringtones.offline.soundboard.action.URL".equals (action)) {
                setUrl (intent);
            } else if ("com.tallalio.mobile.legend.ringtones.offline.soundboard.action.PAUSE_IF_PLAYING".equals (action)) {
                pauseIfPlaying ();
            } else if ("com.tallalio.mobile.legend.ringtones.offline.soundboard.action.PLAY_IF_PAUSED".equals (action)) {
                resumeIfPaused (intent);
            } // else if
        } // if

        // If the process is killed, the system will not recreate the service until another intent
        // is sent.
        return START_NOT_STICKY;
    } // onStartCommand

    @Override
    final void play (Intent intent) {
        // Pressing play on a clip that is already playing seeks back to 0 first, so the clip
        // restarts from the beginning; a player that cannot seek skips the rewind.
        if (playbackState == PlaybackState.Playing && player != null && player.supportsCommand (PlayerControl.PlayerCommand.SEEK_TO)) {
            player.seekTo (0);
        } // if

        super.play (intent);
    } // play (intent)

}	// SoundboardService

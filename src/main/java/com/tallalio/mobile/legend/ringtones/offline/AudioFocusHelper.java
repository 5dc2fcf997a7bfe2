/*
 * Wraps the AudioManager focus calls for AudioService in two forms, one taking an
 * AudioFocusRequest and one taking a stream type with this object as the listener, and maps each
 * focus change to a service call.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for AudioService and answers focus changes: a temporary loss
 * pauses playback and the regained focus resumes it; a lasting loss pauses and gives focus up.
 */

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    public AudioFocusHelper (AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService (Context.AUDIO_SERVICE);
    } // AudioFocusHelper (service)

    /** API 26 and above. True when focus is granted at once. */
    public boolean requestFocus (AudioFocusRequest request) {
        return audioManager.requestAudioFocus (request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    } // requestFocus (request)

    /** Below API 26. True when focus is granted. */
    public boolean requestFocus (int streamType) {
        // Registers this object as the listener, so abandonFocus() without arguments is the
        // matching release.
        return audioManager.requestAudioFocus (this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    } // requestFocus (streamType)

    public boolean abandonFocus (AudioFocusRequest request) {
        // Must receive the same request that was used in requestFocus.
        return audioManager.abandonAudioFocusRequest (request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    } // abandonFocus (request)

    public boolean abandonFocus () {
        return audioManager.abandonAudioFocus (this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    } // abandonFocus

    @Override
    public void onAudioFocusChange (int focusChange) {
        // Only GAIN, LOSS and the two transient losses are handled; any other value, such as
        // AUDIOFOCUS_GAIN_TRANSIENT, does nothing.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.resumeIfPaused (null);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            service.pause (true);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            service.pauseIfPlaying ();
        } // else if
    } // onAudioFocusChange (focusChange)

}	// AudioFocusHelper

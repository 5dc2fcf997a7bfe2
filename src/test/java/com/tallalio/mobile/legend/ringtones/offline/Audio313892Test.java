/*
 * Drives the Audio313892 screen, opened through the launcher entry, against a bound AudioService.
 * The AsyncTask executor is left as it is. Tests that need a track-info result or a toast
 * therefore poll with waitFor. trackInfo returns null instead of failing, so it can be polled.
 * Each test acts on the screen and then checks both the views and the service's state.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import com.sun.net.httpserver.HttpServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio313892Test extends PlaylistScreenTestBase<Audio313892> {
    public Audio313892Test() {
        super(Audio313892.class);
    }

    @Before
    public void openFromLauncher() {
        bindAudioService();
        // Every test starts from the intent the launcher entry sends, so the home entry must reach
        // this screen.
        screen = open(tapHomeEntry());
        // Later checks then see only the services a test itself starts.
        shadowOf(app).clearStartedServices();
    }

    /** The track-info dialog's content, null until one is shown. */
    private View trackInfo() {
        // Looks at every shown dialog, keeps those with a scroll view, and returns the last one,
        // so an earlier dialog never hides a newer one.
        return ShadowDialog.getShownDialogs().stream().map(d -> d.<View>findViewById(R.id.scrollview))
                .filter(v -> v != null).reduce((a, b) -> b).orElse(null);
    }

    @Test
    public void showsItsTracksAndUpReturnsToTheLauncher() {
        assertEquals("Alarm Tones", screen.getSupportActionBar().getTitle().toString());
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertEquals("Rising Alarm", text(row(1), R.id.item_title));

        assertUpReturnsHome();
    }

    @Test
    public void playsATrackPausesAndMovesOnBlinkingTheTimeOnlyWhilePaused() {
        row(1).performClick();
        deliver();
        View time = screen.findViewById(R.id.time_current);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals("Rising Alarm", text(R.id.track_title));
        // The seek bar's range is the track's duration in milliseconds.
        assertEquals(3000, seekBar.getMax());
        assertTrue(seekBar.isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        List<Integer> seen = new ArrayList<>();
        // Three 500 ms idles cover 1.5 s of paused time; seeing both INVISIBLE and VISIBLE proves
        // the time blinks without tying the test to its period.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(time.getVisibility());
        }
        assertTrue(seen.contains(View.INVISIBLE) && seen.contains(View.VISIBLE));

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // After resuming, 1200 ms of idle time must leave the time shown, so blinking has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(View.VISIBLE, time.getVisibility());

        // From Rising Alarm at index 1, next goes to Wake Up Chime at 2, and two prevs reach
        // Morning Beeps at 0, both in the service and on screen.
        click(R.id.next);
        assertEquals("Wake Up Chime", service.getTitle());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Morning Beeps", service.getTitle());
        assertEquals("Morning Beeps", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheModes() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // A second shuffle click returns to SEQUENTIAL, so the button toggles.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; the toast is checked on the
        // ALL_TRACKS step.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheTracksTags() throws Exception {
        choose(0, R.string.audio_context_menu_track_info);

        waitFor(() -> trackInfo() != null);
        View info = trackInfo();
        assertEquals("Morning Beeps", text(info, R.id.title_text));
        assertEquals("Legend Ringtones", text(info, R.id.artist_text));
        assertEquals("Alarm Tones", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("Short steady beeps of a bedside alarm clock.", text(info, R.id.description_text));
        // The stream-status field stays GONE for a track that is not a live stream.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsATrackAsEachSoundAndSharesIt() {
        // The storage permission is granted up front, so each menu choice leads straight to the
        // service start intent.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int[] labels = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Each pass sets track 2 as one kind of sound; the type extra must follow the label while
        // the folder and uri stay the same.
        for (int i = 0; i < 3; i++) {
            choose(2, labels[i]);
            Intent set = setRingtoneIntent();
            assertEquals(types[i], set.getIntExtra(SET_RINGTONE + "RINGTONE_TYPE", -1));
            assertEquals("Audio313892", set.getStringExtra(SET_RINGTONE + "AUDIO_FOLDER"));
            assertEquals("wake_up_chime.mp3", ((AudioItem) set.getParcelableExtra(SET_RINGTONE + "AUDIO_ITEM")).uri);
        }

        choose(2, R.string.audio_context_menu_share);
        assertShares(screen.getString(R.string.listening_to, "Wake Up Chime"));
    }

    @Test
    public void failedStreamLookupEndsTheProgressAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // notFoundServer is handed asked, and the test reads it as the number of requests made.
        HttpServer server = notFoundServer(asked);
        AudioItem item = ((PlaylistAdapter) recycler().getAdapter()).getItem(1);
        item.source = AudioItem.Source.LIVE;
        // The item is marked live and its URL points the lookup at the local server's /;stream
        // path.
        item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
        try {
            choose(1, R.string.audio_context_menu_track_info);
            // The unable-to-get-track-info toast marks the end of the failed lookup; after it,
            // neither dialog 3 nor a track-info dialog may exist.
            waitFor(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(null, shadowOf(screen).getDialogById(3));
            assertEquals(null, trackInfo());

            choose(1, R.string.audio_context_menu_track_info);
            waitFor(() -> trackInfo() != null);
            assertEquals("Rising Alarm", text(trackInfo(), R.id.title_text));
            // asked stays 1, so the second lookup shows the item's own title without contacting
            // the server again.
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aStopBeforeTheServiceConnectsUnbinds() {
        // These checks come from the base class and run here against this screen.
        assertAStopBeforeConnectingUnbinds();
    }

    @Test
    public void theTimeStopsBlinkingWhenTheScreenStops() {
        assertTheTimeStopsBlinkingWithTheScreen();
    }
}

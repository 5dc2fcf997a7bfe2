/*
 * Drives the notification-sounds playlist screen under Robolectric against a bound AudioService,
 * covering launch from home, playback controls, shuffle and repeat, the track-info dialog, the
 * set-as flow and sharing. setUp binds the service before the activity is built and then calls
 * deliver, so pending work reaches the screen before a test reads it. The row, text, click, choose
 * and deliver helpers come from PlaylistScreenTestBase, and the shared service field lets a test
 * check the service's state right after acting on the screen. Row numbers are adapter positions,
 * so row 0 is "Soft Ping" and row 1 is "Two Tone".
 */
package com.tallalio.mobile.legend.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import com.sun.net.httpserver.HttpServer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio313893Test extends PlaylistScreenTestBase<Audio313893> {
    public Audio313893Test() {
        super(Audio313893.class);
    }

    @Before
    public void setUp() {
        bindAudioService();
        screen = Robolectric.buildActivity(Audio313893.class).setup().get();
        deliver();
    }

    /** Waits until the progress dialog (3) is gone; returns the track-info dialog (2), which must be showing. */
    private View awaitTrackInfo() throws InterruptedException {
        // The poll goes through AudioCacheServiceTest.waitFor, which idles the main looper every
        // 10 ms for at most 500 rounds, so the background lookup can finish; a null result means
        // no dialog with that id is held any more.
        AudioCacheServiceTest.waitFor(() -> shadowOf(screen).getDialogById(3) == null);
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        return info.getWindow().getDecorView();
    }

    @Test
    public void launcherOpensTheScreenWithItsTracksAndUpGoesBack() {
        // tapHomeEntry sets homeTitle and returns the intent the home list started, so both the
        // entry's label and the target class can be checked.
        Intent started = tapHomeEntry();
        assertEquals("Notification Sounds", homeTitle);
        assertEquals(Audio313893.class.getName(), started.getComponent().getClassName());

        assertEquals("Notification Sounds", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Two Tone", text(row(1), R.id.item_title));
        assertEquals("Quick bubbly pops for chats.", text(row(2), R.id.item_description));

        assertUpReturnsHome();
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        // Clicking a row starts playback through the service, and deliver is needed before the
        // controls show the new state.
        row(1).performClick();
        deliver();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Two Tone", text(R.id.track_title));
        // The track lasts 3000 ms, so the total reads "0:03" and the seek bar's maximum equals the
        // duration in milliseconds.
        assertEquals("0:03", text(R.id.time_total));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(3000, bar.getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // Passing fromUser as true makes this look like a user drag to 2000 ms; idle lets the seek
        // reach the service, and the current time then shows 2000 ms as "0:02".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        idle();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // The check uses >= because playback may already have moved past the seek point after
        // resuming.
        assertTrue(service.getPosition() >= 2000);

        // Trace: "Two Tone" is index 1, next moves to index 2 ("Bubble Pop"), and two prev clicks
        // go back to index 0 ("Soft Ping").
        click(R.id.next);
        assertEquals("Bubble Pop", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Soft Ping", service.getTitle());
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheModes() {
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        // A second screen is built while the service still holds SHUFFLE, and its button switches
        // the service back to SEQUENTIAL, so the mode is read from the service and not from each
        // activity.
        Audio313893 again = Robolectric.buildActivity(Audio313893.class).setup().get();
        idle();
        again.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheTracksTags() throws Exception {
        // choose returns the titles of the row's menu and then picks the named entry, so this list
        // also pins the menu order.
        List<String> titles = choose(0, "Track info");
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
                "Share"), titles);
        View info = awaitTrackInfo();
        assertEquals("Soft Ping", text(info, R.id.title_text));
        assertEquals("Legend Ringtones", text(info, R.id.artist_text));
        assertEquals("Notification Sounds", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        // For an item that is not live, the shoutcast line stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aFailedStreamLookupShowsTheItemAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // notFoundServer counts every request it gets in asked, which lets the test show that the
        // lookup is not repeated.
        HttpServer server = notFoundServer(asked);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        AudioItem item = service.getPlaylist().getItem(2);
        item.source = AudioItem.Source.LIVE;
        item.uri = url;
        try {
            choose(2, "Track info");
            assertEquals("Bubble Pop", text(awaitTrackInfo(), R.id.title_text));
            // The failed URL is remembered in lastFailedUrl.
            assertEquals(url, screen.lastFailedUrl);

            // On the second request the item's own description is shown and asked stays at 1: the
            // remembered URL is not fetched again.
            choose(2, "Track info");
            assertEquals("Quick bubbly pops for chats.", text(awaitTrackInfo(), R.id.description_text));
            assertEquals(1, asked.get());
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void setAsAsksForStorageThenHandsTheTrackToSetRingtoneService() {
        // Mounted storage lets set-as go on to the permission check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(1, "Set as ringtone");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // No service is started while the permission request is still open.
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is handed to the screen directly with request code 1, which completes the
        // pending ringtone request.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        choose(1, "Set as alarm sound");

        // Two service starts are expected, in this order: the ringtone from the granted request,
        // then the alarm. setRingtoneIntent takes the next one on each pass.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM};
        for (int type : types) {
            Intent set = setRingtoneIntent();
            assertEquals("Two Tone", ((AudioItem) set.getParcelableExtra(SET_RINGTONE + "AUDIO_ITEM")).title);
            assertEquals("Audio313893", set.getStringExtra(SET_RINGTONE + "AUDIO_FOLDER"));
            assertEquals(type, set.getIntExtra(SET_RINGTONE + "RINGTONE_TYPE", -1));
        }
    }

    @Test
    public void shareSendsTheTracksTitle() {
        choose(0, "Share");
        assertShares("Listening to Soft Ping");
    }

    @Test
    public void aStopBeforeTheServiceConnectsUnbinds() {
        assertAStopBeforeConnectingUnbinds();
    }
}

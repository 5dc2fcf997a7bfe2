/*
 * Tests the melodies playlist screen: launch, playback controls, the mode buttons, the long-press
 * menu with track info, set-as through the write-settings permission, share, and the fallbacks
 * when a tag lookup fails. setUp binds the service, opens the screen and clears the recorded
 * service starts, so setRingtoneIntent later sees only what a test caused. longPress builds a
 * row's context menu the way the framework does, and trackInfo selects its first item and waits on
 * the screen's showingTrackInfo flag before taking the latest dialog. The last two tests hand off
 * to shared checks in PlaylistScreenTestBase.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import com.tallalio.mobile.legend.ringtones.offline.AudioService.PlaybackState;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio313897Test extends PlaylistScreenTestBase<Audio313897> {
    public Audio313897Test() {
        super(Audio313897.class);
    }

    @Before
    public void setUp() {
        bindAudioService();
        screen = open(null);
        shadowOf(app).clearStartedServices(); // the bind intent
    }

    /** The row's context menu, as a long press builds it. */
    private ContextMenuBuilder longPress(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    private Dialog trackInfo(ContextMenuBuilder menu) throws InterruptedException {
        // The flag is cleared first so the wait ends only when this selection sets it again; a
        // flag left over from an earlier dialog would otherwise pass at once.
        screen.showingTrackInfo = false;
        // Item 0 is "Track info", as the order checked in longPressOffersTrackInfoSetAsAndShare
        // shows.
        screen.onContextItemSelected(menu.getItem(0));
        waitFor(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensFromHomeListsItsTracksAndUpReturns() {
        Intent started = tapHomeEntry();
        assertEquals("Melodies", homeTitle);
        assertEquals(Audio313897.class.getName(), started.getComponent().getClassName());

        assertEquals("Melodies", screen.getSupportActionBar().getTitle().toString());
        // The adapter holds exactly three tracks, which the next and prev steps below rely on.
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertEquals("Evening Song", text(row(1), R.id.item_title));

        assertUpReturnsHome();
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsFollow() {
        row(1).performClick();
        deliver();
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Evening Song", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        // Trace: "Evening Song" is index 1, next goes to index 2 ("March"), and two prev clicks
        // reach index 0 ("Little Tune").
        click(R.id.next);
        assertEquals("March", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Little Tune", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsSwitchTheModes() {
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        List<String> repeats = new ArrayList<>();
        // Three repeat clicks go through ONE_TRACK, ALL_TRACKS and back to OFF. Each step records
        // the mode together with its toast, so a mismatch between them shows up at that step.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            repeats.add(service.getRepeatMode() + ": " + ShadowToast.getTextOfLatestToast());
        }
        assertEquals(List.of("ONE_TRACK: Repeating the current track", "ALL_TRACKS: Repeating all tracks",
                "OFF: Repeat is off"), repeats);
        // A second shuffle click turns shuffle back off.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void longPressOffersTrackInfoSetAsAndShare() throws Exception {
        ContextMenuBuilder menu = longPress(0);
        assertEquals("Little Tune", menu.getHeaderTitle().toString());
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) items.add(menu.getItem(i).getTitle().toString());
        assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
                "Share"), items);

        // The info fields are read under the dialog's scroll view.
        View info = trackInfo(menu).findViewById(R.id.scrollview);
        assertEquals(List.of("Little Tune", "Legend Ringtones", "Melodies", "2024", "A short cheerful melody."),
                List.of(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                        text(info, R.id.year_text), text(info, R.id.description_text)));

        // alarm: the app may not change settings yet, so the user is asked and sent to the system screen
        writeSettings(AppOpsManager.MODE_ERRORED);
        // "mounted" is the value of Environment.MEDIA_MOUNTED. With storage mounted and granted,
        // only the settings permission can hold the request back.
        ShadowEnvironment.setExternalStorageState("mounted");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Item 3 is "Set as alarm sound".
        screen.onContextItemSelected(menu.getItem(3));
        Intent settings = acceptSettingsRequest();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The mode is set to allowed before the result comes back, so the screen's recheck on
        // return passes and the pending request starts the ringtone service.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        Intent set = setRingtoneIntent();
        AudioItem item = set.getParcelableExtra(SET_RINGTONE + "AUDIO_ITEM");
        assertEquals("little_tune.mp3", item.uri);
        assertEquals("Audio313897", set.getStringExtra(SET_RINGTONE + "AUDIO_FOLDER"));
        // 4 is RingtoneManager.TYPE_ALARM; the default of 0 makes a missing extra fail.
        assertEquals(4, set.getIntExtra(SET_RINGTONE + "RINGTONE_TYPE", 0));

        screen.onContextItemSelected(menu.getItem(4));
        assertShares("Listening to Little Tune");
    }

    @Test
    public void trackInfoFallsBackWhenTheLookupFails() throws Exception {
        // an asset that cannot be opened: the item's own title and description, no tags
        ((PlaylistAdapter) recycler().getAdapter()).getItem(1).uri = "missing.mp3";
        View info = trackInfo(longPress(1)).findViewById(R.id.scrollview);
        assertEquals("Evening Song", text(info, R.id.title_text));
        // With no tags, the artist line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // a live stream whose server has no status page: the wait ends, the user is told and the
        // URL is remembered
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        AudioItem stream = ((PlaylistAdapter) recycler().getAdapter()).getItem(2);
        stream.uri = url;
        stream.source = AudioItem.Source.LIVE;
        screen.onContextItemSelected(longPress(2).getItem(0));
        // Choosing track info on a live item shows the progress dialog (id 3) at once, while the
        // lookup runs.
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        try {
            // The wait sits inside try so the server stops even if the dialog never closes.
            waitFor(() -> shadowOf(screen).getDialogById(3) == null);
        } finally {
            server.stop(0);
        }
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertEquals(url, screen.lastFailedUrl);
        // After the failure, no item is left pending.
        assertNull(screen.pendingItem);
        // asked again, the remembered URL is skipped and the item's own info shown
        // (Robolectric prepares a dialog only when it first creates it, so the fields are read)
        trackInfo(longPress(2));
        assertEquals("March", screen.trackInfoTitle);
    }

    @Test
    public void aStopBeforeTheServiceConnectsUnbinds() {
        assertAStopBeforeConnectingUnbinds();
    }

    @Test
    public void theTimeStopsBlinkingWhenTheScreenStops() {
        assertTheTimeStopsBlinkingWithTheScreen();
    }
}

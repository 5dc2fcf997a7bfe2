/*
 * Drives the Audio313881 screen under Robolectric against a bound AudioService and checks the
 * views and the service state after each action. setUp makes background tasks run inline, binds
 * the service, opens the screen and clears the services started so far. Later checks therefore see
 * only services the test starts. tearDown resets the static executor so it does not carry over
 * into other tests. The helpers here read row icons and the track-info dialog.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio313881 playlist screen, through the screen and a real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio313881Test extends PlaylistScreenTestBase<Audio313881> {
    public Audio313881Test() {
        super(Audio313881.class);
    }

    @Before
    public void setUp() {
        // Running tasks on the calling thread lets the track-info checks run right after the menu
        // choice, without polling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bindAudioService();
        screen = open(new Intent(app, Audio313881.class));
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Returns the drawable resource the row's state icon was created from, e.g. ic_play for the
     * playing row and ic_pause once paused.
     */
    private int stateIcon(int position) {
        return shadowOf(((ImageView) row(position).findViewById(R.id.item_state)).getDrawable())
                .getCreatedFromResId();
    }

    private View infoDialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails at once when the latest dialog is not showing, before its scroll view is looked
        // up.
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    /** The text of a shown view, null for a hidden one. */
    private static String shownText(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // A hidden field gives null, so an equality check fails when the screen hides a tag
        // instead of showing it.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void launcherOpensTheScreenWithItsTracksAndUpReturns() {
        Intent started = tapHomeEntry();
        assertEquals("Phone Rings", homeTitle);
        assertEquals(Audio313881.class.getName(), started.getComponent().getClassName());

        screen = open(started);
        assertEquals("Phone Rings", screen.getSupportActionBar().getTitle().toString());
        // The rows must list the tracks in this order, from index 0 to 2.
        String[] titles = {"Classic Bell", "Old Phone", "Desk Ring"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.item_title));
        }

        assertUpReturnsHome();
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollowIt() {
        row(1).performClick();
        deliver();

        assertTrue(service.isPlaying());
        assertEquals("Old Phone", text(R.id.track_title));
        // A 3000 ms duration formats to 0:03, and the seek bar's maximum is the same 3000.
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(R.drawable.ic_play, stateIcon(1));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(R.drawable.ic_pause, stateIcon(1));

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // From Old Phone at index 1, next reaches Desk Ring at 2, and two prevs go back to Classic
        // Bell at 0 with playback kept on.
        click(R.id.next);
        assertEquals("Desk Ring", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Classic Bell", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Each click on the repeat button steps the mode once, OFF to ONE_TRACK to ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // Menu items set a mode outright rather than stepping it, so both modes end off.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Preparing the menu checks the items that match the service's current modes.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsTheTracksTags() {
        choose(0, R.string.audio_context_menu_track_info);

        View info = infoDialogView();
        assertEquals("Classic Bell", shownText(info, R.id.title_text));
        assertEquals("Legend Ringtones", shownText(info, R.id.artist_text));
        assertEquals("Classic Rings", shownText(info, R.id.album_text));
        assertEquals("2024", shownText(info, R.id.year_text));
    }

    @Test
    public void failedStreamLookupShowsTheItemAndRemembersTheUrl() throws Exception {
        // Port 0 lets the system pick a free port, and no handler is registered, so the lookup at
        // /live fails.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        // The adapter's item is changed in place, so the screen treats row 2 as a live stream at
        // the local URL.
        AudioItem item = ((PlaylistAdapter) recycler().getAdapter()).getItem(2);
        item.uri = url;
        item.source = AudioItem.Source.LIVE;
        try {
            choose(2, R.string.audio_context_menu_track_info);
        } finally {
            // The server is stopped in finally, so its port is released even when the menu choice
            // throws.
            server.stop(0);
        }

        assertEquals("Desk Ring", shownText(infoDialogView(), R.id.title_text));
        // The failed lookup still leaves the item's own title in the dialog and stores the URL in
        // lastFailedUrl.
        assertEquals(url, screen.lastFailedUrl);
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenStartsTheService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the write-settings app op denied, the screen must first send the user to the
        // settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_ringtone);

        Intent settings = acceptSettingsRequest();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Allowing the op and returning RESULT_OK lets the flow go on to the storage permission
        // request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        // The grant is answered with the request code the screen used, as a real permission dialog
        // would do.
        screen.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        Intent set = setRingtoneIntent();
        // The -1 default makes a missing type extra fail instead of pass.
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SET_RINGTONE + "RINGTONE_TYPE", -1));
        assertEquals("Audio313881", set.getStringExtra(SET_RINGTONE + "AUDIO_FOLDER"));
        // SetRingtoneService joins folder and uri into the asset path
        // Audio313881/classic_bell.mp3.
        assertEquals("classic_bell.mp3", ((AudioItem) set.getParcelableExtra(SET_RINGTONE + "AUDIO_ITEM")).uri);
    }

    @Test
    public void shareSendsTheTracksTitle() {
        choose(1, R.string.audio_context_menu_share);

        assertShares("Listening to Old Phone");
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

package com.tallalio.mobile.legend.ringtones.offline;

import static com.tallalio.mobile.legend.ringtones.offline.AudioCacheServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio313893Test {
    private static final String P = "com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio313893 screen;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(AudioService.ACTION_START)));
        screen = Robolectric.buildActivity(Audio313893.class).setup().get();
        deliver();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    /** Hands the intents the screen started to the playback service, as the system would. */
    private void deliver() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(i, 0, 1);
        }
        idle();
    }

    /** Long-presses a row and picks the context-menu entry with that title; returns all titles. */
    private List<String> longPress(int position, String choice) {
        assertTrue(row(position).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = menu.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i).toString());
        }
        shadowOf(menu).clickOnItem(titles.indexOf(choice));
        idle();
        return titles;
    }

    /** Waits until the progress dialog (3) is gone; returns the track-info dialog (2), which must be showing. */
    private View awaitTrackInfo() throws InterruptedException {
        waitFor(() -> shadowOf(screen).getDialogById(3) == null);
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        return info.getWindow().getDecorView();
    }

    @Test
    public void launcherOpensTheScreenWithItsTracksAndUpGoesBack() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        int at = Arrays.asList(home.getResources().getStringArray(R.array.home_classes)).indexOf(Audio313893.class.getName());
        assertEquals("Notification Sounds", list.getAdapter().getItem(at));
        list.performItemClick(null, at, at);
        assertEquals(Audio313893.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        assertEquals("Notification Sounds", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Two Tone", text(row(1), R.id.item_title));
        assertEquals("Quick bubbly pops for chats.", text(row(2), R.id.item_description));

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        row(1).performClick();
        deliver();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Two Tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:03", text(screen.getWindow().getDecorView(), R.id.time_total));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(3000, bar.getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        idle();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertTrue(service.getPosition() >= 2000);

        click(R.id.next);
        assertEquals("Bubble Pop", text(screen.getWindow().getDecorView(), R.id.track_title));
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

        Audio313893 again = Robolectric.buildActivity(Audio313893.class).setup().get();
        idle();
        again.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheTracksTags() throws Exception {
        List<String> titles = longPress(0, "Track info");
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
                "Share"), titles);
        View info = awaitTrackInfo();
        assertEquals("Soft Ping", text(info, R.id.title_text));
        assertEquals("Legend Ringtones", text(info, R.id.artist_text));
        assertEquals("Notification Sounds", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aFailedStreamLookupShowsTheItemAndIsNotAskedAgain() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger asked = new AtomicInteger();
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        AudioItem item = service.getPlaylist().getItem(2);
        item.source = AudioItem.Source.LIVE;
        item.uri = url;
        try {
            longPress(2, "Track info");
            assertEquals("Bubble Pop", text(awaitTrackInfo(), R.id.title_text));
            assertEquals(url, screen.lastFailedUrl);

            longPress(2, "Track info");
            assertEquals("Quick bubbly pops for chats.", text(awaitTrackInfo(), R.id.description_text));
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void setAsAsksForStorageThenHandsTheTrackToSetRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        longPress(1, "Set as ringtone");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        longPress(1, "Set as alarm sound");

        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM};
        for (int type : types) {
            Intent set = shadowOf(app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals("Two Tone", ((AudioItem) set.getParcelableExtra(P + "AUDIO_ITEM")).title);
            assertEquals("Audio313893", set.getStringExtra(P + "AUDIO_FOLDER"));
            assertEquals(type, set.getIntExtra(P + "RINGTONE_TYPE", -1));
        }
    }

    @Test
    public void shareSendsTheTracksTitle() {
        longPress(0, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Soft Ping", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}

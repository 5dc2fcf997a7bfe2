package com.tallalio.mobile.legend.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio313892Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio313892 screen;
    private RecyclerView list;

    @Before
    public void openFromLauncher() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(AudioService.ACTION_START)));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int row = Arrays.asList(home.getResources().getStringArray(R.array.home_classes)).indexOf(Audio313892.class.getName());
        ((ListView) home.findViewById(android.R.id.list)).performItemClick(null, row, row);
        screen = Robolectric.buildActivity(Audio313892.class, shadowOf(home).getNextStartedActivity()).setup().visible().get();
        idle();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        shadowOf(app).clearStartedServices();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private View row(int position) {
        return list.getLayoutManager().findViewByPosition(position);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Hands the intents the screen sent to AudioService over to it. */
    private void deliver() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            service.onStartCommand(i, 0, 1);
        idle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    /** Long-presses a row and picks an entry of the menu it opens. */
    private void choose(int position, int label) {
        assertTrue(row(position).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItemAtPosition(i).toString().equals(screen.getString(label))) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        fail(screen.getString(label));
    }

    /** The track-info dialog's content, null until one is shown. */
    private View trackInfo() {
        return ShadowDialog.getShownDialogs().stream().map(d -> d.<View>findViewById(R.id.scrollview))
                .filter(v -> v != null).reduce((a, b) -> b).orElse(null);
    }

    @Test
    public void showsItsTracksAndUpReturnsToTheLauncher() {
        assertEquals("Alarm Tones", screen.getSupportActionBar().getTitle().toString());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Rising Alarm", text(row(1), R.id.item_title));

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playsATrackPausesAndMovesOnBlinkingTheTimeOnlyWhilePaused() {
        row(1).performClick();
        deliver();
        View time = screen.findViewById(R.id.time_current);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals("Rising Alarm", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(3000, seekBar.getMax());
        assertTrue(seekBar.isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(time.getVisibility());
        }
        assertTrue(seen.contains(View.INVISIBLE) && seen.contains(View.VISIBLE));

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        assertEquals("Wake Up Chime", service.getTitle());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Morning Beeps", service.getTitle());
        assertEquals("Morning Beeps", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheModes() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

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
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsATrackAsEachSoundAndSharesIt() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int[] labels = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            choose(2, labels[i]);
            Intent set = shadowOf(app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            String p = "com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.";
            assertEquals(types[i], set.getIntExtra(p + "RINGTONE_TYPE", -1));
            assertEquals("Audio313892", set.getStringExtra(p + "AUDIO_FOLDER"));
            assertEquals("wake_up_chime.mp3", ((AudioItem) set.getParcelableExtra(p + "AUDIO_ITEM")).uri);
        }

        choose(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Wake Up Chime"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void failedStreamLookupEndsTheProgressAndIsNotAskedAgain() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger asked = new AtomicInteger();
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(1);
        item.source = AudioItem.Source.LIVE;
        item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
        try {
            choose(1, R.string.audio_context_menu_track_info);
            waitFor(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(null, shadowOf(screen).getDialogById(3));
            assertEquals(null, trackInfo());

            choose(1, R.string.audio_context_menu_track_info);
            waitFor(() -> trackInfo() != null);
            assertEquals("Rising Alarm", text(trackInfo(), R.id.title_text));
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }
}

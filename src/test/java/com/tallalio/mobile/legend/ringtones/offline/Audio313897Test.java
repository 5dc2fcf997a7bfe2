package com.tallalio.mobile.legend.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import com.tallalio.mobile.legend.ringtones.offline.AudioService.PlaybackState;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
public class Audio313897Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio313897 screen;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        screen = Robolectric.buildActivity(Audio313897.class).setup().visible().get();
        idle();
        shadowOf(app).clearStartedServices(); // the bind intent
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the intents the screen started to the audio service, as the system would. */
    private void deliver() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) service.onStartCommand(i, 0, 1);
        idle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private RecyclerView recycler() {
        return screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView recycler = recycler();
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    /** The row's context menu, as a long press builds it. */
    private ContextMenuBuilder longPress(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Lets the lookup the screen started in the background deliver its result. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Dialog trackInfo(ContextMenuBuilder menu) throws InterruptedException {
        screen.showingTrackInfo = false;
        screen.onContextItemSelected(menu.getItem(0));
        await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensFromHomeListsItsTracksAndUpReturns() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        int at = Arrays.asList(home.getResources().getStringArray(R.array.home_classes))
                .indexOf(Audio313897.class.getName());
        assertEquals("Melodies", list.getAdapter().getItem(at));
        list.performItemClick(null, at, at);
        assertEquals(Audio313897.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        assertEquals("Melodies", screen.getSupportActionBar().getTitle().toString());
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertEquals("Evening Song", text(row(1), R.id.item_title));

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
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
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            repeats.add(service.getRepeatMode() + ": " + ShadowToast.getTextOfLatestToast());
        }
        assertEquals(List.of("ONE_TRACK: Repeating the current track", "ALL_TRACKS: Repeating all tracks",
                "OFF: Repeat is off"), repeats);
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

        View info = trackInfo(menu).findViewById(R.id.scrollview);
        assertEquals(List.of("Little Tune", "Legend Ringtones", "Melodies", "2024", "A short cheerful melody."),
                List.of(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                        text(info, R.id.year_text), text(info, R.id.description_text)));

        // alarm: the app may not change settings yet, so the user is asked and sent to the system screen
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState("mounted");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(menu.getItem(3));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        AudioItem item = set.getParcelableExtra("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.AUDIO_ITEM");
        assertEquals("little_tune.mp3", item.uri);
        assertEquals("Audio313897", set.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(4, set.getIntExtra("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.RINGTONE_TYPE", 0));

        screen.onContextItemSelected(menu.getItem(4));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Little Tune", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoFallsBackWhenTheLookupFails() throws Exception {
        // an asset that cannot be opened: the item's own title and description, no tags
        ((PlaylistAdapter) recycler().getAdapter()).getItem(1).uri = "missing.mp3";
        View info = trackInfo(longPress(1)).findViewById(R.id.scrollview);
        assertEquals("Evening Song", text(info, R.id.title_text));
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
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        try {
            await(() -> shadowOf(screen).getDialogById(3) == null);
        } finally {
            server.stop(0);
        }
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertEquals(url, screen.lastFailedUrl);
        assertNull(screen.pendingItem);
        // asked again, the remembered URL is skipped and the item's own info shown
        // (Robolectric prepares a dialog only when it first creates it, so the fields are read)
        trackInfo(longPress(2));
        assertEquals("March", screen.trackInfoTitle);
    }
}

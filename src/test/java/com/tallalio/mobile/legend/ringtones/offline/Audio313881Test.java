package com.tallalio.mobile.legend.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.After;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio313881 playlist screen, through the screen and a real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio313881Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio313881 screen;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(AudioService.ACTION_START)));
        screen = open(new Intent(app, Audio313881.class));
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    private static Audio313881 open(Intent intent) {
        Audio313881 activity = Robolectric.buildActivity(Audio313881.class, intent).setup().visible().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out again and returns the row at the position. */
    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        deliverToService();
    }

    /** Hands what the screen sent with startService to the service, as the system would. */
    private void deliverToService() {
        Intent sent;
        while ((sent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(sent, 0, 1);
            idle();
        }
    }

    /** Long-presses the row and picks the context-menu entry with this title. */
    private void longPress(int position, int titleRes) {
        assertTrue(row(position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        String title = screen.getString(titleRes);
        for (int i = 0; i < entries.getCount(); i++) {
            if (title.equals(entries.getItemAtPosition(i).toString())) {
                entries.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(title + " not offered");
    }

    private int stateIcon(int position) {
        return shadowOf(((ImageView) row(position).findViewById(R.id.item_state)).getDrawable())
                .getCreatedFromResId();
    }

    private View infoDialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void launcherOpensTheScreenWithItsTracksAndUpReturns() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView homeList = (ListView) home.findViewById(android.R.id.list);
        int entry = java.util.Arrays.asList(home.getResources().getStringArray(R.array.home_classes))
                .indexOf(Audio313881.class.getName());
        assertEquals("Phone Rings", homeList.getAdapter().getItem(entry));
        homeList.performItemClick(null, entry, entry);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio313881.class.getName(), started.getComponent().getClassName());

        screen = open(started);
        assertEquals("Phone Rings", screen.getSupportActionBar().getTitle().toString());
        String[] titles = {"Classic Bell", "Old Phone", "Desk Ring"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.item_title)).getText().toString());
        }

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollowIt() {
        row(1).performClick();
        deliverToService();

        assertTrue(service.isPlaying());
        assertEquals("Old Phone", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(R.drawable.ic_play, stateIcon(1));

        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(R.drawable.ic_pause, stateIcon(1));

        tap(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        tap(R.id.next);
        assertEquals("Desk Ring", text(R.id.track_title));
        tap(R.id.prev);
        tap(R.id.prev);
        assertEquals("Classic Bell", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsTheTracksTags() {
        longPress(0, R.string.audio_context_menu_track_info);

        View info = infoDialogView();
        assertEquals("Classic Bell", text(info, R.id.title_text));
        assertEquals("Legend Ringtones", text(info, R.id.artist_text));
        assertEquals("Classic Rings", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
    }

    @Test
    public void failedStreamLookupShowsTheItemAndRemembersTheUrl() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        item.uri = url;
        item.source = AudioItem.Source.LIVE;
        try {
            longPress(2, R.string.audio_context_menu_track_info);
        } finally {
            server.stop(0);
        }

        assertEquals("Desk Ring", text(infoDialogView(), R.id.title_text));
        assertEquals(url, screen.lastBadHtml);
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenStartsTheService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        longPress(0, R.string.audio_context_menu_ringtone);

        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        String p = "com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.";
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(p + "RINGTONE_TYPE", -1));
        assertEquals("Audio313881", set.getStringExtra(p + "AUDIO_FOLDER"));
        assertEquals("classic_bell.mp3", ((AudioItem) set.getParcelableExtra(p + "AUDIO_ITEM")).uri);
    }

    @Test
    public void shareSendsTheTracksTitle() {
        longPress(1, R.string.audio_context_menu_share);

        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Old Phone", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}

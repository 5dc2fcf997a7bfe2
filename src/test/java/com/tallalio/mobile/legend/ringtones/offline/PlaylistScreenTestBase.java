/*
 * Helpers for playlist-screen tests, parameterised by the activity class. A test calls
 * bindAudioService before open, so that the screen's bindService receives the binder of a real
 * AudioService, and it assigns open's result to screen, which most helpers read. Robolectric only
 * records the services a screen starts, so deliver passes them to that AudioService by hand;
 * click, row and choose combine view actions with deliver or idle so results appear before
 * assertions. Dialog helpers read the latest dialog through ShadowDialog.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What the playlist screens' tests share: a real AudioService bound to the screen, its rows, controls and menus. */
abstract class PlaylistScreenTestBase<T extends AndromoActivity> {
    /** The prefix of SetRingtoneService's extras. */
    static final String SET_RINGTONE = "com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.";
    final Application app = RuntimeEnvironment.getApplication();
    private final Class<T> type;
    /**
     * Null until bindAudioService runs; deliver needs it.
     */
    AudioService service;
    ActivityController<T> controller;
    /**
     * Must be assigned by the test, usually from open, before the helpers that use it run.
     */
    T screen;
    /** The text of the screen's entry in HomeActivity's list, read by tapHomeEntry. */
    Object homeTitle;

    PlaylistScreenTestBase(Class<T> type) {
        this.type = type;
    }

    /** Creates a real AudioService (every track lasts 3 s) that bindService hands to the screen. */
    void bindAudioService() {
        // Every data source reports a 3000 ms duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService call for AudioService now gets this instance's binder, so the screen
        // drives the same service that deliver feeds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(AudioService.ACTION_START)));
    }

    T open(Intent intent) {
        // setup runs create, start, postCreate and resume; the idle call then delivers posted work
        // such as the service connection.
        controller = Robolectric.buildActivity(type, intent).setup().visible();
        idle();
        return controller.get();
    }

    /** Stops a screen whose audio service has not connected yet: the binding is dropped and the next start binds again. */
    void assertAStopBeforeConnectingUnbinds() {
        // Without an idle, the connection has not been delivered yet, so stop must still unbind it
        // and the next start must bind again exactly once.
        ActivityController<T> early = Robolectric.buildActivity(type).create().start();
        early.stop();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        int bound = shadowOf(app).getBoundServiceConnections().size();
        early.start();
        assertEquals(bound + 1, shadowOf(app).getBoundServiceConnections().size());
    }

    /** Pauses the first track, so the time blinks, and stops the screen: the time shows and blinks no more. */
    void assertTheTimeStopsBlinkingWithTheScreen() {
        // Tapping row 0 and delivering starts playback, so the pause that follows leaves a paused
        // track whose time blinks.
        row(0).performClick();
        deliver();
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        controller.pause().stop();
        List<Integer> seen = new ArrayList<>();
        // Three samples 500 ms apart: if blinking continued after stop, at least one would show
        // the time hidden.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(time.getVisibility());
        }
        assertEquals(List.of(View.VISIBLE, View.VISIBLE, View.VISIBLE), seen);
    }

    /** Taps the screen's entry in HomeActivity's list; returns the intent the tap started. */
    Intent tapHomeEntry() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        // The screen's row is the index of its class name in home_classes; the row's text is kept
        // in homeTitle for later comparison.
        int at = Arrays.asList(home.getResources().getStringArray(R.array.home_classes)).indexOf(type.getName());
        homeTitle = list.getAdapter().getItem(at);
        list.performItemClick(null, at, at);
        return shadowOf(home).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets work the screen started in the background deliver its result. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about 5 s, running the main looper each round so results
        // posted from other threads are handled; fails if still not done.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A server on 127.0.0.1 that answers every request with 404 and counts the requests. */
    static HttpServer notFoundServer(AtomicInteger asked) throws IOException {
        // Port 0 picks any free port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    RecyclerView recycler() {
        return screen.findViewById(R.id.recycler);
    }

    /** Lays the list out again and returns the row at the position. */
    View row(int position) {
        RecyclerView recycler = recycler();
        recycler.measure(0, 0);
        // The list is laid out again on every call, so rows added or rebound since the last call
        // exist before lookup.
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Hands the intents the screen started to the audio service, as the system would. */
    void deliver() {
        // Drains every started service intent and gives all of them to AudioService with start id
        // 1; an intent meant for another service is consumed here too, so read it through
        // setRingtoneIntent before calling deliver or click.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(i, 0, 1);
        }
        idle();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    List<String> choose(int position, int titleRes) {
        return choose(position, screen.getString(titleRes));
    }

    /** Long-presses a row and picks the context-menu entry with that title; returns all titles. */
    List<String> choose(int position, String title) {
        assertTrue(row(position).performLongClick());
        // The long press is expected to open a platform AlertDialog that lists the menu entries.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(entries.getItemAtPosition(i).toString());
        }
        int at = titles.indexOf(title);
        if (at < 0) {
            // A missing title fails the test with the title in the message instead of clicking row
            // -1.
            throw new AssertionError(title + " not offered");
        }
        entries.performItemClick(null, at, at);
        idle();
        return titles;
    }

    void assertUpReturnsHome() {
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** Whether the app may change system settings (an AppOpsManager mode). */
    void writeSettings(int mode) {
        // Sets the app op that decides whether the app may write system settings, for this
        // process's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** Says yes to the dialog that asks to change settings; returns the intent of the settings screen it opens. */
    Intent acceptSettingsRequest() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The confirmation is expected to launch the settings screen with startActivityForResult;
        // the wrapper's intent is returned.
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    /** The next service the screen started, which must be SetRingtoneService. */
    Intent setRingtoneIntent() {
        // Takes the next started service without delivering it; this fails if deliver already
        // consumed it.
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        return set;
    }

    void assertShares(String text) {
        Intent share = shadowOf(screen).getNextStartedActivity();
        // Sharing is expected to start an ACTION_SEND activity that carries the text as
        // EXTRA_TEXT.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}

/*
 * Starts each AudioNNNNNN_PlaylistManager IntentService with intents whose actions are built from
 * the package prefix, then checks the broadcasts it sent and the STATUS it stored in its
 * SharedPreferences. The current playlist sits in a static on each manager class, so each test
 * sets it through the setCurrentPlaylist reference before running and reads it back through
 * getCurrentPlaylist afterwards. run() is the core: it starts one service instance, queues every
 * intent before any is handled, lets the worker finish, and turns the new broadcasts into short
 * strings such as "PLAYLIST_NOT_LOADED STALE".
 */
package com.tallalio.mobile.legend.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Each playlist manager driven through its own intents, as the screens start it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.tallalio.mobile.legend.ringtones.offline.";
    /**
     * Extra names share one prefix for all managers, while action names and preference names carry
     * the Audio id.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void manager313880() { expandSaveLoad(Audio313880_PlaylistManager.class, "313880", Audio313880_PlaylistManager::setCurrentPlaylist, Audio313880_PlaylistManager::getCurrentPlaylist); }
    @Test public void manager313881() { expandSaveLoad(Audio313881_PlaylistManager.class, "313881", Audio313881_PlaylistManager::setCurrentPlaylist, Audio313881_PlaylistManager::getCurrentPlaylist); }
    @Test public void manager313892() { expandSaveLoad(Audio313892_PlaylistManager.class, "313892", Audio313892_PlaylistManager::setCurrentPlaylist, Audio313892_PlaylistManager::getCurrentPlaylist); }
    @Test public void manager313893() { expandSaveLoad(Audio313893_PlaylistManager.class, "313893", Audio313893_PlaylistManager::setCurrentPlaylist, Audio313893_PlaylistManager::getCurrentPlaylist); }
    @Test public void manager313897() { expandSaveLoad(Audio313897_PlaylistManager.class, "313897", Audio313897_PlaylistManager::setCurrentPlaylist, Audio313897_PlaylistManager::getCurrentPlaylist); }
    @Test public void manager313899() { expandSaveLoad(Audio313899_PlaylistManager.class, "313899", Audio313899_PlaylistManager::setCurrentPlaylist, Audio313899_PlaylistManager::getCurrentPlaylist); }
    @Test public void manager313909() { expandSaveLoad(Audio313909_PlaylistManager.class, "313909", Audio313909_PlaylistManager::setCurrentPlaylist, Audio313909_PlaylistManager::getCurrentPlaylist); }

    /** EXPAND with save after, SAVE, EXPAND without save, then LOAD of the saved file. */
    private void expandSaveLoad(Class<? extends IntentService> manager, String id, Consumer<Playlist> set,
            Supplier<Playlist> get) {
        String file = "Audio" + id + "_playlist.json";
        // The seed playlist carries only an id; EXPAND must keep that id and take the folder from
        // the part before the slash, e.g. "Audio313880/playlist_313880" gives folder
        // "Audio313880".
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.playlistId = "Audio" + id + "/playlist_" + id;
        set.accept(seed.build());

        // Every manager is given the same Audio313881 resource arrays, so the three-track and
        // title checks below hold for every id.
        Intent expand = intent(id, "EXPAND").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio313881_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio313881_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio313881_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio313881_track_types);
        // With SAVE_AFTER_EXPANDING, one intent yields two broadcasts in this order and leaves the
        // status at SAVED.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(manager, expand));
        Playlist expanded = get.get();
        assertEquals(3, expanded.size());
        assertEquals("Classic Bell", expanded.getItem(0).title);
        assertEquals(seed.playlistId, expanded.id);
        assertEquals("Audio" + id, expanded.folder);
        assertEquals(PlaylistStatus.SAVED, status(id));

        // SAVE on its own writes the current playlist to the same file again and sends only
        // PLAYLIST_SAVED.
        assertEquals(List.of("PLAYLIST_SAVED"), run(manager, intent(id, "SAVE").putExtra(EXTRA + "FILENAME", file)));
        // The same EXPAND intent is reused; without the save flag it ends at EXPANDED and sends no
        // PLAYLIST_SAVED.
        expand.removeExtra(EXTRA + "SAVE_AFTER_EXPANDING");
        assertEquals(List.of("PLAYLIST_EXPANDED"), run(manager, expand));
        assertEquals(PlaylistStatus.EXPANDED, status(id));

        // LOAD replaces the static current playlist with one read from the file, which is why
        // assertNotSame holds, and it resets the status to FRESH.
        assertEquals(List.of("PLAYLIST_LOADED"), run(manager, intent(id, "LOAD").putExtra(EXTRA + "FILENAME", file)));
        Playlist loaded = get.get();
        assertNotSame(expanded, loaded);
        assertEquals("Desk Ring", loaded.getItem(2).title);
        assertEquals(seed.playlistId, loaded.id);
        assertEquals(PlaylistStatus.FRESH, status(id));
    }

    @Test
    public void loadReportsStaleMissingAndBrokenFiles() throws Exception {
        Class<Audio313892_PlaylistManager> m = Audio313892_PlaylistManager.class;
        Audio313892_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio313892/p", "p").build());
        run(m, intent("313892", "SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        File old = app.getFileStreamPath("old.json");
        // The file is backdated 25 h (90,000,000 ms), so a plain LOAD reports STALE; with
        // MAX_AGE_MILLISECS set to 0, the same file loads.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        // Mode 0 is Context.MODE_PRIVATE; the text is not valid JSON, so loading it must give
        // ERROR_LOADING rather than NOT_FOUND.
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("{not json".getBytes("UTF-8"));
        }

        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(m, load("old.json")));
        assertEquals(List.of("PLAYLIST_LOADED"), run(m, load("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(m, load("none.json")));
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(m, load("broken.json")));
        // An empty file name yields a general ERROR broadcast, not PLAYLIST_NOT_LOADED.
        assertEquals(List.of("ERROR ERROR_LOADING"), run(m, load("")));
        Audio313892_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, EXPAND has nothing to fill and sends ERROR ERROR_EXPANDING.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), run(m, intent("313892", "EXPAND")));
    }

    @Test
    public void cancelEndsTheRequestsOfThatInstance() {
        // CANCEL and LOAD go to one instance, with CANCEL queued first, so the LOAD ends as
        // CANCELLED_LOADING; the status also persists and is read through the static readStatus.
        assertEquals(List.of("ERROR CANCELLED_LOADING"),
                run(Audio313892_PlaylistManager.class, intent("313892", "CANCEL"), load("any.json")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio313892_PlaylistManager.readStatus(app));
    }

    @Test
    public void aCancelBeforeExpandingEndsCancelledWithOneError() {
        cancelThenExpand(Audio313880_PlaylistManager.class, "313880", Audio313880_PlaylistManager::setCurrentPlaylist);
        cancelThenExpand(Audio313881_PlaylistManager.class, "313881", Audio313881_PlaylistManager::setCurrentPlaylist);
        cancelThenExpand(Audio313892_PlaylistManager.class, "313892", Audio313892_PlaylistManager::setCurrentPlaylist);
        cancelThenExpand(Audio313893_PlaylistManager.class, "313893", Audio313893_PlaylistManager::setCurrentPlaylist);
        cancelThenExpand(Audio313897_PlaylistManager.class, "313897", Audio313897_PlaylistManager::setCurrentPlaylist);
        cancelThenExpand(Audio313899_PlaylistManager.class, "313899", Audio313899_PlaylistManager::setCurrentPlaylist);
        cancelThenExpand(Audio313909_PlaylistManager.class, "313909", Audio313909_PlaylistManager::setCurrentPlaylist);
    }

    private void cancelThenExpand(Class<? extends IntentService> manager, String id, Consumer<Playlist> set) {
        set.accept(new Playlist.PlaylistExpander("Audio" + id + "/p", "p").build());
        // The id is the assertion message, which names the manager whose check failed.
        assertEquals(id, List.of("ERROR CANCELLED_EXPANDING"), run(manager, intent(id, "CANCEL"), intent(id, "EXPAND")));
        assertEquals(id, PlaylistStatus.CANCELLED_EXPANDING, status(id));
    }

    private static Intent load(String file) {
        return intent("313892", "LOAD").putExtra(EXTRA + "FILENAME", file);
    }

    private static Intent intent(String id, String action) {
        // The intent has no component; run hands it straight to the built service, so intent
        // resolution plays no part.
        return new Intent(P + "Audio" + id + ".PlaylistManager.action." + action);
    }

    private PlaylistStatus status(String id) {
        // Enum.valueOf throws if STATUS was never written, because getString then returns null.
        return PlaylistStatus.valueOf(app.getSharedPreferences(P + "Audio" + id + ".PlaylistManager", 0)
                .getString("STATUS", null));
    }

    /** Starts one service instance with these intents, waits for its worker; the broadcasts sent. */
    private List<String> run(Class<? extends IntentService> manager, Intent... intents) {
        // Broadcasts add up over the whole test, so only those after this count belong to this
        // run.
        int before = shadowOf(app).getBroadcastIntents().size();
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager).create();
        int startId = 0;
        // Start ids rise from 1, and every intent is queued on the IntentService's handler before
        // the worker is idled, so the intents are handled in order.
        for (Intent intent : intents) controller.withIntent(intent).startCommand(0, ++startId);
        // IntentService keeps its worker looper in the private field mServiceLooper; idling it
        // runs every queued intent before the broadcasts are read.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        List<String> sent = new ArrayList<>();
        for (Intent b : shadowOf(app).getBroadcastIntents().subList(before, shadowOf(app).getBroadcastIntents().size())) {
            String status = b.getStringExtra(EXTRA + "STATUS");
            // Only the last dot-separated part of the action is kept; a STATUS extra, if present,
            // is appended after a space.
            String name = b.getAction().substring(b.getAction().lastIndexOf('.') + 1);
            sent.add(status == null ? name : name + " " + status);
        }
        // Destroying the instance ends it, so a CANCEL sent in one run cannot reach the next run,
        // which builds a fresh service.
        controller.destroy();
        return sent;
    }
}

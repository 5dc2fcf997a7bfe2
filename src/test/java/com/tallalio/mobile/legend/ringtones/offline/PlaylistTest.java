/*
 * Tests Playlist: a JSON round trip through PlaylistFile, sequential and shuffled stepping, and
 * whether each screen's bundled tracks open from assets under the playlist's folder. fourTracks
 * builds a fixed playlist with a local, a typeless, a remote and a streamed track, which the tests
 * reuse.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist fourTracks() {
        // Only one description is given, so only track 0 gets one; the round-trip test expects
        // null for track 1.
        String[] files = {"a.mp3", "b.mp3", "http://example.invalid/c.mp3", "http://example.invalid/live"};
        return new Playlist.PlaylistExpander("Audio313897/playlist_313897", "Four")
                .addTracks(files, new String[] {"A", "B", "C", "D"}, new String[] {"da"},
                        new String[] {"asset", "", "remote", "stream"})
                .build();
    }

    @Test
    public void jsonRoundTripKeepsTracksModesHeaderAndPlace() throws Exception {
        Playlist saved = fourTracks();
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        saved.author = "Me";
        saved.created = 42L;
        saved.getItem(0).artist = "Artist";
        saved.setCurrentIndex(2);
        // Shuffles after fixing the current index, so the saved file must keep both the order and
        // the place.
        saved.shuffle();
        // Taken 2 s early so that a last-modified time rounded to whole seconds still passes.
        long before = System.currentTimeMillis() - 2000;
        new Playlist.PlaylistFile(saved).save(app, "list.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "list.json");
        assertTrue(file.lastModified >= before);
        Playlist loaded = file.toPlaylist(app);

        // Besides isEqualTo, the fields below are checked one by one, including header values that
        // isEqualTo may not cover.
        assertTrue(loaded.isEqualTo(saved));
        assertEquals("Audio313897", loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals("Me", loaded.author);
        assertEquals(42L, loaded.created);
        assertEquals("Artist", loaded.getItem(0).artist);
        assertEquals("da", loaded.getItem(0).description);
        assertNull(loaded.getItem(1).description);
        // Four manual steps give the same indices on both lists, which shows the shuffle order and
        // position survived the save.
        for (int i = 0; i < 4; i++) assertEquals(saved.nextTrack(Playlist.AdvanceType.MANUAL),
                loaded.nextTrack(Playlist.AdvanceType.MANUAL));
        // Track 1 has an empty type and a relative path, and counts as an asset; track 2 is a
        // remote http file and is cacheable; track 3 is a stream and is live.
        assertTrue(loaded.getItem(1).isAsset());
        assertTrue(loaded.getItem(2).isCacheable());
        assertTrue(loaded.getItem(3).source.isLive());
    }

    @Test
    public void sequentialStepsWrapOnlyWhenManual() {
        Playlist p = fourTracks();
        assertEquals(-1, p.getCurrentIndex());
        // From -1, manual next gives 0; previous from 0 wraps to 3; automatic next at the end
        // gives -1 and stays at 3; manual next from 3 wraps to 0; automatic next then gives 1.
        assertEquals(0, p.nextTrack(Playlist.AdvanceType.MANUAL));
        assertEquals(3, p.previousTrack());
        assertEquals(-1, p.nextTrack(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(3, p.getCurrentIndex());
        assertEquals(0, p.nextTrack(Playlist.AdvanceType.MANUAL));
        assertEquals(1, p.nextTrack(Playlist.AdvanceType.AUTOMATIC));
    }

    @Test
    public void shuffleVisitsEveryTrackOnceStartingAtTheCurrentOne() {
        Playlist p = fourTracks();
        p.setCurrentIndex(2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling with index 2 makes track 2 the start, so the three manual steps must reach the
        // other three tracks, each once.
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(2);
        int[] path = new int[3];
        for (int i = 0; i < 3; i++) assertTrue(seen.add(path[i] = p.nextTrack(Playlist.AdvanceType.MANUAL)));
        // Automatic next past the end returns -1; previous then walks path[1], path[0] and 2, then
        // wraps to path[2].
        assertEquals(-1, p.nextTrack(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(path[1], p.previousTrack());
        assertEquals(path[0], p.previousTrack());
        assertEquals(2, p.previousTrack());
        assertEquals(path[2], p.previousTrack());
    }

    @Test
    public void screensTracksAreBundledUnderTheirPlaylistsFolder() throws Exception {
        int[][] arrays = {
            {R.array.Audio313881_track_files, R.array.Audio313881_track_titles, R.array.Audio313881_track_descriptions, R.array.Audio313881_track_types},
            {R.array.Audio313892_track_files, R.array.Audio313892_track_titles, R.array.Audio313892_track_descriptions, R.array.Audio313892_track_types},
            {R.array.Audio313893_track_files, R.array.Audio313893_track_titles, R.array.Audio313893_track_descriptions, R.array.Audio313893_track_types},
            {R.array.Audio313897_track_files, R.array.Audio313897_track_titles, R.array.Audio313897_track_descriptions, R.array.Audio313897_track_types}};
        String[] ids = {"313881", "313892", "313893", "313897"};
        for (int s = 0; s < ids.length; s++) {
            int[] a = arrays[s];
            // Arguments are passed as types first, then files; none of these screens' arrays count
            // as expandable.
            assertFalse(Playlist.isExpandable(app, a[3], a[0]));
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
            expander.playlistId = "Audio" + ids[s] + "/playlist_" + ids[s];
            Playlist p = expander.withResources(app, a[0], a[1], a[2], a[3]).build();
            assertEquals(3, p.size());
            for (int i = 0; i < p.size(); i++) {
                // Each track's uri must open under the playlist folder in assets, and reading one
                // byte shows the file is not empty.
                try (InputStream in = app.getAssets().open(p.folder + "/" + p.getItem(i).uri)) {
                    assertTrue(in.read() != -1);
                }
            }
        }
    }
}

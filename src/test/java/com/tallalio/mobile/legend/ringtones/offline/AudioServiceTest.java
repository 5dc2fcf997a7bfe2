/*
 * Checks AudioService playback through Robolectric's MediaPlayer shadow: play, pause, resume,
 * stop, next and previous, repeat handling at a track's end, errors, the broadcasts and the
 * foreground notification, and finally SoundboardService. setUp registers 60-second media for
 * three local URLs, takes the service from the binder's serviceRef, and gives it a three-track
 * playlist titled A, B and C. Commands go in as start intents, and the main looper is idled after
 * each one, so state and broadcasts can be read right away.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.tallalio.mobile.legend.ringtones.offline.AudioService.PlaybackState;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String[] URLS = {"http://localhost/a.mp3", "http://localhost/b.mp3", "http://localhost/c.mp3"};
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() {
        // Media info is registered for every URL first, so the shadow player can prepare them
        // without any network.
        for (String url : URLS) addMedia(url);
        service = (AudioService) ((ServiceBinder) Robolectric.setupService(AudioService.class)
                .onBind(new Intent(AudioService.ACTION_START))).serviceRef.get();
        list = new Playlist.PlaylistExpander("Test/list", "Test")
                .addTracks(URLS, new String[] {"A", "B", "C"}, null, null).build();
        service.setPlaylist(list);
    }

    private static void addMedia(String url) {
        // MediaInfo takes a duration of 60000 ms and a preparation delay of 0, so a track is ready
        // as soon as it is prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static void send(Service target, Intent intent) {
        // onStartCommand is called directly, and idle then runs the work it posted.
        target.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, int index) {
        // Tests pass -1 for actions that do not pick a track.
        send(service, new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
    }

    private void completeTrack() {
        // Stands in for the player reaching the end of the track.
        shadowOf(service.player).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each broadcast as "ACTION:extra", the extra being the state, the text or the message. */
    private static List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // The extras are tried in order. For example, an action ending in ".STATE_CHANGED"
            // with state "Playing" becomes "STATE_CHANGED:Playing", and a broadcast with none of
            // the three extras ends in "null".
            String extra = i.getStringExtra(AudioService.EXTRA_STATE);
            if (extra == null) extra = i.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
            if (extra == null) extra = i.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
            sent.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + ":" + extra);
        }
        return sent;
    }

    private static String notificationText(Service target) {
        Notification n = shadowOf(target).getLastForegroundNotification();
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void assertPlaying(int index) {
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals(index, list.getCurrentIndex());
        // The data source shows that the URL for this index was loaded, not just that something is
        // playing.
        assertEquals(DataSource.toDataSource(URLS[index]), shadowOf(service.player).getDataSource());
        assertTrue(shadowOf(service.player).isReallyPlaying());
    }

    @Test
    public void playsTrackOfPlaylistAndBroadcastsEachStep() {
        send(service.getPlayAction(), 1);

        assertPlaying(1);
        assertEquals("B", service.getTitle());
        assertEquals(60000, service.getDuration());
        assertEquals(PlaybackState.Playing, list.playbackState);
        // Preparing is sent before the track change, and the now-playing text comes last.
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "TRACK_CHANGED:null", "STATE_CHANGED:Playing",
                "NOW_PLAYING_TEXT_CHANGED:B"), broadcasts());
        assertEquals("B", notificationText(service));
    }

    @Test
    public void pausesResumesAndStops() {
        send(service.getPlayAction(), 0);
        PlayerControl player = service.player;

        send(service.getPauseAction(), -1);
        assertEquals(PlaybackState.Paused, service.getPlaybackState());
        assertFalse(shadowOf(player).isReallyPlaying());

        send(service.getPlayAction(), 0);
        // Resuming reuses the paused player instead of making a new one.
        assertSame(player, service.player);
        assertPlaying(0);

        send(service.getStopAction(), -1);
        assertEquals(PlaybackState.Stopped, list.playbackState);
        // Stop releases the player and leaves the foreground.
        assertNull(service.player);
        assertTrue(shadowOf(service).isForegroundStopped());
        List<String> sent = broadcasts();
        // Only the last three broadcasts are compared, since the earlier play steps add their own.
        assertEquals(Arrays.asList("STATE_CHANGED:Paused", "STATE_CHANGED:Playing", "STATE_CHANGED:Stopped"),
                sent.subList(sent.size() - 3, sent.size()));
    }

    @Test
    public void movesNextAndPrevious() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertPlaying(1);
        send(service.getPrevAction(), -1);
        assertPlaying(0);
    }

    @Test
    public void previousAtFirstTrackPlaysTheLast() {
        send(service.getPlayAction(), 0);
        send(service.getPrevAction(), -1);
        // Previous from index 0 wraps to the last index, 2.
        assertPlaying(2);
    }

    @Test
    public void repeatOneReplaysTheTrackAtItsEnd() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        completeTrack();
        assertPlaying(1);
    }

    @Test
    public void endOfListStopsWithoutRepeatAndWrapsWithRepeatAll() {
        send(service.getPlayAction(), 1);
        // Trace: index 1 ends and moves to 2; when 2 ends with repeat off, the service stops and
        // drops its player.
        completeTrack();
        assertPlaying(2);
        completeTrack();
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        assertNull(service.player);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // With ALL_TRACKS, the end of index 2 wraps to index 0.
        completeTrack();
        assertPlaying(0);
    }

    @Test
    public void unplayableTrackStopsAndBroadcastsError() {
        // The shadow throws this exception when the first URL is set as the data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[0]), new IOException("unreadable"));
        send(service.getPlayAction(), 0);

        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        List<String> sent = broadcasts();
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:Unable to play A"),
                sent.subList(sent.size() - 2, sent.size()));
    }

    @Test
    public void soundboardPlaysTheSoundItIsSentPausesAndStopsIt() {
        addMedia("http://localhost/horn.mp3");
        SoundboardService board = Robolectric.setupService(SoundboardService.class);

        // The soundboard gets its sound as the intent's data URI, not from a playlist.
        send(board, new Intent(board.getPlayAction(), Uri.parse("http://localhost/horn.mp3")));
        assertEquals(PlaybackState.Playing, board.getPlaybackState());
        assertTrue(shadowOf(board.player).isReallyPlaying());
        // The notification shows the last path segment and the state.
        assertEquals("horn.mp3 (playing)", notificationText(board));

        send(board, new Intent(board.getPauseAction()));
        assertEquals(PlaybackState.Paused, board.getPlaybackState());
        assertFalse(shadowOf(board.player).isReallyPlaying());

        send(board, new Intent(board.getStopAction()));
        assertEquals(PlaybackState.Stopped, board.getPlaybackState());
        assertNull(board.player);
    }
}

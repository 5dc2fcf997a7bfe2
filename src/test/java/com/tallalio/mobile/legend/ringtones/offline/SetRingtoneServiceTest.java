/*
 * Runs SetRingtoneService under Robolectric with a bundled asset track and checks the outcome for
 * each sound type. The set helper builds the start intent from prefixed extras and drives create
 * then startCommand. The service finishes asynchronously, so each test polls with the shared
 * waitFor until a broadcast appears. Only then does it inspect the default sound URI, the stored
 * bytes and the MediaStore row.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import static com.tallalio.mobile.legend.ringtones.offline.AudioCacheServiceTest.sent;
import static com.tallalio.mobile.legend.ringtones.offline.AudioCacheServiceTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra key and expected broadcast action is this prefix plus a suffix, so the keys
     * reach the service only if they match its own names exactly.
     */
    private static final String P = "com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.";
    /**
     * The same folder name is sent as AUDIO_FOLDER and used to read the expected bytes, so the
     * service and the test read the same asset.
     */
    private static final String FOLDER = "Audio313881";
    private static final String FILE = "classic_bell.mp3";
    private final Application app = RuntimeEnvironment.getApplication();

    private void set(String file, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(file, "Tone", null, AudioItem.Source.ASSET))
                .putExtra(P + "AUDIO_FOLDER", FOLDER).putExtra(P + "RINGTONE_TYPE", type);
        // startCommand(0, 1) passes no flags and start id 1. buildService makes a fresh service
        // for each call, so the three requests in the loop share no service state.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void aBundledTrackBecomesTheDefaultSoundOfItsType() throws Exception {
        // The three arrays are parallel: index i pairs a RingtoneManager type with the public
        // folder its file must land in and the one MediaStore flag that must be set.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        byte[] track = read(app.getAssets().open(FOLDER + "/" + FILE));
        for (int i = 0; i < types.length; i++) {
            set(FILE, types[i]);
            // Broadcasts pile up on the same application across iterations, so request i is done
            // when the count reaches i + 1. For example, the alarm pass (i = 2) waits for three
            // broadcasts and reads index 2; the copy into done is needed because the lambda only
            // captures effectively final values.
            final int done = i + 1;
            waitFor(() -> shadowOf(app).getBroadcastIntents().size() == done);
            assertEquals(P + "RINGTONE_SET", shadowOf(app).getBroadcastIntents().get(i).getAction());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // Comparing every byte shows the asset was copied verbatim into the store, not merely
            // pointed to by a URI.
            assertArrayEquals(track, read(app.getContentResolver().openInputStream(sound)));
            try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(folders[i]));
                for (String flag : flags) {
                    // On the notification pass IS_NOTIFICATION must read 1 while IS_RINGTONE and
                    // IS_ALARM read 0; the flag name is the assertion message, so a failure names
                    // the column.
                    assertEquals(flag, flag.equals(flags[i]) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flag)));
                }
            }
        }
    }

    /**
     * Reads the stream to its end and closes it, whether or not the read throws.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void anUnreadableTrackGivesError() throws Exception {
        set("missing.mp3", RingtoneManager.TYPE_ALARM);
        // The ERROR broadcast is looked up through the shared sent helper; after it, the alarm
        // default must still be null.
        waitFor(() -> sent("SetRingtoneService.ERROR") != null);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}

/*
 * Writes a parcelled AudioCacheMap to its file with writeTo and answers with one broadcast, SAVED
 * unless an IOException came up.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache given as AUDIO_CACHE to the file named by FILENAME in the app's private
 * files, on a worker thread, and answers SAVED or ERROR. Every answer carries FILENAME.
 */
public class AudioCacheSaver extends IntentService
{

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.tallalio.mobile.legend.ringtones.offline.extra.AUDIO_CACHE");
        // The action starts as SAVED and is replaced only in the catch.
        Intent broadcast = new Intent("com.tallalio.mobile.legend.ringtones.offline.AudioCacheSaver.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FILENAME", filename);
        try
        {
            // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
            try
            {
                map.writeTo(out);
            }
            finally
            {
                // Closing flushes the buffer, so a write error can first surface here; it is still
                // inside the try and still gives ERROR.
                out.close();
            }
        }
        catch (IOException e)
        {
            broadcast.setAction("com.tallalio.mobile.legend.ringtones.offline.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(broadcast);
    }
}

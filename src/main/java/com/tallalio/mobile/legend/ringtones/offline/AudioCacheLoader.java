/*
 * Each request becomes exactly one broadcast: readFrom rebuilds the map from a buffered
 * DataInputStream, and the map travels back parcelled in the LOADED intent.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the audio cache from the file named by FILENAME in the app's private files, on a worker
 * thread, and answers LOADED with the map (an empty one when there is no file yet) or ERROR. Every
 * answer carries FILENAME.
 */
public class AudioCacheLoader extends IntentService
{

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FILENAME");
        Intent broadcast = new Intent();
        // With CATEGORY_DEFAULT on the intent, only receiver filters that also declare that
        // category match it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed so a receiver can tell which cache file the answer is about.
        broadcast.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FILENAME", filename);
        try
        {
            AudioCacheMap map = new AudioCacheMap();
            // A first run, with no file yet, is not an error: the new empty map is answered as
            // LOADED.
            if (getFileStreamPath(filename).exists())
            {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                try
                {
                    map = AudioCacheMap.readFrom(in);
                }
                finally
                {
                    // Closed in finally so a failed read does not leave the file open on the way
                    // to the catch below.
                    in.close();
                }
            }
            broadcast.setAction("com.tallalio.mobile.legend.ringtones.offline.AudioCacheLoader.broadcast.LOADED");
            // Put only after a whole read, so ERROR never carries a partial map.
            broadcast.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.AUDIO_CACHE", map);
        }
        catch (IOException | IllegalArgumentException e)
        {
            // An unreadable file, or one holding an unknown status.
            broadcast.setAction("com.tallalio.mobile.legend.ringtones.offline.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(broadcast);
    }
}

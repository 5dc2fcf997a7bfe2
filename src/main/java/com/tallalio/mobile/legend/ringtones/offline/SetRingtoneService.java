/*
 * Each request is handled by the IntentService on its worker thread, one at a time. onHandleIntent
 * reads the three extras and calls addSound, which copies the track into shared storage and
 * registers it in the media store. The returned URI becomes the default sound, and the outcome is
 * broadcast. addSound writes the bytes through copy, which closes the output, while addSound
 * closes the input.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default sound of RINGTONE_TYPE (RingtoneManager's TYPE_RINGTONE,
 * TYPE_NOTIFICATION or TYPE_ALARM), on a worker thread. The track, AUDIO_ITEM, is an asset under
 * AUDIO_FOLDER or a file at a URL. It is copied to the shared storage folder for that kind of
 * sound and added to the media store marked as that kind. Broadcasts RINGTONE_SET, or ERROR when
 * it cannot.
 */
public class SetRingtoneService extends IntentService
{

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // ERROR stays the result unless a URI was obtained and set, and also when an exception is
        // caught below.
        String result = "ERROR";
        try
        {
            Uri uri = addSound(item, folder, type);
            // A null URI means the media store refused the insert, so ERROR is sent.
            if (uri != null)
            {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        }
        catch (IOException | SecurityException | IllegalArgumentException e)
        {
            // An unreadable track, unwritable storage, or a missing permission: ERROR is sent.
        }
        Intent broadcast = new Intent("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService." + result);
        // A receiver's filter must list the default category to match, since every category the
        // intent carries has to be in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /**
     * Copy the track to the shared folder for the type and add it to the media store.
     * 
     * @return The media store URI of the copy, or null when the media store refused it.
     */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException
    {
        // Notification and alarm get their own folders; any other type number goes to the
        // ringtones folder.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = new File(item.isAsset() ? item.uri : Uri.parse(item.uri).getPath()).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
        // The MIME type comes from the name's extension, such as mp3; when none is known the
        // column is left unset.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        if (mimeType != null)
        {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // At most one kind flag is true, the one matching the type, and the copy is never marked
        // as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Assets are opened under the folder when one is given, e.g. folder Audio313881 and uri
        // classic_bell.mp3 give Audio313881/classic_bell.mp3.
        InputStream in = item.isAsset()
                ? getAssets().open(((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream();
        try
        {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // From Android 10, shared storage is written through the media store.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The entry is inserted first so that its URI can be opened for writing; the bytes
                // are copied in afterwards.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null)
                {
                    copy(in, getContentResolver().openOutputStream(uri));
                }
            }
            else
            {
                // Before Android 10 the file is written straight into the public folder, then
                // inserted with DATA pointing at it so the entry refers to that file.
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                target.getParentFile().mkdirs();
                copy(in, new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            }
            return uri;
        }
        finally
        {
            // The input is closed here on every path, since copy closes only the output.
            in.close();
        }
    }

    /**
     * Copy the stream to the output, then close the output.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            // The output is closed even when a read or write fails.
            out.close();
        }
    }
}

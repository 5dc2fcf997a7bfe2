/*
 * Download requests are intents that IntentService handles one at a time on its worker thread,
 * while cancels are acted on at once in onStartCommand on the main thread. The two threads share
 * currentUri, cancelled and cancelledUris. A cancel either flags the running download, which the
 * copy loop checks between reads, or records the URI so that its request is cancelled when it
 * comes up. Each handled request broadcasts DOWNLOADING, then one of CANCELLED, ERROR or
 * DOWNLOADED, all built by result from the request's extras.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on a worker thread, and
 * broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI. The file is
 * written to a temporary path and takes the name TO_PATH only when complete. CANCEL, with
 * FROM_URI, stops the running download of that URI, or the next queued one.
 */
public class FileDownloader extends IntentService
{

    /** The URI being downloaded, or null. */
    private volatile String currentUri;

    /** Whether the running download has been cancelled. */
    private volatile boolean cancelled;

    /** URIs cancelled while their download waits in the queue. */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
    {
        // The name given here labels the worker thread.
        super("FileDownloader");
    }

    /**
     * The path a download to the given path is written to until it is complete.
     */
    static String tempPath(String path)
    {
        // Example: "/cache/a.mp3" is written as "/cache/a.mp3.part" until it is renamed.
        return path + ".part";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is acted on here, on the main thread, because onHandleIntent would only see it
        // after the download it is meant to stop. onHandleIntent ignores it.
        if ((intent != null) && "com.tallalio.mobile.legend.ringtones.offline.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI");
            // A URI matching the running download flags it; any other URI is remembered until its
            // queued request comes up.
            if ((fromUri != null) && fromUri.equals(currentUri))
            {
                cancelled = true;
            }
            else if (fromUri != null)
            {
                cancelledUris.add(fromUri);
            }
        }
        // The cancel intent is still queued, and onHandleIntent drops it because it has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Requests are recognised by having no action, so anything with an action, CANCEL
        // included, is skipped.
        if (intent.getAction() != null)
        {
            return;
        }
        String fromUri = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.TO_PATH");
        // Reset for each request so that a cancel of the previous download does not carry over,
        // and currentUri is set before the pending-cancel check.
        cancelled = false;
        currentUri = fromUri;
        // remove both tests for a pending cancel and clears it, so one cancel applies to one
        // request.
        if (cancelledUris.remove(fromUri))
        {
            cancelled = true;
        }
        // DOWNLOADING goes out even for a request that is already cancelled, which then ends in
        // CANCELLED with nothing fetched.
        sendResult("DOWNLOADING", intent);
        String error = null;
        // Without OVERWRITE, a complete file already at TO_PATH is kept.
        if (!cancelled && (intent.getBooleanExtra("com.tallalio.mobile.legend.ringtones.offline.extra.OVERWRITE", false) || !new File(toPath).exists()))
        {
            error = download(fromUri, toPath, intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.ACCEPT_HEADER"),
                    intent.getStringArrayListExtra("com.tallalio.mobile.legend.ringtones.offline.extra.UNACCEPTABLE_MIME_TYPES"));
        }
        // Cleared before the final broadcast, so a cancel arriving now is recorded for a later
        // request instead of flagging the finished one.
        currentUri = null;
        // A cancel takes precedence, so a cancelled download reports CANCELLED even when download
        // returned an error.
        if (cancelled)
        {
            sendResult("CANCELLED", intent);
        }
        else if (error != null)
        {
            Intent broadcast = result("ERROR", intent);
            broadcast.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.ERROR_MESSAGE", error);
            sendBroadcast(broadcast);
        }
        else
        {
            sendResult("DOWNLOADED", intent);
        }
    }

    /**
     * Download the file.
     * 
     * @return Null when the file was downloaded or the download cancelled, otherwise the reason
     *              it failed.
     */
    private String download(String fromUri, String toPath, String accept, List<String> unacceptableTypes)
    {
        File temp = new File(tempPath(toPath));
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200 becomes the error message, for example "HTTP 404 from "
            // followed by the URI.
            if (code != HttpURLConnection.HTTP_OK)
            {
                return "HTTP " + code + " from " + fromUri;
            }
            String type = connection.getContentType();
            if ((type != null) && (unacceptableTypes != null)
                    && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
            {
                return "Unacceptable type " + type + " from " + fromUri;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel flag is checked before each read, so a cancelled download stops after
                // at most one more 8192-byte buffer.
                while (!cancelled && ((count = in.read(buffer)) != -1))
                {
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            // The temp file takes the name TO_PATH only after a complete, uncancelled copy, so a
            // partial file never carries the final name.
            if (!cancelled && !temp.renameTo(new File(toPath)))
            {
                return "Unable to write " + toPath;
            }
            // Also reached after a cancel, and onHandleIntent tells the two apart by the flag.
            return null;
        }
        catch (IOException e)
        {
            return e.toString();
        }
        finally
        {
            // After a successful rename the temp path no longer exists; otherwise this removes the
            // partial file.
            temp.delete();
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast of the given kind for the request, with FROM_URI, TO_PATH and AUTOPLAY.
     */
    private Intent result(String kind, Intent request)
    {
        // The action is the broadcast prefix followed by kind, for example the prefix ending in
        // "broadcast.DOWNLOADED".
        Intent broadcast = new Intent("com.tallalio.mobile.legend.ringtones.offline.FileDownloader.broadcast." + kind);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI", request.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI"));
        broadcast.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.TO_PATH", request.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.TO_PATH"));
        // AUTOPLAY is copied through from the request, defaulting to false, for receivers to
        // decide whether to play the file.
        broadcast.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.AUTOPLAY", request.getBooleanExtra("com.tallalio.mobile.legend.ringtones.offline.extra.AUTOPLAY", false));
        return broadcast;
    }

    private void sendResult(String kind, Intent request)
    {
        sendBroadcast(result(kind, request));
    }
}

/*
 * Runs an Android service that keeps a map of audio items keyed by source URI. It exposes that map
 * through AudioCacheStore by passing each call to the current map object. Downloads, deletions,
 * saves and loads are handed to helper services, and three inner receivers turn the helpers'
 * broadcasts into status updates on the map and into AudioCache broadcasts for the rest of the
 * app. switchCacheFile saves the loaded file and then loads a new one; pendingFilename,
 * savingFilename and loadingFilename are the state that the public methods and the receivers share
 * for this. A successful load replaces the map object, so the status-forwarding listener is
 * attached again each time, and after onDestroy the map reference is null, which is why each
 * delegating method checks it.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.tallalio.mobile.legend.ringtones.offline.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Service for managing the audio cache. Use the provided support methods to interact with the audio cache.
 * 
 */
public class AudioCacheService extends Service implements AudioCacheStore
{
    
    /** The filename of the currently loaded cache. */
    private String loadedFilename = "";
    
    /** The downloader receiver. */
    private FileDownloaderReceiver downloaderReceiver;
    
    /** The saver receiver. */
    private AudioCacheSaverReceiver saverReceiver;
    
    /** The loader receiver. */
    private AudioCacheLoaderReceiver loaderReceiver;
    
    /** Whether a save is in progress. */
    private boolean saving;
    
    /** The filename of the cache being saved. */
    private String savingFilename;
    
    /** Whether a load is in progress. */
    private boolean loading;
    
    /** The filename of the cache being loaded. */
    private String loadingFilename;
    
    /** The filename of the cache to load once the current save has finished. */
    private String pendingFilename = "";
    
    /** The cache. */
    private AudioCacheStore cache = new AudioCacheMap();
    
    /** The listener. */
    private StatusListener listener;
    
    /** The handler. */
    private final Handler handler = new Handler();
    
    /**
     * Class for handling requests from the downloader service.
     * 
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        /*
         * (non-Javadoc)
         * 
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each handled action is ignored unless FROM_URI is non-empty and names an item the
            // current map already contains, so broadcasts for URIs that are not in a newly loaded
            // map are dropped.
            String action = intent.getAction();
            // DOWNLOADING is tested in its own if, ahead of the else-if chain that starts with
            // DOWNLOADED; an intent has a single action, so at most one branch runs per broadcast.
            if ("com.tallalio.mobile.legend.ringtones.offline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fileUri = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0) && cache.containsItem(fileUri))
                {
                    // TO_PATH is passed through unchanged and is null if the downloader's
                    // broadcast did not include it, since getStringExtra returns null for a
                    // missing extra.
                    String path = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.TO_PATH");
                    cache.setStatus(fileUri, ItemStatus.DOWNLOADING);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.tallalio.mobile.legend.ringtones.offline.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI", fileUri);
                    broadcast.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.TO_PATH", path);
                    sendBroadcast(broadcast);
                }
            }

            if ("com.tallalio.mobile.legend.ringtones.offline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fileUri = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0) && cache.containsItem(fileUri))
                {
                    String path = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.TO_PATH");
                    // Both the downloaded flag and the DOWNLOADED status are set, flag first;
                    // deleteCachedFile later reverses both, clearing the flag and setting READY.
                    cache.setDownloaded(fileUri, true);
                    cache.setStatus(fileUri, ItemStatus.DOWNLOADED);
                    // AUTOPLAY defaults to false and is copied onto the outgoing broadcast, so the
                    // autoplay choice made in downloadAudio reaches whoever handles the DOWNLOADED
                    // broadcast.
                    boolean autoplay = intent.getBooleanExtra("com.tallalio.mobile.legend.ringtones.offline.extra.AUTOPLAY", false);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.tallalio.mobile.legend.ringtones.offline.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI", fileUri);
                    broadcast.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.TO_PATH", path);
                    broadcast.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                }
            }
            else if ("com.tallalio.mobile.legend.ringtones.offline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fileUri = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0) && cache.containsItem(fileUri))
                {
                    // A cancelled download only changes the item's status; no AudioCache broadcast
                    // is sent, and the downloaded flag and stored path are left as they were.
                    cache.setStatus(fileUri, ItemStatus.CANCELLED);
                }
            }
            else if ("com.tallalio.mobile.legend.ringtones.offline.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fileUri = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0) && cache.containsItem(fileUri))
                {
                    cache.setStatus(fileUri, ItemStatus.ERROR);
                    // A non-empty ERROR_MESSAGE is forwarded in its own ERROR broadcast; a missing
                    // or empty message falls back to sendErrorBroadcast, whose FILE extra is an
                    // empty string.
                    String msg = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.ERROR_MESSAGE");
                    if ((msg != null) && (msg.length() > 0))
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.tallalio.mobile.legend.ringtones.offline.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FILE", msg);
                        sendBroadcast(broadcast);
                    }
                    else
                    {
                        sendErrorBroadcast();
                    }
                }
            }
        }
    }
    
    /**
     * Class for handling requests from the saver service.
     * 
     */    
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        /*
         * (non-Javadoc)
         * 
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A saver result counts only when its FILENAME matches savingFilename, the file most
            // recently handed to saveCache; a result for any other name leaves the saving state
            // and pendingFilename untouched.
            String action = intent.getAction();
            if ("com.tallalio.mobile.legend.ringtones.offline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename))
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.tallalio.mobile.legend.ringtones.offline.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    // The saving state is cleared before the pending load starts. Saved, cancelled
                    // and failed saves all go on to load the pending file, so a switch requested
                    // through switchCacheFile still happens when the save fails.
                    saving = false;
                    savingFilename = "";
                    // Example: with a.dat loaded, switchCacheFile("b.dat") leaves pendingFilename
                    // b.dat and savingFilename a.dat; SAVED for a.dat is rebroadcast, the save
                    // state clears, and loadCache("b.dat") starts the loader.
                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        loadCache(pendingFilename);
                        // Clearing here also covers the case where loadCache skipped the request
                        // because the same file was already loading, so a stale pending name is
                        // never left behind.
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.tallalio.mobile.legend.ringtones.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename))
                {
                    // A cancelled save is reported with the same CANCELLED broadcast that
                    // cancelled loads use; listeners can tell them apart only by the filename
                    // extra.
                    sendCancelledBroadcast(filename);
                    saving = false;
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.tallalio.mobile.legend.ringtones.offline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename))
                {
                    // A failed save sends the generic error broadcast, which carries no filename,
                    // and the pending load still goes ahead.
                    sendErrorBroadcast();
                    saving = false;
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    
    /**
     * Class for handling requests from the loader service.
     * 
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        
        /** 
         * This method is called when the BroadcastReceiver is receiving an Intent
         * broadcast.
         * 
         * @param context
         *              The Context in which the receiver is running.
         * 
         * @param intent
         *              The Intent being received.
         *              
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the result for loadingFilename is accepted. loadCache does not block a load of
            // a different file, so if b.dat is requested while a.dat is still loading,
            // loadingFilename becomes b.dat and any later LOADED, CANCELLED or ERROR for a.dat is
            // ignored.
            String action = intent.getAction();
            if ("com.tallalio.mobile.legend.ringtones.offline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename))
                {
                    // loadedFilename changes only on a successful load, so the next
                    // switchCacheFile or onDestroy saves the map back under this name.
                    loadedFilename = filename;
                    // The map parceled by the loader replaces the current map object; the extra is
                    // cast to AudioCacheMap, so the loader must send that type.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.tallalio.mobile.legend.ringtones.offline.extra.AUDIO_CACHE");
                    // If the loaded file was also the queued switch target, that switch is already
                    // done and is dropped.
                    if (filename.equals(pendingFilename))
                    {
                        pendingFilename = "";
                    }
                    // The listener set in onCreate was attached to the previous map object, so the
                    // same forwarding logic is attached to the new one: each status change is
                    // rebroadcast as STATUS_CHANGE first, then passed to the external listener if
                    // one is set.
                    cache.setListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String path, ItemStatus status)
                        {
                            sendStatusBroadcast(path, status);
                            if (listener != null)
                            {
                                listener.onStatusChanged(path, status);
                            }
                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.tallalio.mobile.legend.ringtones.offline.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if ("com.tallalio.mobile.legend.ringtones.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename))
                {
                    // A cancelled or failed load leaves loadedFilename and the current map as they
                    // were, so the previously loaded cache stays active.
                    sendCancelledBroadcast(filename);
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if ("com.tallalio.mobile.legend.ringtones.offline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename))
                {
                    sendErrorBroadcast();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Save cache.
     * 
     * @param filename
     *              The filename.
     */
    private void saveCache(String filename)
    {
        // The request is skipped when the name is null or empty, there is no map, or a save under
        // the same name is still outstanding; each saver result resets savingFilename to an empty
        // string, which allows that file to be saved again. The whole current map travels in the
        // intent as a parcelable.
        if ((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(savingFilename))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FILENAME", filename);
            // savingFilename is set before startService so the saver's result broadcast can be
            // matched against this name by AudioCacheSaverReceiver.
            saving = true;
            savingFilename = filename;
            startService(intent);
        }
    }
    
    
    /* (non-Javadoc)
     * @see com.tallalio.mobile.legend.ringtones.offline.AudioCacheStore#getItem(java.lang.String)
     */
    @Override
    public final CacheItem getItem(String path)
    {
        // This and the following delegating methods fall back to neutral values when cache is
        // null, as it is after onDestroy: CacheItem.empty(), an empty string, false or
        // ItemStatus.NONE, and the setters then do nothing.
        if (cache != null)
        {
            return cache.getItem(path);
        }
        return CacheItem.empty();
    }

    /* (non-Javadoc)
     * @see com.tallalio.mobile.legend.ringtones.offline.AudioCacheStore#getCacheFolder()
     */
    @Override
    public final String getCacheFolder()
    {
        if (cache != null)
        {
            return cache.getCacheFolder();
        }
        return "";
    }
    
    /**
     * Register a {@link StatusListener} to start listening for status updates from the cache.
     * 
     * @param listener
     *              The listener object.
     */
    @Override
    public final void setListener(StatusListener listener)
    {
        // Only one external listener is kept: a new call replaces the previous one and null
        // removes it. The forwarding listener attached to the map reads this field on each status
        // change, so the change takes effect immediately.
        this.listener = listener;
    }

    /**
     * Set the download progress for a cache item.
     * 
     * @param path
     *              The URI of the cache item.
     *
     * @param progress
     *              The progress of the download.
     */
    @Override
    public final void setProgress(String path, int progress)
    {
        if (cache != null)
        {
            cache.setProgress(path, progress);
        }
    }

    /**
     * Set the download progress for a cache item.
     * 
     * @param path
     *              The URI of the cache item.
     *
     * @param progress
     *              The progress of the download.
     *
     * @param status
     *              The status of the download.
     */
    @Override
    public final void setProgressWithStatus(String path, int progress, ItemStatus status)
    {
        if (cache != null)
        {
            cache.setProgressWithStatus(path, progress, status);
        }
    }

    /**
     * Set the status of a cache item.
     * 
     * @param path
     *              The URI of the cache item.
     * 
     * @param status
     *              The status of the cache item.
     */
    @Override
    public final void setStatus(String path, ItemStatus status)
    {
        if (cache != null)
        {
            cache.setStatus(path, status);
        }
    }

    /**
     * Set the local path of a cache item.
     * 
     * @param originalPath
     *              The URI of the cache item.
     * 
     * @param path
     *              The path to the saved file.
     */
    @Override
    public final void setPath(String originalPath, String path)
    {
        if (cache != null)
        {
            cache.setPath(originalPath, path);
        }
    }

    /**
     * Set whether a cache item has been downloaded.
     * 
     * @param path
     *              The URI of the cache item.
     * 
     * @param downloaded
     *              Is the cache item downloaded?
     */
    @Override
    public final void setDownloaded(String path, boolean downloaded)
    {
        if (cache != null)
        {
            cache.setDownloaded(path, downloaded);
        }
    }
    
    /* (non-Javadoc)
     * @see com.tallalio.mobile.legend.ringtones.offline.AudioCacheStore#containsItem(java.lang.String)
     */
    @Override
    public final boolean containsItem(String path)
    {
        if (cache != null)
        {
            return cache.containsItem(path);
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallalio.mobile.legend.ringtones.offline.AudioCacheStore#isCached(java.lang.String)
     */
    @Override
    public final boolean isCached(String path)
    {
        if (cache != null)
        {
            return cache.isCached(path);
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallalio.mobile.legend.ringtones.offline.AudioCacheStore#getStatus(java.lang.String)
     */
    @Override
    public final ItemStatus getStatus(String path)
    {
        if (cache != null)
        {
            return cache.getStatus(path);
        }
        return ItemStatus.NONE;
    }

    /* (non-Javadoc)
     * @see com.tallalio.mobile.legend.ringtones.offline.AudioCacheStore#getFilePath(java.lang.String)
     */
    @Override
    public final String getFilePath(String fileUri)
    {
        if (cache != null)
        {
            return cache.getFilePath(fileUri);
        }
        return "";
    }

    /* (non-Javadoc)
     * @see com.tallalio.mobile.legend.ringtones.offline.AudioCacheStore#getTempPath(java.lang.String)
     */
    @Override
    public final String getTempPath(String fileUri)
    {
        if (cache != null)
        {
            return cache.getTempPath(fileUri);
        }
        return "";
    }

    /* (non-Javadoc)
     * @see com.tallalio.mobile.legend.ringtones.offline.AudioCacheStore#createTargetPath(java.lang.String)
     */
    @Override
    public final String createTargetPath(String fileUri)
    {
        if (cache != null)
        {
            return cache.createTargetPath(fileUri);
        }
        return "";
    }

    /**
     * Load cache.
     * 
     * @param filename
     *              The filename.
     */
    final void loadCache(String filename)
    {
        // A request is dropped when the name is null or empty, cache is null, or the same file is
        // already loading. A load of a different file is started even while another is in
        // progress, and its name replaces loadingFilename. The map itself is not sent; the loader
        // returns a new one in its LOADED broadcast.
        if ((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(loadingFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FILENAME", filename);
            loading = true;
            loadingFilename = filename;
            startService(intent);
            // Loading the pending file directly means no queued switch remains for it.
            if (filename.equals(pendingFilename))
            {
                pendingFilename = "";
            }
        }
    }

    /**
     * Switch to the given cache file. If another cache file is loaded, it is
     * saved first and the given file is loaded once the save has finished.
     * 
     * @param filename
     *              The filename.
     */
    public final void switchCacheFile(String filename)
    {
        // filename must be non-null, since length() is called on it directly; an empty name does
        // nothing.
        if (filename.length() > 0)
        {
            // With nothing loaded yet the file is loaded at once, with no save first.
            if ((loadedFilename == null) || (loadedFilename.length() == 0))
            {
                loadCache(filename);
            }
            else if (!filename.equals(loadedFilename))
            {
                // If a save of the loaded file is still outstanding, saveCache ignores the repeat,
                // but pendingFilename is still overwritten, so only the latest request is loaded
                // when that save ends. Example: asking for b.dat and then c.dat before the save of
                // a.dat finishes loads c.dat only.
                pendingFilename = filename;
                saveCache(loadedFilename);
            }
            else
            {
                // Switching back to the file that is already loaded cancels any queued switch; a
                // save already started still runs.
                pendingFilename = "";
            }
        }
    }

    /**
     * Cancel a download.
     * 
     * @param fileUri
     *              The URI of the file being downloaded.
     */
    public final void cancelDownload(String fileUri)
    {
        if ((cache != null) && (fileUri != null) && (fileUri.length() > 0))
        {
            ItemStatus status = cache.getStatus(fileUri);
            // Only QUEUED and DOWNLOADING items get a cancel request. Every other status is left
            // as it is.
            if ((status == ItemStatus.QUEUED) || (status == ItemStatus.DOWNLOADING))
            {
                // The cancel is an explicit intent to FileDownloader with the CANCEL action. The
                // item's status changes to CANCELLED only when the downloader's CANCELLED
                // broadcast reaches FileDownloaderReceiver.
                Intent cancelIntent = new Intent("com.tallalio.mobile.legend.ringtones.offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI", fileUri);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Delete a downloaded file from the filesystem and, upon success, update
     * the managed audio cache to reflect this.
     * 
     * @param fromUri
     *              The URI of the file being deleted.
     * 
     * @return True if the file is cached and its deletion was handled, otherwise false.
     */
    public final boolean deleteCachedFile(final String fromUri)
    {
        // Returns false only when there is no map, the URI is null or empty, or the item is not
        // cached. For a cached item it returns true whatever happens next; the outcome of an
        // actual deletion arrives later as a DELETED or ERROR broadcast.
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0))
        {
            if (cache.isCached(fromUri))
            {
                final String filePath = cache.getFilePath(fromUri);
                // An empty stored path still counts as handled, but the item's state is left
                // untouched.
                if ((filePath != null) && (filePath.length() > 0))
                {
                    File file = new File(filePath);
                    if (file.exists())
                    {
                        // The file is deleted by FileDeleteTask, not on this call. Its callback
                        // changes the map only on success: it clears the downloaded flag, sets
                        // READY, then broadcasts DELETED with the URI and the former path.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                        {
                            @Override
                            public final void onResult(boolean success)
                            {
                                if (success)
                                {
                                    // The callback reads the cache field when it runs, so it
                                    // updates whichever map is current when the task finishes.
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, ItemStatus.READY);
                                    Intent broadcast = new Intent();
                                    broadcast.setAction("com.tallalio.mobile.legend.ringtones.offline.AudioCache.broadcast.DELETED");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    broadcast.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI", fromUri);
                                    broadcast.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.TO_PATH", filePath);
                                    sendBroadcast(broadcast);
                                }
                                else
                                {
                                    // On failure the item stays marked as downloaded. This error
                                    // broadcast carries ERROR_MESSAGE, built from the string
                                    // resource with the path substituted, and the URI under FILE.
                                    String msg = getString(R.string.unable_to_delete_file, filePath);
                                    Intent broadcast = new Intent();
                                    broadcast.setAction("com.tallalio.mobile.legend.ringtones.offline.AudioCache.broadcast.ERROR");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    broadcast.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.ERROR_MESSAGE", msg);
                                    broadcast.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FILE", fromUri);
                                    sendBroadcast(broadcast);
                                }
                            }
                        });
                        deleteTask.execute(filePath);
                        return true;
                    }
                    
                    // The file is already gone from disk, so the map is brought in line at once,
                    // with no task and no broadcast, and the method still returns true.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, ItemStatus.READY);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Download the audio for the given URI.
     * 
     * @param fileUri
     *              The URI of the audio file.
     * @param overwrite
     *              Should the file be downloaded even if it is already cached?
     * @param autoplay
     *              Should the file be played immediately after downloading?
     * 
     * @return True if the file is already cached or the download was started, otherwise false.
     * 
     * Broadcasts: If the file is already cached, an ALREADY_IN_CACHE intent is broadcast.
     * Otherwise the download is handed to {@link FileDownloader}.
     */
    public final boolean downloadAudio(String fileUri, boolean overwrite, boolean autoplay)
    {
        // Returns false, with no status change, when there is no map, the URI is null or empty, or
        // NetworkChecker reports no network. Otherwise it returns true: at once for a cached file
        // that still exists, or after handing the download to FileDownloader.
        if ((cache != null) && (fileUri != null) && (fileUri.length() > 0))
        {
            // With overwrite true this check is skipped and the file is fetched again even if a
            // cached copy exists.
            if (!overwrite && cache.isCached(fileUri))
            {
                // File is already in the cache
                String filePath = cache.getFilePath(fileUri);
                File file = new File(filePath);
                if (file.exists())
                {
                    // The status is reset to READY. ALREADY_IN_CACHE carries the same URI, path
                    // and autoplay extras as the DOWNLOADED broadcast, so a listener can handle
                    // both the same way.
                    cache.setStatus(fileUri, ItemStatus.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.tallalio.mobile.legend.ringtones.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI", fileUri);
                    broadcast.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.TO_PATH", filePath);
                    broadcast.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                    return true;
                }

                // The file may have been removed from the filesystem since adding it to our managed audio cache,
                // so it is downloaded again.
            }
            // The item is marked QUEUED only once the network is known to be available, so an
            // offline request leaves the status as it was.
            if (NetworkChecker.isAvailable())
            {
                cache.setStatus(fileUri, ItemStatus.QUEUED);
                // mkdirs creates the cache folder and any missing parents. Its result is not
                // checked, and it also returns false when the folder already exists.
                File folder = new File(cache.getCacheFolder());
                folder.mkdirs();
                // A new target path is created and stored on the item before the downloader
                // starts. TO_PATH is then read back from the map through getFilePath rather than
                // taken from the local variable.
                String path = cache.createTargetPath(fileUri);
                cache.setPath(fileUri, path);
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI", fileUri);
                downloadIntent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.TO_PATH", cache.getFilePath(fileUri));
                // The downloader asks for audio through the Accept header and gets text/html as a
                // type to reject. It is told not to overwrite even when this call's overwrite
                // argument is true.
                downloadIntent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.ACCEPT_HEADER", "audio/*"); 
                downloadIntent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.tallalio.mobile.legend.ringtones.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(downloadIntent);
                return true;
            }
        }
        return false;
    }


    
    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent)
    {
         // Each bind creates a new ServiceBinder constructed with this service instance.
         return new ServiceBinder<AudioCacheService>(this);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate()
    {
        // The starting map is replaced when it is null or is the shared AudioCacheMap.EMPTY
        // instance, so the listener below is not attached to that shared object.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
        {
            cache = new AudioCacheMap();
        }
        // This listener sends the STATUS_CHANGE broadcast before calling the external listener;
        // AudioCacheLoaderReceiver attaches the same logic to each newly loaded map.
        cache.setListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String path, ItemStatus status)
            {
                sendStatusBroadcast(path, status);
                if (listener != null)
                {
                    listener.onStatusChanged(path, status);
                }
            }
        });
        
        // Each receiver is created and registered only when its field is null, and onDestroy sets
        // the fields back to null, so a receiver is not registered twice.
        if (downloaderReceiver == null)
        {
            IntentFilter downloadFilter = new IntentFilter("com.tallalio.mobile.legend.ringtones.offline.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.tallalio.mobile.legend.ringtones.offline.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.tallalio.mobile.legend.ringtones.offline.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.tallalio.mobile.legend.ringtones.offline.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                registerAppReceiver(downloaderReceiver, downloadFilter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.tallalio.mobile.legend.ringtones.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.tallalio.mobile.legend.ringtones.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.tallalio.mobile.legend.ringtones.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, filter);
                // The save state, and below it the load state, is reset when its receiver is
                // registered, so a new service starts with no outstanding save or load.
                saving = false;
                savingFilename = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.tallalio.mobile.legend.ringtones.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.tallalio.mobile.legend.ringtones.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.tallalio.mobile.legend.ringtones.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFilename = "";
            }
        }
    }

    /**
     * Register a receiver for broadcasts sent by this application's own components.
     * 
     * @param receiver
     *              The receiver.
     * @param filter
     *              The intent filter.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // On TIRAMISU and later the receiver is registered as not exported, so it gets only
        // broadcasts from this app; earlier versions use the two-argument overload, which has no
        // export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // The receivers are unregistered first, so downloader, saver and loader results that
        // arrive after this point are not handled.
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }
        // savingFilename was just reset, so this final save of the loaded file is not skipped as a
        // duplicate. It must run before cache is set to null, because saveCache sends the map and
        // skips the save when cache is null. With nothing loaded, loadedFilename is empty and no
        // save happens.
        saveCache(loadedFilename);
        if (cache != null)
        {
            // The forwarding listener is taken off the map before the reference is dropped.
            cache.setListener(null);
        }
        cache = null;
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each start intent must carry an action, because equals is called on it directly. START
        // only brings the service up (onCreate runs on the first start) and does nothing more.
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        String action = intent.getAction();
        if (action.equals("com.tallalio.mobile.legend.ringtones.offline.AudioCache.action.START"))
        {
            return START_NOT_STICKY;
        }
        
        if (action.equals("com.tallalio.mobile.legend.ringtones.offline.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to the same default file name when FILENAME is
            // missing or empty, so by default both act on one file.
            if ((filename == null) || (filename.length() == 0))
            {
                filename = "com.tallalio.mobile.legend.ringtones.offline_cache.dat";
            }
            saveCache(filename);
        }
        else if (action.equals("com.tallalio.mobile.legend.ringtones.offline.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0))
            {
                filename = "com.tallalio.mobile.legend.ringtones.offline_cache.dat";
            }
            // LOAD_CACHE calls loadCache directly rather than switchCacheFile, so the map that is
            // currently loaded is not saved first.
            loadCache(filename);
        }
        else if (action.equals("com.tallalio.mobile.legend.ringtones.offline.AudioCache.action.SET_ITEM"))
        {
            // Nothing is done for this action.
        }
        else if (action.equals("com.tallalio.mobile.legend.ringtones.offline.AudioCache.action.DOWNLOAD"))
        {
            String fileUri = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.tallalio.mobile.legend.ringtones.offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.tallalio.mobile.legend.ringtones.offline.extra.AUTOPLAY", false);
            // The return values of downloadAudio and deleteCachedFile are not used here; a caller
            // that starts the service learns the outcome only from the broadcasts.
            downloadAudio(fileUri, overwrite, autoplay);
        }
        else if (action.equals("com.tallalio.mobile.legend.ringtones.offline.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // Every action, handled or not, returns START_NOT_STICKY.
        return START_NOT_STICKY;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onUnbind(android.content.Intent)
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    /**
     * Send cancelled broadcast.
     * 
     * @param filename
     *              The filename.
     */
    final void sendCancelledBroadcast(String filename)
    {
        // Both the saver and the loader receivers use this broadcast; the FILENAME extra is the
        // only field that shows which file was cancelled.
        Intent intent = new Intent();
        intent.setAction("com.tallalio.mobile.legend.ringtones.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
    
    /**
     * Send status broadcast.
     * 
     * @param filePath
     *              The file path.
     * @param status
     *              The status.
     */
    final void sendStatusBroadcast(String filePath, ItemStatus status)
    {
        // status must be non-null, because name() is called on it. The constant's name is sent as
        // a string, with the path the map reported under FILE.
        Intent intent = new Intent();
        intent.setAction("com.tallalio.mobile.legend.ringtones.offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.STATUS", status.name());
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FILE", filePath);
        sendBroadcast(intent);
    }
    
    /**
     * Send error broadcast.
     */
    final void sendErrorBroadcast()
    {
        // FILE is always an empty string here, so this broadcast says only that something failed,
        // not which file.
        Intent intent = new Intent();
        intent.setAction("com.tallalio.mobile.legend.ringtones.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FILE", "");
        sendBroadcast(intent);
    }
    
}

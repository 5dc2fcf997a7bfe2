/*
 * Keeps one CacheItem per audio URI in a HashMap guarded by the map's own lock. The setters go
 * through record, which adds a default item for an unseen URI, while the getters fall back to
 * CacheItem.empty() without adding one. Two mirrored encodings carry the same five fields per
 * record in the same order: writeTo and readFrom for the cache file, writeToParcel and CREATOR for
 * intents. setStatus is the only setter that tells the listener.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.tallalio.mobile.legend.ringtones.offline.CacheItem.ItemStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache held in memory: a record per URI. It is parcelled to and from the saver and
 * loader services, and written to and read from the cache file. The listener is not parcelled.
 * The map is used from the main thread and from worker threads, so every access is synchronized.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{

    /** The map that stands for no cache; AudioCacheService replaces it with a map of its own. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** The records, by URI. */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

    /** The listener. */
    private StatusListener listener;

    /**
     * Rebuilds a map in the order writeToParcel used: a count, then per record the URI, path,
     * downloaded flag as 0 or 1, status name and progress.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--)
            {
                CacheItem item = map.record(in.readString());
                item.path = in.readString();
                item.downloaded = in.readInt() != 0;
                // valueOf throws IllegalArgumentException for a name that is not an ItemStatus.
                item.status = ItemStatus.valueOf(in.readString());
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };

    public AudioCacheMap()
    {
    }

    /**
     * Read a map written by {@link #writeTo(DataOutputStream)}.
     * 
     * @param in
     *              The stream.
     * @return The map.
     * @throws IOException
     *              When the stream cannot be read.
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map.
        for (int count = in.readInt(); count > 0; count--)
        {
            // record returns the existing item for a URI seen twice, so the later entry's fields
            // win.
            CacheItem item = map.record(in.readUTF());
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            // An unknown status name throws IllegalArgumentException, which AudioCacheLoader
            // answers with ERROR.
            item.status = ItemStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }

    /**
     * Write every record to the stream.
     * 
     * @param out
     *              The stream.
     * @throws IOException
     *              When the stream cannot be written.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException
    {
        // The field order here must match readFrom; writeUTF fails with an IOException for a
        // string over 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * The record of the URI, created when there is none.
     */
    private synchronized CacheItem record(String uri)
    {
        CacheItem item = items.get(uri);
        // The path, progress, status and downloaded setters all pass through here, so setting any
        // of them adds the URI.
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        // A missing URI gets CacheItem.empty() and is not added, so containsItem stays false after
        // a get.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCacheFolder()
    {
        // The app's cache folder on shared storage, or its internal one while shared storage is
        // unavailable.
        Context context = AndromoApplication.getContext();
        File folder = context.getExternalCacheDir();
        if (folder == null)
        {
            folder = context.getCacheDir();
        }
        // Example: an external cache folder of /x/cache gives /x/cache/audio; the folder is not
        // created here.
        return new File(folder, "audio").getPath();
    }

    @Override
    public synchronized void setListener(StatusListener listener)
    {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String uri, int progress)
    {
        record(uri).progress = progress;
    }

    @Override
    public synchronized void setProgressWithStatus(String uri, int progress, ItemStatus status)
    {
        // Progress is set before the status so the listener, told inside setStatus, already sees
        // the new progress; the lock is re-entrant, so the nested calls do not block.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public synchronized void setStatus(String uri, ItemStatus status)
    {
        record(uri).status = status;
        if (listener != null)
        {
            // The listener runs on the caller's thread while the map's lock is held.
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized void setPath(String uri, String localPath)
    {
        record(uri).path = localPath;
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded)
    {
        record(uri).downloaded = downloaded;
    }

    @Override
    public synchronized boolean containsItem(String uri)
    {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri)
    {
        CacheItem item = items.get(uri);
        // False both for an unknown URI and for one whose download has not been marked done.
        return (item != null) && item.downloaded;
    }

    @Override
    public synchronized ItemStatus getStatus(String uri)
    {
        return getItem(uri).status;
    }

    @Override
    public synchronized String getFilePath(String uri)
    {
        return getItem(uri).path;
    }

    @Override
    public synchronized String getTempPath(String uri)
    {
        String path = getFilePath(uri);
        // An empty path gives an empty temp path instead of asking FileDownloader for one.
        return (path.length() > 0) ? FileDownloader.tempPath(path) : "";
    }

    @Override
    public String createTargetPath(String uri)
    {
        // Named after the URI's hash, keeping its extension, so a URI always gets the same file.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // Example: a URI ending in song.mp3 gets the hex of its hashCode plus .mp3; with no
        // extension only the hex is used.
        String name = Integer.toHexString(uri.hashCode()) + ((extension.length() > 0) ? "." + extension : "");
        return new File(getCacheFolder(), name).getPath();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags)
    {
        // Same field order as CREATOR reads; the boolean goes as 1 or 0 through writeInt.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
        }
    }
}

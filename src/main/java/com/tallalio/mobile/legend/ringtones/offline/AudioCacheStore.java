package com.tallalio.mobile.legend.ringtones.offline;

import com.tallalio.mobile.legend.ringtones.offline.CacheItem.ItemStatus;

/**
 * A store of cache records, one per audio URI. The setters create the record of a URI they do not
 * hold yet; the getters answer defaults for it.
 */
public interface AudioCacheStore
{

    /** @return The record of the URI, or {@link CacheItem#empty()} when there is none. */
    CacheItem getItem(String uri);

    /** @return The folder that holds the downloaded files. */
    String getCacheFolder();

    /** Set the one listener told of every status change; null removes it. */
    void setListener(StatusListener listener);

    /** Set the download progress of the URI. */
    void setProgress(String uri, int progress);

    /** Set the download progress and then the status of the URI. */
    void setProgressWithStatus(String uri, int progress, ItemStatus status);

    /** Set the status of the URI and tell the listener. */
    void setStatus(String uri, ItemStatus status);

    /** Set the path of the local file of the URI. */
    void setPath(String uri, String localPath);

    /** Set whether the file of the URI has been downloaded. */
    void setDownloaded(String uri, boolean downloaded);

    /** @return Whether the store holds a record for the URI. */
    boolean containsItem(String uri);

    /** @return Whether the URI has a record whose file has been downloaded. */
    boolean isCached(String uri);

    /** @return The status of the URI, NONE when there is no record. */
    ItemStatus getStatus(String uri);

    /** @return The path of the local file of the URI, never null; empty when there is none. */
    String getFilePath(String uri);

    /** @return The path a download of the URI is written to before it becomes the local file. */
    String getTempPath(String uri);

    /** @return A new path for the local file of the URI, inside the cache folder. */
    String createTargetPath(String uri);
}

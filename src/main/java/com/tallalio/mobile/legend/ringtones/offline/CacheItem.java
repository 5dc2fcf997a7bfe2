/*
 * Holds one URI's cache state in public fields that callers read and set directly; nothing here
 * keeps status, downloaded and progress consistent with one another.
 */
package com.tallalio.mobile.legend.ringtones.offline;

/**
 * The cache record of one audio URI: its local file, whether that file has been downloaded, and
 * the item's status and download progress.
 */
public class CacheItem
{

    /**
     * The status of a cache item: its download, then its playback.
     */
    public enum ItemStatus
    {
        /**
         * NONE through ERROR concern the download, and PLAYING through STOPPED concern playback of
         * the item.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The path of the local file; empty while none is assigned. */
    public String path = "";

    /** Whether the file at path has been downloaded completely. */
    public boolean downloaded;

    /** The status. */
    public ItemStatus status = ItemStatus.NONE;

    /** The download progress. */
    public int progress;

    /**
     * The record for a URI the cache does not hold: no file, not downloaded, status NONE.
     * 
     * @return A new empty record.
     */
    public static CacheItem empty()
    {
        // Each call returns a fresh record, so a caller may change it without affecting other
        // records.
        return new CacheItem();
    }
}
